/*
 * Reads the game's text table from a stream: an int count, then that many UTF strings. Entry 0 is
 * shown through the MIDlet's progress text while the rest are read, and listed index ranges are
 * not kept in memory. getString reads those entries again from "/1.dat" when asked. After reading,
 * labels, hints and messages are filled from fixed indexes, and string 105 has its %U markers
 * filled in.
 */
package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import java.io.DataInputStream;
import java.io.IOException;

public final class StringTable
{
    /**
     * Indexed by string number; skipped entries stay null until getString rereads them.
     */
    public static String[] strings;

    public static String[] labels;

    /**
     * Grows by 2 in loadStrings to give the size of labels.
     */
    public static int labelCount = 5;

    public static String[] hints;

    public static String[] messages;
    
    /**
     * The count must exceed 130, because fixed indexes up to 130 are read below. Any exception is
     * printed and leaves the tables partly filled.
     */
    public static final void loadStrings(DataInputStream stream)
    {
        try
        {
            strings = new String[stream.readInt()];
            strings[0] = stream.readUTF();
            // The remaining entries form the progress total, and progressCurrent advances once for
            // each string read.
            GameMIDletECKO.progressTotal = strings.length - 1;
            GameMIDletECKO.text = strings[0];
            
            for(int i = 1; i < strings.length; ++i)
            {
                GameMIDletECKO.progressCurrent = i;
                
                String str = stream.readUTF();
                
                //skipped entries are read again on demand by getString
                boolean skip = (i >= 1 && i < 28)
                                || (i >= 84 && i < 93)
                                || (i >= 29 && i < 46)
                                || (i >= 94 && i < 104)
                                || (i >= 47 && i < 56)
                                || (i >= 57 && i < 69)
                                || (i >= 70 && i < 73)
                                || (i == 105);
                
                // Example: 27 is skipped and 28 kept; so are 0, 46, 56, 69, 73 to 83, 93, 104 and
                // everything from 106 on.
                if(!skip)
                {
                    strings[i] = str;
                }
            }
            // labelCount becomes 7, the number of slots filled next; the labels are not in string
            // order.
            labels = new String[labelCount += 2];
            labels[0] = strings[110];
            labels[1] = strings[111];
            labels[2] = strings[113];
            labels[3] = strings[114];
            labels[4] = strings[115];
            labels[5] = strings[112];
            labels[6] = strings[116];
            hints = new String[] {
                strings[118],
                strings[119],
                strings[120],
            };
            messages = new String[] {
                strings[129],
                strings[114],
                strings[113],
                strings[130],
            };

            //string 105 is filled in with the build values
            String[] values = new String[4];
            values[0] = GameMIDletECKO.version;
            values[1] = "$Name: " + " $";
            values[2] = String.valueOf(GameMIDletECKO.deviceId);
            values[3] = "20051208:1319";
            
            // Each value replaces the next %U in string 105, which getString rereads from the file
            // because 105 is skipped above.
            strings[105] = formatString(105, values);
                    
            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Indexes at or past the table size give "!" plus the index, so 200 gives "!200". Null slots
     * are reread from "/1.dat" on every call: the count is skipped, then index strings, so index 5
     * reads the sixth string. A read error returns null.
     */
    public static final String getString(int index) {
        String str = null;
        if (index < strings.length) {
            if ((str = strings[index]) == null) {
                try {
                    DataInputStream reader = new DataInputStream("".getClass().getResourceAsStream("/1.dat"));
                    
                    reader.readInt();
                    for(int i = 0; i < index; ++i)
                    {
                        reader.readUTF();
                    }
                    
                    str = reader.readUTF();
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            str = "!" + index;
        }
        return str;
    }
    
    /**
     * Values fill %U markers left to right, one each: "Lv %U of %U" with {"2", "9"} gives "Lv 2 of
     * 9"; values beyond the last marker change nothing.
     */
    public static final String formatString(int index, String[] values) {
        String string = getString(index);
        
        for (int i = 0; i < values.length; ++i) {
            string = replaceFirst(string, "%U", values[i]);
        }
        
        return string;
    }
    
    public static final String formatSingle(int index, String value) {
        return formatString(index, new String[] { value });
    }
    
    /**
     * Only the first match is replaced; with no match, str itself is returned.
     */
    public static final String replaceFirst(String str, String find, String replace)
    {
        int index = str.indexOf(find);
        
        String replaced = str;
        
        //replace content
        if (index != -1)
            replaced = str.substring(0, index) + replace + str.substring(index + find.length());
        return replaced;
    }
    
    /**
     * Scans character by character, so find must be non-empty; cache holds the partial match so
     * far.
     */
    public static final String replaceAll(String str, String find, String replace)
    {
        String replaced = "";
        
        char[] strChars = str.toCharArray();
        char[] findChars = find.toCharArray();
        
        int index = 0;
        String cache = "";
        
        for (int i = 0; i < strChars.length; i++)
        {
            if (strChars[i] == findChars[index])
            {
                if (index == 0) 
                    cache = "";
                
                cache += strChars[i];
                
                if (index == findChars.length - 1)
                {
                    index = 0;
                    cache = "";
                    
                    //do replace
                    replaced += replace;
                }
                else
                {
                    index++;
                }
            }
            else
            {
                // Example: for "aab" with find "ab" and replace "X", the second 'a' breaks the
                // partial match, so the first 'a' is emitted, scanning resumes at the second 'a',
                // and the result is "aX".
                if (cache.length() > 0)
                {
                    // keep the partial match's first character and look again from the next one
                    replaced += cache.charAt(0);
                    i -= cache.length();
                    cache = "";
                    index = 0;
                    continue;
                }
                
                replaced += strChars[i];
            }
        }
        
        //keep a partial match left at the end
        replaced += cache;
        
        return replaced;
    }
}
