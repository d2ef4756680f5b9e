package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Provides helpers for a custom save format using the RecordStore.
 * 
 * There are three record stores, named "0" to "2". Store 0 holds one record
 * with two 1-byte fields (the first is the sound setting), store 1 holds one
 * record with one 1-byte field and store 2 holds one record with one 27-byte
 * field.
 * 
 * Fields are accessed by the record store ID (starting at 0), the record index
 * (starting at 0) and the field ID (starting at 0 within each record).
 */
public final class RecordStorage {

	/* data */
	// The number of records, the number of fields per record and the size of
	// each field, one entry per record store.
	private static final byte[] recordCounts = new byte[3], fieldCounts = new byte[3];
	private static final byte[][] fieldSizes = new byte[3][];
	// Computed in the static initializer from the field sizes.
	private static final byte[] recordSizes;
	private static final byte[][] fieldOffsets;

	/*
	 * Static array initialization.
	 */
	static {
		// Store 0.
		recordCounts[0] = 1; // 1 record.
		fieldCounts[0] = 2; // 2 fields.
		fieldSizes[0] = new byte[2];
		fieldSizes[0][0] = 1; // 1-byte sound setting (1 for enabled).
		fieldSizes[0][1] = 1; // 1-byte field.

		// Store 1.
		recordCounts[1] = 1; // 1 record.
		fieldCounts[1] = 1; // 1 field.
		fieldSizes[1] = new byte[1];
		fieldSizes[1][0] = 1; // 1-byte field.

		// Store 2.
		recordCounts[2] = 1; // 1 record.
		fieldCounts[2] = 1; // 1 field.
		fieldSizes[2] = new byte[1];
		fieldSizes[2][0] = 27; // 27-byte field.

		// Record sizes are kept as bytes, so each record must stay below 128 bytes.
		recordSizes = new byte[3]; // 3 sizes, one for each record store.
		fieldOffsets = new byte[3][]; // 3 arrays, one for each store.

		// Worked example: store 0 has fields of 1 and 1 byte, giving offsets {0, 1} and a 2-byte
		// record. Store 2 has one 27-byte field at offset 0 and a 27-byte record.
		for (int id = 0; id < 3; ++id) {
			// Each field starts where the previous one ends; the record size
			// is the end of the last field.

			// Init the offset array.
			fieldOffsets[id] = new byte[fieldCounts[id]];

			// The first field is at offset 0.
			for (int f = 1; f < fieldCounts[id]; ++f) {
				fieldOffsets[id][f] = (byte) (fieldOffsets[id][f - 1]
						+ fieldSizes[id][f - 1]); // Size of the last.

				if (f == fieldCounts[id] - 1) {
					recordSizes[id] = (byte) // Note the "= ..." - no +=
					(fieldOffsets[id][f] + // Offset of the last.
					fieldSizes[id][f]); // + size of the last.
				}
			}

			// Runs for every store, including those with one field, where the inner loop never
			// executes.
			recordSizes[id] = (byte) // Note the "= ..." - no +=
			(fieldOffsets[id][fieldCounts[id] - 1] + // Offset of the last.
					fieldSizes[id][fieldCounts[id] - 1]); // + size of the last.
		}
	}

	/**
	 * Fills a new record with its default data.
	 * 
	 * @param id
	 *            The store ID.
	 * @param record
	 *            The record ID (starting at 0).
	 * @param data
	 *            The record bytes to fill (all zeros when passed in).
	 */
	private static final void fillRecord(int id, int record, byte[] data) {
		int iField;
		switch (id) {
		case 0:
			iField = 0;
			// Must match the value GameMIDletECKO.initGame tests for, where 1 means sound on.
			data[iField++] = 1; // Sound is enabled by default.
			data[iField++] = 1;
			break;
		default:
			// The other stores stay all zeros.
			break;
		}
	}

	/**
	 * Creates the record stores with their default records unless all three
	 * already exist.
	 * 
	 * @return Whether the record stores had to be created.
	 */
	public static final boolean initStores() {
		String[] stores = RecordStore.listRecordStores();
		// Returns false only when at least three record stores already exist. A null list counts
		// as none.
		if (stores != null && stores.length >= 3) {
			return false;
		}

		try {
			// Loop through each record store.
			for (int id = 0; id < 3; ++id) {

				// Passing true creates the store if it is missing.
				RecordStore store = RecordStore.openRecordStore(Integer
						.toString(id), true);

				// Add each record.
				for (int r = 0; r < recordCounts[id]; ++r) {

					byte[] rec = new byte[recordSizes[id]];
					fillRecord(id, r, rec);
					// The first record added to a new store gets RMS record ID 1, matching the
					// record + 1 used by the accessors.
					store.addRecord(rec, 0, rec.length);
				}

				store.closeRecordStore();
			}

		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}

		return true;
	}

	/**
	 * Resets the records of a store to the defaults written by initStores().
	 * 
	 * @param id
	 *            The store ID.
	 */
	public static final void resetStore(int id) {
		try {
			RecordStore store = RecordStore.openRecordStore(Integer
					.toString(id), false);

			for (int r = 0; r < recordCounts[id]; ++r) {
				// Replace the current record.
				byte[] rec = new byte[recordSizes[id]];
				fillRecord(id, r, rec);
				// Assumes the records keep IDs 1..recordCounts[id]. The store must already exist,
				// since it is opened without creating it.
				store.setRecord(r + 1, rec, 0, rec.length);
			}

			store.closeRecordStore();

		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This is the main data access method.
	 * 
	 * @param id
	 *            The store ID.
	 * @param record
	 *            The record ID (starting at 0).
	 * @param fieldId
	 *            The field ID with the record ID.
	 * @return The binary array representing the requested data.
	 */
	public static final byte[] readField(final int id, final int record,
			final int fieldId) {
		byte[] ret = new byte[fieldSizes[id][fieldId]];
		try {
			// Opened without creating it, so a missing store or record ends up as the
			// RuntimeException below.
			RecordStore store = RecordStore.openRecordStore(
							Integer.toString(id), false);

			byte[] data = store.getRecord(record + 1); // Plus 1 because RMS is 1-based.

			store.closeRecordStore();
			// Copies only this field's bytes, starting at its offset within the record.
			System.arraycopy(data, fieldOffsets[id][fieldId], ret, 0,
					ret.length);
		} catch (Exception ex) {
			throw new RuntimeException(
					"source Exception class " + ex.getClass()
							+ "   source msg: " + ex.getMessage()
							);
		}

		return ret;
	}

	/**
	 * Reads an int from the database. It verifies the field length is at most 4
	 * bytes.
	 * 
	 * @param id
	 *            The store ID.
	 * @param record
	 *            The record ID (starting at 0).
	 * @param fieldId
	 *            The field ID with the record ID.
	 * @return The int field in the specified location.
	 */
	public static final int readIntField(int id, int record, int fieldId) {
		byte[] d = readField(id, record, fieldId);
		// Four bytes is the most an int can hold.
		if (d.length > 4) {
			throw new RuntimeException(
					"RMS request problem (int requested but field is longer than 4 bytes): storeId "
							+ id + "   recordIndex: " + record + "   fieldId: " + fieldId
							);
		}

		// The field is big-endian.
		int ret = 0;
		// Worked example: bytes {0x01, 0x02} give 0x0102 = 258. The last byte is the least
		// significant.
		for (int i = d.length - 1; i >= 0; --i) {
			ret |= (0xFF & d[i]) << (8 * (d.length - 1 - i));
		}

		return ret;
	}

	/**
	 * Writes out a field.
	 * 
	 * @param id
	 *            The store ID.
	 * @param record
	 *            The record ID (starting at 0).
	 * @param fieldId
	 *            The field ID with the record ID.
	 * @param field
	 *            The field to write.
	 */
	public static final void writeField(int id, int record, int fieldId,
			byte[] field) {

		try {
			// The array must match the field size exactly, e.g. 27 bytes for field 0 of store 2.
			if (field.length != fieldSizes[id][fieldId]) {
				throw new RuntimeException(
								"RMS problem: unexpected write() byte array argument length"
								);
			}

			RecordStore store = RecordStore.openRecordStore(Integer
					.toString(id), false);

			// Replace the field within the current record.

			byte[] data = store.getRecord(record + 1); // Plus 1 because RMS
														// is 1-based.

			System.arraycopy(field, 0, data, fieldOffsets[id][fieldId],
					fieldSizes[id][fieldId]);

			// The whole record is written back, so the other fields keep their current values.
			store.setRecord(record + 1, data, 0, data.length);

			store.closeRecordStore();
		} catch (Exception ex) {
			throw new RuntimeException("source Exception class " + ex.getClass()
					+ "   source msg: " + ex.getMessage()
					);
		}
	}

	/**
	 * Writes an int field.
	 * 
	 * @param id
	 *            The store ID.
	 * @param record
	 *            The record ID (starting at 0).
	 * @param fieldId
	 *            The field ID with the record ID.
	 * @param i
	 *            The int to save.
	 */
	public static final void writeIntField(int id, int record, int fieldId,
			int i) {
		// Worked example: 258 in a 2-byte field gives {0x01, 0x02}. In a 1-byte field only the low
		// byte 0x02 is kept.
		byte ary[] = new byte[fieldSizes[id][fieldId]];
		// Stored big-endian.
		for (int j = ary.length - 1; j >= 0; --j) {
			ary[ary.length - 1 - j] = (byte) (i >>> (8 * j));
		}

		writeField(id, record, fieldId, ary);
	}
}
