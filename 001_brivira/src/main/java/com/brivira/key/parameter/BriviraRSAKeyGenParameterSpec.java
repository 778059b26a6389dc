package com.brivira.key.parameter;

import com.brivira.utils.MessageUtil;

import java.math.BigInteger;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

/**
 * This class specifies the parameters used to generate RSA key pairs.
 *
 */
public class BriviraRSAKeyGenParameterSpec extends RSAKeyGenParameterSpec {

    /**
     * Must stay in ascending order for the binarySearch in checkKeySize. The table holds 1024,
     * then every 256 bits from 2048 to 4096.
     */
    private static final int SUPPORTED_KEY_SIZES[] = { 1024, 2048, 2304, 2560, 2816, 3072, 3328, 3584, 3840, 4096 };

    /**
     * @deprecated
     */
    @Deprecated
    public static int[] getSupportedKeySizes() {
        return SUPPORTED_KEY_SIZES.clone();
    }

    /**
     *  Creates a BriviraRSAKeyGenParameterSpec.  Keys are extractable
     *  and not persistent. The labels of the keys are randomly generated.
     *
     *  @param keysize The modulus size of the key in bits
     *  @param publicExponent The public exponent. Needs to be odd and not null.
     *  @throws IllegalArgumentException If publicExponent is null or even.
     *  @throws IllegalArgumentException If keysize is invalid
     */
    public BriviraRSAKeyGenParameterSpec(int keysize, BigInteger publicExponent) {
        // The super call must come first, so the checks below run after the base has stored the
        // values.
        super(keysize, publicExponent);
        checkKeySize(keysize);
        if (publicExponent == null) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_NULL_EXPONENT"));
        }
        BigInteger two = new BigInteger("2");
        // remainder keeps the sign, so a negative odd exponent gives -1 and passes. 65537 gives 1
        // and passes; 4 gives 0 and is rejected.
        if (publicExponent.remainder(two).equals(BigInteger.ZERO)) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_EVEN_EXPONENT"));
        }
        // Labels are "ck_rsa_private_<uuid>" and "ck_rsa_public_<uuid>". Keys are extractable and
        // not persistent.
        setSpec(new BriviraKeyGenAlgorithmParameterSpec(
                    BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "rsa_private"),
                    true, false));

        setPublicKeyLabel(BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "rsa_public"));
    }

    /**
     *  Creates a BriviraRSAKeyGenParameterSpec
     *  @param keysize The modulus size of the key in bits
     *  @param publicExponent The public exponent. Needs to be odd and not null.
     *  @param publicKeyLabel The label of the public key.
     *  @param privateKeyLabel The label of the private key.
     *  @param extractable Whether or not the keys are extractable
     *  @param persistent Whether or not the keys are persistent
     *  @throws IllegalArgumentException If keysize is invalid
     *  @throws IllegalArgumentException If publicExponent is null or even.
     *  @throws IllegalArgumentException If privateKeyLabel is null or empty.
     *  @throws IllegalArgumentException If publicKeyLabel is null or empty.
     */
    public BriviraRSAKeyGenParameterSpec(int keysize, BigInteger publicExponent,
                                        String publicKeyLabel, String privateKeyLabel,
                                        boolean extractable, boolean persistent) {
        super(keysize, publicExponent);
        checkKeySize(keysize);

        if (publicExponent == null) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_NULL_EXPONENT"));
        }
        BigInteger two = new BigInteger("2");
        if (publicExponent.remainder(two).equals(BigInteger.ZERO)) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_EVEN_EXPONENT"));
        }
        // The private label is checked first, so when both labels are invalid the
        // RSA_INVALID_PRIVATE_LABEL error is the one thrown.
        if ((privateKeyLabel == null) || (privateKeyLabel.isEmpty())) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_INVALID_PRIVATE_LABEL"));
        }

        if ((publicKeyLabel == null) || (publicKeyLabel.isEmpty())) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_INVALID_PUBLIC_LABEL"));
        }
        // Only the private spec carries extractable and persistent; isExtractable and isPersistent
        // report those values for the pair.
        setSpec(new BriviraKeyGenAlgorithmParameterSpec(privateKeyLabel, extractable, persistent));

        setPublicKeyLabel(publicKeyLabel);
    }

    private void setSpec(BriviraKeyGenAlgorithmParameterSpec spec) {
        this.spec = spec;
    }

    /**
     * Returns label of public key
     * @return the label of the public key.
     */
    public String getPublicKeyLabel() {
        return publicKeyLabel;
    }

    /**
     * Returns label of private key
     * @return the label of the private key.
     */
    public String getPrivateKeyLabel() {
        return spec.getLabel();
    }

    /**
     * Gets the "extractable" property of the private key.
     * @return the "extractable" property of the private key.
     */
    public boolean isExtractable() {
        return spec.isExtractable();
    }

    /**
     * Gets the "persistent" property of the private key.
     * @return the "persistent" property of the private key.
     */
    public boolean isPersistent() {
        return spec.isPersistant();
    }

    private void setPublicKeyLabel(String publicKeyLabel) {
        this.publicKeyLabel = publicKeyLabel;
    }

    private void checkKeySize(int keysize) {
        // binarySearch returns a negative value for any size not in the table, such as 1536 or
        // 2049.
        if(Arrays.binarySearch(SUPPORTED_KEY_SIZES, keysize) < 0) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_WRONG_SIZE"));
        }
    }

    private BriviraKeyGenAlgorithmParameterSpec spec;
    private String publicKeyLabel;
}
