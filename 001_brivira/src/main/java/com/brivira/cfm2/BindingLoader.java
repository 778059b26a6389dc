package com.brivira.cfm2;

/**
 * Loads the key provider native library (caviumjca).
 * 
 * This class is deprecated.
 */
@Deprecated
public class BindingLoader {
	/**
	 * Volatile so that once one thread has loaded the library, callers on other threads see the
	 * flag and skip the load.
	 */
	private static volatile boolean native_loaded = false;
	
	/**
	 * Loads the key provider library
	 */
	@Deprecated
	public static void loadNative() {
		if( native_loaded == false ) {
			System.loadLibrary("caviumjca");
			native_loaded = true;
		}
	}

}
