/*
 * Holds one elliptic curve's domain parameters as unsigned byte arrays and matches a caller's
 * ECParameterSpec against the curves it has loaded. A static map from curve id to parameters is
 * filled on the first lookup from Util for the P256, P384 and Secp256k1 ids. getCurveIdFromSpec
 * walks that map and returns the key of the first entry whose checkSpec passes, or Util.P_INVALID.
 * isSpecSupported and getCurveNIdFromSpec both build on that id; the latter maps it to a separate
 * NID constant.
 */
package com.brivira.key.parameter;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used internally.  Do not use.
 * @deprecated
 */
@Deprecated
public class BriviraECKeyDomainParameters
{
     private final static Logger logger = LogManager.getLogger("BriviraECKeyDomainParameters");
     private static Map<Integer, BriviraECKeyDomainParameters> supportedSpecs;
     private static boolean specsLoaded = false;

     /**
      * Each array holds an unsigned magnitude; the getters read it with signum 1, so a leading
      * byte of 0xFF counts as 255 rather than making the value negative.
      */
     private final byte[] seed, prime, Gx, Gy, curveA, curveB, order;
     private final int h;

     // curve ids: 2 = P-256, 3 = P-384, 5 = secp256k1
     private static synchronized void populateSupportedSpecs() {
          try
          {
               if (!specsLoaded)
               {
                    supportedSpecs = new HashMap<Integer, BriviraECKeyDomainParameters>();
                    supportedSpecs.put(
                              Util.P256,
                              Util.getECKeyDomainParameters(Util.P256));
                    supportedSpecs.put(
                              Util.P384,
                              Util.getECKeyDomainParameters(Util.P384));
                    supportedSpecs.put(
                              Util.Secp256k1,
                              Util.getECKeyDomainParameters(Util.Secp256k1));
                    // The flag is set only after all three puts succeed. If Util throws, the
                    // exception is logged and the flag stays false, so the next call rebuilds the
                    // map from scratch; until then the map holds only the curves loaded before the
                    // failure.
                    specsLoaded = true;
               }
          }
          catch (CFM2Exception ex)
          {
               logger.catching(ex);
          }
     }

     public BriviraECKeyDomainParameters(
               byte[] seedBytes,
               byte[] primeBytes,
               byte[] gxBytes, byte[] gyBytes,
               byte[] curveABytes, byte[] curveBBytes,
               byte orderBytes[], int h)
     {
          // Every input array is cloned, so later changes by the caller cannot alter these
          // parameters; a null argument fails here with NullPointerException.
          seed = seedBytes.clone();
          prime = primeBytes.clone();
          Gx = gxBytes.clone();
          Gy = gyBytes.clone();
          curveA = curveABytes.clone();
          curveB = curveBBytes.clone();
          order = orderBytes.clone();
          this.h = h;
     }

     public byte[] getSeed()
     {
          return seed.clone();
     }

     public BigInteger getP()
     {
          return new BigInteger(1, prime);
     }

     public BigInteger getGx()
     {
          return new BigInteger(1, Gx);
     }

     public BigInteger getGy()
     {
          return new BigInteger(1, Gy);
     }

     public BigInteger getA()
     {
          return new BigInteger(1, curveA);
     }

     public BigInteger getB()
     {
          return new BigInteger(1, curveB);
     }

     public BigInteger getOrder()
     {
          return new BigInteger(1, order);
     }

     public int getH()
     {
          return h;
     }

     /**
      * Calls equals on val1, so val1 must be non-null; checkSpec always passes the caller's value
      * first and this object's value second.
      */
     public void throwIfNotEqual(Object val1, Object val2, String valName)
     throws InvalidKeySpecException {
          if(!val1.equals(val2)) {
               throw new InvalidKeySpecException(valName);
          }
     }

     /**
      * Wraps a byte array so that equals compares contents rather than identity, which lets
      * throwIfNotEqual compare seeds. The hash is taken from the unsigned value, so equal contents
      * always give equal hashes.
      */
     private static class ByteArray {
          ByteArray(byte[] bytes)
          {
               this.bytes = bytes;
          }

          @Override
          public boolean equals(final Object other)
          {
               if (other == null)
                    return false;

               if ( !(other instanceof ByteArray))
                    return false;

               ByteArray that = (ByteArray) other;

               return Arrays.equals(this.bytes, that.bytes);
          }

          @Override
          public int hashCode()
          {
               BigInteger bi = new BigInteger(1, bytes);
               return bi.hashCode();
          }

          private byte[] bytes;
     }

     /** 
      * Get the integer NID of the curve.
      * @return the integer NID of the curve.
      */
     public static int getCurveNIdFromSpec(ECParameterSpec spec)
     {
          return getCurveNIdFromCID(getCurveIdFromSpec(spec));
     }

     public static int getCurveNIdFromCID(int curveId)
     {
          switch (curveId)
          {
               case Util.P256:
                    return Util.EC_CURVE_ID_X9_62_prime256v1;
               case Util.P384:
                    return Util.EC_CURVE_ID_secp384r1;
               case Util.Secp256k1:
                    return Util.EC_CURVE_ID_secp256k1;
               // Any id outside the three cases, including P_INVALID, maps to -1.
               default:
                    return -1;
          }
     }

     public static int getCurveIdFromSpec(ECParameterSpec spec)
     {
          populateSupportedSpecs();
          // HashMap iteration order is unspecified, so the first curve whose checkSpec passes
          // wins. A thrown InvalidKeySpecException only means a mismatch, and the loop moves on to
          // the next curve.
          for(Map.Entry<Integer, BriviraECKeyDomainParameters> entry : supportedSpecs.entrySet()) {
               try {
                    entry.getValue().checkSpec(spec);
                    return entry.getKey();
               } catch(InvalidKeySpecException ex) { }
          }
          return Util.P_INVALID;
     }

     public static boolean isSpecSupported(ECParameterSpec spec)
     {
          if(getCurveIdFromSpec(spec) == Util.P_INVALID)
               return false;
          else
               return true;
     }

     public void checkSpec(ECParameterSpec spec)
     throws InvalidKeySpecException {
          // a, b, seed, cofactor, (generator = Gx, Gy), order
          EllipticCurve curve = spec.getCurve();
          throwIfNotEqual(curve.getA(), getA(), "Invalid spec - 'a'");
          throwIfNotEqual(curve.getB(), getB(), "Invalid spec - 'b'");
          byte[] curveSeed = curve.getSeed();
          // The seed is compared only when the spec carries a non-empty one, so a spec without a
          // seed can still match on its other fields.
          if(curveSeed != null && curveSeed.length > 0) {
               throwIfNotEqual(new ByteArray(curveSeed),
                               new ByteArray(getSeed()),
                               "Invalid spec - 'seed'");
          }
          // The int cofactor and h are both boxed to Integer here, so equals compares their
          // values.
          throwIfNotEqual(spec.getCofactor(), getH(), "Invalid spec - 'cofactor'");
          ECPoint G = spec.getGenerator();
          throwIfNotEqual(G.getAffineX(), getGx(), "Invalid spec - 'Gx'");
          throwIfNotEqual(G.getAffineY(), getGy(), "Invalid spec - 'Gy'");
          throwIfNotEqual(spec.getOrder(), getOrder(), "Invalid spec - 'order'");
     }
}
