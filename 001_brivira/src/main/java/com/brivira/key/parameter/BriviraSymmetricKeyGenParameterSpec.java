package com.brivira.key.parameter;

import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents the parameters used for symmetric key generation, against specific
 * Brivira HSM device.
 * 
 */
public abstract class BriviraSymmetricKeyGenParameterSpec extends
          BriviraKeyGenAlgorithmParameterSpec
{
     private static Logger logger = LogManager.getLogger("BriviraSymmetricKeyGenParameterSpec");

     /**
      * @deprecated Use the constructor with subclass parameters.
      */
     @Deprecated
     protected BriviraSymmetricKeyGenParameterSpec(int keySize, int ivSize) throws InvalidAlgorithmParameterException
     {
          // Generate Label automatically.
          super(BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "aes"), true, false);
          // setKeySize calls the abstract getSupportedKeySizes while the subclass is still being
          // constructed, so subclasses must keep their size tables in static fields.
          this.setKeySize(keySize);
          this.setIv(generateIV(ivSize));
     }

     /**
      * @deprecated
      */
     @Deprecated
     protected BriviraSymmetricKeyGenParameterSpec(int keySize, int ivLength, byte[] iv, String label,
                                                  boolean extractable, boolean persistent) throws InvalidAlgorithmParameterException
     {
          super(label, extractable, persistent);

          this.setKeySize(keySize);

          // A null iv and a wrong length both throw WRONG_IV_SIZE, with the expected length in the
          // message.
          if ((iv == null) || (iv.length != ivLength))
          {
              throw new InvalidAlgorithmParameterException(MessageUtil.getError("WRONG_IV_SIZE", ivLength));
          }
          else
          {
              this.setIv(iv);
          }
     }

     /**
      * @deprecated
      */
     @Deprecated
     protected BriviraSymmetricKeyGenParameterSpec(int keySize, int ivLength, String label,
                                                  boolean extractable, boolean persistent)throws InvalidAlgorithmParameterException
     {
          super(label, extractable, persistent);

          this.setKeySize(keySize);

          // Generates a random IV of ivLength bytes through generateIV.
          this.setIv(generateIV(ivLength));
     }

     /**
      * Returns size of the key to be generated, in bits
      * 
      * @return size of the key to be generated, in bits
      */
     public int getKeySize()
     {
          return keySize;
     }

     /**
      * Sets the size of the key to be generated in bits
      * 
      * @param value Size of the key to be generated, in bits
      * @throws InvalidAlgorithmParameterException
      */
     public void setKeySize(int value) throws InvalidAlgorithmParameterException
     {
          // Validation runs before assignment, so a rejected size leaves the previous keySize in
          // place.
          checkKeySize(value);
          keySize = value;
     }

    /**
     * @return Get the IV, which is no longer supported or needed.
     * @deprecated Not supported.
     */
    @Deprecated
    public byte[] getIv()
    {
        // Returns a copy so the stored IV cannot be changed through the result.
        return this.iv == null ? null : this.iv.clone();
    }

    /**
     * Stores a copy of the given IV.
     * 
     * @param value initialization vector
     * @deprecated No longer used or supported
     */
    @Deprecated
    private void setIv(byte[] value)
    {
        // Copies the caller's array rather than keeping it. value must be non-null.
        iv = new byte[value.length];
        System.arraycopy(value, 0, iv, 0, value.length);
    }

     /**
      * Provides a list of key sizes to be used when generating session keys.
      * 
      * @return List of key sizes to be used when generating session keys
      */
     protected abstract int[] getSupportedKeySizes();

     /**
      * Throws an Algorithm Parameter Exception indicating an unsupported
      * key size was used.
      * 
      * @throws InvalidAlgorithmParameterException
      */
     protected abstract void throwKeySizeError() throws InvalidAlgorithmParameterException;

     private void checkKeySize(int keySize) throws InvalidAlgorithmParameterException
     {
          // getSupportedKeySizes must return an ascending array, or binarySearch may miss valid
          // sizes. throwKeySizeError is expected to throw; if it returns, the size is accepted.
          if (Arrays.binarySearch(getSupportedKeySizes(), keySize) < 0)
              throwKeySizeError();
     }

     private int keySize;
     private byte[] iv;
}
