/*
 * Drives the emulated game the way a user would, with keys pressed on the canvas through Game and
 * screens awaited as the game loop switches them. The tests then check the record stores and
 * LevelGame's state. Each test leaves the game on the menu for the next one, so the @Before check
 * holds whatever order JUnit runs them in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvovio.game.GameMIDletECKO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The program as a user runs it: keys go to the canvas and its game loop moves between the
 * screens. Every test starts and ends on the menu.
 */
@RunWith(Emulated.class)
public class GameTest {
	@Before
	public void onTheMenu() throws Exception {
		assertTrue(Game.await(Screen.pause));
	}

	/** From the level through its pause menu's last item. */
	private void backToTheMenu() throws Exception {
		// levelPause.reset puts the selection on Resume, so two presses of '8' step past Sound to
		// Menu, and '5' chooses it.
		Game.press(-7);
		assertTrue(Game.await(Screen.levelPause));
		Game.press('8');
		Game.press('8');
		Game.press('5');
		assertTrue(Game.await(Screen.pause));
	}

	private void newGame() throws Exception {
		// Item 0 is New, which clears stores 1 and 2 before playing level 0.
		Game.choose(0);
		assertTrue(Game.awaitPlaying());
	}

	@Test
	public void startLoadsEverythingAndShowsTheMenu() throws Exception {
		assertEquals(GameMIDletECKO.progressTotal, GameMIDletECKO.progressCurrent);
		assertEquals("New game", StringTable.labels[0]);
		assertTrue(StringTable.strings[105].startsWith("Version 1.0.1 $Name"));   // reread and filled in
		assertEquals("MThd", new String(ResourceLoader.getBytes(2, 2), 0, 4));
		assertSame(GameCanvas.cmdStart, Screen.pause.cmdSoftKeyLeft);
		assertTrue(GameCanvas.softKeyHeight > 0);
	}

	@Test
	public void newGameStartsTheFirstLevelAnew() throws Exception {
		// A saved level of 5 shows that New does not read store 1, and the next assertion shows
		// that it overwrites it.
		RecordStorage.writeIntField(1, 0, 0, 5);
		newGame();
		assertEquals(0, LevelGame.levelIndex);
		assertEquals(0, RecordStorage.readIntField(1, 0, 0));
		backToTheMenu();
	}

	@Test
	public void continuePlaysTheSavedLevel() throws Exception {
		RecordStorage.writeIntField(1, 0, 0, 10);
		Game.choose(1);
		assertTrue(Game.awaitPlaying());
		assertEquals(10, LevelGame.levelIndex);
		// Level 10 plays palette 10 % 3 = 1, world 1 and map 1.
		assertEquals(1, LevelGame.paletteVariant);
		backToTheMenu();
	}

	@Test
	public void levelPausesAndResumes() throws Exception {
		newGame();
		Game.press(-7);
		assertTrue(Game.await(Screen.levelPause));
		Game.press(-7);
		assertTrue(Game.await(Screen.level));

		GameMIDletECKO.instance.pauseApp();
		assertTrue(Game.await(Screen.levelPause));
		assertTrue(GameCanvas.paused);
		Game.press('*');
		assertFalse(GameCanvas.paused);
		// Waits up to 40 × 50 ms = 2 s for the game loop to paint once after the pause ends.
		for (int i = 0; i < 40 && LevelGame.needsRedraw; ++i) {
			Thread.sleep(50);
		}
		assertFalse(LevelGame.needsRedraw);              // the next frame paints over the paused screen
		Game.press('5');                                 // Resume
		assertTrue(Game.await(Screen.level));
		backToTheMenu();
	}

	@Test
	public void soundSettingIsKeptInTheRecordStore() throws Exception {
		Game.choose(2);
		Game.settle();
		assertFalse(SoundPlayer.isEnabled());
		// The first toggle assumes that sound starts enabled, as the stored 1 restored by the
		// second toggle expects.
		assertEquals(0, RecordStorage.readIntField(0, 0, 0));
		Game.choose(2);
		Game.settle();
		assertTrue(SoundPlayer.isEnabled());
		assertEquals(1, RecordStorage.readIntField(0, 0, 0));
	}

	@Test
	public void helpAndAboutShowTheirTextsUntilAKey() throws Exception {
		Game.choose(3);
		Game.settle();
		assertEquals(StringTable.strings[117], Game.get(Screen.pause, "text"));
		assertSame(GameCanvas.cmdBack, Screen.pause.cmdSoftKeyRight);
		Game.press('5');
		Game.settle();
		// Any key in TEXT mode resets the menu, which restores its settings command on the right.
		assertSame(GameCanvas.cmdSettings, Screen.pause.cmdSoftKeyRight);
		Game.choose(4);
		Game.settle();
		assertEquals(StringTable.strings[105], Game.get(Screen.pause, "text"));
		Game.press(-7);
		Game.settle();
		assertEquals(0, Game.get(Screen.pause, "mode"));
	}

	@Test
	public void finishingALevelSavesItAndPlaysTheNext() throws Exception {
		newGame();
		GameMIDletECKO.cheatsEnabled = true;             // '0' skips to the last stage
		try {
			GameCanvas.instance.keyPressed('0');
			for (int i = 0; i < 400 && LevelGame.levelIndex == 0; ++i) {
				Thread.sleep(50);
			}
			GameCanvas.instance.keyReleased('0');
		} finally {
			GameMIDletECKO.cheatsEnabled = false;
		}
		assertTrue(Game.awaitPlaying());
		assertEquals(1, LevelGame.levelIndex);
		assertEquals(1, RecordStorage.readIntField(1, 0, 0));
		// Store 2 keeps one byte per level: only level 0 is marked done, and level 1 is not yet.
		assertEquals(1, RecordStorage.readField(2, 0, 0)[0]);
		assertEquals(0, RecordStorage.readField(2, 0, 0)[1]);
		backToTheMenu();
	}

	@Test
	public void runningOutOfHealthOffersARetry() throws Exception {
		newGame();
		// Zero health makes the next update return the OVER text with Retry on the left soft key.
		Game.set("playerHealth", 0);
		assertTrue(Game.await(Screen.levelPause));
		assertSame(GameCanvas.cmdRetry, Screen.levelPause.cmdSoftKeyLeft);
		Game.press(-6);
		assertTrue(Game.awaitPlaying());
		// The retry count goes from 0 to 1, and it reaches the level only when loading ends,
		// through onEnter.
		assertEquals(1, LevelGame.retryCount);
		assertEquals(6, Game.get("playerHealth"));
		backToTheMenu();
	}
}
