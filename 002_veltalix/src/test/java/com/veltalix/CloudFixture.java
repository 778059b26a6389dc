package com.veltalix;

import com.veltalix.stubs.cloud.CloudStub;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: the cloud backend stand-in and SSOConnect started against it, the program pointed at the
 * stand-in by settings alone (ssoconnect.properties, trust store, hosts file) and trusting the stand-in's
 * server key through the stand-in's launcher.
 */
public class CloudFixture implements AutoCloseable {
	public final CloudStub cloud;
	public final SsoConnectProcess program;
	public final CloudStub.Settings settings = new CloudStub.Settings();

	public CloudFixture(Consumer<CloudStub.Settings> configure) throws Exception {
		program = new SsoConnectProcess();
		settings.directory = program.dir.resolve("cloud-stub");
		settings.programDirectory = program.dir;
		configure.accept(settings);
		cloud = CloudStub.start(settings);
		program.jvmOptions.add("-Djavax.net.ssl.trustStore=" + cloud.getTrustStore());
		program.jvmOptions.add("-Djavax.net.ssl.trustStorePassword=" + CloudStub.TRUST_STORE_PASSWORD);
		program.jvmOptions.add("-Djdk.net.hosts.file=" + cloud.getHostsFile());
		program.mainClass.add(0, "com.veltalix.stubs.cloud.Launcher");
		program.mainClass.set(1, settings.directory.toString());
	}

	public static CloudFixture started(Consumer<CloudStub.Settings> configure) throws Exception {
		CloudFixture fixture = new CloudFixture(configure);
		fixture.program.start();
		return fixture;
	}

	/** Posts the admin login form as the admin page does. */
	public JSONObject login(String password) throws Exception {
		return new JSONObject(program.postForm("/login", "region", "us", "username", settings.username,
				"password", password).text);
	}

	/** Logs in, lists the service providers and registers this instance with the first one. */
	public JSONObject register() throws Exception {
		JSONObject login = login(settings.password);
		if (!"logged_in".equals(login.optString("action"))) {
			throw new IllegalStateException("login: " + login);
		}
		JSONArray providers = new JSONObject(program.postForm("/get_sso_service_providers").text)
				.getJSONArray("sso_services");
		JSONObject provider = providers.getJSONObject(0);
		return new JSONObject(program.postForm("/initialize_sso_service_provider_instance",
				"sso_service_provider_id", String.valueOf(provider.get("sso_service_provider_id")),
				"sso_service_provider_name", provider.optString("name"), "locale", "en_US").text);
	}

	@Override
	public void close() throws Exception {
		program.close();
		cloud.stop();
	}
}
