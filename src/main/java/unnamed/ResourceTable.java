package unnamed;

/**
 * The resource table that ResourceLoader.init reads: how many resources each type has (the type
 * indexes ResourceLoader.extensions) and one flag byte per resource, in type order. Every resource
 * the game asks for lies in a pack (0x40) that /1.rpk indexes; the images the game shades with a
 * palette keep their raw bytes (0x20), and the sounds are loaded at start (0x4). The rest are 0.
 */
public final class ResourceTable
{
    public static final int[] counts = new int[] {
        0, 659, 9, 0, 0, 144, 50, 0, 0, 2
    };

    public static final byte[] flags = new byte[864];

    static
    {
        // sprite frames 30..131, the three worlds' map tiles 132..334, HUD tiles 335..658
        set(1, 30, 629, 0x40);
        // shaded: player frame sets, chest, door, spring, block frames and HUD icon, HUD tiles
        set(1, 76, 2, 0x60);
        set(1, 80, 1, 0x60);
        set(1, 87, 1, 0x60);
        set(1, 97, 1, 0x60);
        set(1, 128, 4, 0x60);
        set(1, 335, 324, 0x60);
        // sounds
        set(2, 2, 7, 0x44);
        set(9, 1, 1, 0x44);
        // maps 6..14 and the stage files of the 27 levels
        set(5, 6, 138, 0x40);
        // palettes
        set(6, 1, 49, 0x40);
    }

    private static final void set(int type, int first, int count, int flag)
    {
        int base = 0;
        for (int t = 1; t < type; ++t) {
            base += counts[t];
        }
        for (int i = first + count - 1; i >= first; --i) {
            flags[base + i] = (byte) flag;
        }
    }
}
