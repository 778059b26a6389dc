/*
 * Runs end-user SAML login and logout against the program's HTTPS SSO server, with the test acting
 * as both the client app and its browser. configure starts one program, registers it, uploads a
 * generated keystore and then the IdpStub metadata, and builds an HTTP client that accepts that
 * keystore's certificate. Every test shares this program, the IdP stub, the mutable idpSettings,
 * the client key pair and base. Requests go through send, auto-posting HTML forms are replayed by
 * submit, and login chains the SP login URL, the IdP and the ACS. The three @Order tests sort
 * after the unannotated ones because they swap the keystore, restart the servers and replace the
 * IdP metadata.
 */
package com.veltalix.webservers.serviceprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalix.CloudFixture;
import com.veltalix.SsoConnectProcess;
import com.veltalix.stubs.idp.IdpStub;
import com.veltalix.util.KeySelectorFromFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * End-user SSO through the HTTPS SSO server, the test acting as the client app and its browser: one program
 * registered with the cloud stand-in, given a keystore and the IdP stand-in's metadata through /save_settings as
 * the admin page sends them, shared by every test.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SsoLoginLogoutTest {
	/**
	 * Captures the first form's action attribute while it is still HTML-escaped; submit unescapes
	 * it before posting.
	 */
	private static final Pattern ACTION = Pattern.compile("action=\"([^\"]*)\"");
	/**
	 * Matches only inputs whose name comes directly before value and whose name is word
	 * characters. login treats the first match on the IdP's page as the Base64 Response.
	 */
	private static final Pattern FIELD = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"");
	/**
	 * The IdP stub is started with this same object, and tests change its email, signBadly and
	 * spSloBinding between logins to shape what the IdP sends next.
	 */
	private final IdpStub.Settings idpSettings = new IdpStub.Settings();
	private CloudFixture fixture;
	private SsoConnectProcess program;
	private IdpStub idp;
	/**
	 * Never follows redirects, so tests can assert 302/303 and read Location. It is rebuilt when
	 * the keystore is replaced.
	 */
	private HttpClient client;
	private String base;
	/** The client's key pair; the public half is sent as "key", PKCS#1 in URL-safe Base64. */
	private KeyPair clientKey;
	/**
	 * Passed as the key query parameter; the server encrypts the returned password with it.
	 */
	private String clientKeyParam;
	/** The XML of the last Response the IdP stand-in posted back. */
	private String lastIdpResponse;

	@BeforeAll
	void configure() throws Exception {
		fixture = CloudFixture.started(s -> { });
		program = fixture.program;
		fixture.register();
		// Registration must settle before /save_settings, or the later saves would race the
		// registration restart.
		program.awaitSettled(60);

		// The keystore password must match the one load uses, or clientTrusting cannot open the
		// file.
		Path keystore = SsoConnectProcess.keystore(program.dir.resolve("sp.p12"), "secret12");
		// base is fixed before the save, so every later URL uses the port the SSO server is told
		// to listen on.
		int sslPort = SsoConnectProcess.freePort();
		base = "https://localhost:" + sslPort;
		// The map holds file uploads; the remaining arguments alternate field name and value.
		saveSettings(Map.of("ssl_file", keystore), "sso_connect_host", "localhost", "sso_ssl_port", String.valueOf(sslPort),
				"key_store_type", "PKCS12", "key_store_password", "secret12", "key_password", "secret12");
		program.awaitSettled(60);

		// The IdP stub reads the SP's entityID and endpoints from a file, so the program's SP
		// metadata is written to disk first.
		Path spMetadata = program.dir.resolve("sp-metadata.xml");
		Files.writeString(spMetadata, program.get("/sso_connect_xml").text);
		idpSettings.directory = program.dir.resolve("idp").toFile();
		idp = IdpStub.start(idpSettings.spMetadata(spMetadata.toFile()));
		saveSettings(Map.of("saml_file", idp.getMetadataFile().toPath()));
		// As the admin page does after a save without a keystore.
		program.get("/restart");
		program.awaitSettled(60);

		// The trust manager is built from the same keystore the server is given, so the TLS
		// handshake succeeds without any other certificate store.
		client = clientTrusting(keystore);
		awaitSsoServer();

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		clientKey = generator.generateKeyPair();
		// getEncoded yields X.509 SubjectPublicKeyInfo. parsePublicKey().getEncoded() keeps only
		// the inner PKCS#1 RSAPublicKey, which is then Base64url-encoded with padding.
		clientKeyParam = Base64.getUrlEncoder().encodeToString(
				SubjectPublicKeyInfo.getInstance(clientKey.getPublic().getEncoded()).parsePublicKey().getEncoded());
	}

	@AfterAll
	void stop() throws Exception {
		// configure may fail partway and leave either field null, and this cleanup still runs
		// after that.
		if (idp != null) {
			idp.stop();
		}
		if (fixture != null) {
			fixture.close();
		}
	}

	/**
	 * Used both as the TLS trust store and to read the "sp" certificate, in each case with the
	 * same fixed password as the keystore creation.
	 */
	private static KeyStore load(Path keystore) throws Exception {
		KeyStore loaded = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore.toFile())) {
			loaded.load(in, "secret12".toCharArray());
		}
		return loaded;
	}

	private static HttpClient clientTrusting(Path keystore) throws Exception {
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(load(keystore));
		SSLContext tls = SSLContext.getInstance("TLS");
		// Passing null key managers means the client presents no certificate of its own.
		tls.init(null, trust.getTrustManagers(), null);
		return HttpClient.newBuilder().sslContext(tls).version(HttpClient.Version.HTTP_1_1)
				.followRedirects(HttpClient.Redirect.NEVER).build();
	}

	private void saveSettings(Map<String, Path> files, String... fields) throws Exception {
		SsoConnectProcess.Result saved = program.saveSettings(files, fields);
		// Fails with the whole reply shown unless its JSON result is "success".
		assertEquals("success", new JSONObject(saved.text).getString("result"), saved.text);
	}

	private void awaitSsoServer() throws Exception {
		// Polls /ping every 300 ms for up to 60 s. A refused connection (IOException) and non-200
		// answers both just retry, and after the deadline the assertion fails with the program's
		// output.
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(300)) {
			try {
				if (send(base + "/ping", null).statusCode() == 200) {
					return;
				}
			} catch (IOException e) {
				// not up yet
			}
			assertTrue(System.currentTimeMillis() < end, "SSO server down: " + program.output());
		}
	}

	/**
	 * A null form sends a GET; otherwise the form goes as a url-encoded POST. Each request has a
	 * 60 s timeout.
	 */
	private HttpResponse<String> send(String url, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60));
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Turns numeric entities, decimal or with x hex, into one char, so "&#47;" and "&#x2F;" both
	 * give "/". quoteReplacement stops a decoded "$" or "\" from being read as a group reference.
	 * &amp; is replaced last, so "&amp;lt;" ends as "&lt;" rather than "<".
	 */
	private static String unescape(String html) {
		return Pattern.compile("&#(x?)(\\w+);").matcher(html).replaceAll(m -> Matcher.quoteReplacement(
				String.valueOf((char) Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16))))
				.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/** Submits an auto-posting form as the browser does. */
	private HttpResponse<String> submit(HttpResponse<String> page) throws Exception {
		// A page that is not 200 or has no form action fails here with its body.
		assertEquals(200, page.statusCode(), page.body());
		Matcher action = ACTION.matcher(page.body());
		assertTrue(action.find(), page.body());
		StringBuilder form = new StringBuilder();
		// Every FIELD match goes into the body in page order, joined by &, each value unescaped
		// first and then URL-encoded.
		for (Matcher field = FIELD.matcher(page.body()); field.find(); ) {
			form.append(form.length() == 0 ? "" : "&").append(field.group(1)).append('=')
					.append(URLEncoder.encode(unescape(field.group(2)), StandardCharsets.UTF_8));
		}
		return send(unescape(action.group(1)), form.toString());
	}

	/** The client's login URL through the IdP stand-in back to the ACS; returns the SSO server's answer. */
	private HttpResponse<String> login(String query) throws Exception {
		// The SP answers with a form posting the AuthnRequest to the IdP. Submitting it returns
		// the IdP's form carrying the Response.
		HttpResponse<String> idpAnswer = submit(send(base + "/sso-connect/saml/login?" + query, null));
		Matcher response = FIELD.matcher(idpAnswer.body());
		assertTrue(response.find(), idpAnswer.body());
		// The MIME decoder tolerates line breaks inside the Base64 value.
		lastIdpResponse = new String(Base64.getMimeDecoder().decode(response.group(2)), StandardCharsets.UTF_8);
		return submit(idpAnswer);
	}

	/**
	 * query is appended directly after "dest=vault&json", so a non-empty one must begin with "&".
	 * A JSON login answers 303 with the JSON as body.
	 */
	private JSONObject loginJson(String email, String query) throws Exception {
		idpSettings.email = email;
		HttpResponse<String> answer = login("dest=vault&json" + query);
		assertEquals(303, answer.statusCode(), answer.body());
		JSONObject json = new JSONObject(answer.body());
		assertEquals("success", json.getString("result"), json.toString());
		assertEquals(email, json.getString("email"));
		return json;
	}

	/** Decrypts a password the way the client does with the private half of its key. */
	private String decrypt(String encrypted) throws Exception {
		// Input is Base64url ciphertext, padded with PKCS#1 v1.5 under the client's private key.
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, clientKey.getPrivate());
		return new String(rsa.doFinal(Base64.getUrlDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}

	/**
	 * Opens the program's SQLite file on each call and returns -1 when the user has no row. Tests
	 * read -1 as "not synced".
	 */
	private long sqliteRevision(String email) throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + program.dir.resolve("data/sso_connect.sql"));
				PreparedStatement select = db.prepareStatement("SELECT revision FROM sso_user WHERE username = ?")) {
			select.setString(1, email);
			ResultSet row = select.executeQuery();
			return row.next() ? row.getLong(1) : -1;
		}
	}

	private JSONObject cloudUsers() throws Exception {
		JSONObject state = new JSONObject(Files.readString(fixture.settings.directory.resolve("cloud-state.json")));
		// Reads the first provider in the cloud state file, the only one registered here.
		return state.getJSONArray("providers").getJSONObject(0).getJSONObject("users");
	}

	@Test
	void a15NewUserThenReturningUserWithTheClientKey() throws Exception {
		// A first login creates the user, so the answer carries a verification code and the
		// password in plain form.
		JSONObject created = loginJson("new.user@example.com", "");
		// The IdP put the SP's entityID from its metadata in the Audience; the SP took it.
		assertTrue(lastIdpResponse.contains("Audience>" + base + "/sso-connect</"), lastIdpResponse);
		assertTrue(created.has("verification_code"), created.toString());
		assertEquals("SSO Connect Stand-in", created.getString("provider_name"));
		// sso_set_user_data reached the cloud, and the revision it answered is kept in SQLite.
		long revision = cloudUsers().getJSONObject("new.user@example.com").getLong("revision");
		assertEquals(revision, sqliteRevision("new.user@example.com"));

		// The returning login sends the key, so the password comes back encrypted, with no
		// verification code and no new revision.
		JSONObject returning = loginJson("new.user@example.com", "&key=" + clientKeyParam);
		assertFalse(returning.has("verification_code"), returning.toString());
		assertEquals(created.getString("password"), decrypt(returning.getString("password")));
		assertEquals(revision, sqliteRevision("new.user@example.com"));
	}

	/** Another instance saved the user since this program's last sync: a new password on the older copy is not saved. */
	@Test
	void a15NewPasswordOnAnOlderCopyIsRefusedThenSaved() throws Exception {
		// Creates the user, so the program holds its current revision.
		loginJson("older.copy@example.com", "");
		long providerId = fixture.cloud.getProviderIds().values().iterator().next();
		// A new user is synced at once; the sync that the next change pushes waits out the minute after it.
		fixture.cloud.addUser(providerId, "added@example.com", "x");
		// Polls every 200 ms for 30 s until the new user has a SQLite row.
		for (long end = System.currentTimeMillis() + 30000; sqliteRevision("added@example.com") < 0; Thread.sleep(200)) {
			assertTrue(System.currentTimeMillis() < end, "user_add not synced");
		}
		program.awaitSettled(60); // a sync restarts the servers
		awaitSsoServer();
		// Stores the user again in the cloud with its current value, so the cloud copy is newer
		// than the revision this program holds.
		fixture.cloud.addUser(providerId, "older.copy@example.com", cloudUsers().getJSONObject("older.copy@example.com").getString("value"));
		idpSettings.email = "older.copy@example.com";
		HttpResponse<String> refused = login("dest=vault&json&action=new_password");
		assertTrue(refused.body().contains("is out of sync"), refused.body());
		// After the refusal, a second new_password request succeeds and returns new_password.
		assertTrue(loginJson("older.copy@example.com", "&action=new_password").has("new_password"));
		program.awaitSettled(60);
		awaitSsoServer();
	}

	@Test
	void a15RedirectAnswerCarriesTheLoginToken() throws Exception {
		idpSettings.email = "redirect@example.com";
		// Without json in the query the SP answers with a 302 redirect rather than a JSON body.
		HttpResponse<String> answer = login("dest=vault&key=" + clientKeyParam);
		assertEquals(302, answer.statusCode(), answer.body());
		String location = answer.headers().firstValue("Location").orElseThrow();
		String prefix = "/vault/#email/redirect@example.com/provider_name/SSO Connect Stand-in/login_token/";
		assertTrue(location.startsWith("https://") && location.contains(prefix), location);
		// The token after the prefix is Base64url JSON. Its password field is encrypted with the
		// client key.
		JSONObject token = new JSONObject(new String(Base64.getUrlDecoder().decode(
				location.substring(location.indexOf(prefix) + prefix.length())), StandardCharsets.UTF_8));
		assertEquals("sso_login", token.getString("command"));
		assertEquals(43, decrypt(token.getString("password")).length());
	}

	@Test
	void a15BadlySignedResponseIsRefused() throws Exception {
		idpSettings.email = "forged@example.com";
		// Reset in finally, because later tests share this settings object and need correct
		// signatures.
		idpSettings.signBadly = true;
		try {
			HttpResponse<String> answer = login("dest=vault&json");
			assertEquals(200, answer.statusCode());
			assertTrue(answer.body().contains("SAML Validation error: SAML Signature is not valid"), answer.body());
			// Neither SQLite nor the cloud may have gained the user.
			assertEquals(-1, sqliteRevision("forged@example.com"));
			assertFalse(cloudUsers().has("forged@example.com"));
		} finally {
			idpSettings.signBadly = false;
		}
	}

	/** Logs in, then out through the IdP stand-in; the LogoutResponse comes back in the given binding. */
	private void logout(String binding) throws Exception {
		// The session_id from a fresh login names the session to end.
		String sessionId = loginJson("leaving@example.com", "").getString("session_id");
		idpSettings.spSloBinding = binding;
		HttpResponse<String> toIdp = send(base + "/sso-connect/saml/logout?dest=vault&json&session_id=" + sessionId, null);
		// With a 303 the SP sent the LogoutRequest by redirect; otherwise it answered with an
		// auto-posting form.
		HttpResponse<String> idpAnswer = toIdp.statusCode() == 303
				? send(toIdp.headers().firstValue("Location").orElseThrow(), null) : submit(toIdp);
		// The binding set on the IdP decides how its LogoutResponse arrives: a form for "post",
		// otherwise a Location header.
		HttpResponse<String> answer = "post".equals(binding) ? submit(idpAnswer)
				: send(idpAnswer.headers().firstValue("Location").orElseThrow(() -> new AssertionError(idpAnswer.body())), null);
		// The SP ends the logout with a 303 carrying JSON.
		assertEquals(303, answer.statusCode(), answer.body());
		JSONObject json = new JSONObject(answer.body());
		assertEquals("sso_logout", json.getString("command"));
		assertEquals("success", json.getString("result"));
	}

	@Test
	void a16LogoutResponseByPost() throws Exception {
		logout("post");
	}

	@Test
	void a16LogoutResponseByRedirect() throws Exception {
		logout("redirect");
	}

	/** The SP's own preference sends the LogoutRequest by redirect, to the IdP's redirect endpoint. */
	@Test
	void a16LogoutRequestByRedirect() throws Exception {
		// Sets the SP's endpoint preferences: SSO by post, SLO by redirect.
		SsoConnectProcess.Result saved = program.postMultipart("/save_settings", Map.of(),
				"sso_endpoint_preference", "post", "slo_endpoint_preference", "redirect");
		assertEquals("success", new JSONObject(saved.text).getString("result"), saved.text);
		program.awaitSettled(60);
		awaitSsoServer();
		try {
			logout("post");
		} finally {
			// Runs in finally so the settings are saved again and the servers settle even if the
			// logout fails.
			saveSettings(Map.of());
			program.awaitSettled(60);
			awaitSsoServer();
		}
	}

	@Test
	void a21KeySelectorFromFileReadsTheStandInMetadata() {
		String metadata = idp.getMetadataFile().toString();
		PublicKey key = new KeySelectorFromFile(metadata).readPublicKeyFromXmlFile(metadata);
		// A null key maps to null, so the test fails on the assertion rather than a
		// NullPointerException.
		assertEquals("RSA", key == null ? null : key.getAlgorithm());
	}

	@Test
	void a21IdentityProviderMetaDataMainReadsTheStandInMetadata() throws Exception {
		// Runs the metadata checker's main in a separate JVM on this JVM's classpath, with stderr
		// merged into stdout.
		Process check = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), IdentityProviderMetaData.class.getName(),
				idp.getMetadataFile().toString()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(check.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(check.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, check.exitValue(), out);
		assertTrue(out.contains("Testing SAML metadata parsing: " + idp.getMetadataFile()), out);
		assertTrue(out.contains("1 files tested") && !out.contains("Error on"), out);
	}

	@Test
	void a13DebugShowsTheMessagesOfALogin() throws Exception {
		// Clearing first means this login's AuthnRequest and Response are the only two messages
		// expected.
		program.get("/debug?clear=true");
		loginJson("debugged@example.com", "");
		JSONArray messages = new JSONObject(program.get("/debug").text).getJSONArray("messages");
		assertEquals(2, messages.length(), messages.toString());
		JSONObject request = messages.getJSONObject(0);
		assertEquals("Request", request.getString("messageCategory"));
		assertEquals(base + "/sso-connect", request.getString("entityId"));
		assertTrue(request.getString("samlContent").contains("AuthnRequest"));
		JSONObject response = messages.getJSONObject(1);
		assertEquals("Response", response.getString("messageCategory"));
		assertEquals("debugged@example.com", response.getString("username"));
		assertEquals(idp.getEntityId(), response.getString("entityId"));
		assertTrue(response.getBoolean("isSuccessful") && response.getBoolean("isValidated"), response.toString());
	}

	/** After logins with the first keystore, a replaced one signs the requests from the restart on. */
	@Test
	@Order(Integer.MAX_VALUE - 2)
	void a15RequestsAreSignedWithTheReplacedKeystore() throws Exception {
		// Sends a new keystore and turns on sign_idp_traffic, so AuthnRequests carry the SP
		// certificate.
		Path keystore = SsoConnectProcess.keystore(program.dir.resolve("sp-renewed.p12"), "secret12");
		saveSettings(Map.of("ssl_file", keystore), "key_store_type", "PKCS12", "key_store_password", "secret12",
				"key_password", "secret12", "sign_idp_traffic", "true");
		program.awaitSettled(60);
		// The server now presents the new certificate, so the client must trust the new keystore.
		client = clientTrusting(keystore);
		awaitSsoServer();
		Matcher request = FIELD.matcher(send(base + "/sso-connect/saml/login?dest=vault&json", null).body());
		assertTrue(request.find());
		// The first form field holds the AuthnRequest, HTML-escaped Base64 that may contain line
		// breaks.
		String xml = new String(Base64.getMimeDecoder().decode(unescape(request.group(2))), StandardCharsets.UTF_8);
		String certificate = Base64.getEncoder().encodeToString(load(keystore).getCertificate("sp").getEncoded());
		// Whitespace is removed because the certificate text in the XML may be wrapped.
		assertTrue(xml.replaceAll("\\s", "").contains(">" + certificate + "<"), xml);
		loginJson("renewed@example.com", "");
	}

	@Test
	@Order(Integer.MAX_VALUE - 1)
	void a10RestartBringsBothServersBack() throws Exception {
		Path log = program.dir.resolve("logs/sso_connect.log");
		// Counts server-start lines before the restart. The loop below polls every 200 ms for 30 s
		// until a new one appears.
		long starts = Files.readAllLines(log).stream().filter(l -> l.contains("Started SSL Server at")).count();
		assertEquals("{}", program.get("/restart").text);
		for (long end = System.currentTimeMillis() + 30000;
				Files.readAllLines(log).stream().filter(l -> l.contains("Started SSL Server at")).count() == starts; Thread.sleep(200)) {
			assertTrue(System.currentTimeMillis() < end, "no restart");
		}
		awaitSsoServer();
		assertEquals("Running", new JSONObject(program.get("/ping").text).getString("sso"));
		loginJson("after.restart@example.com", "");
	}

	/**
	 * Metadata with another key and no logout services, at the first IdP's address, handed over as the page does:
	 * the running program trusts the first IdP's key no more and logs out without the IdP.
	 */
	@Test
	@Order(Integer.MAX_VALUE)
	void a16WithoutIdpLogoutTheClientEndsAtLoggedOutPage() throws Exception {
		// A separate directory gives this IdP a different key, and publishSlo = false leaves its
		// metadata without logout services.
		IdpStub.Settings noSlo = new IdpStub.Settings();
		noSlo.directory = program.dir.resolve("idp-no-slo").toFile();
		noSlo.publishSlo = false;
		// Both IdPs use the original port, so the metadata's address stays the same. The first IdP
		// must stop to free that port.
		noSlo.port = idpSettings.port = URI.create(idp.getEntityId()).getPort();
		idp.stop();
		IdpStub other = IdpStub.start(noSlo);
		try {
			// The second IdP is stopped in finally so the original can start again on that port.
			saveSettings(Map.of("saml_file", other.getMetadataFile().toPath()));
		} finally {
			other.stop();
		}
		program.get("/restart");
		program.awaitSettled(60);
		awaitSsoServer();
		// The original IdP is back and signs with the old key, which the program no longer
		// accepts.
		idp = IdpStub.start(idpSettings);
		idpSettings.email = "old.key@example.com";
		HttpResponse<String> refused = login("dest=vault&json");
		assertTrue(refused.body().contains("SAML Validation error: invalid_signing_key"), refused.body());
		// Since the metadata has no logout service, the SP ends the logout itself with a redirect
		// to its logged-out page.
		HttpResponse<String> answer = send(base + "/sso-connect/saml/logout?dest=vault&username=someone@example.com", null);
		assertEquals(303, answer.statusCode());
		String location = answer.headers().firstValue("Location").orElseThrow();
		assertEquals(base + "/static/loggedout.html", location);
		HttpResponse<String> page = send(location, null);
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("You have been logged out"), page.body());
	}
}
