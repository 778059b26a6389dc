package com.brivira.cfm2;

import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraKeyAttributes;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;

import java.math.BigInteger;
import java.security.KeyPair;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generator class provides the algorithms to generate keys. The return values
 * include the key handle generated which can be used by the users in further
 * crypto operations.
 * 
 */
public class Generator {

	private static final Logger logger = LogManager.getLogger("Generator");
       
	/**
	 * Generate EC Key Pair based on the EC OID specified
	 * 
	 * @param oid
	 *            : OID of the key to be generated.
	 * @param label
	 *            : Label for the key
	 * @param groupname
	 *            : Group Name for the key
	 * @param extractable
	 *            : if the key needs to be extracted from hardware
	 * @param persistent
	 *            : if the key needs to be persisted
	 * @return instance of KeyPair(BriviraECPublicKey, BriviraECPrivateKey)
	 * 
	 * @throws CFM2Exception
	 *             : incase the native call fails.
	 */
	@Deprecated
	public static KeyPair generateECKeyPair(int oid, String label,
			String groupname, boolean extractable, boolean persistent)
			throws CFM2Exception {
		long[] private_handle = new long[1];
		long[] public_handle = new long[1];
		BriviraKeyAttributes private_attributes = null;
		BriviraKeyAttributes public_attributes = null;
		BriviraECPrivateKey privateKey = null;
		BriviraECPublicKey publicKey = null;
		LoginManager lm = LoginManager.getInstanceWithLogin();
		// The native call returns only a status, so the two handles come back through one-element
		// arrays.
		int status = generateECKeyPair(lm.getSessionid(), oid, label,
				groupname, extractable, persistent, public_handle,
				private_handle);
		// The status is checked before the handles are read, so attributes are never looked up
		// after a failing generate call.
		Util.handleCfm2Failure(lm, status, "generateECKeyPair");
		// Attributes are read back through Util.getKeyAttributes for each handle, private first
		// and then public, so these are two separate calls.
		private_attributes = new BriviraKeyAttributes(
				Util.getKeyAttributes(private_handle[0]));
		privateKey = new BriviraECPrivateKey(private_handle[0],
				private_attributes);
		public_attributes = new BriviraKeyAttributes(Util
				.getKeyAttributes(public_handle[0]));
		publicKey = new BriviraECPublicKey(public_handle[0], public_attributes);
		// KeyPair takes the public key first.
		return new KeyPair(publicKey, privateKey);
	}

	private native static int generateECKeyPair(int sessionid, int oid,
			String label, String groupname, boolean extractable,
			boolean persistent, long[] public_handle, long[] private_handle);

	/**
	 * Generates the RSA Key Pair
	 * 
	 * @param modulusLength
	 *            : the modulus size
	 * @param exp
	 *            : the public exponent
	 * @param label
	 *            : Label for the key
	 * @param groupname
	 *            : Group Name for the key
	 * @param extractable
	 *            : if the key needs to be extracted from hardware
	 * @param persistent
	 *            : if the key needs to be persisted
	 * @return instance of KeyPair(BriviraRSAPublicKey, BriviraRSAPrivateKey)
	 * @throws CFM2Exception
	 *             : incase the native call fails.
	 */
	@Deprecated
	public static KeyPair generateRSAKeyPair(int modulusLength, BigInteger exp,
			String label, String groupname, boolean extractable,
			boolean persistent) throws CFM2Exception {

		long[] private_handle = new long[1];
		long[] public_handle = new long[1];
		BriviraKeyAttributes private_attributes = null;
		BriviraKeyAttributes public_attributes = null;
		BriviraRSAPrivateKey privateKey = null;
		BriviraRSAPublicKey publicKey = null;
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = generateRSAKeyPair(lm.getSessionid(), modulusLength,
				exp.intValue(), label, groupname, extractable, persistent,
				public_handle, private_handle);
		Util.handleCfm2Failure(lm, status, "generateRSAKeyPair");
		
		private_attributes = new BriviraKeyAttributes(
				Util.getKeyAttributes(private_handle[0]));
		privateKey = new BriviraRSAPrivateKey(private_handle[0],
				private_attributes);
		public_attributes = new BriviraKeyAttributes(Util.getKeyAttributes(public_handle[0]));
		publicKey = new BriviraRSAPublicKey(public_handle[0], public_attributes);
		return new KeyPair(publicKey, privateKey);
	}

	private native static int generateRSAKeyPair(int sessionid,int modulusLength, int exp,
			String label, String groupname, boolean extractable,
			boolean persistent, long[] public_handle, long[] private_handle);

	/**
	 * Generates AES Key with the key size specified.
	 * @param keyLength : the size of the AES key to be generated
	 * @param groupname : Group name of the key
	 * @param extractable : if the key extraction from HSM is required
	 * @param persistent : If the key needs to be persisted
	 * @return BriviraAESKey object for the generated key
	 * @throws CFM2Exception : incase the native call fails.
	 */
	@Deprecated
	public static BriviraKey generateAESKey(int keyLength, String groupname, boolean extractable, boolean persistent)throws CFM2Exception {
		long[] handle = new long[1];
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = generateAESKey(lm.getSessionid(), keyLength, groupname, extractable, persistent, handle);
		Util.handleCfm2Failure(lm, status, "generateAESKey");
		// Unlike the pair generators, the key object is built from the arguments rather than from
		// attributes read back, and no label is passed.
		return new BriviraAESKey(keyLength, handle[0], groupname, extractable, persistent);
	}

	private native static int generateAESKey(int sessionid, int keyLength, String groupname, boolean extractable,boolean persistent, long[] handle);
	
	/**
	 * Generates DES Key (3DES).
	 * @param groupName : Group name of the key
	 * @param extractable : if the key extraction from HSM is required
	 * @param persistent : If the key needs to be persisted
	 * @return BriviraDES3Key object for the generated key
	 * @throws CFM2Exception : incase the native call fails.
	 */
	@Deprecated
	public static BriviraDES3Key generateDESKey(String groupName,boolean extractable, boolean persistent)
			throws CFM2Exception {
		long[] handle = new long[1];
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = generateDESKey(lm.getSessionid(),groupName, extractable, persistent, handle);
		Util.handleCfm2Failure(lm, status, "generate3DESKey");
		// The key object is built from the arguments, with no attribute lookup and no key length.
		return new BriviraDES3Key(handle[0],groupName, extractable,persistent);
	}

	private native static int generateDESKey(int sessionid, String groupName,boolean extractable, boolean persistent, long[] handle);

}
