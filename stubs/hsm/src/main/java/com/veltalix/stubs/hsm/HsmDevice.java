/*
 * Stand-in for the hardware security module behind the caviumjca native library, used for
 * development and tests only; it is not the real device. The C shim libcaviumjca.so hands every
 * native call of com.brivira.cfm2 to the static method of the same name here.
 */
package com.veltalix.stubs.hsm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Emulated partition: a login checked against the credentials configured for the stand-in, sessions,
 * a key table with handles, labels and attributes, and the crypto done with the JDK providers.
 * <p>
 * Settings (system property, else environment variable): {@code hsm.stub.partition} /
 * {@code HSM_STUB_PARTITION}, {@code hsm.stub.user} / {@code HSM_STUB_USER}, {@code hsm.stub.password} /
 * {@code HSM_STUB_PASSWORD} are the accepted credentials; {@code hsm.stub.store} / {@code HSM_STUB_STORE}
 * names the file that keeps token (persistent) keys across processes. Without a store file token keys
 * last as long as the process.
 * <p>
 * Every method answers with a status code as the Java callers expect it, and parameters are taken in
 * the positions the callers fill them.
 */
public final class HsmDevice {
	private static final Logger logger = LogManager.getLogger(HsmDevice.class.getSimpleName());

	static final int OK = 0;
	static final int ERR_BAD_PKCS_DATA = 27;
	static final int ERR_ECDSA_VERIFY = 64;
	static final int RET_INVALID_OBJ_HANDLE = 0xA8;
	static final int RET_RESULT_SIZE = 0xB7;
	static final int RET_INVALID_PARTITION_ID = 0xBD;
	static final int RET_KEY_ACCESS_DENIED = 0xC6;
	static final int RET_USER_DOES_NOT_EXIST = 0xCE;
	static final int ERR_PKCS1_PADDING = 239;
	static final int RET_LOGIN_FAILURE = 0x30000080;
	static final int RET_SESSION_HANDLE_INVALID = 0x40000051;
	static final int ERR_INVALID_INPUT = 0x40000100;
	static final int ERR_UNSUPPORTED_CURVE = 0x40000101;
	static final int ERR_UNSUPPORTED = 0x40000102;
	static final int ERR_AUTH_TAG = 0x40000103;
	static final int ERR_KEY_TYPE = 0x40000104;
	static final int ERR_GENERAL = 0x40000105;

	private static final int MECH_RSA_OAEP = 9;
	private static final int MECH_RSA_AES = 0x1054;

	private static final Set<Integer> sessions = new HashSet<>();
	private static int lastSession;
	private static KeyTable table;
	private static final SecureRandom random;

	static {
		try {
			random = SecureRandom.getInstance("DRBG", "SUN");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		restart();
	}

	private HsmDevice() {
	}

	/**
	 * Power cycle: drops every session and session key, and reads the token keys back from the store
	 * file.
	 */
	public static synchronized void restart() {
		sessions.clear();
		String store = setting("store");
		try {
			table = new KeyTable(store == null || store.isEmpty() ? null : Paths.get(store));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String setting(String name) {
		String value = System.getProperty("hsm.stub." + name);
		return value != null ? value : System.getenv("HSM_STUB_" + name.toUpperCase());
	}

	/** A device operation; a DeviceException ends it with its status. */
	private interface Op {
		void run() throws Exception;
	}

	private static int call(Op op) {
		try {
			op.run();
			return OK;
		} catch (DeviceException e) {
			return e.status;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			logger.debug("refused input", e);
			return ERR_INVALID_INPUT;
		} catch (Exception e) {
			logger.warn("device call failed", e);
			return ERR_GENERAL;
		}
	}

	private static int session(int sessionid, Op op) {
		return sessions.contains(sessionid) ? call(op) : RET_SESSION_HANDLE_INVALID;
	}

	// ---------------------------------------------------------------- login

	public static synchronized int login(String partition, String user, String password, int[] appid,
			int[] sessionid) {
		return call(() -> {
			if (partition == null || !partition.equals(setting("partition"))) {
				throw new DeviceException(RET_INVALID_PARTITION_ID);
			}
			if (user == null || !user.equals(setting("user"))) {
				throw new DeviceException(RET_USER_DOES_NOT_EXIST);
			}
			if (password == null || !password.equals(setting("password"))) {
				throw new DeviceException(RET_LOGIN_FAILURE);
			}
			sessionid[0] = ++lastSession;
			appid[0] = 1;
			sessions.add(sessionid[0]);
		});
	}

	public static synchronized int logout(int appid, int sessionid) {
		sessions.remove(sessionid);
		return OK;
	}

	// ---------------------------------------------------------------- misc

	public static String getCfmErrorText(int errorCode) {
		switch (errorCode) {
			case OK: return "success";
			case ERR_BAD_PKCS_DATA: return "bad PKCS data";
			case ERR_ECDSA_VERIFY: return "ECDSA signature does not verify";
			case RET_INVALID_OBJ_HANDLE: return "invalid object handle";
			case RET_RESULT_SIZE: return "result size";
			case RET_INVALID_PARTITION_ID: return "invalid partition";
			case RET_KEY_ACCESS_DENIED: return "key access denied";
			case RET_USER_DOES_NOT_EXIST: return "user does not exist";
			case ERR_PKCS1_PADDING: return "PKCS#1 padding check failed";
			case RET_LOGIN_FAILURE: return "login failed";
			case RET_SESSION_HANDLE_INVALID: return "invalid session handle";
			case ERR_INVALID_INPUT: return "invalid input";
			case ERR_UNSUPPORTED_CURVE: return "unsupported curve";
			case ERR_UNSUPPORTED: return "unsupported mechanism";
			case ERR_AUTH_TAG: return "authentication tag mismatch";
			case ERR_KEY_TYPE: return "key type does not fit the operation";
			case ERR_GENERAL: return "internal device error";
			default: return "status 0x" + Integer.toHexString(errorCode);
		}
	}

	/**
	 * Both arguments are ignored and OK is always returned. No variable is set, so this call
	 * cannot change the HSM_STUB_* values that setting() reads; the hsm.stub.* system properties,
	 * which setting() checks first, are the way to change them at run time.
	 */
	public static int setenv(String name, String value) {
		return OK;
	}

	public static synchronized int secureRandom(int sessionid, boolean reseed, byte[] data) {
		return session(sessionid, () -> {
			if (reseed) {
				random.reseed();
			}
			random.nextBytes(data);
		});
	}

	public static synchronized int generateHash(int sessionid, int hashType, byte[] message, byte[] digest) {
		return session(sessionid, () -> put(digest, MessageDigest.getInstance(digestName(hashType), "SUN")
				.digest(message == null ? new byte[0] : message)));
	}

	public static synchronized int generateHmac(int sessionid, int hashType, long keyHandle, byte[] message,
			byte[] mac) {
		return session(sessionid, () -> {
			KeyObject key = table.get(keyHandle);
			if (key.keyClass != KeyObject.CLASS_SECRET) {
				throw new DeviceException(ERR_KEY_TYPE);
			}
			String name = "Hmac" + digestName(hashType).replace("-", "");
			Mac hmac = Mac.getInstance(name, "SunJCE");
			hmac.init(new SecretKeySpec(key.value, name));
			put(mac, hmac.doFinal(message));
		});
	}

	// ---------------------------------------------------------------- key table

	public static synchronized int deleteKey(int sessionid, long keyHandle) {
		return session(sessionid, () -> table.remove(keyHandle));
	}

	public static synchronized int persistKey(int sessionid, long keyHandle) {
		return session(sessionid, () -> table.persist(keyHandle));
	}

	public static synchronized int findKey(int sessionid, String label, long[] keyHandle) {
		return session(sessionid, () -> keyHandle[0] = table.find(label));
	}

	/**
	 * The callers put 0 in the second position and the number of handles they already have in the
	 * third, so the third is the count to skip. Without keyHandles only the total is returned.
	 */
	public static synchronized int searchKeyStore(int sessionid, int first, int skip, int keyClass, int keyType,
			byte location, byte[] label, byte[] id, byte[] application, long[] keyHandles, int[] count) {
		return session(sessionid, () -> {
			List<Long> found = table.search(keyClass, keyType, location, label == null ? null
					: new String(label, StandardCharsets.UTF_8).replace("\0", ""));
			if (keyHandles == null) {
				count[0] = found.size();
				return;
			}
			int n = Math.max(0, Math.min(Math.min(count[0], keyHandles.length), found.size() - skip));
			for (int i = 0; i < n; i++) {
				keyHandles[i] = found.get(skip + i);
			}
			count[0] = n;
		});
	}

	public static synchronized int getKeyAttributes(int sessionid, long keyHandle, byte[] attributes,
			int[] length) {
		return session(sessionid, () -> sized(table.get(keyHandle).attributes(), attributes, length));
	}

	// ---------------------------------------------------------------- export

	public static synchronized int exportPublicKey(int sessionid, long keyHandle, byte[] pubkey, int[] length) {
		return session(sessionid, () -> {
			KeyObject key = table.get(keyHandle);
			if (key.keyType == KeyObject.TYPE_EC) {
				sized(EcCurve.byNid(key.nid).encodePoint(key.ecPoint()), pubkey, length);
			} else if (key.keyType == KeyObject.TYPE_RSA) {
				sized(key.rsaPublic().getEncoded(), pubkey, length);
			} else {
				throw new DeviceException(ERR_KEY_TYPE);
			}
		});
	}

	public static synchronized int exportKey(int sessionid, long keyHandle, byte[] keydata, int[] length) {
		return session(sessionid, () -> sized(extractable(keyHandle).value, keydata, length));
	}

	/**
	 * Components of a PKCS#8 RSA key, L = modulus bytes, h = L/2: n, d (L each), q, dQ, p, dP, qInv (h
	 * each), e (L).
	 */
	public static int getRSAPrivateKeyComponents(byte[] keyBlob, byte[] data, int[] dataLength, int[] length) {
		return call(() -> {
			RSAPrivateCrtKey k = rsaPrivateKey(keyBlob);
			int l = (k.getModulus().bitLength() + 7) / 8;
			int h = l / 2;
			length[0] = l;
			dataLength[0] = 3 * l + 5 * h;
			if (data == null || data.length < dataLength[0]) {
				throw new DeviceException(RET_RESULT_SIZE);
			}
			BigInteger[] fields = { k.getModulus(), k.getPrivateExponent(), k.getPrimeQ(), k.getPrimeExponentQ(),
					k.getPrimeP(), k.getPrimeExponentP(), k.getCrtCoefficient(), k.getPublicExponent() };
			int[] widths = { l, l, h, h, h, h, h, l };
			int offset = 0;
			for (int i = 0; i < fields.length; i++) {
				putRight(data, offset, widths[i], KeyObject.unsigned(fields[i]));
				offset += widths[i];
			}
		});
	}

	// ---------------------------------------------------------------- EC helpers

	public static int getECKeyDomainParameters(int curveId, byte[] seed, byte[] p, byte[] a, byte[] b,
			byte[] generatorX, byte[] generatorY, byte[] order, int[] cofactor) {
		return call(() -> {
			EcCurve c = EcCurve.byCid(curveId);
			put(seed, c.seed);
			put(p, c.fixed(c.p));
			put(a, c.fixed(c.a));
			put(b, c.fixed(c.b));
			put(generatorX, c.fixed(c.g.getAffineX()));
			put(generatorY, c.fixed(c.g.getAffineY()));
			put(order, c.fixed(c.n));
			cofactor[0] = c.spec.getCofactor();
		});
	}

	public static boolean isPointOnCurve(int nidCode, String px, String py) {
		try {
			return EcCurve.byNid(nidCode).isOnCurve(new ECPoint(new BigInteger(px, 16), new BigInteger(py, 16)));
		} catch (DeviceException | RuntimeException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- wrap / unwrap

	/** Wraps a key of the table under an AES key with AES key wrap with padding. */
	public static synchronized int wrapKey(int sessionId, long wrappingKeyHandle, long keyHandle, byte[] keyBlob,
			int[] keyBlobLen) {
		return session(sessionId, () -> sized(kwp(Cipher.ENCRYPT_MODE,
				secret(wrappingKeyHandle, KeyObject.TYPE_AES).value, extractable(keyHandle).value), keyBlob, keyBlobLen));
	}

	public static synchronized int unwrapKey(int sessionId, int keyType, byte[] keyBlob, String label,
			boolean persistent, boolean extractable, long[] keyHandle, long unwrapKeyHandle) {
		return session(sessionId, () -> keyHandle[0] = importValue(keyType, kwp(Cipher.DECRYPT_MODE,
				secret(unwrapKeyHandle, KeyObject.TYPE_AES).value, keyBlob), label, persistent, extractable).handle);
	}

	/**
	 * Mechanism 9: RSA-OAEP of a secret key's value. Mechanism 0x1054: a fresh AES key under RSA-OAEP,
	 * followed by the key's value (raw or PKCS#8) under AES key wrap with padding.
	 */
	public static synchronized int wrapKey2(int sessionId, long wrappingKeyHandle, long keyHandle, byte[] keyBlob,
			int[] keyBlobLen, int wrapMech, byte[] label, int hashType) {
		return session(sessionId, () -> {
			RSAPublicKey wrapping = rsaPublic(wrappingKeyHandle);
			KeyObject key = extractable(keyHandle);
			if (key.keyClass == KeyObject.CLASS_PUBLIC
					|| (wrapMech == MECH_RSA_OAEP && key.keyClass != KeyObject.CLASS_SECRET)) {
				throw new DeviceException(ERR_KEY_TYPE);
			}
			if (wrapMech == MECH_RSA_OAEP) {
				sized(oaep(Cipher.ENCRYPT_MODE, wrapping, hashType, label, key.value), keyBlob, keyBlobLen);
			} else if (wrapMech == MECH_RSA_AES) {
				byte[] aes = new byte[32];
				random.nextBytes(aes);
				byte[] head = oaep(Cipher.ENCRYPT_MODE, wrapping, hashType, label, aes);
				byte[] tail = kwp(Cipher.ENCRYPT_MODE, aes, key.value);
				sized(ByteBuffer.allocate(head.length + tail.length).put(head).put(tail).array(), keyBlob, keyBlobLen);
			} else {
				throw new DeviceException(ERR_UNSUPPORTED);
			}
		});
	}

	public static synchronized int unwrapKey2(int sessionId, int keyType, byte[] keyBlob, String label,
			boolean isPersistent, boolean isExtractable, long[] keyHandle, long unwrapKeyHandle, int unwrapMech,
			byte[] label1, int hashType) {
		return session(sessionId, () -> {
			RSAPrivateCrtKey unwrapping = rsaPrivate(unwrapKeyHandle);
			byte[] value;
			if (unwrapMech == MECH_RSA_OAEP) {
				value = oaep(Cipher.DECRYPT_MODE, unwrapping, hashType, label1, keyBlob);
			} else if (unwrapMech == MECH_RSA_AES) {
				int k = (unwrapping.getModulus().bitLength() + 7) / 8;
				byte[] aes = oaep(Cipher.DECRYPT_MODE, unwrapping, hashType, label1, Arrays.copyOf(keyBlob, k));
				value = kwp(Cipher.DECRYPT_MODE, aes, Arrays.copyOfRange(keyBlob, k, keyBlob.length));
			} else {
				throw new DeviceException(ERR_UNSUPPORTED);
			}
			keyHandle[0] = importValue(keyType, value, label, isPersistent, isExtractable).handle;
		});
	}

	// ---------------------------------------------------------------- symmetric ciphers

	/** Opcodes 1/2 AES-CBC, 3/4 DES3-CBC, 5/6 AES-ECB (encrypt/decrypt), no padding. */
	public static synchronized int processAESDES(int sessionid, byte[] in, byte[] out, byte[] iv, long key,
			int opcode) {
		return session(sessionid, () -> {
			if (opcode < 1 || opcode > 6) {
				throw new DeviceException(ERR_UNSUPPORTED);
			}
			boolean des = opcode == 3 || opcode == 4;
			KeyObject k = secret(key, des ? KeyObject.TYPE_DES3 : KeyObject.TYPE_AES);
			String alg = des ? "DESede" : "AES";
			Cipher cipher = Cipher.getInstance(alg + (opcode >= 5 ? "/ECB" : "/CBC") + "/NoPadding", "SunJCE");
			int mode = (opcode % 2 == 1) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			if (opcode >= 5) {
				cipher.init(mode, new SecretKeySpec(k.value, alg));
			} else {
				cipher.init(mode, new SecretKeySpec(k.value, alg), new IvParameterSpec(iv, 0, des ? 8 : 16));
			}
			byte[] result = cipher.doFinal(in);
			if (result.length != out.length) {
				throw new DeviceException(ERR_INVALID_INPUT);
			}
			put(out, result);
		});
	}

	/** Wraps caller-supplied key bytes under an AES key of the table (AES key wrap with padding). */
	public static synchronized int aesWrap(int sessionid, long handle, byte[] aesKey, byte[] wrappedKey,
			int[] wrappingKeySize) {
		return session(sessionid, () -> sized(kwp(Cipher.ENCRYPT_MODE, secret(handle, KeyObject.TYPE_AES).value,
				aesKey), wrappedKey, wrappingKeySize));
	}

	/**
	 * AES-GCM with a 128-bit tag. The only caller passes, in this order: AAD, expected tag (decrypt),
	 * tag out (encrypt) and the 16-byte IV of which the first 12 bytes count. An all-zero IV on encrypt
	 * is replaced by a fresh one, written back for the caller.
	 */
	public static synchronized int processAESGCM(int sessionid, int opcode, byte[] input, byte[] output,
			int[] dataLength, byte[] aad, byte[] tagIn, byte[] tagOut, byte[] iv, long handle) {
		return session(sessionid, () -> {
			KeyObject key = secret(handle, KeyObject.TYPE_AES);
			byte[] nonce = Arrays.copyOf(iv, 12);
			boolean encrypt = opcode == 1;
			if (encrypt && Arrays.equals(nonce, new byte[12])) {
				random.nextBytes(nonce);
				System.arraycopy(nonce, 0, iv, 0, nonce.length);
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key.value, "AES"),
					new GCMParameterSpec(128, nonce));
			if (aad != null && aad.length > 0) {
				cipher.updateAAD(aad);
			}
			if (encrypt) {
				byte[] sealed = cipher.doFinal(input);
				int n = sealed.length - 16;
				System.arraycopy(sealed, 0, output, 0, n);
				System.arraycopy(sealed, n, tagOut, 0, 16);
				dataLength[0] = n;
			} else {
				byte[] plain;
				try {
					plain = cipher.doFinal(ByteBuffer.allocate(input.length + 16).put(input).put(tagIn, 0, 16).array());
				} catch (AEADBadTagException e) {
					throw new DeviceException(ERR_AUTH_TAG);
				}
				System.arraycopy(plain, 0, output, 0, plain.length);
				dataLength[0] = plain.length;
			}
		});
	}

	// ---------------------------------------------------------------- RSA

	public static synchronized int modExpEnc(int sessionid, long key, int inputSize, byte[] plain, byte[] out) {
		return session(sessionid, () -> putRight(out, 0, out.length, rsa("NoPadding", Cipher.ENCRYPT_MODE,
				rsaPublic(key), plain)));
	}

	public static synchronized int modExpDec(int sessionid, long key, int inputSize, byte[] cipher, byte[] output) {
		return session(sessionid, () -> putRight(output, 0, output.length, rsa("NoPadding", Cipher.DECRYPT_MODE,
				rsaPrivate(key), cipher)));
	}

	/** Padding 0: block type 1 with the private key (sign); 1: block type 2 with the public key. */
	public static synchronized int pkcs1v15Enc(int sessionid, long key, int inputSize, int padding, byte[] in,
			byte[] out) {
		return session(sessionid, () -> {
			Key k = (padding == 0) ? rsaPrivate(key) : rsaPublic(key);
			putRight(out, 0, out.length, rsa("PKCS1Padding", Cipher.ENCRYPT_MODE, k, in));
		});
	}

	/** Padding 0: recover block type 1 with the public key (verify); 1: decrypt block type 2. */
	public static synchronized int pkcs1v15Dec(int sessionid, long key, int inputSize, int padding,
			byte[] inputEncrypted, byte[] outputVerified, int[] outputLength) {
		return session(sessionid, () -> {
			Key k = (padding == 0) ? rsaPublic(key) : rsaPrivate(key);
			byte[] result;
			try {
				result = rsa("PKCS1Padding", Cipher.DECRYPT_MODE, k, inputEncrypted);
			} catch (BadPaddingException | IllegalBlockSizeException e) {
				throw new DeviceException(ERR_PKCS1_PADDING);
			}
			System.arraycopy(result, 0, outputVerified, 0, result.length);
			outputLength[0] = result.length;
		});
	}

	public static synchronized int pkcs1v22Enc(int sessionid, long key, int inputSize, int hashMech, byte[] in,
			byte[] out) {
		return session(sessionid, () -> putRight(out, 0, out.length,
				oaep(Cipher.ENCRYPT_MODE, rsaPublic(key), hashMech, null, in)));
	}

	public static synchronized int pkcs1v22Dec(int sessionid, long key, int inputSize, int hashMech,
			byte[] inputEncrypted, byte[] outputVerified, int[] outputLength) {
		return session(sessionid, () -> {
			byte[] result = oaep(Cipher.DECRYPT_MODE, rsaPrivate(key), hashMech, null, inputEncrypted);
			System.arraycopy(result, 0, outputVerified, 0, result.length);
			outputLength[0] = result.length;
		});
	}

	/** PKCS#1 v1.5 signature over the input, hashed by the device. */
	public static synchronized int rsaSign(int sessionid, int hashType, byte[] input, long handle, byte[] outputLen,
			int[] outputSize) {
		return session(sessionid, () -> {
			Signature signature = Signature.getInstance(digestName(hashType).replace("-", "") + "withRSA", "SunRsaSign");
			signature.initSign(rsaPrivate(handle));
			signature.update(input);
			byte[] sig = signature.sign();
			putRight(outputLen, 0, outputLen.length, sig);
			outputSize[0] = sig.length;
		});
	}

	public static synchronized int rsaVerify(int sessionid, int hashType, byte[] input, byte[] outputLen,
			long handle) {
		return session(sessionid, () -> {
			Signature signature = Signature.getInstance(digestName(hashType).replace("-", "") + "withRSA", "SunRsaSign");
			signature.initVerify(rsaPublic(handle));
			signature.update(input);
			if (!signature.verify(outputLen)) {
				throw new DeviceException(ERR_PKCS1_PADDING);
			}
		});
	}

	/** RSASSA-PSS over a digest, MGF1 with the same hash, salt as long as the hash. */
	public static synchronized int rsaSignPSS(int sessionid, long handle, int hashType, int sLen, byte[] digest,
			byte[] sig) {
		return session(sessionid, () -> {
			RSAPrivateCrtKey key = rsaPrivate(handle);
			MessageDigest md = MessageDigest.getInstance(digestName(hashType), "SUN");
			int hLen = md.getDigestLength();
			int emBits = key.getModulus().bitLength() - 1;
			int emLen = (emBits + 7) / 8;
			if (digest.length != hLen || emLen < 2 * hLen + 2) {
				throw new DeviceException(ERR_INVALID_INPUT);
			}
			byte[] salt = new byte[hLen];
			random.nextBytes(salt);
			md.update(new byte[8]);
			md.update(digest);
			byte[] h = md.digest(salt);
			byte[] db = new byte[emLen - hLen - 1];
			db[db.length - hLen - 1] = 1;
			System.arraycopy(salt, 0, db, db.length - hLen, hLen);
			xorMgf1(db, h, digestName(hashType));
			db[0] &= (byte) (0xFF >>> (8 * emLen - emBits));
			byte[] em = ByteBuffer.allocate((key.getModulus().bitLength() + 7) / 8).position(
					(key.getModulus().bitLength() + 7) / 8 - emLen).put(db).put(h).put((byte) 0xBC).array();
			putRight(sig, 0, sig.length, rsa("NoPadding", Cipher.ENCRYPT_MODE, key, em));
		});
	}

	public static synchronized int rsaVerifyPSS(int sessionid, long handle, int hashType, int sLen, byte[] digest,
			byte[] sig, byte[] dbMask) {
		return session(sessionid, () -> {
			RSAPublicKey key = rsaPublic(handle);
			MessageDigest md = MessageDigest.getInstance(digestName(hashType), "SUN");
			int hLen = md.getDigestLength();
			int emBits = key.getModulus().bitLength() - 1;
			int emLen = (emBits + 7) / 8;
			byte[] m;
			try {
				m = rsa("NoPadding", Cipher.DECRYPT_MODE, key, sig);
			} catch (BadPaddingException | IllegalBlockSizeException e) {
				throw new DeviceException(ERR_BAD_PKCS_DATA);
			}
			byte[] em = Arrays.copyOfRange(m, m.length - emLen, m.length);
			if (digest.length != hLen || em[emLen - 1] != (byte) 0xBC || new BigInteger(1, m).bitLength() > emBits) {
				throw new DeviceException(ERR_BAD_PKCS_DATA);
			}
			byte[] db = Arrays.copyOf(em, emLen - hLen - 1);
			byte[] h = Arrays.copyOfRange(em, emLen - hLen - 1, emLen - 1);
			xorMgf1(db, h, digestName(hashType));
			db[0] &= (byte) (0xFF >>> (8 * emLen - emBits));
			int one = db.length - hLen - 1;
			for (int i = 0; i < one; i++) {
				if (db[i] != 0) {
					throw new DeviceException(ERR_BAD_PKCS_DATA);
				}
			}
			md.update(new byte[8]);
			md.update(digest);
			if (db[one] != 1 || !MessageDigest.isEqual(h, md.digest(Arrays.copyOfRange(db, one + 1, db.length)))) {
				throw new DeviceException(ERR_BAD_PKCS_DATA);
			}
		});
	}

	// ---------------------------------------------------------------- EC

	/** ECDSA over an input already cut to the field size; the caller's random bytes give k. */
	public static synchronized int ecdsaSign(int sessionid, long handle, int curveCid, byte[] input,
			byte[] randomBytes, byte[] r, byte[] s) {
		return session(sessionid, () -> {
			KeyObject key = ecPrivate(handle);
			EcCurve c = EcCurve.byNid(key.nid);
			if (c.cid != curveCid) {
				throw new DeviceException(ERR_UNSUPPORTED_CURVE);
			}
			BigInteger d = key.ecPrivateValue();
			BigInteger e = hashToInt(c, input);
			BigInteger k = (randomBytes != null && randomBytes.length > 0)
					? new BigInteger(1, randomBytes).mod(c.n.subtract(BigInteger.ONE)).add(BigInteger.ONE)
					: c.randomScalar(random);
			while (true) {
				BigInteger rr = c.multiply(k, c.g).getAffineX().mod(c.n);
				BigInteger ss = k.modInverse(c.n).multiply(e.add(rr.multiply(d))).mod(c.n);
				if (rr.signum() != 0 && ss.signum() != 0) {
					put(r, c.fixed(rr));
					put(s, c.fixed(ss));
					return;
				}
				k = c.randomScalar(random);
			}
		});
	}

	public static synchronized int ecdsaVerify(int sessionid, int curveCid, byte[] x, byte[] y, byte[] data,
			byte[] r, byte[] s) {
		return session(sessionid, () -> {
			EcCurve c = EcCurve.byCid(curveCid);
			ECPoint q = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
			if (!c.isOnCurve(q)) {
				throw new DeviceException(ERR_INVALID_INPUT);
			}
			BigInteger rr = new BigInteger(1, r);
			BigInteger ss = new BigInteger(1, s);
			if (rr.signum() == 0 || ss.signum() == 0 || rr.compareTo(c.n) >= 0 || ss.compareTo(c.n) >= 0) {
				throw new DeviceException(ERR_ECDSA_VERIFY);
			}
			BigInteger w = ss.modInverse(c.n);
			ECPoint p = c.add(c.multiply(hashToInt(c, data).multiply(w).mod(c.n), c.g),
					c.multiply(rr.multiply(w).mod(c.n), q));
			if (p == ECPoint.POINT_INFINITY || !p.getAffineX().mod(c.n).equals(rr)) {
				throw new DeviceException(ERR_ECDSA_VERIFY);
			}
		});
	}

	/**
	 * ECDH: Z = d * A with the private key dEB and the other party's point A (04|X|Y). B, when given,
	 * must be the public point of dEB. output gets the x coordinate of Z; sessionKey, when given, the
	 * ANSI X9.63 KDF (SHA-256) of Z with derivationData as shared info. oid names the curve of dEB
	 * (NID or curve id).
	 */
	public static synchronized int ecdhAgreement(int sessionid, int oid, byte[] derivationData, byte[] A, byte[] B,
			long dEB, byte[] sessionKey, byte[] output) {
		return session(sessionid, () -> {
			KeyObject key = ecPrivate(dEB);
			EcCurve c = EcCurve.byNid(key.nid);
			if (oid != c.nid && oid != c.cid) {
				throw new DeviceException(ERR_UNSUPPORTED_CURVE);
			}
			BigInteger d = key.ecPrivateValue();
			if (B != null && B.length > 0 && !c.decodePoint(B).equals(c.multiply(d, c.g))) {
				throw new DeviceException(ERR_INVALID_INPUT);
			}
			byte[] z = c.fixed(c.multiply(d, c.decodePoint(A)).getAffineX());
			put(output, z);
			if (sessionKey != null) {
				MessageDigest md = MessageDigest.getInstance("SHA-256", "SUN");
				for (int counter = 1, done = 0; done < sessionKey.length; counter++) {
					md.update(z);
					md.update(ByteBuffer.allocate(4).putInt(counter).array());
					byte[] block = md.digest(derivationData == null ? new byte[0] : derivationData);
					int n = Math.min(block.length, sessionKey.length - done);
					System.arraycopy(block, 0, sessionKey, done, n);
					done += n;
				}
			}
		});
	}

	// ---------------------------------------------------------------- import

	/** keyType 31 AES (16/24/32 bytes), 21 DES3 (24 bytes). */
	public static synchronized int importSymmetricKey(int sessionId, int keyType, byte[] key, String label,
			boolean persistent, boolean extractable, long[] handle) {
		return session(sessionId, () -> {
			if (keyType != KeyObject.TYPE_AES && keyType != KeyObject.TYPE_DES3) {
				throw new DeviceException(ERR_KEY_TYPE);
			}
			handle[0] = importValue(keyType, key, label, persistent, extractable).handle;
		});
	}

	public static synchronized int importRSAPrivateKey(int sessionId, byte[] privkey, String label,
			int public_exponent, int key_size, boolean persistent, boolean extractable, long[] handle) {
		return session(sessionId,
				() -> handle[0] = importValue(KeyObject.TYPE_RSA, privkey, label, persistent, extractable).handle);
	}

	/** curve is the curve id 2/3/5. */
	public static synchronized int importECPrivateKey(int sessionId, byte[] privkey, String label, int curve,
			boolean persistent, boolean extractable, long[] handle) {
		return session(sessionId, () -> {
			EcCurve c = EcCurve.byCid(curve);
			ECPrivateKey k = (ECPrivateKey) KeyFactory.getInstance("EC", "SunEC")
					.generatePrivate(new PKCS8EncodedKeySpec(privkey));
			if (EcCurve.bySpec(k.getParams()) != c) {
				throw new DeviceException(ERR_UNSUPPORTED_CURVE);
			}
			handle[0] = addEcPrivate(c, k.getS(), label, persistent, extractable, false).handle;
		});
	}

	public static synchronized int importRSAPublicKey(int sessionId, byte[] modulus, int public_exponent,
			String label, boolean persistent, long[] handle) {
		return session(sessionId, () -> {
			byte[] encoded = KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new RSAPublicKeySpec(
					new BigInteger(1, modulus), BigInteger.valueOf(Integer.toUnsignedLong(public_exponent)))).getEncoded();
			handle[0] = table.add(KeyObject.CLASS_PUBLIC, KeyObject.TYPE_RSA, label(label), persistent, true, false,
					encoded, 0).handle;
		});
	}

	/** bytes is 04|X|Y, curvename the NID. */
	public static synchronized int importECPublicKey(int sessionId, byte[] bytes, int curvename, String label,
			boolean persistent, long[] handle) {
		return session(sessionId, () -> {
			EcCurve.byNid(curvename).decodePoint(bytes);
			handle[0] = table.add(KeyObject.CLASS_PUBLIC, KeyObject.TYPE_EC, label(label), persistent, true, false,
					bytes.clone(), curvename).handle;
		});
	}

	// ---------------------------------------------------------------- generate

	/** oid is the NID; the callers pass the public key's label first, then the private key's. */
	public static synchronized int generateECKeyPair(int sessionid, int oid, String label, String groupname,
			boolean extractable, boolean persistent, long[] public_handle, long[] private_handle) {
		return session(sessionid, () -> {
			EcCurve c = EcCurve.byNid(oid);
			BigInteger d = c.randomScalar(random);
			private_handle[0] = addEcPrivate(c, d, groupname, persistent, extractable, true).handle;
			public_handle[0] = table.add(KeyObject.CLASS_PUBLIC, KeyObject.TYPE_EC, label(label), persistent, true,
					true, c.encodePoint(c.multiply(d, c.g)), c.nid).handle;
		});
	}

	public static synchronized int generateRSAKeyPair(int sessionid, int modulusLength, int exp, String label,
			String groupname, boolean extractable, boolean persistent, long[] public_handle, long[] private_handle) {
		return session(sessionid, () -> {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
			generator.initialize(new RSAKeyGenParameterSpec(modulusLength,
					BigInteger.valueOf(Integer.toUnsignedLong(exp))), random);
			KeyPair pair = generator.generateKeyPair();
			private_handle[0] = table.add(KeyObject.CLASS_PRIVATE, KeyObject.TYPE_RSA, label(groupname), persistent,
					extractable, true, pair.getPrivate().getEncoded(), 0).handle;
			public_handle[0] = table.add(KeyObject.CLASS_PUBLIC, KeyObject.TYPE_RSA, label(label), persistent, true,
					true, pair.getPublic().getEncoded(), 0).handle;
		});
	}

	/** keyLength in bits; groupname is the label. */
	public static synchronized int generateAESKey(int sessionid, int keyLength, String groupname,
			boolean extractable, boolean persistent, long[] handle) {
		return session(sessionid, () -> {
			KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
			generator.init(keyLength, random);
			handle[0] = table.add(KeyObject.CLASS_SECRET, KeyObject.TYPE_AES, label(groupname), persistent, extractable,
					true, generator.generateKey().getEncoded(), 0).handle;
		});
	}

	public static synchronized int generateDESKey(int sessionid, String groupName, boolean extractable,
			boolean persistent, long[] handle) {
		return session(sessionid, () -> {
			KeyGenerator generator = KeyGenerator.getInstance("DESede", "SunJCE");
			generator.init(168, random);
			handle[0] = table.add(KeyObject.CLASS_SECRET, KeyObject.TYPE_DES3, label(groupName), persistent,
					extractable, true, generator.generateKey().getEncoded(), 0).handle;
		});
	}

	// ---------------------------------------------------------------- helpers

	private static String label(String label) {
		return label == null ? "" : label;
	}

	/** A key from outside (import or unwrap): raw secret bytes or a PKCS#8 private key. */
	private static KeyObject importValue(int keyType, byte[] value, String label, boolean token,
			boolean extractable) throws Exception {
		switch (keyType) {
			case KeyObject.TYPE_AES:
			case KeyObject.TYPE_DES3:
				int n = value.length;
				if (keyType == KeyObject.TYPE_AES ? (n != 16 && n != 24 && n != 32) : n != 24) {
					throw new DeviceException(ERR_INVALID_INPUT);
				}
				return table.add(KeyObject.CLASS_SECRET, keyType, label(label), token, extractable, false,
						value.clone(), 0);
			case KeyObject.TYPE_RSA:
				return table.add(KeyObject.CLASS_PRIVATE, keyType, label(label), token, extractable, false,
						rsaPrivateKey(value).getEncoded(), 0);
			case KeyObject.TYPE_EC:
				ECPrivateKey k = (ECPrivateKey) KeyFactory.getInstance("EC", "SunEC")
						.generatePrivate(new PKCS8EncodedKeySpec(value));
				return addEcPrivate(EcCurve.bySpec(k.getParams()), k.getS(), label, token, extractable, false);
			default:
				throw new DeviceException(ERR_KEY_TYPE);
		}
	}

	private static KeyObject addEcPrivate(EcCurve c, BigInteger s, String label, boolean token, boolean extractable,
			boolean local) throws Exception {
		byte[] encoded = KeyFactory.getInstance("EC", "SunEC").generatePrivate(new ECPrivateKeySpec(s, c.spec))
				.getEncoded();
		return table.add(KeyObject.CLASS_PRIVATE, KeyObject.TYPE_EC, label(label), token, extractable, local, encoded,
				c.nid);
	}

	/**
	 * A PKCS#8 RSA key. The CRT import path sends the nine INTEGERs straight inside the OCTET STRING
	 * with no inner SEQUENCE; that form is read too.
	 */
	private static RSAPrivateCrtKey rsaPrivateKey(byte[] blob) throws Exception {
		KeyFactory factory = KeyFactory.getInstance("RSA", "SunRsaSign");
		try {
			return (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(blob));
		} catch (InvalidKeySpecException e) {
			int[] outer = tlv(blob, 0);
			int[] octets = tlv(blob, tlv(blob, tlv(blob, outer[1])[2])[2]);
			List<BigInteger> v = new ArrayList<>();
			for (int off = octets[1]; off < octets[2];) {
				int[] element = tlv(blob, off);
				if (element[0] != 0x02) {
					throw e;
				}
				v.add(new BigInteger(Arrays.copyOfRange(blob, element[1], element[2])));
				off = element[2];
			}
			if (octets[0] != 0x04 || v.size() != 9) {
				throw e;
			}
			return (RSAPrivateCrtKey) factory.generatePrivate(new RSAPrivateCrtKeySpec(v.get(1), v.get(2), v.get(3),
					v.get(4), v.get(5), v.get(6), v.get(7), v.get(8)));
		}
	}

	/** {tag, content start, content end} of the DER element at off. */
	private static int[] tlv(byte[] b, int off) {
		int len = b[off + 1] & 0xFF;
		int start = off + 2;
		if (len > 0x80) {
			int bytes = len - 0x80;
			len = 0;
			for (int i = 0; i < bytes; i++) {
				len = (len << 8) | (b[start++] & 0xFF);
			}
		}
		return new int[] { b[off] & 0xFF, start, start + len };
	}

	private static KeyObject secret(long handle, int keyType) throws DeviceException {
		KeyObject key = table.get(handle);
		if (key.keyClass != KeyObject.CLASS_SECRET || key.keyType != keyType) {
			throw new DeviceException(ERR_KEY_TYPE);
		}
		return key;
	}

	private static KeyObject extractable(long handle) throws DeviceException {
		KeyObject key = table.get(handle);
		if (!key.extractable) {
			throw new DeviceException(RET_KEY_ACCESS_DENIED);
		}
		return key;
	}

	private static RSAPublicKey rsaPublic(long handle) throws Exception {
		KeyObject key = table.get(handle);
		if (key.keyType != KeyObject.TYPE_RSA) {
			throw new DeviceException(ERR_KEY_TYPE);
		}
		return key.rsaPublic();
	}

	private static RSAPrivateCrtKey rsaPrivate(long handle) throws Exception {
		KeyObject key = table.get(handle);
		if (key.keyType != KeyObject.TYPE_RSA || key.keyClass != KeyObject.CLASS_PRIVATE) {
			throw new DeviceException(ERR_KEY_TYPE);
		}
		return key.rsaPrivate();
	}

	private static KeyObject ecPrivate(long handle) throws DeviceException {
		KeyObject key = table.get(handle);
		if (key.keyType != KeyObject.TYPE_EC || key.keyClass != KeyObject.CLASS_PRIVATE) {
			throw new DeviceException(ERR_KEY_TYPE);
		}
		return key;
	}

	private static String digestName(int hashType) throws DeviceException {
		switch (hashType) {
			case 2: return "SHA-1";
			case 3: return "SHA-256";
			case 4: return "SHA-384";
			case 5: return "SHA-512";
			case 6: return "SHA-224";
			default: throw new DeviceException(ERR_UNSUPPORTED);
		}
	}

	private static byte[] rsa(String padding, int mode, Key key, byte[] in) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/" + padding, "SunJCE");
		cipher.init(mode, key);
		return cipher.doFinal(in);
	}

	private static byte[] oaep(int mode, Key key, int hashType, byte[] label, byte[] in) throws Exception {
		String md = digestName(hashType);
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
		cipher.init(mode, key, new OAEPParameterSpec(md, "MGF1", new MGF1ParameterSpec(md),
				label == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(label)));
		return cipher.doFinal(in);
	}

	private static byte[] kwp(int mode, byte[] kek, byte[] in) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/KWP/NoPadding", "SunJCE");
		cipher.init(mode, new SecretKeySpec(kek, "AES"));
		return cipher.doFinal(in);
	}

	private static void xorMgf1(byte[] target, byte[] seed, String digest) throws GeneralSecurityException {
		MessageDigest md = MessageDigest.getInstance(digest, "SUN");
		for (int counter = 0, done = 0; done < target.length; counter++) {
			md.update(seed);
			byte[] block = md.digest(ByteBuffer.allocate(4).putInt(counter).array());
			for (int i = 0; i < block.length && done < target.length; i++) {
				target[done++] ^= block[i];
			}
		}
	}

	/** The leftmost bits of the input, as many as the order has. */
	private static BigInteger hashToInt(EcCurve c, byte[] input) {
		BigInteger e = new BigInteger(1, input);
		int excess = input.length * 8 - c.n.bitLength();
		return excess > 0 ? e.shiftRight(excess) : e;
	}

	/** Size query or copy: length[0] gets the size; a missing or short buffer gets RET_RESULT_SIZE. */
	private static void sized(byte[] data, byte[] out, int[] length) throws DeviceException {
		length[0] = data.length;
		if (out == null || out.length < data.length) {
			throw new DeviceException(RET_RESULT_SIZE);
		}
		System.arraycopy(data, 0, out, 0, data.length);
	}

	/** Copies a value that must fill the caller's buffer exactly. */
	private static void put(byte[] out, byte[] value) throws DeviceException {
		if (out == null || out.length != value.length) {
			throw new DeviceException(ERR_INVALID_INPUT);
		}
		System.arraycopy(value, 0, out, 0, value.length);
	}

	/** Copies a big-endian value into out[offset, offset+width), left-padded with zeros. */
	private static void putRight(byte[] out, int offset, int width, byte[] value) throws DeviceException {
		int skip = 0;
		while (value.length - skip > width && value[skip] == 0) {
			skip++;
		}
		if (value.length - skip > width) {
			throw new DeviceException(ERR_INVALID_INPUT);
		}
		Arrays.fill(out, offset, offset + width, (byte) 0);
		System.arraycopy(value, skip, out, offset + width - (value.length - skip), value.length - skip);
	}
}
