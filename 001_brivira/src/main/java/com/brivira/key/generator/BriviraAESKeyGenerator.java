/*
 * Produces AES secret keys through the cfm2 Generator, using the parameter spec kept by the shared
 * symmetric base class. The constructor installs a default spec, and the base class's engineInit
 * methods replace it either through getDefaultSpec or with a supplied spec. engineGenerateKey
 * reads the key size, label and extractable and persistent flags from whichever spec is current
 * when it is called.
 */
package com.brivira.key.generator;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Generator;
import com.brivira.key.parameter.BriviraAESKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.key.parameter.BriviraSymmetricKeyGenParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Class for AES key generation.
 */
public class BriviraAESKeyGenerator extends BriviraSymmetricKeyGenerator {

    public BriviraAESKeyGenerator() throws InvalidAlgorithmParameterException {
        setSpec(new BriviraAESKeyGenParameterSpec());
    }
    /**
     * Construct key gen parameter spec for AES keys.
     * @param keysize key size . 
     * @param ivSpec iv.
     * @return the spec object
     */
    @Deprecated
    protected BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keysize, 
            IvParameterSpec ivSpec) throws InvalidAlgorithmParameterException {
        // With an IV, the keysize argument is not passed on. The spec is built from the IV bytes,
        // a label from generateLabel(null, "aes") and the two boolean flags.
        if (ivSpec != null) {
            return new BriviraAESKeyGenParameterSpec(ivSpec.getIV(), BriviraKeyGenAlgorithmParameterSpec.generateLabel(null,
                    "aes"), true,false); 
        } else {
            // -1 is the base class's marker for no size given, so engineInit(SecureRandom) ends up
            // with a 256-bit spec.
            if (keysize == -1) {
                keysize = 256;
            }
            return new BriviraAESKeyGenParameterSpec(keysize);
        }
    }

    /**
     * Generate AES key
     */
    protected SecretKey engineGenerateKey() {
        SecretKey aesKey = null;
        try {
            aesKey = (SecretKey) Generator.generateAESKey(spec.getKeySize(), spec.getLabel(),
                spec.isExtractable(), spec.isPersistant());
        } catch (CFM2Exception e) {
            logger.catching(e);
            // The checked CFM2Exception cannot leave engineGenerateKey, so it is logged and
            // rethrown unchecked with the original as its cause.
            throw new RuntimeException("exception in native code", e);
        }
        return aesKey;
    }

    protected void throwAlgoError()
            throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(MessageUtil.getError("AES_WRONG_SPEC"));
    }

}
