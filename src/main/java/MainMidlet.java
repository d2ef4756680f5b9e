import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main game midlet — manages application lifecycle, canvas setup, and task threads.
 */
public class MainMidlet extends MIDlet implements Runnable
{
	/* display and canvas references */
	private static Display display = null;
	private static GameCanvas canvas;
	public static MainMidlet instance;

	/* game configuration */
	public GameConfig config;

	/* class used to load resources */
	private static Class resourceClass;
	public static int runMode;                // 1=init, 2=release, 3=restart

	/* currently shown things for the progress dialog */
	public static String statusText;
	public static int progress;
	public static int progressMax;

	/* run on specific carrier / device */
	public static byte carrierId;
	public static int deviceId;
	public static int placement;

	/* application settings; some of them originate in JAD properties. */
	public static String version;
	public static String carrierDeviceId;
	public static String serverName;

	/* whether the current device is a 3650 */
	public static boolean is3650 = false;
	/** true until the canvas has been shown for the first time; only that
	 * first showing resumes from a paused state. */
	public static boolean firstShow = true;

	public static byte[][] packs = new byte[15][];

	public static Image splashImage;
	
	static {
	    // Any class can load resources here, because every path passed to readResource starts with
	    // "/" and is resolved from the root of the JAR.
	    resourceClass = new Object().getClass();
	}

	/**
	 * Creates the midlet.
	 */
	public MainMidlet()
	{
		instance = this;
	}

	/**
	 * Returns a trimmed property from the JAD, or null if the property was not
	 * found.
	 * @param aKey the property key name, case-sensitive
	 * @return the value of the specified property
	 */
	public final String getSetting(final String aKey)
	{
		final String s = this.getAppProperty(aKey);
		return (s != null ? s.trim() : null);
	}

	/**
	 * Parses the JAD attributes.
	 */
	public final void loadSettings()
	{
		/* positioning of soft keys */
		String s = getSetting("JAD_SK_PLACEMENT");
		if (s != null) {
			placement = Integer.parseInt(s);
		} else {
			placement = 0;
		}

		/* obtain carrier identifier */
		s = getSetting("SWP-Carrier-Id");
		byte carrier;

		// A value that parses but is zero or negative falls back to the default. Text that is not
		// a number throws NumberFormatException out of startApp.
		if ((s != null) && (carrier = Byte.parseByte(s)) > 0) {
			carrierId = carrier;
		} else {
			carrierId = 16;
		}

		/* obtain device identifier */
		s = getSetting("SWP-Device-Id");
		int device;

		if ((s != null) && (device = Integer.parseInt(s)) > 0) {
			deviceId = device;
		} else {
			deviceId = 0xA6;
		}

		/* obtain carrier device identifier */
		s = getSetting("CarrierDeviceID");

		if (s != null) {
			carrierDeviceId = s;
		} else {
			carrierDeviceId = "";
		}

		/* obtain server name */
		s = getSetting("SWP-Server");

		if (s != null) {
			serverName = s;
		} else {
			serverName = "live";
		}

		/* obtain version */
		s = getSetting("MIDlet-Version");

		if (s != null) {
			version = s;
		} else {
			version = "1.0.7";
		}
		
		s = System.getProperty("microedition.platform");
		if (s.indexOf("3650") > 0) {
			is3650 = true;
		}
		
	}

	/**
	 * Starts the application.
	 * 
	 * @throws MIDletStateChangeException
	 *             if the startup failed
	 */
	public final void startApp() throws MIDletStateChangeException 
	{
		// display is null only on the first start. Later calls after a pause skip all setup and
		// only show the canvas again.
		if (display == null) {
			display = Display.getDisplay(this);
			loadSettings();
			config = new GameConfig(1, (byte) 0,
				carrierId, (byte) 1,
				69,
				(byte) 1, deviceId,
				"demo", serverName);
			// Packs are numbered 1 to 14, so slot 0 is never filled. readResource returns null on
			// failure, so a missing pack leaves its slot null.
			for(int i = 1 ; i <= 14 ; i ++){
				try{
					packs[i] = MainMidlet.readResource("/"+i+".rpk");
				}catch(Exception e){
					continue;
				}
			}
			
			canvas = new GameCanvas(display);
			Scene.loadAll();
			// Startup runs on a background thread while the start scene is shown. GameCanvas.run
			// slows its loop until runMode returns to 0.
			startTask(1);
			canvas.setScene(Scene.startScene);
		}

		display.setCurrent(canvas);
	}

	/**
	 * Destroys the application.
	 * 
	 * @param unconditional
	 *            if the app must pause immediately
	 * @throws MIDletStateChangeException
	 *             if the app already resides in destroyed state
	 */
	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException 
	{
		
	}

	/**
	 * Handles the pausing of the application.
	 */
	public final void pauseApp() 
	{
		/* let the canvas handle the pausing, so we call the method directly */
		canvas.hideNotify();
	}

	/**
	 * Exits the application by notifying.
	 */
	public static final void exitApp() 
	{
		instance.notifyDestroyed();
	}

	/**
	 * Sets the current status which will be displayed while starting up.
	 *
	 * @param index
	 *            the string index
	 */
	public final void setStatus(int index) 
	{
		// Status indices are offset by 106. For example, setStatus(2) shows strings[108].
		statusText = StringTable.strings[index+106];
	}

	/**
	 * Sets the current real and maximum progress.
	 *
	 * @param prog the current progress
	 * @param max the maximum progress
	 */
	public final void setProgressRange(int prog, int max) 
	{
		progressMax = max;
		progress = prog;
	}

	/**
	 * Sets the progress to its maximum; the parameters are ignored.
	 *
	 * @param textIndex
	 *            the string index
	 * @param cmd
	 *            the command or text
	 */
	public final void resetProgress(int textIndex, String cmd) 
	{
		progress = progressMax;
	}

	/**
	 * Starts a new thread for the given task.
	 *
	 * @param mode the task type
	 */
	public static final void startTask(int mode) 
	{
		// The new thread reads the static runMode, so the mode must be set before the thread
		// starts.
		runMode = mode;
		new Thread(instance).start();
	}

	/**
	 * Executes the task selected by runMode and resets the mode afterwards.
	 * 
	 * @see Runnable#run()
	 */
	public final void run() 
	{
		/* init task */
		switch (runMode) {
		case 1: /* startup */
			initRecordStores();
			Renderer.init();
			StringTable.loadStrings(new DataInputStream(getClass()
					.getResourceAsStream("/1.dat")));
			GameEngine.init(this, config);
			GameEngine.start();
			Renderer.loadAssets();

			runIntro();
			GameCanvas.createCommands();
			Scene.enter();
			break;

		case 2:
			Renderer.release();
			break;

		case 3:
			Renderer.restart();
			break;
		}
		// A mode of 0 tells GameCanvas.run that no background task is running.
		runMode = 0;

	}

	private void runIntro() 
	{
		// createStores fills table 0, record 0, field 0 with 1, so on a fresh install this flag is
		// true.
		EventQueue.setup(RecordStoreUtil.readInt(0, 0, 0) == 1);
		MainMidlet.progress = 0;
		MainMidlet.progressMax = 3;
		MainMidlet.statusText = StringTable.strings[108];
		// Posts 0x20003, 0x20002 and 0x20001 in that order. progress goes from 0 to 3, matching
		// progressMax.
		for(int i = 3 ; i > 0 ; i--){
			EventQueue.post(0x00020000 | i);
			progress +=1 ;
		}
	}

	private void initRecordStores()
	{
		RecordStoreUtil.createStores();
	}

	/**
	 * Reads the resource byte by byte until read returns -1. Returns null if the resource is
	 * absent or closing it fails.
	 */
	public final static byte[] readResource(String file) {
		try {
			InputStream is = resourceClass
					.getResourceAsStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int c = 0;
			try {
				while ((c = is.read()) > -1) {
					bos.write(c);
				}
			} catch (Exception e) {
			}
			 
			is.close();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
