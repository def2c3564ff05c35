package com.ralvelor.encrypt.apdu.generator;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.crypto.NoSuchPaddingException;

/**
 * Interface Factory to get the suitable {@link AdminExecCryptControl} object.
 */
public class AdminExecCryptControlFactory
{
	/**
	 * Create a new {@link AdminExecCryptControl} depending on the given mask number.
	 * @param maskNumber the mask number
	 * @param provider the provider used to initialise the newer implementation
	 * @return the matching control, or null for a negative mask number
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchPaddingException 
	 * @throws NoSuchProviderException 
	 */
	public static AdminExecCryptControl createInstance(int maskNumber, Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException
	{
		AdminExecCryptControl returnControl = null;
		// A negative mask number skips both branches and returns null, so callers must check the
		// result.
		if(maskNumber >= 0)
		{
			// Mask 52 is the last one handled by v1. The provider is only used for 53 and above.
			if(maskNumber <= 52)
			{
				returnControl = new AdminExecCryptControlv1();
			}
			else
			{
				returnControl = new AdminExecCryptControlv2();
				// This static init runs on every v2 creation, after the instance is constructed.
				AdminExecCryptControlv2.init(provider);
			}
		}
		return returnControl;
	}
}
