/*
 * Stand-in for the Luna HSM vendor's JCA provider, used for development and tests only; it is not the
 * vendor's provider and keeps its keys in a plain file. The JRE registers it from a java.security
 * properties file (stubs/luna/luna.java.security) that the run names with -Djava.security.properties=.
 */
package com.veltalix.stubs.luna;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provider "LunaProvider" with the services the SSO service's secure key storage uses: the key store
 * type "Luna" (one slot, see {@link LunaKeyStore}), the "AES" key generator and the
 * "AES/GCM/NoPadding" cipher for the keys it makes.
 */
public final class LunaProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public LunaProvider() {
		super("LunaProvider", "1.0", "Luna HSM stand-in for development and tests");
		put("KeyStore.Luna", LunaKeyStore.class.getName());
		put("KeyGenerator.AES", AesKeyGenerator.class.getName());
		put("Cipher.AES/GCM/NoPadding", AesGcmCipher.class.getName());
	}

	/**
	 * Setting of the stand-in: system property luna.stub.&lt;name&gt;, else environment variable
	 * LUNA_STUB_&lt;NAME&gt;, else the default.
	 */
	static String setting(String name, String defaultValue) {
		String value = System.getProperty("luna.stub." + name, System.getenv("LUNA_STUB_" + name.toUpperCase()));
		return value != null ? value : defaultValue;
	}

	/** AES keys of 128, 192 or 256 bits made by the "device". */
	public static final class AesKeyGenerator extends KeyGeneratorSpi {
		private SecureRandom random = new SecureRandom();
		private int bits = 256;

		@Override
		protected void engineInit(SecureRandom random) {
			this.random = random;
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			throw new InvalidAlgorithmParameterException("AES key generation takes no parameters");
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			if (keysize != 128 && keysize != 192 && keysize != 256) {
				throw new InvalidParameterException("AES key size must be 128, 192 or 256 bits");
			}
			bits = keysize;
			this.random = random;
		}

		@Override
		protected SecretKey engineGenerateKey() {
			byte[] value = new byte[bits / 8];
			random.nextBytes(value);
			return new SecretKeySpec(value, "AES");
		}
	}

	/** AES-GCM over the stand-in's keys; the computation is the JDK's. */
	public static final class AesGcmCipher extends CipherSpi {
		private final Cipher cipher;

		public AesGcmCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
			cipher = Cipher.getInstance("AES/GCM/NoPadding", Security.getProvider("SunJCE"));
		}

		@Override
		protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
			throw new NoSuchAlgorithmException("mode is fixed: GCM");
		}

		@Override
		protected void engineSetPadding(String padding) throws NoSuchPaddingException {
			throw new NoSuchPaddingException("padding is fixed: NoPadding");
		}

		@Override
		protected int engineGetBlockSize() {
			return cipher.getBlockSize();
		}

		@Override
		protected int engineGetOutputSize(int inputLen) {
			return cipher.getOutputSize(inputLen);
		}

		@Override
		protected byte[] engineGetIV() {
			return cipher.getIV();
		}

		@Override
		protected AlgorithmParameters engineGetParameters() {
			return cipher.getParameters();
		}

		@Override
		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
			cipher.init(opmode, key, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			cipher.init(opmode, key, params, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			cipher.init(opmode, key, params, random);
		}

		@Override
		protected void engineUpdateAAD(byte[] src, int offset, int len) {
			cipher.updateAAD(src, offset, len);
		}

		@Override
		protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
			return cipher.update(input, inputOffset, inputLen);
		}

		@Override
		protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
				throws ShortBufferException {
			return cipher.update(input, inputOffset, inputLen, output, outputOffset);
		}

		@Override
		protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
				throws IllegalBlockSizeException, BadPaddingException {
			return cipher.doFinal(input, inputOffset, inputLen);
		}

		@Override
		protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
				throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
			return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
		}
	}
}
