package com.veltalix.encryption;

/**
 * AES-GCM keyed with the instance transmission key. Same wire format as {@link GCMEncrypter}.
 */
public class GCMStrongEncrypter extends GCMEncrypter {

    public GCMStrongEncrypter(byte[] key) {
        super(key);
    }
}
