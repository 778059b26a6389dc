/*
 * Looks up localized strings for TranslationKey values in the "translation.strings" resource
 * bundle. The injector creates one shared instance, and its constructor loads the en_US bundle.
 * setLocale replaces that bundle for every later lookup by anyone holding the instance. get falls
 * back to the raw key when the bundle lacks it or holds only blank text, and getLocale turns a
 * supported locale tag into a Locale and maps anything else to Locale.US.
 */
package com.veltalix.util;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class Translator {
	private static final Logger logger = LogManager.getLogger(Translator.class);
	/**
	 * Locale tags that getLocale accepts; only the keys are read here, not the language names.
	 */
	private static final Map<String, String> supportedLocales = new HashMap<>();
	private ResourceBundle resourceBundle;
	
	static {
		supportedLocales.put("en_US",  "English");
		supportedLocales.put("en_GB",  "EnglishUK");
		supportedLocales.put("de_DE",  "German");
		supportedLocales.put("es_ES",  "Spanish");
		supportedLocales.put("fr_FR",  "French");
		supportedLocales.put("it_IT",  "Italian");
		supportedLocales.put("nl_NL",  "Dutch");
		supportedLocales.put("pt_PT",  "Portuguese");
		supportedLocales.put("ru_RU",  "Russian");
		supportedLocales.put("ar_AE",  "Arabic");
		supportedLocales.put("el_GR",  "Greek");
		supportedLocales.put("iw_IL",  "Hebrew");
		supportedLocales.put("ja_JA",  "Japanese");
		supportedLocales.put("ko_KR",  "Korean");
		supportedLocales.put("zh_CN",  "ChineseSimplified");
		supportedLocales.put("zh_TW",  "ChineseTradTaiwan");
		supportedLocales.put("zh_HK",  "ChineseTradHongKong");
		supportedLocales.put("pl_PL",  "Polish");
		supportedLocales.put("pt_BR",  "PortugueseBrazil");
		supportedLocales.put("ro_RO",  "Romanian");
		supportedLocales.put("sk_SK", "Slovak");
	}

	@Inject
	public Translator() {
		this.setLocale(getLocale("en_US"));
	}
	
    public Translator setLocale(Locale locale) {
		// getBundle picks the closest matching bundle using the usual locale fallback, and throws
		// MissingResourceException if none exists at all.
		this.resourceBundle = ResourceBundle.getBundle("translation.strings", locale);
        return this;
    }

	/**
	 * Gets the localized String for the passed translation key. If the localized String is missing or blank,
	 * the key itself is returned.
	 *
	 * @param translationKey The key whose value is looked up in the "translation.strings" resource bundle
	 * @return The localized String value of the requested key
	 */
	public String get(TranslationKey translationKey) {
		try {
			String value =  this.resourceBundle.getString(translationKey.get());
			return (!StringUtils.isBlank(value) ? value : translationKey.get());
		} catch (MissingResourceException mre) {
			// Logged at debug level only; the caller still receives the key itself as the text.
			logger.debug("Missing translation key: " + translationKey.get());
			return translationKey.get();
		}
	}
	
	public static Locale getLocale(String locale) {
		if (supportedLocales.containsKey(locale)) {
			// parts[1] exists because every supported key contains exactly one underscore; for
			// example, "pt_BR" becomes language "pt" and country "BR".
			String[] parts = locale.trim().split("_");
			return new Locale(parts[0], parts[1]);
		}
		// Null or unlisted tags, including those that differ only in case, fall back to US
		// English.
		return Locale.US;
	}
}
