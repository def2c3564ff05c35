/*
 * Stand-in for FlexiProvider's core provider (de.flexiprovider.core.FlexiCoreProvider).
 * FlexiProvider is outside code that no package registry serves, so this small JCE provider
 * registers only what this project asks of it and hands the work on to BouncyCastle:
 * SecretKeyFactory "DESede" and Cipher "DESede/CBC/NoPadding". As FlexiProvider's CBC mode does,
 * the cipher uses an IV of zeros when it is initialised without one.
 */
package de.flexiprovider.core;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jcajce.provider.symmetric.DESede;

public class FlexiCoreProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public FlexiCoreProvider() {
		super("FlexiCore", 1.0, "Stand-in for FlexiProvider's core provider (DESede on BouncyCastle)");
		// The real FlexiCoreProvider registers many algorithms. This one registers only these two.
		put("SecretKeyFactory.DESede", DESede.KeyFactory.class.getName());
		put("Cipher.DESede/CBC/NoPadding", DESedeCBC.class.getName());
	}

	/**
	 * Triple DES in CBC mode without padding, with an IV of zeros unless one is given.
	 */
	public static class DESedeCBC extends DESede.CBC {

		public DESedeCBC() throws NoSuchPaddingException {
			engineSetPadding("NoPadding");
		}

		@Override
		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
			try {
				engineInit(opmode, key, new IvParameterSpec(new byte[8]), random);
			} catch (InvalidAlgorithmParameterException e) {
				throw new InvalidKeyException(e.getMessage(), e);
			}
		}
	}
}
