import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record store manager to keep all data records and serialize them to store and
 * load.
 */
public final class RecordStoreUtil 
{

	/** number of records per store. */
	private final static byte[] pvRecordCount = new byte[3];

	/** number of fields per record. */
	private final static byte[] pvFieldCount = new byte[3];

	/** length of each field. */
	private final static byte[][] pvFieldLength = new byte[3][];

	/** length of each record for that table. */
	private final static byte[] pvRecordSize;

	/** offsets to each field within a record. */
	private final static byte[][] pvFieldOffset;

	
	static {
	    // Table 0 holds one record of two 1-byte fields. Table 1 holds one record of one 1-byte
	    // field. Table 2 holds one record of one 27-byte field.
	    pvRecordCount[0] = 1;
	    pvFieldCount[0] = 2;
		pvFieldLength[0] = new byte[2];
		pvFieldLength[0][0] = 1;pvFieldLength[0][1] = 1;
	    pvRecordCount[1] = 1;
	    pvFieldCount[1] = 1;
		pvFieldLength[1] = new byte[1];
		pvFieldLength[1][0] = 1;
	    pvRecordCount[2] = 1;
	    pvFieldCount[2] = 1;
		pvFieldLength[2] = new byte[1];
		pvFieldLength[2][0] = 27;
	    /* initialized automatically */
	    pvRecordSize = new byte[3];
	    pvFieldOffset = new byte[3][];
	    
	    // Each field offset is the previous offset plus the previous length. Table 0 gets offsets
	    // {0, 1} and size 2; table 2 gets offset {0} and size 27.
	    for (int i = 0 ; i < 3 ; ++i) {
			pvFieldOffset[i] = new byte[pvFieldCount[i]];


			for (int k = 1 ; k < pvFieldCount[i] ; ++k) {
			   pvFieldOffset[i][k] = (byte) (pvFieldOffset[i][k - 1]
					   + pvFieldLength[i][k - 1]);

			   if (k == (pvFieldCount[i] - 1)) {
				   pvRecordSize[i] = ((byte) (pvFieldOffset[i][k]
						   + pvFieldLength[i][k]));
			   }
			}


			// This also sets the size for single-field tables, where the inner loop never runs.
			pvRecordSize[i] = (byte) (pvFieldOffset[i][pvFieldCount[i] - 1]
					+ pvFieldLength[i][pvFieldCount[i] - 1]);
		}
		
	}

	/**
	 * Fills a record with its default data.
	 */
	private static void fillRecord(final int table, final int nRecord,
	   final byte[] nBuffer)
	{
		int i = 0;

		// Only table 0 has non-zero defaults, with both fields set to 1. The other tables stay
		// zero-filled.
		switch (table) {
		case 0:
			nBuffer[i++] = 1;
			nBuffer[i++] = 1;
			break;
		}
	}


	/**
	 * Creates all stores if no store exists yet.
	 *
	 * @return true if no stores existed and they were created, false if stores
	 *         already existed or creating them failed.
	 */
	public final static boolean createStores()
	{
		// listRecordStores returns null only when the suite has no stores at all. If any store
		// exists, none are created.
		if (RecordStore.listRecordStores() == null) {
			try {
				byte[] buffer;
				RecordStore rs;
				int i, k;

				for (i = 0; i < 3; ++i) {
					// Stores are named "0", "1" and "2" after their table index.
					rs = RecordStore.openRecordStore(Integer.toString(i), true);

					for (k = 0; k < pvRecordCount[i]; ++k) {
						buffer = new byte[pvRecordSize[i]];

						fillRecord(i, k, buffer);
						rs.addRecord(buffer, 0, buffer.length);
					}

					rs.closeRecordStore();
				}
			} catch (RecordStoreException e) {
				return false;
			}

			return true;
		}

		return false;
	}


	/**
	 * Resets a specific store.
	 *
	 * @param table the table to reset.
	 */
	public final static void resetStore(final int table)
	{
		try {
			RecordStore rs;
			byte[] buffer;
			int i;

			rs = RecordStore.openRecordStore(Integer.toString(table), false);

			for (i = 0; i < pvRecordCount[table]; ++i) {
				buffer = new byte[pvRecordSize[table]];

				fillRecord(table, i, buffer);
				// Record IDs start at 1, so record k is stored under ID k+1. The same rule applies
				// in readField and writeField.
				rs.setRecord(i + 1, buffer, 0, buffer.length);
			}

			rs.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}


	/**
	 * Reads a field from a given record and table.
	 *
	 * @param table the table to read
	 * @param record the record
	 * @param field the field to read
	 *
	 * @return the field data
	 */
	public final static byte[] readField(int table, int record, int field)
	{
		// On any failure the buffer is returned zero-filled at the field's length, so readInt then
		// yields 0.
		final byte[] buffer = new byte[pvFieldLength[table][field]];

		try {
			RecordStore rs = RecordStore.openRecordStore(Integer
					.toString(table), false);
			final byte[] data = rs.getRecord(record + 1);

			rs.closeRecordStore();
			System.arraycopy(data, pvFieldOffset[table][field], buffer, 0,
					buffer.length);
		} catch (Exception e) {
		}

		return buffer;
	}


	/**
	 * Reads an unsigned big-endian integer value from a given table, record
	 * and field.
	 *
	 * @param table the table
	 * @param record the record
	 * @param field the field
	 *
	 * @return the value
	 */
	 
	public final static int readInt(int table, int record, int field)
	{
		final byte[] data = readField(table, record, field);
		int value = 0;

		// Big-endian order: bytes {0x01, 0x02} give 0x0102 = 258.
		for (int i = data.length - 1; i >= 0; --i) {
			value |= ((0xFF & data[i]) << (8 * (data.length - 1 - i)));
		}

		return value;
	}


	/**
	 * Writes a field to a given record and table.
	 *
	 * @param table the table to write
	 * @param record the record
	 * @param field the field to write
	 * @param buf the data
	 *
	 */
	public final static void writeField(int table, int record, int field,
			byte[] buf)
	{
		try {
			RecordStore rs = RecordStore.openRecordStore(Integer
					.toString(table), false);
			final byte[] data = rs.getRecord(record + 1);

			// Copies exactly the field length from buf, so buf must be at least that long.
			System.arraycopy(buf, 0, data, pvFieldOffset[table][field],
					pvFieldLength[table][field]);
			rs.setRecord(record + 1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}


	/**
	 * Writes an integer value as big-endian bytes to a given table, record and
	 * field.
	 *
	 * @param table the table
	 * @param record the record
	 * @param field the field
	 * @param value the value
	 */
	 
	public final static void writeInt(int table, int record, int field,
			int value)
	{
		final byte[] fieldLengths = pvFieldLength[table];
		int i;
		final byte[] buf = new byte[fieldLengths[field]];
		for (i = buf.length - 1; i >= 0; --i) {
			// Keeps only the low bytes that fit the field. For a 1-byte field, 300 is stored as
			// 44.
			buf[(buf.length - 1) - i] = (byte) (value >>> (8 * i));
		}
		writeField(table, record, field, buf);
	}

}
