package com.ralvelor.id.common.data.formats;

import com.ralvelor.crypto.util.HexUtil;

import java.util.ArrayList;

/**
 * Reads INTEL-HEX text into data records at their absolute addresses.
 */
public class IntelHEX {

	/** record types */
	private static final int TYPE_DATA = 0x00;
	private static final int TYPE_END_OF_FILE = 0x01;
	private static final int TYPE_EXTENDED_SEGMENT_ADDRESS = 0x02;
	private static final int TYPE_EXTENDED_LINEAR_ADDRESS = 0x04;
	private static final int TYPE_START_LINEAR_ADDRESS = 0x05;

	/**
	 * The data of one data record at its absolute address.
	 */
	public static class DataRecord {
		public int firstAddress;
		public byte[] data;
	}

	/** the data records read, or null if there was no data */
	private DataRecord[] records = null;

	/**
	 * Reads the given INTEL-HEX lines up to the end-of-file record.
	 * 
	 * @param lines the lines of the INTEL-HEX file
	 * @return false if a line is not INTEL-HEX
	 */
	public boolean readIntelHex(String[] lines) {
		ArrayList<DataRecord> dataRecords = new ArrayList<DataRecord>();
		int baseAddress = 0;
		records = null;
		for (int idx = 0; idx < lines.length; idx++) {
			String line = lines[idx].trim();
			if (line.length() == 0) continue;
			if (!line.startsWith(":")) return false;

			// byte count, address (2 bytes), type, data and checksum
			byte[] bytes = HexUtil.hexStringToByteArray(line.substring(1));
			// A record has 1 count byte, 2 address bytes, 1 type byte, count data bytes and 1
			// checksum byte. For example, a count of 0x10 needs 21 bytes.
			if (bytes == null || bytes.length < 5 || bytes.length != (bytes[0] & 0xFF) + 5) return false;
			int checksum = 0;
			// The sum of all bytes, checksum included, must be 0 modulo 256. Signed addition is
			// fine because only the low 8 bits are tested.
			for (int b = 0; b < bytes.length; b++) checksum += bytes[b];
			if ((checksum & 0xFF) != 0) return false;

			int type = bytes[3] & 0xFF;
			int count = bytes[0] & 0xFF;
			// Lines after the end-of-file record are ignored without being checked.
			if (type == TYPE_END_OF_FILE) break;
			// Types 3 and 5 pass this check but are otherwise ignored.
			if (type > TYPE_START_LINEAR_ADDRESS) return false;
			if (type == TYPE_DATA) {
				DataRecord record = new DataRecord();
				record.firstAddress = baseAddress + (((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF));
				record.data = new byte[count];
				System.arraycopy(bytes, 4, record.data, 0, count);
				dataRecords.add(record);
			} else if (type == TYPE_EXTENDED_SEGMENT_ADDRESS || type == TYPE_EXTENDED_LINEAR_ADDRESS) {
				if (count != 2) return false;
				int value = ((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF);
				// The base applies only to data records that follow. For example, value 0x1000
				// gives base 0x10000 as a segment address and 0x10000000 as a linear address.
				baseAddress = (type == TYPE_EXTENDED_SEGMENT_ADDRESS) ? (value << 4) : (value << 16);
			}
		}
		// records stays null if there was no data record, and also after any early false return,
		// because it was cleared above.
		if (!dataRecords.isEmpty()) {
			records = dataRecords.toArray(new DataRecord[dataRecords.size()]);
		}
		return true;
	}

	/**
	 * @return the data records read, or null if there was no data
	 */
	public DataRecord[] getRecords() {
		return records;
	}
}
