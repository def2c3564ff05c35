/*
 * Tests that EncryptFile cuts plain write APDUs into encrypted AdminExec pieces no longer than a
 * given limit, under two algorithms. The first algorithm takes PID and a root key. The second also
 * takes FID, MID and a MAC key. Each result is decrypted again with an AdminExecCryptControl from
 * AdminExecCryptControlTest, which supplies the shared keys, IDs and assertPatch, and the pieces
 * must rebuild the original write. Further tests check the key checks, the triple DES key
 * derivations, and main's encrypt and decrypt round trip on a script file.
 */
package com.ralvelor.encrypt.apdu.generator;

import static com.ralvelor.crypto.util.HexUtil.byteArrayToHexString;
import static com.ralvelor.crypto.util.HexUtil.hexStringToByteArray;
import static com.ralvelor.encrypt.apdu.generator.AdminExecCryptControlTest.FID;
import static com.ralvelor.encrypt.apdu.generator.AdminExecCryptControlTest.MAC_KEY;
import static com.ralvelor.encrypt.apdu.generator.AdminExecCryptControlTest.MID;
import static com.ralvelor.encrypt.apdu.generator.AdminExecCryptControlTest.PATCH_ID;
import static com.ralvelor.encrypt.apdu.generator.AdminExecCryptControlTest.PID;
import static com.ralvelor.encrypt.apdu.generator.AdminExecCryptControlTest.PLAIN_APDU;
import static com.ralvelor.encrypt.apdu.generator.AdminExecCryptControlTest.ROOT_KEY;
import static com.ralvelor.encrypt.apdu.generator.AdminExecCryptControlTest.assertPatch;
import static com.ralvelor.encrypt.apdu.generator.AdminExecCryptControlTest.v1;
import static com.ralvelor.encrypt.apdu.generator.AdminExecCryptControlTest.v2;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvelor.crypto.DesCrypto;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptFileTest {

	/** a write of 64 bytes at 0x0100: cut into several AdminExec APDUs */
	private static final byte[] LONG_DATA = Arrays.copyOf(AdminExecCryptControlTest.PATCH_DATA, 64);
	/**
	 * Header 00D6, P1P2 0100 and Lc 0x40, so the header announces exactly the 64 data bytes at
	 * offset 0x0100 that the tests later expect assertPatch to see.
	 */
	private static final String LONG_APDU = "00D6010040" + byteArrayToHexString(LONG_DATA);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Decrypts every piece under PATCH_ID and ROOT_KEY, keeping list order, so that assertPatch
	 * can lay the pieces' writes back over one another in sequence.
	 */
	private static String[] decryptAll(AdminExecCryptControl control, List<byte[]> apdus) throws Exception {
		String[] plain = new String[apdus.size()];
		for (int i = 0; i < plain.length; i++) plain[i] = control.decryptPatchLine(PATCH_ID, ROOT_KEY, byteArrayToHexString(apdus.get(i)));
		return plain;
	}

	@Test
	public void getEncryptedApduCutsALongApduForEitherAlgorithm() throws Exception {
		// A 64-byte write cannot fit one 40-byte AdminExec APDU, so at least two pieces must come
		// out, each within the limit.
		List<byte[]> first = EncryptFile.getEncryptedAPDU(hexStringToByteArray(LONG_APDU), PID, ROOT_KEY, 40);
		assertTrue(first.size() > 1);
		for (byte[] apdu : first) assertTrue(apdu.length <= 40);
		assertPatch(decryptAll(v1(), first), 0x0100, LONG_DATA);

		// The second algorithm is called with a 64-byte limit, which still forces a cut of the 64
		// bytes of data.
		List<byte[]> second = EncryptFile.getEncryptedAPDU(hexStringToByteArray(LONG_APDU), PID, FID, MID, ROOT_KEY, MAC_KEY, 64);
		assertTrue(second.size() > 1);
		assertPatch(decryptAll(v2(MAC_KEY), second), 0x0100, LONG_DATA);

		// A short write fits in one piece and must decrypt back to exactly the plain APDU.
		List<byte[]> single = EncryptFile.getEncryptedAPDU(hexStringToByteArray(PLAIN_APDU), PID, FID, MID, ROOT_KEY, MAC_KEY, 64);
		assertEquals(PLAIN_APDU, decryptAll(v2(MAC_KEY), single)[0]);
	}

	@Test
	public void getEncryptedApduCutsAWriteIntoTenOrMorePiecesAcrossA256ByteBoundary() throws Exception {
		// Lc 0xFF carries 255 bytes from offset 0x00F0 to 0x01EE, so the write crosses the 0x0100
		// boundary where P1 changes. The test requires at least 10 pieces of at most 64 bytes
		// each.
		byte[] data = new byte[255];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		List<byte[]> pieces = EncryptFile.getEncryptedAPDU(hexStringToByteArray("00D600F0FF" + byteArrayToHexString(data)), PID, FID, MID, ROOT_KEY, MAC_KEY, 64);
		assertTrue(pieces.size() >= 10);
		assertPatch(decryptAll(v2(MAC_KEY), pieces), 0x00F0, data);
	}

	@Test
	public void getEncryptedApduChecksKeysAndLength() throws Exception {
		// Four cases paired by index: a root key two hex digits short, a non-hex first digit, a
		// limit of 20 and a limit of 257. Each must throw IllegalArgumentException.
		String[] rootKeys = { ROOT_KEY.substring(2), "X" + ROOT_KEY.substring(1), ROOT_KEY, ROOT_KEY };
		int[] lengths = { 64, 64, 20, 257 };
		for (int i = 0; i < rootKeys.length; i++) {
			try {
				EncryptFile.getEncryptedAPDU(hexStringToByteArray(PLAIN_APDU), PID, rootKeys[i], lengths[i]);
				fail("case " + i + " must be refused");
			} catch (IllegalArgumentException e) {
				// refused
			}
		}
		try {
			// The second form must also check the MAC key, here broken by a non-hex first digit.
			EncryptFile.getEncryptedAPDU(hexStringToByteArray(PLAIN_APDU), PID, FID, MID, ROOT_KEY, "G" + MAC_KEY.substring(1), 64);
			fail("a MAC key that is not hex must be refused");
		} catch (IllegalArgumentException e) {
			// refused
		}
	}

	@Test
	public void keyDerivationsAreTripleDesCbcOfTheData() throws Exception {
		byte[] eeprom = hexStringToByteArray(ROOT_KEY);
		byte[] rom = hexStringToByteArray(MAC_KEY);
		byte[] cplc = hexStringToByteArray("0102030405060708");
		DesCrypto des = new DesCrypto();
		// Each derivation must equal DesCrypto CBC encryption of the first argument under the
		// second. getLogKey takes rom as data and eeprom as key, and getDarkKey adds the 8-byte
		// CPLC as the extra argument.
		assertArrayEquals(des.encrypt(eeprom, rom, "CBC"), EncryptFile.getEncryptionKey(eeprom, rom));
		assertArrayEquals(des.encrypt(rom, eeprom, "CBC"), EncryptFile.getLogKey(rom, eeprom));
		assertArrayEquals(des.encrypt(eeprom, rom, "CBC", cplc), EncryptFile.getDarkKey(eeprom, rom, cplc));

		// Inputs of the wrong length or null must give null rather than throw: 15 bytes of data, a
		// null key, or a 7-byte CPLC.
		byte[] shortData = Arrays.copyOf(rom, 15);
		assertNull(EncryptFile.getEncryptionKey(shortData, rom));
		assertNull(EncryptFile.getEncryptionKey(eeprom, null));
		assertNull(EncryptFile.getLogKey(eeprom, shortData));
		assertNull(EncryptFile.getDarkKey(eeprom, rom, Arrays.copyOf(cplc, 7)));
	}

	/** Encrypts the script with main, checks the _Encrypted file, decrypts it with main and returns the decrypted APDUs. */
	private List<String> encryptAndDecryptScript(String[] keyArgs, String adminExecHeader) throws Exception {
		// Eight script lines map to one encrypted line each. The exceptions are the long write and
		// its "#!" copy, which expand into several pieces apiece.
		File script = folder.newFile("script.txt");
		Files.write(script.toPath(), Arrays.asList("# a remark", "/select A000000003000000 " + ROOT_KEY,
				"/send 00A4040008A000000003000000 9000", "/send " + PLAIN_APDU + " 9000", "#!/send " + PLAIN_APDU,
				"/send \"80D6001008 0102030405060708\"", "/send " + LONG_APDU, "#!/send " + LONG_APDU));
		List<String> args = new ArrayList<String>(Arrays.asList("-e", script.getPath()));
		args.addAll(Arrays.asList(keyArgs));
		EncryptFile.main(args.toArray(new String[0]));

		List<String> encrypted = Files.readAllLines(new File(script.getPath() + "_Encrypted").toPath());
		assertEquals("# a remark #Remark Omitted", encrypted.get(0));
		assertEquals("/select ${TRANSPORT_KEY} #Random Bytes Replaced by the Transport_key", encrypted.get(1));
		assertEquals("/send 00A4040008A000000003000000 9000 #No action", encrypted.get(2));
		// adminExecHeader is a regex fragment, so any "." in it matches any single hex digit.
		assertTrue(encrypted.get(3).matches("/send " + adminExecHeader + "[0-9A-F]+ 9000 #Encrypted APDU"));
		assertTrue(encrypted.get(4).matches("#/send " + adminExecHeader + "[0-9A-F]+ #Remark Encrypted"));
		assertTrue(encrypted.get(5).matches("/send " + adminExecHeader + "[0-9A-F]+ #Encrypted APDU"));
		// the long APDU in pieces, then its remarked copy with every piece remarked
		int pieceCount = (encrypted.size() - 6) / 2;
		assertTrue(pieceCount > 1);
		for (String line : encrypted.subList(6, 6 + pieceCount))
			assertTrue(line.matches("/send " + adminExecHeader + "[0-9A-F]+ #Encrypted APDU"));
		for (String line : encrypted.subList(6 + pieceCount, encrypted.size()))
			assertTrue(line.matches("#/send " + adminExecHeader + "[0-9A-F]+ #Remark Encrypted"));

		// The same key arguments are kept, and only the mode and the input file are swapped for
		// the decrypt run.
		args.set(0, "--decrypt");
		args.set(1, script.getPath() + "_Encrypted");
		EncryptFile.main(args.toArray(new String[0]));
		List<String> decrypted = Files.readAllLines(new File(script.getPath() + "_Encrypted_Decrypted").toPath());
		// Decryption writes exactly one line for each encrypted line, which lets the piece indices
		// from the encrypted file be reused.
		assertEquals(encrypted.size(), decrypted.size());
		assertEquals("#! a remark #Remark Omitted #Line retained from Encrypted file", decrypted.get(0));
		assertEquals("/send 00A4040008A000000003000000 9000 #No action #No action", decrypted.get(2));
		assertEquals("/send " + PLAIN_APDU + " 9000 #Decrypted APDU", decrypted.get(3));
		assertEquals("/send " + PLAIN_APDU + " #Decrypted APDU", decrypted.get(5));
		// Strips the "/send " prefix and the " #Decrypted APDU" suffix, so that only the hex of
		// each decrypted piece is passed to assertPatch.
		List<String> pieces = new ArrayList<String>();
		for (String line : decrypted.subList(6, 6 + pieceCount))
			pieces.add(line.replace("/send ", "").replace(" #Decrypted APDU", ""));
		return pieces;
	}

	@Test
	public void mainEncryptsAScriptAndDecryptsItBackWithTheFirstAlgorithm() throws Exception {
		// Three key arguments select the first algorithm, with a 40-byte limit.
		List<String> pieces = encryptAndDecryptScript(new String[] { PATCH_ID, ROOT_KEY, "40" }, "00200000");
		assertPatch(pieces.toArray(new String[0]), 0x0100, LONG_DATA);
	}

	@Test
	public void mainEncryptsAScriptAndDecryptsItBackWithTheSecondAlgorithm() throws Exception {
		// Six key arguments select the second algorithm, with a 64-byte limit. The ".." in the
		// expected header lets two hex digits vary.
		List<String> pieces = encryptAndDecryptScript(new String[] { PATCH_ID, "02", "03", ROOT_KEY, MAC_KEY, "64" }, "00210000..03020150");
		assertPatch(pieces.toArray(new String[0]), 0x0100, LONG_DATA);
	}
}
