package com.brivira.key.parameter;

import com.brivira.cfm2.Util;
import com.brivira.utils.MessageUtil;

import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This class specifies the parameters used to generate EC key pairs.
 *
 */
public class BriviraECGenParameterSpec extends ECGenParameterSpec {
    /** The name of the NIST P-256 curve */
    public static final String PRIME256V1 = "prime256v1";
    /** A synonym for NIST P-256 */
    public static final String PRIME256 = "secp256r1";
    /** The name of the NIST P-384 curve */
    public static final String PRIME384 = "secp384r1";
    /** The name of the SECP256k1 curve */
    public static final String K256 = "secp256k1";

    /**
     * Matched against the lower-cased input name, so every entry here must itself be lower case.
     */
    private static final String SUPPORTED_NAMES[] = { PRIME256V1, PRIME256,
                                                      PRIME384, K256 };

    /**
     * Creates a BriviraECGenParameterSpec for "name"
     * @param name The name of the curve.  Passed on the super constructor, as well as verified for validity.
     * @throws IllegalArgumentException If "name" is not a supported curve.
     */
    public BriviraECGenParameterSpec(String name)
    {
        // The super call must come first, so the check below runs after the base has taken the
        // name exactly as given.
        super(name);
        // The match ignores case: "SECP384R1" passes, and getName still returns it in upper case.
        String lower_name = name.toLowerCase();
        if (!Arrays.asList(SUPPORTED_NAMES).contains(lower_name)) {
            throw new IllegalArgumentException(MessageUtil.getError("EC_WRONG_NAME"));
        }
        // Labels come out as "ck_ec_private_<uuid>" and "ck_ec_public_<uuid>", each with its own
        // random UUID. Keys are extractable and not persistent.
        setSpec(new BriviraKeyGenAlgorithmParameterSpec(
                    BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "ec_private"),
                    true, false));
        setPublicLabel(BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "ec_public"));
    }

    /**
     * Creates a BriviraECGenParameterSpec
     * @param name The name of the curve.  Passed on the super constructor, as well as verified for validity.
     * @param publicLabel The label for the public key.
     * @param privateLabel The label for the private key.
     * @param extractable Whether or not the keys are extractable
     * @param persistent Whether or not the keys are persistent
     * @throws IllegalArgumentException If "name" is not a supported curve.
     */
    public BriviraECGenParameterSpec(String name, String publicLabel, String privateLabel, boolean extractable, boolean persistent)
    {
        super(name);
        String lower_name = name.toLowerCase();
        if (!Arrays.asList(SUPPORTED_NAMES).contains(lower_name))
        {
            throw new IllegalArgumentException(MessageUtil.getError("EC_WRONG_NAME"));
        }

        // BriviraKeyGenAlgorithmParameterSpec checks the private label and throws on null or empty.
        // The public label is stored without a check.
        setSpec(new BriviraKeyGenAlgorithmParameterSpec(privateLabel, extractable, persistent));
        setPublicLabel(publicLabel);
    }

    /**
     * Only 256 and 384 have entries. 256 maps to the secp256r1 name, so secp256k1 cannot be
     * reached by size.
     */
    private static HashMap<Integer, String> size_name = new HashMap<Integer, String>();
    static {
        size_name.put(256, PRIME256);
        size_name.put(384, PRIME384);
    }

    /**
     * @deprecated Use BriviraECGenParameterSpec(String name, String publicLabel, String privateLabel, boolean extractable, boolean persistent) instead.
     */
    @Deprecated
    public BriviraECGenParameterSpec(int size, String publicLabel, String privateLabel, boolean extractable, boolean persistent)
    {
        super(size_name.getOrDefault(size, ""));
        String name = getName();
        if (! (name.equalsIgnoreCase(PRIME256V1) || name.equalsIgnoreCase(PRIME256) || name.equals(PRIME384))) {
            throw new IllegalArgumentException(MessageUtil.getError("EC_WRONG_NAME"));
        }

        setSpec(new BriviraKeyGenAlgorithmParameterSpec(privateLabel, extractable, persistent));
        setPublicLabel(publicLabel);
    }

    /**
     * Returns the curve ID of the parameter set specified by "spec".
     * 
     * @return The curve ID, or -1 if the specified paramater set is unknown.
     * 
     * @deprecated Use BriviraECKeyDomainParameters.getCurveIdFromSpec instead.
     */
    @Deprecated
    public static int getCurveIdFromSpec(ECParameterSpec spec) {
        return BriviraECKeyDomainParameters.getCurveIdFromSpec(spec);
    }

    /**
     * Returns the ASN.1 encoding of the parameter set specified by "spec".
     * @param spec
     * 
     * @return The encoding, or null if the specified parameter set is unknown.
     * @deprecated
     */
    @Deprecated
    public static byte[] getCurveOIdFromSpec(ECParameterSpec spec) {
        // The ids follow the BriviraECKeyDomainParameters numbering. An unrecognized spec yields
        // -1, which falls to the null default.
        switch (BriviraECKeyDomainParameters.getCurveIdFromSpec(spec))
        {
            case Util.P256:
                //return secp256r1 oids
                return Util.getEcCurvePrime256();
            case Util.P384:
                //return secp384r1 oids
                return Util.getEcCurvePrime384();
            case Util.Secp256k1:
                return Util.getEcCurveK256();
            default:
                return null;
        }
    }

     /**
      * Get the integer NID of the curve.
      * @param spec
      * @return the integer NID of the curve.
      * @deprecated Use BriviraECKeyDomainParameters.getCurveNIdFromSpec instead.
      */
     @Deprecated
     public static int getCurveNIdFromSpec(ECParameterSpec spec) {
         return BriviraECKeyDomainParameters.getCurveNIdFromSpec(spec);
     }

     /**
      * Gets the underlying spec that is used by Brivira
      * @return the underlying spec
      * @deprecated
      */
     @Deprecated
     public BriviraKeyGenAlgorithmParameterSpec getSpec() {
         return spec;
     }

     /**
      * Gets the label of the public key.
      * @return the label of the public key.
      */
     public String getPublicLabel() {
         return publicLabel;
     }

     /**
      * Gets the label of the private key.
      * @return the label of the private key.
      */
     public String getPrivateLabel() {
         // The private label and both flags live in spec; only the public label is held
         // separately.
         return spec.getLabel();
     }

     /**
      * Gets the "extractable" property of the private key.
      * @return the "extractable" property of the private key.
      */
     public boolean extractable() {
         return spec.isExtractable();
     }

     /**
      * Gets the "persistent" property of the private key.
      * @return the "persistent" property of the private key.
      */
     public boolean persistent() {
         return spec.isPersistant();
     }

     private void setSpec(BriviraKeyGenAlgorithmParameterSpec spec) {
         this.spec = spec;
     }

     private void setPublicLabel(String publicLabel) {
         this.publicLabel = publicLabel;
     }

     private BriviraKeyGenAlgorithmParameterSpec spec;
     private String publicLabel;
}
