package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The program's screens: the loading screen, the menu, the level and the level's pause menu. The
 * menus show a text instead of their items for help, about, a level's hint and the end of the
 * player's health.
 */
public final class Screen
{
    public static Screen startScreen, pause, level, levelPause;

    public Command cmdSoftKeyLeft, cmdSoftKeyRight;

    /* menu modes */
    private static final int LIST = 0, TEXT = 1, OVER = 2;
    /* menu actions */
    private static final int NEW = 0, CONTINUE = 1, SOUND = 2, HELP = 3, ABOUT = 4, EXIT = 5,
            RESUME = 6, MENU = 7;

    private static final int LEVELS = 27;

    /** The retry count the level gets once its loading is done. */
    private static int retries;

    /** Set when a level was left: released, and the next one loaded, on the next frame. */
    private static boolean release, loading;

    private int[] actions;
    private int selected;
    private int mode;
    private String text;
    /** Where the loading screen leads once its task is done. */
    private Screen next;

    private Screen(int[] actions)
    {
        this.actions = actions;
    }

    public static final void initScreens()
    {
        startScreen = new Screen(null);
        pause = new Screen(new int[] { NEW, CONTINUE, SOUND, HELP, ABOUT, EXIT });
        level = new Screen(null);
        levelPause = new Screen(new int[] { RESUME, SOUND, MENU });

        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameCanvas.font = font;
        GameCanvas.softKeyHeight = (short) (font.getHeight() + 2);
    }

    /**
     * Called at the end of task 1, once the commands exist: the loading screen then leads on to
     * the menu.
     */
    public static final void start()
    {
        level.cmdSoftKeyRight = GameCanvas.cmdBack;
        pause.reset();
        levelPause.reset();
        startScreen.next = pause;
    }

    public final void reset()
    {
        selected = 0;
        show(LIST, null, GameCanvas.cmdStart, this == pause ? GameCanvas.cmdSettings : GameCanvas.cmdBack);
    }

    private final void setKeys(Command left, Command right)
    {
        if (GameCanvas.current == this) {
            GameCanvas.instance.removeCommand(cmdSoftKeyLeft);
            GameCanvas.instance.removeCommand(cmdSoftKeyRight);
            GameCanvas.instance.addCommand(left);
            GameCanvas.instance.addCommand(right);
        }
        cmdSoftKeyLeft = left;
        cmdSoftKeyRight = right;
    }

    private final Screen show(int newMode, String str, Command left, Command right)
    {
        mode = newMode;
        text = str;
        setKeys(left, right);
        GameCanvas.markAllDirty();
        return this;
    }

    /**
     * A level left for the menu or for the next one is released on the next frame, when the
     * canvas has painted this screen and no paint of the level is left, and only then is the next
     * one loaded.
     */
    public final void onEnter(Screen previous)
    {
        release = previous == level && this != levelPause || previous == levelPause && this == pause;
        loading = this == startScreen && next == level;
        if (this == level && previous == startScreen) {
            LevelGame.retryCount = retries;
        }
    }

    public final Screen update(int elapsedMs, int queuedKey, int keyState)
    {
        if (release) {
            release = false;
            LevelGame.releaseResources();
        }
        Command command = GameCanvas.commandFor(queuedKey, this);
        if (this == startScreen) {
            if (loading) {
                loading = false;
                GameMIDletECKO.startTask(2);
            }
            GameCanvas.markAllDirty();
            return GameMIDletECKO.task == 0 ? next : null;
        }
        if (this == level) {
            if (command != null) {
                levelPause.reset();
                return levelPause;
            }
            int result = LevelGame.update(keyState, elapsedMs);
            if ((result & 0x8) != 0) {
                return levelPause.show(TEXT, StringTable.hints[result >>> 16], null, GameCanvas.cmdBack);
            }
            if ((result & 0x6) == 0x6) {
                return finishLevel();
            }
            if ((result & 0x6) == 0x2) {
                return levelPause.show(OVER, StringTable.strings[121], GameCanvas.cmdRetry, GameCanvas.cmdBack);
            }
            return this;
        }
        if (queuedKey == 0) {
            return null;
        }
        if (mode == TEXT) {
            if (this == pause) {
                reset();
                return this;
            }
            return level;
        }
        if (mode == OVER) {
            if (command == GameCanvas.cmdRetry) {
                retries = LevelGame.retryCount + 1;
                return load();
            }
            return command == GameCanvas.cmdBack ? toMenu() : this;
        }
        if (command == GameCanvas.cmdSettings) {
            return choose(EXIT);
        } else if (command == GameCanvas.cmdBack) {
            return level;
        } else if (queuedKey == Canvas.UP || queuedKey == Canvas.DOWN) {
            selected = (selected + (queuedKey == Canvas.UP ? actions.length - 1 : 1)) % actions.length;
            GameCanvas.markAllDirty();
        } else if (queuedKey == Canvas.FIRE || command == GameCanvas.cmdStart) {
            return choose(actions[selected]);
        }
        return this;
    }

    private final Screen choose(int action)
    {
        switch (action) {
        case NEW:
            RecordStorage.resetStore(1);
            RecordStorage.resetStore(2);
            return play(0);
        case CONTINUE:
            return play(RecordStorage.readIntField(1, 0, 0));
        case SOUND:
            boolean on = !SoundPlayer.isEnabled();
            SoundPlayer.setEnabled(on);
            RecordStorage.writeIntField(0, 0, 0, on ? 1 : 0);
            if (!on) {
                SoundPlayer.stopPlayer();
            }
            GameCanvas.markAllDirty();
            return this;
        case HELP:
            return show(TEXT, StringTable.strings[117], null, GameCanvas.cmdBack);
        case ABOUT:
            return show(TEXT, StringTable.strings[105], null, GameCanvas.cmdBack);
        case EXIT:
            GameMIDletECKO.quit();
            return this;
        case RESUME:
            return level;
        default:
            return toMenu();
        }
    }

    /**
     * Level n plays world n / 9, map n % 9 and palette n % 3.
     */
    private static final Screen play(int n)
    {
        LevelGame.setStage(n, n / 9, n % 9, n % 3);
        retries = 0;
        return load();
    }

    private static final Screen load()
    {
        startScreen.next = level;
        return startScreen;
    }

    private static final Screen toMenu()
    {
        pause.reset();
        return pause;
    }

    /**
     * Marks the level done in store 2, keeps the next one in store 1 and plays it; after the last
     * level the menu follows.
     */
    private static final Screen finishLevel()
    {
        int n = LevelGame.levelIndex;
        byte[] done = RecordStorage.readField(2, 0, 0);
        done[n] = 1;
        RecordStorage.writeField(2, 0, 0, done);
        if (n + 1 == LEVELS) {
            return toMenu();
        }
        RecordStorage.writeIntField(1, 0, 0, n + 1);
        return play(n + 1);
    }

    public final void render(Graphics g)
    {
        Font font = GameCanvas.font;
        int w = GameCanvas.width;
        int h = GameCanvas.height;
        // a level is painted by GameCanvas through LevelGame.paint; its pause menu shows over it
        if (this == levelPause) {
            LevelGame.paint(g, 0, 0, w, h);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
        }
        if (this == startScreen) {
            if (GameMIDletECKO.text != null) {
                drawText(font, g, 0xffffff, GameMIDletECKO.text, w >> 1, (h >> 1) - 4,
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
            g.setColor(0xffffff);
            g.drawRect(10, (h >> 1) + 4, w - 21, 8);
            if (GameMIDletECKO.progressTotal > 0) {
                g.fillRect(10, (h >> 1) + 4,
                        (w - 20) * GameMIDletECKO.progressCurrent / GameMIDletECKO.progressTotal, 8);
            }
            return;
        }
        g.setColor(0);
        g.fillRect(4, 4, w - 8, h - GameCanvas.softKeyHeight - 8);
        int lineHeight = font.getHeight() + 2;
        int y = lineHeight;
        if (mode != LIST) {
            // the text in lines that fit the width, broken at spaces
            String str = text != null ? text : "";
            while (str.length() > 0) {
                int end = str.length();
                while (font.stringWidth(str.substring(0, end)) > w - 16 && str.lastIndexOf(' ', end - 1) > 0) {
                    end = str.lastIndexOf(' ', end - 1);
                }
                drawText(font, g, 0xffffff, str.substring(0, end), 8, y, Graphics.TOP | Graphics.LEFT);
                str = str.substring(end).trim();
                y += lineHeight;
            }
            return;
        }
        y = (h - actions.length * lineHeight) >> 1;
        for (int i = 0; i < actions.length; ++i) {
            drawText(font, g, i == selected ? 0xffff00 : 0xffffff, item(i), w >> 1, y,
                    Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
        }
    }

    /**
     * The sound item shows the one of its two texts that names the current setting.
     */
    private final String item(int i)
    {
        boolean on = SoundPlayer.isEnabled();
        if (this == pause) {
            return StringTable.labels[i < 2 ? i : i == 2 ? (on ? 2 : 3) : i + 1];
        }
        return StringTable.messages[i == 0 ? 0 : i == 1 ? (on ? 2 : 1) : 3];
    }

    public static final int textWidth(Font font, String str)
    {
        return font.stringWidth(str);
    }

    public static final void drawText(Font font, Graphics g, int colour, String str, int x, int y,
            int anchor)
    {
        g.setFont(font);
        g.setColor(colour);
        g.drawString(str, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
