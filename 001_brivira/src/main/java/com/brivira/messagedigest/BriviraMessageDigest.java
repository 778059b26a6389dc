/*
 * Implements a message digest engine that collects input in a StreamBuffer and hashes it with one
 * native Util.generateHash call when the digest is requested. If buffer.getPaddedSize for an
 * update's length exceeds 16000, the engine switches to a software MessageDigest from the SUN
 * provider. It forwards the buffered bytes and drops the buffer, so one of buffer and sunDigest is
 * set and the other is null. Subclasses supply only the algorithm type and output length.
 * engineReset starts a new log id and returns to buffered mode.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.utils.BlockCipherBuffer;
import com.brivira.utils.CryptoId;
import com.brivira.utils.StreamBuffer;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class BriviraMessageDigest extends MessageDigestSpi {
	private static final Logger logger = LogManager
			.getLogger(BriviraMessageDigest.class.getSimpleName());
	/**
	 * Limit of 16000 (80 * 200) compared with the buffer's padded size; above it, hashing leaves
	 * the native path.
	 */
	private static final int MAX_SUPPORTED_DIGEST_LEN = 80 * 200;
	/**
	 * Holds all input in buffered mode; null after the switch to software hashing.
	 */
	private StreamBuffer buffer;
	/**
	 * Software digest used after the switch; null in buffered mode and after each reset.
	 */
	private MessageDigest sunDigest;

	/**
	 * 
	 * @return BlockCipherBuffer
	 */
	public BlockCipherBuffer getBuffer() {
		return buffer;
	}

	/**
	 * Native algorithm type from Util, also used to look up the software digest name.
	 */
	private int algorithm;
	/**
	 * Expected output length in bytes; engineDigest(byte[],int,int) rejects a result of any other
	 * length.
	 */
	private int digestSize;
	private int logId;

	/**
	 * Constructor
	 * 
	 * @param algorithm
	 *            set algorithm
	 * @param digestSize
	 *            set digest size
	 */
	public BriviraMessageDigest(final int algorithm, final int digestSize) {
		// Reset runs first so the buffer exists and a log id is set before any update.
		engineReset();
		setAlgorithm(algorithm);
		setDigestSize(digestSize);

	}

	@Override
	@SuppressWarnings("javadoc")
	protected void engineUpdate(byte input) {
		logger.traceEntry("LogId {} ", getLogId());
		// Wraps the byte so it takes the same path as array updates, including the size check.
		byte[] data = new byte[1];
		data[0] = input;
		engineUpdate(data, 0, 1);
	}

	@Override
	@SuppressWarnings("javadoc")
	protected void engineUpdate(byte[] input, int offset, int len) {
		logger.traceEntry("LogId {} ", getLogId());

		// Only the upper bound is checked; for example, offset 4 and len 8 on a 10-byte array
		// throws.
		if ((offset + len) > input.length) {
			throw new IllegalArgumentException();
		}

		// The check runs only while still buffered; once sunDigest exists, every later update goes
		// straight to it.
		if (sunDigest == null
				&& buffer.getPaddedSize(len) > MAX_SUPPORTED_DIGEST_LEN) {
			// switch to software digest so we can support messages of unlimited
			// length
			try {
				sunDigest = MessageDigest.getInstance(
						Util.getMessageDigestName(getAlgorithm()), "SUN");

				// forward anything the buffer already has
				if (buffer.getSize() > 0) {
					// Buffered bytes are fed before the current input so the software digest sees
					// the data in order.
					sunDigest.update(buffer.getOldestBytes());
				}

				// Dropping the buffer makes engineDigest take the software branch.
				buffer = null;
			} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
				// A missing algorithm or provider is rethrown unchecked because engineUpdate
				// declares no checked exceptions.
				throw new RuntimeException(e);
			}
		}

		if (sunDigest != null) {
			sunDigest.update(input, offset, len);
		} else if (buffer != null) {
			buffer.update(input, offset, len);
		} else {
			throw new RuntimeException(
					"BUG: Both buffer and sunDigest are null");
		}

	}

	@Override
	@SuppressWarnings("javadoc")
	protected byte[] engineDigest() {
		logger.traceEntry("LogId {} ", getLogId());
		byte[] digest = null;
		// Buffered mode hashes everything collected since the last reset in a single native call.
		if (buffer != null) {
			byte[] data = buffer.getOldestBytes();
			// A null result is replaced by an empty array, so the native call never receives null.
			if (data == null) {
				data = new byte[0];
			}
			try {
				logger.trace("LogId {} DigestLength {}", getLogId(),
						engineGetDigestLength());
				digest = Util.generateHash(getAlgorithm(), data,
						engineGetDigestLength());
			} catch (CFM2Exception e) {
				logger.error("Failed to generate hash");
				throw new RuntimeException("exception in native code", e);
			}
		} else if (sunDigest != null) {
			digest = sunDigest.digest();
		} else {
			throw new RuntimeException(
					"BUG: Both buffer and sunDigest are null");
		}

		return digest;
	}

	@Override
	@SuppressWarnings("javadoc")
	protected int engineGetDigestLength() {
		return digestSize;
	}

	@Override
	@SuppressWarnings("javadoc")
	protected int engineDigest(final byte[] bytes, final int offset,
			final int len) throws DigestException {
		logger.traceEntry("LogId {} offset {} Len {}", getLogId(), offset, len);
		// Example: a 32-byte digest with offset 10 needs len of at least 32 and bytes.length of at
		// least 42.
		if ((offset + len) > bytes.length) {
			throw new DigestException(
					"input buffer is too short to hold the result");
		}

		if (len < engineGetDigestLength()) {
			throw new DigestException("input length is less than digest length");
		}

		byte[] digest = engineDigest();
		// Stops a native result that disagrees with the declared size before anything is copied.
		if (digest.length != engineGetDigestLength()) {
			throw new DigestException(String.format(
					"BUG: Expected digest size of %d got %d",
					engineGetDigestLength(), digest.length));
		}

		// Only digest.length bytes are written; the rest of the len range is left as it was.
		System.arraycopy(digest, 0, bytes, offset, digest.length);

		return digest.length;
	}

	@Override
	@SuppressWarnings("javadoc")
	protected void engineReset() {
		// Each reset takes a new log id, discards buffered input and leaves software mode.
		setLogId(CryptoId.getId());
		buffer = new StreamBuffer();
		sunDigest = null;
	}

	protected int getAlgorithm() {
		return algorithm;
	}

	protected void setAlgorithm(final int algorithm) {
		this.algorithm = algorithm;
	}

	protected void setDigestSize(final int digestSize) {
		this.digestSize = digestSize;
	}

	public int getLogId() {
		return logId;
	}

	public void setLogId(int logId) {
		this.logId = logId;
	}
}
