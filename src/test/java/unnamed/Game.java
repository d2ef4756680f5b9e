package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the running game from a test: keys as the canvas gets them, and LevelGame's private
 * state read and set by name.
 */
final class Game {
	static void press(int code) {
		GameCanvas.instance.keyPressed(code);
		if (code > 0) {
			GameCanvas.instance.keyReleased(code);
		}
	}

	/** Waits up to 20 seconds for the screen the game loop shows, with its soft keys in place. */
	static boolean await(Screen screen) throws Exception {
		for (int i = 0; i < 400 && !shown(screen); ++i) {
			Thread.sleep(50);
		}
		return shown(screen);
	}

	private static boolean shown(Screen screen) throws Exception {
		Object primary = get(GameCanvas.instance, "primaryCommand");
		Object secondary = get(GameCanvas.instance, "secondaryCommand");
		return GameCanvas.current == screen
				&& (screen.cmdSoftKeyLeft == null || screen.cmdSoftKeyLeft == primary || screen.cmdSoftKeyLeft == secondary)
				&& (screen.cmdSoftKeyRight == null || screen.cmdSoftKeyRight == primary || screen.cmdSoftKeyRight == secondary);
	}

	/** Waits up to 20 seconds for a level that the level screen shows and has taken a step. */
	static boolean awaitPlaying() throws Exception {
		for (int i = 0; i < 400 && !(GameCanvas.current == Screen.level && (Integer) get("state") == 0); ++i) {
			Thread.sleep(50);
		}
		return (Integer) get("state") == 0 && await(Screen.level);
	}

	/** Waits up to 20 seconds for the game loop to take every queued key. */
	static void settle() throws Exception {
		byte[] queue = (byte[]) get(GameCanvas.instance, "keyQueue");
		for (int i = 0; i < 400 && queue[8] != queue[9]; ++i) {
			Thread.sleep(50);
		}
	}

	/** Chooses an item of the menu, counted from the top, by keys alone. */
	static void choose(int item) throws Exception {
		for (int i = (Integer) get(Screen.pause, "selected"); i != item; i = (i + 1) % 6) {
			press('8');
		}
		press('5');
	}

	static Object get(String name) throws Exception {
		return get(null, name);
	}

	/** A field of LevelGame, or of the given object. */
	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	static void set(String name, Object value) throws Exception {
		field(null, name).set(null, value);
	}

	private static Field field(Object owner, String name) throws Exception {
		Field field = (owner != null ? owner.getClass() : LevelGame.class).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Sprite player() throws Exception {
		return (Sprite) get("player");
	}

	/** Loads a level as task 2 does and plays its first tick. */
	static void start(int level) {
		LevelGame.setStage(level, level / 9, level % 9, level % 3);
		LevelGame.startLevel();
		play(0, 1);
	}

	private static final Graphics screen = Image.createImage(GameCanvas.width, GameCanvas.height).getGraphics();

	/**
	 * Plays ticks of this many ms with these keys held, each painted as the canvas paints it,
	 * returning the result bits. No paint meets a task starting: the canvas then waits 100 ms.
	 */
	static int play(int keys, int ticks, int ms) {
		int result = 0;
		for (int i = 0; i < ticks; ++i) {
			result |= LevelGame.update(keys, ms);
			if (GameMIDletECKO.task == 0) {
				LevelGame.paint(screen, 0, 0, GameCanvas.width, GameCanvas.height);
			}
		}
		return result;
	}

	static int play(int keys, int ticks) {
		return play(keys, ticks, 60);
	}
}
