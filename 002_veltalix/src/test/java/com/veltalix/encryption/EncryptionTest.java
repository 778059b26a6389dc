package com.veltalix.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Guice;
import com.google.protobuf.ByteString;
import com.veltalix.proto.Authentication.EncryptedDataKeyType;
import com.veltalix.proto.Authentication.LoginResponse;
import com.veltalix.proto.Authentication.Salt;
import com.veltalix.sso.SsoConnect;
import com.veltalix.sso.apirest.APIClient;
import com.veltalix.sso.inject.AppBindings;
import com.veltalix.webservers.config.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The encryption classes through the program code that uses them: the data key of a login reply and the
 * replies encrypted with a transmission key.
 */
class EncryptionTest {
	private static final String PASSWORD = "correct horse";
	private static Configuration configuration;

	@BeforeAll
	static void injector() throws Exception {
		// Built as SsoConnect.main builds it, in a working directory of its own.
		SsoConnect.workingDirectory = Files.createTempDirectory("ssoconnect").toString() + File.separator;
		SsoConnect.injector = Guice.createInjector(new AppBindings());
		configuration = SsoConnect.injector.getInstance(Configuration.class);
	}

	@Test
	void loginReplyDataKeyIsDecryptedWithThePassword() {
		byte[] salt = BCEncryptionUtil.generateSalt();
		char[] password = PASSWORD.toCharArray();
		EncryptionParams params = BCEncryptionUtil.generateParams(password, salt,
				new BCPasswordBasedEncrypter(password, salt, 1000), 1000);
		configuration.setPassword(PASSWORD);
		configuration.setValuesFromLoginResponse(LoginResponse.newBuilder()
				.setEncryptedDataKeyType(EncryptedDataKeyType.BY_PASSWORD)
				.setEncryptedDataKey(ByteString.copyFrom(params.getEncoded())).build(), null);
		assertEquals(32, configuration.getDataKey().length);
		IllegalArgumentException wrong = assertThrows(IllegalArgumentException.class,
				() -> EncryptionUtil.decryptEncryptionParams("wrong", params.getEncoded()));
		assertEquals("Corrupted encryption parameters", wrong.getMessage());

		// The alternate form: AES-GCM under a key derived from the password with the "data_key" label.
		byte[] dataKey = BCEncryptionUtil.generateKey();
		Salt alternate = Salt.newBuilder().setName("alternate").setIterations(1000).setSalt(ByteString.copyFrom(salt)).build();
		byte[] encKey = EncryptionUtil.deriveKeyV2("data_key", PASSWORD, salt, 1000);
		configuration.setValuesFromLoginResponse(LoginResponse.newBuilder()
				.setEncryptedDataKeyType(EncryptedDataKeyType.BY_ALTERNATE)
				.setEncryptedDataKey(ByteString.copyFrom(new GCMEncrypter(encKey).encrypt(dataKey))).build(), alternate);
		assertArrayEquals(dataKey, configuration.getDataKey());
	}

	@Test
	void transmissionKeyRepliesAreDecodedAndTamperingIsRefused() {
		byte[] key = BCEncryptionUtil.generateKey();
		byte[] json = "{\"result\":\"success\",\"sso_key\":\"k\"}".getBytes(StandardCharsets.UTF_8);
		// A reply under the instance transmission key (APIEncryptedService), decoded as APIClient decodes it.
		byte[] reply = new GCMStrongEncrypter(key).encrypt(json);
		assertEquals("k", APIClient.decodeResponse(new GCMEncrypter(key), reply).getString("sso_key"));
		// A plain JSON body (an error reply) is taken as it is.
		assertEquals("fail", APIClient.decodeResponse(new GCMEncrypter(key), "{\"result\":\"fail\"}".getBytes(StandardCharsets.UTF_8))
				.getString("result"));

		reply[20] ^= 1;
		assertThrows(IllegalArgumentException.class, () -> APIClient.decodeResponse(new GCMEncrypter(key), reply));
	}
}
