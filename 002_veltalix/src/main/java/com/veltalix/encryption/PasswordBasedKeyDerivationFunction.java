/*
 * Derives a key from a password with PBKDF2 over HMAC-SHA256, encoding the password chars as UTF-8
 * first.
 */
package com.veltalix.encryption;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * PBKDF2 with HMAC-SHA256; the password is encoded as UTF-8.
 */
public class PasswordBasedKeyDerivationFunction {

    /**
     * @return keyLengthBits / 8 bytes of derived key
     */
    public byte[] generateKey(char[] password, byte[] salt, int iterations, int keyLengthBits) {
        // PKCS5S2ParametersGenerator is PBKDF2. A new generator per call keeps calls from sharing
        // state.
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(SHA256Digest.newInstance());
        generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password), salt, iterations);
        // The length is given in bits, so 256 bits returns a 32-byte key.
        return ((KeyParameter) generator.generateDerivedParameters(keyLengthBits)).getKey();
    }
}
