/*
 * Runs AES-GCM encryption and decryption on the HSM through Cryptography.processAESGCM.
 * Initialisation checks or builds a GCMParameterSpec with a 128-bit tag and an IV held as 16 bytes
 * whose last 4 are zero, and stores it as the current IV and spec. processBytes limits data and
 * AAD to 16000 bytes each. On decryption it splits the trailing 16-byte tag off the input before
 * calling the device; on encryption it appends the device's tag to the output. engineGetOutputSize
 * adds or removes those 16 tag bytes.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BriviraGCMCipher extends BriviraCipher {
	static final Logger logger = LogManager.getLogger(BriviraGCMCipher.class.getSimpleName());
	/**
	 * Limit checked separately for the data of one processBytes call and for the AAD chunk taken
	 * with it.
	 */
	private static final int MAX_GCM_INPUT_SIZE = 16000;

	public BriviraGCMCipher() {
		// Only ENCRYPT_MODE and DECRYPT_MODE are listed, and GCMParameterSpec is the only
		// parameter class given.
		super("AES", "GCM", "NoPadding", new String[] { "NoPadding" }, new String[] { "GCM" },
				new int[] { Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE }, GCMParameterSpec.class, 1, -1, 1, -1);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// The spec and IV are checked and stored before the key is passed to initialize.
		checkAndSetParameterSpec(opmode, spec);
		initialize(opmode, key);
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			// With no spec, encryption gets a random IV, but decryption fails; that checked
			// exception is rethrown as IllegalStateException because this overload can only
			// declare InvalidKeyException.
			checkAndSetParameterSpec(opmode, null);
			initialize(opmode, key);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		}
	}

	private void checkAndSetParameterSpec(int opmode, AlgorithmParameterSpec spec)
			throws InvalidAlgorithmParameterException {
		// A null spec is allowed here; any non-GCM spec type is rejected.
		if ((spec != null) && (!(spec instanceof GCMParameterSpec))) {
			throw new InvalidAlgorithmParameterException(MessageUtil.getError("CIPHER_SPEC_WRONG_TYPE", GCMParameterSpec.class.getCanonicalName()));
		}

		GCMParameterSpec newSpec = null;
		if (spec == null) {
			if (opmode == Cipher.DECRYPT_MODE) {
				// No decryption without IV
				throw new InvalidAlgorithmParameterException(MessageUtil.getError("GCM_NOT_INITIALIZED"));
			}
			// Reached only for opmodes other than encrypt and decrypt, such as wrap or unwrap.
			if (opmode != Cipher.ENCRYPT_MODE) {
				throw new IllegalStateException(MessageUtil.getError("GCM_WRONG_MODE"));
			}
			// silently create the GCMParameterSpec with a random 12-byte IV, the last 4 bytes being 0
			byte[] iv = new byte[16];
			// All 16 bytes are filled, then the next line zeroes the tail, leaving 12 random
			// bytes.
			new SecureRandom().nextBytes(iv);
			Arrays.fill(iv, 12, 16, (byte) 0);
			newSpec = new GCMParameterSpec(128, iv);
		} else {
			GCMParameterSpec gcmSpec = (GCMParameterSpec) spec;
			// Only 128-bit tags are accepted, which matches the 16-byte tag buffers used in
			// processBytes.
			if (gcmSpec.getTLen() != 128) {
				throw new InvalidAlgorithmParameterException(MessageUtil.getError("GCM_WRONG_TLEN"));
			}
			byte[] iv = gcmSpec.getIV();
			// The device takes a 12-byte nonce, so a 16-byte IV is accepted only with its last 4
			// bytes 0, as getIV returns it; standard GCM would count all 16.
			if (((iv.length != 16) && (iv.length != 12))
					|| ((iv.length == 16) && !Arrays.equals(iv, 12, 16, new byte[4], 0, 4))) {
				// Examples: a 12-byte IV passes and is widened below; a 16-byte IV ending in four
				// zero bytes passes; a 16-byte IV with any nonzero tail byte, or an 8-byte IV, is
				// rejected.
				throw new InvalidAlgorithmParameterException(MessageUtil.getError("GCM_WRONG_IV_SIZE"));
			}
			if (iv.length == 12) {
				// extend a 12-byte IV to 16 bytes, the last 4 bytes being 0
				byte[] extendedIv = new byte[16];
				System.arraycopy(iv, 0, extendedIv, 0, iv.length);
				iv = extendedIv;
			} else /* (iv.length == 16) */ {
				// pad the remaining 4 byte with 0
				Arrays.fill(iv, 12, 16, (byte) 0);
			}
			newSpec = new GCMParameterSpec(gcmSpec.getTLen(), iv);
		}
		// The normalised 16-byte IV is stored with persist set to true, and the rebuilt spec
		// replaces any earlier one.
		setCurrentIv(newSpec.getIV(), true);
		setSpec(newSpec);
	}

	protected byte[] processBytes(byte[] input, boolean isFinal) throws BadPaddingException, IllegalBlockSizeException {
		try {
			SizeUtil.checkInputSize(getClass().getName(), input.length, MAX_GCM_INPUT_SIZE);
			// A null oldest AAD chunk means there is no AAD, so an empty array is sent to the
			// device.
			byte[] aadBuffer = getAadBuffer().getOldestBytes();
			if (aadBuffer != null) {
				SizeUtil.checkInputSize(getClass().getName(), aadBuffer.length, MAX_GCM_INPUT_SIZE);
			} else {
				aadBuffer = new byte[0];
			}

			// For decryption this size already has the 16 tag bytes subtracted.
			byte[] output = new byte[engineGetOutputSize(input.length)];
			byte[] gcmAuthTagOut = new byte[16];
			byte[] gcmAuthTagIn = new byte[16];

			// ivIn is the stored IV array, and encryption later zeroes its tail in place.
			byte[] ivIn = getCurrentIv();

			if (getOpmode() == Cipher.DECRYPT_MODE) {
				// strip the tag part to the hardware
				byte[] dataWithoutTag = new byte[input.length - gcmAuthTagIn.length];
				System.arraycopy(input, 0, dataWithoutTag, 0, dataWithoutTag.length);
				System.arraycopy(input, input.length - gcmAuthTagIn.length, gcmAuthTagIn, 0, gcmAuthTagIn.length);
				input = dataWithoutTag;
			}

			// A one-element array lets the anonymous exception below return the caught error
			// through an effectively final reference.
			final CFM2Exception[] e = new CFM2Exception[1];
			try {
				Cryptography.processAESGCM(getOpmode(), input, output, aadBuffer, gcmAuthTagIn, gcmAuthTagOut, ivIn,
						(SecretKey) getKey());
			} catch (CFM2Exception ex) {
				e[0] = ex;

				// report any HSM failure as a bad tag, keeping the HSM error as the cause
				throw new AEADBadTagException() {
					private static final long serialVersionUID = 1L;

					public Exception getCause() {
						return e[0];
					}
				};
			}

			if (getOpmode() == Cipher.ENCRYPT_MODE) {
				// append the gcmAuthTagOut to output for client
				System.arraycopy(gcmAuthTagOut, 0, output, output.length - gcmAuthTagOut.length, gcmAuthTagOut.length);

				// clear the last 4 bytes of the IV before keeping it
				ivIn[12] = 0;
				ivIn[13] = 0;
				ivIn[14] = 0;
				ivIn[15] = 0;
				// Stored with persist false, unlike the values set at init.
				setCurrentIv(ivIn, false);
			}
			return output;
		} finally {
			// Runs after both success and failure.
			if (getOpmode() == Cipher.DECRYPT_MODE) {
				if (getBuffer().getSize() == 0) {
					// nothing left to decrypt: keep the current IV
					setCurrentIv(engineGetIV(), true);
				}
			}
		}
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		int size = getBuffer().getPaddedSize(inputLen);
		if (getOpmode() == Cipher.ENCRYPT_MODE) {
			size += (16); // 16-byte tag
		} else if (getOpmode() == Cipher.DECRYPT_MODE) {
			if (size < 16) {
				throw new IllegalStateException(MessageUtil.getError("GCM_BAD_CIPHER"));
			}
			size -= (16);
		}
		return size;
	}

	@Override
	protected byte[] engineGetIV() {
		// Returns the stored 16-byte IV with its zero tail, not the 12-byte form a caller may have
		// supplied.
		return getCurrentIv();
	}
}
