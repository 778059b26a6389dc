/*
 * Turns an encoded auth token into an AuthToken. The URL-safe Base64 token and the
 * build-properties public key go to EncryptionUtil.validateRsaSignature. The bytes it returns are
 * decrypted with the caller's transmission key, and the first 24 are read as three longs. Any
 * exception along the way, including bad Base64, yields null, so callers must check the result for
 * null.
 */
package com.veltalix.sso.api;

import com.google.common.primitives.Longs;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.encryption.BCStrongEncrypter;
import com.veltalix.encryption.EncryptionUtil;
import com.veltalix.typesafety.BuildProperties;

import java.util.Base64;

@Singleton
public class AuthTokenFactory {

    private final BuildProperties buildProperties;

    @Inject
    public AuthTokenFactory(BuildProperties buildProperties) {
        this.buildProperties = buildProperties;
    }


    public AuthToken get(byte[] transmissionKey, String encryptedToken) {
        try {
            byte[] data = EncryptionUtil.validateRsaSignature(Base64.getUrlDecoder().decode(buildProperties.getProperty("transmission.public.key")),
                    Base64.getUrlDecoder().decode(encryptedToken));
            BCStrongEncrypter encrypter = new BCStrongEncrypter(transmissionKey);

            data =  encrypter.decrypt(data);

            byte[] ssoServiceProviderId = new  byte[8];
            byte[] ssoInstanceId        = new  byte[8];
            byte[] time                 = new  byte[8];
            int srcPos = 0;
            // Layout: bytes 0-7 are the provider id, 8-15 the instance id and 16-23 the time.
            // Longs.fromByteArray reads big-endian, so 00 00 00 00 00 00 00 01 gives 1. Fewer than
            // 24 bytes makes arraycopy throw, which returns null.
            System.arraycopy(data, srcPos, ssoServiceProviderId, 0, 8);
            srcPos += 8;
            System.arraycopy(data, srcPos, ssoInstanceId,        0, 8);
            srcPos += 8;
            System.arraycopy(data, srcPos, time,                 0, 8);

            return new AuthToken(Longs.fromByteArray(ssoServiceProviderId), Longs.fromByteArray(ssoInstanceId), Longs.fromByteArray(time));

        } catch (Exception e) {
            return null;
        }
    }
}
