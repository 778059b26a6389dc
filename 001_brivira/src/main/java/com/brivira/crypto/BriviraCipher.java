/*
 * Provides the shared JCE CipherSpi engine for ciphers whose block work is done by a subclass's
 * processBytes, with CFM2Exception failures wrapped in RuntimeException. Init imports any key that
 * is not a BriviraKey through ImportKey, checks the key algorithm against algo_keys, stores spec
 * and opmode, then reset() rebuilds the data and AAD BlockCipherBuffers and sets the IV. Update
 * calls feed input into a buffer and pass each released chunk to processBytes with finalOp false.
 * doFinal drains the remaining chunks with finalOp true, padding the last one on encrypt and
 * unpadding it on decrypt. The engine IV stays fixed per init, while current_iv may move and is
 * restored after each doFinal.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.ImportKey;
import com.brivira.key.BriviraKey;
import com.brivira.utils.BlockCipherBuffer;
import com.brivira.utils.CryptoId;
import com.brivira.utils.MessageUtil;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class BriviraCipher extends CipherSpi {

	private static final Logger logger = LogManager.getLogger("BriviraCipher");

	// Maps a lowercase cipher algorithm to the key algorithm it accepts.
	private static HashMap<String, String> algo_keys = new HashMap<String, String>();
	/**
	 * Cipher.ENCRYPT_MODE or DECRYPT_MODE as passed to init; doFinal uses it to choose between
	 * padding the last chunk and unpadding it.
	 */
	private int opmode;
	private Key key;
	private String mode;
	private String padding;
	private BlockCipherBuffer buffer;
	private int maxBlocks;
	/**
	 * Block size for the data BlockCipherBuffer; it also fixes the required IvParameterSpec length
	 * and the length of a generated IV.
	 */
	private int blockSize;
	/**
	 * Separate buffer for engineUpdateAAD input, built from aadBlockSize and aadMaxBlocks, which
	 * are 0 when the shorter constructor is used.
	 */
	private BlockCipherBuffer aadBuffer;
	private int aadBlockSize;
	private int aadMaxBlocks;
	/**
	 * Lowercased and sorted in the constructor so engineSetMode and engineSetPadding can
	 * binary-search them with a lowercased name.
	 */
	private String supportedPaddings[];
	private String supportedModes[];
	private int supportedOpmodes[];
	/**
	 * Spec class an init call must supply, or null when the cipher takes none.
	 */
	private Class<?> supportedAlgorithmSpec;
	/**
	 * IV for the running operation, protected so subclasses can reach it; doFinal puts it back to
	 * engineIv when it finishes.
	 */
	protected byte[] current_iv;
	/**
	 * IV fixed by the last init, held apart from current_iv and handed out by engineGetIV only as
	 * a copy.
	 */
	private byte[] engineIv;
	String algorithm;
	private AlgorithmParameterSpec spec;
	/**
	 * Fresh id from CryptoId on each init, used to tie log lines of one operation together.
	 */
	private int logId;

	static {

		// Example: an AESWrap or AESWrapWithPad cipher accepts keys whose algorithm is AES,
		// ignoring case; algorithms with no entry here fail init.
		algo_keys.put("aes", "aes");
		algo_keys.put("rsa", "rsa");
		algo_keys.put("ec", "ec");
		algo_keys.put("aeswrap", "aes");
		algo_keys.put("aeswrapwithpad", "aes");
		algo_keys.put("desede", "desede");
		algo_keys.put("desedewrap", "desede");
		algo_keys.put("rsaaeswrap", "rsa");

	}

	/**
	 * Processes one chunk; update passes released chunks with finalOp false, doFinal passes each
	 * remaining chunk with finalOp true and treats a null result as a bug.
	 */
	protected abstract byte[] processBytes(byte[] inputBuffer, boolean finalOp)
			throws CFM2Exception, BadPaddingException, IllegalBlockSizeException;

	protected BriviraCipher(
		String algorithm,
		String mode,
		String padding,
		String supportedPaddings[],
		String supportedModes[],
		int supportedOpmodes[],
		Class<?> supportedAlgorithmSpec,
		int blockSize,
		int maxBlocks
	) {
		// Both constructors funnel into constructor(); this one gives the AAD buffer a block size
		// and chunk count of 0.
		constructor(algorithm, mode, padding, supportedPaddings, supportedModes, supportedOpmodes, 
			supportedAlgorithmSpec, blockSize, maxBlocks, 0, 0);
	}

	protected BriviraCipher(
		String algorithm,
		String mode,
		String padding,
		String supportedPaddings[],
		String supportedModes[],
		int supportedOpmodes[],
		Class<?> supportedAlgorithmSpec,
		int blockSize,
		int maxBlocks,
		int aadBlockSize,
		int aadMaxBlocks
	) {
		constructor(algorithm, mode, padding, supportedPaddings, supportedModes, supportedOpmodes, 
			supportedAlgorithmSpec, blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
	}

	/**
	 * Identity by default; doFinal calls padBytes only on the last chunk before encryption and
	 * unpadBytes only on the last decrypted chunk, so padding subclasses override them.
	 */
	protected byte[] unpadBytes(byte[] in) throws BadPaddingException { return in; }
	protected byte[] padBytes(byte[] in) throws IllegalBlockSizeException { return in; }

	/**
	 * Order matters: the spec must already be stored, because reset() at the end rebuilds the
	 * buffers and derives the IV from it.
	 */
	protected void initialize(int opmode, Key key) throws InvalidKeyException {

		Key importedKey = importKey(key);
		String algorithmLC = getAlgorithm().toLowerCase();
		// A null here means the cipher algorithm has no entry, which is rejected the same way as a
		// mismatched key.
		String keyTypeLC = algo_keys.getOrDefault(algorithmLC, null);
		String keyAlgorithm = key.getAlgorithm();

		// Compares with the caller's key algorithm, ignoring case; e.g. DESedeWrap maps to desede,
		// so a key reporting DESede passes and an AES key throws.
		if ((keyTypeLC == null) || (!keyTypeLC.equalsIgnoreCase(keyAlgorithm))) {
			logger.error("LogId {} Expected {} got {}",getLogId(), getAlgorithm(), importedKey.getAlgorithm());
			throw new InvalidKeyException(
								MessageUtil.getError("UNSUPPORTED_KEY_TYPE") + 
								String.format("Expected %s got %s", getAlgorithm(), importedKey.getAlgorithm()));
		}

		// Only reached after the check, so a rejected key leaves the previous key, opmode and
		// buffers in place.
		setKey(importedKey);
		setOpmode(opmode);
		reset();
	}

	@Override
	protected byte[] engineDoFinal(byte[] inputBuffer, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {

		logger.traceEntry("LogId {} inputOffset {} inputLen {} ", getLogId(), inputOffset, inputLen);

		int outputOffset = 0;
		int needed;
		int outputSize;

		try {
			// Sizes the result from engineGetOutputSize with no output array, so no
			// ShortBufferException arises here; the array may grow for padding and is trimmed at
			// the end.
			needed = getOutputSize(inputBuffer, inputOffset, inputLen, null, 0, false, false);
		} catch (ShortBufferException e) { throw new IllegalArgumentException("Given input buffer is short", e); }
		byte[] output = new byte[needed];

		byte[] partial_output;
		// A non-null result is a chunk released by the buffer; null means the input is still held
		// there.
		byte[] new_output = buffer.update(inputBuffer, inputOffset, inputLen);
		if (new_output == null) {
			// If we don't have enough for one block of data, get any saved bytes from
			// the buffer so we can process those and return.
			new_output = buffer.getOldestBytes();
			if (new_output == null) {
				// Empty input with nothing buffered still gets one processBytes call on a
				// zero-length array, so on encrypt padBytes sees an empty last chunk.
				new_output = new byte[0];
			}
		}
		do {
			try {

				// If we're encrypting and this is the last chunk, pad it.
				if (getOpmode() == Cipher.ENCRYPT_MODE) {
					// An empty buffer means this chunk is the last one, so only it gets padded.
					if (buffer.getSize() == 0) {
						// padBytes may throw an illegal block size exception
						// where the data can't be padded.
						new_output = padBytes(new_output);
						// expand output. This only happens for encrypt and only when we return all the bytes
						outputSize = output.length - outputOffset;
						int total = outputOffset + new_output.length;
						if (total > outputSize) {
							byte[] new_out = new byte[total];
							System.arraycopy(output, 0, new_out, 0, outputOffset);
							output = new_out;
						}
					}
				}

				logger.trace("LogId {} Mode {} doFinal processing {} bytes, buffer remaining {}", 
					getLogId(), (getOpmode() == Cipher.ENCRYPT_MODE ? "Encrypt" : "Decrypt"),
					new_output.length, buffer.getSize());

				// finalOp is true for every chunk drained here, not only the last.
				if ((partial_output = processBytes(new_output, true)) == null) {
					throw new RuntimeException("BUG: Process bytes returned null");
				} 
				
				if (getOpmode() == Cipher.DECRYPT_MODE) {
					// Unpadding waits for the last chunk, since the padding sits at the end of the
					// data.
					if (buffer.getSize() == 0) {
						partial_output = unpadBytes(partial_output);
					}
				}

				// outputOffset counts bytes produced so far, so each chunk lands after the earlier
				// ones.
				System.arraycopy(partial_output, 0, output, outputOffset, partial_output.length);
				outputOffset += partial_output.length;

			} catch (CFM2Exception e) {
				logger.catching(e);
				// CFM2Exception is not among the checked exceptions engineDoFinal may throw, so it
				// is wrapped.
				throw new RuntimeException("exception in native call", e);
			}
		} while ((new_output = buffer.getOldestBytes()) != null);

		// trim output buffer back to return buffer
		if (outputOffset < output.length) {
			// Trims unused space left by unpadding or a smaller result, e.g. 32 bytes estimated
			// and 20 produced gives a 20-byte array.
			byte[] trimmed_output = new byte[outputOffset];
			System.arraycopy(output, 0, trimmed_output, 0, outputOffset);
			output = trimmed_output;
		}

		// Reset the current IV to the engine IV for the next operation.
		setCurrentIv(engineGetIV(), false);

		return output;
	}

	@Override
	protected int engineDoFinal(byte[] inputBuffer, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {

		logger.traceEntry("LogId {} inputOffset {} inputLen {} outputOffset {}", getLogId(), inputOffset, inputLen,
				outputOffset);

		// Checks space before any input is consumed. The result is checked again afterwards
		// against the space left in output, because padding can make it longer than the estimate.
		int outputSize = getOutputSize(inputBuffer, inputOffset, inputLen, output, outputOffset, false, false);

		// Runs the array-returning doFinal, then copies its result into output.
		byte[] tmpOutputBuffer = engineDoFinal(inputBuffer, inputOffset, inputLen);
		if (tmpOutputBuffer != null) {
			// Compares the real length with the space left, e.g. length 64 at offset 40 leaves 24
			// bytes, so a 32-byte result throws.
			if (tmpOutputBuffer.length > output.length - outputOffset) {
				throw new ShortBufferException(MessageUtil.getError("SHORT_BUFFER", tmpOutputBuffer.length, output.length - outputOffset));
			}

			logger.trace("LogId {} copying {} bytes to offset {} outputsize {}", 
					getLogId(), tmpOutputBuffer.length, outputOffset, output.length);
			System.arraycopy(tmpOutputBuffer, 0, output, outputOffset, tmpOutputBuffer.length);
			return tmpOutputBuffer.length;
		}
		return 0;
	}

	@Override
	protected int engineGetBlockSize() {
		return getBlockSize();
	}

	@Override
	protected byte[] engineGetIV() {
		// Returns a copy so callers cannot change the IV the engine restores after doFinal.
		return (engineIv == null) ? null : engineIv.clone();
	}

	@Override
	protected abstract int engineGetOutputSize(int inputLen);

	@Override
	protected AlgorithmParameters engineGetParameters() {
		// No AlgorithmParameters are produced; callers read the IV through getIV instead.
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		setLogId(CryptoId.getId());
		logger.traceEntry("LogId {} opmode {} ", getLogId(), opmode);

		// A cipher that needs a spec cannot decrypt without one, because with no spec resetIV
		// would draw a random IV rather than the one used to encrypt.
		if (opmode == Cipher.DECRYPT_MODE && supportedAlgorithmSpec != null) {
			throw new InvalidKeyException(MessageUtil.getError("IV_NOT_INITIALIZED"));
		}
		// No spec given: a previous init's IV must not be reused, so reset() draws a fresh one.
		this.spec = null;
		initialize(opmode, key);
	}

	/**
	 * Keys that are not already BriviraKey instances are imported with a null second argument.
	 */
	protected Key importKey(Key key) throws InvalidKeyException {
		Key importedKey = key;
		if (!(key instanceof BriviraKey)) {
			// Keys not already on the HSM are imported first.
			importedKey = ImportKey.importKey(key, null);
		}
		return importedKey;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {

		setLogId(CryptoId.getId());
		logger.traceEntry("LogId {} opmode {} ", getLogId(), opmode);

		// A null spec is accepted only for AES in ECB mode, ignoring case; e.g. AES/CBC with a
		// null spec throws CIPHER_SPEC_NULL.
		if (spec == null && (!this.mode.equalsIgnoreCase("ECB") || !this.algorithm.equalsIgnoreCase("AES"))) {
			throw new InvalidAlgorithmParameterException(MessageUtil.getError("CIPHER_SPEC_NULL"));
		}

		// AES/ECB ciphers with no supported spec class reject any spec given.
		if (spec != null && this.supportedAlgorithmSpec == null && this.mode.equalsIgnoreCase("ECB")
				 && this.algorithm.equalsIgnoreCase("AES")) {
			throw new InvalidAlgorithmParameterException(MessageUtil.getError("CIPHER_SPEC_NOT_SUPPORTED"));
		}

		// isInstance is false for null, so a cipher with a spec class needs a non-null spec of
		// that class.
		if (this.supportedAlgorithmSpec != null && !this.supportedAlgorithmSpec.isInstance(spec)) {
			throw new InvalidAlgorithmParameterException(
					MessageUtil.getError("CIPHER_SPEC_WRONG_TYPE", supportedAlgorithmSpec.getCanonicalName()));
		}
		// Stored before initialize(), since the reset() inside it reads the spec to set the IV.
		setSpec(spec);
		initialize(opmode, key);
	}

	protected void setSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		logger.traceEntry("LogId {} ", getLogId());

		// If this is an IV param spec, make sure the IV is the correct size.
		if ((spec instanceof IvParameterSpec)) {
			if (((IvParameterSpec) spec).getIV().length != getBlockSize()) {
				throw new InvalidAlgorithmParameterException(MessageUtil.getError("CIPHER_WRONG_IV_SIZE", getBlockSize()));
			}
		}
		this.spec = spec;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Initialization from AlgorithmParameters is not handled; only the spec and no-spec
		// overloads set up the cipher.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Relies on supportedModes being lowercased and sorted by the constructor, since
		// binarySearch on an unsorted array gives undefined results.
		int idx = Arrays.binarySearch(supportedModes, mode.toLowerCase());
		if (idx < 0) {
			throw new NoSuchAlgorithmException(mode + " is not a supported mode");
		}
		logger.trace("LogId {} mode {}", getLogId(), mode);
		setMode(mode);
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		// Same lookup as engineSetMode, against the sorted, lowercased padding list.
		int idx = Arrays.binarySearch(supportedPaddings, padding.toLowerCase());
		if (idx < 0) {
			throw new NoSuchPaddingException(padding + " is not a supported padding");
		}
		logger.trace("LogId {} setPadding", getLogId());
		setPadding(padding);
	}

	/**
	 * Default rejects AAD; engineUpdateAAD reaches it once the AAD buffer releases a chunk, so
	 * ciphers taking AAD must override it.
	 */
	protected byte[] processAadBytes(byte[] inputBuffer, boolean finalOp) throws CFM2Exception { 
		throw new UnsupportedOperationException(); 
	}

	@Override
	protected byte[] engineUpdate(byte[] inputBuffer, int inputOffset, int inputLen) {
		logger.traceEntry("LogId {} inputOffset {} inputLen {}", getLogId(), inputOffset, inputLen);

		// Returns null until the buffer releases a chunk, then the processed bytes of that chunk.
		return updateBuffer(inputBuffer, inputOffset, inputLen, false);
	}

	@Override
	protected int engineUpdate(byte[] inputBuffer, int inputOffset, int inputLen, byte[] outputBuffer,
			int outputOffset) throws ShortBufferException {
		logger.traceEntry("LogId {} inputOffset {} inputLen {} outputOffset {}",
				getLogId(), inputOffset, inputLen, outputOffset);

		// For an update the estimate is capped at one buffer chunk, e.g. an estimate of 48 with a
		// 32-byte chunk gives 32.
		int needed = getOutputSize(inputBuffer, inputOffset, inputLen, outputBuffer, outputOffset, true, false);

		byte[] tmpOutputBuffer = this.engineUpdate(inputBuffer, inputOffset, inputLen);
		if (tmpOutputBuffer != null) {
			// A returned chunk must have exactly the capped size that was checked against the
			// output array above.
			if (tmpOutputBuffer.length != needed) {
				logger.trace("LogId {}  Expected buffer of size {} got {}", getLogId(), needed, tmpOutputBuffer.length);
				throw new RuntimeException(
						String.format("BUG: Expected buffer of size %d got %d", needed, tmpOutputBuffer.length));
			}
			System.arraycopy(tmpOutputBuffer, 0, outputBuffer, outputOffset, needed);
			return tmpOutputBuffer.length;
		}

		return 0;

	}

	@Override
	protected void engineUpdateAAD(byte[] src, int inputOffset, int inputLen) {
		logger.traceEntry("LogId {} inputOffset {} inputLen {} ", getLogId(), inputOffset, inputLen);
		// Whatever processAadBytes returns is dropped here.
		updateBuffer(src, inputOffset, inputLen, true);
	}

	/**
	 * Measuring a key that is not a BriviraKey imports it. Any failure, including a failed cast,
	 * becomes InvalidKeyException.
	 */
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		logger.traceEntry("LogId {}", getLogId());
		try {
			BriviraKey newKey = null;
			if (!(key instanceof BriviraKey)) {
				newKey = (BriviraKey) ImportKey.importKey(key, null);
			} else {
				newKey = (BriviraKey) key;
			}
			return newKey.getSize();
		} catch (Throwable e) {
			logger.catching(e);
			throw new InvalidKeyException(e);
		}
	}

	protected Key getKey() {
		return key;
	}

	protected void setKey(Key key) {
		this.key = key;
	}

	protected String getMode() {
		return mode;
	}

	protected void setMode(String mode) {
		this.mode = mode;
	}

	protected String getPadding() {
		return padding;
	}

	protected void setPadding(String padding) {
		this.padding = padding;
	}

	protected void setMaxBlocks(int maxBlocks) {
		this.maxBlocks = maxBlocks;
	}

	protected int getMaxBlocks() {
		return maxBlocks;
	}

	protected int getBlockSize() {
		return blockSize;
	}

	protected void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	protected int getOpmode() {
		return opmode;
	}

	protected void setOpmode(int opmode) {
		this.opmode = opmode;
	}

	protected BlockCipherBuffer getBuffer() {
		return buffer;
	}

	protected BlockCipherBuffer getAadBuffer() { return aadBuffer; }
	/**
	 * Shared body of both constructors; it stores settings only, so the buffers and IVs stay unset
	 * until an init call runs reset().
	 */
	private void constructor(
		String algorithm,
		String mode,
		String padding,
		String supportedPaddings[],
		String supportedModes[],
		int supportedOpmodes[],
		Class<?> supportedAlgorithmSpec,
		int blockSize,
		int maxBlocks,
		int aadBlockSize,
		int aadMaxBlocks
	) {
		logger.traceEntry("algorithm {} mode {} blockSize {} maxBlocks {} aadBlockSize {} aadMaxBlocks {}",
			algorithm, mode, blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
		this.setAlgorithm(algorithm);
		this.setMode(mode);
		this.setPadding(padding);
		this.setSupportedOpmodes(supportedOpmodes);
		// Lowercases the supported padding and mode arrays in place, so the caller's arrays change
		// too, before the setters sort them.
		for (String[] arr : new String[][] {supportedPaddings, supportedModes}) {
			for (int i = 0; i < arr.length; i++) {
				arr[i] = arr[i].toLowerCase();
			}
		}
		this.setSupportedPaddings(supportedPaddings);
		this.setSupportedModes(supportedModes);
		this.setSupportedAlgorithmSpec(supportedAlgorithmSpec);
		this.setBlockSize(blockSize);
		this.setMaxBlocks(maxBlocks);
		this.setAadBlockSize(aadBlockSize);
		this.setAadMaxBlocks(aadMaxBlocks);
	}

	private byte[] updateBuffer(byte[] inputBuffer, int inputOffset,
			int inputLen, boolean aad) {
		logger.traceEntry(
				"LogId {} inputOffset {} inputLen {} isAad {} ",
				getLogId(), inputOffset, inputLen, aad);

		// Null or empty input returns null without touching either buffer; a negative length
		// passes this check and throws below.
		if (inputBuffer == null || inputLen == 0) {
			return null;
		}

		BlockCipherBuffer tmp_buf = aad ? aadBuffer : buffer;
		if (inputOffset < 0 || inputLen < 1) {
			throw new IllegalArgumentException();
		}

		byte[] partialOutput = null;
		byte[] newOutput = tmp_buf.update(inputBuffer, inputOffset, inputLen);
		if (newOutput != null) {
			// A released chunk must be exactly the buffer's full size; anything else is treated as
			// a bug.
			if (newOutput.length != tmp_buf.getMax()) {
				logger.trace("LogId {} buf max {} bp len {} ", getLogId(), tmp_buf.getMax(), newOutput.length);
				throw new RuntimeException(
						String.format("BUG: Expected buffer of size %d got %d", tmp_buf.getMax(), newOutput.length));
			}
			try {
				logger.trace("LogId {} Mode {} processing {} bytes", getLogId(),
						(getOpmode() == Cipher.ENCRYPT_MODE ? "Encrypt" : "Decrypt"), newOutput.length);

				logger.trace("LogId {} Mode {} remaining buffer size {}", getLogId(),
						(getOpmode() == Cipher.ENCRYPT_MODE ? "Encrypt" : "Decrypt"), buffer.getSize());

				try {
					// finalOp is false because more input may follow; checked exceptions are
					// wrapped because engineUpdate declares none.
					partialOutput = aad ? processAadBytes(newOutput, false) : processBytes(newOutput, false);
				} catch (IllegalBlockSizeException e) {
					throw new RuntimeException(e);
				}

				logger.trace("LogId {} returning {} bytes", getLogId(), partialOutput.length);

			} catch (CFM2Exception e) {
				logger.trace("LogId {} exception in native call {} ", getLogId(), e);
				throw new RuntimeException("exception in native call", e);
			} catch (BadPaddingException e) {
				logger.trace("LogId {} exception {} ", getLogId(), e);
				throw new RuntimeException(e);
			}
		}

		return partialOutput;

	}

	private void setAadBlockSize(int aadBlockSize) {
		this.aadBlockSize = aadBlockSize;
	}

	private void setAadMaxBlocks(int aadMaxBlocks) {
		this.aadMaxBlocks = aadMaxBlocks;
	}

	/**
	 * Called from initialize, so each init starts with empty buffers and a fresh pair of IVs.
	 */
	private void reset() {
		resetBuffer();
		resetIV();
	}

	private void resetBuffer() {
		logger.traceEntry("LogId {} blockSize {} maxBlocks {} aadBlockSize {} aadMaxBlocks {}", 
			getLogId(), blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);

		// Buffers are replaced rather than emptied; the AAD one has size 0 when the cipher was
		// built without AAD sizes.
		buffer = new BlockCipherBuffer(blockSize, maxBlocks);
		aadBuffer = new BlockCipherBuffer(aadBlockSize, aadMaxBlocks);
	}

	protected void resetIV() {
		// The IV comes from an IvParameterSpec or GCMParameterSpec; any other spec, or none, gets
		// a random block-size IV from setCurrentIv.
		if (spec != null && (spec instanceof IvParameterSpec)) {
			logger.trace("LogId {}", getLogId());
			setCurrentIv(((IvParameterSpec) spec).getIV(), true);
		} else if (spec != null && (spec instanceof GCMParameterSpec)) {
			logger.trace("LogId {} GCM Spec", getLogId());
			setCurrentIv(((GCMParameterSpec) spec).getIV(), true);
		} else {
			setCurrentIv(null, true);
		}
	}

	protected byte[] getCurrentIv() {
		// Returns a copy so callers cannot alter the running IV.
		return (current_iv != null) ? current_iv.clone() : null;
	}

	protected void setCurrentIv(byte[] iv, boolean initial) {

		// A null IV becomes blockSize random bytes from the AES-CTR-DRBG SecureRandom; a platform
		// without that algorithm makes this throw a RuntimeException.
		if (iv == null) {
			iv = new byte[getBlockSize()];
			try {
				SecureRandom randomGenerator = SecureRandom.getInstance("AES-CTR-DRBG");
				randomGenerator.nextBytes(iv);
				this.engineIv = iv;
				current_iv = engineIv.clone();
			} catch (NoSuchAlgorithmException e) {
				logger.catching(e);
				throw new RuntimeException(e);
			}
		}

		// initial false updates only current_iv, as when doFinal restores the engine IV; initial
		// true also fixes engineIv for later restores.
		current_iv = iv.clone();
		if (initial) {
			// this is called on init or reset and updates the engineIv (which should
			// remain the same until it is reset or init is called).
			this.engineIv = iv.clone();
		}

	}

	protected String getAlgorithm() {
		return algorithm;
	}

	private void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	private int getOutputSize(byte[] inputBuffer, int inputOffset,
			int inputLen, byte[] outputBuffer, int outputOffset, boolean update, boolean aad) throws ShortBufferException {
		logger.traceEntry(
				"LogId {} inputOffset {} inputLen {} isUpdate {} isAad {} ",
				getLogId(), inputOffset, inputLen, update, aad);

		BlockCipherBuffer buf = aad ? aadBuffer : buffer;
		// update true caps the size at one chunk of the chosen buffer, because an update releases
		// at most one chunk.
		int outputSize = engineGetOutputSize(inputLen);
		if (update) {
			outputSize = Math.min(outputSize, buf.getMax());
		}

		// Checked only when an output array is given; the sizing call in the array-returning
		// doFinal passes null.
		if (outputBuffer != null
				&& outputBuffer.length - outputOffset < outputSize) {
			logger.error("LogId {} Buffer too short, needed {} outputSize, have {} bytes at offset {}",
					getLogId(), outputSize, outputBuffer.length - outputOffset, outputOffset);
			throw new ShortBufferException("Buffer too short, needed " + outputSize + " bytes, have only "
					+ (outputBuffer.length - outputOffset) + " bytes at offset " + outputOffset);
		}

		return outputSize;
	}

	private void setSupportedAlgorithmSpec(Class<?> supportedAlgorithmSpec) {
		this.supportedAlgorithmSpec = supportedAlgorithmSpec;

	}

	private void setSupportedPaddings(String[] supportedPaddings) {
		this.supportedPaddings = supportedPaddings;
		// Sorts the very array passed in, which the constructor has already lowercased.
		Arrays.sort(this.supportedPaddings);
	}

	private void setSupportedModes(String[] supportedModes) {
		this.supportedModes = supportedModes;
		Arrays.sort(this.supportedModes);
	}

	private void setSupportedOpmodes(final int[] supportedOpmodes) {
		this.supportedOpmodes = supportedOpmodes;
		Arrays.sort(this.supportedOpmodes);
	}

	protected AlgorithmParameterSpec getSpec() {
		return spec;
	}

	public int getLogId() {
		return logId;
	}

	public void setLogId(int logId) {
		this.logId = logId;
	}

	protected void validateWrappedKey(byte[] encodedKey) throws InvalidKeyException {
		// Only null is rejected here; an empty array passes.
		if (encodedKey == null) {
			throw new InvalidKeyException(MessageUtil.getError("WRAPPED_KEY_BYTES_NULL"));
		}
	}
}
