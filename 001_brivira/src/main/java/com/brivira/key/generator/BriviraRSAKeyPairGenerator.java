package com.brivira.key.generator;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Generator;
import com.brivira.key.parameter.BriviraRSAKeyGenParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BriviraRSAKeyPairGenerator extends KeyPairGeneratorSpi {

	private final static Logger logger = LogManager
			.getLogger("BriviraRSAKeyPairGenerator");
	private BriviraRSAKeyGenParameterSpec spec;

	/**
	 * Defaults to 4096 bits with exponent F4 (65537), so generateKeyPair works without initialize.
	 */
	public BriviraRSAKeyPairGenerator() {
		setSpec(4096, null);
	}

	/**
	 * initialize(int keysize, java.security.SecureRandom random) : Defines the
	 * size of the key to be generated. Throws an InvalidParameterException
	 * if the specified value is not supported by the provider.
	 */

	@Override
	public void initialize(int keysize, SecureRandom random) {
		try {
			setSpec(keysize, null);
		} catch (final IllegalArgumentException e) {
			// initialize(int, ...) may only throw unchecked exceptions. This anonymous subclass
			// exposes the IllegalArgumentException through getCause; it carries no message.
			throw new InvalidParameterException() {
				private static final long serialVersionUID = 1L;

				@Override
				public Exception getCause() {
					return e;
				}
			};
		}
	}

	/**
	 * generateKeyPair() : Generates a key pair. If this has not been
	 * initialized explicitly, a default RSA key size of 4096 will be used.
	 */

	public KeyPair generateKeyPair() {
		try {
			return Generator.generateRSAKeyPair(spec.getKeysize(),
					spec.getPublicExponent(), spec.getPublicKeyLabel(),
					spec.getPrivateKeyLabel(), spec.isExtractable(),
					spec.isPersistent());
		} catch (CFM2Exception e) {
			logger.catching(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * the spec should be an object of class RSAKeyGenParameterSpec 
	 */
	@Override
	public void initialize(AlgorithmParameterSpec spec, SecureRandom random)
			throws InvalidAlgorithmParameterException {

		// The null test is redundant with instanceof but makes the null case explicit.
		if (spec == null || !(spec instanceof RSAKeyGenParameterSpec)) {
			throw new InvalidAlgorithmParameterException(
			        MessageUtil.getError("RSA_KEYGEN_WRONG_SPEC"));
		} else {
			try {
				//the RSA param can also be passed via BriviraAPI
				if (!(spec instanceof BriviraRSAKeyGenParameterSpec) ) {
					RSAKeyGenParameterSpec s = (RSAKeyGenParameterSpec)spec;
					spec = new BriviraRSAKeyGenParameterSpec(s.getKeysize(), s.getPublicExponent());
				}
				// The 0 keysize is ignored because the spec passed is non-null.
				setSpec(0, (BriviraRSAKeyGenParameterSpec)spec);
			} catch (Exception e) {
				logger.catching(e);
				throw new InvalidAlgorithmParameterException(e);
			}
		}
	}
	
	private void setSpec(int keysize, BriviraRSAKeyGenParameterSpec spec) {
		// A non-null spec wins and keysize is ignored; otherwise a new spec is built from keysize
		// with exponent F4.
		if (spec != null) {
			this.spec = spec;
		} else {
			this.spec = new BriviraRSAKeyGenParameterSpec(keysize, RSAKeyGenParameterSpec.F4);
		}
	}
}
