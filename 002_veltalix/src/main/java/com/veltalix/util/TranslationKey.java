/*
 * Lists message keys, each holding the resource bundle key string that Translator looks up.
 */
package com.veltalix.util;

public enum TranslationKey  {
	USER_DOESNT_EXIST("invalid_user"),
	ERROR("error"),
	NETWORK_ERROR("network_activation_error"),
	UNKNOWN_ERROR_WITH_ERROR_CODE("generic_error_with_error_code"),
	CONNECTION_ERROR("Network_error_activation");
	
	private final String key;

	TranslationKey(String key) {
		this.key = key;
	}
	
	public String get() {
		return key;
	}
}
