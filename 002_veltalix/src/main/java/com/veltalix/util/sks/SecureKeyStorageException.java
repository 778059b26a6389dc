/*
 * Checked exception declared by secure key storage operations such as initialize; each constructor
 * passes its arguments unchanged to Exception, so message and cause behave exactly as there.
 */
package com.veltalix.util.sks;

public class SecureKeyStorageException extends Exception {
  private static final long serialVersionUID = 1L;
  
  public SecureKeyStorageException() {
  
  }
  
  public SecureKeyStorageException(String message) {
    super(message);
  }
  
  public SecureKeyStorageException(Throwable cause) {
    super(cause);
  }
  
  public SecureKeyStorageException(String message, Throwable cause) {
    super(message, cause);
  }
  
  public SecureKeyStorageException(String message, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
