package com.ralvelor.encrypt.apdu.generator;

import com.ralvelor.crypto.util.HexUtil;
import com.ralvelor.id.common.data.formats.IntelHEX;
import com.ralvelor.id.common.fileio.FileIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

/**
 * ADMINEXEC APDUs with header 00 21 00 00. Encryption, MAC and decryption are delegated to
 * EncryptApdu using the keys and context from configure; the patch id and root key arguments of
 * the inherited methods are not used.
 */
public class AdminExecCryptControlv2 extends AdminExecCryptControl {

	/** minimum length of an APDU */
	private static final int MIN_APDU_LENGTH = 13;

	/** maximum length of an APDU */
	private static final int MAX_APDU_LENGTH = 255;

	/** highest (valid) address in the address field, larger addresses will be discarded */
	private static final int HIGHEST_VALID_ADDRESS = 0xcfffff;

	/** ADMINEXEC APDU header */
	private static byte[] commandBytes = new byte[] { (byte)0x00, (byte)0x21, (byte)0x00, (byte)0x00 };
	
	/** "magic bytes", which must be present in each decrypted patch line */
	private byte[] MAGIC_BYTES = new byte[] { (byte)0xa5, (byte)0xa5, (byte)0xa5, (byte)0xa5, (byte)0xa5, (byte)0xca, (byte)0xfe };

	
	/** intel-hex-file records */
	private IntelHEX.DataRecord[] records;

	/** maximum length of every APDU */
	private int fixedApduLength;

	/** encrypted patch data */
	private String[] encryptedPatchValues;

	/** given encrypted patch data line */
	private String encryptedPatchLine;

	
	/**
	 * These stay null until configure runs, which must happen before any encryption or decryption.
	 */
	private String adminRootKey = null;
	private String adminMacKey = null;
	private ApduKeyID context = null;


	/**
	 * Initializes the encryption stuff
	 * 
	 * @param provider
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchProviderException
	 */
	public static void init(Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
		EncryptApdu.init(provider);
	}
	
	
	public void configure(String adminRootKey, String adminMacKey, ApduKeyID context) throws Exception {
		// Only the length is checked, 32 characters for 16 hex bytes; the characters themselves
		// are not validated here.
		if(adminRootKey == null || adminRootKey.length() != 32) {
			throw new Exception("Admin Root Key must be 16 bytes long!");
		}
		if(adminMacKey == null || adminMacKey.length() != 32) {
			throw new Exception("Admin Mac Key must be 16 bytes long!");
		}
		this.adminRootKey = adminRootKey;
		this.adminMacKey = adminMacKey;
		this.context = context;
	}
	

	@Override
	public void encryptedPatchFile(String newPatchId, String newFixedApduLength, String newAdminRootKey, InputStream intelHexFileStream) throws Exception {
		// validate maximum APDU length
		validateFixedApduLength(newFixedApduLength);

		// validate INTEL HEX file
		validateIntelHexFile(intelHexFileStream);
		// Reads fixedApduLength and records set just above, plus the keys and context from
		// configure.
		encryptedPatchValues = convertIntelHexAndEncrypt();
		if(encryptedPatchValues == null) throw new Exception("Encryption of the INTEL-HEX file failed");
	}


	@Override
	public void encryptedPatchFile(String newPatchId, String newFixedApduLength, String newAdminRootKey, File intelHexFile) throws Exception {
		try(InputStream intelHexFileStream = new FileInputStream(intelHexFile)) {
			encryptedPatchFile(newPatchId, newFixedApduLength, newAdminRootKey, intelHexFileStream);
		}
	}


	@Override
	public void encryptedPatchFile(String newPatchId, String newFixedApduLength, String newAdminRootKey, String intelHexFileName) throws Exception {
		try(InputStream intelHexFileStream = new FileInputStream(intelHexFileName)) {
			encryptedPatchFile(newPatchId, newFixedApduLength, newAdminRootKey, intelHexFileStream);
		}
	}


	@Override
	public String encryptPatchLine(String newPatchId, String newAdminRootKey, String inputLine) throws Exception {
		return encryptLine(inputLine);
	}


	public String encryptLine(String inputLine) throws Exception {
		// validate given input line
		validateInputLine(inputLine);

		// A new key id is derived from context and its fct for every line.
		ApduKeyID aID = new ApduKeyID(context, context.fct);
		EncryptApdu apdu = new EncryptApdu(adminRootKey, adminMacKey, aID);
		apdu.calcEncAPDU(inputLine);
		return HexUtil.byteArrayToHexString(apdu.getEncApdu());
	}


	/* (non-Javadoc)
	 * @see com.ralvelor.encrypt.apdu.generator.AdminExecCryptControl#decryptPatchFile(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String[] decryptPatchFile(String newPatchId, String newAdminRootKey, String fileName) throws Exception {
		String[] input = FileIO.readText(fileName);
		if (input == null) throw new Exception("Input file '" + fileName + "contains no data for decryption!");
		String[] output = new String[input.length];
		for(int i = 0; i < input.length; i++) {
			try {
				// Each line is decrypted on its own; a line that throws is copied to the output
				// unchanged.
				output[i] = decryptPatchLine(newPatchId, newAdminRootKey, input[i]);
			} catch (Exception e) {
				output[i] = input[i];
			}
		}
		return output;
	}


	/* (non-Javadoc)
	 * @see com.ralvelor.encrypt.apdu.generator.AdminExecCryptControl#decryptPatchLine(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String decryptPatchLine(String patchId, String adminRootKey, String newEncryptedPatchLine) throws Exception {
		// validate encrypted patch data line
		validateEncryptedPatchLine(newEncryptedPatchLine);

		return decryptLine();
	}


	private String decryptLine() throws Exception {
		// Decryption passes context directly as the key id, whereas encryptLine builds a new
		// ApduKeyID from it.
		EncryptApdu apdu = new EncryptApdu(adminRootKey, adminMacKey, context);
		if(encryptedPatchLine == null) throw new Exception("No data given for decryption!");
		
		// try to decrypt line
		String decryptedData = apdu.decryptEncAPDU(encryptedPatchLine);

		// error while decrypting line?
		if(decryptedData.length() < MAGIC_BYTES.length+1) throw new Exception("Decryption of data '" + encryptedPatchLine + "' failed!");
		
		// remove first 2 Bytes (DLC!)
		decryptedData = decryptedData.substring(2);

		// check the "MAGIC_BYTES"
		if(!decryptedData.startsWith(HexUtil.byteArrayToHexString(MAGIC_BYTES, 0, MAGIC_BYTES.length))) {
			throw new Exception("Decryption of data '" + encryptedPatchLine + "' failed (missing 'MAGIC BYTES', probably ADMIN_ROOT key invalid)!");
		}
		
		// and remove the "MAGIC BYTES"
		decryptedData = decryptedData.substring(MAGIC_BYTES.length*2);

		// Trimming runs only when at least 5 bytes remain. With INS (byte 1) 0xB0, only the 5-byte
		// header is kept. Otherwise byte 4 is read as Lc and the header plus Lc bytes are kept,
		// e.g. Lc 0x10 keeps 21 bytes. Shorter data is returned untouched.
		if(decryptedData.length() >= 10) {
			byte[] bapdu = HexUtil.hexStringToByteArray(decryptedData);
			
			if(apdu != null) {
				if((bapdu[1]&0xff) == 0xB0)	decryptedData = HexUtil.byteArrayToHexString(bapdu, 0, 5);
				else if (bapdu.length >= (bapdu[4]&0xff)+5)	decryptedData = HexUtil.byteArrayToHexString(bapdu, 0, 5+(bapdu[4]&0xff));
			}
		
		}

		return decryptedData;
	}

	
	/**
	 * Returns the number of encrypted patch lines
	 * 
	 * @return the number of encrypted patch lines or <b>0</b> on failure
	 */
	public int getEncryptedPatchSize() {
		if(encryptedPatchValues == null) return 0;
		
		return encryptedPatchValues.length;
	}

	
	/**
	 * Returns the encrypted patch file
	 * 
	 * @return encrypted patch data
	 * 
	 * @see #encryptedPatchFile(String, String, String, File)
	 */
	@Override
	public String[] getEncryptedPatch() {
		return encryptedPatchValues;
	}
	
	
	/**
	 * Validates the given length for ISO APDUs
	 * 
	 * @param newFixedApduLength new length
	 * 
	 * @throws Exception on errors
	 */
	private void validateFixedApduLength(String newFixedApduLength) throws Exception {
		// maximum APDU length
		if(newFixedApduLength == null) throw new Exception("Value of maximum APDU length not valid");
		// One to three characters, then a value from 13 to 255.
		if( (newFixedApduLength.length() < 1) || (newFixedApduLength.length() > 3)) throw new Exception("Value of maximum APDU length not valid: '" + newFixedApduLength + "'");

		// parse int value
		int fixedApduLengthInt;
		try {
			fixedApduLengthInt = Integer.valueOf(newFixedApduLength);
		} catch(Exception e) {
			throw new Exception("Value of maximum APDU length not valid: '" + newFixedApduLength + "'");
		}

		// length valid?
		if( (fixedApduLengthInt < MIN_APDU_LENGTH) || (fixedApduLengthInt > MAX_APDU_LENGTH)) throw new Exception("Maximum APDU length not valid: '" + String.valueOf(fixedApduLengthInt));

		// OK, store it
		fixedApduLength = fixedApduLengthInt;
	}

	
	/**
	 * Validates the given INTEL HEX file
	 * 
	 * @param intelHexFile the intel hex file
	 * 
	 * @throws Exception on errors
	 */
	private void validateIntelHexFile(InputStream intelHexFile) throws Exception {
		// reset read data
		IntelHEX intelHex = new IntelHEX();

		// the read data
		BufferedReader strIn = new BufferedReader(new InputStreamReader(intelHexFile));

		// list which will contain the file lines
		ArrayList<String> lines = new ArrayList<String>();

		// read from stream up to its end
		String line;
	    while ((line = strIn.readLine()) != null) {
	    	lines.add(line);
	    }

	    // close stream
	    strIn.close();

	    // allocate an array of strings
	    String[] allLines = new String[lines.size()];

	    // fill lines
	    for(int idx = 0; idx < lines.size(); idx++) allLines[idx] = lines.get(idx);

	    // finally read Intel HEX
		if(!intelHex.readIntelHex(allLines))throw new Exception("Invalid INTEL-HEX file given");
	    
		// get records
		records = intelHex.getRecords();
		if(records == null) throw new Exception("INTEL-HEX file does not contain any valid data");

		// validate address of each record
		for(int r = 0; r < records.length; r++) {
			// Only the first address of each record is compared against 0xCFFFFF.
			if(records[r].firstAddress > HIGHEST_VALID_ADDRESS) throw new Exception("INTEL-HEX file contains invalid addresses (e.g. 'Security Row')");
		}
	}

	
	/**
	 * Validates the given input line
	 * 
	 * @param inputLine the given line
	 * 
	 * @throws Exception on errors
	 */
	private void validateInputLine(String inputLine) throws Exception {
		int len;

		// is given data valid?
		if(inputLine == null) throw new Exception("No data given for encryption!");
		// An even count of hex digits is required; hexStringToByteArray then rejects any non-hex
		// character.
		if((len = inputLine.length()) == 0) throw new Exception("No data given for encryption!");
		
		// check data length
		if(len % 2 != 0) throw new Exception("Input data '" + inputLine + "' not valid");

		// to byte array
		if(HexUtil.hexStringToByteArray(inputLine) == null) throw new Exception("Input data  '" + inputLine + "' contains some invalid characters");
		
		// OK
	}

	
	/**
	 * Validates the given encrypted patch line
	 * 
	 * @param newEncryptedPatchLine the given encrypted patch line
	 * 
	 * @throws IllegalArgumentException on validation errors
	 */
	private void validateEncryptedPatchLine(String newEncryptedPatchLine) throws IllegalArgumentException {
		// data given?
		if(newEncryptedPatchLine == null) throw new IllegalArgumentException("Given encrypted line does not contain any data!");

		// check length (hex-based!): header plus at least 8 bytes
		if(newEncryptedPatchLine.length() / 2 < commandBytes.length+8) throw new IllegalArgumentException("Given encrypted line '" + newEncryptedPatchLine + "' not valid, at least 13 bytes required!");
		
		// starts with "ADMINEXEC" APDU header?
		if(!newEncryptedPatchLine.startsWith(HexUtil.byteArrayToHexString(commandBytes, 0, commandBytes.length))) throw new IllegalArgumentException("Given encrypted line '" + newEncryptedPatchLine + "' not valid, encrypted data must start with 'ADMINEXEC' APDU header!");
		
		// OK
		encryptedPatchLine = newEncryptedPatchLine;
	}

	
	/**
	 * Splits the INTEL HEX records into chunks and encrypts each chunk as an ADMINEXEC APDU.
	 * 
	 * @return encrypted patch or <b>null</b> on failure
	 */
	private String[] convertIntelHexAndEncrypt () {
		try {
			// array for ADMINEXEC APDUs
			ArrayList<String> adminExecApduList = new ArrayList<String>();

			// loop all records
			for(int r = 0; r < records.length; r++) {
				// the length of the current record
				int dataLength = records[r].data.length;

				// the start address of the current record
				int startAddress = records[r].firstAddress;

				// begin contains all data, create some smaller 'chunks here'
				int curDataPos = 0,
				curDataLength = 0;

				// Each pass cuts one chunk from the record; the last chunk may be shorter.
				while(dataLength > 0) {
					// encrypt up to EncryptApdu.MAX_PAYLOAD_SIZE bytes, as the payload is always larger than in the original ISO APDU, the real payload size must be calculated.
					// The ADMINEXEC APDU adds header and Lc (5), key ID (4), random and magic (8), padding and MAC (8) and must fit into fixedApduLength.
					curDataLength = Math.min(EncryptApdu.MAX_PAYLOAD_SIZE, (fixedApduLength - 17) / 8 * 8 - 8) - 5;

					// With fixedApduLength 255, the formula above gives (238/8*8 - 8) - 5 = 219
					// bytes, provided MAX_PAYLOAD_SIZE is at least 224. The clamp limits the final
					// chunk to the bytes left.
					curDataLength = (curDataLength > dataLength) ? dataLength : curDataLength;
					
					dataLength -= curDataLength;

					// build current data
					byte[] curData = new byte[curDataLength];
					// Copies from the running offset, so chunks are consecutive slices of the
					// record.
					System.arraycopy(records[r].data, curDataPos, curData, 0, curDataLength);

					curDataPos += curDataLength;

					// the data, which will be encrypted now
					String dataForEncryption = buildHeader(startAddress, curDataLength) + HexUtil.byteArrayToHexString(curData);

					// finally the complete line
					adminExecApduList.add(encryptLine(dataForEncryption));

					// The address advances by the chunk size, so the next header points right
					// after this chunk.
					startAddress += curDataLength;
				}
			}

			// assign the found ADMINEXEC APDU array
			int size = adminExecApduList.size();
			// Records that produce no chunks count as failure.
			if(size == 0) return null;
			String[] list = new String[size];

			// fill it up
			for(int x = 0; x < size; x++) list[x] = adminExecApduList.get(x);

			// here we go
			return list;
			
		} catch(Exception e) {
			// One failing chunk discards the whole patch; the caller turns null into an exception.
			return null;
		}
	}	

}
