/*
 * Runs the game on a full-screen canvas with its own loop thread. Each pass of the loop takes the
 * pause flag, key state and start time under the instance lock. It then passes the oldest queued
 * key and the frame time to the current Screen's update, switches screens when update returns a
 * different one, and repaints only the dirty rectangle collected since the last frame. Key and
 * command callbacks feed a small ring queue that the loop drains, and soft-key labels are drawn by
 * the canvas itself. hideNotify stops the loop; the first showNotify, or the '*' key through
 * resume, starts a fresh loop thread.
 */
package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Defines the game display.
 */
public final class GameCanvas extends Canvas implements CommandListener,
		Runnable {

	/* rendering */
	/** The singleton instance of the GameCanvas class. */
	public static GameCanvas instance;
	/**
	 * bottomY is always kept 7 pixels above the canvas height, both here and in sizeChanged.
	 */
	public static int width, height, bottomY;
	/**
	 * Dirty rectangle bounds. Right and bottom are exclusive edges, computed as left + width and
	 * top + height.
	 */
	private static int dirtyLeft, dirtyRight;
	private static int dirtyTop, dirtyBottom;

	/* controls */
	private Command primaryCommand;
	private Command secondaryCommand;
	/**
	 * One bit per game action. keyPressed replaces it with a single bit rather than OR-ing one in,
	 * and keyReleased clears that bit.
	 */
	public int keyState;
	public static boolean paused, restartGame = false;
	/** The sound played when the game is restarted. */
	public static int restartSound = 0;

	/* timing */
	public long lastTick;
	/**
	 * elapsed is milliseconds since lastTick; deltaElapsed is the time since the previous frame,
	 * which is passed to Screen.update.
	 */
	private int elapsed, lastElapsed, deltaElapsed;
	/**
	 * The loop runs only while its own thread is this one, so clearing or replacing it ends any
	 * older loop thread.
	 */
	private Thread gameThread;

	/* menu controls */
	public static int primaryPriority;
	public static int secondaryPriority;

	public static Command cmdStart;
	public static Command cmdBack;
	public static Command cmdExit;
	public static Command cmdRetry;
	public static Command cmdHelp;
	public static Command cmdSettings;
	public static Command cmdSoftKeyZero;
	public static Command cmdSoftKeyOne;
	public static Command cmdSoftKeyLeft;
	public static Command cmdSoftKeyRight;
	// Slots 0-7 hold queued keys; slot 8 is the read index and slot 9 the
	// write index.
	private static byte[] keyQueue = new byte[10];

	// The font of the soft key labels, passed to the Screen text helpers.
	public static Font font;

	public static short softKeyHeight;

	public static Screen current;

	/**
	 * The next slot to write in the log ring; once the ring is full this is also the oldest line.
	 */
	private static int logCurrentLine;

	private static String[] log;

	/**
	 * The singleton is set first because the static helpers and every synchronized block use
	 * instance.
	 */
	public GameCanvas(Display display) {
		instance = this;
		this.setFullScreenMode(true);

		GameCanvas.width = getWidth();
		GameCanvas.height = getHeight();
		GameCanvas.bottomY = height;
		bottomY -= 7;

		resetDirty();

		lastTick = System.currentTimeMillis();
	}

	public final void sizeChanged(int w, int h) {
		GameCanvas.width = w;
		GameCanvas.height = h;
		GameCanvas.bottomY = height - 7;

		// The whole new area is marked dirty because old clip bounds may not cover the resized
		// screen.
		markAllDirty();
	}

	public final void hideNotify() {
		synchronized (instance) {
			if (paused == false) {
				paused = true;
				// Turns the absolute start time into the time elapsed so far, and showNotify or
				// resume turn it back, so the paused interval is left out. Example: started at
				// 1000 and hidden at 5000 gives 4000. Resumed at 9000 gives 5000, so elapsed
				// continues from 4000.
				lastTick = System.currentTimeMillis() - lastTick;

				ResourceLoader.setPaused(true);
				SoundPlayer.stopPlayer();

				// The pause screen is reset and re-entered only if it is already the current
				// screen.
				if (current == Screen.pause) {
					Screen.pause.reset();
					setScreen(Screen.pause);
				}
			}
		}

		// Clearing the thread reference makes run leave its loop on the next check, even without
		// reading paused.
		gameThread = null;
	}

	/**
	 * Blocks until showNotify or resume clears paused and calls notifyAll.
	 */
	public static final void waitWhilePaused() {
		// wait sits inside a loop so that a wake-up is only accepted once paused is really false.
		synchronized (instance) {
			while (paused) {
				try {
					instance.wait();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public final void showNotify() {
		// Only the first showNotify starts the game loop. After that, a paused game resumes
		// through the '*' key in keyPressed, which calls resume.
		if (GameMIDletECKO.firstRun) {
			synchronized (instance) {
				if (paused) {
					paused = false;
					ResourceLoader.setPaused(false);
					keyState = 0;

					lastTick = System.currentTimeMillis() - lastTick;

					markAllDirty();
					LevelGame.needsRedraw = true;
					instance.notifyAll();
				}
			}

			// A new thread is always started on the first show, paused or not.
			gameThread = new Thread(this);
			gameThread.start();
		}

		GameMIDletECKO.firstRun = false;
	}

	/**
	 * Mirrors the restore in showNotify: it converts lastTick back to a virtual start time, forces
	 * a full redraw and wakes waitWhilePaused callers with notifyAll, then starts a new loop
	 * thread.
	 */
	private final void resume() {
		synchronized (instance) {
			if (paused) {
				paused = false;
				ResourceLoader.setPaused(false);
				keyState = 0;
				lastTick = System.currentTimeMillis() - lastTick;

				markAllDirty();
				LevelGame.needsRedraw = true;
				instance.notifyAll();
			}
		}

		gameThread = new Thread(this);
		gameThread.start();
	}

	public final void run() {
		try {
			Thread thread = Thread.currentThread();
			while (thread == gameThread) {
				boolean isPaused;
				int currentKeyState;
				long currentLastTick;
				synchronized (instance) {
					isPaused = paused;
					currentKeyState = keyState;
					currentLastTick = lastTick;
				}

				if (isPaused) {
					break;
				}

				// A restart stops the player, waits 20 ms, then plays restartSound.
				if (restartGame) {
					restartGame = false;
					debugPrint("1", true);
					SoundPlayer.stopPlayer();
					try {
						Thread.sleep( 20 );
					} catch(Exception e) {}
					SoundPlayer.play( restartSound );
				}

				// Example: elapsed values of 4000 then 4033 give a deltaElapsed of 33 ms for that
				// frame.
				elapsed = (int) (System.currentTimeMillis() - currentLastTick);
				deltaElapsed = elapsed - lastElapsed;
				lastElapsed = elapsed;

				// Take the oldest queued key, if any.
				byte key = 0;
				boolean keyPress = false;
				// The queue is empty when the read index equals the write index.
				if (keyQueue[9] != keyQueue[8]) {
					keyPress = true;
					key = keyQueue[keyQueue[8]];
				}

				Screen nextScreen = current.update(deltaElapsed, key, currentKeyState);

				// The key is only consumed when the screen returned a result.
				if (keyPress && nextScreen != null) {
					// The read index wraps through slots 0-7 only, since slots 8 and 9 hold the
					// indices.
					keyQueue[8] = (byte) ((keyQueue[8] + 1) % 8);
				}

				if (nextScreen != null && nextScreen != current) {
					setScreen(nextScreen);
				}

				// After resetDirty, dirtyLeft is Integer.MAX_VALUE, so this holds only when
				// something was marked since the last frame was painted.
				if (dirtyLeft < dirtyRight) {

					// Restrict the clip to the screen space.
					if (dirtyLeft < 0) {
						// Clamps the dirty rectangle to the screen so repaint receives a valid
						// area.
						dirtyLeft = 0;
					}
					if (dirtyTop < 0) {
						dirtyTop = 0;
					}
					if (dirtyRight > width) {
						dirtyRight = width;
					}
					if (dirtyBottom > height) {
						dirtyBottom = height;
					}

					repaint(dirtyLeft, dirtyTop, dirtyRight
							- dirtyLeft, dirtyBottom - dirtyTop);

					// serviceRepaints blocks until paint has run, so resetDirty below cannot clear
					// bounds that paint still needs.
					serviceRepaints();
				}
				// Cleared once painted, so marks made between frames (a resume) reach the next one.
				resetDirty();

				// Slow down while a background task is running.
				if (GameMIDletECKO.task != 0) {
					try {
						Thread.sleep( 100 );
					} catch (InterruptedException ex) {
					}
				}
			}

			// Once the loop has stopped for a pause, a running level is swapped for the level
			// pause screen.
			if (current == Screen.level) {
				Screen.levelPause.reset();
				setScreen(Screen.levelPause);
			}
		} catch (Exception ex) {
			debugPrint("Ex in run: " + ex.toString(), true);
			ex.printStackTrace();
		}
	}

	public final void setScreen(Screen newScreen) {
		// Emptying the queue drops any keys meant for the old screen.
		keyQueue[8] = keyQueue[9] = 0;

		Screen lastScreen = current;

		// Remove the soft keys of the old screen.
		if (current != null) {
			removeCommand(current.cmdSoftKeyLeft);
			removeCommand(current.cmdSoftKeyRight);
		}

		current = newScreen;

		if (current.cmdSoftKeyLeft != null) {
			addCommand(current.cmdSoftKeyLeft);
		}
		if (current.cmdSoftKeyRight != null) {
			addCommand(current.cmdSoftKeyRight);
		}

		// onEnter receives the previous screen, which is null on the very first call.
		current.onEnter(lastScreen);
		markDirty(0, 0, width, height);
	}

	/**
	 * Must run after StringTable is loaded; run's task 1 loads the strings first. Soft key zero
	 * has priority 1 and soft key one has priority 2, and addCommand sends priority 2 to the right
	 * key (-7). A nonzero placement swaps the left and right objects and the priorities of the
	 * labeled commands.
	 */
	public static final void createCommands() {
		cmdSoftKeyZero = new Command("", Command.SCREEN, 1);
		cmdSoftKeyOne = new Command("", Command.SCREEN, 2);
		if (GameMIDletECKO.placement == 0) {
			primaryPriority = 1;
			secondaryPriority = 2;

			cmdSoftKeyLeft = null;
			cmdSoftKeyRight = null;
			cmdSoftKeyLeft = cmdSoftKeyZero;
			cmdSoftKeyRight = cmdSoftKeyOne;
		} else {
			primaryPriority = 2;
			secondaryPriority = 1;

			cmdSoftKeyLeft = cmdSoftKeyOne;
			cmdSoftKeyRight = cmdSoftKeyZero;
		}

		cmdStart = new Command(StringTable.strings[128], Command.SCREEN, primaryPriority);
		cmdBack = new Command(StringTable.strings[124], Command.SCREEN, secondaryPriority);
		cmdExit = new Command(StringTable.strings[127], Command.SCREEN, primaryPriority);
		cmdRetry = new Command(StringTable.strings[126], Command.SCREEN, primaryPriority);
		cmdHelp = new Command(StringTable.strings[132], Command.SCREEN, primaryPriority);
		cmdSettings = new Command(StringTable.strings[116], Command.SCREEN, secondaryPriority);
	}

	/**
	 * Turns the codes -128 and -127, which commandAction puts in the queue, back into the current
	 * screen's soft-key commands.
	 */
	public static final Command commandFor(int key, Screen s) {
		if (key == -128) {
			return s.cmdSoftKeyLeft;
		} else if (key == -127) {
			return s.cmdSoftKeyRight;
		}
		else {
			return null;
		}
	}

	public final void keyPressed(int code) {
		if (code == '*') {
			if (paused) {
				resume();
			}

			if (current == Screen.pause) {
				SoundPlayer.releaseSound(131074);
			}
		}

		// Codes -6 and -7 run the primary or secondary command directly and never reach the queue
		// or keyState.
		Command use = null;
		if (code == -6) {
			if (primaryCommand != null) {
				use = primaryCommand;
			}
		} else if (code == -7) {
			if (secondaryCommand != null) {
				use = secondaryCommand;
			}
		}

		if (use != null) {
			commandAction(use, this);
			return;
		}

		int key = getGameAction(code);

		synchronized (instance) {
			// Unmapped codes give game action 0, which sets bit 0.
			keyState = 1 << key;
		}

		enqueueKey(key);
	}

	public final void keyReleased(int code) {
		int key = getGameAction(code);

		synchronized (instance) {
			keyState &= ~(1 << key);
		}
	}

	/**
	 * Digits override the platform mapping: 1-3 map to UP, 4 to LEFT, 6 to RIGHT, 8 to DOWN and 5
	 * to FIRE. Other digits map to 16 plus the digit, so '7' gives 23. '*' maps to 26 and '#' to
	 * 27.
	 */
	public final int getGameAction(int code) {
		int key = super.getGameAction(code);
		if (code >= '0' && code <= '9') {
			switch (code) {
			case '1':
			case '2':
			case '3':
				key = UP;
				break;

			case '4':
				key = LEFT;
				break;

			case '6':
				key = RIGHT;
				break;

			case '8':
				key = DOWN;
				break;

			case '5':
				key = FIRE;
				break;


			default:
				key = 16 + (code - '0');
				break;
			}
		} else if (code == '*') {
			key = 26;
		} else if (code == '#') {
			key = 27;
		}
		return key;
	}

	/**
	 * Soft-key commands become codes in the queue so the loop thread handles them; any other
	 * command is ignored.
	 */
	public final void commandAction(Command c, Displayable d) {
		int code = -1;
		if (current.cmdSoftKeyLeft == c) {
			code = -128;
		} else if (current.cmdSoftKeyRight == c) {
			code = -127;
		}

		if (code != -1) {
			enqueueKey(code);
		}
	}

	public final void enqueueKey(int code) {
		// Full when writing would make the indices equal, so the queue holds at most 7 keys;
		// further keys are dropped.
		if (((keyQueue[9] + 1) % 8) != keyQueue[8]) {
			keyQueue[keyQueue[9]] = (byte) code;
			keyQueue[9] = (byte) ((keyQueue[9] + 1) % 8);
		}
	}

	public final void paint(Graphics g) {
		try {
			// Both branches clip to the dirty rectangle; the level is passed the same bounds so it
			// can limit its own drawing.
			if (current == Screen.level) {
				g.setClip(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);

				LevelGame.paint(g, dirtyLeft, dirtyTop, dirtyRight - dirtyLeft,
						dirtyBottom - dirtyTop);
			} else {
				g.setClip(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);

				current.render(g);
			}

			drawSoftKeys(g);
		} catch (Exception ex)
		{
			debugPrint("ex in paint: " + ex.toString(), false);
			ex.printStackTrace();
		}

		drawLog(g);

		// The pause overlay is drawn last so it covers the frame, the soft keys and the log.
		if (paused) {
			drawPauseScreen(g);
		}
	}

	private final void drawPauseScreen(Graphics g) {
		int w = width;
		int h = height;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);

		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString(StringTable.strings[166], w >> 1, h >> 1, Graphics.HCENTER
				| Graphics.BASELINE);
	}

	/**
	 * Grows the dirty rectangle to the union of both rectangles. Example: from the reset state,
	 * markDirty(10, 20, 30, 40) gives left 10, right 40, top 20, bottom 60.
	 */
	public static final void markDirty(int left, int top, int width, int height) {
		int r = left + width;
		int b = top + height;
		if (left < dirtyLeft) {
			dirtyLeft = left;
		}
		if (r > dirtyRight) {
			dirtyRight = r;
		}
		if (top < dirtyTop) {
			dirtyTop = top;
		}
		if (b > dirtyBottom) {
			dirtyBottom = b;
		}
	}

	private final static void resetDirty() {
		// The reset state is empty: left is above right, so run skips the repaint until something
		// is marked.
		dirtyLeft = Integer.MAX_VALUE;
		dirtyRight = 0;
		dirtyTop = Integer.MAX_VALUE;
		dirtyBottom = 0;
	}

	public final static void markAllDirty() {
		dirtyLeft = 0;
		dirtyRight = width;
		dirtyTop = 0;
		dirtyBottom = height;
	}

	/**
	 * Moves the whole dirty rectangle by (x, y) without changing its size.
	 */
	public final static void offsetDirty(int x, int y) {
		dirtyLeft += x;
		dirtyRight += x;
		dirtyTop += y;
		dirtyBottom += y;
	}

	/**
	 * Replaces platform commands: priority 2 goes to the right key, and any other priority goes to
	 * the left key.
	 */
	public final void addCommand(Command cmdSoftKey) {
		if (cmdSoftKey != null) {
			if (cmdSoftKey.getPriority() == 2) {
				secondaryCommand = cmdSoftKey;
			} else {
				primaryCommand = cmdSoftKey;
			}

			this.repaint();
		}
	}

	public final void removeCommand(Command c) {
		if (primaryCommand == c) {
			primaryCommand = null;
		}

		if (secondaryCommand == c) {
			secondaryCommand = null;
		}

		this.repaint();
	}

	/**
	 * Ignores listeners; commands reach commandAction only through keyPressed.
	 */
	public final void setCommandListener(CommandListener l) {
	}

	/**
	 * The primary label is drawn at the left edge and the secondary label at the right edge.
	 */
	public final void drawSoftKeys(Graphics g) {
		int y = height - softKeyHeight;

		if (primaryCommand != null) {
			String l = primaryCommand.getLabel();
			drawSoftKey(g, true, l, y, Screen.textWidth(font, l), false);
		}

		if (secondaryCommand != null) {
			String l = secondaryCommand.getLabel();
			drawSoftKey(g, false, l, y, Screen.textWidth(font, l), false);
		}
	}

	/**
	 * The width parameter is the label width; w is the canvas width. Example: a canvas 176 wide
	 * and a 40-pixel label give a box 42 wide at x 134, with the text at 135.
	 */
	public final void drawSoftKey(Graphics g, boolean left, String l, int y, int width, boolean pressed) {
		final int w = GameCanvas.width;

		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);

		final int SP = 0;

		// Make the box wide for the string.
		width += 2;

		int boxX = left ? 0 : w - (SP + width);

		int x = boxX + 1;

		if (pressed) {
			g.setColor(0);
			g.fillRect(boxX, y, width, softKeyHeight);
		}
		Screen.drawText(GameCanvas.font, g, 0xffffff, l, x, y + 1, 0);
	}

	public static final void drawLog(final Graphics g) {

		if (GameCanvas.log == null) {
			return;
		}

		int x = 5;
		int y = 5;
		final int h = height;
		final int w = width;

		final Font origFont = g.getFont();

		final Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		g.setFont(f);

		g.setClip(0, 0, w, h);

		// Start at the oldest line.
		int iStr = GameCanvas.logCurrentLine;

		// Visits every slot once, from the oldest line round to the newest, and stacks each
		// non-null line downward on a white box.
		for (int i = 0; i < GameCanvas.log.length; ++i) {

			final String str = GameCanvas.log[iStr];
			if (str != null) {
				g.setColor(0xffffff);
				g.fillRect(2, y - 1, f.stringWidth(str) + 2, f.getHeight() + 2);
				g.setColor(0);
				g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);

				y += g.getFont().getHeight();
			}

			++iStr;
			if (iStr == GameCanvas.log.length) {
				iStr = 0;
			}
		}

		g.setFont(origFont);
	}

	public static final void debugPrint(final String log, boolean blit) {
		String s;
		if (log == null) {
			s = "(null)";
		} else {
			s = log;
		}

		System.out.println("DEBUG> " + s);

		final int h = height;
		final int w = width;
		Canvas c = instance;
		final Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		// The log is sized lazily as screen height divided by the line height plus 2. Example:
		// height 208 and a 14-pixel font give 13 lines.
		if (GameCanvas.log == null) {
			final int BORDER = 2;
			GameCanvas.log = new String[(h
					/ (f.getHeight() + BORDER))];

		}

		// Split the message into lines that fit the screen width.
		while (s.length() > 0) {
			int i = 0;
			// i ends as the number of leading characters whose width stays under the screen width
			// minus 4.
			for (; i < s.length(); ++i) {
				if (f.stringWidth(s.substring(0, i + 1)) < w - 4) {
					continue;
				} else {
					break;
				}
			}

			GameCanvas.log[GameCanvas.logCurrentLine] = s
					.substring(0, i);
			GameCanvas.logCurrentLine = ((GameCanvas.logCurrentLine + 1)
					% GameCanvas.log.length);

			s = s.substring(i);
		}

		// blit forces an immediate repaint so the message shows even while the loop is busy.
		if (blit) {
			c.repaint();
			c.serviceRepaints();
		}
	}
}
