/*
 * Loads and caches game resources addressed by a type and an index, either from stand-alone
 * resource files or from pack files described by an index table. init must run first: it builds a
 * cache array per type and the offsets into one shared flag byte array, where each entry's byte
 * selects its source and records whether it is cached. getImage, getBytes and getInputStream load
 * on demand through loadResource, which reads a file or hands off to loadFromRpk. The batch
 * loaders and loadAll keep one pack stream open across entries and close it at the end. A pause
 * flag, checked between entries, lets another thread hold loading.
 */
package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class ResourceLoader
{
  /**
   * Indexed by resource type, giving the suffix of a stand-alone file named "/<index><suffix>";
   * for example, type 1 entry 7 is read from "/7.png".
   */
  public static final String[] extensions = new String[] {
    null, ".png", ".mid", null, null, ".dat", ".plt", ".gtf", ".mmf", ".mp3", ".wav", ".qcp", ".ott"
  };

  /**
   * Cache indexed as [type][index]: it holds an Image for decoded type 1 entries and a byte array
   * for other loaded entries; a null slot means not loaded.
   */
  private static Object[][] resources;

  private static int[] counts;

  /**
   * One byte per entry, at baseIndex[type] + index. Bit 0x2 selects a stand-alone file and 0x40 a
   * pack, 0x8 marks the entry as cached, 0x20 keeps raw bytes even for images, and 0x4 selects the
   * entry for loadAll.
   */
  private static byte[] flags;

  /**
   * Pack index filled lazily by loadRpkIndex: for each type, the byte offsets and the pack number
   * holding each entry.
   */
  private static int[][] offsets = null;
  private static byte[][] rpkIds = null;
  /**
   * The pack stream kept open between reads. lastRpk names its pack and rpkPos counts the bytes
   * already consumed, because the stream can only move forward.
   */
  private static InputStream rpkStream;
  private static DataInputStream rpkData;
  private static int lastRpk = 2;

  private static int rpkPos = 0;
  /**
   * While true, loadFromRpk leaves the pack open after a read; closeStream clears it.
   */
  private static boolean streaming = true;
  /**
   * Start of each type's block in flags; slot 0 holds the total entry count, which is used as the
   * progress total.
   */
  private static int[] baseIndex;
  private static int progress = 0;
  /**
   * Guards paused, which setPaused writes from another thread and waitWhilePaused polls.
   */
  private static Object lock = new Object();

  private static boolean paused = false;
  private static GameMIDletECKO midlet;
  /**
   * Class whose getResourceAsStream opens every resource path.
   */
  private static Class resourceClass;

  /**
   * Example: counts {0,3,2,4} give baseIndex[1]=0, [2]=3, [3]=5 and baseIndex[0]=9; counts[0] is
   * never counted, and types with no entries get no cache array.
   */
  public static final void init(GameMIDletECKO gameMidlet, GameConfig config)
  {
    midlet = gameMidlet;
    resourceClass = gameMidlet.getClass();

    counts = ResourceTable.counts;
    flags = ResourceTable.flags;

    int i = counts.length;
    int j = 0;
    resources = new Object[i][];

    baseIndex = new int[i];
    for (int k = 1; k < i; ++k)
    {
      int count;
      if ((count = counts[k]) > 0)
      {
        resources[k] = new Object[count];
      }
      baseIndex[k] = j;
      j += count;
    }
    baseIndex[0] = j;
  }

  /**
   * Preloads entries whose flag has 0x4 and a source bit, in type order; base tracks the same flat
   * offset as baseIndex[type]. Entries with flag 0 or already cached advance progress silently,
   * and every other entry reports progress against baseIndex[0]. Always returns 0; the finally
   * closes any pack left open, even when an exception escapes.
   */
  private static final int loadAll()
    throws IOException, RecordStoreException
  {
    midlet.loadText(1);

    try
    {
      int base = 0;

      int typeCount = counts.length;
      for (int type = 1; type < typeCount; ++type)
      {
        int count;
        if ((count = counts[type]) < 1) {
          continue;
        }
        for (int index = 0; index < count; ++index)
        {
          waitWhilePaused();
          int flag;
          if (((flag = flags[(base + index)]) == 0) || ((flag & 0x8) != 0))
          {
            ++progress;
          }
          else {
            if ((flag & 0x4) != 0) {
              if ((flag & 0x2) != 0)
              {
                loadResource(type, index);
              }
              else if ((flag & 0x40) != 0)
              {
                loadFromRpk(type, index);
              }
            }
            midlet.setProgress(++progress, baseIndex[0]);
            Thread.yield();
          }
        }
        base += count;
      }
    }
    finally
    {
      closeStream(null);
    }

    return 0;
  }

  /**
   * Polls every 100 ms and holds the lock only to read the flag, so the sleep never blocks
   * setPaused.
   */
  private static final void waitWhilePaused()
  {
    while (true)
    {
      synchronized (lock)
      {
        if (!paused)
          return;
      }
      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException ignored)
      {
      }
    }
  }

  /**
   * Close errors are ignored. Clearing streaming makes later single loads close the pack after
   * each read.
   */
  private static final void closeStream(OutputStream stream) {
    try {
      if (rpkStream != null)
        rpkStream.close(); 
    }
    catch (Exception ignored) {  }
    rpkStream = null;
    rpkData = null;

    streaming = false;
  }

  /**
   * The pack stays open across the batch and is closed after it. With unloadAfter, the returned
   * array keeps the bytes but the cache drops them.
   */
  public static final Object[] loadObjects(Object[] objects, int type, int start, int count, boolean unloadAfter)
  {
    if (objects == null) {
      objects = new Object[count];
    }
    // Keeps the pack open between entries, so consecutive entries in one pack are read with
    // forward skips instead of reopening the pack each time.
    streaming = true;

    for (int i = 0; i < count; ++i) {
      waitWhilePaused();
      objects[i] = getBytes(type, start);
      if (unloadAfter) {
        unload(type, start);
      }
      ++start;
      Thread.yield();
    }
    // closes the pack and clears streaming
    closeStream(null);
    return objects;
  }

  /**
   * Same batching as loadObjects, for type 1. The returned images stay usable after unloadAfter
   * clears the cache.
   */
  public static final Image[] loadImages(Image[] images, int start, int count, int palette, boolean unloadAfter)
  {
    if (images == null) {
      images = new Image[count];
    }
    streaming = true;

    for (int i = 0; i < count; ++i) {
      waitWhilePaused();
      images[i] = getImage(start, palette);
      if (unloadAfter) {
        unload(1, start);
      }
      ++start;
      Thread.yield();
    }
    closeStream(null);
    return images;
  }

  /**
   * The low 16 bits are the image index and the higher bits the palette entry: 0x00030005 gives
   * image 5 with palette 3.
   */
  public static final Image getPackedImage(int packed) {
    return getImage(packed & 0xFFFF, packed >> 16);
  }

  /**
   * Entries without bit 0x20 return the cached Image as it is; entries with it are decoded from
   * their bytes on every call.
   */
  public static final Image getImage(int index, int palette)
  {
    if (resources[1][index] == null)
    {
      loadResource(1, index);
    }
    
    Image image;
    
    // raw image bytes: the given colours are patched in at offset 41 while decoding
    if ((flags[(baseIndex[1] + index)] & 0x20) != 0) {
      byte[] data = (byte[])resources[1][index];
      
      int offset = 41;
      byte[] original = null;
      int colorsLength = 0;
      
      // Palette 0 decodes the bytes unchanged. Otherwise the type 6 entry's bytes overwrite as
      // many bytes of data, so 41 plus their length must fit within data.
      if (palette != 0)
      {
        byte[] colors = getBytes(6, palette);
        colorsLength = colors.length;
        original = new byte[colorsLength];
        
        //copy the "old" ones to original
        System.arraycopy(data, offset, original, 0, colorsLength);
        
        //copy the new ones onto position
        System.arraycopy(colors, 0, data, offset, colorsLength);
      }
      
      image = Image.createImage(data, 0, data.length);
      
      // Restoring keeps the cached bytes unchanged, so a later call with another palette starts
      // from the same colours.
      if (palette != 0)
      {
        //restore the old ones from original
        System.arraycopy(original, 0, data, offset, colorsLength);
      }
    }
    else
    {
      image = (Image)resources[1][index];
    }
    
    return image;
  }

  /**
   * If loading fails, the slot stays null and null is returned.
   */
  public static final byte[] getBytes(int type, int index)
  {
    if (resources[type][index] == null)
    {
      loadResource(type, index);
    }
    return (byte[])resources[type][index];
  }

  public static final DataInputStream getDataStream(int type, int index)
  {
    InputStream is = getInputStream(type, index);

    return new DataInputStream(is);
  }

  /**
   * Returns a new stream that the caller must close. Entries not yet cached are streamed straight
   * from their file or pack, without filling the cache or touching the shared pack stream; cached
   * entries are wrapped from their bytes.
   */
  public static final InputStream getInputStream(int type, int index)
  {
    InputStream is;
    byte flag;

    if ((((flag = flags[(baseIndex[type] + index)]) & 0x8) == 0) && ((flag & 0x2) != 0))
    {
      is = resourceClass.getResourceAsStream("/" + index + extensions[type]);
    }
    else if (((flag & 0x8) == 0) && ((flag & 0x40) != 0))
    {
      try
      {
        if (offsets == null)
          loadRpkIndex();
      }
      catch (IOException ignored) {
      }
      is = resourceClass.getResourceAsStream("/" + rpkIds[type][index] + ".rpk");
      // Skipping from the start places the stream at the entry; a zero or negative offset leaves
      // it at the start.
      try
      {
        if (offsets[type][index] > 0)
          new DataInputStream(is).skipBytes(offsets[type][index]);
      }
      catch (Exception ignored) {
      }
    }
    else is = new ByteArrayInputStream(getBytes(type, index));
    return is;
  }

  /**
   * Reads "/1.rpk": for each type from 1, an int count followed by that many pairs of an int
   * offset and a byte pack number, stored from slot 1 so that slot 0 stays 0. Entry i therefore
   * starts at offsets[type][i] and ends at offsets[type][i + 1].
   */
  public static final void loadRpkIndex() throws IOException {
    InputStream stream = resourceClass.getResourceAsStream("/1.rpk");
    DataInputStream reader = new DataInputStream(stream);

    offsets = new int[counts.length][];
    rpkIds = new byte[counts.length][];
    for (int type = 1; type < counts.length; ++type)
    {
      int size = reader.readInt();
      offsets[type] = new int[size + 1];
      rpkIds[type] = new byte[size + 1];
      for (int i = 1; i <= size; ++i)
      {
        offsets[type][i] = reader.readInt();
        rpkIds[type][i] = reader.readByte();
      }
    }
    reader.close();
  }

  /**
   * Skips entries that bit 0x8 marks as cached. Any failure, including an entry without bit 0x40,
   * is swallowed and leaves the entry unmarked, so the next request tries again.
   */
  public static final void loadFromRpk(int type, int index)
  {
    try
    {
      int base = baseIndex[type];
      byte flag = flags[(base + index)];

      if ((flag & 0x8) == 0)
      {
        if ((flag & 0x40) == 0)
        {
          throw new IOException("err res:" + type + "," + index);
        }

        if (offsets == null)
          loadRpkIndex();

        int start = offsets[type][index];

        // A negative start means the entry begins at the start of the pack file.
        int position = start < 0 ? 0 : start;

        int end = offsets[type][(index + 1)];

        // The open stream is reused only for the same pack at or past the current position;
        // reading backwards needs a fresh stream skipped from the start. Example: after an entry
        // ending at 250, an entry starting at 250 skips 0 bytes.
        if ((rpkStream == null) || (lastRpk != rpkIds[type][index]) || (rpkPos > position))
        {
          if (rpkStream != null) {
            rpkStream.close();
            rpkStream = null;
          }
          rpkStream = resourceClass.getResourceAsStream("/" + rpkIds[type][index] + ".rpk");

          rpkData = new DataInputStream(rpkStream);

          // rpkPos records the bytes actually skipped, which can be fewer than requested.
          rpkPos = rpkData.skipBytes(position);
        }
        else
        {
          rpkPos += rpkData.skipBytes(position - rpkPos);
        }

        lastRpk = rpkIds[type][index];
        int length;
        // A negative end is itself the length (end -40 reads 40 bytes), and a negative start means
        // end is the length; otherwise start 100 and end 250 give 150 bytes.
        if (end < 0)
          length = -end;
        else if (start < 0)
          length = end;
        else {
          length = end - start;
        }

        byte[] data = new byte[length];

        rpkData.readFully(data, 0, length);
        rpkPos += length;

        // Outside a batch, the pack is closed at once.
        if (!streaming) {
          try {
            rpkStream.close();
          }
          catch (IOException ignored) {
          }
          rpkData = null;
          rpkStream = null;
        }

        // Bit 0x20 forces the default branch, so images are stored as raw bytes; orig keeps the
        // slot under its own type.
        int orig = type;
        if ((flag & 0x20) != 0) {
          type = 0;
        }
        switch (type)
        {
        case 1:
          resources[type][index] = Image.createImage(data, 0, length);
          break;
        default:
          resources[orig][index] = data;
          break;
        }
        // Marked only after the entry has been stored.
        flags[(base + index)] = (byte)(flags[(base + index)] | 0x8);
      }

    }
    catch (Exception e)
    {
      return;
    }
  }

  /**
   * Errors, including an entry with no source bit, are swallowed and leave the entry unmarked.
   */
  public static final void loadResource(int type, int index)
  {
    try
    {
      int base = baseIndex[type];
      byte flag = flags[(base + index)];

      if ((flag & 0x8) == 0)
      {
        if ((flag & 0x2) != 0)
        {
          String path = "/" + index + extensions[type];

          int orig = type;
          if ((flag & 0x20) != 0) {
            type = 0;
          }
          switch (type)
          {
          case 1:
            resources[1][index] = Image.createImage(path);
            break;

          default:
            resources[orig][index] = readResource(path);
            break;
          }
        }
        else if ((flag & 0x40) != 0)
        {
          // loadFromRpk marks the entry itself, and only once it is loaded
          loadFromRpk(type, index);
          return;
        }
        else {
          throw new IOException("err res:" + type + "," + index);
        }

        flags[(base + index)] = (byte)(flags[(base + index)] | 0x8);
      }

    }
    catch (Exception e)
    {
      return;
    }
  }

  /**
   * Copies the whole resource in 5120-byte chunks until read reports no more bytes, then closes
   * the stream.
   */
  public static final byte[] readResource(String path)
    throws IOException
  {
    byte[] buffer = new byte[5120];
    InputStream in = resourceClass.getResourceAsStream(path);
    DataInputStream reader = new DataInputStream(in);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    int length = buffer.length;

    int read;
    while ((read = reader.read(buffer, 0, length)) > 0) {
      stream.write(buffer, 0, read);
    }
    in.close();
    return stream.toByteArray();
  }

  /**
   * The mask 0xFFFFFFF7 clears only bit 0x8, so the next access reloads the entry; returns false
   * when nothing was cached.
   */
  public static final boolean unload(int type, int index)
  {
    if (resources[type][index] != null)
    {
      int base = baseIndex[type];
      resources[type][index] = null;
      flags[base + index] = (byte)(flags[base + index] & 0xFFFFFFF7);

      return true;
    }
    return false;
  }

  /**
   * Unloads count entries from start upward; a count of 0 or less does nothing.
   */
  public static final void unloadRange(int type, int start, int count)
  {
    for (int j = count - 1; j >= 0; --j)
    {
      unload(type, start);
      ++start;
    }
  }

  /**
   * Reports a code to the MIDlet: loadAll's result of 0 on success, 4 or 3 for record store
   * errors, and 2 for anything else. RecordStoreFullException is caught before its superclass,
   * because otherwise it would get code 3.
   */
  public static final void loadInBackground()
  {
    try
    {
      int result = loadAll();
      midlet.rewindProgress(result, null);
    }
    catch (RecordStoreFullException e)
    {
      midlet.rewindProgress(4, null);
    }
    catch (RecordStoreException e)
    {
      midlet.rewindProgress(3, null);
    }
    catch (Exception e)
    {
      midlet.rewindProgress(2, null);
    }
  }

  /**
   * Takes effect between entries, the next time waitWhilePaused is reached.
   */
  public static final void setPaused(boolean value) {
    synchronized (lock) {
      paused = value;
    }
  }
}
