package com.ralvelor.encrypt.apdu.generator;

import com.ralvelor.crypto.util.HexUtil;
import com.ralvelor.id.common.fileio.FileIO;

import de.flexiprovider.core.FlexiCoreProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Converts script lines for the two crypto variants; all working state is kept in static fields,
 * so each run or getEncryptedAPDU call overwrites the previous one's settings.
 */
public class EncryptFile {
	private static final int ERROR = -1;
	private static final String SEND_TOKEN = "/send ";
	private static final String SELECT_TOKEN = "00A40400";
	private static final String TOKEN_BOOT = "/send 00F00000";
	private static final String PROTECTION_TOKEN = "/send 00100000";
	private static final String FUSE_TOKEN = "/send 00000000";
	private static final String TOKEN_TO_DECRYPT = "/send 00200000";
	private static final String TOKEN_FOR_NEW_DECRYPT = "/send 00210000";
	private static final String REMARK = "#";
	private static final String MODE_ENCRYPT = "-e";
	private static final String MODE_ENCRYPT2 = "--encrypt";
	private static final String MODE_DECRYPT = "-d";
	private static final String MODE_DECRYPT2 = "--decrypt";
	private static final String POSTFIX_ENCRYPT = "_Encrypted";
	private static final String POSTFIX_DECRYPT = "_Decrypted";
	/**
	 * Must equal the number of entries in CMD_SET, which is 14, or validateLine reads past the
	 * array or skips commands.
	 */
	private final int CMD_NO = 14;
	private String[] CMD_SET = { "/send", "/select", "/identify", "/card",
			"/cap-sign", "/cap-load-auth", "/cap-inst-auth", "/cap-info",
			"/cap-clear", "/atr", "/applet", "/term", "/set-var", "/close", };

	private static byte patchId;
	private static byte fabId;
	private static byte maskId;

	private static String adminRootKey;

	private static String adminMacKey;

	private String newLogName;
	private String newDataFileName;
	private String[] fileData;
	private static String[] newFileData;
	private String expectedResponse = "";
	private static AdminExecCryptControl crypto;
	/**
	 * Key IDs for encryption
	 */
	private static ApduKeyID Context;

	private static int APDULength = 0;
	private static int indexOfData = 0;

	private static String directory = "";

	private static boolean modeEncrypt;

	private static boolean cryptControlv1;

	private static boolean cryptControlv2;

	private boolean remarkValid = false;

	private boolean returnLine = false;

	private boolean convertedAPDU = false;
	/**
	 * Data length
	 */
	private static final int DATA_LENGTH = 16;

	/**
	 * Init vector length
	 */
	private static final int INIT_LENGTH = 8;

	/**
	 * Length of the triple DES encryption key.
	 */
	private static final int TRI_DES_LENGTH = 24;

	/**
	 * All-zero IV used by getEncryptionKey and getLogKey.
	 */
	private static byte[] DEFAULT_INIT = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00 };

	/**
	 * Returns encryption key for aes key derive.
	 * 
	 * @param eepromData
	 *            EEPROM data.
	 * @param romData
	 *            ROM data
	 * @return encryption key or null if parameters are not valid
	 */
	public static byte[] getEncryptionKey(byte[] eepromData, byte[] romData) {

		byte[] retVal = null;

		if (null != romData && null != eepromData) {

			// Wrong sizes are reported on stderr and give null instead of an exception.
			if ((eepromData.length == DATA_LENGTH)
					&& (romData.length == DATA_LENGTH)) {
				// use zeros as init vector
				retVal = calculateKey(eepromData, romData, DEFAULT_INIT);
			} else {
				System.err
						.println("EEPROM and the ROM data should be 16 byte");
				retVal = null;
			} // if
		} else {
			System.err.println("EEPROM and the ROM data should be 16 byte");
			retVal = null;
		} // if

		return retVal;
	}

	/**
	 * Returns encryption key for loging in Secure Log.
	 * 
	 * @param romLogKey
	 *            ROM log key
	 * @param romData
	 *            ROM data
	 * @return encryption key or null if parameters are not valid
	 */
	public static byte[] getLogKey(byte[] romLogKey, byte[] romData) {

		byte[] retVal = null;

		if (null != romData && null != romLogKey) {

			// The log key length is not checked here; calculateKey throws IllegalArgumentException
			// unless it is 16 bytes.
			if ((romData.length == DATA_LENGTH)) {
				// use zeros as init vector
				retVal = calculateKey(romLogKey, romData, DEFAULT_INIT);
			} else {
				System.err.println("ROM data should be 16 byte");
				retVal = null;
			} // if
		} else {
			System.err
					.println("ROM LOG Key and the ROM data should be 16 byte");
			retVal = null;
		} // if

		return retVal;
	}

	/**
	 * Returns encryption key for darklock key derive.
	 * 
	 * @param eepromData
	 *            EEPROM data.
	 * @param romData
	 *            ROM data
	 * @param cplcData
	 *            CPLC data, used as init vector
	 * @return encryption key or null if parameters are not valid
	 */
	public static byte[] getDarkKey(byte[] eepromData, byte[] romData,
			byte[] cplcData) {

		byte[] retVal = null;

		if (null != romData && null != eepromData && null != cplcData) {

			if ((eepromData.length == DATA_LENGTH)
					&& (romData.length == DATA_LENGTH)
					&& (cplcData.length == INIT_LENGTH)) {
				retVal = calculateKey(eepromData, romData, cplcData);
			} else {
				System.err
						.println("EEPROM and the ROM data should be 16 byte, CPLC data should be 8 byte");
				retVal = null;
			} // if
		} else {
			System.err
					.println("EEPROM and the ROM data should be 16 byte, CPLC data should be 8 byte");
			retVal = null;
		} // if

		return retVal;
	}
	/**
	 * A null MAC key makes setUpCrypto choose the first variant.
	 */
	public static ArrayList<byte[]> getEncryptedAPDU(byte[] apdu, byte pid, String adminrootKey, int encLength) throws Exception {
		return getEncryptedAPDU(apdu, pid, (byte)0x00, 0, adminrootKey, null, encLength);
	}
	
	public static ArrayList<byte[]> getEncryptedAPDU(byte[] apdu, byte pid, byte fid, int mid, String adminrootKey, String adminmacKey, int encLength) throws Exception {
		setUpCrypto(pid, fid, mid, adminrootKey, adminmacKey, encLength);
		if (cryptControlv1)
			return encryptApduByOldAlgo(apdu, pid, adminrootKey, encLength);
		return encryptApduByNewAlgo(apdu, pid, fid, mid, adminrootKey, adminmacKey, encLength);
	}

	/**
	 * Checks the parameters and creates the crypto control: the first algorithm
	 * without a MAC key, the second with one.
	 */
	private static void setUpCrypto(byte pid, byte fid, int mid, String adminrootKey, String adminmacKey, int encLength) throws Exception {
		cryptControlv1 = false;
		cryptControlv2 = false;
		APDULength = encLength;
		patchId = pid;
		adminRootKey = adminrootKey;
		//check if command is for CryptControlV1
		if (adminmacKey == null) {
			// First variant: a root key of exactly 32 hex characters and an APDU length from 21 to
			// 256.
			if (adminrootKey.length() != 32 || encLength < 21 || encLength > 256) {
				System.err.println("Incorrect Parameters");
				throw new IllegalArgumentException("Incorrect Parameters");
			} else {
				//check adminKey has hex values
				char[] keyArray = adminrootKey.toCharArray();
				for(int i=0;i<keyArray.length;i++){
					if ((keyArray[i] < '0' || keyArray[i] > '9') 
							&& (keyArray[i] < 'A' || keyArray[i] > 'F') 
							&& (keyArray[i] < 'a' || keyArray[i] > 'f')) {
						System.err.println("Incorrect Parameters");
						throw new IllegalArgumentException("Incorrect Parameters");
					}
				}
				crypto = AdminExecCryptControlFactory.createInstance(52, new FlexiCoreProvider());
				cryptControlv1 = true;
			}
		} else {
			//check if adminroot, adminmac key is 32 characters and encryptionlength is correct
			if (adminrootKey.length() != 32 || adminmacKey.length() != 32 || encLength < 33 || encLength > 256) {
				System.err.println("Incorrect Parameters");
				throw new IllegalArgumentException("Incorrect Parameters");
			} else {
				//check adminKey has hex values
				char[] keyArray = adminrootKey.toCharArray();
				for(int i=0;i<keyArray.length;i++){
					if ((keyArray[i] < '0' || keyArray[i] > '9') 
							&& (keyArray[i] < 'A' || keyArray[i] > 'F') 
							&& (keyArray[i] < 'a' || keyArray[i] > 'f')) {
						System.err.println("Incorrect Parameters");
						throw new IllegalArgumentException("Incorrect Parameters");
					}
				}
				//check macKey has hex values
				keyArray = adminmacKey.toCharArray();
				for(int i=0;i<keyArray.length;i++){
					if ((keyArray[i] < '0' || keyArray[i] > '9') 
							&& (keyArray[i] < 'A' || keyArray[i] > 'F') 
							&& (keyArray[i] < 'a' || keyArray[i] > 'f')) {
						System.err.println("Incorrect Parameters");
						throw new IllegalArgumentException("Incorrect Parameters");
					}
				}
				crypto = AdminExecCryptControlFactory.createInstance(53, new FlexiCoreProvider());
				//create key Id for v2 cmds
				Context = new ApduKeyID((byte)mid, fid, pid, "P");
				//set flag for cryptcontrolv2 
				cryptControlv2 = true;
				//set the command/key Id parameters so that it will be used on encrypting
				try {
					((AdminExecCryptControlv2)crypto).configure(adminrootKey, adminmacKey, Context);
				} catch (Exception e) {
					// Only the message is kept; the original exception type and cause are dropped.
					throw new Exception(e.getMessage());
				}
			}
		}
	}

	/**
	 * Encrypts (-e, --encrypt) or decrypts (-d, --decrypt) a script of /send lines
	 * into the file of the same name with the postfix _Encrypted or _Decrypted.
	 * 
	 * @param args mode, script file, patch ID, [fab ID, mask ID,] admin root key,
	 *            [admin MAC key,] APDU length; IDs and keys in hex
	 */
	public static void main(String[] args) throws Exception {
		EncryptFile tool = new EncryptFile();
		try {
			// Five arguments select the first variant (mode, file, patch ID, root key, length),
			// eight the second (adding fab ID, mask ID and MAC key).
			boolean newAlgo = (args.length == 8);
			if (!newAlgo && args.length != 5) throw new IllegalArgumentException("Incorrect Parameters");
			modeEncrypt = args[0].equals(MODE_ENCRYPT) || args[0].equals(MODE_ENCRYPT2);
			if (!modeEncrypt && !args[0].equals(MODE_DECRYPT) && !args[0].equals(MODE_DECRYPT2))
				throw new IllegalArgumentException("Incorrect Parameters");
			setUpCrypto(parseId(args[2]), newAlgo ? parseId(args[3]) : 0, newAlgo ? parseId(args[4]) : 0,
					args[newAlgo ? 5 : 3], newAlgo ? args[6] : null, Integer.parseInt(args[args.length - 1]));
			tool.fileData = FileIO.readText(args[1]);
			if (tool.fileData == null) throw new IllegalArgumentException("No data in " + args[1]);
		} catch (Exception e) {
			System.err.println("Usage: EncryptFile -e|--encrypt|-d|--decrypt <scriptFile> <patchId> [<fabId> <maskId>] <adminRootKey> [<adminMacKey>] <apduLength>");
			// Any argument or read error ends the process with exit code -1 after printing the
			// usage.
			System.exit(ERROR);
		}
		tool.newDataFileName = args[1] + (modeEncrypt ? POSTFIX_ENCRYPT : POSTFIX_DECRYPT);
		ArrayList<String> lines = new ArrayList<String>();
		for (String line : tool.fileData) {
			if (modeEncrypt) {
				// Cropped pieces are stored from slot 1 on, and indexOfData counts them.
				newFileData = new String[line.length()];
				indexOfData = 0;
				newFileData[0] = tool.encryptLine(line);
				// a cropped APDU leaves the first entry empty and its pieces behind it
				for (int i = (indexOfData == 0) ? 0 : 1; i <= indexOfData; i++)
					lines.add(newFileData[i]);
			} else {
				lines.add(tool.decryptLine(line));
			}
		}
		// Files.write creates or truncates the output file and writes the lines as UTF-8.
		Files.write(Paths.get(tool.newDataFileName), lines);
	}

	private static byte parseId(String id) {
		byte[] idBytes = HexUtil.hexStringToByteArray(id);
		// Each ID must be exactly one byte, that is two hex digits.
		if (idBytes == null || idBytes.length != 1) throw new IllegalArgumentException("Incorrect Parameters");
		return idBytes[0];
	}

	private String decryptLine(String line) {
		// cut the remark written behind an AdminExec APDU
		String command = line.startsWith("#!") ? line.substring(2) : line;
		// The trailing remark is cut only for the two decryptable commands; other lines keep it
		// and are passed through.
		if ((command.startsWith(TOKEN_TO_DECRYPT) || command.startsWith(TOKEN_FOR_NEW_DECRYPT)) && line.contains(" " + REMARK))
			line = line.substring(0, line.indexOf(" " + REMARK));
		String tmpLine = validateLine(line);
		// validateLine sets returnLine when the line is to be written without crypto; it must be
		// cleared before the next line.
		if (returnLine) {
			returnLine = false;
			return tmpLine;
		}
		try {
			tmpLine = crypto.decryptPatchLine(HexUtil.byteToHexString(patchId), adminRootKey, tmpLine);
		} catch (Exception e) {
			System.err.println("Invalid input parameter given: " + e.getMessage());
			System.exit(ERROR);
		}
		if (remarkValid) {
			remarkValid = false;
			return "#" + SEND_TOKEN + tmpLine + expectedResponse + " #Decrypted APDU";
		}
		return SEND_TOKEN + tmpLine + expectedResponse + " #Decrypted APDU";
	}
	
	public String encryptLine(String line) {
		boolean multipleAPDU = false;
		String tmpLine = validateLine(line);
		if (returnLine) {
			returnLine = false;
			return tmpLine;
		}
		int maxPlainApduLength = 0;
		if(cryptControlv1){
		// First variant example: 21 gives 16 + 5 <= 21, so 13 bytes; 256 gives 261 > 256, so 256 -
		// 16 + 5 = 245 bytes.
		int multOfEight = (APDULength / 8) * 8;
		if (multOfEight + 5 <= APDULength) {
			maxPlainApduLength = multOfEight - 8 + 5;
		} else
			maxPlainApduLength = multOfEight - 16 + 5;
		} else { //for cryptControlv2
			// Second variant example: 256 gives 224 bytes; 33 gives 32 - 24 = 8 bytes.
			if (APDULength % 8 == 0) { //if APDULENGTH is multiple of 8
				maxPlainApduLength = ((APDULength/8)*8)-32;
			} else {
				maxPlainApduLength = ((APDULength/8)*8)-24;
			}
		}
		if ((tmpLine.length() / 2) > maxPlainApduLength) {
			// croppingAPDU writes the encrypted pieces into newFileData and always returns true,
			// so the caller returns an empty placeholder.
			multipleAPDU = croppingAPDU(tmpLine);
		}
		if (multipleAPDU) {
			multipleAPDU = false;
			return "";
		} else
			try {
				// On failure the whole process exits, also when reached through getEncryptedAPDU.
				tmpLine = crypto.encryptPatchLine(HexUtil.byteToHexString(patchId),
						adminRootKey, tmpLine);
			} catch (Exception e) {
				System.err.println("Invalid input parameter given: " + e.getMessage());
				System.exit(ERROR);
			}
		if (convertedAPDU) {
			convertedAPDU = false;
			if (remarkValid) {
				remarkValid = false;
				return "#" + SEND_TOKEN + tmpLine + expectedResponse
						+ " #Plain APDU converted and Encrypted";
			} else
				return SEND_TOKEN + tmpLine + expectedResponse
						+ " #Plain APDU converted and Encrypted";
		}
		if (remarkValid) {
			remarkValid = false;
			return "#" + SEND_TOKEN + tmpLine + expectedResponse
					+ " #Remark Encrypted";
		} else
			return SEND_TOKEN + tmpLine + expectedResponse
					+ " #Encrypted APDU";
	}

	/**
	 * Calculates encryption key by 3DES-CBC encrypting the data.
	 * 
	 * @param key
	 *            16 byte key, extended to a 24 byte 3DES key.
	 * @param data
	 *            16 bytes of data to encrypt.
	 * @param init
	 *            8 byte init vector.
	 * @return byte array containing the encryption key
	 */
	private static byte[] calculateKey(byte[] key, byte[] data, byte[] init) {
		if (null == key) {
			throw new IllegalArgumentException(
					"calculateKey: key argument is null");
		} // if

		if (DATA_LENGTH != key.length) {
			throw new IllegalArgumentException(
					"calculateKey: key argument has invalid size");
		} // if

		if (null == data) {
			throw new IllegalArgumentException(
					"calculateKey: data argument is null");
		} // if

		if (DATA_LENGTH != data.length) {
			throw new IllegalArgumentException(
					"calculateKey: data argument has invalid size");
		} // if

		if (null == init) {
			throw new IllegalArgumentException(
					"calculateKey: init vector argument is null");
		} // if

		if (INIT_LENGTH != init.length) {
			throw new IllegalArgumentException(
					"calculateKey: init vector argument has invalid size");
		} // if

		byte[] triDESKeyBytes = new byte[TRI_DES_LENGTH];

		// | 16 bytes of the input key | first 8 bytes of the input key |
		System.arraycopy(key, 0, triDESKeyBytes, 0, DATA_LENGTH);
		System.arraycopy(key, 0, triDESKeyBytes, DATA_LENGTH, INIT_LENGTH);

		// get the properly initialized 3DES Cipher
		SecretKeySpec triDesKey = null;
		IvParameterSpec initVector = null;
		Cipher triDES = null;

		try {
			triDesKey = new SecretKeySpec(triDESKeyBytes, "DESede");
			initVector = new IvParameterSpec(init);
			// Uses the default provider, not the one passed to the crypto control.
			triDES = Cipher.getInstance("DESede/CBC/NoPadding");
			triDES.init(Cipher.ENCRYPT_MODE, triDesKey, initVector);
		} // try
		catch (Exception e) {
			throw new RuntimeException("calculateKey: got Exception "
					+ e.getMessage());
		} // catch

		// Two 8-byte blocks in, so the derived key is 16 bytes.
		try {
			// encrypt the data with the 3DES
			return triDES.doFinal(data);
		} // try
		catch (Exception e) {
			throw new RuntimeException("calculateKey: got Exception "
					+ e.getMessage());
		} // catch
	}
	
	private static ArrayList<byte[]> encryptApduByOldAlgo(byte[] apdu, byte pid, String adminrootKey, int encLength) {
		ArrayList<byte[]> encryptedAPDUs = new ArrayList<byte[]>();
		APDULength = encLength;
		modeEncrypt = true;
		patchId = pid;
		adminRootKey = adminrootKey;
		
		newFileData = new String [apdu.length];
		indexOfData = 0;
		// The APDU is turned into a script line so that encryptLine and cropping can be reused.
		newFileData[0] = new EncryptFile().encryptLine(SEND_TOKEN + HexUtil.byteArrayToHexString(apdu));
		String tmpLine = null;
		//skip entries left empty when the APDU was cropped
		for (int i = 0; i <= indexOfData; i++) {
			if (newFileData[i] != "") {
			tmpLine = newFileData[i].replace(SEND_TOKEN, "");
			// Only the hex before the first '#' is kept; API input has no spaces, so no expected
			// response precedes the remark.
			tmpLine = tmpLine.substring(0,tmpLine.indexOf("#")).trim();
			encryptedAPDUs.add(HexUtil.hexStringToByteArray(tmpLine));
			}
		}
		return encryptedAPDUs;
	}
	
	private static ArrayList<byte[]> encryptApduByNewAlgo(byte[] apdu, byte pid, byte fid, int mid, String adminrootKey, String adminmacKey, int encLength) {
		ArrayList<byte[]> encryptedAPDUs = new ArrayList<byte[]>();
		APDULength = encLength;
		modeEncrypt = true;
		patchId = pid;
		fabId = fid;
		maskId = (byte)mid;
		adminRootKey = adminrootKey;
		adminMacKey = adminmacKey;
		newFileData = new String [apdu.length];
		indexOfData = 0;
		newFileData[0] = new EncryptFile().encryptLine(SEND_TOKEN + HexUtil.byteArrayToHexString(apdu));
		String tmpLine = null;
		for (int i = 0; i <= indexOfData; i++) {
			if (newFileData[i] != "") {
			tmpLine = newFileData[i].replace(SEND_TOKEN, "");
			tmpLine = tmpLine.substring(0,tmpLine.indexOf("#")).trim();
			encryptedAPDUs.add(HexUtil.hexStringToByteArray(tmpLine));
			}
		}
		return encryptedAPDUs;
	}

	private String validateLine(String line) {
		String encLine = line.trim();
		if (encLine.length() < 1) {
			returnLine = true;
			return encLine;
		}
		// if the line starts with '#!',
		if (line.startsWith("#!")) {
			// A remarked line other than /send is copied as a remark; a remarked /send is
			// unwrapped and processed, with remarkValid restoring the '#' later.
			if (!line.contains("#!" + SEND_TOKEN)) {
				returnLine = true;
				// remove '!' from '#!', and add a remark
				return line.replaceFirst("#!", "#") + " #Remark Copied";
			} else {
				// remember the remark and remove '#!'
				line = line.replaceFirst("#!", "");
				remarkValid = true;
			}
		} // if
		// if the line starts with '#',
		if (line.startsWith("#")) {
			// if in encryption mode,
			if (modeEncrypt) {
				// This test comes after the '#!' handling, so unwrapped '#!/send' lines are not
				// caught here.
				returnLine = true;
				// do not encrypt the remark
				return line + " #Remark Omitted";
			} // if
			// if in decryption mode,
			else {
				returnLine = true;
				// add '!' to the line in order to retain original declaration
				return line.replaceFirst("#", "#!")
						+ " #Line retained from Encrypted file";
			} // else
		} // if
		
		int i = 0;
		// Prefix match only, so "/sendX" also counts as a known command.
		while ((i < CMD_NO) && (!line.startsWith(CMD_SET[i]))) 
			i++;
		if (i == CMD_NO) {
			returnLine = true;
			return line + " #<parse error> could not parse the line";
		}

		//for /select command carrying the transport key
		if (line.startsWith("/select")) {
			// if in encryption mode,
			if (modeEncrypt) {
				returnLine = true;
				String transportKey = line.substring(line.lastIndexOf(" "));
				transportKey = transportKey.trim();
				// Only a last token whose length is a multiple of 32 hex characters is hidden; an
				// empty last token also has length 0 and is replaced.
				if (transportKey.length() % 32 != 0) {
					return line + " #No action";
				} else {
					return "/select " + "${TRANSPORT_KEY}" + " #Random Bytes Replaced by the Transport_key";
				} // if
			} // if
			else {
				returnLine = true;
				return line + " #No action";
			} // else
		} // if
		if (line.contains("/set-var TRANSPORT_KEY")) {
			returnLine = true;
			return "/set-var TRANSPORT_KEY <your transport key> #TRANSPORT_KEY hidden";
		} // if
		if (!line.startsWith(SEND_TOKEN)) {
			returnLine = true;
			return line + " #No action";
		} else {
			// /send 00F00000
			if (line.startsWith(TOKEN_BOOT)) {
				returnLine = true;
				return line + " #No action";
			}
			// /send 00100000
			if (line.startsWith(PROTECTION_TOKEN)) {
				returnLine = true;
				return line + " #No action";
			}
			// /send 00000000
			if (line.startsWith(FUSE_TOKEN)) {
				returnLine = true;
				return line + " #No action";
			}

			// In decryption mode only 00200000 and 00210000 APDUs are decrypted; all other /send
			// lines are copied.
			if (!modeEncrypt
					&& ((!line.startsWith(TOKEN_TO_DECRYPT)) && !line
							.startsWith(TOKEN_FOR_NEW_DECRYPT))) {
				returnLine = true;
				return line + " #No action";
			} // if
		}
		
		//for APDUs
		String tmpLine = line.replaceFirst(SEND_TOKEN, "");
		// SELECT APDUs stay plain in both modes.
		if (tmpLine.startsWith(SELECT_TOKEN)) {
			returnLine = true;
			return line + " #No action";
		}
		if (tmpLine.equals("")){
			returnLine = true;
			return line + " #No action";
		}
			
		// Reset per line so that a response from a previous line is not appended.
		expectedResponse = "";
		String apduString =  tmpLine; 
		if(tmpLine.contains(" ")){
			char[] charArray = tmpLine.toCharArray();
			int codeCount = 0;
			// find the last space outside of quotes; the rest is the expected response
			int startPoint = tmpLine.length() - 1;
	        for( ; startPoint >= 0; startPoint-- ){
	            while( startPoint >= 0 && charArray[startPoint] != ' ' ){
	            	if(charArray[startPoint] == '\"')
	            		codeCount++;
	            	startPoint--;
	            }
	            if(codeCount%2 == 0){
	                break;
	            }
	        }
	        // no space outside of quotes: the whole line is the APDU
	        if( startPoint < 0 ) startPoint = tmpLine.length();
	        // Example: "0020000003AABBCC 9000" gives the response " 9000" with its leading space
	        // and the APDU "0020000003AABBCC"; a space inside quotes does not split.
	        expectedResponse = tmpLine.substring(startPoint);
	        apduString = tmpLine.substring(0, startPoint);
		}
		// Quotes only group the data; they are removed before parsing.
		apduString = apduString.replace("\"", "");
		byte[] parsedInput = HexUtil.parseData(apduString);
		apduString = HexUtil.byteArrayToHexString(parsedInput);
		return apduString;
	}

	private boolean croppingAPDU(String cropAPDU){
		boolean APDUcropped = false;
		//a remarked APDU stays remarked in each of its pieces
		boolean remark = remarkValid;
		//number of three-digit multiples of 8 concatenated into multipleOfEight
		int threeDigit = 0;
		// CLA, INS and P1 as hex; P2 is taken as the start address below.
		String retainBytes = cropAPDU.substring(0, 6);
		String multipleOfEight = "";
		String c = "";
		// Decimal multiples of 8 from 0 to APDULength, concatenated, e.g. 40 gives "0816243240";
		// the switches below read the last few multiples from this string.
		for (int index = 0; index <= APDULength; index++) {
			if (index % 8 == 0) {
				c = String.valueOf(index);
				multipleOfEight += c;
				if (c.length() == 3)
					threeDigit += 1;
			}
		}
		//calculate the maximum encrypted APDU length allowed by APDULength
		int encAPDULength = 0;
		// With L the largest multiple of 8 not above APDULength, the first variant takes L - 8 if
		// L + 5 <= APDULength, else L - 16: 40 gives 24, 45 gives 32.
		if(cryptControlv1){
		switch (threeDigit) {
		case 0:
			if (Integer.parseInt(multipleOfEight
					.substring(multipleOfEight.length() - 2)) + 5 <= APDULength) {
				encAPDULength = Integer.parseInt(multipleOfEight.substring(
						multipleOfEight.length() - 4,
						multipleOfEight.length() - 2));
			} else
				encAPDULength = Integer.parseInt(multipleOfEight.substring(
						multipleOfEight.length() - 6,
						multipleOfEight.length() - 4));
			break;
		case 1:
			if (Integer.parseInt(multipleOfEight
					.substring(multipleOfEight.length() - 3)) + 5 <= APDULength) {
				encAPDULength = Integer.parseInt(multipleOfEight.substring(
						multipleOfEight.length() - 5,
						multipleOfEight.length() - 3));
			} else
				encAPDULength = Integer.parseInt(multipleOfEight.substring(
						multipleOfEight.length() - 7,
						multipleOfEight.length() - 5));
			break;
		case 2:
			if (Integer.parseInt(multipleOfEight
					.substring(multipleOfEight.length() - 3)) + 5 <= APDULength) {
				encAPDULength = Integer.parseInt(multipleOfEight.substring(
						multipleOfEight.length() - 6,
						multipleOfEight.length() - 3));
			} else
				encAPDULength = Integer.parseInt(multipleOfEight.substring(
						multipleOfEight.length() - 8,
						multipleOfEight.length() - 6));
			break;
		case 3:
			if (Integer.parseInt(multipleOfEight
					.substring(multipleOfEight.length() - 3)) + 5 <= APDULength) {
				encAPDULength = Integer.parseInt(multipleOfEight.substring(
						multipleOfEight.length() - 6,
						multipleOfEight.length() - 3));
			} else
				encAPDULength = Integer.parseInt(multipleOfEight.substring(
						multipleOfEight.length() - 9,
						multipleOfEight.length() - 6));
			break;
		default:
				if (Integer.parseInt(multipleOfEight
						.substring(multipleOfEight.length() - 3)) + 5 <= APDULength) {
					encAPDULength = Integer.parseInt(multipleOfEight.substring(
							multipleOfEight.length() - 6,
							multipleOfEight.length() - 3));
				} else
					encAPDULength = Integer.parseInt(multipleOfEight.substring(
							multipleOfEight.length() - 9,
							multipleOfEight.length() - 6));
		}
		} else { //for CryptV2
			// The second variant takes L - 32 when APDULength is a multiple of 8, else L - 24: 64
			// gives 32, 60 gives 32.
			if (APDULength % 8 == 0) { //if APDULENGTH is multiple of 8
				switch(threeDigit) {
				case 0:
					encAPDULength = Integer.parseInt(multipleOfEight.substring(multipleOfEight.length() - 10,multipleOfEight.length() - 8));
						break;
				case 1:
						encAPDULength = Integer.parseInt(multipleOfEight.substring(multipleOfEight.length() - 11,multipleOfEight.length() - 9));
						break;
				case 2:
						encAPDULength = Integer.parseInt(multipleOfEight.substring(multipleOfEight.length() - 12,multipleOfEight.length() - 10));
						break;
				case 3:
						encAPDULength = Integer.parseInt(multipleOfEight.substring(multipleOfEight.length() - 13,multipleOfEight.length() - 11));
						break;
				case 4:
						encAPDULength = Integer.parseInt(multipleOfEight.substring(multipleOfEight.length() - 14,multipleOfEight.length() - 12));
						break;
				case 5:
						encAPDULength = Integer.parseInt(multipleOfEight.substring(multipleOfEight.length() - 15,multipleOfEight.length() - 12));
						break;
				default:
					encAPDULength = Integer.parseInt(multipleOfEight.substring(multipleOfEight.length() - 15,multipleOfEight.length() - 12));
					break;
				}
			} else { //if APDULENGTH is not a multiple of 8
			switch(threeDigit) {
			case 0:
				encAPDULength = Integer.parseInt(multipleOfEight.substring(multipleOfEight.length() - 8,multipleOfEight.length() - 6));
					break;
			case 1:
					encAPDULength = Integer.parseInt(multipleOfEight.substring(multipleOfEight.length() - 9,multipleOfEight.length() - 7));
					break;
			case 2:
					encAPDULength = Integer.parseInt(multipleOfEight.substring(multipleOfEight.length() - 10,multipleOfEight.length() - 8));
					break;
			case 3:
					encAPDULength = Integer.parseInt(multipleOfEight.substring(multipleOfEight.length() - 11,multipleOfEight.length() - 9));
					break;
			case 4:
					encAPDULength = Integer.parseInt(multipleOfEight.substring(multipleOfEight.length() - 12,multipleOfEight.length() - 9));
					break;
			default:
				encAPDULength = Integer.parseInt(multipleOfEight.substring(multipleOfEight.length() - 12,multipleOfEight.length() - 9));
				break;
			}
		}
		}
		// Each piece is a 5-byte header plus payLoadLen data bytes, so its length never exceeds
		// the limit in encryptLine and the recursive call does not crop again.
		int payLoadLen = (encAPDULength - 5);
		//calculate number of remaining bytes of data
		int remainingBytes = ((cropAPDU.length() - 10) / 2) % payLoadLen;
		// P2 is the start address; it advances by payLoadLen per piece.
		int addressIncrement = Integer.parseInt(cropAPDU.substring(6, 8), 16);
		int lineIndex = 5;
		String encData = "";
		int addbyte = 0;
		for (int i = 0; i < ((cropAPDU.length() - 10) / (payLoadLen * 2)); i++) {
			//build the header with the address and length for this chunk
			retainBytes = cropAPDU.substring(0, 6);
			if (Integer.toHexString(addressIncrement).length() == 1)
				retainBytes += "0" + Integer.toHexString(addressIncrement);
			// An address above 0xFF adds its leading hex digit to P1 and keeps the lower two
			// digits as P2.
			if (Integer.toHexString(addressIncrement).length() == 3) {
				addbyte = Integer.parseInt(retainBytes.substring(4), 16);
				addbyte += Integer.parseInt(Integer
						.toHexString(addressIncrement).substring(0, 1));
				retainBytes = retainBytes.substring(0, 4)
						+ String.format("%02x", addbyte)
						+ Integer.toHexString(addressIncrement).substring(1);
			}
			//if the payload length is a single hex digit
			if (Integer.toHexString(payLoadLen).length() == 1) {
				//if the address was already appended above
				if ((Integer.toHexString(addressIncrement).length() == 1)
						|| (Integer.toHexString(addressIncrement).length() == 3))
					retainBytes += "0" + Integer.toHexString(payLoadLen);
				else
					retainBytes += Integer.toHexString(addressIncrement) + "0"
							+ Integer.toHexString(payLoadLen);
			} else {
				//if the payload length is two hex digits
				if ((Integer.toHexString(addressIncrement).length() == 1)
						|| (Integer.toHexString(addressIncrement).length() == 3))
					retainBytes += Integer.toHexString(payLoadLen);
				else
					retainBytes += Integer.toHexString(addressIncrement)
							+ Integer.toHexString(payLoadLen);
			}
			// Offsets are byte positions doubled, since cropAPDU is hex text.
			int endIndex = (lineIndex * 2) + (payLoadLen * 2);
			encData = (SEND_TOKEN + retainBytes
					+ cropAPDU.substring((lineIndex * 2), endIndex) + expectedResponse);
			indexOfData++;
			// The recursive encryptLine clears remarkValid, so it is restored for every piece.
			remarkValid = remark;
			newFileData[indexOfData] = encryptLine(encData);
			addressIncrement += payLoadLen;
			lineIndex += payLoadLen;
		}
		//for remaining bytes of data if exist
		if (remainingBytes != 0) {
			//reuse the carried high address byte if one was added
		if(addbyte != 0)
			retainBytes = cropAPDU.substring(0, 4)
			+ String.format("%02x", addbyte);
		else
			retainBytes = cropAPDU.substring(0, 6);
		// The last piece carries only the remaining bytes, with the length written as two hex
		// digits.
		if (Integer.toHexString(remainingBytes).length() == 1) {
			//pad a single-digit address
			if (Integer.toHexString(addressIncrement).length() == 1)
				retainBytes += "0" + Integer.toHexString(addressIncrement)
						+ "0" + Integer.toHexString(remainingBytes);
			else if (Integer.toHexString(addressIncrement).length() == 3) {
				// P1 is recomputed from the original header, not from the value carried in the
				// loop.
				addbyte = Integer.parseInt(cropAPDU.substring(4, 6), 16);
				addbyte += Integer.parseInt(Integer
						.toHexString(addressIncrement).substring(0, 1));
				retainBytes = retainBytes.substring(0, 4)
						+ String.format("%02x", addbyte)
						+ Integer.toHexString(addressIncrement).substring(1)
						+ "0" + Integer.toHexString(remainingBytes);
			} else
				retainBytes += Integer.toHexString(addressIncrement) + "0"
						+ Integer.toHexString(remainingBytes);
		} else {
			//pad a single-digit address
			if (Integer.toHexString(addressIncrement).length() == 1)
				retainBytes += "0" + Integer.toHexString(addressIncrement)
						+ Integer.toHexString(remainingBytes);
			else if (Integer.toHexString(addressIncrement).length() == 3) {
				addbyte = Integer.parseInt(cropAPDU.substring(4, 6), 16);
				addbyte += Integer.parseInt(Integer
						.toHexString(addressIncrement).substring(0, 1));
				retainBytes = retainBytes.substring(0, 4)
						+ String.format("%02x", addbyte)
						+ Integer.toHexString(addressIncrement).substring(1)
						+ Integer.toHexString(remainingBytes);
			} else
				retainBytes += Integer.toHexString(addressIncrement)
						+ Integer.toHexString(remainingBytes);
		}
		encData = (SEND_TOKEN
				+ retainBytes
				+ cropAPDU.substring(cropAPDU.length()
						- (remainingBytes * 2)) + expectedResponse);
		indexOfData++;
		remarkValid = remark;
		newFileData[indexOfData] = encryptLine(encData);
		}
		// Cropping always counts as done, even when no full piece was produced.
		APDUcropped = true;
		return APDUcropped;
	}
}
