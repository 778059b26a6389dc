/*
 * Stand-in of the cloud backend of the SSO service, for development and tests; not the real backend.
 * It holds one made-up account and enterprise on this machine and answers the calls the program makes.
 */
package com.veltalix.stubs.cloud;

import static com.veltalix.stubs.cloud.StubCrypto.b64;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.json.JSONObject;

/**
 * Stand-in of the cloud backend of the SSO service, for development and tests (not the real
 * backend). One HTTPS port on this machine, with a certificate of its own, serves:
 * <ul>
 * <li>{@code /api/rest/<call>}: protobuf calls in the ApiRequest envelope ({@link RestApi});</li>
 * <li>{@code /api/v2/} and {@code /api/rest/vault/execute_v2_command}: the JSON commands
 * ({@link CommandApi});</li>
 * <li>{@code /api/enc/}: the instance envelope ({@link CommandApi});</li>
 * <li>the push websockets: type 1 at the URL that {@code get_sso_push_info} hands out and type 2
 * at {@code /wss_open_connection/...} ({@link PushHub});</li>
 * <li>{@code /sso_connect/sso_connect_version.txt}: the version file;</li>
 * <li>{@code /stub/<operation>}: controls for a person at the command line (approve a push, add or
 * delete a user, change a setting).</li>
 * </ul>
 * A leading path segment that starts with a dot (such as {@code /.veltalix.com}) is ignored, so the
 * program reaches the stand-in with the build property {@code environment=localhost:<port>/}.
 * Start it with {@link #start(Settings)} from a test, or with {@link #main(String[])}; both write
 * the trust store, the keys and the settings the program needs into the data directory.
 */
public class CloudStub {

    private static final Logger logger = LogManager.getLogger(CloudStub.class);
    public static final String TRUST_STORE_PASSWORD = "changeit";
    private static final String TLS_FILE = "tls.p12";
    private static final String TRUST_STORE_FILE = "truststore.p12";
    private static final String HOSTS_FILE = "hosts";
    private static final String PROPERTIES_FILE = "cloud-stub.properties";
    private static final String HOST = "127.0.0.1";
    private static final int ITERATIONS = 1000;
    private static final String PROVIDER = "SSO Connect Stand-in";
    /** The KeeperEncryption.PUBLIC_KEYS index the stand-in's server key is meant for. */
    static final int KEY_ID = 1;

    /**
     * What the stand-in is started with. Account settings are applied at every start; keys, ids,
     * devices, instances, settings and users are kept in the data directory.
     */
    public static class Settings {
        /** 0 picks a free port. */
        public int port = 0;
        public Path directory = Paths.get("cloud-stub");
        public String username = "admin@example.com";
        public String password = "stub-password";
        /**
         * Second-factor channels asked for at login: any of totp, sms, keeper, dna. Empty: none. Read at each
         * login, as is deviceApproval, so a test may change both while the stand-in runs.
         */
        public List<String> twoFactor = new ArrayList<>();
        /** Whether a device must be approved with an emailed code before it can log in. */
        public boolean deviceApproval;
        public String availableVersion = "14.1.0";
        /** If set, environment and transmission.public.key are merged into its ssoconnect.properties. */
        public Path programDirectory;
    }

    /** An error reply: status, the "error" field and its message. */
    public static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String error;
        /** For error "key": the key id the client must use instead. */
        int keyId;

        ApiError(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }

        JSONObject toJson() {
            JSONObject json = new JSONObject().put("result", "fail").put("error", error).put("result_code", error)
                    .put("message", getMessage());
            return keyId > 0 ? json.put("key_id", keyId) : json;
        }
    }

    final Settings settings;
    final CloudState state;
    final PushHub push;
    final RestApi rest;
    final CommandApi commands;
    private final List<String> outbox = Collections.synchronizedList(new ArrayList<>());
    private Server server;
    private int port;

    private CloudStub(Settings settings, CloudState state) {
        this.settings = settings;
        this.state = state;
        this.push = new PushHub(this);
        this.rest = new RestApi(this);
        this.commands = new CommandApi(this);
    }

    /**
     * Loads or creates the data in the settings' directory, starts the HTTPS server and writes
     * the files the program needs.
     */
    public static CloudStub start(Settings settings) throws Exception {
        Files.createDirectories(settings.directory);
        CloudState state = CloudState.load(settings.directory);
        CloudStub stub = new CloudStub(settings, state);
        synchronized (state) {
            stub.prepareState();
        }
        stub.startServer();
        stub.writeFiles();
        logger.info("cloud backend stand-in listening on https://{}:{}/", HOST, stub.port);
        return stub;
    }

    public void stop() throws Exception {
        push.closeAll();
        server.stop();
    }

    public int getPort() {
        return port;
    }

    /** The value for the program's build property {@code environment}. */
    public String getEnvironment() {
        return "localhost:" + port + "/";
    }

    /** The stand-in's server key, PKCS#1 in URL-safe Base64, for KeeperEncryption.PUBLIC_KEYS[KEY_ID]. */
    public String getServerPublicKey() {
        return b64(StubCrypto.pkcs1Public(state.serverKey.getPublic()));
    }

    /** The value for the program's build property {@code transmission.public.key}. */
    public String getTransmissionPublicKey() {
        return b64(StubCrypto.pkcs1Public(state.transmissionKey.getPublic()));
    }

    /** A PKCS#12 trust store holding the stand-in's certificate, password {@link #TRUST_STORE_PASSWORD}. */
    public Path getTrustStore() {
        return settings.directory.resolve(TRUST_STORE_FILE).toAbsolutePath();
    }

    /** A hosts file (for {@code -Djdk.net.hosts.file}) that maps the push host to this machine. */
    public Path getHostsFile() {
        return settings.directory.resolve(HOSTS_FILE).toAbsolutePath();
    }

    /** Service provider ids by name. */
    public Map<String, Long> getProviderIds() {
        Map<String, Long> ids = new LinkedHashMap<>();
        synchronized (state) {
            state.providers.values().forEach(p -> ids.put(p.name, p.id));
        }
        return ids;
    }

    /** Every text message and email the stand-in has "sent" (codes included), oldest first. */
    public List<String> getOutbox() {
        synchronized (outbox) {
            return new ArrayList<>(outbox);
        }
    }

    /** The code the account's authenticator app shows now. */
    public String currentTotp() {
        return StubCrypto.totp(state.totpSecret, System.currentTimeMillis());
    }

    /**
     * Answers the pending push (keeper or dna channel) of the user's login, as the user's phone
     * would, with a frame on the type-2 websocket of the device that logs in.
     *
     * @return false when no push is pending for this user
     */
    public boolean approvePush(String username, boolean approve) {
        return rest.answerPush(username, approve);
    }

    /**
     * Adds or replaces a user of the provider, as another instance would, and pushes user_add for a
     * new user or sso_sync for a replaced one.
     */
    public void addUser(long providerId, String username, String passwordData) throws ApiError {
        boolean replaced;
        synchronized (state) {
            CloudState.Provider provider = provider(providerId);
            provider.revision++;
            replaced = provider.users.put(username, new CloudState.Entry(passwordData, provider.revision, provider.revision)) != null;
            provider.deleted.remove(username);
            state.save();
        }
        push.sendType1(providerId, 0, replaced ? "sso_sync" : "user_add");
    }

    /** Deletes a user of the provider and pushes user_delete. */
    public void deleteUser(long providerId, String username) throws ApiError {
        synchronized (state) {
            CloudState.Provider provider = provider(providerId);
            if (provider.users.remove(username) == null) {
                throw new ApiError(404, "not_found", "no user " + username);
            }
            provider.revision++;
            provider.deleted.put(username, provider.revision);
            state.save();
        }
        push.sendType1(providerId, 0, "user_delete");
    }

    /** Removes an instance from its provider, as the admin console would; its requests are refused from then on. */
    public void removeInstance(long instanceId) {
        synchronized (state) {
            state.instances.remove(instanceId);
            state.save();
        }
    }

    /**
     * Stores a setting (SHARED, KEYSTORE or IPD_METADATA) encrypted with the provider's SSO key,
     * as the admin console would, and pushes sso_sync.
     */
    public void putSetting(long providerId, String setting, byte[] plain) throws ApiError {
        synchronized (state) {
            CloudState.Provider provider = provider(providerId);
            commands.storeSetting(provider, setting, b64(StubCrypto.cbcEncrypt(provider.ssoKey, plain, true)));
            state.save();
        }
        push.sendType1(providerId, 0, "sso_sync");
    }

    /**
     * The value of a setting (SHARED, KEYSTORE or IPD_METADATA) of the provider as the admin
     * console would show it, decrypted with the provider's SSO key; null when none was stored.
     */
    public byte[] getSetting(long providerId, String setting) throws ApiError {
        synchronized (state) {
            CloudState.Entry entry = provider(providerId).settings.get(setting);
            return entry == null ? null : StubCrypto.cbcDecrypt(provider(providerId).ssoKey, StubCrypto.unb64(entry.value));
        }
    }

    CloudState.Provider provider(long providerId) throws ApiError {
        CloudState.Provider provider = state.providers.get(providerId);
        if (provider == null) {
            throw new ApiError(404, "not_found", "no sso service provider " + providerId);
        }
        return provider;
    }

    /**
     * Records and prints a message the real backend would send by text message or email.
     */
    void send(String message) {
        outbox.add(message);
        System.out.println("[cloud stand-in] " + message);
    }

    private void prepareState() {
        if (state.serverKey == null) {
            state.serverKey = StubCrypto.rsaKeyPair();
            state.transmissionKey = StubCrypto.rsaKeyPair();
            state.accountUid = StubCrypto.random(16);
            state.dataKey = StubCrypto.random(32);
            KeyPair accountKey = StubCrypto.rsaKeyPair();
            state.rsaPublicKey = StubCrypto.pkcs1Public(accountKey.getPublic());
            state.encryptedPrivateKey = StubCrypto.cbcEncrypt(state.dataKey,
                    StubCrypto.pkcs1Private(accountKey.getPrivate()), true);
            state.totpSecret = StubCrypto.random(20);
            state.treeKey = StubCrypto.random(32);
        }
        // A new password or user name gets a new salt; the data key stays.
        if (!settings.username.equals(state.username)
                || !StubCrypto.same(StubCrypto.pbkdf2(settings.password, state.authSalt, state.iterations), state.authHash)) {
            state.username = settings.username;
            state.iterations = ITERATIONS;
            state.authSalt = StubCrypto.random(16);
            state.authHash = StubCrypto.pbkdf2(settings.password, state.authSalt, state.iterations);
            state.encryptionParams = StubCrypto.encryptionParams(settings.password, state.dataKey, state.iterations);
        }
        if (state.providers.values().stream().noneMatch(p -> p.name.equals(PROVIDER))) {
            CloudState.Provider provider = new CloudState.Provider();
            provider.id = state.newId();
            provider.name = PROVIDER;
            provider.ssoKey = StubCrypto.random(32);
            state.providers.put(provider.id, provider);
        }
        for (String channel : settings.twoFactor) {
            state.channelUids.computeIfAbsent(RestApi.channelType(channel).name(), k -> b64(StubCrypto.random(16)));
        }
        state.save();
    }

    private void startServer() throws Exception {
        KeyStore tls = tlsKeyStore();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(tls);
        ssl.setKeyStorePassword(TRUST_STORE_PASSWORD);
        HttpConfiguration https = new HttpConfiguration();
        SecureRequestCustomizer customizer = new SecureRequestCustomizer();
        customizer.setSniHostCheck(false);
        https.addCustomizer(customizer);

        server = new Server();
        ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
                new HttpConnectionFactory(https));
        connector.setHost(HOST);
        connector.setPort(settings.port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                handle(request, response);
            }
        }), "/");
        JettyWebSocketServletContainerInitializer.configure(context, (servletContext, container) -> {
            container.setIdleTimeout(Duration.ofDays(1));
            container.addMapping("regex|^(/\\.[^/]+)?/wss_open_connection/.+$", push::openType2);
            container.addMapping("regex|^(/\\.[^/]+)?" + PushHub.TYPE_1_PATH + ".+$", push::openType1);
        });
        server.setHandler(context);
        server.start();
        port = connector.getLocalPort();
    }

    private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        String prefix = "";
        if (path.startsWith("/.")) {
            int end = path.indexOf('/', 1);
            prefix = end < 0 ? path : path.substring(0, end);
            path = end < 0 ? "/" : path.substring(end);
        }
        logger.debug("{} {}", request.getMethod(), path);
        try {
            if (path.equals("/api/rest/ping")) {
                reply(response, 200, "text/plain", StubCrypto.utf8("alive"));
            } else if (path.startsWith("/api/rest/")) {
                rest.handle(path.substring("/api/rest/".length()), body(request), response);
            } else if (path.equals("/api/v2/")) {
                JSONObject answer = commands.execute(new JSONObject(new String(body(request), StandardCharsets.UTF_8)));
                reply(response, 200, "application/json", StubCrypto.utf8(answer.toString()));
            } else if (path.equals("/api/enc/")) {
                String pushBase = "wss://" + request.getHeader("Host") + prefix;
                reply(response, 200, "application/octet-stream", commands.handleEncrypted(body(request), pushBase));
            } else if (path.equals("/sso_connect/sso_connect_version.txt")) {
                reply(response, 200, "text/plain",
                        StubCrypto.utf8(new JSONObject().put("version", settings.availableVersion).toString()));
            } else if (path.startsWith("/stub/")) {
                control(path.substring("/stub/".length()), request);
                reply(response, 200, "application/json", StubCrypto.utf8("{\"result\":\"success\"}"));
            } else {
                throw new ApiError(404, "not_found", "no such path " + path);
            }
        } catch (ApiError e) {
            logger.info("{} {}: {} {}", request.getMethod(), path, e.status, e.getMessage());
            reply(response, e.status, "application/json", StubCrypto.utf8(e.toJson().toString()));
        } catch (RuntimeException e) {
            logger.error("{} {} failed: {}", request.getMethod(), path, e.getMessage(), e);
            reply(response, 400, "application/json",
                    StubCrypto.utf8(new ApiError(400, "bad_request", String.valueOf(e.getMessage())).toJson().toString()));
        }
    }

    private static byte[] body(HttpServletRequest request) throws IOException {
        try (InputStream in = request.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static void reply(HttpServletResponse response, int status, String contentType, byte[] body) throws IOException {
        response.setStatus(status);
        response.setContentType(contentType);
        response.setContentLength(body.length);
        try (OutputStream out = response.getOutputStream()) {
            out.write(body);
        }
    }

    private void control(String operation, HttpServletRequest request) throws ApiError {
        String username = request.getParameter("username");
        String provider = request.getParameter("provider");
        long providerId = provider == null ? state.providers.keySet().iterator().next() : Long.parseLong(provider);
        switch (operation) {
            case "approve_push":
            case "reject_push":
                if (!approvePush(username, operation.equals("approve_push"))) {
                    throw new ApiError(404, "not_found", "no push pending for " + username);
                }
                break;
            case "add_user":
                addUser(providerId, username, request.getParameter("password_data"));
                break;
            case "delete_user":
                deleteUser(providerId, username);
                break;
            case "put_setting":
                putSetting(providerId, request.getParameter("setting"),
                        StubCrypto.utf8(request.getParameter("value")));
                break;
            default:
                throw new ApiError(404, "not_found", "no such operation " + operation);
        }
    }

    /**
     * The TLS key and certificate, kept in the data directory and made again when the certificate
     * has expired.
     */
    private KeyStore tlsKeyStore() throws Exception {
        List<String> names = List.of("127.0.0.1", "localhost", "push.services.localhost");
        Path file = settings.directory.resolve(TLS_FILE);
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                store.load(in, TRUST_STORE_PASSWORD.toCharArray());
            }
            X509Certificate cert = (X509Certificate) store.getCertificate("tls");
            if (cert.getNotAfter().after(new Date())) {
                return store;
            }
        }
        KeyPair key = StubCrypto.rsaKeyPair();
        List<GeneralName> alternatives = new ArrayList<>();
        for (String name : names) {
            alternatives.add(new GeneralName(name.matches("[0-9.]+") ? GeneralName.iPAddress : GeneralName.dNSName, name));
        }
        X500Name subject = new X500Name("CN=Cloud backend stand-in");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 3650L * 86_400_000L), subject, key.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(alternatives.toArray(new GeneralName[0])));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        store.load(null, null);
        store.setKeyEntry("tls", key.getPrivate(), TRUST_STORE_PASSWORD.toCharArray(), new Certificate[] {cert});
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        return store;
    }

    /**
     * Writes the trust store, the hosts file, cloud-stub.properties (read by {@link Launcher}) and,
     * when a program directory is set, the two build properties into its ssoconnect.properties.
     */
    private void writeFiles() throws Exception {
        KeyStore tls = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(settings.directory.resolve(TLS_FILE))) {
            tls.load(in, TRUST_STORE_PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("cloud-stub", tls.getCertificate("tls"));
        try (OutputStream out = Files.newOutputStream(getTrustStore())) {
            trust.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        Files.writeString(getHostsFile(), "127.0.0.1 localhost push.services.localhost\n");

        Properties properties = new Properties();
        properties.setProperty("environment", getEnvironment());
        properties.setProperty("transmission.public.key", getTransmissionPublicKey());
        properties.setProperty("key_id", String.valueOf(KEY_ID));
        properties.setProperty("server_public_key", getServerPublicKey());
        properties.setProperty("trust_store", getTrustStore().toString());
        properties.setProperty("trust_store_password", TRUST_STORE_PASSWORD);
        properties.setProperty("hosts_file", getHostsFile().toString());
        try (OutputStream out = Files.newOutputStream(settings.directory.resolve(PROPERTIES_FILE))) {
            properties.store(out, "written by the cloud backend stand-in (development and tests only)");
        }
        if (settings.programDirectory != null) {
            Path file = settings.programDirectory.resolve("ssoconnect.properties");
            Properties program = new Properties();
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    program.load(in);
                }
            }
            program.setProperty("environment", getEnvironment());
            program.setProperty("transmission.public.key", getTransmissionPublicKey());
            try (OutputStream out = Files.newOutputStream(file)) {
                program.store(out, "environment and transmission.public.key point at the cloud backend stand-in");
            }
        }
    }

    /**
     * Runs the stand-in until the process is stopped. Options: -port, -dir, -username, -password,
     * -twoFactor (comma list of totp, sms, keeper, dna), -deviceApproval, -availableVersion,
     * -programDir.
     */
    public static void main(String[] args) throws Exception {
        Settings settings = new Settings();
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if ("-deviceApproval".equals(option)) {
                settings.deviceApproval = true;
                continue;
            }
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value for " + option);
            }
            String value = args[++i];
            switch (option) {
                case "-port": settings.port = Integer.parseInt(value); break;
                case "-dir": settings.directory = Paths.get(value); break;
                case "-username": settings.username = value; break;
                case "-password": settings.password = value; break;
                case "-twoFactor": settings.twoFactor = list(value); break;
                case "-availableVersion": settings.availableVersion = value; break;
                case "-programDir": settings.programDirectory = Paths.get(value); break;
                default: throw new IllegalArgumentException("unknown option " + option);
            }
        }
        CloudStub stub = start(settings);
        System.out.println("Cloud backend stand-in on https://" + HOST + ":" + stub.getPort() + "/");
        System.out.println("account:          " + settings.username + " (second factor: "
                + (settings.twoFactor.isEmpty() ? "none" : String.join(",", settings.twoFactor))
                + ", device approval: " + settings.deviceApproval + ")");
        System.out.println("providers:        " + stub.getProviderIds());
        if (settings.twoFactor.contains("totp")) {
            System.out.println("TOTP secret:      " + StubCrypto.base32(stub.state.totpSecret));
        }
        System.out.println("settings file:    " + settings.directory.resolve(PROPERTIES_FILE).toAbsolutePath());
        System.out.println("program settings: environment=" + stub.getEnvironment());
        System.out.println("                  transmission.public.key=" + stub.getTransmissionPublicKey());
        System.out.println("program JVM:      -Djavax.net.ssl.trustStore=" + stub.getTrustStore()
                + " -Djavax.net.ssl.trustStorePassword=" + TRUST_STORE_PASSWORD
                + " -Djdk.net.hosts.file=" + stub.getHostsFile());
        stub.server.join();
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(items::add);
        return items;
    }
}
