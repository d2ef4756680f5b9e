/*
 * Plays one sound at a time through the Mobile Media API, naming each sound by a packed int whose
 * high bits are the resource type and whose low 16 bits are the index. playSound stops the current
 * player, builds a new one from ResourceLoader's stream for that entry with a MIME type chosen by
 * type, and starts it. The single listener instance closes players when they stop, end or fail,
 * and a static switch turns playing off.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{
    /**
     * The one listener that is added to every player.
     */
    private static SoundPlayer instance = new SoundPlayer();
    
    private static boolean enabled = true;
    
    public static final void setEnabled(boolean enable) {
        enabled = enable;
    }
    
    public static final boolean isEnabled() {
        return enabled;
    }

    /**
     * The player last started; stopPlayer releases it before the next sound is created.
     */
    private static Player currentPlayer;

    private SoundPlayer()
    {
        instance = this;
    }
    
    private static final int getSoundIndex(int index)
    {
        return index & 65535;
    }

    private static final int getSoundType(int index)
    {
        // An arithmetic shift, so 0x00020003 gives type 2 and, through getSoundIndex, index 3.
        return index >> 16;
    }

    /**
     * Matches the extensions table: type 2 is .mid, 9 is .mp3 and 10 is .wav; other types get an
     * empty string.
     */
    private static final String getMimeType(int i)
    {
        switch(i)
        {
            case 2:
                return "audio/midi";
            case 9:
                return "audio/mpeg";
            case 10:
                return "audio/x-wav";
            default:
                return "";
        }
    }

    /**
     * Returns null, after logging, when creating the stream or the player fails.
     */
    private static final Player createPlayer(int type, int index)
    {
        System.out.println("createPlayer(" + type + "," + index + ")");
        Player newPlayer = null;
        try
        {
            InputStream stream = ResourceLoader.getInputStream(type, index);

            newPlayer = Manager.createPlayer(stream, getMimeType(type));
            newPlayer.addPlayerListener(instance);
        }
        catch(Exception e)
        {
            GameCanvas.debugPrint("Ex in createPlayer: " + e.toString(), true);
            e.printStackTrace();
            newPlayer = null;
        }
        return newPlayer;
    }

    public static final void play(int index)
    {
        playSound(index, 0);
    }

    /**
     * Synchronized on the class, so calls run one at a time. -1 means no sound, and a repeat of 0
     * keeps the player's default loop count. On failure the canvas is flagged to restart with this
     * sound and the player is closed.
     */
    public static final synchronized void playSound(int packed, int repeat)
    {
        if (!enabled) {
            return;
        }
        
        if(packed == -1)
        {
            return;
        }

        stopPlayer();

        int idx = getSoundIndex(packed);
        int type = getSoundType(packed);

        Player p = createPlayer(type, idx);
        try
        {
            if(p != null)
            {
                if(repeat != 0)
                {
                    p.setLoopCount(repeat);
                }

                p.prefetch();
                p.start();

                currentPlayer = p;
            }
        }
        catch(Exception e)
        {
            GameCanvas.debugPrint("Exception thrown in sound:", true);
            GameCanvas.restartGame = true;
            GameCanvas.restartSound = packed;

            GameCanvas.debugPrint("Ex in play: " + e.toString(), true);
            System.err.println("Error " + e + " while playing sound.");
            e.printStackTrace();
            p.close();
            currentPlayer = null;
        }
    }

    /**
     * Only stop, end-of-media and error events close the player that sent them and clear
     * currentPlayer; other events are ignored.
     */
    public final void playerUpdate(Player p, String s, Object obj)
    {
	    if((s != "stopped") && (s != "stoppedAtTime") && (s != "endOfMedia") && (s != "error")) {
			return;
		}
		else {
			if(currentPlayer != null) {
				currentPlayer = null;
            }
			try {
                p.close();
            }
			catch(Exception ex) {
				GameCanvas.debugPrint("Ex in playerUpdate: " + ex.toString(), true);
				ex.printStackTrace();
            }
			return;
        }
    }

    /**
     * Drops the cached bytes of the sound's entry and always returns true.
     */
    public static final boolean releaseSound(int packed)
    {
        int idx = getSoundIndex(packed);
        int type = getSoundType(packed);
        ResourceLoader.unload(type, idx);

        return true;
    }

    /**
     * The listener is removed first so that this stop does not also reach playerUpdate;
     * currentPlayer is cleared even when releasing throws.
     */
    public static final void stopPlayer()
    {
        if(currentPlayer != null)
        {
            try {
                currentPlayer.removePlayerListener(instance);
                currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer.close();
                currentPlayer = null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            currentPlayer = null;
        }
    }
}
