/*
 * Checks HexUtil's conversions between bytes and hex, and the script syntax of parseData. The
 * syntax covers hex bytes, #( ) length prefixes, %( ) TLV lengths, |text|, and [a-b] and [nxb]
 * ranges. Broken scripts must raise IllegalArgumentException.
 */
package com.ralvelor.crypto.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HexUtilTest {

	@Test
	public void convertsBetweenBytesAndHex() {
		byte[] bytes = { 0x00, 0x1F, (byte) 0xA5, (byte) 0xFF };
		assertEquals("001FA5FF", HexUtil.byteArrayToHexString(bytes));
		assertEquals("A5FF", HexUtil.byteArrayToHexString(bytes, 2, 2));
		// Offset 3 with length 2 runs past the 4 bytes and gives null; odd-length or non-hex
		// strings also give null.
		assertNull(HexUtil.byteArrayToHexString(bytes, 3, 2));
		assertArrayEquals(bytes, HexUtil.hexStringToByteArray("001fa5FF"));
		assertNull(HexUtil.hexStringToByteArray("001"));
		assertNull(HexUtil.hexStringToByteArray("00G1"));
		assertEquals((byte) 0xA5, HexUtil.hexStringToByte("A5"));
		// More than one byte of hex gives 0.
		assertEquals(0, HexUtil.hexStringToByte("A5A5"));
	}

	private static void assertParsed(String expectedHex, String script) {
		assertEquals(expectedHex, HexUtil.byteArrayToHexString(HexUtil.parseData(script)));
	}

	@Test
	public void parsesLengthBracketsTextAndRanges() {
		assertParsed("00A4040003A00001", "00 A4 04 00 #(A0 00 01)");
		// The inner prefix counts BB CC as 02; the outer one counts 00 AA 02 BB CC as 05.
		assertParsed("0500AA02BBCC", "#(00 AA #(BB CC))");
		assertParsed("0041424344", "00 |ABCD|");
		assertParsed("00010203", "[00-03]");
		assertParsed("030201", "[03-01]");
		// Three copies of byte 0x41.
		assertParsed("414141", "[03x41]");

		byte[] bigTlv = HexUtil.parseData("70 %([80x00])");
		// 128 bytes need the two-byte length 81 80: 1 tag + 2 + 128 = 131.
		assertEquals(3 + 128, bigTlv.length);
		assertEquals("708180", HexUtil.byteArrayToHexString(bigTlv, 0, 3));
		byte[] hugeTlv = HexUtil.parseData("%([FFx01][02x01])");
		assertEquals(3 + 257, hugeTlv.length);
		// With no tag, 257 bytes need the three length bytes 82 01 01.
		assertEquals("820101", HexUtil.byteArrayToHexString(hugeTlv, 0, 3));
		// the long length fills the buffer of 256 bytes exactly
		byte[] fullTlv = HexUtil.parseData("%([FFx01])");
		assertEquals(2 + 255, fullTlv.length);
		assertEquals("81FF01", HexUtil.byteArrayToHexString(fullTlv, 0, 3));
		// Index 256 is the last of the 257 bytes, the final 01 of the data.
		assertEquals(1, fullTlv[256]);
	}

	@Test
	public void refusesBadScripts() {
		// An unclosed bracket, an odd digit count, a bad hex digit, an unknown range operator, and
		// a bad digit inside a range.
		String[] bad = { "#(0102", "012", "0G", "[00y03]", "[0G-03]" };
		for (String script : bad) {
			try {
				HexUtil.parseData(script);
				fail("'" + script + "' must be refused");
			} catch (IllegalArgumentException e) {
				// refused
			}
		}
	}
}
