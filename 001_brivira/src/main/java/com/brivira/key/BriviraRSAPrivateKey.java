/*
 * RSA private CRT key whose components are pulled on demand. Each getter exports the key, asks
 * Util to unpack the private key bytes into one flat buffer, copies out the requested slice and
 * wipes the buffer. Nothing is cached, so each getter call repeats the export, and non-extractable
 * keys or failures give zero instead of an exception.
 */
package com.brivira.key;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

public class BriviraRSAPrivateKey extends BriviraRSAKey implements RSAPrivateCrtKey
{
	private static final long	serialVersionUID	= 1L;
	private static Logger		logger				= (Logger) LogManager.getLogger("BriviraRSAPrivateKey");
	private BigInteger			privExpo;
	private BigInteger			pubExpo;
	private BigInteger			p;
	private BigInteger			q;
	private BigInteger			pExpo;
	private BigInteger			qExpo;
	private BigInteger			crtCoeff;
	private int					modulusBytes;
	private int					crtBytes;
	private boolean				componentsExtracted	= false;

	public BriviraRSAPrivateKey (final long handle, final BriviraKeyAttributes attr)
	{
		// Requires a modulus attribute, because BriviraRSAKey reads its bit length.
		super(attr.getModulus(), handle, attr.getLabel(), attr.isExtractable(), attr.isPersistent());
	}

	private enum Components {
		primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient, privateExponent, publicExponent
	}

	@Override
	public String getFormat ()
	{
		return (this.isExtractable()) ? "PKCS#8" : null;
	}

	@Override
	public BigInteger getPrivateExponent ()
	{
		return populateKeyComponents(Components.privateExponent);
	}

	@Override
	public BigInteger getPublicExponent ()
	{
		return populateKeyComponents(Components.publicExponent);
	}

	@Override
	public BigInteger getPrimeP ()
	{
		return populateKeyComponents(Components.primeP);
	}

	@Override
	public BigInteger getPrimeQ ()
	{
		return populateKeyComponents(Components.primeQ);
	}

	@Override
	public BigInteger getPrimeExponentP ()
	{
		return populateKeyComponents(Components.primeExponentP);
	}

	@Override
	public BigInteger getPrimeExponentQ ()
	{
		return populateKeyComponents(Components.primeExponentQ);
	}

	@Override
	public BigInteger getCrtCoefficient ()
	{
		return populateKeyComponents(Components.crtCoefficient);
	}

	/**
	 * Copies byteCount bytes by direct indexing, so the source must hold at least srcOffset +
	 * byteCount bytes.
	 */
	private static void copyBuffer (byte[] sourceBuffer, byte[] destBuffer, int srcOffset,
			int destOffset, int byteCount)
	{
		int k = 0;
		for (int i = srcOffset, j = destOffset; k < byteCount; j++, i++, k++)
		{
			destBuffer[j] = sourceBuffer[i];
		}
	}

	/**
	 * Util fills the one-element length array with a length L, and the prime-sized fields are half
	 * of it, h = L/2. The buffer layout is then: private exponent at L, q at 2L, dq at 2L+h, p at
	 * 2L+2h, dp at 2L+3h, coefficient at 2L+4h, public exponent at 2L+5h. With L = 256, h is 128,
	 * d is read from 256, p from 768 and e from 1152.
	 */
	private BigInteger populateKeyComponents (Components componentType)
	{
		byte[] keyComponentsArray = null;
		if (!isExtractable())
			return new BigInteger("0");
		// For handling different key lengths 
		int[] keysComponentsLengthsArray = new int[1];
		try
		{
			// The export from getEncoded is handed straight to Util, which supplies both the
			// component buffer and L.
			keyComponentsArray = Util.getRSAPrivateKeyComponents(this.getEncoded(), keysComponentsLengthsArray);

			int primeLenBytes = keysComponentsLengthsArray[0] / 2;

			switch (componentType)
			{
				// The full-length fields, private and public exponents, are L bytes wide; the
				// others are h bytes, read as unsigned.
				case privateExponent:
					byte[] componentBytes = new byte[keysComponentsLengthsArray[0]];
					copyBuffer(keyComponentsArray, componentBytes, keysComponentsLengthsArray[0], 0,
							keysComponentsLengthsArray[0]);
					return new BigInteger(1, componentBytes);
				case publicExponent:
					componentBytes = new byte[keysComponentsLengthsArray[0]];
					
					copyBuffer(keyComponentsArray, componentBytes, (5 * primeLenBytes) + (2
							* keysComponentsLengthsArray[0]), 0, keysComponentsLengthsArray[0]);
					return new BigInteger(1, componentBytes);
				case primeP:
					componentBytes = new byte[primeLenBytes];
					copyBuffer(keyComponentsArray, componentBytes, (2 * keysComponentsLengthsArray[0])
							+ (2 * primeLenBytes), 0, primeLenBytes);
					return new BigInteger(1, componentBytes);
				case primeQ:
					componentBytes = new byte[primeLenBytes];
					copyBuffer(keyComponentsArray, componentBytes, (2 * keysComponentsLengthsArray[0]),
							0, primeLenBytes);
					return new BigInteger(1, componentBytes);
				case primeExponentP:
					componentBytes = new byte[primeLenBytes];
					copyBuffer(keyComponentsArray, componentBytes, (2 * keysComponentsLengthsArray[0])
							+ (3 * primeLenBytes), 0, primeLenBytes);
					return new BigInteger(1, componentBytes);
				case primeExponentQ:
					componentBytes = new byte[primeLenBytes];
					copyBuffer(keyComponentsArray, componentBytes, (2 * keysComponentsLengthsArray[0])
							+ (1 * primeLenBytes), 0, primeLenBytes);
					return new BigInteger(1, componentBytes);
				case crtCoefficient:
					componentBytes = new byte[primeLenBytes];
					copyBuffer(keyComponentsArray, componentBytes, (2 * keysComponentsLengthsArray[0])
							+ (4 * primeLenBytes), 0, primeLenBytes);
					return new BigInteger(1, componentBytes);
			}
		} catch (java.nio.BufferUnderflowException bue) {
			logger.catching(bue);
			return new BigInteger("0");
		} catch (CFM2Exception ce) {
			logger.catching(ce);
			return new BigInteger("0");
		} finally {
			if (keyComponentsArray != null) {
				Arrays.fill(keyComponentsArray, (byte) 0);
				keyComponentsArray = null;
			}
		}
		return new BigInteger("0");	
	}
}
