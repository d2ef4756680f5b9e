/*
 * Runs one level of a tile-based game from static fields and methods. startLevel loads tile
 * images, sprite frames, the map and the stage's objects; update advances play in steps of more
 * than 50 ticks; paint draws the result. update moves the player and blocks, resolves swept
 * collisions between sprites (resolveCollisions) and against the collision tile layer
 * (sweepTileHits, visitTiles, computeSweepLimit), then moves a smoothed camera and keeps the
 * pickups list filled with enemies near the view. The collision methods pass their working values
 * through shared static fields, so one sweep must finish before another starts. paint records the
 * camera it drew in lastCameraX/lastCameraY, and the next update compares against these to detect
 * scrolling.
 */
package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelGame {
    /**
     * Play-state code: 0 is normal play; 1 is set by startLevel and makes the next update reset
     * clocks and the camera; 2 is entered on a stage advance and lasts while GameMIDletECKO task 3
     * runs; 3 follows the last stage; 4 resumes play after state 2. paint draws nothing in state
     * 1.
     */
    private static int state;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Tile images indexed by the low byte of a map cell, loaded per world by loadMapTiles. From
     * stage 1 on, entries whose flag word has zero low four bits are set to null, and paintTiles
     * then draws only layer 3.
     */
    private static Image[] tileImages;
    /**
     * Two full-screen buffers. In stage 0, paint shifts the front buffer's content into the back
     * buffer, fills the uncovered strips and swaps the pair, so frontBuffer always holds the last
     * painted background.
     */
    private static Image frontBuffer;
    private static Graphics frontGraphics;
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Flag word per tile index, read by loadMap. The collision code reads the low four bits as
     * side bits: a tile with none set is passed over, a tile with all four is tested as a full
     * box, and any other tile is tested as a partial shape.
     */
    private static short[] tileFlags;
    private static int layerCount;
    private static int mapRows;
    private static int mapCols;
    /**
     * Map cells as [layer][row][col]. Layer 0 carries reveal bit 0x200 (set by revealTiles) and,
     * with layers 1 and 2, is painted only in stage 0. Layer 3 is the collision layer; during a
     * sweep it also carries the visited bit 0x100.
     */
    private static short[][][] tileMap;
    /**
     * Map size in pixels (cells × 16). Used to clamp the player and the camera.
     */
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * Upper bound for stage. startLevel sets it to Integer.MAX_VALUE, and each loadLevel lowers it
     * to the smaller of nPltsInWorld+2 and the count read from the level stream.
     */
    private static int stageCount;
    /**
     * Top-left corner of the view in map pixels.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * The camera as of the last paint call. update compares against it to decide whether the view
     * scrolled, and the smoothing moves from it.
     */
    private static int lastCameraX;
    private static int lastCameraY;
    /**
     * Sub-pixel carry of the camera smoothing in 4.12 fixed point. Each step adds a capped pull
     * toward the target, moves by the whole-pixel part and keeps only the fraction.
     */
    private static int cameraVelX;
    private static int cameraVelY;
    /**
     * Makes paint redraw the whole stage-0 background instead of scrolling it, and makes update
     * mark the whole screen dirty. Set by state 1 and revealTiles; cleared by paint.
     */
    public static boolean needsRedraw;
    /**
     * Tile bounds shared by sweepTileHits and visitTiles. While the Bresenham walk is set up they
     * hold the start and end cells; afterwards they form the inclusive rectangle that visitTiles
     * may touch and whose visited bits are then cleared.
     */
    private static int tileRowMin;
    private static int tileRowMax;
    private static int tileColMin;
    private static int tileColMax;
    /**
     * Columns and rows visitTiles scans at each step: the sprite size in tiles, rounded up and at
     * least one, plus one.
     */
    private static int tileSpanX;
    private static int tileSpanY;
    /**
     * Movement of the swept sprite for this sweep; in resolveCollisions it is relative to the
     * other sprite. computeSweepLimit and visitTiles read it.
     */
    private static int deltaX;
    private static int deltaY;
    /**
     * Inclusive box of the swept sprite at its previous position. computeSweepLimit measures entry
     * and exit against it.
     */
    private static int spanLeft;
    private static int spanRight;
    private static int spanTop;
    private static int spanBottom;
    /**
     * Earliest accepted contact as a 4.12 fraction of the move; 4096 is the whole move. Each
     * accepted hit lowers it, so a later candidate counts only if reached earlier (or, in
     * resolveCollisions, at the same fraction).
     */
    private static int sweepFraction;
    /**
     * Side code of the accepted contact: 12, 3, 10 or 5 when the boxes are apart vertically or
     * horizontally, and 0 when they overlap. For a partial tile, visitTiles stores the tile's
     * open-side bits instead.
     */
    private static int hitSide;
    private static int worldIndex;
    private static int mapIndex;
    /**
     * Set to 6 when the player record is loaded, lowered by drainHealth, and forced to 0 when the
     * player reaches the map bottom. update stops play while it is 0.
     */
    private static int playerHealth;
    /**
     * Index into hudIcons for the health row. update resets it to 0 before each player step, and
     * only setHudIconIndex raises it again.
     */
    private static int hudIconIndex;
    /**
     * Selects the indexLevels entry in loadLevel; the record for a stage is that entry plus stage.
     */
    public static int levelIndex;
    private static int hudIconWidth;
    private static int hudIconHeight;
    /**
     * Combined with worldIndex to pick the banner tile graphics and the palette tables in
     * loadLevel.
     */
    public static int paletteVariant;
    /**
     * Set by startLevel after each loading phase so a restart skips it. releaseResources clears
     * all three, and loadLevel clears tileGrafLoaded on entering stage 1.
     */
    private static boolean tileGrafLoaded;
    private static boolean spriteImagesLoaded;
    private static boolean mapLoaded;
    /**
     * Current stage, 0 after startLevel. When positive, paint and revealTiles switch to their
     * banner forms and loadLevel loads banner tiles.
     */
    public static int stage;
    /**
     * Set by loadLevel from a positive type-128 or type-512 object count. update advances the
     * stage as soon as it reads 0.
     */
    public static int pendingSpawns;
    /**
     * gameTime at the last stage advance. State 4 uses it to push player.startTime forward by the
     * time spent in the transition.
     */
    public static int stageStartTime;
    /**
     * Sprite updated alone during state 2. Chosen among the type-512 sprites in pickups on the
     * advance to stage 1.
     */
    private static Sprite goalSprite;
    /**
     * First of the 36 banner tile resources, computed in loadLevel and unloaded as a block by
     * releaseResources.
     */
    private static int tileGrafIndex;
    private static int paletteResource;
    /**
     * Frame sets shared by sprites. objectFrames is indexed by property type in loadLevel,
     * playerFrames by the frame-set number of type-4 and type-8 records, and effectFrames by the
     * effect index of type-128 records.
     */
    public static Image[][] objectFrames;
    public static Image[][] playerFrames;
    public static Image[][] effectFrames;
    public static Image[][] blockFrames;
    /**
     * Size of blockFrames[0][0], set when the sprite images load.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Three health icons; hudIconIndex picks the one drawn for every health point.
     */
    private static Image[] hudIcons;
    /**
     * Screen position of the banner, computed in initBuffers.
     */
    public static int hudX;
    public static int hudY;
    /**
     * 144x64 image, a 9x4 grid of 16-pixel cells, drawn by revealTiles (from stage 1 on) and by
     * loadHudBanner.
     */
    public static Image hudBanner;
    private static Graphics hudGraphics;
    /**
     * 36 cell images for the banner, row-major with 9 cells per row.
     */
    private static Image[] hudTileImages;
    /**
     * The player sprite. Its link is a 4x4 type-8192 sprite that update keeps centred above it.
     */
    private static Sprite player;
    /**
     * Every group-1 sprite of the stage, kept sorted by y then x by addSprite. update copies those
     * that reach the view into pickups.
     */
    private static Sprite[] enemies;
    private static int enemyCount;
    /**
     * Group-2 list of sprites near the view, also sorted by y then x. update adds enemies as they
     * scroll in and drops sprites that leave. Collisions, updates and paint use only this list,
     * never enemies.
     */
    private static Sprite[] pickups;
    private static int pickupCount;
    /**
     * Group-0 sprites in load order, starting with the player's link. movingBlocksStart and
     * fixedBlocksStart mark where the type-2 and type-4 records begin; everything from
     * fixedBlocksStart on gets the block-to-block pass in update.
     */
    private static Sprite[] blocks;
    private static int blockCount;
    private static int movingBlocksStart;
    private static int fixedBlocksStart;
    /**
     * Sum of all ticks processed by update. Sprite clocks, drainHealth and stage timing read it.
     */
    private static int gameTime;
    /**
     * Ticks received but not yet processed; update runs a step only once they exceed 50.
     */
    private static int pendingTicks;
    public static Random random;
    /**
     * Counts type-128 records loaded in stage 0.
     */
    public static int totalEnemies;
    public static int retryCount;
    /**
     * Checked by drainHealth only while GameMIDletECKO.cheatsEnabled is true. Set by an update
     * action bit and cleared by startLevel.
     */
    private static boolean debugPaused;

    static {
        LevelGame.random = new Random();
    }

    /**
     * Must run before update, paint or any loader. Creates both screen buffers at GameCanvas size,
     * the 144x64 banner with its Graphics, and a 24-slot pickups array that loadLevel and
     * releaseResources index without a null check.
     */
    public static final void initBuffers() {
        LevelGame.frontBuffer = Image.createImage(LevelGame.screenWidth = GameCanvas.width, LevelGame.screenHeight = GameCanvas.height);
        LevelGame.frontGraphics = LevelGame.frontBuffer.getGraphics();
        LevelGame.backBuffer = Image.createImage(LevelGame.screenWidth, LevelGame.screenHeight);
        LevelGame.backGraphics = LevelGame.backBuffer.getGraphics();
        LevelGame.hudBanner = Image.createImage(144, 64);
        LevelGame.hudGraphics = LevelGame.hudBanner.getGraphics();
        // Centres the banner horizontally and places its top three quarters of its height above
        // the screen centre. A 176x208 screen gives hudX = 88 - 72 = 16 and hudY = 104 - 48 = 56.
        LevelGame.hudX = (LevelGame.screenWidth >> 1) - (LevelGame.hudBanner.getWidth() >> 1);
        LevelGame.hudY = (LevelGame.screenHeight >> 1) - 3 * LevelGame.hudBanner.getHeight() / 4;
        LevelGame.pickups = new Sprite[24];
    }

    /**
     * Advances the game by the ticks gathered since the last real step and returns bit flags. It
     * ORs in every sprite update result, plus 0x1 when the whole screen needs repainting or the
     * last stage ends, 0x2 while health is 0, 0x6 in state 3, and a player partner's data[0] in
     * bits 16 and up with 0x2 and 0x8. Any exception is printed and the flags gathered so far are
     * returned.
     */
    public static final int update(final int actions, final int frameDelay) {
        int result = 0;
        try {
            // With frameDelay 20, calls at 20 and 40 pending ticks return 0 and the third steps
            // with timeStep 60. Sprites therefore always see steps longer than 50 ticks.
            LevelGame.pendingTicks += frameDelay;
            if (LevelGame.pendingTicks <= 50) {
                return 0;
            }
            LevelGame.gameTime += LevelGame.pendingTicks;
            final int timeStep = LevelGame.pendingTicks;
            LevelGame.pendingTicks = 0;
            // Action bit 0x10000 in state 0 jumps to the last stage. Bit 0x800000 sets
            // debugPaused, which stops drainHealth until the next startLevel.
            if (GameMIDletECKO.cheatsEnabled) {
                if ((actions & 0x10000) != 0x0) {
                    if (LevelGame.state == 0) {
                        LevelGame.frontGraphics.setColor(0);
                        LevelGame.frontGraphics.fillRect(0, 0, LevelGame.screenWidth, LevelGame.screenHeight);
                        System.out.println("Clearing unused background tiles");
                        // Frees every tile image whose flag word has zero low four bits, as
                        // loadLevel does on entering stage 1. From then on only collision-layer
                        // tiles are drawn.
                        for (int i = LevelGame.tileImages.length - 1; i >= 0; --i) {
                            if ((LevelGame.tileFlags[i] & 0xF) == 0x0) {
                                LevelGame.tileImages[i] = null;
                            }
                        }
                        // Loads the records of the last stage. With pendingSpawns forced to 0, the
                        // rest of this same call takes the stage-advance path below.
                        LevelGame.stage = LevelGame.stageCount - 1;
                        loadLevel();
                        LevelGame.hudGraphics.setColor(0);
                        LevelGame.hudGraphics.fillRect(0, 0, LevelGame.hudBanner.getWidth(), LevelGame.hudBanner.getHeight());
                        // stage is now positive, so this draws the full 9x4 grid of banner cells
                        // into the freshly cleared banner.
                        revealTiles(0, 0, 9, 4);
                        LevelGame.pendingSpawns = 0;
                    }
                }
                else if ((actions & 0x800000) != 0x0) {
                    LevelGame.debugPaused = true;
                }
            }
            if (LevelGame.state != 0) {
                // First step after startLevel. Restarts every block's and the player's clocks at
                // the current gameTime so loading time is not counted, clears player flag 0x8,
                // sets the camera and requests a full redraw.
                if (LevelGame.state == 1) {
                    for (int i = LevelGame.blockCount - 1; i >= 0; --i) {
                        LevelGame.blocks[i].startTime = LevelGame.gameTime;
                        LevelGame.blocks[i].lastTime = LevelGame.gameTime;
                    }
                    LevelGame.player.startTime = LevelGame.gameTime;
                    LevelGame.player.lastTime = LevelGame.gameTime;
                    LevelGame.player.flags &= 0xFFFFFFF7;
                    // A timer far in the past makes gameTime - timer exceed 3000 at once, so the
                    // first drainHealth call is not held back.
                    LevelGame.player.timer = -1073741824;
                    LevelGame.state = 0;
                    // Starts the camera one screen up and left of the player, clamped at 0, with
                    // lastCamera equal to it. The smoothing then pulls it to the real target over
                    // the next steps.
                    LevelGame.cameraX = (LevelGame.lastCameraX = Math.max(0, LevelGame.player.x - LevelGame.screenWidth));
                    LevelGame.cameraY = (LevelGame.lastCameraY = Math.max(0, LevelGame.player.y - LevelGame.screenHeight));
                    // Plays one of three sound ids indexed by worldIndex; a worldIndex above 2
                    // throws and is caught below.
                    SoundPlayer.play(new int[] { 131075, 131076, 131077 }[LevelGame.worldIndex]);
                    LevelGame.needsRedraw = true;
                }
                else if (LevelGame.state == 2) {
                    if (GameMIDletECKO.task != 3) {
                        if (LevelGame.stage == 1) {
                            LevelGame.hudGraphics.setColor(0);
                            LevelGame.hudGraphics.fillRect(0, 0, LevelGame.hudBanner.getWidth(), LevelGame.hudBanner.getHeight());
                            LevelGame.frontGraphics.setColor(0);
                            LevelGame.frontGraphics.fillRect(0, 0, LevelGame.screenWidth, LevelGame.screenHeight);
                            SoundPlayer.play(131078);
                        }
                        LevelGame.state = 4;
                        return result;
                    }
                    result |= LevelGame.goalSprite.update(LevelGame.gameTime, timeStep, LevelGame.cameraX, LevelGame.cameraY, LevelGame.screenWidth, LevelGame.screenHeight);
                    GameCanvas.offsetDirty(-LevelGame.cameraX, -LevelGame.cameraY);
                    return result;
                }
                else {
                    // State 3 repeats every step: it returns 0x6 and plays the same sound without
                    // advancing anything.
                    if (LevelGame.state == 3) {
                        result |= 0x6;
                        SoundPlayer.play(131079);
                        return result;
                    }
                    // Resumes play. The player's startTime moves forward by the time since the
                    // stage advance. lastCameraX is set one pixel off so the next step treats the
                    // view as scrolled, which marks the screen dirty and re-adds visible enemies.
                    // player.timer = gameTime holds off drainHealth for 3000 ticks.
                    if (LevelGame.state == 4) {
                        LevelGame.player.startTime += LevelGame.gameTime - LevelGame.stageStartTime;
                        LevelGame.lastCameraX = LevelGame.cameraX - 1;
                        LevelGame.state = 0;
                        LevelGame.player.timer = LevelGame.gameTime;
                        return 0;
                    }
                }
            }
            // A partner set on the player is consumed once: it is cleared, and the step ends
            // returning its data[0] in bits 16 and up with 0x2 and 0x8. For example, data[0] = 3
            // gives 0x3000A.
            if (LevelGame.player.partner != null) {
                final Sprite bubble = LevelGame.player.partner;
                LevelGame.player.partner = null;
                result |= 0x2;
                return result | bubble.data[0] << 16 | 0x8;
            }
            // Stage advance. Stage 1 takes the type-512 sprite nearest the end of pickups as
            // goalSprite and plays a sound; stage 1 and later stages below stageCount start task
            // 3, clear player flag 0x80 and enter state 2. Reaching stageCount ends the level in
            // state 3 with a full repaint.
            if (LevelGame.pendingSpawns == 0) {
                LevelGame.stageStartTime = LevelGame.gameTime;
                LevelGame.stage = LevelGame.stage + 1;
                if (LevelGame.stage == 1) {
                    for (int j = LevelGame.pickupCount - 1; j >= 0; --j) {
                        if (LevelGame.pickups[j].type == 512) {
                            LevelGame.goalSprite = LevelGame.pickups[j];
                            break;
                        }
                    }
                    SoundPlayer.play(589825);
                    GameMIDletECKO.startTask(3);
                    LevelGame.player.flags &= 0xFFFFFF7F;
                    LevelGame.state = 2;
                    return result;
                }
                if (LevelGame.stage < LevelGame.stageCount) {
                    GameMIDletECKO.startTask(3);
                    LevelGame.player.flags &= 0xFFFFFF7F;
                    LevelGame.state = 2;
                    return result;
                }
                LevelGame.state = 3;
                GameCanvas.markDirty(0, 0, LevelGame.screenWidth, LevelGame.screenHeight);
                return result | 0x1;
            }
            else {
                // With no health left, each step only plays the sound and returns 0x2; no sprite
                // moves.
                if (LevelGame.playerHealth == 0) {
                    SoundPlayer.play(131080);
                    return result | 0x2;
                }
                // Old health and icon index are kept so the HUD row is marked dirty only when
                // either changes during this step.
                final int oldHealth = LevelGame.playerHealth;
                final int oldHudIconIndex = LevelGame.hudIconIndex;
                LevelGame.hudIconIndex = 0;
                LevelGame.player.step(actions, LevelGame.gameTime, timeStep);
                for (int j = LevelGame.blockCount - 1; j >= 0; --j) {
                    LevelGame.blocks[j].step(actions, LevelGame.gameTime, timeStep);
                }
                // First collision pass, before the tile sweep: the player against the type-2 range
                // of blocks with mask 2, and against pickups with mask 96. The mask is tested
                // against each candidate's type bits.
                resolveCollisions(LevelGame.player, LevelGame.blocks, LevelGame.movingBlocksStart, LevelGame.fixedBlocksStart, 2);
                resolveCollisions(LevelGame.player, LevelGame.pickups, 0, LevelGame.pickupCount, 96);
                sweepTileHits(LevelGame.player, false);
                // Keeps the player inside the map horizontally and at the top. Reaching the bottom
                // edge also sets health to 0, which stops play on the next step.
                if (LevelGame.player.x < 0) {
                    LevelGame.player.x = 0;
                }
                if (LevelGame.player.x > LevelGame.mapPixelWidth - LevelGame.player.width) {
                    LevelGame.player.x = LevelGame.mapPixelWidth - LevelGame.player.width;
                }
                if (LevelGame.player.y < 0) {
                    LevelGame.player.y = 0;
                }
                if (LevelGame.player.y > LevelGame.mapPixelHeight - LevelGame.player.height) {
                    LevelGame.player.y = LevelGame.mapPixelHeight - LevelGame.player.height;
                    LevelGame.playerHealth = 0;
                }
                // Centres player.link 32 pixels above the player's top. Example: player.x 100,
                // width 11, link width 4 gives link.x = 100 + 5 - 2 = 103.
                final Sprite healthBar = LevelGame.player.link;
                healthBar.x = LevelGame.player.x + (LevelGame.player.width >> 1) - (healthBar.width >> 1);
                healthBar.y = LevelGame.player.y - 32;
                // Each block from the end down to fixedBlocksStart is swept against all blocks
                // before it, with a mask chosen by its own type; blocks of other types are
                // skipped. Walking downward means each pair is tested once, from the later block.
                for (int j = LevelGame.blockCount - 1; j >= LevelGame.fixedBlocksStart; --j) {
                    final Sprite block = LevelGame.blocks[j];
                    int sides = 0;
                    switch (block.type) {
                        case 16: {
                            sides = 6;
                            break;
                        }
                        case 32768:
                        case 65536: {
                            sides = 22;
                            break;
                        }
                        case 4: {
                            sides = 8198;
                            break;
                        }
                    }
                    if (sides != 0) {
                        resolveCollisions(block, LevelGame.blocks, 0, j, sides);
                    }
                }
                // Second player pass, run after the blocks have pushed each other, with wider
                // masks over all blocks and all pickups.
                resolveCollisions(LevelGame.player, LevelGame.blocks, 0, LevelGame.blockCount, 104460);
                resolveCollisions(LevelGame.player, LevelGame.pickups, 0, LevelGame.pickupCount, 896);
                result |= LevelGame.player.update(LevelGame.gameTime, timeStep, LevelGame.cameraX, LevelGame.cameraY, LevelGame.screenWidth, LevelGame.screenHeight);
                // Horizontal target keeps the player a quarter screen from one edge. With flag
                // 0x10 the player's right side sits a quarter screen from the right edge;
                // otherwise its left side sits a quarter from the left. A 176-wide screen with
                // player.x 300 gives 300 - 44 = 256 in the second case.
                if ((LevelGame.player.flags & 0x10) != 0x0) {
                    LevelGame.cameraX = LevelGame.player.x + LevelGame.player.width + LevelGame.screenWidth * 25 / 100 - LevelGame.screenWidth;
                }
                else {
                    LevelGame.cameraX = LevelGame.player.x - LevelGame.screenWidth * 25 / 100;
                }
                int adjustAmount;
                // Smoothing runs only while a carry remains or while player flags 0x40 and 0x10
                // disagree. Otherwise cameraX stays at the target just computed, jumping there in
                // one step.
                if (LevelGame.cameraVelX != 0 || ((LevelGame.player.flags & 0x40) != 0x0) != ((LevelGame.player.flags & 0x10) != 0x0)) {
                    final int target = LevelGame.cameraX;
                    final int delta = LevelGame.cameraX - LevelGame.lastCameraX;
                    // Cap on the pull per step in 4.12 fixed point. timeStep 60 gives 60 * 1024000
                    // / 1000 = 61440, which is 15 pixels.
                    final int maxAdjust = timeStep * 2 * 512000 / 1000;
                    if (delta < 0) {
                        // The pull is the whole distance in 4.12, capped at maxAdjust. Being 100
                        // pixels behind gives 409600, which is capped to 61440.
                        adjustAmount = -delta << 12;
                        if (adjustAmount < maxAdjust) {
                            LevelGame.cameraVelX -= adjustAmount;
                        }
                        else {
                            LevelGame.cameraVelX -= maxAdjust;
                        }
                    }
                    else {
                        adjustAmount = delta << 12;
                        if (adjustAmount < maxAdjust) {
                            LevelGame.cameraVelX += adjustAmount;
                        }
                        else {
                            LevelGame.cameraVelX += maxAdjust;
                        }
                    }
                    // The whole-pixel part moves the camera from where it was last painted; the
                    // fraction stays in cameraVelX. In the example the camera moves 15 pixels and
                    // the carry drops to 0.
                    adjustAmount = LevelGame.cameraVelX >> 12;
                    LevelGame.cameraX = LevelGame.lastCameraX + adjustAmount;
                    LevelGame.cameraVelX -= adjustAmount << 12;
                    // A carry of 1 keeps the smoothing branch active next step while the target is
                    // not yet reached, even if the flags agree again. Reaching the target clears
                    // the carry.
                    if (LevelGame.cameraX != target && LevelGame.cameraVelX == 0) {
                        LevelGame.cameraVelX = 1;
                    }
                    else if (LevelGame.cameraX == target) {
                        LevelGame.cameraVelX = 0;
                    }
                }
                int applyDownAdjust;
                // With moveState 3 and speed 0, the view top sits a quarter screen above the
                // player and is always smoothed. Otherwise the player's bottom sits a quarter
                // screen above the view bottom, smoothed only when moveState is 0 and the view
                // would move up; in every other case cameraY jumps to the target.
                if (LevelGame.player.moveState == 3 && LevelGame.player.speed == 0) {
                    LevelGame.cameraY = LevelGame.player.y - LevelGame.screenHeight * 25 / 100;
                    applyDownAdjust = 1;
                }
                else {
                    LevelGame.cameraY = LevelGame.player.y + LevelGame.player.height + LevelGame.screenHeight * 25 / 100 - LevelGame.screenHeight;
                    if (LevelGame.player.moveState == 0 && LevelGame.cameraY < LevelGame.lastCameraY) {
                        applyDownAdjust = 1;
                    }
                    else {
                        applyDownAdjust = 0;
                    }
                }
                if (applyDownAdjust != 0) {
                    final int target = LevelGame.cameraY;
                    final int delta = LevelGame.cameraY - LevelGame.lastCameraY;
                    // Vertical cap in 4.12, scaled by half the screen height. timeStep 60 on a
                    // 208-high screen gives 60 * 4096 * 104 / 1000 = 25559, about 6 pixels.
                    final int maxAdjust = timeStep * 4096 * (LevelGame.screenHeight >> 1) / 1000;
                    if (delta < 0) {
                        adjustAmount = -delta << 12;
                        if (adjustAmount < maxAdjust) {
                            LevelGame.cameraVelY -= adjustAmount;
                        }
                        else {
                            LevelGame.cameraVelY -= maxAdjust;
                        }
                    }
                    else {
                        adjustAmount = delta << 12;
                        if (adjustAmount < maxAdjust) {
                            LevelGame.cameraVelY += adjustAmount;
                        }
                        else {
                            LevelGame.cameraVelY += maxAdjust;
                        }
                    }
                    adjustAmount = LevelGame.cameraVelY >> 12;
                    LevelGame.cameraY = LevelGame.lastCameraY + adjustAmount;
                    LevelGame.cameraVelY -= adjustAmount << 12;
                    if (LevelGame.cameraY == target) {
                        LevelGame.cameraVelY = 0;
                    }
                    if (LevelGame.cameraY < target && applyDownAdjust == 0) {
                        LevelGame.cameraY = target;
                        LevelGame.cameraVelY = 0;
                    }
                }
                // Clamps the camera to the map and drops any carry. When the map is smaller than
                // the screen the upper clamp runs last, which leaves the camera negative.
                if (LevelGame.cameraX < 0) {
                    LevelGame.cameraX = 0;
                    LevelGame.cameraVelX = 0;
                }
                if (LevelGame.cameraX > LevelGame.mapPixelWidth - LevelGame.screenWidth) {
                    LevelGame.cameraX = LevelGame.mapPixelWidth - LevelGame.screenWidth;
                    LevelGame.cameraVelX = 0;
                }
                if (LevelGame.cameraY < 0) {
                    LevelGame.cameraY = 0;
                    LevelGame.cameraVelY = 0;
                }
                if (LevelGame.cameraY > LevelGame.mapPixelHeight - LevelGame.screenHeight) {
                    LevelGame.cameraY = LevelGame.mapPixelHeight - LevelGame.screenHeight;
                    LevelGame.cameraVelY = 0;
                }
                // Flag 0x8, which paint requires before drawing a block, is cleared first, so a
                // block is drawn only if its own update sets the flag again.
                for (int j = LevelGame.blockCount - 1; j >= 0; --j) {
                    final Sprite block = LevelGame.blocks[j];
                    block.flags &= 0xFFFFFFF7;
                    result |= block.update(LevelGame.gameTime, timeStep, LevelGame.cameraX, LevelGame.cameraY, LevelGame.screenWidth, LevelGame.screenHeight);
                }
                for (int j = LevelGame.pickupCount - 1; j >= 0; --j) {
                    result |= LevelGame.pickups[j].update(LevelGame.gameTime, timeStep, LevelGame.cameraX, LevelGame.cameraY, LevelGame.screenWidth, LevelGame.screenHeight);
                }
                GameCanvas.offsetDirty(-LevelGame.cameraX, -LevelGame.cameraY);
                // Marks the health row dirty only when the icon or the health changed. From stage
                // 1 on, the banner area is marked dirty every step.
                if (LevelGame.hudIconIndex != oldHudIconIndex || LevelGame.playerHealth != oldHealth) {
                    GameCanvas.markDirty(0, 0, LevelGame.screenWidth, LevelGame.hudIconHeight);
                }
                if (LevelGame.stage > 0) {
                    GameCanvas.markDirty(LevelGame.hudX, LevelGame.hudY, 144, 64);
                }
                // Compared with the camera of the last paint rather than the previous step, so a
                // step with no paint in between still counts its movement.
                final boolean scrolled = LevelGame.cameraX != LevelGame.lastCameraX || LevelGame.cameraY != LevelGame.lastCameraY;
                if (LevelGame.needsRedraw || scrolled) {
                    result |= 0x1;
                    GameCanvas.markDirty(0, 0, LevelGame.screenWidth, LevelGame.screenHeight);
                    if (scrolled) {
                        final int cameraRight = LevelGame.cameraX + LevelGame.screenWidth;
                        final int cameraBottom = LevelGame.cameraY + LevelGame.screenHeight;
                        // drop visible objects that scrolled out of view
                        if (LevelGame.cameraY < LevelGame.lastCameraY) {
                            // pickups is sorted by y, so when the view moves up, the sprites below
                            // the new bottom sit at the end. They are cut off by lowering the
                            // count, stopping at the first sprite that still starts above
                            // cameraBottom.
                            for (int j = LevelGame.pickupCount - 1; j >= 0; --j) {
                                final Sprite pickup = LevelGame.pickups[j];
                                if (pickup.y < cameraBottom) {
                                    break;
                                }
                                --LevelGame.pickupCount;
                            }
                        }
                        else if (LevelGame.cameraY > LevelGame.lastCameraY) {
                            // When the view moves down, sprites wholly above the new top are
                            // removed from the front by shifting the rest left, and j steps back
                            // to retest the shifted slot. The scan stops at the first sprite whose
                            // top is inside the view; sprites across the top edge stay.
                            for (int j = 0; j < LevelGame.pickupCount; ++j) {
                                final Sprite pickup = LevelGame.pickups[j];
                                if (pickup.y + pickup.height < LevelGame.cameraY) {
                                    --LevelGame.pickupCount;
                                    if (LevelGame.pickupCount > j) {
                                        System.arraycopy(LevelGame.pickups, j + 1, LevelGame.pickups, j, LevelGame.pickupCount - j);
                                        --j;
                                    }
                                }
                                else if (pickup.y >= LevelGame.cameraY) {
                                    break;
                                }
                            }
                        }
                        // x is not sorted, so horizontal moves scan the whole list, removing
                        // sprites now right of the view (or, below, wholly left of it). Walking
                        // from the end means the shift moves only entries already tested.
                        if (LevelGame.cameraX < LevelGame.lastCameraX) {
                            for (int j = LevelGame.pickupCount - 1; j >= 0; --j) {
                                final Sprite pickup = LevelGame.pickups[j];
                                if (pickup.x >= cameraRight) {
                                    --LevelGame.pickupCount;
                                    if (LevelGame.pickupCount > j) {
                                        System.arraycopy(LevelGame.pickups, j + 1, LevelGame.pickups, j, LevelGame.pickupCount - j);
                                    }
                                }
                            }
                        }
                        else if (LevelGame.cameraX > LevelGame.lastCameraX) {
                            for (int j = LevelGame.pickupCount - 1; j >= 0; --j) {
                                final Sprite pickup = LevelGame.pickups[j];
                                if (pickup.x + pickup.width < LevelGame.cameraX) {
                                    --LevelGame.pickupCount;
                                    if (LevelGame.pickupCount > j) {
                                        System.arraycopy(LevelGame.pickups, j + 1, LevelGame.pickups, j, LevelGame.pickupCount - j);
                                    }
                                }
                            }
                        }
                        // add objects that scrolled into view
                        if (LevelGame.cameraY < LevelGame.lastCameraY) {
                            // Moving up, the sorted enemies are scanned from the top. Until one
                            // starting at or below the old top is met, each that reaches into the
                            // new view is added. From that one on, every enemy up to the new
                            // bottom that overlaps horizontally is added, and the scan ends.
                            // Type-128 enemies without flag 0x2 are skipped.
                            int j = 0;
                            while (j < LevelGame.enemyCount) {
                                final Sprite enemy = LevelGame.enemies[j];
                                if ((enemy.flags & 0x2) != 0x0 || enemy.type != 128) {
                                    if (enemy.y >= LevelGame.lastCameraY) {
                                        for (int k = j; k < LevelGame.enemyCount; ++k) {
                                            final Sprite enemy2 = LevelGame.enemies[k];
                                            if (enemy2.y >= cameraBottom) {
                                                break;
                                            }
                                            if (enemy2.x + enemy2.width > LevelGame.cameraX && enemy2.x < cameraRight) {
                                                addSprite(enemy2, 2);
                                            }
                                        }
                                        break;
                                    }
                                    if (enemy.y + enemy.height > LevelGame.cameraY && enemy.x + enemy.width > LevelGame.cameraX && enemy.x < cameraRight) {
                                        addSprite(enemy, 2);
                                    }
                                }
                                ++j;
                            }
                        }
                        else if (LevelGame.cameraY > LevelGame.lastCameraY) {
                            // Moving down mirrors the upward case from the end of the list.
                            // Enemies below the old bottom are added if they reach into the view;
                            // from the first one above it, enemies back to the old top are added.
                            final int cameraOldBottom = LevelGame.lastCameraY + LevelGame.screenHeight;
                            for (int j = LevelGame.enemyCount - 1; j >= 0; --j) {
                                final Sprite enemy = LevelGame.enemies[j];
                                if ((enemy.flags & 0x2) != 0x0 || enemy.type != 128) {
                                    if (enemy.y < cameraOldBottom) {
                                        for (int k = j; k >= 0; --k) {
                                            final Sprite enemy2 = LevelGame.enemies[k];
                                            if (enemy2.y < LevelGame.lastCameraY) {
                                                break;
                                            }
                                            if (enemy2.x + enemy2.width > LevelGame.cameraX && enemy2.x < cameraRight) {
                                                addSprite(enemy2, 2);
                                            }
                                        }
                                        break;
                                    }
                                    if (enemy.y < cameraBottom && enemy.x + enemy.width > LevelGame.cameraX && enemy.x < cameraRight) {
                                        addSprite(enemy, 2);
                                    }
                                }
                            }
                        }
                        else if (LevelGame.cameraX != LevelGame.lastCameraX) {
                            // A purely horizontal move adds every qualifying enemy whose box
                            // overlaps the view. The scan stops at the first enemy starting below
                            // the view, which the y order allows.
                            for (int j = 0; j < LevelGame.enemyCount; ++j) {
                                final Sprite enemy = LevelGame.enemies[j];
                                if ((enemy.flags & 0x2) == 0x0 && enemy.type == 128) {
                                    continue;
                                }
                                if (enemy.y >= cameraBottom) {
                                    break;
                                }
                                if (enemy.y + enemy.height <= LevelGame.cameraY || enemy.x + enemy.width <= LevelGame.cameraX || enemy.x >= cameraRight) {
                                    continue;
                                }
                                addSprite(enemy, 2);
                            }
                        }
                    }
                }
                return result;
            }
        }
        catch (Exception exc) {
            // Any exception ends the step with the flags gathered so far. Sprites stepped before
            // the failure keep their new positions.
            GameCanvas.debugPrint("Ex in Game.run: " + exc, false);
            exc.printStackTrace();
            return result;
        }
    }

    /**
     * Raises hudIconIndex only, so within one step the largest requested index is the one shown;
     * lower requests are ignored.
     */
    public static final void setHudIconIndex(final int index) {
        if (index > LevelGame.hudIconIndex) {
            LevelGame.hudIconIndex = index;
        }
    }

    /**
     * Removes one health point at most once per 3000 ticks of gameTime, measured from
     * player.timer, which it then resets. With cheats enabled and debugPaused set it does nothing.
     * Example: after a drain at 2500, a call at 5000 is ignored (2500 ≤ 3000) and one at 5600
     * drains.
     */
    public static final void drainHealth() {
        if (GameMIDletECKO.cheatsEnabled && LevelGame.debugPaused) {
            return;
        }
        if (LevelGame.gameTime - LevelGame.player.timer <= 3000) {
            return;
        }
        --LevelGame.playerHealth;
        LevelGame.player.timer = LevelGame.gameTime;
    }

    /**
     * The player's top measured from the view top, which is its screen y for the current camera.
     */
    public static final int getPlayerOffsetY() {
        return LevelGame.player.y - LevelGame.cameraY;
    }

    /**
     * Adds a sprite to group 0 (blocks), 1 (enemies) or 2 (pickups) and stores the array back,
     * since it may be replaced. A full array is doubled (8 becomes 16) and a zero-length one
     * becomes 8 slots. Groups 1 and 2 stay sorted by y then x, and a new sprite goes after equal
     * keys. A sprite met by identity before its slot is left in place, so re-adding a visible
     * enemy changes nothing. Any other group leaves objects null and throws.
     */
    public static final void addSprite(final Sprite sprite, final int group) {
        Sprite[] objects = null;
        int objCount = 0;
        switch (group) {
            case 0: {
                objects = LevelGame.blocks;
                objCount = LevelGame.blockCount;
                break;
            }
            case 1: {
                objects = LevelGame.enemies;
                objCount = LevelGame.enemyCount;
                break;
            }
            case 2: {
                objects = LevelGame.pickups;
                objCount = LevelGame.pickupCount;
                break;
            }
        }
        final int objMaxCount = objects.length;
        if (objMaxCount == 0) {
            objects = new Sprite[8];
        }
        else if (objCount == objMaxCount) {
            final Sprite[] oldSprites = objects;
            objects = new Sprite[objMaxCount * 2];
            System.arraycopy(oldSprites, 0, objects, 0, objMaxCount);
        }
        boolean added = false;
        // groups other than 0 are kept sorted by y, then x
        if (group != 0) {
            final int x = sprite.x;
            final int y = sprite.y;
            int i = 0;
            while (i < objCount) {
                final Sprite s = objects[i];
                if (sprite == s) {
                    added = true;
                    break;
                }
                if (y < s.y || (y == s.y && x < s.x)) {
                    // Opens slot i by shifting the tail one place right; the growth above
                    // guarantees the extra slot exists.
                    System.arraycopy(objects, i, objects, i + 1, objCount - i);
                    objects[i] = sprite;
                    added = true;
                    ++objCount;
                    break;
                }
                ++i;
            }
        }
        // Group 0, and any sprite sorting after all entries, is appended at the end.
        if (!added) {
            objects[objCount++] = sprite;
        }
        switch (group) {
            case 0: {
                LevelGame.blocks = objects;
                LevelGame.blockCount = objCount;
                break;
            }
            case 1: {
                LevelGame.enemies = objects;
                LevelGame.enemyCount = objCount;
                break;
            }
            case 2: {
                LevelGame.pickups = objects;
                LevelGame.pickupCount = objCount;
                break;
            }
        }
    }

    /**
     * Removes the first identity match found from the end, shifting later blocks left; a sprite
     * not present leaves the list unchanged. movingBlocksStart and fixedBlocksStart are not
     * adjusted when a block before them is removed.
     */
    public static final void removeBlock(final Sprite sprite) {
        for (int i = LevelGame.blockCount - 1; i >= 0; --i) {
            if (sprite == LevelGame.blocks[i]) {
                LevelGame.blocks[i] = null;
                System.arraycopy(LevelGame.blocks, i + 1, LevelGame.blocks, i, LevelGame.blockCount - i - 1);
                --LevelGame.blockCount;
                break;
            }
        }
    }

    /**
     * Returns the flag word of the collision-layer cell under a pixel, for example (40, 70) gives
     * column 2, row 4. There is no bounds check; Java's truncating division maps -15..-1 to cell
     * 0, and anything further out throws.
     */
    public static final int getTileFlags(final int x, final int y) {
        final int tileY = y / 16;
        final int tileX = x / 16;
        return LevelGame.tileFlags[LevelGame.tileMap[3][tileY][tileX]];
    }

    /**
     * Sweeps sprite1 from its previous to its current box against each candidate in objects[start,
     * end) that has flags 0x2 and 0x4 and a type sharing a bit with mask. Motion is taken relative
     * to each candidate. Both sprites' collide handlers get the side code and positions at the
     * contact fraction, and sprite positions are not changed here.
     */
    private static final void resolveCollisions(final Sprite sprite1, final Sprite[] objects, final int start, final int end, final int mask) {
        LevelGame.spanLeft = sprite1.prevX;
        LevelGame.spanRight = LevelGame.spanLeft + sprite1.width - 1;
        LevelGame.spanTop = sprite1.prevY;
        LevelGame.spanBottom = LevelGame.spanTop + sprite1.height - 1;
        final int moveX1 = sprite1.x - sprite1.prevX;
        final int moveY1 = sprite1.y - sprite1.prevY;
        LevelGame.sweepFraction = 4096;
        for (int i = start; i < end; ++i) {
            final Sprite sprite2 = objects[i];
            if ((sprite2.flags & 0x2) != 0x0 && (sprite2.flags & 0x4) != 0x0 && (sprite2.type & mask) != 0x0) {
                final int left2 = sprite2.prevX;
                final int top2 = sprite2.prevY;
                final int right2 = left2 + sprite2.width - 1;
                final int bottom2 = top2 + sprite2.height - 1;
                final int moveX2 = sprite2.x - sprite2.prevX;
                final int moveY2 = sprite2.y - sprite2.prevY;
                LevelGame.deltaX = moveX1 - moveX2;
                LevelGame.deltaY = moveY1 - moveY2;
                // Broad test per axis on relative motion. Moving negative, the interval swept
                // backward from the start box must overlap the other box; with no motion the start
                // boxes must overlap; moving positive, the forward sweep must overlap. Only pairs
                // whose swept boxes meet on both axes reach computeSweepLimit.
                if ((LevelGame.deltaX >= 0 || (LevelGame.spanRight >= left2 && LevelGame.spanLeft + LevelGame.deltaX <= right2)) && (LevelGame.deltaX != 0 || (LevelGame.spanRight >= left2 && LevelGame.spanLeft <= right2)) && (LevelGame.deltaX <= 0 || (LevelGame.spanLeft <= right2 && LevelGame.spanRight + LevelGame.deltaX >= left2)) && (LevelGame.deltaY >= 0 || (LevelGame.spanBottom >= top2 && LevelGame.spanTop + LevelGame.deltaY <= bottom2)) && (LevelGame.deltaY != 0 || (LevelGame.spanBottom >= top2 && LevelGame.spanTop <= bottom2)) && (LevelGame.deltaY <= 0 || (LevelGame.spanTop <= bottom2 && LevelGame.spanBottom + LevelGame.deltaY >= top2))) {
                    // computeSweepLimit reads spanLeft..spanBottom and the relative deltaX/deltaY
                    // set just above, which is why those are static fields.
                    final int hitFraction = computeSweepLimit(left2, top2, right2, bottom2);
                    // A contact at the same fraction as the best so far still counts, so two
                    // objects touched at the same moment both get their handlers called.
                    if (hitFraction >= 0 && hitFraction <= LevelGame.sweepFraction) {
                        // Both boxes are moved by their own motion scaled by the fraction. With
                        // moveX1 20 and hitFraction 1843, sprite1 advances 20 * 1843 >> 12 = 8
                        // pixels.
                        final int newSpanLeft1 = LevelGame.spanLeft + (moveX1 * hitFraction >> 12);
                        final int newSpanUp1 = LevelGame.spanTop + (moveY1 * hitFraction >> 12);
                        final int newSpanRight1 = newSpanLeft1 + sprite1.width - 1;
                        final int newSpanDown1 = newSpanUp1 + sprite1.height - 1;
                        final int newSpanLeft2 = left2 + (moveX2 * hitFraction >> 12);
                        final int newSpanUp2 = top2 + (moveY2 * hitFraction >> 12);
                        final int newSpanRight2 = newSpanLeft2 + sprite2.width - 1;
                        // computeSweepLimit's fraction leaves the boxes just apart, so the first
                        // axis on which they are still separated gives the side. They are checked
                        // in the order below, above, right, left; 0 means they already overlapped
                        // at the start.
                        if (newSpanUp1 > newSpanUp2 + sprite2.height - 1) {
                            LevelGame.hitSide = 12;
                        }
                        else if (newSpanDown1 < newSpanUp2) {
                            LevelGame.hitSide = 3;
                        }
                        else if (newSpanLeft1 > newSpanRight2) {
                            LevelGame.hitSide = 10;
                        }
                        else if (newSpanRight1 < newSpanLeft2) {
                            LevelGame.hitSide = 5;
                        }
                        else {
                            LevelGame.hitSide = 0;
                        }
                        // Either handler returning true accepts the contact and narrows
                        // sweepFraction. If both return false, later candidates are still tested
                        // against the earlier limit.
                        boolean response = sprite1.collide(sprite2, LevelGame.hitSide, newSpanLeft1, newSpanUp1, LevelGame.gameTime);
                        // the other sprite is hit on the opposite side
                        switch (LevelGame.hitSide) {
                            case 12: {
                                LevelGame.hitSide = 3;
                                break;
                            }
                            case 5: {
                                LevelGame.hitSide = 10;
                                break;
                            }
                            case 10: {
                                LevelGame.hitSide = 5;
                                break;
                            }
                            case 3: {
                                LevelGame.hitSide = 12;
                                break;
                            }
                        }
                        response |= sprite2.collide(sprite1, LevelGame.hitSide, newSpanLeft2, newSpanUp2, LevelGame.gameTime);
                        if (response) {
                            LevelGame.sweepFraction = hitFraction;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sweeps a sprite's box from prevX/prevY to x/y through the collision layer, walking the cells
     * between the old and new trailing edges with Bresenham and letting visitTiles test a block of
     * cells at each step. The earliest contact is passed to sprite.hitTile. The sweep then runs
     * once more with recheck set, using whatever positions hitTile left, and that nested run does
     * not recurse again.
     */
    private static final void sweepTileHits(final Sprite sprite, final boolean recheck) {
        // Example: an 11x27 sprite gives tileSpanX = 1 + 1 = 2 and tileSpanY = 2 + 1 = 3. The
        // extra cell covers a box that straddles a cell border.
        LevelGame.tileSpanX = sprite.width / 16;
        if (sprite.width % 16 > 0) {
            ++LevelGame.tileSpanX;
        }
        LevelGame.tileSpanY = sprite.height / 16;
        if (sprite.height % 16 > 0) {
            ++LevelGame.tileSpanY;
        }
        if (LevelGame.tileSpanX == 0) {
            LevelGame.tileSpanX = 1;
        }
        if (LevelGame.tileSpanY == 0) {
            LevelGame.tileSpanY = 1;
        }
        ++LevelGame.tileSpanX;
        ++LevelGame.tileSpanY;
        LevelGame.spanLeft = sprite.prevX;
        LevelGame.spanRight = LevelGame.spanLeft + sprite.width - 1;
        LevelGame.spanTop = sprite.prevY;
        LevelGame.spanBottom = LevelGame.spanTop + sprite.height - 1;
        LevelGame.sweepFraction = 4096;
        LevelGame.hitSide = 0;
        LevelGame.deltaX = sprite.x - sprite.prevX;
        LevelGame.deltaY = sprite.y - sprite.prevY;
        // With no movement the method ends here, leaving sweepFraction 4096 and hitSide 0 set for
        // any reader.
        if (LevelGame.deltaX == 0 && LevelGame.deltaY == 0) {
            return;
        }
        // Start and end cells come from the trailing edge, which is the right edge when moving
        // left and the left edge otherwise. visitTiles then reaches tileSpanX columns and
        // tileSpanY rows forward in the direction of motion.
        if (LevelGame.deltaX < 0) {
            LevelGame.tileColMin = (sprite.prevX + sprite.width - 1) / 16;
            LevelGame.tileColMax = (sprite.x + sprite.width - 1) / 16;
        }
        else {
            LevelGame.tileColMin = sprite.prevX / 16;
            LevelGame.tileColMax = sprite.x / 16;
        }
        if (LevelGame.deltaY < 0) {
            LevelGame.tileRowMin = (sprite.prevY + sprite.height - 1) / 16;
            LevelGame.tileRowMax = (sprite.y + sprite.height - 1) / 16;
        }
        else {
            LevelGame.tileRowMin = sprite.prevY / 16;
            LevelGame.tileRowMax = sprite.y / 16;
        }
        if (LevelGame.tileColMin < 0) {
            LevelGame.tileColMin = 0;
        }
        if (LevelGame.tileColMax < 0) {
            LevelGame.tileColMax = 0;
        }
        if (LevelGame.tileRowMin < 0) {
            LevelGame.tileRowMin = 0;
        }
        if (LevelGame.tileRowMax < 0) {
            LevelGame.tileRowMax = 0;
        }
        if (LevelGame.tileColMin >= LevelGame.mapCols) {
            LevelGame.tileColMin = LevelGame.mapCols - 1;
        }
        if (LevelGame.tileColMax >= LevelGame.mapCols) {
            LevelGame.tileColMax = LevelGame.mapCols - 1;
        }
        if (LevelGame.tileRowMin >= LevelGame.mapRows) {
            LevelGame.tileRowMin = LevelGame.mapRows - 1;
        }
        if (LevelGame.tileRowMax >= LevelGame.mapRows) {
            LevelGame.tileRowMax = LevelGame.mapRows - 1;
        }
        // The longer of the two cell distances becomes the major axis, so each Bresenham step
        // advances one cell along it.
        int tileSpanXAbs = LevelGame.tileColMax - LevelGame.tileColMin;
        if (tileSpanXAbs < 0) {
            tileSpanXAbs = -tileSpanXAbs;
        }
        int tileSpanYAbs = LevelGame.tileRowMax - LevelGame.tileRowMin;
        if (tileSpanYAbs < 0) {
            tileSpanYAbs = -tileSpanYAbs;
        }
        // Bresenham walk over the tiles between the old and the new position
        final boolean extendY = tileSpanYAbs > tileSpanXAbs;
        int line0 = tileSpanXAbs;
        int line1 = tileSpanYAbs;
        int swap;
        // Swaps rows and columns so the walk below can always step along the major axis; the swap
        // is undone once the step directions are known.
        if (extendY) {
            swap = LevelGame.tileColMin;
            LevelGame.tileColMin = LevelGame.tileRowMin;
            LevelGame.tileRowMin = swap;
            swap = LevelGame.tileColMax;
            LevelGame.tileColMax = LevelGame.tileRowMax;
            LevelGame.tileRowMax = swap;
            line0 = tileSpanYAbs;
            line1 = tileSpanXAbs;
        }
        int error = 0;
        int major1 = LevelGame.tileColMin;
        int minor1 = LevelGame.tileRowMin;
        byte majorAdvance = 1;
        if (LevelGame.tileColMin > LevelGame.tileColMax) {
            majorAdvance = -1;
        }
        byte minorAdvance = 1;
        if (LevelGame.tileRowMin > LevelGame.tileRowMax) {
            minorAdvance = -1;
        }
        final int major2 = LevelGame.tileColMax;
        if (extendY) {
            swap = LevelGame.tileColMin;
            LevelGame.tileColMin = LevelGame.tileRowMin;
            LevelGame.tileRowMin = swap;
            swap = LevelGame.tileColMax;
            LevelGame.tileColMax = LevelGame.tileRowMax;
            LevelGame.tileRowMax = swap;
        }
        // Turns start and end into the inclusive rectangle between the old trailing edge and the
        // new leading edge. Example: moving right from prevX 10 to x 40 with width 11 gives
        // columns 0 to 2 + 1 = 3, and (40 + 10) / 16 = 3 keeps it at 3.
        if (LevelGame.deltaX < 0) {
            swap = LevelGame.tileColMin;
            LevelGame.tileColMin = LevelGame.tileColMax;
            LevelGame.tileColMax = swap;
            LevelGame.tileColMin -= LevelGame.tileSpanX;
            if (LevelGame.tileColMin < sprite.x / 16) {
                LevelGame.tileColMin = sprite.x / 16;
            }
            if (LevelGame.tileColMin < 0) {
                LevelGame.tileColMin = 0;
            }
        }
        else {
            LevelGame.tileColMax += LevelGame.tileSpanX - 1;
            if (LevelGame.tileColMax > (sprite.x + sprite.width - 1) / 16) {
                LevelGame.tileColMax = (sprite.x + sprite.width - 1) / 16;
            }
            if (LevelGame.tileColMax >= LevelGame.mapCols) {
                LevelGame.tileColMax = LevelGame.mapCols - 1;
            }
        }
        if (LevelGame.deltaY < 0) {
            swap = LevelGame.tileRowMin;
            LevelGame.tileRowMin = LevelGame.tileRowMax;
            LevelGame.tileRowMax = swap;
            LevelGame.tileRowMin -= LevelGame.tileSpanY;
            if (LevelGame.tileRowMin < sprite.y / 16) {
                LevelGame.tileRowMin = sprite.y / 16;
            }
            if (LevelGame.tileRowMin < 0) {
                LevelGame.tileRowMin = 0;
            }
        }
        else {
            LevelGame.tileRowMax += LevelGame.tileSpanY - 1;
            if (LevelGame.tileRowMax > (sprite.y + sprite.height - 1) / 16) {
                LevelGame.tileRowMax = (sprite.y + sprite.height - 1) / 16;
            }
            if (LevelGame.tileRowMax >= LevelGame.mapRows) {
                LevelGame.tileRowMax = LevelGame.mapRows - 1;
            }
        }
        // visitTiles takes (row, col), so the major and minor values are passed in the order the
        // axis swap requires.
        if (extendY) {
            visitTiles(sprite, major1, minor1);
        }
        else {
            visitTiles(sprite, minor1, major1);
        }
        // Standard Bresenham: error grows by the minor distance each step, and the minor
        // coordinate advances once twice the error reaches the major distance.
        while (major1 != major2) {
            major1 += majorAdvance;
            error += line1;
            if (2 * error >= line0) {
                minor1 += minorAdvance;
                error -= line0;
            }
            if (extendY) {
                visitTiles(sprite, major1, minor1);
            }
            else {
                visitTiles(sprite, minor1, major1);
            }
        }
        // clear the visited markers
        final short[][] tileMap = LevelGame.tileMap[3];
        // visitTiles only marks cells inside this rectangle, so this loop leaves no 0x100 bits
        // behind. A leftover bit would change the cell value that getTileFlags and paintTiles use
        // as an index.
        for (int tileRow = LevelGame.tileRowMin; tileRow <= LevelGame.tileRowMax; ++tileRow) {
            final short[] tileRowArr = tileMap[tileRow];
            for (int tileCol = LevelGame.tileColMin; tileCol <= LevelGame.tileColMax; ++tileCol) {
                tileRowArr[tileCol] &= 0xFEFF;
            }
        }
        // The contact position is the previous box moved by the accepted fraction of the move, for
        // example deltaX 16 at fraction 2048 gives 8 pixels.
        if (LevelGame.sweepFraction < 4096) {
            final int moveX = LevelGame.spanLeft + (LevelGame.deltaX * LevelGame.sweepFraction >> 12);
            final int moveY = LevelGame.spanTop + (LevelGame.deltaY * LevelGame.sweepFraction >> 12);
            sprite.hitTile(LevelGame.hitSide, moveX, moveY);
            if (!recheck) {
                sweepTileHits(sprite, true);
            }
        }
    }

    /**
     * Tests tileSpanY rows by tileSpanX columns, starting at the given cell and extending in the
     * direction of motion, clipped to the rectangle from sweepTileHits. Each cell is tested at
     * most once per sweep thanks to bit 0x100. A contact earlier than sweepFraction updates
     * sweepFraction and hitSide.
     */
    private static final void visitTiles(final Sprite sprite, final int row, final int col) {
        int tileRow = row;
        final short[][] tileMap = LevelGame.tileMap[3];
        int rowsDone = 0;
        while (rowsDone < LevelGame.tileSpanY && tileRow >= LevelGame.tileRowMin) {
            if (tileRow > LevelGame.tileRowMax) {
                return;
            }
            final short[] tileRowArr = tileMap[tileRow];
            int tileCol = col;
            for (int n = 0; n < LevelGame.tileSpanX; ++n) {
                if (n > 0) {
                    if (LevelGame.deltaX < 0) {
                        --tileCol;
                    }
                    else {
                        ++tileCol;
                    }
                }
                // Columns further along lie outside the rectangle too, so the row ends at the
                // first out-of-range column.
                if (tileCol < LevelGame.tileColMin || tileCol > LevelGame.tileColMax) {
                    break;
                }
                final boolean visited = (tileRowArr[tileCol] & 0x100) != 0x0;
                final int tile = tileRowArr[tileCol] & 0xFF;
                if (visited) {
                    continue;
                }
                // Marks the cell visited but keeps its tile index in the low byte, so later
                // lookups in this sweep still mask with 0xFF.
                tileRowArr[tileCol] = (short)(tile | 0x100);
                final int sides = LevelGame.tileFlags[tile];
                if ((sides & 0xF) == 0x0) {
                    continue;
                }
                final int cellLeft = tileCol * 16;
                final int cellRight = cellLeft + 16 - 1;
                final int cellTop = tileRow * 16;
                final int cellBottom = cellTop + 16 - 1;
                // Fraction at which the sprite's box first touches the whole 16x16 cell; -1 means
                // it does not touch the cell during this move.
                final int hitFraction = computeSweepLimit(cellLeft, cellTop, cellRight, cellBottom);
                if (hitFraction < 0) {
                    continue;
                }
                // For a partial tile, the sprite's path is mirrored about the cell's middle,
                // horizontally when the open sides include bit 0x1 or 0x4 and vertically for 0x8
                // or 0x4. This brings every partial shape to one orientation, so a single diagonal
                // test serves all of them.
                if ((sides & 0xF) != 0xF) {
                    // partially solid tile: mirror the movement so that the open side faces the sprite
                    int toX = sprite.x;
                    int toY = sprite.y;
                    int fromX = sprite.prevX;
                    int fromY = sprite.prevY;
                    final int openSides = (~sides & 0xF);
                    if ((openSides & 0x5) != 0x0) {
                        toX = cellLeft + 8 + cellLeft + 8 - toX - sprite.width;
                        fromX = cellLeft + 8 + cellLeft + 8 - fromX - sprite.width;
                    }
                    if ((openSides & 0xC) != 0x0) {
                        toY = cellTop + 8 + cellTop + 8 - toY - sprite.height;
                        fromY = cellTop + 8 + cellTop + 8 - fromY - sprite.height;
                    }
                    final int pathX = toX - fromX;
                    final int pathY = toY - fromY;
                    final int fromBottom = fromY + sprite.height - 1;
                    // Bottom-left corner of the mirrored box at the moment it enters the cell's
                    // bounding box.
                    int hitX = fromX + (pathX * hitFraction >> 12);
                    int hitY = fromY + (pathY * hitFraction >> 12);
                    int distX = pathX;
                    int distY = pathY;
                    if (distX < 0) {
                        distX = -distX;
                    }
                    if (distY < 0) {
                        distY = -distY;
                    }
                    // If the corner enters right of the cell's left edge and above its bottom
                    // edge, the contact is decided by the diagonal through (cellLeft, cellTop) and
                    // (cellRight, cellBottom). The corner's path is intersected with that
                    // 45-degree line, and the crossing must lie inside the cell and inside the
                    // move.
                    if (hitX > cellLeft && hitY + sprite.height - 1 < cellBottom) {
                        int crossFraction;
                        // The intersection is solved along the axis with the longer travel. Equal
                        // pathX and pathY means the path runs parallel to the diagonal, so there
                        // is no crossing.
                        if (distX > distY) {
                            if (pathX - pathY == 0) {
                                continue;
                            }
                            // The x where the corner's path fromX + pathX·t, fromBottom + pathY·t
                            // meets y = x - cellLeft + cellTop, solved for x; the other branch
                            // solves the same for y.
                            hitX = (pathX * (cellLeft - cellTop + fromBottom) - pathY * fromX) / (pathX - pathY);
                            if (hitX < cellLeft || hitX > cellRight) {
                                continue;
                            }
                            crossFraction = (fromX - hitX << 12) / -pathX;
                        }
                        else {
                            if (pathY - pathX == 0) {
                                continue;
                            }
                            hitY = (pathY * (cellTop - cellLeft + fromX) - pathX * fromBottom) / (pathY - pathX);
                            if (hitY < cellTop || hitY > cellBottom) {
                                continue;
                            }
                            crossFraction = (hitY - fromBottom << 12) / pathY;
                        }
                        if (crossFraction >= 0 && crossFraction <= 4096) {
                            int touchFraction;
                            if (distX > distY) {
                                // The accepted fraction is one pixel before the crossing, or 0
                                // when the corner starts on the line, so the sprite is placed just
                                // short of the slope.
                                touchFraction = (fromX - hitX - 1 << 12) / -pathX;
                                if (fromX == hitX) {
                                    touchFraction = 0;
                                }
                            }
                            else {
                                touchFraction = (hitY - fromBottom - 1 << 12) / pathY;
                                if (fromBottom == hitY) {
                                    touchFraction = 0;
                                }
                            }
                            if (touchFraction < LevelGame.sweepFraction) {
                                LevelGame.sweepFraction = touchFraction;
                                LevelGame.hitSide = openSides;
                            }
                        }
                    }
                    else if (hitFraction < LevelGame.sweepFraction) {
                        // Outside that region: a corner already above the cell top with the right
                        // edge reaching the cell, or already right of the cell within its height,
                        // counts at the box-entry fraction with the open-side code. Anything else
                        // gets the full-tile side choice.
                        if (hitY + sprite.height - 1 < cellTop && hitX + sprite.width - 1 >= cellLeft) {
                            LevelGame.sweepFraction = hitFraction;
                            LevelGame.hitSide = openSides;
                            continue;
                        }
                        if (hitX > cellRight && hitY + sprite.height - 1 <= cellBottom) {
                            LevelGame.sweepFraction = hitFraction;
                            LevelGame.hitSide = openSides;
                            continue;
                        }
                        // Same side choice as for full tiles below, made on the unmirrored box.
                        final int moveX = LevelGame.spanLeft + (LevelGame.deltaX * hitFraction >> 12);
                        final int moveY = LevelGame.spanTop + (LevelGame.deltaY * hitFraction >> 12);
                        if (moveY > cellBottom) {
                            if (tileRow + 1 < LevelGame.mapRows && (LevelGame.tileFlags[LevelGame.tileMap[3][tileRow + 1][tileCol] & 0xFF] & 0x3) != 0x0) {
                                continue;
                            }
                            LevelGame.hitSide = 12;
                        }
                        else if (moveY + sprite.height <= cellTop) {
                            if (tileRow - 1 >= 0 && (LevelGame.tileFlags[LevelGame.tileMap[3][tileRow - 1][tileCol] & 0xFF] & 0xC) != 0x0) {
                                continue;
                            }
                            LevelGame.hitSide = 3;
                        }
                        else if (moveX > cellRight) {
                            if (tileCol + 1 < LevelGame.mapCols && (LevelGame.tileFlags[LevelGame.tileMap[3][tileRow][tileCol + 1] & 0xFF] & 0x5) != 0x0) {
                                continue;
                            }
                            LevelGame.hitSide = 10;
                        }
                        else {
                            if (tileCol - 1 >= 0 && (LevelGame.tileFlags[LevelGame.tileMap[3][tileRow][tileCol - 1] & 0xFF] & 0xA) != 0x0) {
                                continue;
                            }
                            LevelGame.hitSide = 5;
                        }
                        LevelGame.sweepFraction = hitFraction;
                    }
                }
                else if (hitFraction < LevelGame.sweepFraction) {
                    // The side comes from the box at the entry fraction: below the cell gives 12,
                    // above 3, right 10, otherwise 5. Each is dropped when the neighbour on that
                    // side has any of the bits 0x3, 0xC, 0x5 or 0xA (the complement of the side
                    // code), so an edge shared with such a neighbour is not reported.
                    final int moveX = LevelGame.spanLeft + (LevelGame.deltaX * hitFraction >> 12);
                    final int moveY = LevelGame.spanTop + (LevelGame.deltaY * hitFraction >> 12);
                    if (moveY > cellBottom) {
                        if (tileRow + 1 < LevelGame.mapRows && (LevelGame.tileFlags[LevelGame.tileMap[3][tileRow + 1][tileCol] & 0xFF] & 0x3) != 0x0) {
                            continue;
                        }
                        LevelGame.hitSide = 12;
                    }
                    else if (moveY + sprite.height <= cellTop) {
                        if (tileRow - 1 >= 0 && (LevelGame.tileFlags[LevelGame.tileMap[3][tileRow - 1][tileCol] & 0xFF] & 0xC) != 0x0) {
                            continue;
                        }
                        LevelGame.hitSide = 3;
                    }
                    else if (moveX > cellRight) {
                        if (tileCol + 1 < LevelGame.mapCols && (LevelGame.tileFlags[LevelGame.tileMap[3][tileRow][tileCol + 1] & 0xFF] & 0x5) != 0x0) {
                            continue;
                        }
                        LevelGame.hitSide = 10;
                    }
                    else {
                        if (tileCol - 1 >= 0 && (LevelGame.tileFlags[LevelGame.tileMap[3][tileRow][tileCol - 1] & 0xFF] & 0xA) != 0x0) {
                            continue;
                        }
                        LevelGame.hitSide = 5;
                    }
                    LevelGame.sweepFraction = hitFraction;
                }
            }
            // Rows advance in the direction of vertical motion, matching the backward or forward
            // column stepping above.
            if (LevelGame.deltaY < 0) {
                --tileRow;
            }
            else {
                ++tileRow;
            }
            ++rowsDone;
        }
    }

    // Returns the 4.12 fixed-point fraction of the move at which the span first touches the box, or -1.
    private static final int computeSweepLimit(final int boxLeft, final int boxTop, final int boxRight, final int boxBottom) {
        // Entry on each axis is when the gap in front of the span closes, gap minus one pixel over
        // the move; exit is when the trailing edge passes the box's far edge. Example: spanLeft 0,
        // spanRight 10, deltaX 20, box 20..35 gives entry (9 << 12) / 20 = 1843 and exit (35 <<
        // 12) / 20 = 7168, so 1843 is returned. With zero delta an axis keeps entry 0 and exit
        // 4096, so overlap there must come from the caller.
        int enterFraction = 0;
        int enterFractionVert = 0;
        int exitFraction = 4096;
        int exitFractionVert = 4096;
        if (LevelGame.deltaX < 0 && boxRight < LevelGame.spanLeft) {
            enterFraction = (LevelGame.spanLeft - boxRight - 1 << 12) / -LevelGame.deltaX;
        }
        else if (LevelGame.deltaX > 0 && LevelGame.spanRight < boxLeft) {
            enterFraction = (boxLeft - LevelGame.spanRight - 1 << 12) / LevelGame.deltaX;
        }
        if (LevelGame.deltaY < 0 && boxBottom < LevelGame.spanTop) {
            enterFractionVert = (LevelGame.spanTop - boxBottom - 1 << 12) / -LevelGame.deltaY;
        }
        else if (LevelGame.deltaY > 0 && LevelGame.spanBottom < boxTop) {
            enterFractionVert = (boxTop - LevelGame.spanBottom - 1 << 12) / LevelGame.deltaY;
        }
        // The later of the two entries is when the boxes first share both axes.
        if (enterFractionVert > enterFraction) {
            enterFraction = enterFractionVert;
        }
        // Entry at 4096 or beyond means the box is not reached within this move.
        if (enterFraction >= 4096) {
            return -1;
        }
        if (LevelGame.deltaX < 0 && LevelGame.spanRight > boxLeft) {
            exitFraction = (LevelGame.spanRight - boxLeft << 12) / -LevelGame.deltaX;
        }
        else if (LevelGame.deltaX > 0 && boxRight > LevelGame.spanLeft) {
            exitFraction = (boxRight - LevelGame.spanLeft << 12) / LevelGame.deltaX;
        }
        if (LevelGame.deltaY < 0 && LevelGame.spanBottom > boxTop) {
            exitFractionVert = (LevelGame.spanBottom - boxTop << 12) / -LevelGame.deltaY;
        }
        else if (LevelGame.deltaY > 0 && boxBottom > LevelGame.spanTop) {
            exitFractionVert = (boxBottom - LevelGame.spanTop << 12) / LevelGame.deltaY;
        }
        if (exitFractionVert < exitFraction) {
            exitFraction = exitFractionVert;
        }
        // An exit not after the entry means one axis was already passed before the other was
        // reached, so there is no contact.
        if (enterFraction < exitFraction) {
            return enterFraction;
        }
        return -1;
    }

    /**
     * Draws the background, then the sprites in map coordinates, then the health row. In stage 0
     * the background is the scrolled front buffer. From stage 1 on it is the front buffer and
     * banner, with collision-layer tiles drawn straight onto g each frame. Afterwards paint
     * records the painted camera for update. Exceptions are printed and the frame is left partly
     * drawn.
     */
    public static final void paint(final Graphics g, final int cx, final int cy, final int w, final int h) {
        try {
            if (LevelGame.state == 1) {
                return;
            }
            // From stage 1 on, the front buffer (filled black on entering stage 1) is shown first.
            // The banner is hidden only during state 2 of stage 1, and state 3 draws nothing
            // beyond these.
            if (LevelGame.stage > 0) {
                g.drawImage(LevelGame.frontBuffer, 0, 0, 20);
                if (LevelGame.state != 2 || LevelGame.stage > 1) {
                    g.drawImage(LevelGame.hudBanner, LevelGame.hudX, LevelGame.hudY, 20);
                }
                if (LevelGame.state == 3) {
                    return;
                }
                paintTiles(g, 0, 0, LevelGame.screenWidth, LevelGame.screenHeight);
            }
            else {
                // A full redraw also skips the scroll path, so the buffers are not swapped in that
                // frame.
                if (LevelGame.needsRedraw) {
                    paintTiles(LevelGame.frontGraphics, 0, 0, LevelGame.screenWidth, LevelGame.screenHeight);
                    LevelGame.needsRedraw = false;
                }
                else if (LevelGame.cameraX != LevelGame.lastCameraX || LevelGame.cameraY != LevelGame.lastCameraY) {
                    // scroll the old frame and only paint the uncovered strips
                    final int dx = LevelGame.lastCameraX - LevelGame.cameraX;
                    // dx and dy are how far the old frame shifts. A camera moved right by 5 gives
                    // dx = -5: the old frame is drawn 5 pixels left and only the strip starting at
                    // screenWidth - 5 is repainted. A diagonal move repaints both strips.
                    final int dy = LevelGame.lastCameraY - LevelGame.cameraY;
                    LevelGame.backGraphics.drawImage(LevelGame.frontBuffer, dx, dy, 20);
                    if (LevelGame.cameraY < LevelGame.lastCameraY) {
                        paintTiles(LevelGame.backGraphics, 0, 0, LevelGame.screenWidth, dy);
                    }
                    else if (LevelGame.cameraY > LevelGame.lastCameraY) {
                        paintTiles(LevelGame.backGraphics, 0, LevelGame.screenHeight + dy, LevelGame.screenWidth, -dy);
                    }
                    if (LevelGame.cameraX < LevelGame.lastCameraX) {
                        paintTiles(LevelGame.backGraphics, 0, 0, dx, LevelGame.screenHeight);
                    }
                    else if (LevelGame.cameraX > LevelGame.lastCameraX) {
                        paintTiles(LevelGame.backGraphics, LevelGame.screenWidth + dx, 0, -dx, LevelGame.screenHeight);
                    }
                    // After the swap, frontBuffer holds the new frame and the old front buffer is
                    // free for the next scroll.
                    final Image tempImage = LevelGame.frontBuffer;
                    final Graphics tempGraphics = LevelGame.frontGraphics;
                    LevelGame.frontBuffer = LevelGame.backBuffer;
                    LevelGame.frontGraphics = LevelGame.backGraphics;
                    LevelGame.backBuffer = tempImage;
                    LevelGame.backGraphics = tempGraphics;
                }
                g.drawImage(LevelGame.frontBuffer, 0, 0, 20);
            }
            // Recorded after drawing so that update's next comparison, and its smoothing, start
            // from what is on screen.
            LevelGame.lastCameraX = LevelGame.cameraX;
            LevelGame.lastCameraY = LevelGame.cameraY;
            // Sprites are drawn in map coordinates, so the graphics origin and the clip rectangle
            // are both shifted by the camera.
            g.translate(-LevelGame.cameraX, -LevelGame.cameraY);
            final int cx2 = cx + LevelGame.cameraX;
            final int cy2 = cy + LevelGame.cameraY;
            // Draw order: active sprites with flag 0x8 other than types 128 and 64, then
            // goalSprite in state 2, the player, types 128 and 64 over the player, and blocks
            // last.
            for (int i = LevelGame.pickupCount - 1; i >= 0; --i) {
                final Sprite sprite = LevelGame.pickups[i];
                final int type = sprite.type;
                if ((sprite.flags & 0x8) != 0x0 && type != 128 && type != 64) {
                    LevelGame.pickups[i].paint(g, cx2, cy2, w, h);
                }
            }
            if (LevelGame.state == 2) {
                LevelGame.goalSprite.paint(g, cx2, cy2, w, h);
            }
            LevelGame.player.paint(g, cx2, cy2, w, h);
            for (int i = LevelGame.pickupCount - 1; i >= 0; --i) {
                final Sprite sprite = LevelGame.pickups[i];
                final int type = sprite.type;
                if ((sprite.flags & 0x8) != 0x0 && (type == 128 || type == 64)) {
                    LevelGame.pickups[i].paint(g, cx2, cy2, w, h);
                }
            }
            for (int i = LevelGame.blockCount - 1; i >= 0; --i) {
                final Sprite sprite = LevelGame.blocks[i];
                if ((sprite.flags & 0x8) != 0x0) {
                    sprite.paint(g, cx2, cy2, w, h);
                }
            }
            // Undoes the camera translation so the health row is drawn in screen coordinates.
            g.translate(LevelGame.cameraX, LevelGame.cameraY);
            // Equals the clip's top; health icons are drawn only when the clip starts within the
            // icon row. One icon per health point, spaced width + 2, so 10-pixel icons at 6 health
            // sit at x 0, 12, …, 60.
            final int spriteTop = cy2 - LevelGame.cameraY;
            if (spriteTop < LevelGame.hudIconHeight) {
                final Image heart = LevelGame.hudIcons[LevelGame.hudIconIndex];
                int x = 0;
                for (int j = LevelGame.playerHealth - 1; j >= 0; --j) {
                    g.drawImage(heart, x, 0, 20);
                    x += LevelGame.hudIconWidth + 2;
                }
            }
        }
        catch (Exception exc) {
            GameCanvas.debugPrint("Ex in Game.paint: " + exc, false);
            exc.printStackTrace();
        }
    }

    /**
     * Draws the map cells under the screen rectangle (l, t, w, h) at their screen positions for
     * the current camera. The cell range is rounded out and clamped to the map. Example: cameraX
     * 37, l 0, w 176 gives columns 2 up to 14 (213 / 16 = 13, remainder 5, so one more), drawn
     * from x = -5.
     */
    private static final void paintTiles(final Graphics g, final int l, final int t, final int w, final int h) {
        try {
            int startRow = (LevelGame.cameraY + t) / 16;
            int endRow = (LevelGame.cameraY + t + h) / 16;
            if ((LevelGame.cameraY + t + h) % 16 > 0) {
                ++endRow;
            }
            if (endRow > LevelGame.mapRows) {
                endRow = LevelGame.mapRows;
            }
            int startCol = (LevelGame.cameraX + l) / 16;
            int endCol = (LevelGame.cameraX + l + w) / 16;
            if ((LevelGame.cameraX + l + w) % 16 > 0) {
                ++endCol;
            }
            if (endCol > LevelGame.mapCols) {
                endCol = LevelGame.mapCols;
            }
            int tile = 0;
            final Image[] images = LevelGame.tileImages;
            int drawX = startCol * 16 - LevelGame.cameraX;
            int drawY = startRow * 16 - LevelGame.cameraY;
            final short[][] backTiles = LevelGame.tileMap[0];
            final short[][] middleTiles = LevelGame.tileMap[1];
            final short[][] frontTiles = LevelGame.tileMap[2];
            final short[][] collisionTiles = LevelGame.tileMap[3];
            if (backTiles != null && (startRow < 0 || startRow > backTiles.length)) {
                return;
            }
            int y = drawY;
            for (int tileRow = startRow; tileRow < endRow; ++tileRow) {
                final short[] backTileRowArr = backTiles[tileRow];
                final short[] middleTileRowArr = middleTiles[tileRow];
                final short[] frontTileRowArr = frontTiles[tileRow];
                final short[] collisionTileRowArr = collisionTiles[tileRow];
                int x = drawX;
                for (int tileCol = startCol; tileCol < endCol; ++tileCol) {
                    // In stage 0, all three picture layers show only where layer 0 carries reveal
                    // bit 0x200. An unrevealed cell draws image 0 and hides its middle and front
                    // tiles.
                    if (LevelGame.stage == 0) {
                        final boolean onMap = (backTileRowArr[tileCol] & 0x200) != 0x0;
                        if (onMap) {
                            tile = backTileRowArr[tileCol];
                        }
                        else {
                            tile = 0;
                        }
                        // Masking strips the reveal bit from the layer-0 value; middle and front
                        // values are used as stored and drawn only when nonzero.
                        g.drawImage(images[tile & 0xFF], x, y, 20);
                        tile = middleTileRowArr[tileCol];
                        if (!onMap) {
                            tile = 0;
                        }
                        if (tile != 0) {
                            g.drawImage(images[tile], x, y, 20);
                        }
                        tile = frontTileRowArr[tileCol];
                        if (!onMap) {
                            tile = 0;
                        }
                        if (tile != 0) {
                            g.drawImage(images[tile], x, y, 20);
                        }
                    }
                    // The collision layer is drawn in every stage wherever its value is positive.
                    tile = collisionTileRowArr[tileCol];
                    if (tile > 0) {
                        g.drawImage(images[tile], x, y, 20);
                    }
                    x += 16;
                }
                y += 16;
            }
        }
        catch (Exception exc) {
            GameCanvas.debugPrint("Ex in Game.paintTiles", false);
            exc.printStackTrace();
        }
    }

    /**
     * From stage 1 on, draws the banner cells of the given block (cells indexed row * 9 + col)
     * into hudBanner, clipped to 9 columns by 4 rows. In stage 0 it sets reveal bit 0x200 on the
     * layer-0 cells of the block and requests a full redraw. The stage-0 branch has no bounds
     * check, so the caller must keep the block inside the map.
     */
    public static final void revealTiles(final int row, final int col, final int cols, final int rows) {
        if (LevelGame.stage > 0) {
            int rowsLeft = rows - 1;
            for (int cy = row; rowsLeft >= 0 && cy < 4; ++cy, --rowsLeft) {
                int cx = col;
                int drawX = col * 16;
                final int drawY = cy * 16;
                for (int colsLeft = cols - 1; colsLeft >= 0 && cx < 9; --colsLeft) {
                    LevelGame.hudGraphics.drawImage(LevelGame.hudTileImages[cy * 9 + cx], drawX, drawY, 20);
                    ++cx;
                    drawX += 16;
                }
            }
        }
        else {
            // The dirty rectangle uses the cell position times 16 as given, without subtracting
            // the camera.
            GameCanvas.markDirty(col * 16, row * 16, cols * 16, rows * 16);
            LevelGame.needsRedraw = true;
            final short[][] backTiles = LevelGame.tileMap[0];
            int tileRow = row;
            for (int rowsLeft = rows - 1; rowsLeft >= 0; --rowsLeft) {
                final short[] backTileRowArr = backTiles[tileRow];
                int tileCol = col;
                for (int colsLeft = cols - 1; colsLeft >= 0; --colsLeft) {
                    backTileRowArr[tileCol] |= 0x200;
                    ++tileCol;
                }
                ++tileRow;
            }
        }
    }

    /**
     * Drops every sprite, map, tile and frame reference, unloads the 36 banner tile resources, and
     * clears the loaded flags so the next startLevel reloads everything. Several fields are used
     * without null checks, so it expects a completed startLevel; an exception stops the release
     * where it happened and is only printed.
     */
    public static final void releaseResources() {
        try {
            System.out.println("Releasing game objects" + GameMIDletECKO.runtime.freeMemory() + "/" + GameMIDletECKO.runtime.totalMemory());
            LevelGame.player.setFrames(null);
            LevelGame.player.link = null;
            LevelGame.player.partner = null;
            LevelGame.player.data = null;
            LevelGame.player = null;
            LevelGame.goalSprite = null;
            if (LevelGame.blocks != null) {
                for (int i = LevelGame.blocks.length - 1; i >= 0; --i) {
                    final Sprite sprite = LevelGame.blocks[i];
                    if (sprite != null) {
                        sprite.setFrames(null);
                        sprite.link = null;
                        sprite.partner = null;
                        sprite.data = null;
                    }
                    LevelGame.blocks[i] = null;
                }
                LevelGame.blocks = null;
            }
            LevelGame.blockCount = 0;
            if (LevelGame.enemies != null) {
                for (int i = LevelGame.enemies.length - 1; i >= 0; --i) {
                    final Sprite sprite = LevelGame.enemies[i];
                    if (sprite != null) {
                        sprite.setFrames(null);
                        sprite.link = null;
                        sprite.partner = null;
                        sprite.data = null;
                    }
                    LevelGame.enemies[i] = null;
                }
                LevelGame.enemies = null;
            }
            LevelGame.enemyCount = 0;
            for (int i = LevelGame.pickups.length - 1; i >= 0; --i) {
                LevelGame.pickups[i] = null;
            }
            LevelGame.pickupCount = 0;
            LevelGame.tileFlags = null;
            LevelGame.tileMap = null;
            LevelGame.mapLoaded = false;
            for (int i = LevelGame.tileImages.length - 1; i >= 0; --i) {
                LevelGame.tileImages[i] = null;
            }
            LevelGame.tileImages = null;
            LevelGame.tileGrafLoaded = false;
            if (LevelGame.hudTileImages != null) {
                for (int i = LevelGame.hudTileImages.length - 1; i >= 0; --i) {
                    LevelGame.hudTileImages[i] = null;
                }
                LevelGame.hudTileImages = null;
            }
            // Unloads the 36 banner tile resources starting at the index computed by the last
            // loadLevel.
            ResourceLoader.unloadRange(1, LevelGame.tileGrafIndex, 36);
            for (int i = LevelGame.hudIcons.length - 1; i >= 0; --i) {
                LevelGame.hudIcons[i] = null;
            }
            LevelGame.hudIcons = null;
            for (int i = LevelGame.objectFrames.length - 1; i >= 0; --i) {
                if (LevelGame.objectFrames[i] != null) {
                    for (int j = LevelGame.objectFrames[i].length - 1; j > 0; --j) {
                        LevelGame.objectFrames[i][j] = null;
                    }
                    LevelGame.objectFrames[i] = null;
                }
            }
            LevelGame.objectFrames = null;
            for (int i = LevelGame.playerFrames.length - 1; i >= 0; --i) {
                for (int j = LevelGame.playerFrames[i].length - 1; j >= 0; --j) {
                    LevelGame.playerFrames[i][j] = null;
                }
                LevelGame.playerFrames[i] = null;
            }
            LevelGame.playerFrames = null;
            for (int i = LevelGame.effectFrames.length - 1; i >= 0; --i) {
                if (LevelGame.effectFrames[i] != null) {
                    for (int j = LevelGame.effectFrames[i].length - 1; j >= 0; --j) {
                        LevelGame.effectFrames[i][j] = null;
                    }
                    LevelGame.effectFrames[i] = null;
                }
            }
            LevelGame.effectFrames = null;
            for (int i = LevelGame.blockFrames.length - 1; i >= 0; --i) {
                for (int j = LevelGame.blockFrames[i].length - 1; j >= 0; --j) {
                    LevelGame.blockFrames[i][j] = null;
                }
                LevelGame.blockFrames[i] = null;
            }
            LevelGame.blockFrames = null;
            LevelGame.spriteImagesLoaded = false;
            // Asks for a collection between the two memory reports so the printed free memory
            // reflects the released references.
            System.gc();
            System.out.println("Game objects released" + GameMIDletECKO.runtime.freeMemory() + "/" + GameMIDletECKO.runtime.totalMemory());
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Fills hudBanner with the 36 cells for a world and palette variant, using the same index
     * formula as loadLevel. World 1, variant 2 gives 335 + 108 + 72 = 515. Each cell image is
     * released right after drawing. The banner is returned even if loading failed, possibly only
     * partly drawn.
     */
    public static final Image loadHudBanner(final int world, final int palette) {
        final int tileIndex = 335 + 3 * world * 36 + palette * 36;
        try {
            LevelGame.hudTileImages = ResourceLoader.loadImages(LevelGame.hudTileImages, tileIndex, 36, 0, true);
            int drawX = 0;
            int drawY = 0;
            int i = 0;
            LevelGame.hudGraphics.setColor(0);
            LevelGame.hudGraphics.fillRect(0, 0, 144, 64);
            // Draws four rows of nine cells left to right, top to bottom, matching the row * 9 +
            // col order revealTiles uses.
            for (int j = 3; j >= 0; --j) {
                for (int k = 8; k >= 0; --k) {
                    LevelGame.hudGraphics.drawImage(LevelGame.hudTileImages[i], drawX, drawY, 20);
                    LevelGame.hudTileImages[i] = null;
                    ++i;
                    drawX += 16;
                }
                drawX = 0;
                drawY += 16;
            }
            LevelGame.hudTileImages = null;
        }
        catch (Exception exc) {
            System.out.println("Ex in Ga,e.getInGameGrafImage(): " + exc);
        }
        return LevelGame.hudBanner;
    }

    /**
     * Stores the four selectors for the next startLevel: level and palette variant for loadLevel,
     * world for loadMapTiles and loadLevel, map for loadMap. A new world's tiles or a new map load
     * only after the matching loaded flag was cleared, for example by releaseResources.
     */
    public static final void setStage(final int level, final int world, final int map, final int palette) {
        LevelGame.levelIndex = level;
        LevelGame.worldIndex = world;
        LevelGame.mapIndex = map;
        LevelGame.paletteVariant = palette;
    }

    /**
     * Prepares and starts a level in four reported progress steps, loading only what the loaded
     * flags mark as missing. It yields and waits out pauses between phases, resets the stage
     * counters, sets state 1 and loads the stage-0 records.
     */
    public static final void startLevel() {
        GameMIDletECKO.text = StringTable.strings[108];
        GameMIDletECKO.progressCurrent = 0;
        GameMIDletECKO.progressTotal = 4;
        // Frees leftover banner cells from an earlier stage; the loop assumes the array has at
        // least 36 entries.
        if (LevelGame.hudTileImages != null) {
            for (int j = 35; j >= 0; --j) {
                LevelGame.hudTileImages[j] = null;
            }
            LevelGame.hudTileImages = null;
        }
        if (!LevelGame.tileGrafLoaded) {
            loadMapTiles();
            LevelGame.tileGrafLoaded = true;
        }
        GameMIDletECKO.progressCurrent = 1;
        Thread.yield();
        GameCanvas.waitWhilePaused();
        if (!LevelGame.spriteImagesLoaded) {
            loadSpriteImages();
            LevelGame.spriteImagesLoaded = true;
        }
        GameMIDletECKO.progressCurrent = 2;
        Thread.yield();
        GameCanvas.waitWhilePaused();
        if (!LevelGame.mapLoaded) {
            loadMap();
            LevelGame.mapLoaded = true;
        }
        else {
            // A map already in memory only has its layer-0 cells cut back to the low byte, which
            // clears the reveal bits so the level starts hidden again.
            final short[][] tiles = LevelGame.tileMap[0];
            int y = LevelGame.mapRows - 1;
            while (y >= 0) {
                final short[] rowTiles = tiles[y];
                int x = LevelGame.mapCols - 1;
                while (x >= 0) {
                    rowTiles[x] &= 0xFF;
                    --x;
                }
                --y;
            }
        }
        GameMIDletECKO.progressCurrent = 3;
        Thread.yield();
        GameCanvas.waitWhilePaused();
        // stageCount starts at Integer.MAX_VALUE so that loadLevel's minimum checks define it.
        // state 1 makes the first update reset clocks and the camera.
        LevelGame.stage = 0;
        LevelGame.stageCount = Integer.MAX_VALUE;
        LevelGame.state = 1;
        LevelGame.totalEnemies = 0;
        LevelGame.retryCount = 0;
        if (GameMIDletECKO.cheatsEnabled) {
            LevelGame.debugPaused = false;
        }
        loadLevel();
        GameMIDletECKO.progressCurrent = 4;
    }

    /**
     * Loads the tile images of the current world into tileImages. Worlds 0 to 2 select a first
     * image index and count; any other world leaves both at 0.
     */
    private static final void loadMapTiles() {
        int indexFirstImage = 0;
        int numImages = 0;
        int indexFirstPalette = 0;
        switch (LevelGame.worldIndex) {
            case 0: {
                indexFirstImage = 269;
                numImages = 66;
                break;
            }
            case 1: {
                indexFirstImage = 132;
                numImages = 60;
                break;
            }
            case 2: {
                indexFirstImage = 192;
                numImages = 77;
                break;
            }
        }
        System.out.println("Loading map tiles..." + GameMIDletECKO.runtime.freeMemory() + "/" + GameMIDletECKO.runtime.totalMemory());
        LevelGame.tileImages = ResourceLoader.loadImages(LevelGame.tileImages, indexFirstImage, numImages, indexFirstPalette, true);
    }

    /**
     * Loads every frame set sprites use. objectFrames is filled by property type, with slots 12 to
     * 14 left null, so loadLevel keeps the previous type's half sizes for those. Single-image
     * resources are fetched and their variant or packed sources are unloaded as soon as each frame
     * is taken.
     */
    private static final void loadSpriteImages() {
        System.out.println("Loading sprite images..." + GameMIDletECKO.runtime.freeMemory() + "/" + GameMIDletECKO.runtime.totalMemory());
        // These two calls discard their results. The image indices used below all lie in the range
        // 30 to 131 that the first call covers.
        ResourceLoader.loadImages(null, 30, 102, 0, false);
        ResourceLoader.loadObjects(null, 6, 1, 16, false);
        LevelGame.objectFrames = new Image[17][];
        LevelGame.objectFrames[0] = ResourceLoader.loadImages(null, 30, 46, 0, true);
        LevelGame.objectFrames[11] = ResourceLoader.loadImages(null, 78, 2, 0, true);
        LevelGame.objectFrames[3] = ResourceLoader.loadImages(null, 86, 1, 0, true);
        LevelGame.objectFrames[15] = ResourceLoader.loadImages(null, 84, 2, 0, true);
        LevelGame.objectFrames[16] = ResourceLoader.loadImages(null, 81, 3, 0, true);
        LevelGame.objectFrames[5] = ResourceLoader.loadImages(null, 88, 2, 0, true);
        LevelGame.objectFrames[6] = ResourceLoader.loadImages(null, 90, 3, 0, true);
        LevelGame.objectFrames[8] = ResourceLoader.loadImages(null, 93, 4, 0, true);
        LevelGame.objectFrames[10] = ResourceLoader.loadImages(null, 123, 5, 0, true);
        // Frame 0 comes from the packed image 97 and frames 1 to 3 from its variants 14 to 16;
        // each variant resource is unloaded right after use.
        final Image[] spring = new Image[4];
        spring[0] = ResourceLoader.getPackedImage(97);
        for (int i = 2; i >= 0; --i) {
            spring[1 + i] = ResourceLoader.getImage(97, 14 + i);
            ResourceLoader.unload(6, 14 + i);
        }
        ResourceLoader.unload(1, 97);
        LevelGame.objectFrames[9] = spring;
        LevelGame.effectFrames = new Image[5][];
        LevelGame.effectFrames[0] = ResourceLoader.loadImages(null, 98, 1, 0, true);
        LevelGame.effectFrames[1] = ResourceLoader.loadImages(null, 99, 5, 0, true);
        LevelGame.effectFrames[2] = ResourceLoader.loadImages(null, 104, 5, 0, true);
        LevelGame.effectFrames[3] = ResourceLoader.loadImages(null, 109, 4, 0, true);
        LevelGame.effectFrames[4] = ResourceLoader.loadImages(null, 113, 10, 0, true);
        // objectFrames[7] shares effectFrames[0], so loadLevel's half sizes for type-128 records
        // come from the first effect frame.
        LevelGame.objectFrames[7] = LevelGame.effectFrames[0];
        LevelGame.blockFrames = new Image[6][];
        // blockFrames slots 1 to 5 are image 128 under variants 9 to 13; slot 0 is the base
        // variant and gives tileWidth and tileHeight.
        for (int i = 0; i < 5; ++i) {
            LevelGame.blockFrames[i + 1] = ResourceLoader.loadImages(null, 128, 3, 9 + i, false);
            ResourceLoader.unload(1, 9 + i);
        }
        LevelGame.blockFrames[0] = ResourceLoader.loadImages(null, 128, 3, 0, true);
        LevelGame.tileWidth = LevelGame.blockFrames[0][0].getWidth();
        LevelGame.tileHeight = LevelGame.blockFrames[0][0].getHeight();
        final Image[] door = new Image[2];
        door[0] = ResourceLoader.getImage(87, 0);
        door[1] = ResourceLoader.getImage(87, 8);
        ResourceLoader.unload(1, 87);
        ResourceLoader.unload(6, 8);
        LevelGame.objectFrames[1] = door;
        // Each playerFrames row holds two frames of image 76 in one variant (0, 3 or 4), followed
        // by the same two variant-5 frames in slots 2 and 3. The frames are copied out before an
        // array is handed back to loadImages, so the rows keep their references even if that array
        // is refilled.
        LevelGame.playerFrames = new Image[3][4];
        final Image[] playerDrowning = ResourceLoader.loadImages(null, 76, 2, 5, false);
        ResourceLoader.unload(6, 5);
        Image[] playerSwimming = ResourceLoader.loadImages(null, 76, 2, 0, false);
        for (int j = 0; j < 2; ++j) {
            LevelGame.playerFrames[0][j] = playerSwimming[j];
            LevelGame.playerFrames[0][j + 2] = playerDrowning[j];
        }
        final Image[] playerClimbing = ResourceLoader.loadImages(playerSwimming, 76, 2, 3, false);
        ResourceLoader.unload(6, 3);
        for (int j = 0; j < 2; ++j) {
            LevelGame.playerFrames[1][j] = playerClimbing[j];
            LevelGame.playerFrames[1][j + 2] = playerDrowning[j];
        }
        playerSwimming = ResourceLoader.loadImages(playerClimbing, 76, 2, 4, true);
        ResourceLoader.unload(6, 4);
        for (int j = 0; j < 2; ++j) {
            LevelGame.playerFrames[2][j] = playerSwimming[j];
            LevelGame.playerFrames[2][j + 2] = playerDrowning[j];
        }
        LevelGame.objectFrames[2] = LevelGame.playerFrames[0];
        final Image[] chest = new Image[3];
        chest[0] = ResourceLoader.getImage(80, 0);
        chest[1] = ResourceLoader.getImage(80, 7);
        ResourceLoader.unload(6, 7);
        chest[2] = ResourceLoader.getImage(80, 6);
        ResourceLoader.unload(6, 6);
        ResourceLoader.unload(1, 80);
        LevelGame.objectFrames[4] = chest;
        // Icon slot 0 comes from variant 1, slot 1 from variant 2 and slot 2 from variant 0. paint
        // spaces and sizes all icons by slot 0.
        LevelGame.hudIcons = new Image[3];
        LevelGame.hudIcons[0] = ResourceLoader.getImage(131, 1);
        ResourceLoader.unload(6, 1);
        LevelGame.hudIcons[1] = ResourceLoader.getImage(131, 2);
        ResourceLoader.unload(6, 2);
        LevelGame.hudIcons[2] = ResourceLoader.getImage(131, 0);
        ResourceLoader.unload(1, 131);
        LevelGame.hudIconWidth = LevelGame.hudIcons[0].getWidth();
        LevelGame.hudIconHeight = LevelGame.hudIcons[0].getHeight();
    }

    /**
     * Reads the map selected by mapIndex: three header ints (layer count, columns, rows), a
     * counted table of flag shorts, then every layer run-length coded in row-major order. An
     * exception, such as a run that overshoots the layer, is printed and leaves the map partly
     * filled.
     */
    private static final void loadMap() {
        DataInputStream dis = null;
        try {
            System.out.println("Loading map..." + GameMIDletECKO.runtime.freeMemory() + "/" + GameMIDletECKO.runtime.totalMemory());
            final int[] indexMaps = { 6, 7, 8, 9, 10, 11, 12, 13, 14 };
            dis = ResourceLoader.getDataStream(5, indexMaps[LevelGame.mapIndex]);
            // The resource is unloaded right after the stream is obtained; reading continues from
            // the stream.
            ResourceLoader.unload(5, indexMaps[LevelGame.mapIndex]);
            LevelGame.layerCount = dis.readInt();
            LevelGame.mapCols = dis.readInt();
            LevelGame.mapRows = dis.readInt();
            LevelGame.mapPixelWidth = LevelGame.mapCols * 16;
            LevelGame.mapPixelHeight = LevelGame.mapRows * 16;
            LevelGame.tileFlags = new short[dis.readInt()];
            for (int i = 0; i < LevelGame.tileFlags.length; ++i) {
                LevelGame.tileFlags[i] = dis.readShort();
            }
            final int layerSize = LevelGame.mapRows * LevelGame.mapCols;
            LevelGame.tileMap = new short[LevelGame.layerCount][LevelGame.mapRows][LevelGame.mapCols];
            // run-length coded layers: negative bytes hold the repeat count, 7 bits each
            for (int layerIndex = 0; layerIndex < LevelGame.layerCount; ++layerIndex) {
                // A first negative byte sets the repeat count to its low 7 bits, and a second ORs
                // its 7 bits in at bit 7. A non-negative byte is written that many times and
                // resets the count to 1. Example: -125 then 5 writes tile 5 three times; -128,
                // -126, 7 writes tile 7 256 times.
                final short[][] tiles = LevelGame.tileMap[layerIndex];
                int index = 0;
                int multiplicity = 1;
                int count = 0;
                while (index < layerSize) {
                    final byte input = dis.readByte();
                    if (input >= 0) {
                        for (int j = multiplicity - 1; j >= 0; --j, ++index) {
                            tiles[index / LevelGame.mapCols][index % LevelGame.mapCols] = input;
                        }
                        multiplicity = 1;
                        count = 0;
                    }
                    else if (count > 0) {
                        multiplicity |= (input & 0x7F) << 7 * count;
                    }
                    else {
                        multiplicity = (input & 0x7F);
                        ++count;
                    }
                }
            }
            dis.close();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Replaces all objects with those of the current stage. It clears the lists, works out the
     * palette and banner graphics (loading banner cells when stage > 0), then reads the stage
     * record: a stage count, per-type object counts, and each type's records in ascending type
     * order. An exception is printed and leaves the lists partly filled.
     */
    public static final void loadLevel() {
        DataInputStream dis = null;
        try {
            if (LevelGame.enemies != null) {
                for (int i = LevelGame.enemies.length - 1; i >= 0; --i) {
                    LevelGame.enemies[i] = null;
                }
                LevelGame.enemies = null;
            }
            LevelGame.enemyCount = 0;
            if (LevelGame.blocks != null) {
                for (int i = LevelGame.blocks.length - 1; i >= 0; --i) {
                    LevelGame.blocks[i] = null;
                }
                LevelGame.blocks = null;
            }
            LevelGame.blockCount = 0;
            LevelGame.pickupCount = 0;
            for (int i = LevelGame.pickups.length - 1; i >= 0; --i) {
                LevelGame.pickups[i] = null;
            }
            // indexLevels is indexed by levelIndex, and the record for a stage is that entry plus
            // stage. The two palette tables are indexed by 3 * worldIndex + paletteVariant.
            final int[] indexLevels = { 15, 18, 22, 26, 29, 33, 37, 42, 46, 49, 53, 58, 62, 66, 71, 76, 80, 85, 90, 96, 102, 108, 114, 120, 126, 132, 138 };
            final int[] indexFirstPltInWorld = { 22, 25, 28, 32, 33, 36, 40, 43, 46 };
            final int[] nPltsInWorld = { 3, 3, 4, 1, 3, 4, 3, 3, 4 };
            // Same formula as loadHudBanner: world 2, variant 1 gives 335 + 216 + 36 = 587.
            LevelGame.tileGrafIndex = 335 + 3 * LevelGame.worldIndex * 36 + LevelGame.paletteVariant * 36;
            LevelGame.paletteResource = 3 * LevelGame.worldIndex + LevelGame.paletteVariant;
            // Palette choice: with world 1, variant 0, nPltsInWorld is 1, so stageCount is at most
            // 3. At 3, stage s uses 32 + s - 1. If the level lowered stageCount to 2, stage s uses
            // 32 + 1 - 2 + s + 1 = 32 + s. The last stage later overrides this with 0.
            if (nPltsInWorld[LevelGame.paletteResource] + 2 < LevelGame.stageCount) {
                LevelGame.stageCount = nPltsInWorld[LevelGame.paletteResource] + 2;
            }
            if (LevelGame.stageCount < nPltsInWorld[LevelGame.paletteResource] + 2) {
                LevelGame.paletteResource = indexFirstPltInWorld[LevelGame.paletteResource] + nPltsInWorld[LevelGame.paletteResource] - LevelGame.stageCount + LevelGame.stage + 1;
            }
            else {
                LevelGame.paletteResource = indexFirstPltInWorld[LevelGame.paletteResource] + LevelGame.stage - 1;
            }
            if (LevelGame.stage > 0) {
                // Entering stage 1 frees the tile images with no side bits and clears
                // tileGrafLoaded, so the next startLevel reloads the full set.
                if (LevelGame.stage == 1) {
                    System.out.println("Clearing unused background tiles");
                    for (int i = LevelGame.tileImages.length - 1; i >= 0; --i) {
                        if ((LevelGame.tileFlags[i] & 0xF) == 0x0) {
                            LevelGame.tileImages[i] = null;
                        }
                    }
                    LevelGame.tileGrafLoaded = false;
                }
                else if (LevelGame.stage == LevelGame.stageCount - 1) {
                    LevelGame.paletteResource = 0;
                }
                LevelGame.hudTileImages = null;
                System.out.println("Loading graf tiles..." + GameMIDletECKO.runtime.freeMemory() + "/" + GameMIDletECKO.runtime.totalMemory());
                System.out.println("tileIndex=" + LevelGame.tileGrafIndex + ", pltIndex=" + LevelGame.paletteResource);
                LevelGame.hudTileImages = ResourceLoader.loadImages(LevelGame.hudTileImages, LevelGame.tileGrafIndex, 36, LevelGame.paletteResource, true);
                ResourceLoader.unload(6, LevelGame.paletteResource);
            }
            System.out.println("Loading level..." + GameMIDletECKO.runtime.freeMemory() + "/" + GameMIDletECKO.runtime.totalMemory());
            // The stream is opened, then its resource unloaded, as in loadMap.
            dis = ResourceLoader.getDataStream(5, indexLevels[LevelGame.levelIndex] + LevelGame.stage);
            ResourceLoader.unload(5, indexLevels[LevelGame.levelIndex] + LevelGame.stage);
            // The stored stage count can only lower stageCount further.
            final short stageCount = dis.readShort();
            if (stageCount < LevelGame.stageCount) {
                LevelGame.stageCount = stageCount;
            }
            final int nPropertyTypes = dis.readShort();
            final int[] typeCounts = new int[nPropertyTypes];
            for (int j = 0; j < nPropertyTypes; ++j) {
                final short count = dis.readShort();
                // Type j is bit 1 << j. Types 32, 64, 128, 256 and 512 go to enemies; types 2 and
                // 8 to blocks; types 4 and 16 take two block slots each for their companion
                // sprite. The type-1 player is not counted here.
                switch (1 << j) {
                    case 32:
                    case 64:
                    case 256: {
                        LevelGame.enemyCount += count;
                        break;
                    }
                    case 128:
                    case 512: {
                        if (count > 0) {
                            // A positive type-128 or type-512 count sets pendingSpawns; type 512
                            // is read later, so its count wins when both are present.
                            LevelGame.pendingSpawns = count;
                        }
                        LevelGame.enemyCount += count;
                        break;
                    }
                    case 2:
                    case 8: {
                        LevelGame.blockCount += count;
                        break;
                    }
                    case 4:
                    case 16: {
                        LevelGame.blockCount += 2 * count;
                        break;
                    }
                }
                typeCounts[j] = count;
            }
            // One extra block slot holds the player's link sprite.
            ++LevelGame.blockCount;
            LevelGame.enemies = new Sprite[LevelGame.enemyCount];
            LevelGame.blocks = new Sprite[LevelGame.blockCount];
            // The arrays are sized; the counts restart at 0 because addSprite counts the sprites
            // up again as it appends them.
            LevelGame.enemyCount = 0;
            LevelGame.blockCount = 0;
            Sprite headChained = null;
            // chainedEffects maps an index to the head of a circular list of type-128 effect
            // sprites. dataIndices maps an index to the last type-2, -32 or -64 sprite registered
            // under it.
            final Hashtable chainedEffects = new Hashtable();
            final Hashtable dataIndices = new Hashtable();
            Integer index = null;
            int halfWidth = 0;
            int halfHeight = 0;
            final int[] effectHalfWidths = new int[5];
            final int[] effectHalfHeights = new int[5];
            // Half sizes of each effect's first frame, used to recentre type-128 sprites on their
            // own frame set.
            for (int k = 0; k < effectHalfWidths.length; ++k) {
                effectHalfWidths[k] = LevelGame.effectFrames[k][0].getWidth() >> 1;
                effectHalfHeights[k] = LevelGame.effectFrames[k][0].getHeight() >> 1;
            }
            for (int propertyType = 0; propertyType < nPropertyTypes; ++propertyType) {
                System.out.println("Getting sprite images for object " + propertyType + "...");
                // When a type has no frame set, halfWidth and halfHeight keep the previous type's
                // values.
                final Image[] imgs = LevelGame.objectFrames[propertyType];
                if (imgs != null) {
                    halfWidth = imgs[0].getWidth() >> 1;
                    halfHeight = imgs[0].getHeight() >> 1;
                }
                final int bitProperty = 1 << propertyType;
                switch (bitProperty) {
                    // Type 1 uses a 5-pixel half width for its 11-pixel box. If no new player is
                    // read, the existing player's link is re-added, since the block list was just
                    // cleared.
                    case 1: {
                        halfWidth = 5;
                        if (LevelGame.player != null) {
                            addSprite(LevelGame.player.link, 0);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        LevelGame.movingBlocksStart = LevelGame.blockCount;
                        break;
                    }
                    case 4: {
                        LevelGame.fixedBlocksStart = LevelGame.blockCount;
                        break;
                    }
                    case 8: {
                        halfWidth = 17;
                        halfHeight = 17;
                        break;
                    }
                }
                System.out.println("reading " + typeCounts[propertyType] + " objects... " + GameMIDletECKO.runtime.freeMemory() + "/" + GameMIDletECKO.runtime.totalMemory());
                // Records are read in reverse counter order. The loop prints progress, yields and
                // waits out pauses between records.
                for (int j = typeCounts[propertyType] - 1; j >= 0; --j) {
                    if (j % 10 == 0) {
                        System.out.print(j);
                    }
                    else {
                        System.out.print(".");
                    }
                    Thread.yield();
                    GameCanvas.waitWhilePaused();
                    final Sprite sprite = new Sprite(bitProperty);
                    sprite.setFrames(imgs);
                    int[] dataArray = null;
                    switch (bitProperty) {
                        case 1: {
                            // Positions in the file are centres and become top-left corners by
                            // subtracting the half sizes; x 100 with half width 5 gives 95.
                            sprite.prevX = (sprite.x = dis.readShort() - halfWidth);
                            sprite.prevY = (sprite.y = dis.readShort() - halfHeight);
                            sprite.width = 11;
                            sprite.height = 27;
                            if (dis.readShort() != 0) {
                                sprite.flags |= 0x10;
                            }
                            else {
                                sprite.flags &= 0xFFFFFFEF;
                            }
                            LevelGame.player = sprite;
                            // The player's link is a 4x4 sprite that points back to the player,
                            // stored as the first block.
                            final Sprite swimmingEffect = new Sprite(8192);
                            swimmingEffect.height = (swimmingEffect.width = 4);
                            swimmingEffect.link = sprite;
                            LevelGame.player.link = swimmingEffect;
                            LevelGame.playerHealth = 6;
                            addSprite(swimmingEffect, 0);
                            break;
                        }
                        case 2:
                        case 4:
                        case 8: {
                            // A nonzero index clears flags 0x2, 0x4 and 0x8, so resolveCollisions
                            // skips the sprite and paint does not draw it.
                            if (bitProperty == 2) {
                                dataArray = new int[2];
                                dataArray[0] = dis.readShort();
                                index = new Integer(dis.readShort());
                                if (index.intValue() != 0) {
                                    sprite.flags &= 0xFFFFFFFD;
                                    sprite.flags &= 0xFFFFFFFB;
                                    sprite.flags &= 0xFFFFFFF7;
                                    // Hashtable.put returns the sprite previously stored under the
                                    // index, so sprites sharing an index form a chain through
                                    // partner, newest first.
                                    sprite.partner = (Sprite) dataIndices.put(index, sprite);
                                }
                                sprite.param = dataArray[0];
                            }
                            else if (bitProperty == 4) {
                                // A type-4 sprite gets a companion effect sprite, added to blocks
                                // before it and reachable through partner.
                                final Sprite effect = new Sprite(2048);
                                effect.setFrames(LevelGame.objectFrames[11]);
                                effect.link = sprite;
                                addSprite(effect, 0);
                                sprite.partner = effect;
                                dataArray = new int[10];
                                final short numberFrameSet = dis.readShort();
                                dataArray[8] = numberFrameSet;
                                sprite.setFrames(null);
                                sprite.setFrames(LevelGame.playerFrames[numberFrameSet]);
                                dataArray[7] = dis.readShort();
                                // Frame set 0 forces data[7] to 1 whatever the file holds.
                                if (numberFrameSet == 0) {
                                    dataArray[7] = 1;
                                }
                                if (dis.readShort() != 0) {
                                    sprite.flags |= 0x10;
                                }
                                else {
                                    sprite.flags &= 0xFFFFFFEF;
                                }
                            }
                            else if (bitProperty == 8) {
                                dataArray = new int[2];
                                final short numberFrameSet = dis.readShort();
                                dataArray[1] = numberFrameSet;
                                sprite.setFrames(LevelGame.playerFrames[numberFrameSet]);
                                sprite.width = 34;
                                sprite.height = 34;
                            }
                            // Types 2, 4 and 8 share a move flag (0x80) and a list of key
                            // positions with velocities; the sprite starts at the first key
                            // position.
                            if (dis.readShort() != 0) {
                                sprite.flags |= 0x80;
                            }
                            else {
                                sprite.flags &= 0xFFFFFF7F;
                            }
                            // A record with zero key positions throws on dataX[0], which ends the
                            // whole load in the catch below.
                            final short numKeyPositions = dis.readShort();
                            final int[] dataX = new int[numKeyPositions];
                            final int[] dataY = new int[numKeyPositions];
                            final int[] dataVelX = new int[numKeyPositions];
                            final int[] dataVelY = new int[numKeyPositions];
                            for (int j2 = 0; j2 < numKeyPositions; ++j2) {
                                dataX[j2] = dis.readShort() - halfWidth;
                                dataY[j2] = dis.readShort() - halfHeight;
                                dataVelX[j2] = dis.readShort();
                                dataVelY[j2] = dis.readShort();
                            }
                            sprite.pathX = dataX;
                            sprite.pathY = dataY;
                            sprite.pathVelX = dataVelX;
                            sprite.pathVelY = dataVelY;
                            sprite.prevX = (sprite.x = dataX[0]);
                            sprite.prevY = (sprite.y = dataY[0]);
                            sprite.timer = 0;
                            addSprite(sprite, 0);
                            break;
                        }
                        case 16: {
                            // data[0..1] hold the centre, and data[2..3] a copy of it. data[11],
                            // data[4] and data[5] are read in whole units and shifted into 4.12
                            // fixed point.
                            dataArray = new int[14];
                            dataArray[0] = dis.readShort();
                            dataArray[1] = dis.readShort();
                            dataArray[8] = dis.readShort();
                            sprite.param = dataArray[8];
                            dataArray[11] = dis.readShort() << 12;
                            dataArray[4] = dis.readShort() << 12;
                            dataArray[5] = dis.readShort() << 12;
                            // bring the start angle into the positive range (360 in 4.12 fixed point)
                            while (dataArray[4] < 0) {
                                // Both angles shift together, so their difference is kept; -90
                                // becomes 270.
                                dataArray[4] += 1474560;
                                dataArray[5] += 1474560;
                            }
                            dataArray[6] = dis.readShort();
                            dataArray[7] = dis.readShort();
                            dataArray[10] = dis.readShort();
                            if (dataArray[8] == 0) {
                                dataArray[10] = 5;
                            }
                            dataArray[2] = dataArray[0];
                            dataArray[3] = dataArray[1];
                            // The companion type-4096 sprite takes the angle, speed and the same
                            // data array, which the sprite itself also gets through sprite.data
                            // below.
                            final Sprite platformAngler = new Sprite(4096);
                            platformAngler.angle = dataArray[4];
                            platformAngler.speed = dataArray[11];
                            platformAngler.data = dataArray;
                            sprite.x = dataArray[0] - halfWidth;
                            sprite.y = dataArray[1] - halfHeight;
                            sprite.link = platformAngler;
                            platformAngler.partner = sprite;
                            addSprite(sprite, 0);
                            addSprite(platformAngler, 0);
                            break;
                        }
                        case 32: {
                            // Type 32 uses the same index chain as type 2, with the same flags
                            // cleared when the index is nonzero.
                            sprite.prevX = (sprite.x = dis.readShort() - halfWidth);
                            sprite.prevY = (sprite.y = dis.readShort() - halfHeight);
                            index = new Integer(dis.readShort());
                            if (index.intValue() != 0) {
                                sprite.flags &= 0xFFFFFFFD;
                                sprite.flags &= 0xFFFFFFFB;
                                sprite.flags &= 0xFFFFFFF7;
                                sprite.partner = (Sprite) dataIndices.put(index, sprite);
                            }
                            addSprite(sprite, 1);
                            break;
                        }
                        case 64: {
                            // data[0..1] hold the top-left, data[2] the height (also param), and
                            // data[5] the index. data[3] is the centre x minus half the second
                            // frame's width.
                            dataArray = new int[6];
                            dataArray[0] = dis.readShort() - halfWidth;
                            dataArray[1] = dis.readShort() - halfHeight;
                            dataArray[4] = dis.readShort();
                            dataArray[2] = dis.readShort();
                            index = new Integer(dis.readShort());
                            dataArray[5] = index;
                            dataArray[3] = dataArray[0] + halfWidth - (imgs[1].getWidth() >> 1);
                            sprite.prevX = (sprite.x = dataArray[0]);
                            sprite.prevY = (sprite.y = dataArray[1]);
                            sprite.param = (sprite.height = dataArray[2]);
                            if (index.intValue() != 0) {
                                sprite.partner = (Sprite) dataIndices.put(index, sprite);
                            }
                            else {
                                // Without an index the box is 48 wide. When data[4] is 0 it shifts
                                // right by the first frame's width minus 48, aligning its right
                                // edge; a 64-wide frame shifts it 16 pixels.
                                sprite.width = 48;
                                if (dataArray[4] == 0) {
                                    sprite.prevX = (sprite.x = sprite.x + imgs[0].getWidth() - 48);
                                }
                            }
                            addSprite(sprite, 1);
                            break;
                        }
                        case 128: {
                            // Only stage 0 adds to totalEnemies.
                            if (LevelGame.stage == 0) {
                                ++LevelGame.totalEnemies;
                            }
                            dataArray = new int[8];
                            sprite.prevX = (sprite.x = dis.readShort() - halfWidth);
                            sprite.prevY = (sprite.y = dis.readShort() - halfHeight);
                            final short effectIndex = dis.readShort();
                            index = new Integer(dis.readShort());
                            if (indexLevels[LevelGame.levelIndex] == 53 && LevelGame.stage == 0 && index.intValue() == 10 && sprite.prevY > 1000) {
                                index = new Integer(20);
                            }
                            final short effectOrderIndex = dis.readShort();
                            dataArray[5] = dis.readUnsignedShort();
                            // Looks up a sprite registered by a type-2, -32 or -64 record. Those
                            // types have lower type numbers and are therefore read first; an
                            // unused index gives null.
                            sprite.partner = (Sprite) dataIndices.get(new Integer(dis.readShort()));
                            dataArray[4] = dis.readShort();
                            dataArray[0] = dis.readShort();
                            dataArray[1] = dis.readShort();
                            dataArray[2] = dis.readShort();
                            dataArray[3] = dis.readShort();
                            dataArray[6] = effectIndex;
                            dataArray[7] = effectOrderIndex;
                            sprite.setFrames(null);
                            sprite.setFrames(LevelGame.effectFrames[effectIndex]);
                            // Re-centres the sprite on its effect frame: half width 8 with an
                            // effect half width 12 moves it 4 pixels left.
                            sprite.prevX = (sprite.x = sprite.x + halfWidth - effectHalfWidths[effectIndex]);
                            sprite.prevY = (sprite.y = sprite.y + halfHeight - effectHalfHeights[effectIndex]);
                            if (effectIndex == 1 || effectIndex == 2 || effectIndex == 4) {
                                // insert into the circular chain of this index, ordered by data[7]
                                headChained = (Sprite) chainedEffects.get(index);
                                // Inserts into the circular list ordered by data[7]. With a list
                                // 2→5, a 3 goes between them; a 7 follows 5 and points back to 2;
                                // a 1 is linked from the tail, points to 2 and becomes the new
                                // head stored in chainedEffects.
                                if (headChained != null) {
                                    Sprite current = headChained;
                                    Sprite lastChained = null;
                                    for (; effectOrderIndex > current.data[7]; current = current.link) {
                                        if (current.link == headChained) {
                                            current.link = sprite;
                                            sprite.link = headChained;
                                            current = null;
                                            break;
                                        }
                                        lastChained = current;
                                    }
                                    if (current != null) {
                                        if (lastChained == null) {
                                            sprite.link = headChained;
                                            Sprite tail;
                                            for (tail = headChained; tail.link != headChained; tail = tail.link) {}
                                            tail.link = sprite;
                                            chainedEffects.put(index, sprite);
                                        }
                                        else {
                                            lastChained.link = sprite;
                                            sprite.link = current;
                                        }
                                    }
                                }
                                else {
                                    chainedEffects.put(index, sprite);
                                    sprite.link = sprite;
                                }
                            }
                            addSprite(sprite, 1);
                            break;
                        }
                        case 256: {
                            sprite.prevX = (sprite.x = dis.readShort() - halfWidth);
                            sprite.prevY = (sprite.y = dis.readShort() - halfHeight);
                            dataArray = new int[1];
                            dataArray[0] = dis.readShort();
                            addSprite(sprite, 1);
                            break;
                        }
                        case 512: {
                            // data keeps the starting top-left position.
                            sprite.prevX = (sprite.x = dis.readShort() - halfWidth);
                            sprite.prevY = (sprite.y = dis.readShort() - halfHeight);
                            dataArray = new int[2];
                            dataArray[0] = sprite.x;
                            dataArray[1] = sprite.y;
                            addSprite(sprite, 1);
                            break;
                        }
                    }
                    // Type 1 records leave data null; type 16 stores the array it shares with its
                    // companion.
                    sprite.data = dataArray;
                }
                System.out.println();
            }
            dis.close();
            System.out.println("Loading done." + GameMIDletECKO.runtime.freeMemory() + "/" + GameMIDletECKO.runtime.totalMemory());
        }
        catch (Exception exc) {
            exc.printStackTrace();
            System.out.println("Ex in Game.loadLayer(): " + exc);
        }
    }
}
