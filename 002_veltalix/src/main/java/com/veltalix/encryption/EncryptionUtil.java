/*
 * Static helpers for EC keys on secp256r1, legacy PKCS#1 RSA keys, ECIES and RSA encryption,
 * password-based key derivation and opening a stored encryption-parameters blob. The static
 * initializer must succeed before any method runs, because it builds the shared EC key factory,
 * curve parameter spec and SecureRandom that key loading, key generation and random-byte
 * generation depend on. encryptWithKey and decryptWithPrivKey choose between the EC and RSA paths
 * by key length. decryptEncryptionParams reads the same byte layout that
 * EncryptionParams.getEncoded writes, derives a master key with deriveKey, decrypts the stored
 * data key with aesCbcDecrypt and checks its duplicated halves.
 */
package com.veltalix.encryption;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Every member is static, so the fields below are shared by all callers.
 */
public class EncryptionUtil {

    public static final String RSA_ENCRYPTION_MODE = "RSA";
    public static final String AES_CBC_MODE = "aes-256-cbc";
    private static final Logger logger = LogManager.getLogger(EncryptionUtil.class);
    /**
     * Used only by loadEcPublicKey to decode raw encoded points into BouncyCastle points.
     */
    private static final X9ECParameters curve = ECNamedCurveTable.getByName("secp256r1");
    /**
     * Built once in the static block from EncryptionConstants.PROVIDER and paired with
     * ecParameterSpec when loadEcPublicKey builds keys from decoded points.
     */
    private static final KeyFactory keyFactory;
    private static final ECParameterSpec ecParameterSpec;
    private static final GCMEncrypter gcmEncrypter = new GCMEncrypter();
    /**
     * Assigned in the static block and read by generateEcKeyPair and getRandomByteArray; because
     * it is public and not final, a reassignment changes what both of them use.
     */
    public static SecureRandom secureRandom;

    static {

        // An exception thrown here escapes class initialization as an ExceptionInInitializerError,
        // so EncryptionUtil cannot be used at all if the provider or curve is unavailable.
        try {
            keyFactory = KeyFactory.getInstance("EC", EncryptionConstants.PROVIDER);
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            // The spec comes from the default provider's AlgorithmParameters, while keyFactory
            // comes from EncryptionConstants.PROVIDER; loadEcPublicKey relies on the two working
            // together.
            ecParameterSpec = parameters.getParameterSpec(ECParameterSpec.class);
        } catch (NoSuchAlgorithmException | InvalidParameterSpecException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        // Configure random provider
        secureRandom = new SecureRandom();

        // Seed secure random number generator with entropy
        secureRandom.nextInt();

        logger.info("Initialized secure random number generator");
    }

    /**
     * Keys shorter than 256 bytes take the EC path, where loadEcPublicKey accepts either X.509
     * bytes or a raw point. Keys of 256 bytes or more are parsed as PKCS#1 RSA public keys. A null
     * key array throws NullPointerException.
     */
    public static byte[] encryptWithKey(byte[] publicKeyBytes, byte[] inputBytes) {

        if (publicKeyBytes.length < 256) {
            return EncryptionUtil.encryptWithEcPublicKey(EncryptionUtil.loadEcPublicKey(publicKeyBytes), inputBytes);
        } else {
            return EncryptionUtil.encryptWithRsaPublicKey(publicKeyBytes, inputBytes);
        }
    }

    /**
     * Uses the same 256-byte threshold as encryptWithKey, but an EC private key must be PKCS#8
     * encoded.
     */
    public static byte[] decryptWithPrivKey(byte[] privKeyBytes, byte[] inputBytes) {
        if (privKeyBytes.length < 256) {
            return EncryptionUtil.decryptWithEcPrivateKey(EncryptionUtil.convertToEcPrivateKey(privKeyBytes), inputBytes);
        } else {
            return EncryptionUtil.decryptWithRsaPrivateKey(privKeyBytes, inputBytes);
        }
    }


    /**
     * Generates a 2048-bit key through EncryptionConstants.PROVIDER_NAME and re-encodes both
     * halves as PKCS#1 DER, the format that convertToRsaPublicKey and convertToRsaPrivateKey
     * parse. Checked exceptions are wrapped in RuntimeException.
     */
    @Deprecated
    public static KeyBytesPair generateRsaKeyPair() {
        try {
            KeyPairGenerator kpg;
            kpg = KeyPairGenerator.getInstance("RSA", EncryptionConstants.PROVIDER_NAME);
            kpg.initialize(2048);
            KeyPair kp = kpg.genKeyPair();
            KeyFactory fact = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec pub = fact.getKeySpec(kp.getPublic(), RSAPublicKeySpec.class);
            byte[] pubBytes = EncryptionUtil.pkcs1PublicKeyBytes(pub);
            RSAPrivateCrtKeySpec priv = fact.getKeySpec(kp.getPrivate(), RSAPrivateCrtKeySpec.class);
            byte[] privBytes = EncryptionUtil.pkcs1PrivateKeyBytes(priv);
            return new KeyBytesPair(pubBytes, privBytes);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses PKCS#1 public key bytes and encrypts with PKCS#1 v1.5 padding. Any
     * GeneralSecurityException, including oversized input, is wrapped.
     */
    @Deprecated
    public static byte[] encryptWithRsaPublicKey(byte[] publicKeyBytes, byte[] data) {
        RSAPublicKeySpec pubKeySpec = convertToRsaPublicKey(publicKeyBytes);

        try {
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PublicKey pubKey = fact.generatePublic(pubKeySpec);
            return rsaEncrypt(pubKey, data);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the same encrypt-mode PKCS#1 cipher with the private key; validateRsaSignature reverses
     * it with the matching public key.
     */
    @Deprecated
    public static byte[] signWithRsaPrivateKey(byte[] privateKeyBytes, byte[] data) {

        RSAPrivateKeySpec privKeySpec = convertToRsaPrivateKey(privateKeyBytes);
        try {
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PrivateKey privKey = fact.generatePrivate(privKeySpec);
            return rsaEncrypt(privKey, data);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the recovered data rather than a boolean, so the caller must compare it against the
     * expected value. A padding mismatch surfaces as a RuntimeException.
     */
    @Deprecated
    public static byte[] validateRsaSignature(byte[] publicKeyBytes, byte[] data) {
        RSAPublicKeySpec pubKeySpec = convertToRsaPublicKey(publicKeyBytes);

        try {
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PublicKey pubKey = fact.generatePublic(pubKeySpec);
            return rsaDecrypt(pubKey, data);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Deprecated
    private static byte[] rsaEncrypt(Key key, byte[] plaintext) throws GeneralSecurityException {
        // A new Cipher is created on each call, with no explicit provider. With PKCS#1 v1.5
        // padding the input is limited to the modulus size minus 11 bytes, so a 2048-bit key
        // accepts at most 256 - 11 = 245 bytes.
        Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(plaintext);
    }

    @Deprecated
    private static byte[] rsaDecrypt(Key key, byte[] encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(encrypted);
    }

    @Deprecated
    private static RSAPublicKeySpec convertToRsaPublicKey(byte[] publicKeyBytes) {
        // Expects a bare PKCS#1 sequence of modulus and exponent, not an X.509
        // SubjectPublicKeyInfo.
        RSAPublicKey publicKey = RSAPublicKey.getInstance(publicKeyBytes);

        return new RSAPublicKeySpec(publicKey.getModulus(), publicKey.getPublicExponent());
    }

    @Deprecated
    private static RSAPrivateCrtKeySpec convertToRsaPrivateKey(byte[] privateKeyBytes) {
        // Keeps all CRT components, so the resulting spec carries the full key that
        // pkcs1PrivateKeyBytes encodes.
        RSAPrivateKey privKey = RSAPrivateKey.getInstance(privateKeyBytes);

        return new RSAPrivateCrtKeySpec(privKey.getModulus(),
                privKey.getPublicExponent(),
                privKey.getPrivateExponent(),
                privKey.getPrime1(),
                privKey.getPrime2(),
                privKey.getExponent1(),
                privKey.getExponent2(),
                privKey.getCoefficient());

    }

    /**
     * Decrypt counterpart of encryptWithRsaPublicKey, taking PKCS#1 private key bytes.
     */
    @Deprecated
    public static byte[] decryptWithRsaPrivateKey(byte[] privKeyBytes, byte[] data) {

        RSAPrivateKeySpec privKeySpec = convertToRsaPrivateKey(privKeyBytes);

        try {
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PrivateKey privKey = fact.generatePrivate(privKeySpec);
            return rsaDecrypt(privKey, data);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An input of exactly 91 bytes is read as an X.509-encoded key. Any other length is decoded as
     * a point on the shared curve. Errors from decodePoint are not caught here, and only
     * InvalidKeySpecException is wrapped.
     */
    public static ECPublicKey loadEcPublicKey(byte[] rawBytes) {

        try {
            if (rawBytes.length == 91) {

                // convertToEcPublicKey returns a PublicKey from an ECDSA factory, and this cast
                // assumes that key implements ECPublicKey.
                return (ECPublicKey) EncryptionUtil.convertToEcPublicKey(rawBytes);
            }

            // The BouncyCastle point is converted to a JCA ECPoint through its affine X and Y
            // coordinates, so it can be combined with ecParameterSpec.
            ECPoint q = curve.getCurve().decodePoint(rawBytes);
            java.security.spec.ECPoint ecPoint = new java.security.spec.ECPoint(q.getXCoord()
                    .toBigInteger(), q.getYCoord()
                    .toBigInteger());


            ECPublicKeySpec spec = new ECPublicKeySpec(ecPoint, ecParameterSpec);

            return (ECPublicKey) keyFactory.generatePublic(spec);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Parses X.509 SubjectPublicKeyInfo bytes, creating a new ECDSA KeyFactory from
     * EncryptionConstants.PROVIDER on each call.
     */
    public static PublicKey convertToEcPublicKey(byte[] encryptionKeyBytes) {

        try {
            KeyFactory factory = KeyFactory.getInstance("ECDSA", EncryptionConstants.PROVIDER);
            return factory.generatePublic(new X509EncodedKeySpec(encryptionKeyBytes));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Parses PKCS#8 private key bytes. decryptWithPrivKey and bytesToEcKeyPair both rely on this
     * format.
     */
    public static PrivateKey convertToEcPrivateKey(byte[] encryptionKeyBytes) {

        try {
            KeyFactory factory = KeyFactory.getInstance("ECDSA", EncryptionConstants.PROVIDER);
            return factory.generatePrivate(new PKCS8EncodedKeySpec(encryptionKeyBytes));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the other ECIES helpers, this method lets checked exceptions reach the caller
     * unwrapped.
     */
    public static byte[] encryptWithECPrivateKey(byte[] inputData, PrivateKey privateKey) throws Exception {

        Cipher cipher = Cipher.getInstance("ECIES");

        cipher.init(Cipher.ENCRYPT_MODE, privateKey);

        return cipher.doFinal(inputData);

    }

    /**
     * Every exception, checked or runtime, is wrapped in RuntimeException.
     */
    public static byte[] encryptWithEcPublicKey(PublicKey publicKey, byte[] inputData) {
        try {
            Cipher cipher = Cipher.getInstance("ECIES");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            return cipher.doFinal(inputData);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the listed checked exceptions are wrapped; runtime exceptions propagate unchanged.
     */
    public static byte[] decryptWithEcPrivateKey(PrivateKey privateKey, byte[] encryptedData) {
        try {
            Cipher cipher = Cipher.getInstance("ECIES");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            return cipher.doFinal(encryptedData);
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Draws randomness from the shared secureRandom. On failure it logs and returns null, so
     * callers must check for null. The public key is logged at debug level.
     */
    public static KeyPair generateEcKeyPair() {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC");
            keyGen.initialize(new ECGenParameterSpec("secp256r1"), secureRandom);
            KeyPair keypair = keyGen.generateKeyPair();
            logger.debug(keypair.getPublic().toString());
            return keypair;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            logger.error("Error generating ECC key pair: {}", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Stores the PKCS#8 private encoding first and the X.509 public encoding after it, the order
     * bytesToEcKeyPair expects. Any failure, including a null key pair, is logged and returns
     * null.
     */
    public static byte[] getEncryptionKeyBytes(KeyPair encryptionKey) {
        try {
            PrivateKey priv = encryptionKey.getPrivate();
            PublicKey pub = encryptionKey.getPublic();

            byte[] privBytes = priv.getEncoded();
            byte[] pubBytes = pub.getEncoded();
            byte[] saveBytes = new byte[privBytes.length + pubBytes.length];
            // A length other than 158 only logs a warning; the bytes are still returned.
            if (saveBytes.length != 158) {
                logger.warn("Saved key is {} bytes, but should be 158.  Private={}, Public={}", saveBytes.length, privBytes.length, pubBytes.length);
            }
            System.arraycopy(privBytes, 0, saveBytes, 0, privBytes.length);
            System.arraycopy(pubBytes, 0, saveBytes, privBytes.length, pubBytes.length);
            return saveBytes;
        } catch (Exception ex) {
            logger.error("Error converting EC encryption key to bytes: {}", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Takes element 1 of the SubjectPublicKeyInfo sequence, the BIT STRING holding the encoded
     * point. loadEcPublicKey accepts that output through its decodePoint branch.
     */
    public static byte[] getEcPublicKeyBytes(ECPublicKey publicKey) {

        ASN1Sequence sequence = DERSequence.getInstance(publicKey.getEncoded());

        DERBitString publicKeyBits = (DERBitString) sequence.getObjectAt(1);

        return publicKeyBits.getBytes();
    }

    /**
     * Splits the input at a fixed 67 bytes: the prefix is the private key and the rest is the
     * public key. For 158 bytes the public part is 91 bytes and takes the X.509 branch of
     * loadEcPublicKey. For 171 bytes it is 104 bytes and is decoded as a point. Other lengths only
     * warn.
     */
    public static Optional<KeyPair> bytesToEcKeyPair(byte[] encryptionKeyBytes) {
        logger.debug("Building encryption key from saved bytes");
        if (encryptionKeyBytes.length != 158 && encryptionKeyBytes.length != 171) {
            logger.warn("Invalid EC Key Length of {}. Expected 158 or 171 ", encryptionKeyBytes.length);
        }
        // Break saved key into its two components
        byte[] privBytes = new byte[67];
        // This allocation sits outside the try, so an input shorter than 67 bytes throws
        // NegativeArraySizeException to the caller instead of returning an empty Optional.
        byte[] pubBytes = new byte[encryptionKeyBytes.length - privBytes.length];
        System.arraycopy(encryptionKeyBytes, 0, privBytes, 0, privBytes.length);
        System.arraycopy(encryptionKeyBytes, privBytes.length, pubBytes, 0, encryptionKeyBytes.length - privBytes.length);

        // Build a new EC key pair from these two components
        try {

            // Any exception inside this try, including RuntimeExceptions from the loaders, is
            // logged and turned into Optional.empty.
            PublicKey ecPublicKey = EncryptionUtil.loadEcPublicKey(pubBytes);
            // Build private key
            PrivateKey ecPrivateKey = EncryptionUtil.convertToEcPrivateKey(privBytes);

            return Optional.of(new KeyPair(ecPublicKey, ecPrivateKey));
        } catch (Exception ex) {
            logger.error("Error creating EC encryption key from bytes: {}", ex.getMessage(), ex
            );
            return Optional.empty();
        }
    }

    /**
     * Rebuilds the PKCS#1 DER RSAPrivateKey structure from the CRT spec; an IOException from
     * encoding is wrapped.
     */
    private static byte[] pkcs1PrivateKeyBytes(RSAPrivateCrtKeySpec priv)  {
        try {
            RSAPrivateKey key = new RSAPrivateKey(priv.getModulus(),
                    priv.getPublicExponent(),
                    priv.getPrivateExponent(),
                    priv.getPrimeP(),
                    priv.getPrimeQ(),
                    priv.getPrimeExponentP(),
                    priv.getPrimeExponentQ(),
                    priv.getCrtCoefficient());
            return key.getEncoded();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] pkcs1PublicKeyBytes(RSAPublicKeySpec pub)  {
        try {
            RSAPublicKey key = new RSAPublicKey(pub.getModulus(),
                    pub.getPublicExponent());
            return key.getEncoded();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Zero gives an empty array and a negative count throws NegativeArraySizeException.
     */
    public static byte[] getRandomByteArray(int numBytes){
        byte[] result = new byte[numBytes];
        secureRandom.nextBytes(result);
        return result;
    }

    /**
     * Reads the layout written by EncryptionParams.getEncoded: the version at byte 0, a big-endian
     * iterations count in bytes 1-3, the salt in bytes 4-19 and the encrypted data key after that.
     * A wrong password and corrupted data produce the same exception message.
     */
    public static byte[] decryptEncryptionParams(String password, byte[] encryptionParams) {
        String corruptedEncryptionParametersMessage = "Corrupted encryption parameters";
        // Compares the raw signed byte with CURRENT_VERSION; any other first byte is rejected
        // before any key derivation work.
        if (encryptionParams[0] != EncryptionParams.CURRENT_VERSION){
            throw new IllegalArgumentException(corruptedEncryptionParametersMessage);
        }

        // For example, bytes 0x01 0x86 0xA0 give 65536 + 34304 + 160 = 100000 iterations.
        int iterations = ((encryptionParams[1] & 0xff) << 16) + ((encryptionParams[2] & 0xff) << 8) + (encryptionParams[3] & 0xff);
        byte[] saltBytes = Arrays.copyOfRange(encryptionParams, 4, 4 + EncryptionParams.SALT_LENGTH);
        // The PBKDF2 output serves directly as the AES key for the decryption below.
        byte[] masterKey = deriveKey(password, saltBytes, iterations);

        // Offset 20 is the 4-byte header plus the 16-byte salt, matching DATA_KEY_OFFSET in
        // EncryptionParams.
        byte[] encryptedDoubledDataKey = Arrays.copyOfRange(encryptionParams, 20, encryptionParams.length);
        // Decrypts without padding, so the plaintext length equals the ciphertext length. A
        // plaintext under 64 bytes makes the check below throw ArrayIndexOutOfBoundsException.
        byte[] doubledDataKey = EncryptionUtil.aesCbcDecrypt(encryptedDoubledDataKey, masterKey, false);


        // The stored key must be 32 bytes repeated twice; a mismatch at any position i against i +
        // 32 means the password or data is wrong.
        for (int i = 0; i < 32; i++) {
            if (doubledDataKey[i] != doubledDataKey[i + 32]){
                throw new IllegalArgumentException(corruptedEncryptionParametersMessage);
            }
        }

        // Only the first 32-byte copy is returned.
        return Arrays.copyOfRange(doubledDataKey, 0, 32);
    }

    /**
     * usePadding selects between StrongEncrypter's standard and no-padding settings.
     * decryptEncryptionParams passes false because the doubled key is stored unpadded.
     */
    public static byte[] aesCbcDecrypt(byte[] data, byte[] masterKey, boolean usePadding){
        StrongEncrypter encrypter;
        if (usePadding) {
            encrypter = new StrongEncrypter(masterKey, StrongEncrypter.EncryptionType.STANDARD_ENCRYPTION_SETTINGS);
        } else {
            encrypter = new StrongEncrypter(masterKey, StrongEncrypter.EncryptionType.STANDARD_NO_PADDING);
        }
        return encrypter.decrypt(data);
    }

    public static byte[] aesGcmDecrypt(byte[] data, byte[] masterKey){
        return new StrongEncrypter(masterKey, StrongEncrypter.EncryptionType.GCM).decrypt(data);
    }

    /**
     * Passes 256 as the length argument to the PBKDF2 helper, the same value deriveKeyV2 uses. A
     * null password throws NullPointerException from toCharArray.
     */
    public static byte[] deriveKey(String password, byte[] saltBytes, int iterations){
        PasswordBasedKeyDerivationFunction pbkdf2 = new PasswordBasedKeyDerivationFunction();
        return pbkdf2.generateKey(
                password.toCharArray(),
                saltBytes,
                iterations,
                256
        );
    }

    /**
     * Runs the same PBKDF2 step as deriveKey and then hashes its output with SHA-256, so the
     * result is always 32 bytes and differs from deriveKey's result for the same inputs.
     */
    public static byte[] deriveKeyV2(String domain, String password, byte[] saltBytes, int iterations){
        PasswordBasedKeyDerivationFunction pbkdf2 = new PasswordBasedKeyDerivationFunction();
        byte[] firstHash = pbkdf2.generateKey(
                password.toCharArray(),
                saltBytes,
                iterations,
                256
        );
        try {
            MessageDigest hasher = MessageDigest.getInstance("SHA-256");
            return hasher.digest(firstHash);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }
    /**
     * Holds references to the arrays it is given without copying them, so changes to those arrays
     * are visible through the fields. generateRsaKeyPair fills both fields with PKCS#1 DER bytes.
     */
    public static class KeyBytesPair {

        public final byte[] publicKey;
        public final byte[] privateKey;

        public KeyBytesPair(byte[] publicKey, byte[] privateKey) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

}
