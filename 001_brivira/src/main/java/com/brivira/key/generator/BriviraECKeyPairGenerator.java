/*
 * Generates elliptic-curve key pairs through the cfm2 Generator as a KeyPairGeneratorSpi. Each
 * initialize variant stores two pieces of state: spec, which carries the curve name, labels and
 * extractable and persistent flags, and curveId, the numeric curve code handed to the native call.
 * Every path that sets spec then sets curveId, either directly or by calling parseCurveId.
 * generateKeyPair falls back to the 256-bit curve when no initialize call has happened.
 */
package com.brivira.key.generator;

import com.brivira.cfm2.Generator;
import com.brivira.cfm2.Util;
import com.brivira.key.parameter.BriviraECGenParameterSpec;
import com.brivira.key.parameter.BriviraECKeyDomainParameters;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

/**
 * Class for EC key pair generation.
 */
public class BriviraECKeyPairGenerator extends KeyPairGeneratorSpi {

    private static Logger logger = (Logger) LogManager
            .getLogger("BriviraECKeyPairGenerator");
    private BriviraECGenParameterSpec spec;
    /**
     * Util code for the selected curve. It is only meaningful after an initialize call, which
     * generateKeyPair forces when spec is null.
     */
    private int curveId;

    /**
     *  generate key pair.
     */
    @Override
    public KeyPair generateKeyPair() {
        try {
            // A null spec means neither initialize was called. initialize(256, null) fills both
            // spec and curveId so the call below has a curve.
            if (spec == null) {
                // default = secp256r1
                initialize(256, null);
            }
            return Generator.generateECKeyPair(curveId,
                    spec.getPublicLabel(), spec.getPrivateLabel(),
                    spec.extractable(), spec.persistent());
        } catch (Exception x) {
            // Any failure, including a native error, is logged and rethrown unchecked because
            // generateKeyPair declares no checked exceptions.
            logger.catching(x);
            throw new RuntimeException(x);
        }

    }

    /**
     *  initilized key parameters
     */
    @Override
    public void initialize(int keysize, SecureRandom random) {
        //Size 256 for secp256r1 (a.k.a NIST/SECG curve over a 256 bit prime field)
        //Size 384 for secp384r1 (a.k.a NIST/SECG curve over a 384 bit prime field
        
        String curveName;
        // Only 256 and 384 are accepted; random is ignored. Other sizes throw
        // IllegalArgumentException.
        if (keysize == 256) {
            curveName = "secp256r1";
            curveId = Util.EC_CURVE_ID_X9_62_prime256v1;
        } else if (keysize == 384) {
            curveName = "secp384r1";
            curveId = Util.EC_CURVE_ID_secp384r1;
        } else {
            throw new IllegalArgumentException(
                    MessageUtil.getError("EC_WRONG_KEY_SIZE", keysize));
        }
        // The name and curveId are set in the same branch, so they agree here. For example, 384
        // gives secp384r1 and the secp384r1 id.
        spec = new BriviraECGenParameterSpec(curveName);
        return;
    }


    /**
     * Initialize spec
     * 
     * @param s
     *            spec
     * @param random
     *            random
     */
    public void initialize(AlgorithmParameterSpec s, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        try {
            // spec can be ECGenParameterSpec or ECParameterSpec
            if ((s instanceof ECGenParameterSpec)
                    || (s instanceof ECParameterSpec)) {
                // the named curve param can also be passed via BriviraAPI
                if (!(s instanceof BriviraECGenParameterSpec) && (s instanceof ECGenParameterSpec)) {
                    // A plain ECGenParameterSpec is rewrapped as a BriviraECGenParameterSpec with
                    // the same name, and parseCurveId then maps that name to curveId.
                    ECGenParameterSpec ecs = (ECGenParameterSpec) s;
                    spec = new BriviraECGenParameterSpec(ecs.getName());
                    parseCurveId();
                } else if (!(s instanceof BriviraECGenParameterSpec) && (s instanceof ECParameterSpec)) {
                    // Only prime fields are accepted, and the curve is the supported one whose
                    // domain parameters the spec holds (ids 2 = P-256, 3 = P-384, 5 = secp256k1).
                    ECField field = ((ECParameterSpec) s).getCurve().getField();
                    if(!(field instanceof ECFieldFp)) {
                        throw new InvalidAlgorithmParameterException(MessageUtil.getError("EC_WRONG_SPEC"));
                    }
                    int cid = BriviraECKeyDomainParameters.getCurveIdFromSpec((ECParameterSpec) s);
                    if (cid == Util.P_INVALID) {
                        throw new InvalidAlgorithmParameterException(MessageUtil.getError("EC_WRONG_SPEC"));
                    }
                    // Maps the detected id back to a curve name so parseCurveId can set curveId
                    // the same way as for named specs. For example, cid == Util.P384 gives
                    // PRIME384, and any other valid id not matched here becomes PRIME256.
                    spec = new BriviraECGenParameterSpec((cid == Util.Secp256k1) ? BriviraECGenParameterSpec.K256
                            : (cid == Util.P384) ? BriviraECGenParameterSpec.PRIME384 : BriviraECGenParameterSpec.PRIME256);
                    parseCurveId();
                } else {
                    // A BriviraECGenParameterSpec is kept as passed, including its own labels and
                    // flags.
                    spec = (BriviraECGenParameterSpec) s;
                    parseCurveId();
                }
            } else {
                throw new InvalidAlgorithmParameterException(
                        MessageUtil.getError("EC_WRONG_SPEC"));
            }
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException from the steps above is reported as the checked
            // exception this method declares.
            throw new InvalidAlgorithmParameterException(e);
        }
    }

    /**
     * Names are matched ignoring case, and prime256v1 is accepted as another name for secp256r1. A
     * name outside the three listed leaves curveId at its previous value.
     */
    private void parseCurveId() {
        String curveName = spec.getName();
        if (curveName.equalsIgnoreCase("secp256r1") || 
            curveName.equalsIgnoreCase("prime256v1")) {
            curveId = Util.EC_CURVE_ID_X9_62_prime256v1;
        } else if (curveName.equalsIgnoreCase("secp384r1")) {
            curveId = Util.EC_CURVE_ID_secp384r1;
        } else if (curveName.equalsIgnoreCase("secp256k1")) {
            curveId = Util.EC_CURVE_ID_secp256k1;
        }
    }
}
