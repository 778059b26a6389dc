package com.brivira.key.parameter;

import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;

/**
 * AES specific implementation of
 * {@link BriviraSymmetricKeyGenParameterSpec}.
 * 
 */
public class BriviraAESKeyGenParameterSpec extends BriviraSymmetricKeyGenParameterSpec
{
     /**
      * AES block size in bytes. The base rejects a supplied IV of any other length and otherwise
      * generates one of this length.
      */
     private static final int IV_SIZE = 16;

     /**
      * Creates a new AES specific {@link BriviraAESKeyGenParameterSpec}
      * object using default key size. A random label will be generated.
      * Key is marked as extractable and non-persistent.
      * 
      * @throws InvalidAlgorithmParameterException
      */
     public BriviraAESKeyGenParameterSpec() throws InvalidAlgorithmParameterException
     {
          // Default is 256 bits. The label comes out as "ck_aes_" followed by a random UUID,
          // because a null prefix becomes "ck_".
          super(256, IV_SIZE, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "aes"),
                    true, false);
     }

     /**
      * Creates a new AES specific {@link BriviraAESKeyGenParameterSpec}
      * object using specified key size. A random label will be generated.
      * Key is marked as extractable and non-persistent.
      * 
      * @param keySize
      * @throws InvalidAlgorithmParameterException
      */
     public BriviraAESKeyGenParameterSpec(int keySize) throws InvalidAlgorithmParameterException
     {
          // The base checks keySize against SUPPORTED_KEY_SIZES, so any value other than 128, 192
          // or 256 throws the AES_WRONG_KEY_SIZE error.
          super(keySize, IV_SIZE, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "aes"),
                    true, false);
     }

     /**
      * Creates a new AES specific {@link BriviraAESKeyGenParameterSpec}
      * object using default key size.
      * 
      * @param iv IV for use in cipher operations
      * @param label {@link String} representation of key label
      * @param extractable flag indicating if key should be extractable
      * @param persistent flag indicating if key should be persistent
      * @throws InvalidAlgorithmParameterException
      * @deprecated IV is deprecated
      */
     @Deprecated
     public BriviraAESKeyGenParameterSpec(byte[] iv, String label, boolean extractable, boolean persistent) throws InvalidAlgorithmParameterException
     {
          // The supplied iv must be non-null and exactly IV_SIZE bytes, or the base throws. A copy
          // is stored, not the caller's array.
          super(256, IV_SIZE, iv, label, extractable, persistent);
     }

     /**
      * Creates a new AES specific {@link BriviraAESKeyGenParameterSpec}
      * object using specified key size.
      * 
      * @param keySize key size can be 128, 192 or 256
      * @param label {@link String} representation of key label
      * @param extractable flag indicating if key should be extractable
      * @param persistent flag indicating if key should be persistent
      * @throws InvalidAlgorithmParameterException
      */
     public BriviraAESKeyGenParameterSpec(int keySize, String label, boolean extractable, boolean persistent) throws InvalidAlgorithmParameterException
     {
          super(keySize, IV_SIZE, label, extractable, persistent);
     }

     /**
      * Creates a new AES specific {@link BriviraAESKeyGenParameterSpec}
      * object using specified key size and IV structure.
      * 
      * @param keySize valid key sizes are 128, 192, 256
      * @param iv IV for use in cipher operations
      * @param label {@link String} representation of key label
      * @param extractable flag indicating if key should be extractable
      * @param persistent flag indicating if key should be persistent
      * @throws InvalidAlgorithmParameterException
      * @deprecated IV is deprecated
      */
     @Deprecated
     public BriviraAESKeyGenParameterSpec(int keySize, byte[] iv, String label, boolean extractable, boolean persistent) throws InvalidAlgorithmParameterException
     {
          super(keySize, IV_SIZE, iv, label, extractable, persistent);
     }

     /**
      * Must stay in ascending order because the base looks sizes up with Arrays.binarySearch. It
      * is static, so it is already set when the base constructor calls getSupportedKeySizes before
      * this class's instance fields are initialized.
      */
     private static final int SUPPORTED_KEY_SIZES[] =
          {
               128, 192, 256
          };

     @Override
     protected int[] getSupportedKeySizes()
     {
          // Returns a copy so callers cannot change the shared table.
          return SUPPORTED_KEY_SIZES.clone();
     }

     @Override
     protected void throwKeySizeError() throws InvalidAlgorithmParameterException
     {
          throw new InvalidAlgorithmParameterException(MessageUtil.getError("AES_WRONG_KEY_SIZE"));
     }
}
