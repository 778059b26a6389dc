/*
 * Exercises the Brivira provider the way a caller does, through the standard JCA classes and a few
 * direct HSM utility calls. It covers login and logout, AES and RSA ciphers and key wrapping, key
 * generation, signatures, digests and random generators, the key store after a device restart, and
 * key import, find, persist, delete, HMAC and ECDH. Most checks compare the HSM result with a JDK
 * provider (SunJCE, SunEC, SUN, SunRsaSign), using keys that are either exported from the HSM or
 * made in software. Passing those checks shows that the device output is standard. The provider is
 * registered once, before any test runs.
 */
package com.brivira.provider;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;
import com.brivira.cfm2.ImportKey;
import com.brivira.cfm2.LoginManager;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraKeyAttributes;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.key.parameter.BriviraRSAKeyGenParameterSpec;
import com.veltalix.stubs.hsm.HsmDevice;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs B1-B8 of the Brivira provider, used as a caller uses it, on the HSM stand-in (stubs/hsm).
 * The stand-in's credentials and store file come from the surefire settings in the pom.
 */
class BriviraProviderTest {
	/**
	 * The message is 19 bytes long, which is not a whole number of 16-byte AES blocks; the ECB and
	 * raw RSA cases below rely on that.
	 */
	private static final byte[] MESSAGE = "message for the HSM".getBytes(UTF_8);
	/**
	 * These 16 bytes of additional authenticated data must be given again on every decryption, or
	 * the GCM tag check fails.
	 */
	private static final byte[] AAD = "KS1991SK19KSK91S".getBytes(UTF_8);

	@BeforeAll
	static void register() throws Exception {
		// Registration is skipped when the provider is already installed, for example by the
		// security configuration; addProvider would otherwise just return -1.
		if (Security.getProvider("Brivira") == null) {
			Security.addProvider(new BriviraProvider());
		}
	}

	/**
	 * The random UUID makes every label unique, so token keys kept from earlier runs never match a
	 * new label and findKey resolves only the key this run created.
	 */
	private static String label(String kind) {
		return "test_" + kind + "_" + UUID.randomUUID();
	}

	@Test
	void b1LoginRefusedThenAcceptedAndLogout() throws Exception {
		LoginManager manager = LoginManager.getInstance();
		// The test logs out first so that the refused logins below start without a session.
		manager.logout();
		String partition = System.getProperty("HSM_PARTITION");
		String user = System.getProperty("HSM_USER");
		CFM2Exception wrongPassword = assertThrows(CFM2Exception.class,
				() -> manager.login(partition, user, "wrong password"));
		// The wrong-password case must return this exact status, while the unknown-user case only
		// has to count as an authentication failure.
		assertEquals(0x60000080, wrongPassword.getStatus());
		CFM2Exception unknownUser = assertThrows(CFM2Exception.class,
				() -> manager.login(partition, "nobody", System.getProperty("HSM_PASSWORD")));
		assertTrue(CFM2Exception.isAuthenticationFailure(unknownUser));
		assertFalse(manager.isLoggedIn());

		// The no-argument login reads its credentials from system properties, as the credential
		// source check below confirms; the test then ends logged out.
		manager.login();
		assertTrue(manager.isLoggedIn());
		assertEquals(LoginManager.CredentialSource.CS_SYSTEM_PROPERTIES, LoginManager.getCredentialSource());
		assertEquals(partition, manager.getPartitionName());
		manager.logout();
		assertFalse(manager.isLoggedIn());
	}

	@Test
	void b1FailedLoginAfterSessionLeavesNone() throws Exception {
		LoginManager manager = LoginManager.getInstance();
		manager.login();
		// A refused login while a session is open drops that session instead of keeping it, so the
		// test logs in again before it ends.
		assertThrows(CFM2Exception.class, () -> manager.login(System.getProperty("HSM_PARTITION"),
				System.getProperty("HSM_USER"), "wrong password"));
		assertFalse(manager.isLoggedIn());
		manager.login();
	}

	@Test
	void b2AesGcmAndEcb() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES", "Brivira");
		generator.init(256);
		SecretKey key = generator.generateKey();
		// This export works only because the generated key is extractable; the software copy
		// serves as the SunJCE reference key.
		SecretKeySpec exported = new SecretKeySpec(key.getEncoded(), "AES");

		// an all-zero IV, as the SSO service passes it: the device picks the IV
		Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding", "Brivira");
		gcm.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, new byte[16]));
		gcm.updateAAD(AAD);
		byte[] sealed = gcm.doFinal(MESSAGE);
		// getIV returns the IV the device actually used, and its first 12 bytes must not be the
		// zeros that were passed in.
		byte[] iv = gcm.getIV();
		assertFalse(Arrays.equals(new byte[12], Arrays.copyOf(iv, 12)));
		Cipher software = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
		// SunJCE takes only the first 12 bytes of that IV and still decrypts, so the device's
		// effective GCM IV is 12 bytes; the 16-byte tag is appended to sealed.
		software.init(Cipher.DECRYPT_MODE, exported, new GCMParameterSpec(128, iv, 0, 12));
		software.updateAAD(AAD);
		assertArrayEquals(MESSAGE, software.doFinal(sealed));
		gcm.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
		gcm.updateAAD(AAD);
		// Calling update and then an empty doFinal takes the buffered decrypt path instead of the
		// one-shot call.
		gcm.update(sealed);
		assertArrayEquals(MESSAGE, gcm.doFinal());

		// Flipping the lowest bit of the last byte changes the tag, so decryption must throw
		// AEADBadTagException instead of returning data.
		sealed[sealed.length - 1] ^= 1;
		gcm.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
		gcm.updateAAD(AAD);
		assertThrows(AEADBadTagException.class, () -> gcm.doFinal(sealed));

		for (String padding : new String[] { "NoPadding", "PKCS5Padding" }) {
			// NoPadding needs whole blocks, so the 19 bytes are zero-extended to 32; PKCS5Padding
			// takes them as they are and also produces 32 bytes of ciphertext.
			byte[] plain = padding.equals("NoPadding") ? Arrays.copyOf(MESSAGE, 32) : MESSAGE;
			Cipher ecb = Cipher.getInstance("AES/ECB/" + padding, "Brivira");
			ecb.init(Cipher.ENCRYPT_MODE, key);
			byte[] encrypted = ecb.doFinal(plain);
			Cipher softwareEcb = Cipher.getInstance("AES/ECB/" + padding, "SunJCE");
			softwareEcb.init(Cipher.ENCRYPT_MODE, exported);
			// ECB is deterministic, so the HSM ciphertext must match SunJCE's byte for byte.
			assertArrayEquals(softwareEcb.doFinal(plain), encrypted, padding);
			ecb.init(Cipher.DECRYPT_MODE, key);
			assertArrayEquals(plain, ecb.doFinal(encrypted), padding);
		}
	}

	@Test
	void b2GcmSixteenByteIvNotCutToTwelve() throws Exception {
		SecretKey key = KeyGenerator.getInstance("AES", "Brivira").generateKey();
		byte[] iv = new byte[16];
		// The IV is filled with ones so that it differs from the all-zero IV of b2.
		Arrays.fill(iv, (byte) 1);
		Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding", "Brivira");
		// standard GCM counts all 16 bytes, which the device cannot: refused, not cut to the first 12
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> gcm.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv)));
	}

	@Test
	void b3RsaCipherWrapAndRsaAesWrap() throws Exception {
		// wrapping keys must be token keys
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "Brivira");
		generator.initialize(new BriviraRSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4,
				label("rsa_public"), label("rsa_private"), true, true));
		KeyPair pair = generator.generateKeyPair();
		for (String padding : new String[] { "NoPadding", "PKCS1Padding", "OAEPPadding", "OAEPWithSHA-256ANDMGF1Padding" }) {
			// Raw RSA needs input the size of the 2048-bit modulus, which is 256 bytes. The
			// zero-extended message stays below the modulus because its first byte is 0x6d, and
			// the modulus's first byte is at least 0x80.
			byte[] plain = padding.equals("NoPadding") ? Arrays.copyOf(MESSAGE, 256) : MESSAGE;
			Cipher rsa = Cipher.getInstance("RSA/ECB/" + padding, "Brivira");
			rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
			byte[] encrypted = rsa.doFinal(plain);
			rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
			assertArrayEquals(plain, rsa.doFinal(encrypted), padding);
		}

		SecretKey aes = KeyGenerator.getInstance("AES", "Brivira").generateKey();
		Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256ANDMGF1Padding", "Brivira");
		wrap.init(Cipher.WRAP_MODE, pair.getPublic());
		byte[] wrapped = wrap.wrap(aes);
		wrap.init(Cipher.UNWRAP_MODE, pair.getPrivate());
		// The unwrapped key is compared by its encoding, which works because the generated AES key
		// is extractable.
		assertArrayEquals(aes.getEncoded(), wrap.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());

		KeyPairGenerator ecGenerator = KeyPairGenerator.getInstance("EC", "Brivira");
		ecGenerator.initialize(256);
		ECPrivateKey ecPrivate = (ECPrivateKey) ecGenerator.generateKeyPair().getPrivate();
		// The same RSA public key wraps both a secret key and an EC private key; the EC key is
		// compared by its private scalar S.
		Cipher rsaAes = Cipher.getInstance("RSAAESWrap/ECB/OAEPWithSHA-256ANDMGF1Padding", "Brivira");
		rsaAes.init(Cipher.WRAP_MODE, pair.getPublic());
		byte[] wrappedAes = rsaAes.wrap(aes);
		byte[] wrappedEc = rsaAes.wrap(ecPrivate);
		rsaAes.init(Cipher.UNWRAP_MODE, pair.getPrivate());
		assertArrayEquals(aes.getEncoded(), rsaAes.unwrap(wrappedAes, "AES", Cipher.SECRET_KEY).getEncoded());
		assertEquals(ecPrivate.getS(), ((ECPrivateKey) rsaAes.unwrap(wrappedEc, "EC", Cipher.PRIVATE_KEY)).getS());
	}

	@Test
	void b4KeyGeneration() throws Exception {
		KeyGenerator aes = KeyGenerator.getInstance("AES", "Brivira");
		aes.init(128);
		// A 128-bit key gives 16 encoded bytes, and DESede gives 24.
		assertEquals(16, aes.generateKey().getEncoded().length);
		SecretKey des = KeyGenerator.getInstance("DESede", "Brivira").generateKey();
		assertEquals("DESede", des.getAlgorithm());
		assertEquals(24, des.getEncoded().length);

		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "Brivira");
		rsa.initialize(1024);
		RSAPublicKey rsaPublic = (RSAPublicKey) rsa.generateKeyPair().getPublic();
		assertEquals(1024, rsaPublic.getModulus().bitLength());
		// When only a size is given, the public exponent defaults to F4.
		assertEquals(RSAKeyGenParameterSpec.F4, rsaPublic.getPublicExponent());

		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "Brivira");
		ec.initialize(new ECGenParameterSpec("secp384r1"));
		ECPublicKey ecPublic = (ECPublicKey) ec.generateKeyPair().getPublic();
		// SunEC supplies the reference parameters. The curve, generator and order are compared one
		// by one because ECParameterSpec does not override equals.
		AlgorithmParameters named = AlgorithmParameters.getInstance("EC", "SunEC");
		named.init(new ECGenParameterSpec("secp384r1"));
		ECParameterSpec expected = named.getParameterSpec(ECParameterSpec.class);
		ECParameterSpec params = ecPublic.getParams();
		assertEquals(expected.getCurve(), params.getCurve());
		assertEquals(expected.getGenerator(), params.getGenerator());
		assertEquals(expected.getOrder(), params.getOrder());
		assertTrue(Util.isPointOnCurve(Util.EC_CURVE_ID_secp384r1, ecPublic.getW()));
	}

	@Test
	void b4EcKeyPairOnExplicitCurveParameters() throws Exception {
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "Brivira");
		ec.initialize(new ECGenParameterSpec("secp256k1"));
		ECParameterSpec k1 = ((ECPublicKey) ec.generateKeyPair().getPublic()).getParams();
		// Re-initializing with explicit secp256k1 parameters means the generator has to recognize
		// the curve from its values; the point check against the secp256k1 id confirms the new key
		// lies on that curve.
		ec.initialize(k1);
		ECPublicKey generated = (ECPublicKey) ec.generateKeyPair().getPublic();
		assertEquals(k1.getCurve(), generated.getParams().getCurve());
		assertTrue(Util.isPointOnCurve(Util.EC_CURVE_ID_secp256k1, generated.getW()));
	}

	@Test
	void b5SignaturesRefuseChangedMessage() throws Exception {
		KeyPairGenerator rsaGenerator = KeyPairGenerator.getInstance("RSA", "Brivira");
		rsaGenerator.initialize(2048);
		KeyPair rsa = rsaGenerator.generateKeyPair();
		KeyPairGenerator ecGenerator = KeyPairGenerator.getInstance("EC", "Brivira");
		ecGenerator.initialize(384);
		KeyPair ec = ecGenerator.generateKeyPair();
		// NONEwithECDSA signs its input as given, so it receives the 32-byte SHA-256 hash. The
		// changed input is the message with one zero byte appended.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
		byte[] changed = Arrays.copyOf(MESSAGE, MESSAGE.length + 1);

		// algorithm, key pair, input, the JDK algorithm that must accept the signature too
		Object[][] cases = {
			{ "SHA256withRSA", rsa, MESSAGE, "SHA256withRSA" },
			{ "SHA512withRSA/PSS", rsa, MESSAGE, "RSASSA-PSS" },
			{ "NONEwithRSA", rsa, MESSAGE, null },
			{ "SHA384withECDSA", ec, MESSAGE, "SHA384withECDSA" },
			{ "NONEwithECDSA", ec, digest, "NONEwithECDSA" } };
		for (Object[] c : cases) {
			String algorithm = (String) c[0];
			KeyPair pair = (KeyPair) c[1];
			byte[] input = (byte[]) c[2];
			Signature signature = Signature.getInstance(algorithm, "Brivira");
			signature.initSign(pair.getPrivate());
			signature.update(input);
			byte[] signed = signature.sign();
			signature.initVerify(pair.getPublic());
			signature.update(input);
			assertTrue(signature.verify(signed), algorithm);
			signature.initVerify(pair.getPublic());
			signature.update(changed);
			assertFalse(signature.verify(signed), algorithm);
			// NONEwithRSA has no JDK counterpart in the table, so its null entry skips the
			// cross-check.
			if (c[3] != null) {
				Signature jdk = Signature.getInstance((String) c[3]);
				if (algorithm.endsWith("PSS")) {
					// The JDK verifier needs the same PSS settings: SHA-512, MGF1 with SHA-512, a
					// 64-byte salt and trailer field 1. Any mismatch makes verification fail.
					jdk.setParameter(new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, 64, 1));
				}
				// Rebuilding the public key from its X.509 encoding lets the JDK verify with a
				// software key, and it also tests getEncoded.
				PublicKey exported = KeyFactory.getInstance(pair.getPublic().getAlgorithm())
						.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
				jdk.initVerify(exported);
				jdk.update(input);
				assertTrue(jdk.verify(signed), algorithm);
			}
		}
	}

	@Test
	void b6DigestsAndSecureRandom() throws Exception {
		// past 16000 bytes the digest moves from the device to the SUN provider
		byte[] large = new byte[20000];
		// The 19-byte message stays on the device, while the 20000-byte array goes past the
		// 16000-byte switch; both results must equal SUN's.
		for (byte[] data : new byte[][] { MESSAGE, large }) {
			assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(data),
					MessageDigest.getInstance("SHA-256", "Brivira").digest(data));
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5", "Brivira");
		md5.update(MESSAGE);
		// MD5 is refused only when digest is called, and with an unchecked exception, not at
		// getInstance.
		assertThrows(IllegalArgumentException.class, md5::digest);

		for (String name : new String[] { "X9-17-RNG", "AES-CTR-DRBG" }) {
			SecureRandom random = SecureRandom.getInstance(name, "Brivira");
			byte[] first = new byte[32];
			byte[] second = new byte[32];
			random.nextBytes(first);
			random.nextBytes(second);
			assertFalse(Arrays.equals(first, second), name);
		}
		// A single request for 8001 bytes is refused with an unchecked exception.
		assertThrows(IllegalArgumentException.class,
				() -> SecureRandom.getInstance("AES-CTR-DRBG", "Brivira").nextBytes(new byte[8001]));
	}

	@Test
	void b7KeyStoreFindsTokenKeyAfterDeviceRestart() throws Exception {
		// as the SSO service does: a software AES key imported as a token key under its label
		KeyGenerator software = KeyGenerator.getInstance("AES", "SunJCE");
		software.init(256);
		SecretKey secret = software.generateKey();
		String label = label("sks");
		String sessionLabel = label("session");
		// The same software secret is imported twice, once under each label; after the restart
		// only the first label may still be found.
		Key imported = ImportKey.importKey(secret, new BriviraKeyGenAlgorithmParameterSpec(label, true, true));
		ImportKey.importKey(secret, new BriviraKeyGenAlgorithmParameterSpec(sessionLabel, true, false));
		Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding", "Brivira");
		gcm.init(Cipher.ENCRYPT_MODE, imported, new GCMParameterSpec(128, new byte[16]));
		gcm.updateAAD(AAD);
		byte[] sealed = gcm.doFinal(MESSAGE);
		byte[] iv = gcm.getIV();

		// After logging out and restarting the device, store.load opens a new session, since
		// engineLoad logs in when no one is logged in.
		LoginManager.getInstance().logout();
		HsmDevice.restart();

		KeyStore store = KeyStore.getInstance("Brivira");
		store.load(null, null);
		assertEquals("Brivira", store.getProvider().getName());
		assertEquals("Brivira", store.getType());
		assertTrue(store.containsAlias(label));
		assertTrue(Collections.list(store.aliases()).contains(label));
		assertFalse(store.containsAlias(sessionLabel));
		// A missing alias gives null instead of an exception, because engineGetKey maps handle 0
		// to null; the password is ignored.
		assertNull(store.getKey(sessionLabel, sessionLabel.toCharArray()));
		Key found = store.getKey(label, label.toCharArray());
		// Opening data that was sealed before the restart proves the found key holds the same key
		// material.
		gcm.init(Cipher.DECRYPT_MODE, found, new GCMParameterSpec(128, iv));
		gcm.updateAAD(AAD);
		assertArrayEquals(MESSAGE, gcm.doFinal(sealed));
	}

	@Test
	void b8ImportExportFindDeletePersistHmacEcdh() throws Exception {
		KeyGenerator aesGenerator = KeyGenerator.getInstance("AES", "SunJCE");
		aesGenerator.init(256);
		SecretKey softwareAes = aesGenerator.generateKey();
		String aesLabel = label("aes");
		BriviraKey aes = (BriviraKey) ImportKey.importKey(softwareAes,
				new BriviraKeyGenAlgorithmParameterSpec(aesLabel, true, false));
		// An extractable imported key exports the same bytes, while the import with false as the
		// first flag returns null from getEncoded.
		assertArrayEquals(softwareAes.getEncoded(), aes.getEncoded());
		assertNull(ImportKey.importKey(softwareAes,
				new BriviraKeyGenAlgorithmParameterSpec(label("sealed"), false, false)).getEncoded());

		KeyPairGenerator rsaGenerator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		rsaGenerator.initialize(2048);
		RSAPrivateCrtKey softwareRsa = (RSAPrivateCrtKey) rsaGenerator.generateKeyPair().getPrivate();
		// A null parameter spec is accepted for import; the CRT parts are then compared with the
		// software key.
		RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) ImportKey.importKey(softwareRsa, null);
		assertEquals(softwareRsa.getPrivateExponent(), rsa.getPrivateExponent());
		assertEquals(softwareRsa.getPrimeP(), rsa.getPrimeP());
		assertEquals(softwareRsa.getCrtCoefficient(), rsa.getCrtCoefficient());
		// This imports the key again from an RSAPrivateCrtKeySpec instead of from a key object.
		RSAPrivateCrtKeySpec crt = KeyFactory.getInstance("RSA").getKeySpec(softwareRsa, RSAPrivateCrtKeySpec.class);
		assertEquals(softwareRsa.getPrimeQ(), ((RSAPrivateCrtKey) ImportKey.importRSAPrivateKey(crt)).getPrimeQ());

		KeyPairGenerator ecGenerator = KeyPairGenerator.getInstance("EC", "SunEC");
		ecGenerator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair softwareEc = ecGenerator.generateKeyPair();
		KeyPair other = ecGenerator.generateKeyPair();
		ECPrivateKey ecPrivate = (ECPrivateKey) ImportKey.importKey(softwareEc.getPrivate(), null);
		assertEquals(((ECPrivateKey) softwareEc.getPrivate()).getS(), ecPrivate.getS());
		BriviraKey ecPublic = (BriviraKey) ImportKey.importKey(other.getPublic(), null);
		// The imported EC public key must encode to the same X.509 bytes that SunEC produces.
		assertArrayEquals(other.getPublic().getEncoded(), ecPublic.getEncoded());

		long[] handle = new long[1];
		// findKey fills handle[0] from the label, and the result must be the handle the import
		// returned.
		Util.findKey(aesLabel, handle);
		assertEquals(aes.getHandle(), handle[0]);
		Util.persistKey(aes);
		assertTrue(new BriviraKeyAttributes(Util.getKeyAttributes(handle[0])).isPersistent());
		Util.deleteKey(aes);
		// After deletion, findKey throws with KEY_NOT_FOUND instead of returning 0;
		// BriviraKeyStore.findHandle turns that case into 0.
		CFM2Exception gone = assertThrows(CFM2Exception.class, () -> Util.findKey(aesLabel, new long[1]));
		assertEquals(Util.KEY_NOT_FOUND, gone.getStatus());

		// The AES bytes are imported again under a null spec and used as an HMAC key; 32 is the
		// SHA-256 output length.
		BriviraKey hmacKey = (BriviraKey) ImportKey.importKey(softwareAes, null);
		Mac hmac = Mac.getInstance("HmacSHA256", "SunJCE");
		hmac.init(new SecretKeySpec(softwareAes.getEncoded(), "HmacSHA256"));
		assertArrayEquals(hmac.doFinal(MESSAGE), Util.generateHmac(Util.SHA256_TYPE, hmacKey.getHandle(), MESSAGE, 32));

		byte[] shared = new byte[32];
		// The device combines the exported public key of other with the imported private key of
		// softwareEc. SunEC pairs other's private key with softwareEc's public key, and both must
		// give the same 32-byte P-256 secret.
		Cryptography.ecdhAgreement(Util.EC_CURVE_ID_X9_62_prime256v1, null, Util.exportPublicKey(ecPublic.getHandle()),
				null, ((BriviraKey) ecPrivate).getHandle(), null, shared);
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "SunEC");
		agreement.init(other.getPrivate());
		agreement.doPhase(softwareEc.getPublic(), true);
		assertArrayEquals(agreement.generateSecret(), shared);
	}
}
