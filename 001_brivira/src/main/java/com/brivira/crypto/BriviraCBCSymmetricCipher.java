/*
 * Supplies the CBC layer shared by symmetric ciphers. Subclasses do the raw block operation in
 * processBlock, while this class carries the IV from one chunk to the next, adds or strips PKCS5
 * padding, enforces the size cap, computes output sizes, and wraps or unwraps keys through Util
 * with the key the cipher was initialised with. processBytes calls must follow the data order,
 * because each call replaces the IV that the next call reads.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.Paddings;
import com.brivira.utils.SizeUtil;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class for handling symmetric encryption/decryption and wrapping/unwrapping in CBC mode
 */
public abstract class BriviraCBCSymmetricCipher extends BriviraCipher {
	final static Logger logger = LogManager.getLogger("BriviraCBCSymmetricCipher");

	protected abstract void processBlock(int opmode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception ;

	
	@Override
	protected byte[] processBytes(byte[] inputBytes, boolean lastChunk) throws CFM2Exception, BadPaddingException {
		byte[] returnBytes = new byte[inputBytes.length];
		byte[] iv = getCurrentIv();

		int ivLen = iv.length;

		processBlock(getOpmode(), inputBytes, returnBytes, iv, (SecretKey)getKey());

		byte[] nextIv = new byte[ivLen];

		// CBC chains on ciphertext, which is the output when encrypting and the input when
		// decrypting, and its last IV-length bytes become the next IV. With 48 bytes and a 16-byte
		// IV, bytes 32 to 47 are copied.
		byte[] lastEncryptedBlock = (getOpmode() == Cipher.ENCRYPT_MODE) ? returnBytes : inputBytes;

		// A chunk shorter than the IV leaves the current IV unchanged.
		if (lastEncryptedBlock.length >= ivLen) {
			System.arraycopy(lastEncryptedBlock, lastEncryptedBlock.length - ivLen, nextIv, 0, ivLen);
			setCurrentIv(nextIv, false);
		}

		return returnBytes;

	}
	
        public BriviraCBCSymmetricCipher(String algorithm, String mode, String padding, 
                String[] supportedPadding, String[] supportedModes, int[] supportedOpModes, Class<?> supportedAlgorithmSpec, int blockSize, int maxBlocks) {
            super(algorithm, mode, padding, supportedPadding, supportedModes, supportedOpModes, supportedAlgorithmSpec, blockSize, maxBlocks);
        }

    public BriviraCBCSymmetricCipher(String algorithm, String mode, String padding, 
			String[] supportedPadding, String[] supportedModes, int[] supportedOpModes, Class<?> supportedAlgorithmSpec, int blockSize, int maxBlocks, int aadBlockSize, int aadMaxBlocks) {
		super(algorithm, mode, padding, supportedPadding, supportedModes, supportedOpModes, supportedAlgorithmSpec, blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		Key rv = null;
		// Wrap and unwrap use the key the cipher was initialised with, which must be a BriviraKey.
		// Module errors surface as InvalidKeyException.
		BriviraKey wrappingKey = (BriviraKey)getKey();

		try {
			rv = Util.unwrapKey(wrappingKey, wrappedKey, wrappedKeyAlgorithm, wrappedKeyType, null);
		} catch (CFM2Exception e) {
			throw new InvalidKeyException(e);
		}

		return rv;
	}
	
	@Override
	protected byte[] engineWrap(Key keyToWrap) throws IllegalBlockSizeException, InvalidKeyException {
		byte[] rv = null;

		BriviraKey wrappingKey = (BriviraKey)getKey();
		
		try {
			// Only the two keys are passed, so no IV of this cipher takes part in wrapping.
			rv = Util.wrapKey(wrappingKey, keyToWrap);
		} catch (CFM2Exception e) {
			throw new InvalidKeyException(e);
		}
		return rv;
	}
	
	@Override
	protected byte[] unpadBytes(byte[] b) throws BadPaddingException {
		byte[] rv = null;
		
		// Only PKCS5Padding is stripped, using the block size; any other padding returns the same
		// array untouched.
		if (getPadding().equalsIgnoreCase("pkcs5padding")) {
			rv = Paddings.unpadPKCS5(b, getBlockSize());
		} else {
			rv = b;
		}

		return rv;
	}
	

	@Override
	protected byte[] padBytes(byte[] b) throws IllegalBlockSizeException {
		byte[] rv = b;
		
		// The size cap is the block size times the block limit, for example 16 × 1000 = 16,000
		// bytes.
		int maxByteCount = (getBlockSize() * getMaxBlocks());
		
		if (getPadding().equalsIgnoreCase("nopadding")) {
			SizeUtil.checkInputSize(this.getClass().getName(), b.length, maxByteCount);
			// NoPadding input must be whole blocks: 20 bytes with a 16-byte block leaves 4 and is
			// rejected.
			if ((b.length % getBlockSize()) != 0) {
				String msg = MessageUtil.getError("BAD_INPUT_PADDING", "AES//NOPadding", getBlockSize());
				throw new IllegalBlockSizeException(msg);
			}
		}
		
		if (getPadding().equalsIgnoreCase("pkcs5padding")) {
			// The cap is checked against the unpadded length. Padding names other than these two
			// skip both checks and return the input as it is.
			SizeUtil.checkInputSize(this.getClass().getName(), b.length, maxByteCount);
			rv = Paddings.padPKCS5(b, getBlockSize());
		}
		
		return rv;
	}
	
	@Override
	protected int engineGetOutputSize(int inputLen) {
		int rv = 0;
		if (getPadding().equalsIgnoreCase("nopadding")) {
			rv = getBuffer().getPaddedSize(inputLen);
		} else {
			int extra = 0;
			// For padding other than NoPadding, PKCS5 adds a whole block when the data already
			// ends on a block boundary, so encrypt and wrap reserve one more block in that case.
			// For example, 10 buffered plus 22 new bytes is 32, a multiple of 16, which gives 16
			// extra; decrypt and unwrap add nothing.
			if (((getOpmode() == Cipher.ENCRYPT_MODE) || (getOpmode() == Cipher.WRAP_MODE)) &&
					((inputLen + getBuffer().getSize()) % getBlockSize() == 0)) {
				extra = getBlockSize();
			}
			
			rv = getBuffer().getPaddedSize(inputLen) + extra;
		}
		
		return rv;
	}
}
