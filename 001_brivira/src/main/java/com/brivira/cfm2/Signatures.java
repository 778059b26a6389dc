package com.brivira.cfm2;

import com.brivira.asn1.BriviraParserException;
import com.brivira.asn1.Encoder;
import com.brivira.asn1.IntegerTag;
import com.brivira.asn1.Parser;
import com.brivira.asn1.SequenceTag;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;
import com.brivira.key.BriviraKey;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.ECPoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for signing and verifying signatures
 */
public class Signatures {
	private static Logger logger = LogManager.getLogger("Signatures");


	/**
	 * Sign an input with an RSA private key (raw result, no PKCS padding)
	 * 
	 * @param hashType    The type of hash to generate input- use constant from
	 *                    Hash.java
	 * @param input       Data to generate signature over
	 * @param key         Key to generate signature with
	 * @param output      Output buffer for the signature
	 * @param outputSize  Integer object that is used as reference to value on return.
	 * @return CFM2 defined return code
	 * @throws CFM2Exception
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static int rsaSign(int hashType, byte[] input, BriviraKey key, byte[] output, int[] outputSize) throws CFM2Exception {
		// outputSize[0] must equal output.length on entry. A mismatch is rejected before a
		// login session is obtained.
		if (output.length != outputSize[0])
			throw new IllegalArgumentException("mismatch between output and output_size params");
		// Each native call needs the session id of the logged-in instance. The same LoginManager
		// is then passed with the return code to the failure handler.
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int rv = rsaSign(lm.getSessionid(), hashType, input, key.getHandle(), output, outputSize);
		Util.handleCfm2Failure(lm, rv, "rsaSign");
		return rv;
	}
	
	private static native int rsaSign(int sessionid, int hashType, byte[] input, long handle, byte[] output, int[] outputSize);

	
	/**
	 * Verify a signature with an RSA private key (raw result, no PKCS padding)
	 * 
	 * @param hashType   The type of hash to verify signature with
	 * @param input      Input to verify
	 * @param signature  Signature
	 * @param key        RSA key to verify with
	 * @return CFM2 defined return code
	 * @throws CFM2Exception
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static int rsaVerify(int hashType, byte[] input, byte[] signature, BriviraKey key) throws CFM2Exception {
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int rv = rsaVerify(lm.getSessionid(), hashType, input, signature, key.getHandle());
		Util.handleCfm2Failure(lm, rv, "rsaVerify");
		return rv;
	}
	
	private static native int rsaVerify(int sessionid, int hashType, byte[] input, byte[] signature, long handle);

	
	/**
	 * An RSA signature is exactly modulus-length bytes, so the buffer must match sLen exactly. A
	 * larger buffer is rejected as well.
	 */
	private static void checkSignatureLen(int modulusLen, int outputLen) {
		if (modulusLen != outputLen)
			throw new IllegalArgumentException("modulus length and expected signature size " + "should be the same");
	}

	/**
	 * Create a RSA/PSS signature over digest
	 * 
	 * @param key          RSA key to sign with
	 * @param hashType     Type of hash to sign over
	 * @param sLen         Modulus length in bytes
	 * @param digest       Digest of data to sign
	 * @param sig          Output buffer for signature. Needs to be modulus-length bytes
	 * @return             CFM2 defined return code
	 * @throws CFM2Exception 
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static int rsaSignPSS(BriviraKey key, int hashType, int sLen, byte[] digest, byte[] sig) throws CFM2Exception {
		// Both argument checks run before login, so bad digest or buffer sizes fail without using
		// a session.
		Util.checkHash(hashType, digest.length);
		checkSignatureLen(sLen, sig.length);

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int rv = rsaSignPSS(lm.getSessionid(), key.getHandle(), hashType, sLen, digest, sig);
		Util.handleCfm2Failure(lm, rv, "rsaSignPSS");

		return rv;
	}
	private static native int rsaSignPSS(int sessionid, long handle, int hashType, int sLen, byte[] digest, byte[] sig);

	
	/**
	 * Verify RSA/PSS signature over digest
	 * 
	 * @param key          RSA key to sign with
	 * @param hashType     Type of hash to sign over
	 * @param sLen         Modulus length in bytes
	 * @param digest       Digest of given data to verify
	 * @param sig          Signature
	 * @return             True if the hash matches, throws exception if signature does not match
	 * @throws CFM2Exception 
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static boolean rsaVerifyPSS(BriviraKey key, int hashType, int sLen, byte[] digest, byte[] sig) throws CFM2Exception {
		// This is an sLen-byte scratch buffer for the native call. Nothing reads it afterwards.
		byte[] dbMask = new byte[sLen];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int rv = rsaVerifyPSS(lm.getSessionid(), key.getHandle(), hashType, sLen, digest, sig, dbMask);
		Util.handleCfm2Failure(lm, rv, "rsaVerifyPss");

		return true;
	}

	private static native int rsaVerifyPSS(int sessionid, long handle, int hashType, int sLen, byte[] digest, byte[] sig, byte[] dbMask);

	/**
	 * ECDSA sign
	 * 
	 * Input data is a hashed input- we return a DER encoded signature.
	 * 
	 * @param keyObj  The ECDSA private key
	 * @param data    The hashed input (hashed using the same hash as the curve prime)
	 * @return        A DER encoded signature
	 * @throws CFM2Exception 
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static byte[] ecdsaSign(Key keyObj, byte[] data) throws CFM2Exception {
		BriviraECPrivateKey key = null;
		// Only BriviraECPrivateKey is accepted. Any other Key, including null, ends in an unchecked
		// RuntimeException rather than CFM2Exception.
		if (keyObj instanceof BriviraECPrivateKey) {
			key = (BriviraECPrivateKey)keyObj;
		} else {
			throw new RuntimeException("BUG: Wrong Keytype passed to ecdsaSign");
		}

		/*
		 * Init for sign
		 */
		int length = key.getCurvePrimeBytes();
		// r and s are each one curve-prime length, for example 32 bytes for a 256-bit prime, and
		// the native call fills them.
		byte[] r = new byte[length];
		byte[] s = new byte[length];

		SecureRandom random = null;

		/*
		 * Trying to generate a Brivira Random.
		 */
		try{
			// The nonce must come from this provider's generator. If it is not registered, signing
			// fails rather than falling back to another source.
			random = SecureRandom.getInstance("X9-17-RNG", "Brivira");
		}catch(NoSuchAlgorithmException | NoSuchProviderException e)
		{
			throw new RuntimeException("BUG: Could not instantiate Brivira Random", e);
		}
		
		
		/*
		 * Generate random K value.
		 */
		byte[] randomBytes = new byte[length];
		// A fresh K is drawn for every signature. Reusing K for two signatures under the same key
		// exposes the private key.
		random.nextBytes(randomBytes);

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int rv = ecdsaSign(lm.getSessionid(), key.getHandle(), key.getCurveCId(), data, randomBytes, r, s);
		Util.handleCfm2Failure(lm, rv, "ecdsaSign");

		// r and s come back as unsigned big-endian bytes. Signum 1 keeps them non-negative before
		// they are encoded as a DER SEQUENCE of two INTEGERs.
		return Encoder.encodeSequence(
	             Encoder.encodePositiveBigInteger(new BigInteger(1, r))
	            ,Encoder.encodePositiveBigInteger(new BigInteger(1, s)));
	}
	
	private static native int ecdsaSign(int sessionid, long handle, int curveCid, byte[] input, byte[] randomBytes, byte[] r, byte[] s);


	/**
	 * ECDSA signature verification component
	 * @param encodedSignature Encoded signature
	 * @param key              ECDSA Public key to use for signature validation
	 * @return                 DER parsed signature
	 * @throws Throwable almost every exception possible
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static SequenceTag parseEcdsaSignature(byte[] encodedSignature, BriviraECPublicKey key) throws Throwable
	{
		// n is the curve order, and valid r and s lie in [1, n-1].
		BigInteger n = key.getParams().getOrder();
		
		// Problems are collected rather than reported one by one, so a single exception lists
		// every failed check.
		StringBuilder errors = new StringBuilder();
		ByteBuffer buffer = ByteBuffer.wrap(encodedSignature);
		// The whole array is offered to the parser, and any bytes left over count as an error
		// below. If the top element is not a SEQUENCE the cast throws; ecdsaVerify turns such
		// throwables into BriviraParserException.
		SequenceTag sig = (SequenceTag)(new Parser(true).parse(buffer, encodedSignature.length));
		
		if(buffer.hasRemaining())
		{
			errors.append(" extra data at end of buffer");
		}
		if(sig.size() != 2)
		{
			errors.append(" signature sequence does not have 2 elements");
		}
		for(int i = 0; i < 2; i++)
		{
			if(!(sig.elementAt(i) instanceof IntegerTag))
			{
				errors.append(String.format(" element at index %d is not an IntegerTag", i));
			}
		}
		IntegerTag rTag = (IntegerTag)sig.elementAt(0);
		IntegerTag sTag = (IntegerTag)sig.elementAt(1);
	
		BigInteger r = rTag.getValue();
		BigInteger s = sTag.getValue();
		
		// The negative checks here and the zero checks below together require r and s to be at
		// least 1.
		if(r.compareTo(BigInteger.ZERO) == -1)
		{
			errors.append(" r is < 0");
		}
		if(s.compareTo(BigInteger.ZERO) == -1)
		{
			errors.append(" s is < 0");
		}
		if(r.equals(BigInteger.ZERO))
		{
			errors.append(" r is zero");
		}
		if(s.equals(BigInteger.ZERO))
		{
			errors.append(" s is zero");
		}
		// The upper bound is strict: a value equal to the order is invalid.
		if(r.compareTo(n) >= 0)
		{
			errors.append(" r is >= order");
		}
		if(s.compareTo(n) >= 0)
		{
			errors.append(" s is >= order");
		}
		if(errors.length() != 0)
		{
			throw new BriviraParserException(MessageUtil.getError("EC_INVALID_SIGNATURE") + " " + errors.toString());
		}
		
		return sig;
	}

	/**
	 * ECDSA verify
	 * 
	 * Input data is a hashed input- we take a DER encoded signature.
	 * 
	 * @param keyObj   The ECDSA public key
	 * @param data     The hashed input (hashed using the same hash as the curve prime)
	 * @param signature A DER encoded signature
	 * @return true if the signature verified
	 * @throws CFM2Exception, BriviraParserException 
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static boolean ecdsaVerify(Key keyObj, byte[] data, byte[] signature) throws CFM2Exception, BriviraParserException {
		BriviraECPublicKey key = null;
		if (keyObj instanceof BriviraECPublicKey) {
			key = (BriviraECPublicKey)keyObj;
		} else {
			throw new RuntimeException("BUG: Wrong Keytype passed to ecdsaSign");
		}

		// The native verify takes x, y, r and s as fields of exactly the prime length. For a
		// 256-bit prime that is 32 bytes each.
		int length = key.getCurvePrimeBytes();

		ECPoint w = key.getW();
		byte[] x = SizeUtil.bigIntToRawBytes(w.getAffineX());
		byte[] y = SizeUtil.bigIntToRawBytes(w.getAffineY());

		x = SizeUtil.exactBytes(x, length);
		y = SizeUtil.exactBytes(y, length);

		try
		{
			// Malformed or out-of-range r and s are rejected here, before any session is used.
			SequenceTag seq = parseEcdsaSignature(signature, key);
			IntegerTag rTag = (IntegerTag)seq.elementAt(0);
			IntegerTag sTag = (IntegerTag)seq.elementAt(1);
			
			
			BigInteger r = rTag.getValue();
			BigInteger s = sTag.getValue();
			
			byte[] rarr = SizeUtil.bigIntToRawBytes(r, length);
			byte[] sarr = SizeUtil.bigIntToRawBytes(s, length);

			try
			{
				LoginManager lm = LoginManager.getInstanceWithLogin();
				int rv = ecdsaVerify(lm.getSessionid(), key.getCurveCId(), x, y, data, rarr, sarr);
				Util.handleCfm2Failure(lm, rv, "ecdsaVerify");

				// The result is true only for return code 0.
				return rv == 0;
			}catch(CFM2Exception e)
			{
				// On a module failure the inputs are dumped for diagnosis, and the same
				// CFM2Exception is rethrown.
				MessageUtil.dumpBytes("Failed Data", data);
				MessageUtil.dumpBytes("Failed Signature", signature);
				MessageUtil.dumpBytes("Failed r", rarr);
				MessageUtil.dumpBytes("Failed s", sarr);
				MessageUtil.dumpBytes("Failed x", x);
				MessageUtil.dumpBytes("Failed y", y);
				throw e;
			}
			
		}catch(Throwable e)
		{
			// CFM2Exception passes through unchanged; every other throwable is wrapped. Callers
			// therefore see only the two declared exception types.
			if(e instanceof CFM2Exception)
			{
				throw (CFM2Exception)e;
			}
			logger.catching(e);
			throw new BriviraParserException(e);
		}
	}

	private static native int ecdsaVerify(int sessionid, int curveCid, byte[] x, byte[] y, byte[] data, byte[] r, byte[] s);

}
