package com.brivira.cfm2;

import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraKey;

import javax.crypto.SecretKey;

/**
 * Low-level crypto operations backed by native calls. The methods in the class
 * will throw CFM2Exception if there is failure with the corresponding call(s).
 * 
 */
public class Cryptography {

	/**
	 * AES encrypt operation
	 */
	@Deprecated
	public final static int AES_ENCRYPT = 1;

	/**
	 * AES decrypt operation
	 */
	@Deprecated
	public final static int AES_DECRYPT = 2;

	/**
	 * 3DES Encrypt operation
	 */
	@Deprecated
	public final static int DES_ENCRYPT = 3;

	/**
	 * 3DES decrypt operation
	 */
	@Deprecated
	public final static int DES_DECRYPT = 4;

	/**
	 * AES encryption in ECB mode
	 */
	@Deprecated
	public final static int AES_ENCRYPT_ECB = 5;

	/**
	 * AES decryption in ECB mode
	 */
	@Deprecated
	public final static int AES_DECRYPT_ECB = 6;

	/**
	 * BT1-Block Type 1 padding for RSA block cipher operations
	 */
	public final static int BT1 = 0;

	/**
	 * BT2-Block Type 2 padding for RSA block cipher
	 */
	public final static int BT2 = 1;

	/**
	 * OAEP padding for RSA block cipher
	 */
	public final static int OAEP = 2;

	/**
	 * Probabilistic Signature Scheme padding for RSA block cipher
	 */
	public final static int PSS = 3;

	/**
	 * Block Cipher Encrypt/Decrypt operations in AES/3DES mode.
	 * 
	 * For encryption the output length must be a multiple of the block
	 * size (16 bytes for AES, 8 bytes for DES3). The IV is mandatory for the
	 * AES_ENCRYPT, AES_DECRYPT, DES_ENCRYPT and DES_DECRYPT operations.
	 * 
	 * 
	 * @param opcode
	 *            : operation(AES/DES Encrypt/Decrypt)
	 * @param in
	 *            : byte array of plain text/cipher text
	 * @param out
	 *            : byte array to store plain text/cipher text
	 * @param iv
	 *            : IV(Initialization Vector) for encryption/decryption
	 * @param key
	 *            : key object of BriviraAESKey/BriviraDES3Key type
	 * @return the status as returned by the native call
	 * @throws CFM2Exception
	 *             : in case the native call fails
	 */
	@Deprecated
	public static int processAESDES(int opcode, byte in[], byte out[],
			byte[] iv, SecretKey key) throws CFM2Exception {
		int status;

		// Any other key type, including null, goes to the else branch and throws
		// IllegalArgumentException before a login is attempted.
		if ((key instanceof BriviraAESKey) || (key instanceof BriviraDES3Key)) {

			// The opcode is checked before any array, so an unknown opcode is rejected even when
			// every array is null.
			if (opcode != AES_ENCRYPT && opcode != AES_DECRYPT
					&& opcode != DES_ENCRYPT && opcode != DES_DECRYPT
					&& opcode != AES_ENCRYPT_ECB && opcode != AES_DECRYPT_ECB) {
				throw new IllegalArgumentException("operation not allowed");
			}
			// The four non-ECB opcodes require an IV. The two ECB opcodes accept a null IV.
			if ((opcode == AES_ENCRYPT || opcode == AES_DECRYPT
					|| opcode == DES_ENCRYPT || opcode == DES_DECRYPT)) {
				if ((in == null || out == null || iv == null))
					throw new IllegalArgumentException(
							"input, output or IV cannot be null");
			} else {
				if ((in == null || out == null))
					throw new IllegalArgumentException(
							"input, output cannot be null");
			}

			// Output must be exactly as long as input, so 32 bytes in needs a 32-byte out array.
			if (in.length != out.length)
				throw new IllegalArgumentException(
						"input and output have to be of same length");
			// Block-size checks apply only to the encrypt opcodes. AES needs a multiple of 16 (48
			// passes, 40 is rejected) and DES a multiple of 8. Decrypt lengths reach the native
			// call unchecked.
			if ((opcode == AES_ENCRYPT || opcode == AES_ENCRYPT_ECB)
					&& (out.length % 16 != 0))
				throw new IllegalArgumentException(
						"input and output must be of block size");
			else if ((opcode == DES_ENCRYPT) && (out.length % 8 != 0)) {
				throw new IllegalArgumentException(
						"input and output must be of block size");
			}

			// Only the key handle reaches the native call. The session comes from the LoginManager
			// instance returned by getInstanceWithLogin.
			long handle = ((BriviraKey) key).getHandle();
			LoginManager lm = LoginManager.getInstanceWithLogin();
			status = processAESDES(lm.getSessionid(), in, out, iv,
					handle, opcode);
			// The status passes through handleCfm2Failure before it is returned, so callers only
			// get statuses that check accepted.
			Util.handleCfm2Failure(lm, status, "processAes");
			return status;
		} else {
			throw new IllegalArgumentException(
					"key object is invalid, it should be an instance of BriviraAESKey");
		}
	}

	/**
	 * This public native overload takes a raw session id and handle, and none of the key-type,
	 * opcode, null or length checks above run on it.
	 */
	@Deprecated
	public native static int processAESDES(int sessionid, byte in[],
			byte out[], byte[] iv, long key, int opcode);

	/**
	 * AES Key Wrap interface
	 * 
	 * @param key
	 *            : key whose handle is passed to the wrap call
	 * @param aesKey
	 *            : key bytes passed to the wrap call
	 * @return byte array containing the wrapped key material
	 * @throws CFM2Exception
	 *             : in case the native call fails
	 */
	@Deprecated
	public static byte[] aesWrap(BriviraKey key, byte[] aesKey)
			throws CFM2Exception {
		byte[] wrappedKey;
		int status;
		final int[] wrappedKeySize = new int[1];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		// Two-pass call. The first pass gives a null output array, and wrappedKeySize[0] comes back
		// holding the size used to allocate wrappedKey.
		status = aesWrap(lm.getSessionid(),
				key.getHandle(), aesKey, null, wrappedKeySize);
		// The size query is checked by handleCfm2ShortBuffer. The second call, which fills the
		// array, goes through handleCfm2Failure.
		Util.handleCfm2ShortBuffer(lm, status, "aesWrap for size");
		// The array length is taken from wrappedKeySize[0] as filled by the first call, so the two
		// calls must keep this order.
		wrappedKey = new byte[wrappedKeySize[0]];
		status = aesWrap(lm.getSessionid(),
				key.getHandle(), aesKey, wrappedKey, wrappedKeySize);
		Util.handleCfm2Failure(lm, status, "aesWrap");
		return wrappedKey;
	}

	/**
	 * wrappedKey may be null here, and the size query relies on that.
	 */
	private native static int aesWrap(int sessionid, long handle, byte[] aesKey,
			byte[] wrappedKey, final int[] wrappedKeySize);

	/**
	 * Block Cipher in AES GCM mode
	 * 
	 * @param opcode
	 *            : 1 for Encryption, any other value for Decryption
	 * @param input
	 *            : byte array containing plain/cipher text
	 * @param output
	 *            : byte array to store the cipher/plain text output
	 * @param aad
	 *            : Additional Authentication Data
	 * @param tagIn
	 *            : authentication tag to check (decryption)
	 * @param tagOut
	 *            : byte array to store the authentication tag (encryption)
	 * @param iv
	 *            : byte array of IV
	 * @param key
	 *            : key object of BriviraAESKey type
	 * @return the status as returned by the native call
	 * @throws CFM2Exception
	 *             : in case the native call fails
	 */

	@Deprecated
	public static int processAESGCM(int opcode, byte[] input, byte[] output,
			byte[] aad, byte[] tagIn, byte[] tagOut, byte[] iv, SecretKey key)
			throws CFM2Exception {
		int status;
		final int[] dataLength = new int[1];

		// Unlike processAESDES, only AES keys are accepted, and no array or length checks are made
		// before the native call.
		if (key == null || !(key instanceof BriviraAESKey))
			throw new IllegalArgumentException(
					"key object is invalid, it should be an instance of BriviraAESKey");

		// Any opcode other than 1 is mapped to 2, so 0, 2 or 7 all take the decrypt path.
		if (opcode == 1) {
			opcode = 1;  //Encrypt
		}else {
			opcode = 2;	//Decrypt							
		}
		long handle = ((BriviraKey) key).getHandle();
		LoginManager lm = LoginManager.getInstanceWithLogin();
		status = processAESGCM(lm.getSessionid(),opcode, input,
				output, dataLength, aad, tagIn, tagOut, iv, handle);
		Util.handleCfm2Failure(lm, status, "processAesGCM");
		return status;
	}

	private native static int processAESGCM(int sessionid, int opcode,
			byte[] input, byte[] output, final int[] dataLength, byte[] aad,
			byte[] tagIn, byte[] tagOut, byte[] iv, long handle);

	/**
	 * Sign the plain text using RSA(No hashing, just padding).
	 * 
	 * @param key
	 *            : the handle of the key to be used for the operation
	 * @param inputSize
	 *            : length of plain text
	 * @param plain
	 *            : input array containing plain text
	 * @param signature
	 *            : byte array to store the output signature
	 * @return the status as returned by the native call
	 * @throws CFM2Exception
	 *             : in case the native call fails
	 */
	@Deprecated
	public static int rsaSign(long key, int inputSize, byte[] plain,
			byte[] signature) throws CFM2Exception {
		int status;
		LoginManager lm = LoginManager.getInstanceWithLogin();
		// This uses the same native pkcs1v15Enc as the public wrapper but passes padding 0 where
		// the wrapper passes 1. No hashing is done, so plain must already be in final form.
		status = pkcs1v15Enc(lm.getSessionid(),
				key, inputSize, 0, plain, signature);
		Util.handleCfm2Failure(lm, status, "noneWithRSASign");
		return status;
	}

	/**
	 * Mod Exp Encrypt using RSA.
	 * 
	 * @param key
	 *            : the key to be used for the operation
	 * @param inputSize
	 *            : length of plain text
	 * @param plain
	 *            : input array containing plain text
	 * @param out
	 *            : byte array to store the output
	 * @return the status as returned by the native call
	 * @throws CFM2Exception
	 *             : in case the native call fails
	 */
	@Deprecated
	public static int modExpEnc(BriviraKey key, int inputSize, byte[] plain,
			byte[] out) throws CFM2Exception {
		int status;
		// There are no argument checks here. key must be non-null because getHandle is called on
		// it.
		LoginManager lm = LoginManager.getInstanceWithLogin();
		status = modExpEnc(lm.getSessionid(), key.getHandle(),
				inputSize, plain, out);
		Util.handleCfm2Failure(lm, status, "modExpEnc");
		return status;
	}

	private native static int modExpEnc(int sessionid, long key, 
			int inputSize, byte[] plain,
			byte[] out);

	/**
	 * Mod Exp Decrypt using RSA.
	 * 
	 * @param key
	 *            : the key to be used for the operation
	 * @param inputSize
	 *            : length of cipher text
	 * @param cipher
	 *            : input array containing cipher text
	 * @param output
	 *            : byte array to store the output
	 * @return the status as returned by the native call
	 * @throws CFM2Exception
	 *             : in case the native call fails
	 */
	@Deprecated
	public static int modExpDec(BriviraKey key, int inputSize, byte[] cipher,
			byte[] output) throws CFM2Exception {
		int status;
		LoginManager lm = LoginManager.getInstanceWithLogin();
		status = modExpDec(lm.getSessionid(), key.getHandle(),
				inputSize, cipher, output);
		Util.handleCfm2Failure(lm, status, "modExpDec");
		return status;
	}

	private native static int modExpDec(int sessionid, long key,
			int inputSize, byte[] cipher, byte[] output);

	/**
	 * PKCS1 v1.5 Encrypt/Sign(BT1) using RSA.
	 * 
	 * @param key
	 *            : the handle of the key to be used for the operation
	 * @param inputSize
	 *            : length of text(plain/hash)
	 * @param in
	 *            : input array containing plain text/hash
	 * @param out
	 *            : byte array to store the output
	 * @return the status as returned by the native call
	 * @throws CFM2Exception
	 *             : in case the native call fails
	 */
	@Deprecated
	public static int pkcs1v15Enc(long key, int inputSize, byte[] in,
			byte[] out) throws CFM2Exception {
		int status;
		LoginManager lm = LoginManager.getInstanceWithLogin();
		status = pkcs1v15Enc(lm.getSessionid(), key,
				inputSize, 1, in, out);
		Util.handleCfm2Failure(lm, status, "pkcs1v15Enc");
		return status;
	}

	private native static int pkcs1v15Enc(int sessionid, long key,
			int inputSize, int padding, byte[] in, byte[] out);

	/**
	 * PKCS1 v1.5 Raw Decrypt/Verify(BT0) using RSA. 
	 * 
	 * @param key
	 *            : the handle of the key to be used for the operation
	 * @param inputSize
	 *            : length of encrypted data/signature
	 * @param inputEncrypted
	 *            : input array containing encrypted data/signature
	 * @param outputVerified
	 *            : byte array to store the output verified data/signature
	 * @param outputLength
	 *            : the length of the verified data/signature returned by native
	 *            call.
	 * @return the status as returned by the native call
	 * @throws CFM2Exception
	 *             : in case the native call fails
	 */
	@Deprecated
	public static int rsaVerify(long key, int inputSize,
			byte[] inputEncrypted, byte[] outputVerified, int[] outputLength)
			throws CFM2Exception {
		int status;
		LoginManager lm = LoginManager.getInstanceWithLogin();
		// This uses the same native pkcs1v15Dec as the public wrapper but passes padding 0 instead
		// of 1. The result length comes back in outputLength[0].
		status = pkcs1v15Dec(lm.getSessionid(), key,
				inputSize, 0, inputEncrypted,
				outputVerified, outputLength);
		Util.handleCfm2Failure(lm, status, "noneWithRSAVerify");
		return status;
	}
	
	/**
	 * PKCS1 v1.5 Decrypt/Verify(BT1) using RSA. 
	 * 
	 * @param key
	 *            : the handle of the key to be used for the operation
	 * @param inputSize
	 *            : length of encrypted data/signature
	 * @param inputEncrypted
	 *            : input array containing encrypted data/signature
	 * @param outputVerified
	 *            : byte array to store the output verified data/signature
	 * @param outputLength
	 *            : the length of the verified data/signature returned by native
	 *            call.
	 * @return the status as returned by the native call
	 * @throws CFM2Exception
	 *             : in case the native call fails
	 */
	@Deprecated
	public static int pkcs1v15Dec(long key, int inputSize,
			byte[] inputEncrypted, byte[] outputVerified, int[] outputLength)
			throws CFM2Exception {
		int status;
		LoginManager lm = LoginManager.getInstanceWithLogin();
		status = pkcs1v15Dec(lm.getSessionid(), key,
				inputSize, 1, inputEncrypted,
				outputVerified, outputLength);
		Util.handleCfm2Failure(lm, status, "pkcs1v15Dec");
		return status;
	}

	private native static int pkcs1v15Dec(int sessionid, long key,
			int inputSize, int padding, byte[] inputEncrypted,
			byte[] outputVerified, int[] outputLength);

	/**
	 * PKCS1 v2.2 Encrypt/Sign(OAEP/PSS) using RSA. 
	 * 
	 * @param key
	 *            : the handle of the key to be used for the operation
	 * @param inputSize
	 *            : length of text(plain/hash)
	 * @param hashMech
	 *            : hashing algorithm to be used
	 * @param in
	 *            : input array containing plain text/hash
	 * @param out
	 *            : byte array to store the output
	 * @return the status as returned by the native call
	 * @throws CFM2Exception
	 *             : in case the native call fails
	 */
	@Deprecated
	public static int pkcs1v22Enc(long key, int inputSize, int hashMech,
			byte[] in, byte[] out) throws CFM2Exception {
		int status;
		LoginManager lm = LoginManager.getInstanceWithLogin();
		// hashMech is passed to the native call unchecked.
		status = pkcs1v22Enc(lm.getSessionid(), key,
				inputSize, hashMech, in, out);
		Util.handleCfm2Failure(lm, status, "pkcs1v22Enc");
		return status;
	}

	private native static int pkcs1v22Enc(int sessionid, long key,
			int inputSize, int hashMech, byte[] in, byte[] out);

	/**
	 * PKCS1 v2.2 Decrypt/Verify(OAEP/PSS) using RSA.
	 * 
	 * @param key
	 *            : the handle of the key to be used for the operation
	 * @param inputSize
	 *            : length of encrypted data/signature
	 * @param hashMech
	 *            : hashing algorithm to be used
	 * @param inputEncrypted
	 *            : input array containing encrypted data/signature
	 * @param outputVerified
	 *            : byte array to store the output verified data/signature
	 * @param outputLength
	 *            : the length of the verified data/signature returned by native
	 *            call.
	 * @return the status as returned by the native call
	 * @throws CFM2Exception
	 *             : in case the native call fails
	 */
	@Deprecated
	public static int pkcs1v22Dec(long key, int inputSize, int hashMech,
			byte[] inputEncrypted, byte[] outputVerified, int[] outputLength)
			throws CFM2Exception {
		int status;
		LoginManager lm = LoginManager.getInstanceWithLogin();
		status = pkcs1v22Dec(lm.getSessionid(), key,
				inputSize, hashMech, inputEncrypted, outputVerified,
				outputLength);
		Util.handleCfm2Failure(lm, status, "pkcs1v22Dec");
		return status;
	}

	private native static int pkcs1v22Dec(int sessionid, long key,
			int inputSize, int hashMech, byte[] inputEncrypted,
			byte[] outputVerified, int[] outputLength);

	/**
	 * ECDH Key Agreement Algorithm
	 * 
	 * @param oid
	 *            : The EC OID for the key to be derived
	 * @param derivationData
	 *            : derivation data passed to the native call
	 * @param A
	 *            : Public value A for Z generation
	 * @param B
	 *            : Public Value B for Z generation
	 * @param dEB
	 *            : handle of the private value of B
	 * @param sessionKey
	 *            : session key data passed to the native call
	 * @param output
	 *            : the output
	 * @return the status as returned by the native call
	 * @throws CFM2Exception
	 *             : in case the native call fails
	 */
	@Deprecated
	public static int ecdhAgreement(int oid, byte[] derivationData, byte[] A,
			byte[] B, long dEB, byte[] sessionKey,
			byte[] output) throws CFM2Exception {
		int status;
		LoginManager lm = LoginManager.getInstanceWithLogin();
		// The private value is passed as a handle, dEB, while the public values A and B are passed
		// as raw bytes.
		status = ecdhAgreement(lm.getSessionid(), oid, derivationData, A, B, dEB, sessionKey,
				output);		
		Util.handleCfm2Failure(lm, status, "ecdhAgreement");
		return status;
	}

	/**
	 * This public native overload takes the session id directly and skips the login done by the
	 * wrapper above.
	 */
	@Deprecated
	public native static int ecdhAgreement(int sessionid, int oid,
			byte[] derivationData, byte[] A, byte[] B,
			long dEB, byte[] sessionKey, byte[] output);

}
