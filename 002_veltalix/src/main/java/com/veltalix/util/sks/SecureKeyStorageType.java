/*
 * Lists the supported secure key storage back ends, each with a short name, a long name, a
 * KeyStore format and a provider name. get resolves a configured name to one of the constants, and
 * getJSON describes a constant together with the required properties a caller supplies.
 */
package com.veltalix.util.sks;

import java.security.KeyStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public enum SecureKeyStorageType {

  // Each SKS implementation requires an entry here
  Luna("Luna", "Gemalto SafeNet Luna HSM", "Luna", "Luna", "com.veltalix.util.sks.SKSLunaKeyStore"),
  AWSv2("AWSv2", "AWS Brivira CloudHsmV2", "Brivira", "Brivira", "com.veltalix.util.sks.SKSBriviraKeyStore"),
  Mock("Mock", "Mock Secure KeyStore for Testing", "PKCS12", "SunJCE", "com.veltalix.util.sks.SKSMockKeyStore"),
  MockInaccessible("MockInaccessible", "Mock Inaccessible Secure KeyStore for Testing", "PKCS12", "SunJCE", "com.veltalix.util.sks.SKSMockInaccessibleKeyStore");
  
  /**
   * name is what get matches and what error messages show; format and provider are returned by
   * their getters and reported by getJSON.
   */
  private final String name;
  private final String longName;
  private final String format;
  private final String provider;
  
  SecureKeyStorageType(String _name) {
    this(_name, _name, KeyStore.getDefaultType(), KeyStore.getDefaultType(), null);
  }
  
  SecureKeyStorageType(String _name, String _longName, String _format, String _provider, String _implementationClassName) {
    this.name = _name;
    this.longName = _longName;
    this.format = _format;
    this.provider = _provider;
  }
  
  public String getName() {
    return this.name;
  }
  
  public String getLongName() {
    return this.longName;
  }
  
  public String getFormat() {
    return this.format;
  }
  
  public String getProvider() {
    return this.provider;
  }
  
  /**
   * Trims the input and compares it, ignoring case, with each constant's name and long name in
   * declaration order, returning the first match; null or an unmatched string gives null. Example:
   * " mock " returns Mock, while "mockinacc" matches nothing.
   */
  public static SecureKeyStorageType get(String name) {
    if (name != null) {
      name = name.trim();
      for (SecureKeyStorageType type : SecureKeyStorageType.values()) {
        if (type.getName().equalsIgnoreCase(name) || type.getLongName().equalsIgnoreCase(name)) {
          return type;
        }
      }
    }
    return null;
  }

  private static final Logger logger = LogManager.getLogger(SecureKeyStorageType.class);
	
  /**
   * Describes this storage type as JSON (name, long_name, provider, format)
   * together with the given required properties.
   */
  public JSONObject getJSON(JSONObject requiredProperties) {
    JSONObject json = new JSONObject();
    logger.debug("Retrieving required properties for {}", name);
    json.put("name", name);
    json.put("long_name", longName);
    json.put("provider", provider);
    json.put("format", format);
    json.put("required_properties", requiredProperties);
    return json;
  }
}
