/*
 * Produces triple-DES secret keys through the cfm2 Generator, using the spec kept by the symmetric
 * base class. The constructor sets a default spec, and the base class's engineInit methods replace
 * it through getDefaultSpec. Unlike the AES generator, generation passes only the label and the
 * extractable and persistent flags, so the spec's key size does not reach generateDESKey.
 */
package com.brivira.key.generator;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Generator;
import com.brivira.key.parameter.BriviraDESKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.key.parameter.BriviraSymmetricKeyGenParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Class for DES3 key generation.
 */
public class BriviraDESKeyGenerator extends BriviraSymmetricKeyGenerator {

    public BriviraDESKeyGenerator() throws InvalidAlgorithmParameterException {
        setSpec(new BriviraDESKeyGenParameterSpec());
    }

    /**
     * Construct key gen parameter spec for DES keys.
     * @param keysize key size 
     * @param ivSpec IV
     * @return the spec object
     */
    @Deprecated
    protected BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keysize, 
            IvParameterSpec ivSpec) throws InvalidAlgorithmParameterException {

        // The -1 default becomes 192 before either branch, so unlike AES the size is also kept
        // when an IV is given. For example, engineInit with an IvParameterSpec yields a 192-bit
        // spec carrying those IV bytes.
        if (keysize == -1) {
            keysize = 192;
        }
        if (ivSpec != null) {
            return new BriviraDESKeyGenParameterSpec(keysize, ivSpec.getIV(),
                    BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "DESede"), true, false);
        } else {
            return new BriviraDESKeyGenParameterSpec(keysize);
        }
    }
    
    protected void throwAlgoError()
            throws InvalidAlgorithmParameterException {
        // Called by the base class when engineInit receives a spec it cannot use; the message is
        // looked up under DES_WRONG_SPEC.
        throw new InvalidAlgorithmParameterException(MessageUtil.getError("DES_WRONG_SPEC"));
    }

    /**
     * Generate DES key
     */
    protected SecretKey engineGenerateKey() {
        SecretKey desKey = null;
        try {
            desKey = Generator.generateDESKey(spec.getLabel(), spec.isExtractable(),
                spec.isPersistant());
        } catch (CFM2Exception e) {
            // The native failure is logged and then rethrown unchecked, because engineGenerateKey
            // declares no checked exceptions.
            logger.catching(e);
            throw new RuntimeException("exception in native code", e);
        }
        return desKey;
    }
    
}
