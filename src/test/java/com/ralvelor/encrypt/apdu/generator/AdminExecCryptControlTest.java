/*
 * Checks the two patch-encryption algorithms chosen by AdminExecCryptControlFactory. Test data is
 * built as INTEL-HEX text with record and encrypted line by line or as a patch file into APDUs.
 * The result is then decrypted again and compared by assertPatch with the addresses and bytes it
 * should write. Expected outputs are recomputed with the JCE and BouncyCastle: 3DES-CBC under the
 * root key for the first algorithm, and 3DES CMAC key derivation, encryption and MAC for the
 * second.
 */
package com.ralvelor.encrypt.apdu.generator;

import static com.ralvelor.crypto.util.HexUtil.byteArrayToHexString;
import static com.ralvelor.crypto.util.HexUtil.hexStringToByteArray;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.flexiprovider.core.FlexiCoreProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdminExecCryptControlTest {

	/**
	 * 16-byte two-key 3DES keys; they are widened to K1|K2|K1 by appending their first 8 bytes.
	 */
	static final String ROOT_KEY = "00112233445566778899AABBCCDDEEFF";
	static final String MAC_KEY = "0F0E0D0C0B0A09080706050403020100";
	static final String OTHER_KEY = "FFEEDDCCBBAA99887766554433221100";
	static final String PATCH_ID = "01";
	/**
	 * In the second algorithm's APDU the key ID appears as MID, FID, PID, then 'P' (0x50).
	 */
	static final byte PID = 0x01, FID = 0x02, MID = 0x03;
	/**
	 * Header 80 D6 00 10 with Lc 08 and eight data bytes: 13 bytes in all.
	 */
	static final String PLAIN_APDU = "80D6001008" + "0102030405060708";

	/** 240 bytes at 0x120100: more than one APDU for either algorithm */
	static final byte[] PATCH_DATA = new byte[240];
	static {
		// Bytes 0..239, so misplaced or reordered parts show up in assertPatch.
		for (int i = 0; i < PATCH_DATA.length; i++) PATCH_DATA[i] = (byte) i;
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** One INTEL-HEX line with its checksum. */
	static String record(int type, int address, byte[] data) {
		// The layout is count, address high and low, type, data and checksum, which is what
		// IntelHEX checks.
		byte[] bytes = new byte[data.length + 5];
		bytes[0] = (byte) data.length;
		bytes[1] = (byte) (address >> 8);
		bytes[2] = (byte) address;
		bytes[3] = (byte) type;
		System.arraycopy(data, 0, bytes, 4, data.length);
		int sum = 0;
		for (int i = 0; i < bytes.length - 1; i++) sum += bytes[i];
		// The checksum is minus the sum of the other bytes, so all bytes sum to 0 mod 256; the end
		// record becomes :00000001FF.
		bytes[bytes.length - 1] = (byte) -sum;
		return ":" + byteArrayToHexString(bytes) + "\n";
	}

	static String patchHex() {
		// The linear base 0x0012 << 16 = 0x120000 plus the data address 0x0100 puts PATCH_DATA at
		// 0x120100.
		return record(4, 0, hexStringToByteArray("0012")) + record(0, 0x0100, PATCH_DATA) + record(1, 0, new byte[0]);
	}

	static AdminExecCryptControl v1() throws Exception {
		// Mask number 52 selects the first algorithm, 53 the second, and -1 none.
		return AdminExecCryptControlFactory.createInstance(52, new FlexiCoreProvider());
	}

	static AdminExecCryptControlv2 v2(String macKey) throws Exception {
		AdminExecCryptControlv2 control = (AdminExecCryptControlv2) AdminExecCryptControlFactory.createInstance(53, new FlexiCoreProvider());
		// The second algorithm keeps the root key, MAC key and key ID set here, and its encryption
		// and decryption use them.
		control.configure(ROOT_KEY, macKey, new ApduKeyID(MID, FID, PID, "P"));
		return control;
	}

	/** Each decrypted APDU writes the next part of the data at the next address. */
	static void assertPatch(String[] apdus, int address, byte[] data) {
		int pos = 0;
		for (String apdu : apdus) {
			byte[] bytes = hexStringToByteArray(apdu);
			int length = bytes[4] & 0xFF;
			// The address is split over the APDU: bits 16-23 in byte 0 and bits 0-15 in P1 P2, so
			// the first APDU at 0x120100 starts 12 D6 01 00.
			assertEquals(address + pos, ((bytes[0] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF));
			assertEquals((byte) 0xD6, bytes[1]);
			assertEquals(5 + length, bytes.length);
			assertArrayEquals(Arrays.copyOfRange(data, pos, pos + length), Arrays.copyOfRange(bytes, 5, bytes.length));
			pos += length;
		}
		// Every data byte must be covered, with none left over.
		assertEquals(data.length, pos);
	}

	private String[] decryptAll(AdminExecCryptControl control, String[] encrypted) throws Exception {
		String[] plain = new String[encrypted.length];
		// Uses the same patch ID and root key as the encryption.
		for (int i = 0; i < encrypted.length; i++) plain[i] = control.decryptPatchLine(PATCH_ID, ROOT_KEY, encrypted[i]);
		return plain;
	}

	private String writeLines(String name, String... lines) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	@Test
	public void factoryChoosesTheAlgorithmByMaskNumber() throws Exception {
		assertTrue(v1() instanceof AdminExecCryptControlv1);
		assertTrue(AdminExecCryptControlFactory.createInstance(53, new FlexiCoreProvider()) instanceof AdminExecCryptControlv2);
		assertNull(AdminExecCryptControlFactory.createInstance(-1, new FlexiCoreProvider()));
	}

	@Test
	public void firstAlgorithmEncryptsALineUnderTheRootKeyAndDecryptsItBack() throws Exception {
		AdminExecCryptControl control = v1();
		String encrypted = control.encryptPatchLine(PATCH_ID, ROOT_KEY, PLAIN_APDU);
		// Lc 0x10 = 16: magic CAFE (2 bytes), patch ID (1) and the 13-byte APDU fill exactly two
		// DES blocks.
		assertTrue(encrypted.startsWith("0020000010"));

		// 3DES-CBC (K1|K2|K1, zero IV) over magic CAFE, the patch ID and the APDU
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexStringToByteArray(ROOT_KEY + ROOT_KEY.substring(0, 16)), "DESede"),
				new IvParameterSpec(new byte[8]));
		// substring(10) skips the 5-byte header.
		assertEquals("CAFE" + PATCH_ID + PLAIN_APDU,
				byteArrayToHexString(cipher.doFinal(hexStringToByteArray(encrypted.substring(10)))));

		assertEquals(PLAIN_APDU, control.decryptPatchLine(PATCH_ID, ROOT_KEY, encrypted));
	}

	@Test
	public void firstAlgorithmEncryptsAPatchFileAndDecryptsAFileOfLines() throws Exception {
		AdminExecCryptControl control = v1();
		control.encryptedPatchFile(PATCH_ID, "40", ROOT_KEY, new ByteArrayInputStream(patchHex().getBytes()));
		String[] encrypted = control.getEncryptedPatch();
		// The maximum length 40 is in decimal bytes, and each encrypted APDU must keep to it.
		assertEquals(10, encrypted.length);
		for (String apdu : encrypted) assertTrue(apdu.length() / 2 <= 40);
		assertPatch(decryptAll(control, encrypted), 0x120100, PATCH_DATA);

		// A line that is not an encrypted APDU is passed through unchanged, and line order is
		// kept.
		String file = writeLines("patch.txt", encrypted[0], "a plain line", encrypted[1]);
		String[] decrypted = control.decryptPatchFile(PATCH_ID, ROOT_KEY, file);
		assertEquals(decryptAll(control, encrypted)[0], decrypted[0]);
		assertEquals("a plain line", decrypted[1]);
		assertEquals(decryptAll(control, encrypted)[1], decrypted[2]);
	}

	private static byte[] cmac(String key, byte[] data) {
		CMac mac = new CMac(new DESedeEngine());
		// The output is the 8-byte DES block size.
		mac.init(new KeyParameter(hexStringToByteArray(key + key.substring(0, 16))));
		mac.update(data, 0, data.length);
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}

	@Test
	public void secondAlgorithmBuildsTheApduWithKeyIdPayloadAndMac() throws Exception {
		AdminExecCryptControlv2 control = v2(MAC_KEY);
		byte[] apdu = hexStringToByteArray(control.encryptPatchLine(PATCH_ID, ROOT_KEY, PLAIN_APDU));
		assertEquals("00210000", byteArrayToHexString(apdu, 0, 4));
		// Lc counts everything after the 5-byte header.
		assertEquals(apdu.length - 5, apdu[4] & 0xFF);
		assertEquals("03020150", byteArrayToHexString(apdu, 5, 4));

		// the MAC: 3DES CMAC under the MAC key over key ID and encrypted payload
		byte[] macked = Arrays.copyOfRange(apdu, 5, apdu.length - 8);
		assertArrayEquals(cmac(MAC_KEY, macked), Arrays.copyOfRange(apdu, apdu.length - 8, apdu.length));

		// the payload key: CMAC under the root key of label | 00 | 0080 | counter | context, for counters 1 and 2
		String label = "0000000000" + byteArrayToHexString("EncKeyP".getBytes()) + "000080";
		byte[] k1 = cmac(ROOT_KEY, hexStringToByteArray(label + "01" + "030201"));
		byte[] k2 = cmac(ROOT_KEY, hexStringToByteArray(label + "02" + "030201"));
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		// The two 8-byte CMAC outputs form a 16-byte key, used as k1|k2|k1 with a zero IV.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexStringToByteArray(byteArrayToHexString(k1) + byteArrayToHexString(k2)
				+ byteArrayToHexString(k1)), "DESede"), new IvParameterSpec(new byte[8]));
		// Skips the 4-byte key ID.
		String plain = byteArrayToHexString(cipher.doFinal(Arrays.copyOfRange(macked, 4, macked.length)));
		// After the skipped first byte come five A5 bytes, CAFE, the APDU, then 80 00 00, which
		// pads 1 + 5 + 2 + 13 = 21 bytes to 24, three DES blocks.
		assertEquals("A5A5A5A5A5CAFE" + PLAIN_APDU + "800000", plain.substring(2));

		assertEquals(PLAIN_APDU, control.decryptPatchLine(PATCH_ID, ROOT_KEY, byteArrayToHexString(apdu)));

		// the payload gives back the APDU without its padding, on either side
		EncryptApdu encryptApdu = new EncryptApdu(ROOT_KEY, MAC_KEY, new ApduKeyID(MID, FID, PID, "P"));
		// EncryptApdu used directly must give the unpadded APDU both after encrypting and after
		// decrypting the control's APDU.
		encryptApdu.calcEncAPDU(PLAIN_APDU);
		assertEquals(PLAIN_APDU, byteArrayToHexString(encryptApdu.getEncApduPayload().getPlainAPDU()));
		encryptApdu.decryptEncAPDU(apdu);
		assertEquals(PLAIN_APDU, byteArrayToHexString(encryptApdu.getEncApduPayload().getPlainAPDU()));
	}

	@Test
	public void secondAlgorithmWorksWithTheCallersOwnProvider() throws Exception {
		AdminExecCryptControlv2 control = (AdminExecCryptControlv2) AdminExecCryptControlFactory.createInstance(53, new BouncyCastleProvider());
		control.configure(ROOT_KEY, MAC_KEY, new ApduKeyID(MID, FID, PID, "P"));
		// A line encrypted with the BouncyCastle provider must decrypt under a FlexiCore instance,
		// so the output does not depend on the provider.
		String encrypted = control.encryptPatchLine(PATCH_ID, ROOT_KEY, PLAIN_APDU);
		assertEquals(PLAIN_APDU, v2(MAC_KEY).decryptPatchLine(PATCH_ID, ROOT_KEY, encrypted));
	}

	@Test
	public void secondAlgorithmEncryptsAPatchFileAndDecryptsAFileOfLines() throws Exception {
		AdminExecCryptControlv2 control = v2(MAC_KEY);
		File hex = folder.newFile("patch.hex");
		Files.write(hex.toPath(), patchHex().getBytes());
		// The second algorithm also takes the file itself; with 64-byte APDUs the 240 bytes take 9
		// APDUs.
		control.encryptedPatchFile(PATCH_ID, "64", ROOT_KEY, hex);
		String[] encrypted = control.getEncryptedPatch();
		assertEquals(9, encrypted.length);
		for (String apdu : encrypted) assertTrue(apdu.length() / 2 <= 64);
		assertPatch(decryptAll(control, encrypted), 0x120100, PATCH_DATA);

		String file = writeLines("patch.txt", "a plain line", encrypted[1]);
		String[] decrypted = control.decryptPatchFile(PATCH_ID, ROOT_KEY, file);
		assertEquals("a plain line", decrypted[0]);
		assertEquals(decryptAll(control, encrypted)[1], decrypted[1]);
	}

	@Test
	public void intelHexRecordsAreReadUpToTheEndOfFile() throws Exception {
		// extended segment address 0x1000 * 16, a start address record, and data after the end ignored
		String hex = record(2, 0, hexStringToByteArray("1000")) + record(3, 0, hexStringToByteArray("00000000"))
				+ record(0, 0x0020, hexStringToByteArray("AABB")) + "\n" + record(1, 0, new byte[0])
				+ record(0, 0x0040, hexStringToByteArray("CCDD"));
		AdminExecCryptControl control = v1();
		control.encryptedPatchFile(PATCH_ID, "40", ROOT_KEY, new ByteArrayInputStream(hex.getBytes()));
		assertPatch(decryptAll(control, control.getEncryptedPatch()), 0x010020, hexStringToByteArray("AABB"));
	}

	@Test
	public void badPatchFilesAndApduLengthsAreRefusedByBothAlgorithms() throws Exception {
		String good = patchHex();
		// Case 0 sets the first record's checksum to 00, case 1 is a line with no colon, and case
		// 2 has a count of 3 with only 2 data bytes. Case 3 is a data record at 0xD00000 with no
		// end record, and case 4 is only an end record. Cases 5-7 use the good file with lengths
		// 12, 256 and 4O (letter O).
		String[] hexFiles = { good.replaceFirst("..\n", "00\n"), "0200000400127C\n", good.replaceFirst(":02", ":03"),
				record(4, 0, hexStringToByteArray("00D0")) + record(0, 0, new byte[] { 1 }), record(1, 0, new byte[0]), good, good, good };
		String[] lengths = { "40", "40", "40", "40", "40", "12", "256", "4O" };
		AdminExecCryptControl[] controls = { v1(), v2(MAC_KEY) };
		for (AdminExecCryptControl control : controls) {
			for (int i = 0; i < hexFiles.length; i++) {
				try {
					// Any exception counts as a refusal, for each case and both algorithms.
					control.encryptedPatchFile(PATCH_ID, lengths[i], ROOT_KEY, new ByteArrayInputStream(hexFiles[i].getBytes()));
					fail("case " + i + " must be refused by " + control.getClass().getSimpleName());
				} catch (Exception e) {
					// refused
				}
			}
		}
	}

	@Test
	public void aWrongKeyDoesNotDecrypt() throws Exception {
		AdminExecCryptControl first = v1();
		try {
			first.decryptPatchLine(PATCH_ID, OTHER_KEY, first.encryptPatchLine(PATCH_ID, ROOT_KEY, PLAIN_APDU));
			fail("the first algorithm must not decrypt under another root key");
		} catch (Exception e) {
			// Under another root key the first algorithm rejects the line at its magic-byte check.
			assertTrue(e.getMessage().contains("MAGIC BYTES"));
		}
		String encrypted = v2(MAC_KEY).encryptPatchLine(PATCH_ID, ROOT_KEY, PLAIN_APDU);
		try {
			// A different MAC key fails with exactly this message, even though the root key is
			// right.
			v2(OTHER_KEY).decryptPatchLine(PATCH_ID, ROOT_KEY, encrypted);
			fail("the second algorithm must not accept another MAC key");
		} catch (Exception e) {
			assertEquals("Mac Verification failed.", e.getMessage());
		}
	}
}
