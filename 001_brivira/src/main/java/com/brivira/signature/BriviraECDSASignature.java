/*
 * Provides ECDSA signing and verification over a hash through native Signatures calls, using EC
 * private and public key classes. Before either call, the hash is fitted to the curve's prime
 * length in bytes. Subclasses only choose the hash type or, for raw input, override the hash and
 * size steps.
 */
package com.brivira.signature;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Signatures;
import com.brivira.key.BriviraECKey;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;

import java.security.SignatureException;

class BriviraECDSASignature extends BriviraSignature {
	protected BriviraECDSASignature(final int hashType) {
		super(hashType,BriviraECPrivateKey.class,  BriviraECPublicKey.class);
	}

	@Override
	protected byte[] encodeHash(byte[] hash) {
		// EC signatures/verifies take the raw hash without any encoding
		return hash;
	}
	
	/**
	 * Fits b to getCurvePrimeBytes: longer input keeps its leading bytes, and shorter input is
	 * left-padded with zeros. Example: a 64-byte SHA-512 hash on a 32-byte curve keeps bytes 0 to
	 * 31, and a 20-byte SHA-1 hash becomes 12 zero bytes followed by the hash. A key that is not a
	 * BriviraECKey makes the cast throw ClassCastException.
	 */
	protected byte[] adjustDataBuffer(byte[] b) throws SignatureException {
		BriviraECKey ecKey = (BriviraECKey)getKey();
		int resultingSize = ecKey.getCurvePrimeBytes();
		if (b.length != resultingSize) {
			byte[] adjusted = new byte[resultingSize];
			
			if (b.length > resultingSize) {
				// truncate
				System.arraycopy(b, 0, adjusted, 0, resultingSize);
			} else {
				// left-pad with zeros
				System.arraycopy(b, 0, adjusted, resultingSize - b.length, b.length);
			}
			
			return adjusted;
		}
		
		return b;
	}
	
	@Override
	protected boolean verify(byte[] hash, byte[] signature)
			throws SignatureException {
		try {
			return Signatures.ecdsaVerify(getKey(), adjustDataBuffer(hash), signature);
		} catch (CFM2Exception e) {
			logger.catching(e);
			// Status 64 from the native verify is returned as a mismatch (false); other statuses
			// and any other throwable become SignatureException.
			if (e.getStatus() == 64) {
				return false;
			} else {
				throw new SignatureException(e);
			}
		}catch (Throwable ex) {
			throw new SignatureException(ex);
		}
	}

	@Override
	protected byte[] sign(byte[] hash) throws SignatureException  {
		try {
			return Signatures.ecdsaSign(getKey(), adjustDataBuffer(hash));
		} catch (CFM2Exception e) {
			throw new SignatureException(e);
		}
	}
}
