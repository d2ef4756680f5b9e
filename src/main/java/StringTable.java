import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds the application strings loaded from the string resource.
 */
public final class StringTable 
{
	/** The application strings. */
	public static String[] strings;

	/** The menu labels. */
	public static String[] menuLabels;
    public static int labelCount = 5;

	/** The dialog labels. */
	public static String[] dialogLabels;

	/**
	 * Loads all strings and, afterwards, the menu labels.
	 * 
	 * @param stream
	 *            the stream to load from
	 */
	public static final void loadStrings(DataInputStream stream) 
	{
		// Any read error stops loading silently, and entries after that point stay null.
		try {
			// The file holds an int count followed by that many UTF strings.
			strings = new String[stream.readInt()];
			 strings[0] = stream.readUTF();
			// progress runs from 1 to count-1 while strings are read.
			MainMidlet.progressMax = strings.length - 1;
			MainMidlet.statusText = strings[0];
			boolean unwanted;

			for (int i = 1; i < strings.length; ++i) {
				MainMidlet.progress = i;

				/* strings in these ranges are not kept; getString reloads them */
			    unwanted = (((i >= 1) && (i < 28))
							               || ((i >= 84) && (i < 93))
							               || ((i >= 29) && (i < 46))
							               || ((i >= 94) && (i < 104))
							               || ((i >= 47) && (i < 56))
							               || ((i >= 57) && (i < 69))
							               || ((i >= 70) && (i < 73))
							               || (i == 105));

				final String s = stream.readUTF();

				// Dropped entries stay null, so a direct read such as strings[20] yields null.
				// getString reads them again from the file.
				if (!unwanted) {
					strings[i] = s;
				}
			}

			// labelCount is static, so each call grows it by one. On the first call it becomes 6,
			// matching the six labels below.
			labelCount += 1;
			
			menuLabels = new String[labelCount];
			menuLabels[0] = strings[110];
			menuLabels[1] = strings[113];
			menuLabels[2] = strings[114];
			menuLabels[3] = strings[115];
			menuLabels[4] = strings[112];
			menuLabels[5] = strings[116];
			/* this label is put into an array that is not kept */
			(new String[1])[0] = strings[117];

			dialogLabels = new String[4];
			dialogLabels[0] = strings[129];
			dialogLabels[1] = strings[114];
			dialogLabels[2] = strings[113];
			dialogLabels[3] = strings[130];

			final String args[] = { MainMidlet.version,
					            "$Name: " + " $", Integer.toString(MainMidlet.deviceId),
					            "20050819:1123", };

			// Index 105 is not kept, so formatString reads the raw text again through getString
			// before strings[105] is filled. Each argument replaces one %U in order.
			strings[105] = formatString(105, args);

			stream.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Retrieves the given index of string.
	 * 
	 * @param index
	 *            the string index
	 * 
	 * @return the string or null if none was found for that index
	 */
	public final static String getString(final int index) 
	{
		String s = null;

		/* get string from already loaded strings if present */
		if (index < strings.length) {
			/* null in case the string was not kept in memory */
			if ((s = strings[index]) != null) {
				return s;
			}

			// Reads the file from the start and skips index strings, so the cost grows with the
			// index. An index at or past the length returns null.
			try {
				final DataInputStream stream = new DataInputStream(
						"".getClass().getResourceAsStream("/1.dat"));
				/* skip NUM */
				stream.readInt();

				for (int i = 0; i < index; ++i) {
					stream.readUTF();
				}

				s = stream.readUTF();
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return s;
	}

	/**
	 * Formats a string by replacing each "%U" token, in order, with the next
	 * argument.
	 *
	 * @param stringID the ID of the format string
	 * @param args the arguments
	 *
	 * @return the formatted string
	 */
	public final static String formatString(final int stringID,
			final String[] args) 
	{
		String s = getString(stringID);

		for (int i = 0; i < args.length; ++i) {
			// Each argument replaces the first %U still left. Extra arguments are ignored, and an
			// argument that itself contains %U is replaced by the next argument.
			s = replaceFirst(s, "%U", args[i]);
		}

		return s;
	}

	/**
	 * Formats a string with one parameter only.
	 * 
	 * @param stringID
	 *            the ID of the format string
	 * @param arg
	 *            the argument
	 * 
	 * @return the formatted string
	 */
	public final static String formatSingle(final int stringID, final String arg) 
	{
		return formatString(stringID, new String[] { arg });
	}

	/**
	 * Replaces first occurrence of string in string.
	 * @param text text to search and replace in
	 * @param search String to search for
	 * @param replace String to replace with
	 * @return the text with any replacements processed
	 */
	public static final String replaceFirst(String text,
			final String search, final String replace) 
	{
		String s = null;
		String nonReplaceString = "";
		int start = 0;
		int end = 0;

		start = text.indexOf(search);

		if (start != (-1)) {
			end = start + search.length();
			nonReplaceString = text.substring(0, start);
			nonReplaceString += replace;
			nonReplaceString += text.substring(end);
			s = nonReplaceString;
		} else {
			return text;
		}

		return s;
	}
}
