import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Specialized canvas to ease drawing.
 */
public final class GameCanvas extends FullCanvas implements CommandListener,
		Runnable 
{
	/* to track the area on screen that was painted using dirty marking. */
	private static int dirtyLeft, dirtyTop, dirtyRight, dirtyBottom;

	/* the display used for serial callbacks */
	private Display display;

	/* to launch from outside */
	public static GameCanvas instance;

	/* whether the game is paused */
	private static boolean paused;

	/* stores key states so we can use polling with no queues. */
	private int keyState;

	/* */
	public static int screenWidth, screenHeight;

	/* */
	public static int softKeyY;

	/* timer stuff */
	private long lastTime;

	private int timeAbsolute;

	private int lastTimeAbsolute;

	private int timeElapsed;

	/* system commands */
	public static int primaryPriority, secondaryPriority;

	public static Command okCommand, backCommand, nextCommand, prevCommand,
			startCommand, exitCommand;

	public static Command lowPriorityCommand, highPriorityCommand;

	public static Command defaultLeftCommand, defaultRightCommand;

	/* circular key buffer: entries 0-7, read index at 8, write index at 9 */
	private static byte[] keyQueue = new byte[10];

	/* the scene currently shown */
	public static Scene currentScene;

	/**
	 * Creates a game canvas.
	 * 
	 * @param nDisplay
	 *            the display instance for the canvas to receive callbacks
	 */
	public GameCanvas(Display nDisplay) 
	{
		display = nDisplay;
		instance = this;

		/* initialize canvas values */
		screenWidth = getWidth();
		screenHeight = getHeight();
		softKeyY = screenHeight;
		// Leaves a 15-pixel band at the bottom of the screen.
		softKeyY -= 15;
		resetDirty();

		lastTime = System.currentTimeMillis();
	}

	/**
	 * Pauses the game.
	 */
	public final void hideNotify() 
	{
		// Shares this monitor with waitWhilePaused, run and the key handlers, so the pause state,
		// keyState and lastTime change together.
		synchronized (instance) {
			/* do not pause if we are already */
			if (!paused) {
				paused = true;
				// lastTime changes meaning here. While running it holds the start time; while
				// paused it holds the time run so far. For example, start at 1000 and pause at
				// 5000 gives 4000. Resuming at 9000 gives 5000, so the clock continues at 4000
				// without counting the pause.
				lastTime = System.currentTimeMillis() - lastTime;

				/* pause game engine */
				GameEngine.setPaused(true);

				/* clear any left over events from the queue */
				EventQueue.clear();
			}
		}
	}

	/**
	 * Waits while paused.
	 */
	public static final void waitWhilePaused() 
	{
		synchronized (instance) {
			while (paused) {
				try {
					// wait releases the monitor until showNotify or resume calls notifyAll.
					instance.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Resumes the game, but only the first time the canvas is shown.
	 */
	public final void showNotify() 
	{
		// Only the first show resumes. Later shows leave the game paused until '*' calls resume.
		// On the first show paused is normally still false, so this mainly starts the update loop.
		if (MainMidlet.firstShow) {
			synchronized (instance) {
				/* do not un-pause if we are not paused */
				if (paused) {
					paused = false;

					/* resume game engine if not already */
					GameEngine.setPaused(false);

					/* clear all key buffers */
					keyState = 0;

					/* reset initial timer value */
					lastTime = System.currentTimeMillis() - lastTime;

					/* repaint the whole canvas */
					markAllDirty();
					Renderer.forceRedraw = true;
					instance.notifyAll();
				}
			}

			display.callSerially(this);
		}

		MainMidlet.firstShow = false;
	}

	/**
	 * Main internal resume.
	 */
	private void resume() 
	{
		synchronized (instance) {
			if (paused) {
				paused = false;
				GameEngine.setPaused(false);
				keyState = 0;
				lastTime = System.currentTimeMillis() - lastTime;
				markAllDirty();
				Renderer.forceRedraw = true;
				instance.notifyAll();
			}
		}
		display.callSerially(this);
	}

	/**
	 * Main update method, we update here and look for things to do.
	 */
	public final void run() 
	{
		// Copies shared state under the lock, so the rest of the tick uses one snapshot without
		// holding the monitor.
		boolean isPaused;
		int nKeysPressed;
		long nLastTime;
		synchronized (instance) {
			isPaused = paused;
			nKeysPressed = keyState;
			nLastTime = lastTime;
		}

		// Returns without calling callSerially, so the loop stops while paused. resume starts it
		// again.
		if (isPaused) {
			/*
			 * when paused while the splash scene is shown, switch to the intro
			 * scene.
			 */
			if (currentScene == Scene.splashScene) {
				Scene.intro.onResume();
				this.setScene(Scene.intro);
			}
			return;
		}
		// timeAbsolute is milliseconds since start excluding pauses. timeElapsed is the delta
		// since the previous tick.
		timeAbsolute = (int) (System.currentTimeMillis() - nLastTime);
		timeElapsed = timeAbsolute - lastTimeAbsolute;
		lastTimeAbsolute = timeAbsolute;
		byte action = 0;
		boolean act = false;
		// The queue is empty when the read and write indices are equal. Only the oldest key is
		// peeked here.
		if (keyQueue[9] != keyQueue[8]) {
			act = true;
			action = keyQueue[keyQueue[8]];
		}

		Scene scene;

		scene = currentScene.update(timeElapsed, action, nKeysPressed);
		/* the queued key is consumed only if the scene handled the update */
		if (act) {
			if (scene != null) {
				keyQueue[8] = (byte) ((keyQueue[8] + 1) % 8);
			}
		}

		// A null result keeps the current scene and leaves the queued key in place.
		if ((scene != null) && (scene != currentScene)) {
			setScene(scene);
		}

		/* start painting if anything needs to be painted */
		if (dirtyLeft < dirtyRight) {
			/* clamp to the screen */
			if (dirtyLeft < 0) {
				dirtyLeft = 0;
			}

			if (dirtyTop < 0) {
				dirtyTop = 0;
			}

			if (dirtyRight > screenWidth) {
				dirtyRight = screenWidth;
			}

			if (dirtyBottom > screenHeight) {
				dirtyBottom = screenHeight;
			}

			// After resetDirty, left is Integer.MAX_VALUE and right is 0, so painting happens only
			// once something was marked. Only the marked rectangle is repainted.
			repaint(dirtyLeft, dirtyTop, (dirtyRight - dirtyLeft),
					(dirtyBottom - dirtyTop));
		}

		/* slow the loop down while a background task is running */
		if (MainMidlet.runMode != 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		// The update loop is a chain of callSerially calls on the event thread, one per tick.
		display.callSerially(this);
	}

	/**
	 * Sets the scene to use, this will trigger the appropriate entering code.
	 * 
	 * @param nScene
	 *            the scene to set
	 */
	public final void setScene(Scene nScene) 
	{
		// Drops pending keys so input meant for the old scene never reaches the new one.
		keyQueue[8] = keyQueue[9] = 0;
		Scene prev = currentScene;

		if (currentScene != null) {
			removeCommand(currentScene.leftCommand);
			removeCommand(currentScene.rightCommand);
		}

		currentScene = nScene;

		if (currentScene.leftCommand != null) {
			addCommand(currentScene.leftCommand);
		}

		if (currentScene.rightCommand != null) {
			addCommand(currentScene.rightCommand);
		}

		// prev is null on the very first scene change.
		currentScene.onEnter(prev);
		markDirty(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Creates the system commands based on the preferences.
	 */
	public final static void createCommands() 
	{
		/* placeholder commands marking the two soft key priorities */
		lowPriorityCommand = new Command("", Command.SCREEN, 1000);
		// addCommand places priority 2000 on the right soft key and anything else on the left.
		// With placement 0, primary commands (OK, NEXT, START) go left and secondary ones (BACK,
		// EXIT) go right; otherwise the sides swap.
		highPriorityCommand = new Command("", Command.SCREEN, 2000);

		if (MainMidlet.placement == 0) {
			primaryPriority = 1000;
			secondaryPriority = 2000;
			defaultLeftCommand = lowPriorityCommand;
			defaultRightCommand = highPriorityCommand;
		} else {
			primaryPriority = 2000;
			secondaryPriority = 1000;
			defaultLeftCommand = highPriorityCommand;
			defaultRightCommand = lowPriorityCommand;
		}

		/* OK */
		okCommand = new Command(StringTable.strings[128],
				Command.SCREEN, primaryPriority);

		/* BACK */
		backCommand = new Command(StringTable.strings[124],
				Command.SCREEN, secondaryPriority);

		/* NEXT */
		nextCommand = new Command(StringTable.strings[127],
				Command.SCREEN, primaryPriority);

		/* PREVIOUS */
		prevCommand = new Command(StringTable.strings[126],
				Command.SCREEN, primaryPriority);

		/* START */
		startCommand = new Command(StringTable.strings[132],
				Command.SCREEN, primaryPriority);

		/* EXIT */
		exitCommand = new Command(StringTable.strings[116],
				Command.SCREEN, secondaryPriority);
	}

	/**
	 * Retrieves the game command interface out of the system commands.
	 * 
	 * @param cmd
	 *            the system command
	 * @param scene
	 *            the scene
	 * 
	 * @return the game command or null of none was found
	 */
	public final static Command getCommandFor(final int cmd,final Scene scene) 
	{
		switch (cmd) {
		// These values match the codes commandAction pushes for the left and right commands.
		case -128:
			return scene.leftCommand;

		case -127:
			return scene.rightCommand;
		}

		return null;
	}

	/**
	 * @param keyCode the key code
	 */
	public final void keyPressed(final int keyCode) 
	{
		/* we will not attempt to use the raw key codes, we transform them to
		 * our own game actions. */
		int keyAction;

		/* '*' resumes from pause */
		if (keyCode == KEY_STAR && paused) {
			// After resuming, '*' still goes through the normal mapping below, so it is also
			// queued as action 26 (or 0 on the 3650).
			resume();
			if (currentScene == Scene.pauseScene) {
				EventQueue.post(131074);
			}
		}


		/* soft keys trigger the commands assigned to them */
		Command cmd = null;

		switch (keyCode) {
		// Key codes -6 and -7 are handled only as soft commands and never reach keyState or the
		// queue.
		case -6:
			if (leftSoftCommand != null) {
				cmd = leftSoftCommand;
			}

			break;

		case -7:
			if (rightSoftCommand != null) {
				cmd = rightSoftCommand;
			}

			break;
		}

		/* execute the command and don't pollute the soft key buffer */
		if (cmd != null) {
			// commandAction turns the command into -128 or -127 in the key queue.
			commandAction(cmd, this);

			return;
		}

		/*
		 * Standard key mapping, transform the key code into the game specified
		 * codes so we dont have to deal with device specific stuff.
		 */
		keyAction = getGameAction(keyCode);

		if (MainMidlet.is3650) {
			keyAction = mapKey(keyCode,
					keyAction);
		}

		/* transform keys for use in key buffer */
		synchronized (instance) {
			// Replaces the whole mask, so only the most recently pressed key is held. Actions go
			// up to 27, which fits in the int.
			keyState = (1 << keyAction);
		}

		pushKey(keyAction);
	}

	/**
	 * @param keyCode the key code
	 * 
	 * @see javax.microedition.lcdui.Canvas#keyReleased(int)
	 */
	public final void keyReleased(final int keyCode) 
	{
		int keyAction = getGameAction(keyCode);

		if (MainMidlet.is3650) {
			keyAction = mapKey(keyCode,
					keyAction);
		}

		/* all keys have same size for their indices... */
		synchronized (instance) {
			// Clears only this key's bit. If another key was pressed since, that bit is already
			// gone.
			keyState &= ~(1 << keyAction);
		}
	}

	/**
	 * Remaps some keys on the 3650.
	 * 
	 * @param keyCode
	 *            the key code
	 * @param keyAction
	 *            the key action to map
	 * 
	 * @return the key action to use
	 */
	public final int mapKey(final int keyCode, int keyAction) 
	{
		// Applied after getGameAction on the 3650 only. Key codes not listed keep the action they
		// already had.
		switch (keyCode) {
		case KEY_NUM2:
			keyAction = LEFT;
			break;

		case KEY_NUM8:
			keyAction = DOWN;
			break;

		case KEY_NUM4:
			keyAction = 0;
			break;

		case KEY_NUM6:
			keyAction = 0;
			break;

		case KEY_NUM5:
			keyAction = 0;
			break;

		case KEY_NUM1:
			keyAction = UP;
			break;

		case KEY_NUM3:
			keyAction = DOWN;
			break;

		case KEY_NUM9:
			keyAction = RIGHT;
			break;

		case KEY_NUM7:
			keyAction = 0;
			break;
		case KEY_NUM0:
			keyAction = UP;
			break;

		case KEY_POUND:
			keyAction = 0;
			break;

		case KEY_STAR:
			keyAction = 0;
			break;
		}

		return keyAction;
	}

	/**
	 * Maps the number keys, '*' and '#' to game actions; other keys use the
	 * default mapping.
	 * 
	 * @param keyCode
	 *            the key code
	 * 
	 * @return the action
	 * 
	 * @see javax.microedition.lcdui.Canvas#getGameAction(int)
	 */
	 
	public final int getGameAction(final int keyCode) 
	{
		int keyAction = super.getGameAction(keyCode);
		// Key codes 49 to 56 map to fixed actions. 48, 55 and 57 become 16 plus the digit, giving
		// 16, 23 and 25. '*' maps to 26 and '#' to 27.
		if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) 
		{
		    switch(keyCode)
		    {
		    case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3:
			 keyAction = UP;
			 break;
			case KEY_NUM4:
			 keyAction = LEFT;
			 break;
			case KEY_NUM6:
			 keyAction = RIGHT;
			 break;
			case KEY_NUM5:
			 keyAction = FIRE;
			 break;
			case KEY_NUM8:
			 keyAction = DOWN;
			 break;
			default:
		     keyAction = 16 + (keyCode - KEY_NUM0);
		    }
		    
		} else if (keyCode == KEY_STAR) {
			keyAction = 26;
		} else if (keyCode == KEY_POUND) {
			keyAction = 27;
		}

		return keyAction;
	}

	/**
	 * Handles defined commands that have priorities.
	 * 
	 * @param cmd
	 * @param which
	 * 
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.
	 *      microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command cmd, Displayable which) 
	{
		int s = -1;
		if (currentScene.leftCommand == cmd) {
			s = -128;
		} else if (currentScene.rightCommand == cmd) {
			s = -127;
		}

		if (s != -1) {
			pushKey(s);
		}
	}

	/**
	 * Pushes a key to the shared queue.
	 *
	 * @param key the key to push
	 */
	public final void pushKey(final int key)
	{
		// Indices wrap at 8 and one slot always stays free, so at most 7 keys wait. A key pushed
		// when the queue is full is dropped.
		if (((keyQueue[9] + 1) % 8) != keyQueue[8]) {
			keyQueue[keyQueue[9]] = (byte) key;
			keyQueue[9] = (byte) ((keyQueue[9] + 1) % 8);
		}
	}

	/**
	 * @param g the graphics to paint on
	 * 
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public final void paint(Graphics g) 
	{
		// Clips to the rectangle marked since the last paint.
		g.setClip(dirtyLeft, dirtyTop, (dirtyRight - dirtyLeft),
				(dirtyBottom - dirtyTop));
		if(currentScene == Scene.splashScene){
			Renderer.render(g, dirtyLeft, dirtyTop, (dirtyRight - dirtyLeft), (dirtyBottom - dirtyTop));
		}else{
			currentScene.draw(g);
		}
		/* anything else drawn over the scene below */
		drawSoftKeys(g);
		try {
			Thread.sleep(20L);
		} catch (Exception localException) {
		}

		// Drawn last with a full-screen clip, so it covers the scene and the soft keys.
		if (paused) {
			drawPausedScreen(g);
		}
		// Cleared once painted, so marks made between ticks (resume, setScene) reach the next one.
		resetDirty();
	}

	/**
	 * Refreshes the display during paused mode.
	 *
	 * @param g the graphics to user
	 */
	private void drawPausedScreen(final Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		/* draw pause screen */
		g.setColor(0xFFFFFF);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));

		g.drawString(StringTable.strings[165], (screenWidth >> 1),
				(screenHeight >> 1), (Graphics.BASELINE | Graphics.HCENTER));
	}

	/**
	 * Marks a rectangular canvas-absolute region for update in the next tick.
	 *
	 * @param x the left position
	 * @param y the top position
	 * @param width the width
	 * @param height the height
	 */
	public final static void markDirty(final int x, final int y,
			final int width, final int height) 
	{
		int tmp;

		// Grows the marked area to the union of all marks. For example, (10,10,20,5) and
		// (0,12,5,5) give left 0, right 30, top 10, bottom 17.
		tmp = x + width;

		/* mark those areas that aren't already marked as dirty */
		if (x < dirtyLeft) {
			dirtyLeft = x;
		}

		if (tmp > dirtyRight) {
			dirtyRight = tmp;
		}

		tmp = y + height;

		if (y < dirtyTop) {
			dirtyTop = y;
		}

		if (tmp > dirtyBottom) {
			dirtyBottom = tmp;
		}
	}

	/**
	 * Resets the dirty marks.
	 */
	private static void resetDirty() 
	{
		/* set the dirty areas to be invalid */
		dirtyLeft = Integer.MAX_VALUE;
		dirtyRight = 0;
		dirtyTop = Integer.MAX_VALUE;
		dirtyBottom = 0;
	}

	/**
	 * Marks the whole screen for update.
	 */
	public final static void markAllDirty() 
	{
		dirtyLeft = 0;
		dirtyRight = screenWidth;
		dirtyTop = 0;
		dirtyBottom = screenHeight;
	}

	/**
	 * Shifts the dirty rectangle area by a relative position.
	 * 
	 * @param deltax
	 *            the x coordinate
	 * @param deltay
	 *            the y coordinate
	 */
	public final static void shiftDirty(final int deltax, final int deltay) 
	{
		dirtyLeft += deltax;
		dirtyRight += deltax;
		dirtyTop += deltay;
		dirtyBottom += deltay;
	}

	/* commands shown on the left and right soft keys */
	private Command leftSoftCommand, rightSoftCommand;

	/**
	 * Overriden to make things simple.
	 * 
	 * @param nListener
	 *            ignored
	 */
	public final void setCommandListener(CommandListener nListener) 
	{
	}

	/**
	 * Adds a softkey command. This replaces any previous command that was set
	 * at the same location.
	 *
	 * @param nCmd
	 *            the command to add
	 */
	public final void addCommand(Command nCmd) 
	{
		if (nCmd != null) {
			// Routes commands by priority only, using the values set in createCommands.
			if (nCmd.getPriority() == 2000) {
				rightSoftCommand = nCmd;
			} else {
				leftSoftCommand = nCmd;
			}

			repaint();
		}
	}

	/**
	 * Removes a previously added soft command. This has to be the same instance
	 * as the one that was added.
	 *
	 * @param nCmd
	 *            the command to add
	 */
	public final void removeCommand(Command nCmd) 
	{
		// Compares by identity, so a different Command with the same label is not removed.
		if (leftSoftCommand == nCmd) {
			leftSoftCommand = null;
		}

		if (rightSoftCommand == nCmd) {
			rightSoftCommand = null;
		}

		repaint();
	}

	public static Object font;

	public static short softKeyHeight;

	/**
	 * Draws the shared soft keys.
	 *
	 * @param g the graphics context to draw on
	 */
	public final void drawSoftKeys(Graphics g) 
	{
		int y;
		String s;

		y = screenHeight - softKeyHeight;

		if (leftSoftCommand != null) {
			s = leftSoftCommand.getLabel();
			drawSoftKey(g, true, s, y, Scene.measureLabel(font, s), false);
		}

		if (rightSoftCommand != null) {
			s = rightSoftCommand.getLabel();
			drawSoftKey(g, false, s, y, Scene.measureLabel(font, s), false);
		}
	}

	/**
	 * Draws a soft key on the screen.
	 *
	 * @param g the graphics to draw on
	 * @param left whether it is left or not
	 * @param text the text to display as soft key text
	 * @param y the y position of the soft key
	 * @param textWidth the text's width
	 * @param noEmptyMarking whether to fill the soft key background in black
	 *        before drawing the text
	 */
	public final void drawSoftKey(Graphics g, boolean left, String text, int y,
			int textWidth, boolean noEmptyMarking) 
	{
		int x;

		// Resets the clip so soft keys are drawn even outside the dirty area.
		g.setClip(0, 0, screenWidth, screenHeight);
		final int width = 2 + textWidth;

		if (left) {
			x = 0;
		} else {
			// The right key sits flush with the right edge. Its width is the text width plus 2,
			// with the text inset by 1 pixel.
			x = screenWidth - width;
		}

		if (noEmptyMarking) {
			g.setColor(0x00000000);
			g.fillRect(x, y, width, softKeyHeight);
		}

		Scene.drawLabel(font, g, 0xFFFFFF, text, x + 1,
				y + 1, 0);
	}

}
