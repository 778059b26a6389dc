package com.brivira.cfm2;

import com.brivira.asn1.BitstringTag;
import com.brivira.asn1.IntegerTag;
import com.brivira.asn1.ObjectidTag;
import com.brivira.asn1.Parser;
import com.brivira.asn1.SequenceTag;
import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraECKey;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraKeyAttributes;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.key.parameter.BriviraECKeyDomainParameters;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.BadPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collection of helper methods for handling shared ( used in different packages), non-public parts
 * of the CFM API.
 */
public final class Util {

    private static final Logger logger = LogManager.getLogger("Util");

    /**
     * handleCfm2ShortBuffer returns without throwing for these two codes, which is what lets
     * size-query calls proceed.
     */
    private static final int RET_RESULT_SIZE = 0xb7;
    private static final int ERR_BUFFER_TOO_SMALL = 0x4000020E;

    // TCP Error codes values
    static final int LIQUIDSECURITY_SOCKET_CONNECT = 0x40000040;
    static final int LIQUIDSECURITY_SOCKET_SND_TIMEOUT = 0x40000041;
    static final int LIQUIDSECURITY_SOCKET_SND_ERROR = 0x40000042;
    static final int LIQUIDSECURITY_SOCKET_SND_PEER_DOWN = 0x40000043;
    static final int LIQUIDSECURITY_SOCKET_SND_PARTIAL_FATAL = 0x40000044;
    static final int LIQUIDSECURITY_SOCKET_RCV_TIMEOUT = 0x40000045;
    static final int LIQUIDSECURITY_SOCKET_RCV_PEER_DOWN = 0x40000046;

    static final int LIQUIDSECURITY_USER_NOT_LOGGED_IN = 0x40000050;
    static final int LIQUIDSECURITY_SESSION_HANDLE_INVALID = 0x40000051;

    // HSM error codes values
    static final int RET_INVALID_PARTITION_ID = 0xBD;
    static final int RET_USER_LOGIN_FAILURE = 0xA3;
    static final int RET_USER_PIN_NOT_INITIALIZED = 0x9D;
    static final int RET_USER_DOES_NOT_EXIST = 0xCE;
    static final int RET_INVALID_OBJ_HANDLE = 0xA8;
    static final int RET_KEY_ACCESS_DENIED = 0xC6;

    // CFM specific error codes
    static final int ERR_READ_PUBLIC_KEY = 0x4000022B;

    static final int LIQUIDSECURITY_INVALID_USER = 0x40000049;

    static final int RET_CLUSTER_OPERATION_FAIL = 0x30000080;
    static final int RET_MIN_SRV_FAIL = 0x3000008A;
    static final int RET_MIN_SRV_CLEANUP_FAIL = 0x3000008B;

    static final int LOGIN_RET_CLUSTER_OPERATION_FAIL = 0x60000080;
    static final int LOGIN_RET_NO_CREDENTIALS_FOUND = 0x60000081;

    static final int RET_EC_UNSUPPORTED_CURVE = 0x60000085;

    /**
     * MD5 hash type identifier
     * 
     * @deprecated
     */
    @Deprecated
    public static final int MD5_TYPE = 0x01;

    /**
     * SHA1 hash type identifier
     * 
     * @deprecated
     */
    @Deprecated
    public static final int SHA1_TYPE = 0x02;

    /**
     * SHA256 hash type identifier
     * 
     * @deprecated
     */
    @Deprecated
    public static final int SHA256_TYPE = 0x03;

    /**
     * SHA384 hash type identifier
     * 
     * @deprecated
     */
    @Deprecated
    public static final int SHA384_TYPE = 0x04;

    /**
     * SHA512 hash type identifier
     * 
     * @deprecated
     */
    @Deprecated
    public static final int SHA512_TYPE = 0x05;

    /**
     * SHA224 hash type identifier
     * 
     * @deprecated
     */
    @Deprecated
    public static final int SHA224_TYPE = 0x06;

    /**
     * SHA1 with RSA-PKCS (signature) hash type identifier
     * 
     * @deprecated
     */
    @Deprecated
    public static final int SHA1_RSA_PKCS = 0x06;

    /**
     * SHA256 with RSA-PKCS (signature) hash type identifier
     * 
     * @deprecated
     */
    @Deprecated
    public static final int SHA256_RSA_PKCS = 0x40;

    /**
     * SHA384 with RSA-PKCS (signature) hash type identifier
     * 
     * @deprecated
     */
    @Deprecated
    public static final int SHA384_RSA_PKCS = 0x41;

    /**
     * SHA512 with RSA-PKCS (signature) hash type identifier
     * 
     * @deprecated
     */
    @Deprecated
    public static final int SHA512_RSA_PKCS = 0x42;

    /**
     * SHA224 with RSA-PKCS (signature) hash type identifier
     * 
     * @deprecated
     */
    @Deprecated
    public static final int SHA224_RSA_PKCS = 0x46;

    /**
     * Return code indicating the the requested object could not be found.
     */
    @Deprecated
    public static final int KEY_NOT_FOUND = -3;

    /**
     * Flag denoting any object class
     * 
     * @deprecated
     */
    @Deprecated
    public static final int OBJ_CLASS_ANY = -1;

    /**
     * Flag denoting data/binary blob class objects
     * 
     * @deprecated
     */

    @Deprecated
    public static final int OBJ_CLASS_DATA = 0x00;

    /**
     * Flag denoting the certificate object class
     */
    @Deprecated
    public static final int OBJ_CLASS_CERTIFICATE = 0x01;

    /**
     * Flag denoting the public object class
     */
    public static final int OBJ_CLASS_PUBLIC_KEY = 0x02;

    /**
     * Flag denoting the private key object class
     */
    public static final int OBJ_CLASS_PRIVATE_KEY = 0x03;

    /**
     * Flag denoting the secret key object class
     */
    public static final int OBJ_CLASS_SECRET_KEY = 0x04;

    /**
     * Flag denoting any key type
     * 
     * @deprecated
     */
    @Deprecated
    public static final int KEY_TYPE_ANY = -1;

    /**
     * Flag denoting an RSA key type
     */
    public static final int KEY_TYPE_RSA = 0x00;

    /**
     * Flag denoting a DSA key type
     * 
     * @deprecated
     */
    @Deprecated
    public static final int KEY_TYPE_DSA = 0x01;

    /**
     * Flag denoting a ECDSA key type
     */
    public static final int KEY_TYPE_ECDSA = 0x03;

    /**
     * Flag denoting an EC key type - same as above
     */
    public static final int KEY_TYPE_EC = KEY_TYPE_ECDSA;

    /**
     * Flag denoting that an object is a generic secret type
     * 
     * @deprecated
     */
    @Deprecated
    public static final int KEY_TYPE_GENERIC_SECRET = 0x10;

    /**
     * Flag denoting a native RC4 key type
     * 
     * @deprecated
     */
    @Deprecated
    public static final int KEY_TYPE_RC4 = 0x12;

    /**
     * Flag denoting a native DES key type
     * 
     * @deprecated
     */
    @Deprecated
    public static final int KEY_TYPE_DES = 0x13;

    /**
     * Flagn denoting a DES3 key type
     */
    public static final int KEY_TYPE_DES3 = 0x15;

    /**
     * Flag denoting an AES key type
     */
    public static final int KEY_TYPE_AES = 0x1F;

    /**
     * Flag denoting a vendor defined key type
     * 
     * @deprecated
     */
    @Deprecated
    public static final int KEY_TYPE_VENDOR_DEFINED = 0x80000000;

    /**
     * Flag denoting that an objects storage location to be irrelevant w.r.t. a search operation
     * 
     * @deprecated
     */
    @Deprecated // as searchKeyStore is deprecated
    public static final byte STORAGE_LOCATION_ANY = -1;

    /**
     * Flag denoting that an object to be saved in flash memory
     * 
     * @deprecated
     */
    @Deprecated
    public static final byte STORAGE_FLASH = 1;

    /**
     * Flag denoting that an object to be saved in RAM memory (not-persistent)
     * 
     * @deprecated
     */
    @Deprecated
    public static final byte STORAGE_RAM = 0;

    /**
     * Limit on the number of search objects
     * 
     * @deprecated
     */
    @Deprecated // as searchKeyStore is deprecated
    public static final int MAX_SEARCH_OBJECTS = 1100;


    /**
     * Passed as wrapMech or unwrapMech to wrapKey2 and unwrapKey2.
     */
    public static final int CRYPTO_MECH_RSA_OAEP_KEY_WRAP = 9;

    public static final int CRYPTO_MECH_RSA_AES_KEY_WRAP = 0x00001054;

    @Deprecated
    public static int getMessageDigestType(final int type) {
        switch (type) {
            // Only the RSA-PKCS signature ids are mapped. SHA1_RSA_PKCS shares the value 0x06 with
            // SHA224_TYPE, so passing SHA224_TYPE yields SHA1_TYPE.
            case Util.SHA1_RSA_PKCS:
                return Util.SHA1_TYPE;
            case Util.SHA256_RSA_PKCS:
                return Util.SHA256_TYPE;
            case Util.SHA384_RSA_PKCS:
                return Util.SHA384_TYPE;
            case Util.SHA512_RSA_PKCS:
                return Util.SHA512_TYPE;
            case Util.SHA224_RSA_PKCS:
                return Util.SHA224_TYPE;
            default:
                // 0 matches none of the *_TYPE constants, so getMessageDigestName returns null for
                // it and getHashLen returns 0.
                return 0; // MD_NONE
        }
    }

    /**
     * Translate the MessageDigest flag to corresponding algorithm name
     * 
     * @deprecated
     */
    @Deprecated
    public static String getMessageDigestName(final int type) {
        switch (type) {
            case Util.SHA1_TYPE:
                return "SHA-1";
            case Util.SHA256_TYPE:
                return "SHA-256";
            case Util.SHA384_TYPE:
                return "SHA-384";
            case Util.SHA512_TYPE:
                return "SHA-512";
            case Util.SHA224_TYPE:
                return "SHA-224";
            default:
                return null;
        }
    }

    /**
     * Return the expected digest length for hash type
     * 
     * @deprecated
     */
    @Deprecated
    public static int getHashLen(final int type) {
        // Digest sizes in bytes; for example, SHA-256 gives 256 bits / 8 = 32.
        switch (type) {
            case Util.SHA1_TYPE:
                return 20;
            case Util.SHA256_TYPE:
                return 32;
            case Util.SHA384_TYPE:
                return 48;
            case Util.SHA512_TYPE:
                return 64;
            case Util.SHA224_TYPE:
                return 28;
            default:
                return 0;
        }
    }

    /**
     * Return the OID for a message digest type formatted in an "octection string". Probably meant
     * for internal/package use only. Returns null if type is invalid.
     * 
     * @param type - The Util.*_TYPE constant for the type of message digest required
     * @return A byte array containing the octet string, or null if not a valid type.
     * 
     * @deprecated
     * 
     */
    @Deprecated
    public static byte[] getMessageDigestOID(final int type) {
        switch (type) {
            case Util.SHA1_TYPE:
                return new byte[]{0x2b, 0x0e, 0x03, 0x02, 0x1a};
            case Util.SHA256_TYPE:
                return new byte[]{0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01};
            case Util.SHA384_TYPE:
                return new byte[]{0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02};
            case Util.SHA512_TYPE:
                return new byte[]{0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03};
            case Util.SHA224_TYPE:
                return new byte[]{0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x04};
            default:
                return null;
        }
    }

    /**
     * check the cfm error and throw exception if not success. On error, uninitialize the BriviraLogin
     * 
     * @param manager - the login whose session produced the error
     * @param status - The error from CFM
     * @param methodName - the name of the method that originated the error
     * @throws CFM2Exception
     */
    protected static void handleCfm2Failure(LoginManager manager, int status, String methodName)
            throws CFM2Exception {
        // Codes with special handling are checked before the generic non-zero test. Each case
        // throws on its own, so reaching the test below means status matched none of them. Socket
        // and session codes mark the login invalid before the exception leaves this method.
        switch (status) {
            // operation failed on minimum required servers.
            case RET_MIN_SRV_FAIL:
                logger.warn("Key create was not successful on minimum required number of nodes");

                throw new CFM2Exception(status, methodName);
            case RET_MIN_SRV_CLEANUP_FAIL:
            {
                logger.warn("Key create failed and corresponding cleanup was not successful");

                throw new CFM2Exception(status, methodName);
            }
            // Session is invalid. Uninitialize the session.
            case LIQUIDSECURITY_SOCKET_CONNECT:
            case LIQUIDSECURITY_SOCKET_SND_TIMEOUT:
            case LIQUIDSECURITY_SOCKET_SND_ERROR:
            case LIQUIDSECURITY_SOCKET_SND_PEER_DOWN:
            case LIQUIDSECURITY_SOCKET_SND_PARTIAL_FATAL:
            case LIQUIDSECURITY_SOCKET_RCV_TIMEOUT:
            case LIQUIDSECURITY_SOCKET_RCV_PEER_DOWN: {
                logger.warn("Got a client disconnect error {}: Marking Login invalid", status);
                LoginManager.uninitialize(manager, status, true); // Set login to invalid
                throw new CFM2Exception(status, methodName);
            }
            // Session is invalid. Uninitialize the session.
            case LIQUIDSECURITY_USER_NOT_LOGGED_IN:
            case LIQUIDSECURITY_SESSION_HANDLE_INVALID: {
                logger.warn("Invalid session state: {}, marking login invalid", status);
                LoginManager.uninitialize(manager, status, true); // Set login to invalid
                throw new CFM2Exception(status, methodName);
            }
        }
        // Zero is success and returns normally. Any other value becomes a CFM2Exception, including
        // KEY_NOT_FOUND (-3) passed in by findKey.
        if (status != 0) // failed
        {
            throw new CFM2Exception(status, methodName);
        }
    }

    /**
     * This variant of the method can handle buffer as well as any CFM-specific errors
     * 
     * @param manager
     * @param status
     * @param methodName
     * @throws CFM2Exception
     */
    protected static void handleCfm2ShortBuffer(LoginManager manager, int status, String methodName)
            throws CFM2Exception {
        // The two short-buffer statuses return normally, so a size-query call can go on to
        // allocate its buffer. Every other non-zero status still throws.
        if (status == RET_RESULT_SIZE || status == ERR_BUFFER_TOO_SMALL) {
            return;
        } else {
            switch (status) {
                // Session is invalid. Uninitialize the session.
                case LIQUIDSECURITY_SOCKET_CONNECT:
                case LIQUIDSECURITY_SOCKET_SND_TIMEOUT:
                case LIQUIDSECURITY_SOCKET_SND_ERROR:
                case LIQUIDSECURITY_SOCKET_SND_PEER_DOWN:
                case LIQUIDSECURITY_SOCKET_SND_PARTIAL_FATAL:
                case LIQUIDSECURITY_SOCKET_RCV_TIMEOUT:
                case LIQUIDSECURITY_SOCKET_RCV_PEER_DOWN: {
                    // No break follows. After the login is marked invalid, control leaves the
                    // switch and the non-zero status is thrown below. Unlike handleCfm2Failure,
                    // the not-logged-in and invalid-session codes are not uninitialized here; they
                    // only throw.
                    LoginManager.uninitialize(manager, status, true); // Set login to
                                                                      // invalid
                }
            }
            if (status != 0)
            // failed
            {
                throw new CFM2Exception(status, methodName);
            }
        }
    }

    /**
     * Get the text describing corresponding to a hsm error code
     */
    @Deprecated
    public static native String getCfmErrorText(int errorCode);

    @Deprecated
    public static native int setenv(String name, String value);

    // Checks that the hash type is known and matches the expected digest length.
    @Deprecated
    public static void checkHash(int type, int length) {
        // SHA256_TYPE with length 32 passes, while SHA256_TYPE with 20 throws. MD5_TYPE throws at
        // any length because getMessageDigestName has no name for it.
        if (getMessageDigestName(type) == null || getHashLen(type) != length)
            throw new IllegalArgumentException(
                    "invalid hash algorithm or mismatch between hash type and buffer size");
    }

    @Deprecated
    public static byte[] generateHash(int type, byte[] message, int length) throws CFM2Exception {
        checkHash(type, length);
        // Sized from the length already checked against the hash type.
        byte[] digest = new byte[length];
        LoginManager manager = LoginManager.getInstanceWithLogin();

        handleCfm2Failure(manager, generateHash(manager.getSessionid(), type, message, digest),
                "generateHash");

        return digest;
    }

    private static native int generateHash(int sessionid, int hashType, byte[] message,
            byte[] digest);

    @Deprecated
    public static byte[] generateHmac(int type, long keyHandle, byte[] message, int length)
            throws CFM2Exception {
        checkHash(type, length);
        byte[] mac = new byte[length];
        LoginManager manager = LoginManager.getInstanceWithLogin();

        handleCfm2Failure(manager,
                generateHmac(manager.getSessionid(), type, keyHandle, message, mac),
                "generateHmac");

        return mac;
    }

    private static native int generateHmac(int sessionid, int hashType, long keyHandle,
            byte[] message, byte[] mac);

    @Deprecated
    public static void checkNotEmpty(String value, String argname) {
        if (value == null || value.isEmpty())
            throw new IllegalArgumentException(argname + " is null or empty");
    }

    // Find the key with a particular label
    @Deprecated
    public static int findKey(String label, long[] keyHandle) throws CFM2Exception {
        checkNotEmpty(label, "key label");
        // Exactly one slot is required because the found handle is read back from keyHandle[0].
        if (keyHandle.length != 1)
            throw new IllegalArgumentException("key handle array should have only one element");

        LoginManager manager = LoginManager.getInstanceWithLogin();
        int status = findKey(manager.getSessionid(), label, keyHandle);
        handleCfm2Failure(manager, status, "findKey");

        // stat will always be 0. Scenario where handle[0] <= 0 is not covered by above.

        if (keyHandle[0] <= 0) {
            // KEY_NOT_FOUND is -3, which matches none of handleCfm2Failure's cases, so it always
            // throws a CFM2Exception. A zero status with a handle of 0 or less is thus reported as
            // an error.
            handleCfm2Failure(manager, KEY_NOT_FOUND, "FindKey - No Key Found");
        }

        // Reached only when status was 0, so this always returns 0.
        return status;
    }

    // Delete the object
    public static void deleteKey(BriviraKey key) throws CFM2Exception {
        if (key == null)
            throw new IllegalArgumentException(MessageUtil.getError("INVALID_KEY"));

        LoginManager manager = LoginManager.getInstanceWithLogin();
        int status = deleteKey(manager.getSessionid(), key.getHandle());
        handleCfm2Failure(manager, status, "deleteKey");
    }

    private static native int deleteKey(int sessionid, long keyHandle);

    /**
     * Persists a key, making it a token (token keys are saved in flash). This method does nothing if
     * the key is already persistent.
     * 
     * @param key - the key to persist
     * @throws CFM2Exception if the operation was unsuccessful
     */
    public static void persistKey(BriviraKey key) throws CFM2Exception {
        if (key == null)
            throw new IllegalArgumentException(MessageUtil.getError("INVALID_KEY_NULL"));

        // Returning early skips the session lookup for a key already marked persistent.
        if (key.isPersistent()) {
            return;
        }
        LoginManager manager = LoginManager.getInstanceWithLogin();
        int status = persistKey(manager.getSessionid(), key.getHandle());

        handleCfm2Failure(manager, status, "persistKey");
        // Reached only when handleCfm2Failure returned, so the flag is set only on status 0.
        key.setPersistent();
    }

    private static native int persistKey(int sessionid, long keyHandle);

    /**
     * 
     * Gets the default EC domain parameters for the specified curve ID.
     * 
     * @param curveId : The internal curve IDs defined in com.brivira.cfm2.Util, as returned by
     *        getECCurveCId. Currently supported curve IDs : P256, P384, Secp256k1
     * @return A com.brivira.cfm2.BriviraECKeyDomainParameters instance.
     * @throws CFM2Exception
     * 
     * @deprecated
     */
    @Deprecated
    public static BriviraECKeyDomainParameters getECKeyDomainParameters(int curveId)
            throws CFM2Exception {

        // getCurvePrimeBytes accepts only P256, Secp256k1 or P384 here. Any other value throws
        // IllegalArgumentException before the native call. P384 gets 48-byte field buffers and the
        // others 32.
        int fieldSize = Util.getCurvePrimeBytes(curveId);

        // The seed buffer is fixed at 20 bytes whatever the curve.
        byte[] seed = new byte[20];
        byte[] p = new byte[fieldSize];
        byte[] a = new byte[fieldSize];
        byte[] b = new byte[fieldSize];
        byte[] generatorX = new byte[fieldSize];
        byte[] generatorY = new byte[fieldSize];
        byte[] order = new byte[fieldSize];
        // A single-slot array, so the cofactor can be handed back through it.
        int[] cofactor = new int[1];

        int status = getECKeyDomainParameters(curveId, seed, p, a, b, generatorX, generatorY, order,
                cofactor);

        // null is passed as the manager because this call takes no session id.
        handleCfm2Failure(null, status, "getECKeyDomainParameters");

        return new BriviraECKeyDomainParameters(seed, p, generatorX, generatorY, a, b, order,
                cofactor[0]);
    }

    private static native int getECKeyDomainParameters(int curveId, byte[] seed, byte[] p, byte[] a,
            byte[] b, byte[] generatorX, byte[] generatorY, byte[] order, int[] cofactor);

    @Deprecated
    public static int findKeyCount() throws CFM2Exception {
        int sourceVernum = 0;
        int sourceHandle = 0;
        int keyClass = OBJ_CLASS_ANY;
        int keyType = KEY_TYPE_ANY;
        byte[] label = null;
        byte[] id = null;
        byte[] application = null;
        long[] keyHandles = null;
        byte location = STORAGE_LOCATION_ANY;
        int[] count = new int[1];
        LoginManager manager = LoginManager.getInstanceWithLogin();

        int status = Util.searchKeyStore(manager.getSessionid(), sourceHandle, sourceVernum,
                keyClass, keyType, location, label, id, application, keyHandles, count);

        // With keyHandles null, the total is read from count[0]. Short-buffer statuses pass
        // silently through handleCfm2ShortBuffer, so only other non-zero statuses throw.
        if (status != 0)
            handleCfm2ShortBuffer(manager, status, "searchKeyStore");

        return count[0];
    }


    @Deprecated
    public static int findAllLabels(Vector<String> labelList) throws CFM2Exception {
        int sourceVernum = 0;
        int sourceHandle = 0;
        int keyClass = OBJ_CLASS_ANY;
        int keyType = KEY_TYPE_ANY;
        byte[] label = null;
        byte[] id = null;
        byte[] application = null;
        long[] keyHandles = null;
        byte location = STORAGE_LOCATION_ANY;
        int[] count = new int[1];

        int totalObjs = findKeyCount();

        // Check against zero first as nothing has to be done.
        if (totalObjs == 0) {
            return 0;
        }

        // For 2500 objects the loop runs three times, with batches of 1100, 1100 and 300, and
        // stops when foundObjs reaches 2500.
        int foundObjs = 0;
        int stat = 0;
        // Sized to the per-call cap so a full batch of 1100 handles fits.
        keyHandles = new long[MAX_SEARCH_OBJECTS];
        LoginManager manager = LoginManager.getInstanceWithLogin();


        // call search multiple times if there are more than 1100 objects.
        while (foundObjs < totalObjs) {

            // count[0] is the capacity of keyHandles going in and the number of handles used by
            // the loop below coming out. It must therefore be reset to MAX_SEARCH_OBJECTS before
            // every call.
            count[0] = MAX_SEARCH_OBJECTS;
            stat = Util.searchKeyStore(manager.getSessionid(), sourceHandle, sourceVernum,
                    keyClass, keyType, location, label, id, application, keyHandles, count);
            handleCfm2ShortBuffer(manager, stat, "searchKeyStore");

            // A batch of zero ends the method with 0, even if earlier batches already added labels
            // to labelList. Without this return foundObjs would not advance and the loop would
            // never end.
            if (count[0] == 0) {
                return 0;
            }
            foundObjs += count[0];
            // Carries the running total into the next searchKeyStore call.
            sourceVernum = foundObjs;

            for (int i = 0; i < count[0]; i++) {
                try {
                    byte[] attributes_array = getKeyAttributes(keyHandles[i]);

                    BriviraKeyAttributes attributes = new BriviraKeyAttributes(attributes_array);
                    labelList.add(attributes.getLabel());
                } catch (CFM2Exception e) {
                    // if the key is missing, search is deleting it along with
                    // getKeyAttributes
                    if (Util.RET_INVALID_OBJ_HANDLE != e.getStatus()) {
                        // Any status other than RET_INVALID_OBJ_HANDLE aborts the whole listing.
                        // Labels added so far stay in labelList.
                        throw e;
                    }
                }
            }
        }

        // stat is the status of the last search. It can be a short-buffer code, since
        // handleCfm2ShortBuffer lets those through.
        return stat;
    }

    @Deprecated
    protected static native int findKey(int sessionid, String label, long[] keyHandle);

    /**
     * @deprecated This method should not be necessary - the public API should be working with Key
     *             classes instead of raw              handles
     */
    @Deprecated
    protected static native int searchKeyStore(int sessionid, int sourceVernum, int sourceHandle,
            int keyClass, int keyType, byte location, byte[] label, byte[] id, byte[] application,
            long[] keyHandles, int[] count);

    /**
     * Obtains the key's attributes
     */
    public static byte[] getKeyAttributes(long keyHandle) throws CFM2Exception {
        // A fixed 8192-byte buffer; length[0] passes that capacity in.
        int[] length = new int[] {8192}; // length of max number of attributes allowed-we use it as
                                         // in API
        byte[] attributes = new byte[length[0]];
        LoginManager manager = LoginManager.getInstanceWithLogin();

        int status =
                Util.getKeyAttributes(manager.getSessionid(), keyHandle, attributes, length);
        handleCfm2Failure(manager, status, "getKeyAttributes for values");

        return attributes;
    }

    /**
     * @deprecated This method should not be necessary - the public API should be working with Key
     *             classes instead of raw              handles
     */
    @Deprecated
    public static native int getKeyAttributes(int sessionid, long keyHandle, byte[] attributes,
            int[] length);

    /**
     * Generate a random array of bytes using the HSM's provisions for generating randomness
     * @deprecated
     * @param reseed Supposedly this triggers a reseed. If false, the data are returned as-is.
     * 			Apparently no difference is seen in performance between this value being true/false.
     * 			Unknown
     * @param data A buffer, in which the random data will be returned. The buffer is filled 
     * 			 with as many bytes of random data as requested by the length of the array you pass
     */
    @Deprecated
    public static void secureRandom(boolean reseed, byte[] data) throws CFM2Exception {
        LoginManager manager = LoginManager.getInstanceWithLogin();
        // The length of data sets how many random bytes are requested.
        int status = secureRandom(manager.getSessionid(), reseed, data);
        handleCfm2Failure(manager, status, "secureRandom");
    }

    private static native int secureRandom(int sessionid, boolean reseed, byte[] data);

    /**
     * @deprecated
     */
    @Deprecated
    public static byte[] exportKey(BriviraKey key)
            throws BadPaddingException, CFM2Exception
    {
        // Public keys go through exportPublicKey. Every other key, including private and secret
        // keys, goes through exportKey.
        if ((key instanceof BriviraRSAPublicKey) || (key instanceof BriviraECPublicKey)) {
            return exportPublicKey(key.getHandle());
        }

        return exportKey(key.getHandle());
    }

    /**
     * @deprecated
     */
    @Deprecated
    public static byte[] exportPublicKey(long keyHandle)
            throws CFM2Exception, BadPaddingException
    {
        int[] length = new int[1];
        LoginManager manager = LoginManager.getInstanceWithLogin();
        // initial call to get the size
        int status = exportPublicKey(manager.getSessionid(), keyHandle, null, length);
        // A short-buffer status from the sizing call passes here. length[0] then sets the size of
        // pubkey_store.
        handleCfm2ShortBuffer(manager, status, "exportPublicKey for size");
        byte[] pubkey_store = new byte[length[0]];

        status = exportPublicKey(manager.getSessionid(), keyHandle, pubkey_store, length);

        // The second call goes through handleCfm2Failure, so a short-buffer status now throws
        // instead of passing.
        handleCfm2Failure(manager, status, "exportPublicKey for key");
        return pubkey_store;
    }

    private static native int exportPublicKey(int sessionid, long keyHandle, byte[] pubkey_store,
            int[] length);

    /**
     * @deprecated
     */
    @Deprecated
    public static byte[] exportKey(long keyHandle) throws CFM2Exception, BadPaddingException {
        int[] length = new int[1];
        LoginManager manager = LoginManager.getInstanceWithLogin();
        // initial call to get the size
        int status = exportKey(manager.getSessionid(), keyHandle, null, length);
        // The sizing call may end with a short-buffer status, which passes. length[0] then sets
        // the size of keydata.
        handleCfm2ShortBuffer(manager, status, "exportKey for size");

        byte[] keydata = new byte[length[0]];
        status = exportKey(manager.getSessionid(), keyHandle, keydata, length);
        handleCfm2Failure(manager, status, "exportKey for key");

        // Cut to length[0] as left by the second call, which may be smaller than the size used to
        // allocate keydata.
        return Arrays.copyOf(keydata, length[0]);
    }

    private static native int exportKey(int sessionid, long keyHandle, byte[] keydata, int[] length);

    /**
     * Gets the private key components from an exported key blob.
     * 
     * @param keyBlob The exported key blob
     * @param length In/out length array passed on to the native call
     * @return A byte array containing the private key components
     * @throws CFM2Exception
     */
    @Deprecated
    public static byte[] getRSAPrivateKeyComponents(byte[] keyBlob, int[] length)
            throws CFM2Exception {

        // First check for the resulting buffer size
        byte[] data = new byte[1];
        int[] dataLength = new int[1];
        // data has one byte so this call can report the needed size in dataLength[0]. Its
        // short-buffer status passes, and the second call gets a buffer of exactly that size. Both
        // calls pass null as the manager because neither takes a session id.
        int status = getRSAPrivateKeyComponents(keyBlob, data, dataLength, length);
        handleCfm2ShortBuffer(null, status, "getRSAPrivateKeyComponents for size");

        data = new byte[dataLength[0]];
        status = getRSAPrivateKeyComponents(keyBlob, data, dataLength, length);

        handleCfm2Failure(null, status, "getRSAPrivateKeyComponents for data");
        return data;

    }

    private static native int getRSAPrivateKeyComponents(byte[] keyBlob, byte[] data,
            int[] dataLength, int[] length);

    /**
     * Generates an RSAPublicKeySpec instance from an X509EncodedKeySpec. This seems more convenient
     * than having to do the parsing every time. This method assumes that the data are in 'the right
     * format' (i.e., an RSA public key, nicely wrapped as we get it by default) to get the
     * high-order values.
     * 
     * @param spec The X509EncodedKeySpec instance
     * @return An RSAPublicKeySpec instance; a RuntimeException is thrown if the data cannot be
     *         parsed (which probably means the key format is incompatible).
     * 
     * @deprecated
     */
    @Deprecated
    public static RSAPublicKeySpec convertX509ToRSAPublicKeySpec(X509EncodedKeySpec spec) {
        ByteBuffer keyBytes = ByteBuffer.wrap(spec.getEncoded());
        Parser parser = new Parser();
        try {
            SequenceTag structure =
                    (SequenceTag) parser.parse(keyBytes, keyBytes.capacity());

            // Follows the SubjectPublicKeyInfo layout. Element 1 is the BIT STRING, whose first
            // element is the sequence of modulus and exponent. The algorithm identifier in element
            // 0 is not inspected, so a non-RSA key fails only through a cast or index error below.
            BitstringTag subjectPublicKey = (BitstringTag) structure.elementAt(1);
            SequenceTag rsaPublicKey = (SequenceTag) subjectPublicKey.elementAt(0);

            IntegerTag modulus = (IntegerTag) rsaPublicKey.elementAt(0);
            IntegerTag exponent = (IntegerTag) rsaPublicKey.elementAt(1);
            return new RSAPublicKeySpec(modulus.getValue(), exponent.getValue());
        } catch (Throwable t) {
            // Every failure is reported as an unchecked RuntimeException with the cause attached.
            // This includes ClassCastException and index errors from an unexpected layout.
            throw new RuntimeException("BUG: Error parsing X509 data", t);
        }
    }

    /**
     * Generates an ECPublicKeySpec instance from an X509EncodedKeySpec. This seems more convenient
     * than having to do the parsing every time. This method assumes that the data are in 'the right
     * format' (i.e., an EC public key, nicely wrapped as we get it by default) to get the
     * high-order values.
     * 
     * @param spec The X509EncodedKeySpec instance
     * @return An ECPublicKeySpec instance; a RuntimeException is thrown if the data cannot be
     *         parsed (which probably means the key format is incompatible).
     */
    @Deprecated
    public static ECPublicKeySpec convertX509ToECPublicKeySpec(X509EncodedKeySpec spec) {
        ByteBuffer keyBytes = ByteBuffer.wrap(spec.getEncoded());
        Parser parser = new Parser();
        try {
            SequenceTag structure =
                    (SequenceTag) parser.parse(keyBytes, keyBytes.capacity());
            // Element 0 of the outer sequence is the algorithm identifier. Its second element is
            // read as the curve OID and handed to BriviraECKey.getParams.
            SequenceTag algorithm = (SequenceTag) structure.elementAt(0);
            ObjectidTag curveID = (ObjectidTag) algorithm.elementAt(1);
            BitstringTag pData = (BitstringTag) structure.elementAt(1);
            byte[] keyData = pData.getContents();
            // The key data is just concatenation of the encoding of the point
            int bytes = (keyData.length - 2) / 2;
            // Sign 1 keeps the coordinate non-negative even when its top byte is 0x80 or above.
            BigInteger pX = new BigInteger(1, Arrays.copyOfRange(keyData, 2, 2 + bytes));
            BigInteger pY = new BigInteger(1, Arrays.copyOfRange(keyData, 2 + bytes, keyData.length));
            return new ECPublicKeySpec(new ECPoint(pX, pY),
                    BriviraECKey.getParams(curveID.getId()));
        } catch (Throwable t) {
            throw new RuntimeException("BUG: Error parsing X509 data", t);
        }
    }

    private static String biToHex(BigInteger bi, int size) {
        byte[] rawVal = SizeUtil.bigIntToRawBytes(bi, size);
        StringBuilder sb = new StringBuilder();
        for (byte b : rawVal) {
            // %02x prints a negative byte as its unsigned value, so (byte) 0xAB appears as "ab".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Checks to see if a point lies on the specified curve
     */
    @Deprecated
    public static boolean isPointOnCurve(int curveID, ECPoint point) {
        // curveID is an EC_CURVE_ID_* value. It is translated only to size the coordinates; the
        // untranslated value goes to the native check. An unsupported curve throws
        // IllegalArgumentException from getCurvePrimeBytes.
        int curveCId = Util.getECCurveCId(curveID);
        int size = Util.getCurvePrimeBytes(curveCId);
        // Coordinates are rendered at a fixed width, so for a 32-byte curve each becomes 64 hex
        // characters.
        String px = biToHex(point.getAffineX(), size);
        String py = biToHex(point.getAffineY(), size);
        return isPointOnCurve(curveID, px, py);
    }

    private static native boolean isPointOnCurve(int nidCode, String px, String py);

    private static native int wrapKey(int sessionId, long wrappingKeyHandle, long keyHandle,
            byte[] keyBlob, int[] keyBlobLen);

    /**
     * This method is to wrap a private key under a Symmetric key.
     * 
     * @param wrappingKey
     * @param key
     * @return wrapped key.
     * @throws InvalidKeyException , CFM2Exception
     */
    public static byte[] wrapKey(BriviraKey wrappingKey, Key key)
            throws InvalidKeyException, CFM2Exception {
        if (wrappingKey == null)
            throw new InvalidKeyException(MessageUtil.getError("INVALID_KEY_NULL"));
        if (!wrappingKey.getAlgorithm().equalsIgnoreCase("aes")) {
            throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_ALGO"));
        }
        if (key == null)
            throw new InvalidKeyException(MessageUtil.getError("INVALID_KEY_NULL"));

        // Determining right algorithm.
        if (!key.getAlgorithm().equalsIgnoreCase("rsa")
                && !key.getAlgorithm().equalsIgnoreCase("ec")
                && !key.getAlgorithm().equalsIgnoreCase("aes")
                && !key.getAlgorithm().equalsIgnoreCase("desede")) {
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_ALGORITHM"));
        }

        // Public keys are refused before the software branch, so neither path wraps one.
        if (key instanceof PublicKey)
            throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_TYPE"));

        // Check if the keys are stored in the HSM // this branch means key did NOT come from the
        // hsm
        if (!(key instanceof BriviraKey)) {
            // Keys that are not BriviraKey instances are wrapped from their encoded bytes. A null
            // encoding means the material cannot be read, which is reported as
            // KEY_NOT_EXTRACTABLE.
            byte[] keyBytes = key.getEncoded();
            if (keyBytes == null) {
                throw new InvalidKeyException("KEY_NOT_EXTRACTABLE");
            }
            try {
                return Cryptography.aesWrap(wrappingKey, keyBytes);
            } catch (CFM2Exception e) {
                // Rethrown so callers on this path see only InvalidKeyException.
                throw new InvalidKeyException(e);
            }
        }

        // The token check applies only to the HSM path. Keys wrapped in software above never reach
        // it.
        if (!wrappingKey.isPersistent())
            throw new InvalidKeyException(MessageUtil.getError("WRAPPING_KEY_NOT_A_TOKEN_KEY"));
        int[] keyBlobLen = new int[1];
        LoginManager manager = LoginManager.getInstanceWithLogin();

        // The output starts with room for 4096 bytes. The returned blob is trimmed to
        // keyBlobLen[0] as updated by the call.
        keyBlobLen[0] = 4096;
        byte[] keyBlob = new byte[keyBlobLen[0]];

        handleCfm2Failure(manager,
                wrapKey(manager.getSessionid(), wrappingKey.getHandle(), ((BriviraKey) key).getHandle(),
                        keyBlob, keyBlobLen),
                "wrapkey");

        return Arrays.copyOf(keyBlob, keyBlobLen[0]);
    }

    private static native int unwrapKey(int sessionId, int keyType, byte[] keyBlob, String label,
            boolean persistant, boolean extractable, long[] keyHandle, long unwrapKeyHandle);


    /**
     * This method does de-wrapping of key from HSM with persistance, extractable and label as
     * Parameters.
     * 
     * @param wrappingKey
     * @return key
     * @throws InvalidKeyException , CFM2Exception
     */
    public static Key unwrapKey(BriviraKey wrappingKey, byte[] encodedKey, String algo,
            int objectClass, BriviraKeyGenAlgorithmParameterSpec spec)
            throws InvalidKeyException, NoSuchAlgorithmException, CFM2Exception {
        BriviraKey key = null;
        if (wrappingKey == null)
            throw new InvalidKeyException(MessageUtil.getError("INVALID_KEY_NULL"));
        if (!wrappingKey.getAlgorithm().equalsIgnoreCase("aes")) {
            throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_ALGO"));
        }

        if (objectClass != Util.OBJ_CLASS_PUBLIC_KEY && objectClass != Util.OBJ_CLASS_PRIVATE_KEY) {
            throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_TYPE"));
        }

        // A null algo is rejected here, before any equalsIgnoreCase call on it below.
        if (algo == null || !(algo.equalsIgnoreCase("rsa") || algo.equalsIgnoreCase("aes")
                || algo.equalsIgnoreCase("ec") || algo.equalsIgnoreCase("desede")))
            throw new NoSuchAlgorithmException(MessageUtil.getError("UNSUPPORTED_ALGORITHM"));


        // Each object class is tied to fixed algorithms: OBJ_CLASS_PUBLIC_KEY only with RSA or EC,
        // and OBJ_CLASS_PRIVATE_KEY only with AES or DESede. For example, "aes" with
        // OBJ_CLASS_PUBLIC_KEY is rejected.
        if (objectClass == Util.OBJ_CLASS_PUBLIC_KEY && !algo.equalsIgnoreCase("rsa")
                && !algo.equalsIgnoreCase("ec")) {
            throw new NoSuchAlgorithmException(MessageUtil.getError("UNSUPPORTED_PRIVATE_KEY"));
        } else if (objectClass == Util.OBJ_CLASS_PRIVATE_KEY && !algo.equalsIgnoreCase("aes")
                && !algo.equalsIgnoreCase("desede")) {
            throw new NoSuchAlgorithmException(MessageUtil.getError("UNSUPPORTED_SECRET_KEY"));
        }

        // A null spec is replaced by a default instance. The label check below applies to that
        // instance too.
        if (spec == null)
            spec = new BriviraKeyGenAlgorithmParameterSpec();

        checkNotEmpty(spec.getLabel(), "key label");
        // Key id in long
        long[] wrapkeyHandle = new long[1];
        // After the checks above, only "desede" can reach the final else.
        int keyType = 0;
        if (algo.equalsIgnoreCase("rsa"))
            keyType = Util.KEY_TYPE_RSA;
        else if (algo.equalsIgnoreCase("ec"))
            keyType = Util.KEY_TYPE_EC;
        else if (algo.equalsIgnoreCase("aes"))
            keyType = Util.KEY_TYPE_AES;
        else
            keyType = Util.KEY_TYPE_DES3;


        LoginManager manager = LoginManager.getInstanceWithLogin();

        handleCfm2Failure(manager,
                unwrapKey(manager.getSessionid(), keyType, encodedKey, spec.getLabel(),
                        spec.isPersistant(), spec.isExtractable(), wrapkeyHandle,
                        wrappingKey.getHandle()),
                "Unwrapkey");

        byte[] attributes_array;

        // keyType selects the wrapper class. RSA and EC results are built as the private-key
        // classes.
        if (Util.KEY_TYPE_AES == keyType) {
            attributes_array = getKeyAttributes(wrapkeyHandle[0]);
            key = new BriviraAESKey(wrapkeyHandle[0], new BriviraKeyAttributes(attributes_array));
        } else if (Util.KEY_TYPE_DES3 == keyType) {
            attributes_array = getKeyAttributes(wrapkeyHandle[0]);
            key = new BriviraDES3Key(wrapkeyHandle[0], new BriviraKeyAttributes(attributes_array));
        } else if (Util.KEY_TYPE_RSA == keyType) {
            attributes_array = getKeyAttributes(wrapkeyHandle[0]);
            key = new BriviraRSAPrivateKey(wrapkeyHandle[0], new BriviraKeyAttributes(attributes_array));
        } else if (Util.KEY_TYPE_EC == keyType) {
            attributes_array = getKeyAttributes(wrapkeyHandle[0]);
            key = new BriviraECPrivateKey(wrapkeyHandle[0], new BriviraKeyAttributes(attributes_array));
        }

        return key;
    }

    // ************************** NEW WRAP KEY UNWRAP METHODS

    private static byte[] wrapKey2(BriviraKey wrappingKey, BriviraKey key, int wrapMech, int hashType,
            byte[] label) throws InvalidKeyException, CFM2Exception {
        if (wrappingKey == null)
            throw new InvalidKeyException(MessageUtil.getError("INVALID_KEY_NULL"));

        // The wrapping key must be a token key. This is checked before any session is fetched.
        if (!wrappingKey.isPersistent())
            throw new InvalidKeyException(MessageUtil.getError("WRAPPING_KEY_NOT_A_TOKEN_KEY"));

        int[] keyBlobLen = new int[1];
        LoginManager manager = LoginManager.getInstanceWithLogin();

        // Same fixed 4096-byte start as wrapKey. The result is trimmed to keyBlobLen[0].
        keyBlobLen[0] = 4096;
        byte[] keyBlob = new byte[keyBlobLen[0]];

        handleCfm2Failure(manager,
                wrapKey2(manager.getSessionid(), wrappingKey.getHandle(), key.getHandle(), keyBlob,
                        keyBlobLen, wrapMech, label, hashType),
                "Util.wrapKey2");

        return Arrays.copyOf(keyBlob, keyBlobLen[0]);
    }


    /**
     * This method is to wrap a key under a RSA Public key.
     * @param wrapMech - CRYPTO_MECH_RSA_OAEP_KEY_WRAP / CRYPTO_MECH_RSA_AES_KEY_WRAP
     * @param hashType - SHA1 / SHA224 / SHA256 / SHA384 / SHA512
     * @param label - OAEP label
     */
    private static native int wrapKey2(int sessionId, long wrappingKeyHandle, long keyHandle, byte[] keyBlob, int[] keyBlobLen, int wrapMech, byte[] label, int hashType);

    private static BriviraKey unwrapKey2(BriviraKey wrappingKey, byte[] keyBlob, String algo,
            int objectClass, BriviraKeyGenAlgorithmParameterSpec spec, int unwrapMech, int hashType,
            byte[] label) throws InvalidKeyException, NoSuchAlgorithmException, CFM2Exception {
        BriviraKey key = null;
        if (wrappingKey == null)
            throw new InvalidKeyException(MessageUtil.getError("INVALID_KEY_NULL"));

        if (keyBlob == null)
            throw new InvalidKeyException(MessageUtil.getError("WRAPPED_KEY_BYTES_NULL"));

        // Unlike unwrapKey, a spec created here is marked extractable.
        if (spec == null) {
            spec = new BriviraKeyGenAlgorithmParameterSpec();
            spec.setExtractable(true);
        }

        checkNotEmpty(spec.getLabel(), "key label");
        // Key id in long
        long[] wrapkeyHandle = new long[1];
        int keyType;
        // Algorithm and object class are checked together. Any other pairing, including an unknown
        // algo, throws NoSuchAlgorithmException naming that algo.
        if (algo.equalsIgnoreCase("rsa") && objectClass == Util.OBJ_CLASS_PUBLIC_KEY) {
            keyType = Util.KEY_TYPE_RSA;
        } else if (algo.equalsIgnoreCase("ec") && objectClass == Util.OBJ_CLASS_PUBLIC_KEY) {
            keyType = Util.KEY_TYPE_EC;
        } else if (algo.equalsIgnoreCase("aes") && objectClass == Util.OBJ_CLASS_PRIVATE_KEY) {
            keyType = Util.KEY_TYPE_AES;
        } else if (algo.equalsIgnoreCase("desede") && objectClass == Util.OBJ_CLASS_PRIVATE_KEY) {
            keyType = Util.KEY_TYPE_DES3;
        } else {
            throw new NoSuchAlgorithmException(
                    MessageUtil.getError("INVALID_WRAPPED_KEY_TYPE", algo));
        }

        LoginManager manager = LoginManager.getInstanceWithLogin();

        handleCfm2Failure(manager,
                unwrapKey2(manager.getSessionid(), keyType, keyBlob, spec.getLabel(),
                        spec.isPersistant(), spec.isExtractable(), wrapkeyHandle,
                        wrappingKey.getHandle(), unwrapMech, label, hashType),
                "Unwrapkey2");

        byte[] attributes_array;

        if (Util.KEY_TYPE_AES == keyType) {
            attributes_array = getKeyAttributes(wrapkeyHandle[0]);
            key = new BriviraAESKey(wrapkeyHandle[0], new BriviraKeyAttributes(attributes_array));
        } else if (Util.KEY_TYPE_DES3 == keyType) {
            attributes_array = getKeyAttributes(wrapkeyHandle[0]);
            key = new BriviraDES3Key(wrapkeyHandle[0], new BriviraKeyAttributes(attributes_array));
        } else if (Util.KEY_TYPE_RSA == keyType) {
            attributes_array = getKeyAttributes(wrapkeyHandle[0]);
            key = new BriviraRSAPrivateKey(wrapkeyHandle[0], new BriviraKeyAttributes(attributes_array));
        } else if (Util.KEY_TYPE_EC == keyType) {
            attributes_array = getKeyAttributes(wrapkeyHandle[0]);
            key = new BriviraECPrivateKey(wrapkeyHandle[0], new BriviraKeyAttributes(attributes_array));
        }

        return key;
    }

    private static native int unwrapKey2(int sessionId, int keyType, byte[] keyBlob, String label,
            boolean isPersistent, boolean isExtractable, long[] keyHandle, long unwrapKeyHandle,
            int unwrapMech, byte[] oaepLabel, int hashType);

    /**
     * This method is to wrap a secret key under a RSA Public key.
     * 
     * @param wrappingKey - RSA public key that will wrap the key
     * @param key - Secret key that need to be wrapped.
     * @param padding - OAEP padding ( SHA1/SHA224/SHA256/SHA384/SHA512 ), or "OAEPPadding".
     * @return wrapped key.
     * @throws InvalidKeyException and CFM2Exception.
     * 
     * @deprecated
     */
    @Deprecated
    public static byte[] rsaWrapKey(BriviraRSAPublicKey wrappingKey, BriviraKey key, String padding)
            throws InvalidKeyException, CFM2Exception {

        // Both asymmetric key types are refused, so only secret keys are wrapped with plain OAEP.
        if ((key instanceof PublicKey) || (key instanceof PrivateKey))
            throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_TYPE_2"));
        int wrapMech = Util.CRYPTO_MECH_RSA_OAEP_KEY_WRAP;
        int hashType = 0;
        if (padding == null) {
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
        }

        // "OAEPPadding" with no digest named is treated as SHA-1. Matching ignores case, so
        // "oaeppadding" is accepted too.
        if (padding.equalsIgnoreCase("OAEPWithSHA-1ANDMGF1Padding")
                || padding.equalsIgnoreCase("OAEPPadding")) {
            hashType = Util.SHA1_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-224ANDMGF1Padding")) {
            hashType = Util.SHA224_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-256ANDMGF1Padding")) {
            hashType = Util.SHA256_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-384ANDMGF1Padding")) {
            hashType = Util.SHA384_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-512ANDMGF1Padding")) {
            hashType = Util.SHA512_TYPE;
        } else {
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
        }

        // No OAEP label is passed.
        return wrapKey2(wrappingKey, key, wrapMech, hashType, null);
    }

    /**
     * This method is to unwrap a secret key which is wrapped by RSA Public key.
     * 
     * @param wrappingKey - RSA Private key
     * @param keyBlob - Wrapped key
     * @param algo - "AES"/"DESede"
     * @param objectClass - Should be OBJ_CLASS_PRIVATE_KEY
     * @param spec - key generation parameters (label, persistence, extractability)
     * @param padding - padding used while wrapping.
     * @return Key - unwrapped key.
     * @throws InvalidKeyException , NoSuchAlgorithmException and CFM2Exception
     * 
     * @deprecated
     */
    @Deprecated
    public static BriviraKey rsaUnwrapKey(BriviraRSAPrivateKey wrappingKey, byte[] keyBlob,
            String algo, int objectClass, BriviraKeyGenAlgorithmParameterSpec spec, String padding)
            throws InvalidKeyException, NoSuchAlgorithmException, CFM2Exception {

        // Only AES and DESede results are allowed here. unwrapKey2 additionally requires
        // OBJ_CLASS_PRIVATE_KEY for both.
        if (!algo.equalsIgnoreCase("aes") && !algo.equalsIgnoreCase("desede"))
            throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_TYPE_2"));

        int unwrapMech = Util.CRYPTO_MECH_RSA_OAEP_KEY_WRAP;

        int hashType = 0;
        if (padding == null) {
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
        }

        if (padding.equalsIgnoreCase("OAEPWithSHA-1ANDMGF1Padding")
                || padding.equalsIgnoreCase("OAEPPadding")) {
            hashType = Util.SHA1_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-224ANDMGF1Padding")) {
            hashType = Util.SHA224_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-256ANDMGF1Padding")) {
            hashType = Util.SHA256_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-384ANDMGF1Padding")) {
            hashType = Util.SHA384_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-512ANDMGF1Padding")) {
            hashType = Util.SHA512_TYPE;
        } else {
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
        }

        return unwrapKey2(wrappingKey, keyBlob, algo, objectClass, spec, unwrapMech, hashType,
                null);
    }

    /**
     * This method is used to wrap a private key under RSA public key using AES_KEY_WRAP mechanism.
     * 
     * @param wrappingKey - RSA public key
     * @param key - key to be wrapped
     * @param padding - string - OAEP padding ( SHA1/SHA224/SHA256/SHA384/SHA512 )
     * @return wrapped key blob
     * @throws InvalidKeyException
     * @throws CFM2Exception
     * 
     * @deprecated
     */
    @Deprecated
    public static byte[] rsaAesWrapKey(BriviraRSAPublicKey wrappingKey, BriviraKey key,
            String padding) throws InvalidKeyException, CFM2Exception {

        // Only public keys are refused, so private keys as well as secret keys can go through the
        // AES key wrap mechanism.
        if (key instanceof PublicKey)
            throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_TYPE_3"));

        int wrapMech = Util.CRYPTO_MECH_RSA_AES_KEY_WRAP;
        int hashType = 0;
        if (padding == null) {
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
        }

        if (padding.equalsIgnoreCase("OAEPWithSHA-1ANDMGF1Padding")
                || padding.equalsIgnoreCase("OAEPPadding")) {
            hashType = Util.SHA1_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-224ANDMGF1Padding")) {
            hashType = Util.SHA224_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-256ANDMGF1Padding")) {
            hashType = Util.SHA256_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-384ANDMGF1Padding")) {
            hashType = Util.SHA384_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-512ANDMGF1Padding")) {
            hashType = Util.SHA512_TYPE;
        } else {
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
        }

        return wrapKey2(wrappingKey, key, wrapMech, hashType, null);

    }

    /**
     * Use this method to unwrap a private key using AES wrap mechanism (AES-RSA auth wrap).
     * 
     * @param wrappingKey - RSA private key
     * @param keyBlob - wrapped key blob
     * @param algo - AES / DES3 / RSA / ECC
     * @param objectClass - Secret / Classical
     * @param spec - key generation parameters (label, persistence, extractability)
     * @param padding
     * @return unwrapped BriviraKey
     * @throws InvalidKeyException , NoSuchAlgorithmException and CFM2Exception
     * 
     * @deprecated
     */
    @Deprecated
    public static BriviraKey rsaAesUnwrapKey(BriviraRSAPrivateKey wrappingKey, byte[] keyBlob,
            String algo, int objectClass, BriviraKeyGenAlgorithmParameterSpec spec, String padding)
            throws InvalidKeyException, NoSuchAlgorithmException, CFM2Exception {

        // No algorithm check happens here. unwrapKey2 decides which algo and objectClass pairings
        // are accepted.
        int unwrapMech = Util.CRYPTO_MECH_RSA_AES_KEY_WRAP;

        int hashType = 0;
        if (padding == null) {
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
        }

        if (padding.equalsIgnoreCase("OAEPWithSHA-1ANDMGF1Padding")
                || padding.equalsIgnoreCase("OAEPPadding")) {
            hashType = Util.SHA1_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-224ANDMGF1Padding")) {
            hashType = Util.SHA224_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-256ANDMGF1Padding")) {
            hashType = Util.SHA256_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-384ANDMGF1Padding")) {
            hashType = Util.SHA384_TYPE;
        } else if (padding.equalsIgnoreCase("OAEPWithSHA-512ANDMGF1Padding")) {
            hashType = Util.SHA512_TYPE;
        } else {
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
        }

        return unwrapKey2(wrappingKey, keyBlob, algo, objectClass, spec, unwrapMech, hashType,
                null);
    }


    // ***********************Elliptic curve params methods*******************<

    static final byte[] EC_CURVE_PRIME256 =
            new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x03, 0x01, 0x07};
    static final byte[] EC_CURVE_PRIME384 =
            new byte[] {0x2b, (byte) 0x81, 0x04, 0x00, 0x22};
    static final byte[] EC_CURVE_K256 = new byte[] {0x2b, (byte) 0x81, 0x04, 0x00, 0x0a};

    /**
     * Returns the OID bytes of the EC Curve Prime 256
     * 
     * @return The byte array representing the OID of the EC Curve Prime 256 curve (secp256r1)
     * 
     * @deprecated
     * 
     */
    @Deprecated
    public static byte[] getEcCurvePrime256() {
        return EC_CURVE_PRIME256.clone();
    }

    /**
     * Returns the OID bytes of the EC Curve k256
     * 
     * @return The byte array representing the OID of the EC Curve k-256 (also known as secp256k1)
     * 
     * @deprecated
     * 
     */
    @Deprecated
    public static byte[] getEcCurveK256() {
        return EC_CURVE_K256.clone();
    }

    /**
     * Returns the OID bytes of the EC Curve Prime 384
     * 
     * @return The byte array representing the OID of the EC Curve Prime 384 curve (AKA secp384r1)
     * 
     * @deprecated
     * 
     */
    @Deprecated
    public static byte[] getEcCurvePrime384() {
        return EC_CURVE_PRIME384.clone();
    }

    /**
     * Get a byte count needed to represent a prime field valued element of a given EC Curve
     * 
     * @param curve_ct The brivira curve type as returned by getECCurveCId. The values must be one of
     *        Util.P256, Util.Secp256k1 or Util.P384.
     * @return The number of bytes needed to represent a prime found valued element of the curve.
     * 
     * @deprecated
     */
    @Deprecated
    public static int getCurvePrimeBytes(int curve_ct) {

        // Expects the internal ids returned by getECCurveCId, not the EC_CURVE_ID_* values. Any
        // other value, including P_INVALID, throws IllegalArgumentException.
        switch (curve_ct) {
            case P256:
            case Secp256k1:
                return 32;
            case P384:
                return 48;
            default:
                throw new IllegalArgumentException("BUG: Unknown curve id: " + curve_ct);
        }
    }

    /**
     * Curve ID not set or otherwise invalid
     * 
     * @deprecated
     */
    @Deprecated
    public static final int P_INVALID = -1;

    /**
     * SECG recommended elliptic curve over a 192-bit prime field
     * 
     * @deprecated
     */
    @Deprecated
    public static final int P192 = 0;

    /**
     * SECG recommended elliptic curve over a 224-bit prime field
     * 
     * @deprecated
     */
    @Deprecated
    public static final int P224 = 1;

    /**
     * aka NIST P-256
     * 
     * @deprecated
     */
    @Deprecated
    public static final int P256 = 2;

    /**
     * aka NIST P-384
     * 
     * @deprecated
     */
    @Deprecated
    public static final int P384 = 3;

    /**
     * aka NID_secp256k1
     * 
     * @deprecated
     */
    @Deprecated
    public static final int Secp256k1 = 5;

    /**
     * 
     * @deprecated
     */
    @Deprecated
    public static final int EC_CURVE_ID_X9_62_prime256v1 = 415;

    /**
     * 
     * @deprecated
     */
    @Deprecated
    public static final int EC_CURVE_ID_secp384r1 = 715;

    /**
     * 
     * @deprecated
     */
    @Deprecated
    public static final int EC_CURVE_ID_secp256k1 = 714;

    /**
     * Translate the curve Flags from public API to Internal API
     * 
     * @deprecated
     */
    @Deprecated
    public static int getECCurveCId(int curveId) {
        // Unknown ids map to P_INVALID (-1) rather than throwing. getCurvePrimeBytes then rejects
        // that value.
        switch (curveId) {
            case EC_CURVE_ID_X9_62_prime256v1:
                return P256;
            case EC_CURVE_ID_secp256k1:
                return Secp256k1;
            case EC_CURVE_ID_secp384r1:
                return P384;
            default:
                return P_INVALID;
        }
    }
}
