package com.ixvovio.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.GameConfig;
import unnamed.LevelGame;
import unnamed.RecordStorage;
import unnamed.ResourceLoader;
import unnamed.Screen;
import unnamed.SoundPlayer;
import unnamed.StringTable;

/**
 * The entry point of the game.
 */
public class GameMIDletECKO extends MIDlet implements Runnable {
	/** The singleton instance of the GameMIDlet class. */
	public static GameMIDletECKO instance;

	/** The display. */
	private static Display display = null;

	/** Whether to enable cheats. */
	public static boolean cheatsEnabled = false;

	/* Settings read from the JAD. */
	public static String serverHost;
	public static String version;
	public static byte carrierId;
	public static int deviceId;
	public static String carrierDeviceId;

	/** The game configuration. */
	public GameConfig config;

	/**
	 * The soft key placement read from the JAD (0 keeps the default layout).
	 */
	public static int placement;

	/** The singleton instance of the GameCanvas class. */
	public static GameCanvas canvas;

	/** The global Runtime instance. */
	public static Runtime runtime = Runtime.getRuntime();

	/** The current task. */
	public static int task;
	/** The current status string while a task is running. */
	public static String text;
	/** The current progress count while a task is running. */
	public static int progressCurrent;
	/** The current progress max number. */
	public static int progressTotal;

	/** Whether the canvas is being shown for the first time. */
	public static boolean firstRun = true;

	/**
	 * Creates the GameMIDlet() object by storing its singleton instance.
	 */
	public GameMIDletECKO() {
		// Static so that quit() and startTask() can reach the MIDlet without holding a reference
		// to it.
		instance = this;
	}

	/**
	 * Loads a JAD property.
	 * 
	 * @param key
	 *            The key name.
	 * @return The property value, or null if it doesn't exist.
	 */
	public final String readProperty(String key) {
		// Trimmed so that stray spaces in the descriptor do not break the number parsing or the
		// exact match below.
		String value = getAppProperty(key);
		return value != null ? value.trim() : null;
	}

	/**
	 * Loads the game settings from the JAD.
	 */
	public final void loadSettings() {
		String str;

		/* soft key orientation */
		placement = 0;
		if ((str = readProperty("JAD_SK_PLACEMENT")) != null) {
			// A non-numeric value throws NumberFormatException out of startApp. Any number other
			// than 0 selects the swapped soft key layout in GameCanvas.createCommands().
			placement = Integer.parseInt(str);
		}

		/* default carrier and device IDs */
		carrierId = 0x10;
		byte b;
		if ((str = readProperty("SWP-Carrier-Id")) != null) {
			// Zero or negative values keep the default 0x10. Values outside -128..127 throw
			// NumberFormatException.
			if ((b = Byte.parseByte(str)) > 0) {
				carrierId = b;
			}
		}

		// This is a char literal, so the default is 69. Non-positive values from the JAD keep it.
		deviceId = 'E';
		int i;
		if ((str = readProperty("SWP-Device-Id")) != null) {
			if ((i = Integer.parseInt(str)) > 0) {
				deviceId = i;
			}
		}

		carrierDeviceId = "";
		if ((str = readProperty("CarrierDeviceID")) != null) {
			carrierDeviceId = str;
		}

		/* server */
		serverHost = "live";
		if ((str = readProperty("SWP-Server")) != null) {
			serverHost = str;
		}

		/* game version */
		version = "1.0.1";
		if ((str = readProperty("MIDlet-Version")) != null) {
			version = str;
		}

		/* cheats */
		if ((str = readProperty("ENABLE-CHEATS")) != null) {
			// The match is case-sensitive, and any other value leaves the flag as it was.
			if (str.equals("true")) {
				cheatsEnabled = true;
			}
		}
	}

	/**
	 * Starts the app.
	 * 
	 * @throws javax.microedition.midlet.MIDletStateChangeException
	 *             If there is a fatal error during start.
	 */
	public final void startApp() throws MIDletStateChangeException {

		// Everything is set up only on the first start.
		if (display == null) {

			// This runs only on the first start. After a pause, startApp only shows the canvas
			// again.
			System.out.println("bootstrap");
			display = Display.getDisplay(this);
			// Must run before the GameConfig below, which takes carrierId, deviceId and
			// serverHost.
			loadSettings();

			config = new GameConfig(1, (byte) 0,
					carrierId, (byte) 1, 69,
					(byte) 1, deviceId, "sioux", serverHost);

			canvas = new GameCanvas(display);

			Screen.initScreens();

			/* load the data in the background and display the start screen */
			startTask(1);
			// Loading runs on its own thread, so the start screen is set while task 1 may still be
			// working.
			canvas.setScreen(Screen.startScreen);
		}

		/* activate the game if it was paused or suspended */
		display.setCurrent(canvas);
	}

	/**
	 * Destroys the app.
	 * 
	 * @param unconditional
	 *            Whether to destroy unconditionally.
	 * @throws javax.microedition.midlet.MIDletStateChangeException
	 *             If there is a fatal error during destruction.
	 */
	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	/** Pauses the app. */
	public final void pauseApp() {
		canvas.hideNotify();
	}

	/**
	 * The peaceful way to quit the game.
	 */
	public static final void quit() {
		// Under MIDP, destroyApp is not called after notifyDestroyed.
		instance.notifyDestroyed();
	}

	/** Loads the status text. */
	public final void loadText(int index) {
		text = StringTable.strings[106 + index];
	}

	/**
	 * Sets the current progress.
	 * 
	 * @param current
	 *            The current progress count.
	 * @param total
	 *            The total number of items.
	 */
	public final void setProgress(int current, int total) {
		GameMIDletECKO.progressTotal = total;
		GameMIDletECKO.progressCurrent = current;
	}

	/**
	 * Completes the current progress. The arguments are not used.
	 * 
	 * @param rewind
	 *            How much to rewind by.
	 * @param str
	 *            The status string to display.
	 */
	public final void rewindProgress(int rewind, String str) {
		// Ignores both arguments and fills the bar, e.g. 5 of 12 becomes 12 of 12.
		progressCurrent = progressTotal;
	}

	/**
	 * Starts a task on a new thread.
	 * 
	 * @param nextTask
	 *            The task to start.
	 */
	public static final void startTask(int nextTask) {
		// run() reads this field when the thread starts and sets it back to 0 when done. The
		// canvas loop sleeps 100 ms per frame while it is non-zero.
		task = nextTask;
		(new Thread(instance)).start();
	}

	/**
	 * Runs a task.
	 */
	public final void run() {
		switch (task) {

		// Order matters here. The stores are created before initGame() reads store 0, and the
		// strings are loaded before initGame() and GameCanvas.createCommands() index into them.
		case 1:

			/* initialize the records and load game data */
			initRecords();
			LevelGame.initBuffers();

			DataInputStream input = new DataInputStream(getClass()
					.getResourceAsStream("/1.dat"));
			StringTable.loadStrings(input);

			ResourceLoader.init(this, config);
			ResourceLoader.loadInBackground();

			initGame();

			GameCanvas.createCommands();
			Screen.start();
			break;

		case 2:

			/* start a new game */
			LevelGame.startLevel();
			break;

		case 3:

			/* load an existing game */
			LevelGame.loadLevel();
			break;

		default:

			/* invalid task */
			break;
		}

		// Zero tells the game loop that no task is running.
		task = 0;
	}

	/**
	 * Init the game.
	 */
	private final void initGame() {
		// Sound is on only when field 0 of store 0 holds exactly 1, which is the default written
		// by RecordStorage.fillRecord.
		SoundPlayer.setEnabled(RecordStorage.readIntField(0, 0, 0) == 1);

		progressCurrent = 0;
		progressTotal = 12;
		text = StringTable.strings[108];

		// Counts progressCurrent up to progressTotal, ending at 12 of 12.
		for (int i = 12; i > 0; --i) {
			++progressCurrent;
		}
	}

	/**
	 * Initializes the record stores.
	 */
	private final void initRecords() {
		if (RecordStorage.initStores()) {
			// The record stores were missing and had to be created.
			System.out.println("rms init was nec");
		}
	}
}
