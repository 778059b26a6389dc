/*
 * Static registry of one key store per storage type, keyed by the type's name and held in a static
 * map.
 */
package com.veltalix.util.sks;

import java.util.HashMap;
import java.util.Map;

public class SKSKeyStores {

    protected static Map<String, SKSAbstractKeyStore> keyStoreMap = new HashMap<>();

    public static SKSAbstractKeyStore get(SecureKeyStorageType sksType) {
        return keyStoreMap.get(sksType.getName());
    }

    /**
     * Putting null removes the entry; either way the previous store for that type, or null, is
     * returned.
     */
    public static SKSKeyStore put(SecureKeyStorageType sksType, SKSAbstractKeyStore keystore) {
        if (keystore == null) {
            return keyStoreMap.remove(sksType.getName());
        } else {
            return keyStoreMap.put(sksType.getName(), keystore);
        }
    }

    public static boolean containsSKSType(SecureKeyStorageType sksType) {
        return keyStoreMap.containsKey(sksType.getName());
    }

    public static void clear() {
        keyStoreMap.clear();
    }

}
