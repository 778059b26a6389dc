/*
 * Shared KeyGeneratorSpi base for the AES and DES generators. All three engineInit variants end by
 * storing a BriviraSymmetricKeyGenParameterSpec in spec, which the subclasses' engineGenerateKey
 * reads. Subclasses supply getDefaultSpec, which turns a key size (or -1 for none) and an optional
 * IV into a spec, and throwAlgoError, which raises the algorithm-specific error for unusable
 * specs.
 */
package com.brivira.key.generator;

import com.brivira.key.parameter.BriviraSymmetricKeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract class which wraps cfm2 generateKey() methods of some symmetric keys.
 */
abstract class BriviraSymmetricKeyGenerator extends KeyGeneratorSpi {

    Logger logger = LogManager.getLogger("BriviraSymmetricKeyGenerator");
    
    // key generation parameter spec
    protected BriviraSymmetricKeyGenParameterSpec spec;

    /**
     * Init with default parameters.
     */
    protected void engineInit(SecureRandom random) {
        try {
            // Passing -1 with no IV asks the subclass for its default size, for example 256 for
            // AES. An InvalidAlgorithmParameterException here is therefore unexpected and surfaces
            // as a RuntimeException.
            setSpec(getDefaultSpec(-1, null));
        } catch (InvalidAlgorithmParameterException e) {
            logger.catching(e);
            throw new RuntimeException("Bug: getDefaultSpec with -1, null threw error", e);
        }
    }

    /**
     * Init with AlgorithmParameterSpec.
     * 
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void engineInit(AlgorithmParameterSpec aps, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        
        BriviraSymmetricKeyGenParameterSpec csGenSpec = null;
        if (aps instanceof BriviraSymmetricKeyGenParameterSpec) {
            csGenSpec = (BriviraSymmetricKeyGenParameterSpec) aps;
        } else if (aps instanceof IvParameterSpec) {
            IvParameterSpec ivSpec = (IvParameterSpec) aps;
            csGenSpec = getDefaultSpec(-1, ivSpec);
        } else {
            // throwAlgoError always throws in both subclasses, so setSpec is never reached with a
            // null spec, whether the input is null or of an unsupported type.
            throwAlgoError();
        }
        setSpec(csGenSpec);
    }

    @Deprecated
    protected abstract BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keysize, IvParameterSpec iv)
        throws InvalidAlgorithmParameterException;

    protected abstract void throwAlgoError()
            throws InvalidAlgorithmParameterException;
    /**
     * Init with key size
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void engineInit(final int keysize, SecureRandom random) {
        BriviraSymmetricKeyGenParameterSpec s = null;
        try {
            s = getDefaultSpec(keysize, null);
        } catch (InvalidAlgorithmParameterException e) {
            // engineInit(int, SecureRandom) cannot throw the checked exception, so it is wrapped
            // in an InvalidParameterException whose getCause returns the original.
            throw new InvalidParameterException() {
                private static final long serialVersionUID = 1L;

                @Override
                public Exception getCause() {
                    return e;
                }
            };
        }
        setSpec(s);
    }

    /**
     * Subclass constructors also call this, so a spec exists before any engineInit call.
     */
    protected void setSpec(BriviraSymmetricKeyGenParameterSpec csGenSpec) {
        this.spec = csGenSpec;
    }

}
