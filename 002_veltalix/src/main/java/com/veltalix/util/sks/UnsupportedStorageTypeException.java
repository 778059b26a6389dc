/*
 * A SecureKeyStorageException subtype, so handlers for that parent also catch it; each constructor
 * forwards its arguments unchanged, and callers can tell this case apart by catching it first.
 */
package com.veltalix.util.sks;

public class UnsupportedStorageTypeException extends SecureKeyStorageException {

	private static final long serialVersionUID = 1L;

	public UnsupportedStorageTypeException() {
	      
	}
	  
	public UnsupportedStorageTypeException(String message) {
	    super(message);
	}
	  
	public UnsupportedStorageTypeException(Throwable cause) {
	    super(cause);
	}
	  
	public UnsupportedStorageTypeException(String message, Throwable cause) {
	    super(message, cause);
	}
	  
	public UnsupportedStorageTypeException(String message, Throwable cause,
	    boolean enableSuppression, boolean writableStackTrace) {
	    super(message, cause, enableSuppression, writableStackTrace);
	}
}
