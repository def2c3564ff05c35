/*
 * Builds a fixed 12-byte label from five zero bytes, the six bytes of the type delimiter and the
 * one-character function code.
 */
package com.ralvelor.encrypt.apdu.generator;

import java.nio.charset.Charset;

public class EncryptionKeyLabel {

	public static String fctPatch			= "P";
	public static String fctConfig			= "C";
	public static String fctNativeLib		= "N";
	
	static byte[] paddingHeader 			= new byte[]{0x00, 0x00, 0x00, 0x00, 0x00};	/* 5 Bytes */
	static String typeDelimiter 			= "EncKey";
	
	
	// functional identifier
	private String fct						= null;

	public EncryptionKeyLabel(String fct) throws Exception {
		// Only the three one-letter codes pass, so getBytes can copy exactly one byte; a null fct
		// throws NullPointerException.
		if( !fct.equals(fctPatch) && !fct.equals(fctConfig) && !fct.equals(fctNativeLib) )
			throw new Exception("fct given in KeyEncLabel not supported!");

		this.fct = fct;
	}
	
	
	public byte[] getBytes() {
		
		byte[] buffer = new byte[12];		
		System.arraycopy(paddingHeader, 0, buffer,  0, 5);
		System.arraycopy(typeDelimiter.getBytes(Charset.forName("UTF-8")), 0, buffer,  5, 6);
		System.arraycopy(fct.getBytes(Charset.forName("UTF-8")), 0, buffer, 11, 1);
		
		return buffer;
	}
}
