package com.brivira.cfm2;

import com.brivira.asn1.BriviraParserException;
import com.brivira.asn1.Encoder;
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
import com.brivira.key.BriviraRSAKey;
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
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provide methods for importing a key.
 */
public class ImportKey 
{
	private final static Logger logger = LogManager.getLogger("ImportKey");

	/**
	 * This method attempts to import a key from the standard JCA encoded representation of a RSA, EC, DES3 or 
	 * AES key (see documentation for {@link java.security.Key#getEncoded getEncoded}). If the key has no
	 * encoding, is a Brivira key already, is not one of the supported key types or cannot be imported,
	 * an {@link java.security.InvalidKeyException InvalidKeyException} is thrown.
	 * @param key The {@link java.security.Key Key} object to import (with a valid encoding).
	 * @param spec An {@link com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec 
	 * BriviraKeyGenAlgorithmParameterSpec} object that contains the key label and other 
	 * key attributes (persistence, extractability). May be null for defaults.
	 * @return The matching instance of whatever class represents a key object in the JCA.
	 * @throws InvalidKeyException 
	 */
	public static Key importKey(Key key, BriviraKeyGenAlgorithmParameterSpec spec) throws InvalidKeyException 
	{
		Key k = null;
		
		if (key == null) 
		{
			throw new InvalidKeyException(MessageUtil.getError("INVALID_KEY_NULL"));
		}

		if (key.getEncoded() == null) 
		{
			throw new InvalidKeyException(MessageUtil.getError("IMPORT_KEY_NO_KEY_DATA"));
		}

		if (spec == null) 
		{
			spec = new BriviraKeyGenAlgorithmParameterSpec();
		}

		// Runs after a null spec has been replaced, so the default spec's label is the one
		// checked.
		Util.checkNotEmpty(spec.getLabel(), "key label");

		// A key that is already an HSM key object is refused before any type dispatch.
		if (key instanceof BriviraKey) 
		{
			throw new InvalidKeyException(MessageUtil.getError("KEY_IMPORT_BRIVIRA_KEY"));
		}

		try {
			// Names compare case-insensitively. Any other algorithm leaves k null, so the k ==
			// null check below reports it. An AES or DESede key that is not a SecretKey fails the
			// cast, and the catch below wraps that.
			if (key.getAlgorithm().equalsIgnoreCase("AES") || key.getAlgorithm().equalsIgnoreCase("DESEDE")) 
			{
				k = importSymmetricKey((SecretKey) key, spec);
			}
			else if (key.getAlgorithm().equalsIgnoreCase("RSA")) 
			{
				k = importRSAKey(key, spec);
			}
			else if (key.getAlgorithm().equalsIgnoreCase("EC")) 
			{
				k = importECKey(key, spec);
			}
		}
		catch (Exception e) 
		{
			// Every failure in the dispatch is rethrown as InvalidKeyException with the cause
			// attached. This includes HSM status errors and cast failures.
			throw new InvalidKeyException(MessageUtil.getError("IMPORT_KEY_FAILED"), e);
		}

		// Reached for an unsupported algorithm, or for an RSA or EC key that implements neither
		// the private nor the public interface.
		if (k == null) 
		{
			throw new InvalidKeyException(MessageUtil.getError("IMPORT_KEY_FAILED"));
		}

		return k;
	}

	private static SecretKey importSymmetricKey(SecretKey key, BriviraKeyGenAlgorithmParameterSpec spec) throws CFM2Exception, InvalidKeyException
	{
		SecretKey import_key = null;

		byte[] key_bytes = key.getEncoded();

		String algorithm = key.getAlgorithm();

		if (!algorithm.equalsIgnoreCase("AES") && !algorithm.equalsIgnoreCase("DESEDE")) 
		{
			throw new IllegalArgumentException(MessageUtil.getError("IMPORT_KEY_WRONG_ALGORITHM"));
		}

		int	key_type;

		// HSM key type: 31 for AES, 21 for DES3.
		if (algorithm.equalsIgnoreCase("AES")) 
		{
			key_type = Util.KEY_TYPE_AES;
		}
		else 
		{
			key_type = Util.KEY_TYPE_DES3;
		}

		try
		{
			// SecretKeySpec rejects key data it cannot hold.
			new SecretKeySpec(key_bytes, 0, key_bytes.length, algorithm);
		} 
		catch(Exception e) 
		{
			logger.catching(e);		// Useful during debugging.
			// Convert it to an InvalidKeyException to make it clear what went wrong.
			throw new InvalidKeyException(MessageUtil.getError("KEY_IMPORT_INVALID_KEY_DATA", algorithm, e.getMessage()));
		}

		long[] handle = new long[1];

		LoginManager hsm = LoginManager.getInstanceWithLogin();

		int status = importSymmetricKey(hsm.getSessionid(), key_type, key_bytes, spec.getLabel(), spec.isPersistant(), spec.isExtractable(), handle);

		// Must run before getKeyAttributes, because handle[0] is only meaningful once the status
		// has been accepted.
		Util.handleCfm2Failure(hsm, status, "importSymmetricKey");

		byte[] attrs = Util.getKeyAttributes(handle[0]);

		// The wrapper class follows key_type, so it has to stay in step with the 31/21 mapping
		// above.
		if (key_type == Util.KEY_TYPE_AES) 
		{
			import_key = new BriviraAESKey(handle[0], new BriviraKeyAttributes(attrs));
		}
		else 
		{
			// must be the DES3 key type.
			import_key = new BriviraDES3Key(handle[0], new BriviraKeyAttributes(attrs));
		}

		return import_key;
	}

	private static native int importSymmetricKey(int sessionId, int keyType, byte[] key, String label, 
			boolean persistent, boolean extractable,  long[] handle);

	private static BriviraRSAKey importRSAKey(Key key, BriviraKeyGenAlgorithmParameterSpec spec) throws CFM2Exception, InvalidKeyException
	{
		BriviraRSAKey k = null;

		// The private interface is tested first. A key implementing neither interface returns
		// null.
		if (key instanceof RSAPrivateKey) 
		{
			k = (BriviraRSAKey)importRSAPrivateKey((RSAPrivateKey)key, spec);
		}
		else if (key instanceof RSAPublicKey) 
		{
			k = (BriviraRSAKey)importRSAPublicKey((RSAPublicKey)key, spec);
		}

		return k;
	}

	private static BriviraECKey importECKey(Key key, BriviraKeyGenAlgorithmParameterSpec spec) throws CFM2Exception, InvalidKeyException
	{
		BriviraECKey k = null;

		if (key instanceof ECPrivateKey) 
		{
			k = (BriviraECKey)importECPrivateKey((ECPrivateKey)key, spec);
		}
		else if (key instanceof ECPublicKey) 
		{
			k = (BriviraECKey)importECPublicKey((ECPublicKey)key, spec);
		}

		return k;
	}

	/**
	 * Import a RSA private key in either {@link java.security.spec.RSAPrivateCrtKeySpec RSAPrivateCrtKeySpec} format, or
	 * {@link java.security.spec.PKCS8EncodedKeySpec PKCS8EncodedKeySpec} format.
	 * 
	 * @param key_spec The key specification to be imported
	 * @return Valid RSAPrivateKey key object
	 * @throws CFM2Exception 
	 * @deprecated
	 * This method will be hidden in later releases. See documentation for 
	 * {@link #importKey(Key key, BriviraKeyGenAlgorithmParameterSpec spec) importKey} for details.
	 */
	@Deprecated
	public static PrivateKey importRSAPrivateKey(KeySpec key_spec) throws CFM2Exception 
	{ 
		byte[] priv_key = null; 
		int	public_exponent = 0;
		int key_size = 0;
		// A spec of any other type reaches the native call with null key data, zero key size and
		// zero exponent.
		if (key_spec instanceof RSAPrivateCrtKeySpec) 
		{
			RSAPrivateCrtKeySpec  s = (RSAPrivateCrtKeySpec)key_spec;

			key_size = SizeUtil.roundup(s.getModulus().bitLength(), 8);
			byte[] modulus = Encoder.encodeBigInteger(s.getModulus());
			byte[] public_ex = Encoder.encodeBigInteger(s.getPublicExponent());
			byte[] private_ex = Encoder.encodeBigInteger(s.getPrivateExponent());
			byte[] prime_p = Encoder.encodeBigInteger(s.getPrimeP());
			byte[] prime_q = Encoder.encodeBigInteger(s.getPrimeQ());
			byte[] prime_ex_p = Encoder.encodeBigInteger(s.getPrimeExponentP());
			byte[] prime_ex_q = Encoder.encodeBigInteger(s.getPrimeExponentQ());
			byte[] crt_coef = Encoder.encodeBigInteger(s.getCrtCoefficient());
			// Outer layout is version 0, then an AlgorithmIdentifier of the RSA OID with NULL
			// parameters, then an OCTET STRING. Inside, the fields run version 0, n, e, d, p, q,
			// dP, dQ, qInv, and that order must not change.
			priv_key = Encoder.encodeSequence(
					Encoder.encodeBigInteger(new BigInteger("0")), 
					Encoder.encodeSequence(
							Encoder.encodeOid(BriviraRSAKey.getRsaOid()),
							Encoder.encodeNull()),
					Encoder.encodeOctectString( 
							Encoder.encodeBigInteger(new BigInteger("0")), 
							modulus, public_ex, private_ex, prime_p, prime_q, prime_ex_p, prime_ex_q, crt_coef) );
			// BigInteger.intValue keeps only the low 32 bits, so 65537 passes unchanged but a
			// wider exponent does not.
			public_exponent = s.getPublicExponent().intValue();
			MessageUtil.dumpBytes("RSA PrivateKey", priv_key);
		} 
		else if ( key_spec instanceof PKCS8EncodedKeySpec) 
		{
			priv_key = ((PKCS8EncodedKeySpec)key_spec).getEncoded();
			int[] modLen = new int[1];
			modLen[0] = 0;
			// modLen[0] is an out parameter holding a byte length. The public exponent is taken
			// from the last modLen[0] bytes of the returned buffer.
			byte[] rsa_priv_key = Util.getRSAPrivateKeyComponents(priv_key, modLen);
			byte[] public_ex = new byte[modLen[0]];
			// key_spec.getPublicExponent() is not supported by PrivateKeyInfo class, so we must improvise like this:
			System.arraycopy(rsa_priv_key, rsa_priv_key.length - modLen[0] , public_ex, 0, public_ex.length);
			// Byte length to bits, e.g. 256 bytes gives 2048.
			key_size = modLen[0] * 8; 
			// Signum 1 reads the bytes as unsigned, so a leading high bit does not make the
			// exponent negative.
			public_exponent = (new BigInteger(1, public_ex)).intValue();
		}

		long[] handle =  new long[1];

		LoginManager hsm = LoginManager.getInstanceWithLogin();

		// This path always imports non-persistent and extractable, with a generated label.
		int status = importRSAPrivateKey(hsm.getSessionid(), priv_key,
				BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "rsa_private"),
				public_exponent, key_size, false, true, handle);

		Util.handleCfm2Failure(hsm, status, "importRSAPrivateKey from KeySpec");

		byte[] attrs = Util.getKeyAttributes(handle[0]);

		return new BriviraRSAPrivateKey(handle[0], new BriviraKeyAttributes(attrs));
	}

	private static PrivateKey importRSAPrivateKey(RSAPrivateKey key, BriviraKeyGenAlgorithmParameterSpec spec) throws CFM2Exception, InvalidKeyException
	{
		long[] handle =  new long[1];

		byte[] priv_key = key.getEncoded();

		LoginManager hsm = LoginManager.getInstanceWithLogin();

		int key_size = SizeUtil.roundup(key.getModulus().bitLength(), 8);

		// An RSAPrivateKey without CRT fields fails this cast. Through importKey that surfaces as
		// InvalidKeyException.
		int status = importRSAPrivateKey(hsm.getSessionid(), priv_key, spec.getLabel(), 
				((RSAPrivateCrtKey)key).getPublicExponent().intValue(), key_size, spec.isPersistant(),
				spec.isExtractable(), handle);

		Util.handleCfm2Failure(hsm, status, "importRSAPrivateKey");

		byte[] attrs = Util.getKeyAttributes(handle[0]);

		return new BriviraRSAPrivateKey(handle[0], new BriviraKeyAttributes(attrs));
	}

	private static native int importRSAPrivateKey(int sessionId, byte[] privkey, String label, int public_exponent,
			int key_size, boolean persistent, boolean extractable, long[] handle);

	private static PrivateKey importECPrivateKey(ECPrivateKey key, BriviraKeyGenAlgorithmParameterSpec spec) throws CFM2Exception, InvalidKeyException {
		long[] handle =  new long[1];

		byte[] priv_key = key.getEncoded();
		// Get the EC curve id:

		int curve = BriviraECKeyDomainParameters.getCurveIdFromSpec(key.getParams());
		// -1 means the parameters match no curve id known to BriviraECKeyDomainParameters.
		if (curve == -1)
			throw new InvalidKeyException(MessageUtil.getError("EC_UNSUPPORTED_CURVE"));

		LoginManager hsm = LoginManager.getInstanceWithLogin();

		// calls native API
		int status = importECPrivateKey(hsm.getSessionid(), priv_key, spec.getLabel(), curve, spec.isPersistant(), spec.isExtractable(), handle);

		Util.handleCfm2Failure(hsm, status, "importECPrivateKey");

		byte[] attrs = Util.getKeyAttributes(handle[0]);

		return new BriviraECPrivateKey(handle[0], new BriviraKeyAttributes(attrs));
	}

	private static native int importECPrivateKey(int sessionId, byte[] privkey, String label, int curve, boolean persistent, boolean extractable, long[] handle);

	/**
	 * Import a RSA public key in {@link java.security.spec.RSAPublicKeySpec RSAPublicKeySpec} format.
	 * 
	 * @param key_spec The key specification to be imported
	 * @return Valid RSAPublicKey key object
	 * @throws CFM2Exception 
	 * @deprecated
	 * This method will be hidden in later releases. See documentation for 
	 * {@link #importKey(Key key, BriviraKeyGenAlgorithmParameterSpec spec) importKey} for details.
	 */
	@Deprecated
	public static RSAPublicKey importRSAPublicKey(RSAPublicKeySpec key_spec) throws CFM2Exception 
	{
		long[] handle =  new long[1];

		LoginManager hsm = LoginManager.getInstanceWithLogin();

		byte[] modulus = SizeUtil.roundup8(key_spec.getModulus());

		int status = importRSAPublicKey(hsm.getSessionid(), modulus, key_spec.getPublicExponent().intValue(),
				BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "rsa_public"), false, handle);

		Util.handleCfm2Failure(hsm, status, "importRSAPublicKey");

		byte[] attrs = Util.getKeyAttributes(handle[0]);

		return new BriviraRSAPublicKey(handle[0], new BriviraKeyAttributes(attrs));

	}

	private static RSAPublicKey importRSAPublicKey(RSAPublicKey key, BriviraKeyGenAlgorithmParameterSpec spec) throws CFM2Exception
	{
		long[] handle =  new long[1];

		LoginManager hsm = LoginManager.getInstanceWithLogin();

		byte[] modulus = SizeUtil.roundup8(key.getModulus());

		// Public keys take no extractable flag, and the spec's extractable setting is ignored
		// here.
		int status = importRSAPublicKey(hsm.getSessionid(), modulus, key.getPublicExponent().intValue(),
				spec.getLabel(), spec.isPersistant(), handle);

		Util.handleCfm2Failure(hsm, status, "importRSAPublicKey");

		byte[] attrs = Util.getKeyAttributes(handle[0]);

		return new BriviraRSAPublicKey(handle[0], new BriviraKeyAttributes(attrs));
	}

	private static native int importRSAPublicKey(int sessionId, byte[] modulus, int public_exponent, String label, boolean persistent, long[] handle);

	/**
	 * Imports an EC public point on the given curve into the HSM.
	 * @param ec_point
	 * @param curve
	 * @param label
	 * @param persistent
	 * @return ECPublicKey (imported key).
	 * @throws CFM2Exception
	 */
	private static ECPublicKey importECPublicKey(ECPoint ec_point, int curve, String label, boolean persistent) throws CFM2Exception
	{
		long[] handle = new long[1];

		// Extract X and Y coordinates of ec_point, convert to byte arrays, and build the encoded point.
		int key_size = Util.getCurvePrimeBytes(curve);
		byte[] x = SizeUtil.bigIntToRawBytes(ec_point.getAffineX(), key_size);
		byte[] y = SizeUtil.bigIntToRawBytes(ec_point.getAffineY(), key_size);
		// One prefix byte plus X and Y each padded to key_size, e.g. key_size 32 gives 65 bytes.
		// The copies below place Y at 1 + x.length, so X and Y must each be exactly key_size
		// bytes.
		byte[] ecPoint = new byte[1 + 2 * key_size];

		ecPoint[0] = 4; // Uncompressed Ecpoint
		System.arraycopy(x, 0, ecPoint, 1, x.length);
		System.arraycopy(y, 0, ecPoint, (1 + x.length), y.length);

		// The native call takes the NID form of the curve, not the curve id used to size the
		// point.
		int nid = BriviraECKeyDomainParameters.getCurveNIdFromCID(curve);
		if (nid == -1)
			throw new CFM2Exception(Util.RET_EC_UNSUPPORTED_CURVE, "importECPublicKey");

		LoginManager hsm = LoginManager.getInstanceWithLogin();

		int status = importECPublicKey(hsm.getSessionid(), ecPoint, nid, label, persistent, handle);
		Util.handleCfm2Failure(hsm, status, "importECPublicKey");

		byte[] attrs = Util.getKeyAttributes(handle[0]);

		return new BriviraECPublicKey(handle[0], new BriviraKeyAttributes(attrs));
	}

	private static ECPublicKey importECPublicKey(ECPublicKey key, BriviraKeyGenAlgorithmParameterSpec spec) throws CFM2Exception {
		ECPoint ec_point = key.getW();

		int cid = BriviraECKeyDomainParameters.getCurveIdFromSpec(key.getParams());
		if (cid == -1)
			throw new CFM2Exception(Util.RET_EC_UNSUPPORTED_CURVE, "importECPublicKey");

		return importECPublicKey(ec_point, cid, spec.getLabel(), spec.isPersistant());
	}

	private static native int importECPublicKey(int sessionId, byte[] bytes, int curvename, String label, boolean persistent, long[] handle);

	/**
	 * This method is deprecated and will be hidden in later releases. See documentation for 
	 * {@link #importKey(Key key, BriviraKeyGenAlgorithmParameterSpec spec) importKey} for details.
	 */
	@Deprecated
    public static PublicKey importECPublicKey(ECPublicKeySpec keySpec) throws CFM2Exception
    {
		ECPoint ec_point = keySpec.getW();
		
		int cid = BriviraECKeyDomainParameters.getCurveIdFromSpec(keySpec.getParams()); 
		if (cid == -1)
			throw new CFM2Exception(Util.RET_EC_UNSUPPORTED_CURVE, "importECPublicKey");

		return importECPublicKey(ec_point, cid, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "ec_public"), false);
    }

	/**
	 * This method is deprecated and will be hidden in later releases. See documentation for 
	 * {@link #importKey(Key key, BriviraKeyGenAlgorithmParameterSpec spec) importKey} for details.
	 */
	@Deprecated
    public static PrivateKey importECPrivateKey(PKCS8EncodedKeySpec keySpec) throws CFM2Exception
    {
		long[] handle =  new long[1];

		byte[] keyData = keySpec.getEncoded();
    	// Decode the PrivateKeyInfo Sequence
    	try
    	{
    		Parser parser = new Parser();
    		// The whole buffer is parsed as one tag. The casts below throw ClassCastException,
    		// which the catch does not handle, if the structure is not the expected sequence.
    		SequenceTag privateKeyInfo = (SequenceTag)parser.parse(ByteBuffer.wrap(keyData), keyData.length);
    		
    		if(null != privateKeyInfo)
    		{
    			// The curve OID is element 1 of the algorithm identifier,
    			// which is element 1 of the private key info sequence
    			SequenceTag algorithm = (SequenceTag)privateKeyInfo.elementAt(1);
    			// Assumes the curve is given as a named OID. Explicit curve parameters would fail
    			// this cast.
    			ObjectidTag curveOid = (ObjectidTag)algorithm.elementAt(1);
    			int cid = BriviraECKey.getCurveCId(curveOid.getId());
    			if(-1 == cid)
    				throw new CFM2Exception(Util.RET_EC_UNSUPPORTED_CURVE, "importECPrivateKey");

    			LoginManager hsm = LoginManager.getInstanceWithLogin();

    			// The full PKCS#8 encoding is sent, not only the inner private key.
    			int status = importECPrivateKey(hsm.getSessionid(), keyData, 
    					BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "ec_private"), cid, false, true, handle);

    			Util.handleCfm2Failure(hsm, status, "importECPrivateKey");

    			byte[] attrs = Util.getKeyAttributes(handle[0]);

    			return new BriviraECPrivateKey(handle[0], new BriviraKeyAttributes(attrs));
    		}
    		else
    		{
    			throw new BriviraParserException("BUG: Failed to parse keyMaterial");
    		}
    		
    	}
    	catch(BriviraParserException ex)
    	{
    		// Parser failures become unchecked, so callers catching only CFM2Exception will not
    		// see them.
    		throw new RuntimeException(ex);
    	}
    }
}
