package com.veltalix.encryption;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.opensaml.xmlsec.signature.support.SignatureConstants;

/**
 * The crypto provider and the SSL key types. Loading this class registers BouncyCastle as the last
 * provider, so "ECIES" and "RSA/NONE/PKCS1Padding" resolve while the JDK providers stay first
 * (EncryptionUtil relies on the 67-byte SunEC PKCS#8 private key).
 */
public final class EncryptionConstants {

    public static final Provider PROVIDER = new BouncyCastleProvider();
    public static final String PROVIDER_NAME = BouncyCastleProvider.PROVIDER_NAME;

    static {
        if (Security.getProvider(PROVIDER_NAME) == null) {
            Security.addProvider(PROVIDER);
        }
    }

    /**
     * Type of the SSL key that signs SAML messages. {@link #name} is the value stored in the
     * shared properties under key_type.
     */
    public enum KeyType {
        RSA("RSA", SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256),
        EC("EC", SignatureConstants.ALGO_ID_SIGNATURE_ECDSA_SHA256);

        public final String name;
        public final String signatureAlgorithm;

        KeyType(String name, String signatureAlgorithm) {
            this.name = name;
            this.signatureAlgorithm = signatureAlgorithm;
        }

        /**
         * Looks up a key type by name or JCA key algorithm, trimmed and ignoring case ("ECDSA" is
         * taken as EC).
         *
         * @return the key type, or null for null or unknown input
         */
        public static KeyType get(String value) {
            if (value == null) {
                return null;
            }
            String trimmed = value.trim();
            if (trimmed.equalsIgnoreCase("ECDSA")) {
                return EC;
            }
            for (KeyType keyType : values()) {
                if (keyType.name.equalsIgnoreCase(trimmed)) {
                    return keyType;
                }
            }
            return null;
        }
    }
}
