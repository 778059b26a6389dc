package com.brivira.key.parameter;

import com.brivira.utils.MessageUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.UUID;

/**
 * Represents the parameters used for key generation, against specific Brivira
 * HSM device.
 */
public class BriviraKeyGenAlgorithmParameterSpec
     implements AlgorithmParameterSpec
{
     /**
      * Generates a random label
      * 
      * @param prefix label prefix
      * @param type label algorithm specifier
      * @return generated label
      */
     public static String generateLabel(String prefix, String type)
     {
          // An empty prefix is treated like null. For example, (null, null) gives "ck_<uuid>" and
          // ("my_", "rsa") gives "my_rsa_<uuid>".
          if ((prefix == null) || (prefix.isEmpty()))
          {
              prefix = "ck_";
          }

          if ((type == null) || (type.isEmpty()))
          {
              return prefix + UUID.randomUUID().toString();
          }

          // The random UUID makes repeated calls with the same arguments return different labels.
          return prefix + type + '_'
                    + UUID.randomUUID().toString();
     }

     /**
      * Constructs Brivira specific parameter spec. Label is randomly
      * generated for the BriviraKey. Keys are marked as Extractable and
      * Non-Persistent.
      */
     public BriviraKeyGenAlgorithmParameterSpec()
     {
          initDefaults(generateLabel(null, null));
     }

     /**
      * Constructs Brivira specific parameter spec with given label, and
      * extractable/persistent flags.
      * 
      * @param label generated key will be referenced with this label
      * @param extractable if true, key will be exportable
      * @param persistent if true, key will be persistent
      */
     public BriviraKeyGenAlgorithmParameterSpec(String label, boolean extractable, boolean persistent)
     {
          // A null or empty label throws IllegalArgumentException before either flag is set.
          this.setLabel(label);
          this.setExtractable(extractable);
          this.setPersistent(persistent);
     }

     private void initDefaults(String label)
     {
          this.setLabel(label);
          this.setExtractable(true);
          this.setPersistent(false);
     }

     /**
      * Returns generated key label
      * 
      * @return generated key label
      */
     public String getLabel()
     {
          return label;
     }

     private void setLabel(String value)
     {
          // Only null and empty are rejected, so label is never null once the object is
          // constructed.
          if ((value == null) || (value.isEmpty()))
          {
              throw new IllegalArgumentException(MessageUtil.getError("INVALID_KEY_LABEL"));
          }
          else
          {
              label = value;
          }
     }

     /**
      * Indicates if the resulting key is exportable
      * 
      * @return true, if key is exportable
      */
     public boolean isExtractable()
     {
          return extractable;
     }

     /**
      * Sets the Extractable flag, which determines if the result key will
      * be exportable
      * 
      * @param value true if result key should be exportable.
      */
     public void setExtractable(boolean value)
     {
          extractable = value;
     }

     /**
      * Indicates if the resulting key is persistent
      * 
      * @return true if key is persistent
      */
     public boolean isPersistant()
     {
          return persistent;
     }

     /**
      * Sets the Persistent flag of the resulting key object
      * 
      * @param value true if resulting key should be persistent.
      */
     public void setPersistent(boolean value)
     {
          persistent = value;
     }

     /**
      * @deprecated No IV is actually generated in the HSM now. Set
      * keysize.
      * @param ivSize generate IV of this size and return
      */
     @Deprecated
     protected byte[] generateIV(int ivSize)
     {
          // An ivSize of 0 gives an empty array; a negative size throws
          // NegativeArraySizeException.
          byte[] ivBytes = new byte[ivSize];

          try
          {
              // Needs a provider registered under "AES-CTR-DRBG". If none is present, the checked
              // exception is rethrown unchecked.
              SecureRandom drbg = SecureRandom.getInstance("AES-CTR-DRBG");
              drbg.nextBytes(ivBytes);
          }
          catch (NoSuchAlgorithmException e)
          {
              throw new RuntimeException("Exception in native code", e);
          }
          return ivBytes;
     }

     /**
      * label has no public setter, so it is fixed after construction; the two flags stay mutable.
      */
     private String label;
     private boolean extractable;
     private boolean persistent;
}
