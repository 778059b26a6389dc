package com.brivira.key.parameter;

import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;

/**
 * 3DES specific implementation of
 * {@link BriviraSymmetricKeyGenParameterSpec}.
 * 
 */
public class BriviraDESKeyGenParameterSpec extends BriviraSymmetricKeyGenParameterSpec
{
     /**
      * DES block size in bytes, used for both generated and supplied IVs.
      */
     private static final int IV_SIZE = 8;

     /**
      * Creates a new 3DES specific
      * {@link BriviraDESKeyGenParameterSpec} object using default key size
      * and IV structure. A random label will be generated. Key is marked
      * as extractable and non-persistent.
      * 
      * @throws InvalidAlgorithmParameterException
      */
     public BriviraDESKeyGenParameterSpec() throws InvalidAlgorithmParameterException
     {
          // 192 bits is the full three-key 3DES key including parity bits; 168 counts only the
          // effective bits. The label becomes "ck_3DES_" plus a random UUID.
          super(192, IV_SIZE, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "3DES"),
                    true, false);
     }

     /**
      * Creates a new 3DES specific
      * {@link BriviraDESKeyGenParameterSpec} object using specific key
      * size and IV structure. Key is marked as extractable and
      * non-persistent.
      * 
      * @param keySize valid sizes are 168 and 192
      * @throws InvalidAlgorithmParameterException
      */
     public BriviraDESKeyGenParameterSpec(int keySize) throws InvalidAlgorithmParameterException
     {
          super(keySize, IV_SIZE, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "3DES"),
                    true, false);
     }

     /**
      * Creates a new 3DES specific
      * {@link BriviraDESKeyGenParameterSpec} object using specific key
      * size, and predefined IV structure.
      * 
      * @param keySize valid key sizes are 168 or 192
      * @param iv IV to be used in cipher operations
      * @param label {@link String} representation of key label
      * @param extractable flag indicating if key should be extractable
      * @param persistent flag indicating if key should be persistent
      * @throws InvalidAlgorithmParameterException
      * @deprecated IV is deprecated
      */
     @Deprecated
     public BriviraDESKeyGenParameterSpec(int keySize, byte[] iv, String label, boolean extractable, boolean persistent) throws InvalidAlgorithmParameterException
     {
          super(keySize, IV_SIZE, iv, label, extractable, persistent);
          if (iv.length != IV_SIZE)
          {
              throw new InvalidAlgorithmParameterException(MessageUtil.getError("DES_WRONG_IV_SIZE"));
          }
     }

     /**
      * Creates a new 3DES specific
      * {@link BriviraDESKeyGenParameterSpec} object using specific key
      * size.
      * 
      * @param keySize valid sizes are 168 and 192
      * @param label {@link String} representation of key label
      * @param extractable flag indicating if key should be extractable
      * @param persistent flag indicating if key should be persistent
      * @throws InvalidAlgorithmParameterException
      */
     public BriviraDESKeyGenParameterSpec(int keySize, String label, boolean extractable, boolean persistent) throws InvalidAlgorithmParameterException
     {
          super(keySize, IV_SIZE, label, extractable, persistent);
     }

     /**
      * Ascending order is required by the binarySearch in the base. It is static so it is
      * initialized before the base constructor validates the size.
      */
     private static final int SUPPORTED_KEY_SIZES[] =
          {
               168, 192
          };

     @Override
     protected int[] getSupportedKeySizes()
     {
          // Returns a copy, so the static table cannot be altered through the return value.
          return SUPPORTED_KEY_SIZES.clone();
     }

     @Override
     protected void throwKeySizeError() throws InvalidAlgorithmParameterException
     {
          throw new InvalidAlgorithmParameterException(MessageUtil.getError("DES_WRONG_KEY_SIZE"));
     }
}
