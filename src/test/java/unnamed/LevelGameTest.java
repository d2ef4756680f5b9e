/*
 * JUnit tests, run under the Emulated runner, that load level 0 from the shipped data, place the
 * player or other sprites directly and step the game with Game.play using key bitmasks. They then
 * check positions, move states, spawn counters and revealed map cells. Each test waits for the
 * pause screen before starting the level, and releases LevelGame's static resources afterward.
 * Helpers read the game's arrays through Game.get to find blocks and enemies by type.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvovio.game.GameMIDletECKO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Levels as the game plays them: LevelGame loads level 0 from the shipped data and is stepped the
 * way the level screen steps it, while the canvas stays on the menu.
 */
@RunWith(Emulated.class)
public class LevelGameTest {
	/**
	 * Each mask is 1 shifted by the MIDP game-action code, so keys can be OR'd together; Canvas.UP
	 * is 1, so UP is 2.
	 */
	private static final int LEFT = 1 << Canvas.LEFT, RIGHT = 1 << Canvas.RIGHT, UP = 1 << Canvas.UP;

	private Sprite player;

	@Before
	public void startLevel() throws Exception {
		// The level is started only once the pause screen is reached; a false result from await
		// fails the test.
		assertTrue(Game.await(Screen.pause));
		Game.start(0);
		player = Game.player();
	}

	@After
	public void release() {
		// LevelGame keeps fields such as stage and pendingSpawns in static state, so each test
		// releases them before the next one loads level 0 again.
		LevelGame.releaseResources();
	}

	private void moveTo(Sprite sprite, int x, int y) {
		// The previous coordinates are set along with the current ones, so the sprite shows no
		// movement between the old and new places.
		sprite.x = sprite.prevX = x;
		sprite.y = sprite.prevY = y;
	}

	/**
	 * Returns the zero-based n-th block of the given type, or null. The post-decrement counts down
	 * only on type matches: n = 1 skips the first match and returns the second.
	 */
	private Sprite block(int type, int n) throws Exception {
		Sprite[] blocks = (Sprite[]) Game.get("blocks");
		for (int i = 0; i < (Integer) Game.get("blockCount"); ++i) {
			if (blocks[i].type == type && n-- == 0) {
				return blocks[i];
			}
		}
		return null;
	}

	/**
	 * Matches on type and exact x, returning the first such enemy or null.
	 */
	private Sprite enemy(int type, int x) throws Exception {
		Sprite[] enemies = (Sprite[]) Game.get("enemies");
		for (int i = 0; i < (Integer) Game.get("enemyCount"); ++i) {
			if (enemies[i].type == type && enemies[i].x == x) {
				return enemies[i];
			}
		}
		return null;
	}

	private boolean revealed(int row, int col) throws Exception {
		// Bit 0x200 of a cell in layer 0 of the tile map marks it as revealed.
		return (((short[][][]) Game.get("tileMap"))[0][row][col] & 0x200) != 0;
	}

	/** Waits for task 3 to load the next stage and plays on into it. */
	private void nextStage() throws Exception {
		// Polls up to 200 times at 50 ms, about ten seconds. If the task never clears, the
		// assertions that follow decide the outcome.
		for (int i = 0; i < 200 && GameMIDletECKO.task != 0; ++i) {
			Thread.sleep(50);
		}
		Game.play(0, 2);
	}

	@Test
	public void mapRunsDecodeIntoTheCollisionLayer() {
		// The pairs bracket solid cells: at y 256, x 127 and 160 are empty on either side of the
		// step at 128; at y 160, x 431 is solid and 432 is not.
		assertEquals(0xF, LevelGame.getTileFlags(5, 300));     // floor, a run across rows
		assertEquals(0xF, LevelGame.getTileFlags(128, 256));   // the step
		assertEquals(0, LevelGame.getTileFlags(127, 256));
		assertEquals(0, LevelGame.getTileFlags(160, 256));
		assertEquals(0xF, LevelGame.getTileFlags(431, 160));   // the ledge's last cell
		assertEquals(0, LevelGame.getTileFlags(432, 160));
		assertEquals(0xF, LevelGame.getTileFlags(767, 0));     // right wall
	}

	@Test
	public void stageFileBuildsTheObjects() throws Exception {
		assertEquals(64, player.x);
		assertEquals(261, player.y);
		assertEquals(1, LevelGame.pendingSpawns);      // the 512s, read after the 128s
		assertEquals(4, LevelGame.totalEnemies);
		assertEquals(0, block(2, 1).flags & 0x6);       // hidden by its id
		Sprite swing = block(16, 0);
		assertSame(swing, block(4096, 0).partner);
		assertSame(swing.data, block(4096, 0).data);
		Sprite first = enemy(128, 250), second = enemy(128, 280), third = enemy(128, 320);
		assertSame(second, first.link);                 // the ring in data[7] order
		assertSame(third, second.link);
		assertSame(first, third.link);
		assertSame(enemy(32, 200), enemy(128, 184).partner);
		assertSame(block(2, 1), enemy(32, 200).partner);
	}

	@Test
	public void packsServeImagesPalettesSoundsAndData() throws Exception {
		assertEquals(16, ResourceLoader.getImage(76, 3).getWidth());   // shaded, still a PNG
		assertEquals(16, ResourceLoader.getImage(76, 0).getWidth());   // the raw bytes restored
		byte[] midi = ResourceLoader.getBytes(2, 3);                   // loaded by task 1
		assertEquals("MThd", new String(midi, 0, 4));
		assertEquals(4, ResourceLoader.getDataStream(5, 6).readInt()); // streamed from its offset
		assertEquals(7, ResourceLoader.getBytes(6, 22).length);
		assertNull(ResourceLoader.getBytes(5, 0));                     // not a resource
	}

	@Test
	public void everyLevelLoadsAllItsStages() throws Exception {
		// All 27 levels are loaded. The release comes first because startLevel has already loaded
		// level 0.
		for (int level = 0; level < 27; ++level) {
			LevelGame.releaseResources();
			Game.start(level);
			int stages = (Integer) Game.get("stageCount");
			assertTrue(stages >= 2);
			assertEquals(1, LevelGame.pendingSpawns);
			for (int stage = 1; stage < stages; ++stage) {
				// pendingSpawns is set to -1 first, so a loadLevel that left it unset would fail,
				// with a message naming the level and stage.
				LevelGame.stage = stage;
				LevelGame.pendingSpawns = -1;
				LevelGame.loadLevel();
				assertEquals("level " + level + " stage " + stage, 4, LevelGame.pendingSpawns);
			}
		}
	}

	@Test
	public void playerStopsAtAWall() throws Exception {
		moveTo(player, 113, 261);
		Game.play(RIGHT, 10);
		// The step starts at x 128, so walking right from 113 stops with x at 117 and the player
		// standing.
		assertEquals(128 - 11, player.x);
		assertEquals(0, player.moveState);
	}

	@Test
	public void playerStopsOnAMovingBlockAndRidesIt() throws Exception {
		Sprite block = block(2, 0);
		// The player is dropped from 40 above the block with no keys held. After landing, its
		// offset from the block stays the same while the block moves.
		moveTo(player, block.x + 10, block.y - 40);
		Game.play(0, 10);
		assertEquals(block.y - player.height, player.y);
		assertEquals(0, player.moveState);
		int offset = player.x - block.x;
		Game.play(0, 5);
		assertEquals(offset, player.x - block.x);
	}

	@Test
	public void playerStopsAgainstACrate() throws Exception {
		moveTo(player, 380, 261);
		Game.play(RIGHT, 10);
		assertEquals(400 - 11, player.x);
	}

	@Test
	public void playerClimbsTheLadder() throws Exception {
		// Holding UP at x 440 starts the climb (move state 3). Releasing it keeps the same height,
		// with speed 0.
		moveTo(player, 440, 261);
		Game.play(UP, 10);
		assertEquals(3, player.moveState);
		int y = player.y;
		Game.play(0, 3);
		assertEquals(y, player.y);
		assertEquals(0, player.speed);
		Game.play(UP, 40);                             // held past the top (144), it stays there
		assertEquals(144 + 1 - player.height, player.y);
		Game.play(0, 3);
		assertEquals(144 + 1 - player.height, player.y);
		Game.play(LEFT, 10);
		assertEquals(133, player.y, 1);                // on the ledge; a fall of 60 ms ticks stops at 132
		assertEquals(0, player.moveState);
	}

	@Test
	public void takingObjectsRevealsTheMapAndEndsTheStage() throws Exception {
		// A single step at this spot takes the object. The first reveal covers columns 0 to 23 of
		// rows 0 to 19; column 24 stays hidden until the ring is taken.
		moveTo(player, 186, 232);
		Game.play(0, 1);
		assertTrue(revealed(0, 0));
		assertTrue(revealed(19, 23));
		assertTrue(!revealed(0, 24));
		assertEquals(0x6, enemy(32, 200).flags & 0x6);  // its partners show
		assertEquals(0x6, block(2, 1).flags & 0x6);
		assertEquals(1, LevelGame.pendingSpawns);       // 128s don't count at stage 0

		moveTo(player, 280, 261);                      // one of the ring takes all three
		Game.play(0, 1);
		assertTrue(revealed(0, 24));
		assertTrue(revealed(19, 47));
		assertEquals(0, enemy(128, 320).flags & 0x2);

		moveTo(player, 375, 133);                      // the 512 on the ledge
		// Two steps take the 512 and bring pendingSpawns to 0. The next step moves the stage to 1,
		// and loading that stage sets pendingSpawns to 4.
		Game.play(0, 2);
		assertEquals(0, LevelGame.pendingSpawns);
		Game.play(0, 1);
		assertEquals(1, LevelGame.stage);
		nextStage();
		assertEquals(4, LevelGame.pendingSpawns);
	}

	@Test
	public void laterStagesRevealTheBannerAndTheLevelEnds() throws Exception {
		// Taking the 512 ends stage 0. Each later stage is then cleared by visiting four spots
		// with two steps each, and the banner's top-left pixel is compared before and after.
		moveTo(player, 375, 133);
		Game.play(0, 3);
		nextStage();
		int stages = (Integer) Game.get("stageCount");
		int result = 0;
		for (int stage = 1; stage < stages; ++stage) {
			assertEquals(stage, LevelGame.stage);
			int[] before = new int[1], after = new int[1];
			LevelGame.hudBanner.getRGB(before, 0, 1, 0, 0, 1, 1);
			for (int i = 0; i < 4; ++i) {
				moveTo(player, new int[] { 100, 250, 450, 650 }[i], 261);
				result |= Game.play(0, 2);
			}
			LevelGame.hudBanner.getRGB(after, 0, 1, 0, 0, 1, 1);
			assertTrue(before[0] != after[0]);              // this stage's palette
			result |= Game.play(0, 1);
			nextStage();
		}
		// The step after the last stage returns both bits 0x6.
		assertEquals(0x6, Game.play(0, 1) & 0x6);
	}

	@Test
	public void healthRunsOutUnderAHazard() throws Exception {
		moveTo(player, 550, 261);
		int result = 0;
		// Steps continue, for at most 100, until bit 0x2 of the result appears.
		for (int i = 0; i < 100 && (result & 0x2) == 0; ++i) {
			result = Game.play(0, 1, 500);
		}
		assertEquals(0x2, result & 0x2);
		assertEquals(0, Game.get("playerHealth"));
	}

	@Test
	public void pathBlocksMoveBetweenTheirKeys() throws Exception {
		Sprite block = block(2, 0);
		boolean reachedEnd = false;
		// The block shuttles between x 170 and 260 at a fixed y of 232. The loop ends once it has
		// reached 260 and returned to 170.
		for (int i = 0; i < 100 && !(reachedEnd && block.x == 170); ++i) {
			Game.play(0, 1);
			reachedEnd |= block.x == 260;
			assertTrue(block.x >= 170 && block.x <= 260);
			assertEquals(232, block.y);
		}
		assertTrue(reachedEnd);
		assertEquals(170, block.x);
		Sprite bridge = block(2, 1);                    // one key: stays
		Game.play(0, 10);
		assertEquals(304, bridge.x);
	}

	@Test
	public void swingTurnsBetweenItsAngles() throws Exception {
		Sprite angler = block(4096, 0);
		Sprite swing = block(16, 0);
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int i = 0; i < 100; ++i) {
			Game.play(0, 1);
			min = Math.min(min, angler.angle);
			max = Math.max(max, angler.angle);
			assertEquals(angler.x, swing.x);
		}
		// Angles carry 12 fractional bits, so 45 << 12 = 184320 and 135 << 12 = 552960. Every
		// step, the swing's x follows its partner's.
		assertEquals(45 << 12, min);
		assertEquals(135 << 12, max);
	}
}
