package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An object of a level, built by LevelGame.loadLevel. The type is one bit: 1 the player, 2 a
 * moving block that stops the player, 4 a walker carrying its 2048 effect, 8 a moving hazard, 16
 * a swinging hazard riding its 4096 angler, 32 a crate that stops the player, 64 a ladder, 128 an
 * object whose taking reveals part of the map (stage 0) or of the banner (later stages), 256 a
 * sign handing its hint to the player, 512 an object the first stage collects and 8192 the marker
 * LevelGame keeps above the player. Touching 4, 8, 2048 and 4096 costs the player health.
 * 
 * Flags: 0x2 present and 0x4 touchable (the sweeps need both; an id clears them until a 128 names
 * it), 0x8 in view, 0x10 facing left, 0x20 touching a ladder, 0x40 the player's facing before its
 * last step, 0x80 a path that starts again after its last key.
 */
public final class Sprite
{
    /* the player's moves, in pixels per second and per second squared */
    private static final int WALK = 80, CLIMB = 60, JUMP = 300, GRAVITY = 900;

    public int x, y, prevX, prevY, width, height;
    public int type, flags, param, angle, speed, timer, startTime, lastTime;
    /**
     * The player: 0 on the ground, 1 rising, 2 falling, 3 climbing. A path mover: the key it left
     * last.
     */
    public int moveState;
    public int[] data;
    public int[] pathX, pathY, pathVelX, pathVelY;
    public Sprite partner, link;

    private Image[] frames;
    private int frame;

    public Sprite(int type)
    {
        this.type = type;
        flags = 0x6;
    }

    /**
     * The size follows the first frame; LevelGame sets it afterwards where it differs.
     */
    public final void setFrames(Image[] frames)
    {
        this.frames = frames;
        frame = 0;
        if (frames != null) {
            width = frames[0].getWidth();
            height = frames[0].getHeight();
        }
    }

    public final void step(int actions, int gameTime, int timeStep)
    {
        prevX = x;
        prevY = y;
        switch (type) {
        case 1:
            stepPlayer(actions, timeStep);
            break;
        case 2:
        case 4:
        case 8:
            stepPath(timeStep);
            break;
        case 16:
            // blocks step from the last, so the angler added after it has already moved
            x = link.x;
            y = link.y;
            break;
        case 2048:
            x = link.x + (link.width - width >> 1);
            y = link.y - height;
            break;
        case 4096:
            swing(timeStep);
            break;
        }
    }

    private final void stepPlayer(int actions, int timeStep)
    {
        flags = flags & ~0x40 | (flags & 0x10) << 2;
        boolean ladder = (flags & 0x20) != 0;
        flags &= ~0x20;
        boolean up = (actions & 1 << Canvas.UP) != 0;
        boolean down = (actions & 1 << Canvas.DOWN) != 0;
        boolean fire = (actions & 1 << Canvas.FIRE) != 0;

        int dir = (actions & 1 << Canvas.LEFT) != 0 ? -1 : (actions & 1 << Canvas.RIGHT) != 0 ? 1 : 0;
        if (dir < 0) {
            flags |= 0x10;
        } else if (dir > 0) {
            flags &= ~0x10;
        }
        x += dir * WALK * timeStep / 1000;

        if (ladder && (up || down)) {
            moveState = 3;
        } else if (moveState == 3 && !ladder) {
            moveState = 2;
        }
        if (moveState == 3 && !fire) {
            speed = up ? -CLIMB : down ? CLIMB : 0;
        } else {
            if ((moveState == 0 || moveState == 3) && (up || fire)) {
                speed = -JUMP;
            }
            speed += GRAVITY * timeStep / 1000;
            // a floor met in this tick sets 0 again through hitTile or collide
            moveState = speed < 0 ? 1 : 2;
        }
        y += speed * timeStep / 1000;
    }

    /**
     * Heads for the next key at the speeds given for the key it left, each axis stopping on the
     * key's coordinate.
     */
    private final void stepPath(int timeStep)
    {
        int next = moveState + 1;
        if (next == pathX.length) {
            if ((flags & 0x80) == 0) {
                return;
            }
            next = 0;
        }
        x = approach(x, pathX[next], pathVelX[moveState], timeStep);
        y = approach(y, pathY[next], pathVelY[moveState], timeStep);
        if (x == pathX[next] && y == pathY[next]) {
            moveState = next;
        }
    }

    private static final int approach(int from, int to, int velocity, int timeStep)
    {
        int d = Math.abs(velocity) * timeStep / 1000;
        return from < to ? Math.min(from + d, to) : Math.max(from - d, to);
    }

    /**
     * The angler swings its angle (4.12 fixed point degrees) between data[4] and data[5] at speed
     * per second, and holds its partner's box at data[6] from the centre data[0], data[1].
     */
    private final void swing(int timeStep)
    {
        if (width == 0) {
            width = partner.width;
            height = partner.height;
            place();
            prevX = x;
            prevY = y;
        }
        int hi = Math.max(data[4], data[5]);
        int lo = Math.min(data[4], data[5]);
        angle += speed * timeStep / 1000;
        if (angle >= hi) {
            angle = hi;
            speed = -Math.abs(speed);
        } else if (angle <= lo) {
            angle = lo;
            speed = Math.abs(speed);
        }
        place();
    }

    private final void place()
    {
        double a = Math.toRadians(angle / 4096.0);
        x = data[0] + (int) (data[6] * Math.cos(a)) - (width >> 1);
        y = data[1] + (int) (data[6] * Math.sin(a)) - (height >> 1);
    }

    /**
     * Animates the frames and keeps flag 0x8 while the object is present and in view, marking its
     * area dirty in map coordinates. Returns no result bits of its own.
     */
    public final int update(int gameTime, int timeStep, int cameraX, int cameraY,
            int screenWidth, int screenHeight)
    {
        if (frames != null) {
            frame = (gameTime - startTime) / 150 % frames.length;
        }
        if ((flags & 0x2) != 0 && x < cameraX + screenWidth && x + width > cameraX
                && y < cameraY + screenHeight && y + height > cameraY) {
            flags |= 0x8;
            GameCanvas.markDirty(Math.min(x, prevX), Math.min(y, prevY),
                    width + Math.abs(x - prevX), height + Math.abs(y - prevY));
        } else {
            flags &= ~0x8;
        }
        return 0;
    }

    /**
     * A contact found by LevelGame's sweeps, side as seen from this sprite and (x, y) where this
     * sprite was at the contact. Returns whether the contact stops the move.
     */
    public final boolean collide(Sprite other, int side, int x, int y, int gameTime)
    {
        switch (type) {
        case 1:
            if (other.type == 64) {
                flags |= 0x20;
                if (moveState == 3) {
                    // a climb ends at the ladder's top, its last row still on the ladder
                    this.y = Math.max(this.y, other.y + 1 - height);
                }
            } else if ((other.type & 0x22) != 0) {
                switch (side) {
                case 3:
                    // standing on it, and carried along
                    this.y = other.y - height;
                    this.x += other.x - other.prevX;
                    speed = 0;
                    moveState = 0;
                    return true;
                case 12:
                    this.y = other.y + other.height;
                    speed = 0;
                    return true;
                case 5:
                    this.x = other.x - width;
                    return true;
                case 10:
                    this.x = other.x + other.width;
                    return true;
                }
            } else if ((other.type & 0x1980C) != 0) {
                LevelGame.drainHealth();
                LevelGame.setHudIconIndex(1);
            }
            return false;
        case 4:
        case 16:
            // blocked by blocks and walkers; a swing turns back
            if ((other.type & 0x6) == 0) {
                return false;
            }
            if (type == 16) {
                link.speed = -link.speed;
            }
            this.x = x;
            this.y = y;
            return true;
        case 128:
        case 512:
            if (other.type == 1) {
                take();
            }
            return false;
        case 256:
            if (other.type == 1) {
                other.partner = this;
                flags &= ~0x4;
            }
            return false;
        }
        return false;
    }

    /**
     * At stage 0 the 512s are what the stage counts (loadLevel keeps the last non-zero count), so
     * a 128 counts from stage 1 on. A 128 reveals its area, shows its partners and takes the rest
     * of its ring.
     */
    private final void take()
    {
        if ((flags & 0x4) == 0) {
            return;
        }
        flags &= ~0xE;
        GameCanvas.markDirty(x, y, width, height);
        if (type == 512 || LevelGame.stage > 0) {
            --LevelGame.pendingSpawns;
        }
        if (type == 128) {
            LevelGame.revealTiles(data[0], data[1], data[2], data[3]);
            for (Sprite p = partner; p != null; p = p.partner) {
                p.flags |= 0x6;
            }
            if (link != null) {
                link.take();
            }
        }
    }

    /**
     * The player's move met a wall (5, 10), a floor (3) or a ceiling (12) of the collision layer
     * at (x, y); any other side is a slope's corner, where it stops.
     */
    public final void hitTile(int side, int x, int y)
    {
        if (side == 5 || side == 10) {
            this.x = x;
            return;
        }
        if (side != 3 && side != 12) {
            this.x = x;
        }
        this.y = y;
        speed = 0;
        if (side == 3) {
            moveState = 0;
        }
    }

    public final void paint(Graphics g, int clipX, int clipY, int clipW, int clipH)
    {
        if (frames == null || x >= clipX + clipW || x + width <= clipX || y >= clipY + clipH
                || y + height <= clipY) {
            return;
        }
        if (type == 64) {
            // the top where it was read, the rest of the height in rungs
            g.drawImage(frames[0], data[0], y, 20);
            for (int ry = y + frames[0].getHeight(); ry < y + height; ry += frames[1].getHeight()) {
                g.drawImage(frames[1], data[3], ry, 20);
            }
            return;
        }
        // transform 2 mirrors the frame for the left facing
        Image image = frames[frame];
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), (flags & 0x10) != 0 ? 2 : 0,
                x + (width - image.getWidth() >> 1), y + height - image.getHeight(), 20);
    }
}
