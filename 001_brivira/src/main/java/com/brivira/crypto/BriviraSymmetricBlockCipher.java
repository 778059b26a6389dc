/*
 * Abstract base for block ciphers run on the HSM, where each subclass supplies processBlock and,
 * if it chains, setNextIv. processBytes sends one input through processBlock with the current IV,
 * then passes the ciphertext side to setNextIv: the output when encrypting and the input
 * otherwise. padBytes enforces the blockSize * maxBlocks limit and block alignment for NoPadding,
 * and adds PKCS5 padding; unpadBytes removes it. engineGetOutputSize adds a padding block where
 * PKCS5 padding will need one.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.Paddings;
import com.brivira.utils.SizeUtil;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BriviraSymmetricBlockCipher extends BriviraCipher {
	static final Logger logger = LogManager.getLogger("BriviraSymmetricCipher");

	public BriviraSymmetricBlockCipher(String algorithm, String mode, String padding, String[] allowedPaddings,
			String[] allowedModes, int[] allowedOpmodes, Class<?>[] allowedParameterSpec,
			int blockSize, int maxBlocks) {
		super(algorithm, mode, padding, allowedPaddings, allowedModes,
				allowedOpmodes, null, blockSize, maxBlocks);
	}

	public BriviraSymmetricBlockCipher(String algorithm, String mode, String padding, String[] allowedPaddings,
			String[] allowedModes, int[] allowedOpmodes, Class<?>[] allowedParameterSpec,
			int blockSize, int maxBlocks, int aadBlockSize,
			int aadMaxBlocks) {
		super(algorithm, mode, padding, allowedPaddings, allowedModes,
				allowedOpmodes, null, blockSize, maxBlocks,
				aadBlockSize, aadMaxBlocks);
	}

	/**
	 * This hook does nothing here, so a subclass without an override keeps the same IV between
	 * calls.
	 */
	protected void setNextIv(byte[] nextIv) {
	}

	protected byte[] processBytes(byte[] input, boolean isFinal) throws CFM2Exception, BadPaddingException {
		// Output is the same length as the input; padding is done separately in padBytes and
		// unpadBytes.
		byte[] output = new byte[input.length];
		byte[] ivIn = getCurrentIv();

		processBlock(getOpmode(), input, output, ivIn, (SecretKey) getKey());

		if (getOpmode() == Cipher.ENCRYPT_MODE) {
			// encryption: the next IV is derived from the ciphertext output
			setNextIv(output);
		} else {
			// otherwise: the next IV is derived from the ciphertext input
			setNextIv(input);
		}

		return output;
	}

	protected abstract void processBlock(int opmode, byte[] input, byte[] output, byte[] iv, SecretKey key)
			throws CFM2Exception;

	protected byte[] padBytes(byte[] input) throws IllegalBlockSizeException {
		// Example: a block size of 16 with 1000 blocks gives a limit of 16000 bytes.
		int maxSize = getBlockSize() * getMaxBlocks();

		if (getPadding().equalsIgnoreCase("nopadding")) {
			SizeUtil.checkInputSize(getClass().getName(), input.length, maxSize);

			// Example: 20 bytes with a 16-byte block is rejected, while 32 bytes passes.
			if (input.length % getBlockSize() != 0) {
				throw new IllegalBlockSizeException(MessageUtil.getError("BAD_INPUT_PADDING",
						getAlgorithm() + "/" + getMode() + "/" + getPadding(), getBlockSize()));
			}
		}

		if (getPadding().equalsIgnoreCase("pkcs5padding")) {
			// The limit is checked before padding, so the padded result can be up to one block
			// longer than maxSize.
			SizeUtil.checkInputSize(getClass().getName(), input.length, maxSize);
			input = Paddings.padPKCS5(input, getBlockSize());
		}

		return input;

	}

	protected byte[] unpadBytes(byte[] output) throws BadPaddingException {
		int sizeBefore = output.length;
		// Paddings other than PKCS5 are returned unchanged.
		if (getPadding().equalsIgnoreCase("pkcs5padding")) {
			output = Paddings.unpadPKCS5(output, getBlockSize());
		}
		logger.debug("{} Unpadded {} bytes", getAlgorithm(), sizeBefore - output.length);
		return output;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		if (getPadding().equalsIgnoreCase("nopadding")) {
			return getBuffer().getPaddedSize(inputLen);
		}

		int additionalPadding = 0;
		// Decryption gets no extra block.
		if ((getOpmode() == Cipher.ENCRYPT_MODE) || (getOpmode() == Cipher.WRAP_MODE)) {
			// block-aligned input gets a full extra padding block
			if (((inputLen + getBuffer().getSize())
					% getBlockSize()) == 0) {
				additionalPadding = getBlockSize();
			}
		}

		return getBuffer().getPaddedSize(inputLen) + additionalPadding;
	}

}
