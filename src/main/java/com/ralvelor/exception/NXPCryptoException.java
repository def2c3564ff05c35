/*
 * Checked exception for the crypto code, built from a message and optionally a cause; getMessage
 * is final and returns the stored message.
 */
package com.ralvelor.exception;

public class NXPCryptoException extends Exception{

	//Default serial version ID
	private static final long serialVersionUID = 1L;
	
	private String msg;
	
	public NXPCryptoException(String msg){
		super(msg);
		this.msg = msg;
	}
	
	public NXPCryptoException(String msg,Throwable t){
		super(msg,t);
		this.msg = msg;
	}
	
	@Override
	public final String getMessage(){
		return msg;
	}
}
