/*
 * Assembles key-derivation input from a label and a context: the label bytes, a zero separator,
 * the two-byte key length, a counter, then the context bytes.
 */
package com.ralvelor.encrypt.apdu.generator;

public class EncryptionKeyData {

	public static byte separator 							= (byte) 0x00;
	/**
	 * 0x0080 is written big-endian as 0x00, 0x80.
	 */
	public static short keyLength 							= (short)0x0080;
	
	/**
	 * Public and mutable, so getBytes reads its current value on each call.
	 */
	public       byte counter 									= 0x01;
	public EncryptionKeyLabel label 						= null;
	public EncryptionKeyContext context 					= null;


	public EncryptionKeyData(EncryptionKeyLabel label, EncryptionKeyContext context) {
		
		this.label = label;
		this.context = context;
	}
	
	
	public EncryptionKeyData(String fct, EncryptionKeyContext context) throws Exception {
		
		this(new EncryptionKeyLabel(fct), context);
	}


	public EncryptionKeyData(EncryptionKeyLabel label, byte mid, byte fid, byte pid) {

		this(label, new EncryptionKeyContext(mid, fid, pid));
	}
	
	
	public EncryptionKeyData(String fct, byte mid, byte fid, byte pid) throws Exception {

		this(new EncryptionKeyLabel(fct), new EncryptionKeyContext(mid, fid, pid));
	}
	
	
	public byte[] getBytes() {
	
		byte[] labelBytes 		= label.getBytes();
		byte[] contextBytes 	= context.getBytes();
		// The 12-byte label and the 3-byte context make the result 19 bytes.
		byte[] buffer 			= new byte[labelBytes.length + contextBytes.length + 4];
		
		/* copy elements into the buffer */
		System.arraycopy(labelBytes, 0, buffer, 0, labelBytes.length);
		buffer[labelBytes.length + 0] = separator;
		buffer[labelBytes.length + 1] = (byte)((keyLength & 0xFF00) >> 8);
		buffer[labelBytes.length + 2] = (byte) (keyLength & 0x00FF      );
		buffer[labelBytes.length + 3] = counter;
		System.arraycopy(contextBytes, 0, buffer, labelBytes.length + 4, contextBytes.length);

		return buffer;
	}
}
