/*
 * Wires the application's services for Guice and builds its two embedded Jetty servers.
 * configure() registers concrete classes, while the provider methods supply a JDBC Connection,
 * path strings read from static fields of SsoConnect, merged BuildProperties, one shared
 * SslContextFactory.Server, the IDPType from shared configuration, and two named Server instances.
 * The "SslServer" listens over HTTPS on a port and host taken from Configuration, and it routes
 * the SAML login and logout paths from SsoConnectMetaData plus /ping through configureSSLHandlers.
 * The "ConfigurationServer" serves the admin pages, static files and API endpoints on the admin
 * address. Both servers swap Jetty's error page for a handler that answers with status 200.
 */
package com.veltalix.sso.inject;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.veltalix.sso.CheckVersion;
import com.veltalix.sso.SsoConnect;
import com.veltalix.sso.StatusTracker;
import com.veltalix.sso.api.APIEncryptedService;
import com.veltalix.sso.api.APIHost;
import com.veltalix.sso.api.SsoGetKey;
import com.veltalix.sso.api.SsoSetUserData;
import com.veltalix.sso.api.SsoSync;
import com.veltalix.sso.database.Database;
import com.veltalix.sso.database.UserDAO;
import com.veltalix.typesafety.BuildProperties;
import com.veltalix.typesafety.IDPType;
import com.veltalix.typesafety.KeyStoreName;
import com.veltalix.util.networkmonitor.NetworkMonitor;
import com.veltalix.webservers.PingHandler;
import com.veltalix.webservers.SSOWebServer;
import com.veltalix.webservers.api.ConfigurationPropertiesHandler;
import com.veltalix.webservers.api.Confirm2FAHandler;
import com.veltalix.webservers.api.ExportXmlHandler;
import com.veltalix.webservers.api.FullSyncHandler;
import com.veltalix.webservers.api.GetSsoServiceProvidersHandler;
import com.veltalix.webservers.api.InitializeSsoServiceProviderInstanceHandler;
import com.veltalix.webservers.api.KeeperappStatusHandler;
import com.veltalix.webservers.api.LogFileHandler;
import com.veltalix.webservers.api.LoginHandler;
import com.veltalix.webservers.api.LogoutHandler;
import com.veltalix.webservers.api.RemoveFileHandler;
import com.veltalix.webservers.api.RestartHandler;
import com.veltalix.webservers.api.SamlResponseDebuggerHandler;
import com.veltalix.webservers.api.SaveSettingsHandler;
import com.veltalix.webservers.api.Select2faChannelHandler;
import com.veltalix.webservers.api.SelectDeviceApprovalChannelHandler;
import com.veltalix.webservers.api.TwoFactorValidateHandler;
import com.veltalix.webservers.api.ValidateDeviceVerificationCodeHandler;
import com.veltalix.webservers.config.Configuration;
import com.veltalix.webservers.config.Configurator;
import com.veltalix.webservers.config.Exporter;
import com.veltalix.webservers.serviceprovider.AfterIdpLoginHandler;
import com.veltalix.webservers.serviceprovider.AfterIdpLogoutHandler;
import com.veltalix.webservers.serviceprovider.IdentityProviderMetaData;
import com.veltalix.webservers.serviceprovider.KeeperClientToSsoConnectLoginHandler;
import com.veltalix.webservers.serviceprovider.KeeperClientToSsoConnectLogoutHandler;
import com.veltalix.webservers.serviceprovider.SsoConnectMetaData;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.sql.Connection;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpVersion;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

/**
 * Guice receives a module as an instance passed to the injector, so the scope of each provided
 * value comes from that provider method's own annotation. The unscoped methods below (idpType,
 * getSslServer, getConfigurationServer) build a new object on every injection.
 */
@Singleton
public class AppBindings extends AbstractModule {

    /**
     * Public and static, so one logger records both provider work and the anonymous error handlers
     * defined in this class.
     */
    public static final Logger logger = LogManager.getLogger(AppBindings.class);


    /**
     * Each untargeted binding registers the class as its own implementation. Guice therefore
     * checks when the injector is created that it can build each one, using the class's own
     * injectable constructor and any scope annotation on that class.
     */
    protected void configure() {

        bind(APIEncryptedService.class);
        bind(APIHost.class);
        bind(CheckVersion.class);
        bind(Configuration.class);
        bind(Configurator.class);
        bind(Database.class);
        bind(Exporter.class);
        bind(IdentityProviderMetaData.class);
        bind(NetworkMonitor.class);
        bind(SsoConnectMetaData.class);
        bind(SsoGetKey.class);
        bind(SsoSetUserData.class);
        bind(SsoSync.class);
        bind(SSOWebServer.class);
        bind(UserDAO.class);
    }

    @Provides
    @Singleton
    Connection getConnection(Database database) {
        return database.getConnection();
    }

    /**
     * The static field is read once, when this singleton is first provided, so later changes to
     * SsoConnect.workingDirectory go unseen. Callers append names with plain concatenation, so the
     * value must end in a separator: "/opt/app/" + "static" gives "/opt/app/static", but
     * "/opt/app" would give "/opt/appstatic".
     */
    @Provides
    @Singleton
    @Named("WorkingDirectory")
    public String getWorkingDirectory() {
        return SsoConnect.workingDirectory;
    }

    /**
     * Read once and cached like the working directory. A blank value makes getBuildProperties load
     * build.properties from the classpath instead of from this directory, and it is used as a
     * string prefix, so it needs a trailing separator.
     */
    @Provides
    @Singleton
    @Named("BuildPropertiesPath")
    public String getBuildPropertiesPath() {
        return SsoConnect.buildPropertiesPath;
    }

    /**
     * Two defaults go in first, so they survive when no file loads. Each later Properties.load
     * overwrites matching keys, so build.properties is read before ssoconnect.properties and the
     * latter wins: if both set "environment", the ssoconnect.properties value is kept. Every read
     * failure is only logged, so this provider never fails for a missing or unreadable file.
     */
    @Provides
    @Singleton
    public BuildProperties getBuildProperties(@Named("WorkingDirectory") String workingDirectory, @Named("BuildPropertiesPath") String buildPropertiesPath) {
        BuildProperties buildProperties = new BuildProperties();
        buildProperties.setProperty("client_version", "invalid client");
        buildProperties.setProperty("transmission.public.key", "not properly configured");

        logger.debug("buildPropertiesPath: " + buildPropertiesPath);
        if (StringUtils.isBlank(buildPropertiesPath)) {
            // The system class loader returns null, not an exception, when the resource is absent;
            // that null case is handled by the else branch.
            try (InputStream is = ClassLoader.getSystemResourceAsStream("build.properties")) {
                if (is != null) {
                    buildProperties.load(is);
                }
                else {
                    logger.error("cannot load build.properties on classpath: " + System.getProperty("java.class.path"));
                }
            } catch (java.io.IOException e) {
                logger.error("error reading build.properties: {}", e.getMessage());
            }

            // Even when build.properties comes from the classpath, the override file is looked up
            // in the working directory, next to the static and admin folders.
            File ssoConnectProperties = new File(workingDirectory + "ssoconnect.properties");
            if (ssoConnectProperties.exists()) {
                try (InputStream is = new FileInputStream(ssoConnectProperties)) {
                    buildProperties.load(is);
                    logger.info("Read " + workingDirectory + "ssoconnect.properties file.");
                } catch (IOException e) {
                    logger.error("Cannot read {}: {}", ssoConnectProperties.getAbsolutePath(), e.getMessage());
                }
            }
            else {
                logger.debug(ssoConnectProperties.getAbsolutePath() + " does not exist.  Defaulting to production settings.");
            }
        }
        else {
            // A missing file raises FileNotFoundException, which is an IOException, so it is
            // caught below and the defaults plus anything loaded so far remain.
            try (InputStream is = new FileInputStream(buildPropertiesPath + "build.properties")) {
                buildProperties.load(is);
            } catch (IOException e) {
                logger.error("error reading {}build.properties: {}", buildPropertiesPath, e.getMessage());
            }

            // The override file is looked up in the same directory as build.properties here, not
            // in the working directory as in the classpath branch.
            File ssoConnectProperties = new File(buildPropertiesPath + "ssoconnect.properties");
            if (ssoConnectProperties.exists()) {
                try (InputStream is = new FileInputStream(ssoConnectProperties)) {
                    buildProperties.load(is);
                    logger.info("read: " + buildPropertiesPath + "ssoconnect.properties" );
                } catch (IOException e) {
                    logger.error("Error reading {}: {}", ssoConnectProperties.getAbsolutePath(), e.getMessage());
                }
            }
            else {
                logger.debug(ssoConnectProperties.getAbsolutePath() + " does not exist.  Defaulting to production settings.");
            }
        }
        // A blank or absent "environment" key is shown as "Prod"; the same summary is written to
        // both the log and standard output.
        logger.info("SSOConnect version: {}  Build #: {}  Environment: {}",
                        buildProperties.getClientVersion(),
                        buildProperties.get("build"),
                        StringUtils.isBlank(buildProperties.getProperty("environment")) ? "Prod"
                            : buildProperties.get("environment"));

        System.out.println("SSOConnect version: " + buildProperties.getClientVersion()
                + " Build #: " + buildProperties.get("build")
                + " Environment: " + (StringUtils.isBlank(buildProperties.getProperty("environment")) ? "Prod" : buildProperties.get("environment")));


        return buildProperties;
    }

    /**
     * A singleton, so every SslServer built by getSslServer receives this same factory and sets
     * its key store and cipher exclusions again on each build.
     */
    @Provides
    @Singleton
    public SslContextFactory.Server sslContextFactory() {
        logger.debug("Creating new SSLContextFactory");
        return new SslContextFactory.Server();
    }

    /**
     * Unscoped, so the "idp_type" shared property is read again on each injection and reflects the
     * Configuration state at that moment.
     */
    @Provides
    @Inject
    public IDPType idpType(Configuration configuration) {
        return IDPType.get(configuration.getSharedProperty("idp_type"));
    }

    @Provides
    @Named("SslServer")
    @Inject
    public Server getSslServer(KeyStoreName keyStoreName,
                               Configuration configuration,
                               SslContextFactory.Server sslContextFactory,
                               SsoConnectMetaData ssoConnectMetaData,
                               KeeperClientToSsoConnectLoginHandler keeperClientToSsoConnectLoginHandler,
                               KeeperClientToSsoConnectLogoutHandler keeperClientToSsoConnectLogoutHandler,
                               AfterIdpLogoutHandler samlIdpLogoutResponseHandler,
                               AfterIdpLoginHandler afterIdpLoginHandler,
                               StatusTracker statusTracker,
                               @Named("WorkingDirectory") String workingDirectory) {

        // Integer.parseInt throws NumberFormatException on a missing or non-numeric
        // "sso_ssl_port", and nothing here catches it, so server construction fails. Example:
        // "443" parses to 443.
        int sslPort = Integer.parseInt(configuration.getSharedProperty("sso_ssl_port"));
        // a positive private port overrides the shared one; on failure the shared port is kept
        try {
            // Example: shared port 443 and private port 8443 give 8443. A private port of 0 or
            // below, or an exception, leaves 443 in place.
            int tempSslPort = configuration.getPrivatePort();
            if (tempSslPort > 0) {
                sslPort = tempSslPort;
            }
        } catch (Exception e) {}

        logger.info("SSO Connect web services will be available on port {}", sslPort);

        // Jetty draws its acceptor, selector and request threads from this pool, so 100 caps
        // everything the HTTPS server runs at once.
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setMaxThreads(100);

        Server server = new Server(threadPool);
        // Jetty uses this scheduler for timed work such as idle timeouts.
        server.addBean(new ScheduledExecutorScheduler());
        server.setDumpAfterStart(false);
        server.setDumpBeforeStop(false);
        // Jetty registers the server with a JVM shutdown hook so it stops when the process exits;
        // the two dump flags keep the component tree out of the log.
        server.setStopAtShutdown(true);

        // HTTPS Configuration
        HttpConfiguration https_config = new HttpConfiguration();
        // The secure scheme and port tell Jetty what to use when it builds https URLs for this
        // server. Output is buffered in 32768 bytes, and request or response headers beyond 8192
        // bytes are rejected.
        https_config.setSecureScheme("https");
        https_config.setSecurePort(sslPort);
        https_config.setOutputBufferSize(32768);
        https_config.setRequestHeaderSize(8192);
        https_config.setResponseHeaderSize(8192);
        https_config.setSendServerVersion(true);
        https_config.setSendDateHeader(false);

        // SSL Context Factory
        sslContextFactory.setKeyStorePath(keyStoreName.get());
        // The key store path and password both come from injected configuration, and the factory
        // loads them when the server starts, not here.
        sslContextFactory.setKeyStorePassword(configuration.getKeyStorePassword());

        // TLS renegotiation requests from clients are refused on every connection.
        sslContextFactory.setRenegotiationAllowed(false);
        // weak or legacy cipher suites that are never offered
        sslContextFactory.setExcludeCipherSuites(new String[]{"SSL_RSA_WITH_DES_CBC_SHA",
                "SSL_DHE_RSA_WITH_DES_CBC_SHA",
                "SSL_DHE_DSS_WITH_DES_CBC_SHA",
                "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
                "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC",
                "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
                "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
                "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
                "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
                "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
                "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
                "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
                "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
                "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
                "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
                "TLS_RSA_WITH_AES_128_CBC_SHA",
                "TLS_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_RSA_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA256"
        });

        // The customizer copies TLS session details such as the cipher and client certificates
        // into each request and marks the request as secure.
        SecureRequestCustomizer src = new SecureRequestCustomizer();
        // SNI checking is always disabled
        boolean sniDisable = true;
        if (sniDisable) {
            // With host checking off, a request whose Host does not match a name in the
            // certificate is still served. With SNI not required, clients that send no server name
            // can still complete the handshake.
            src.setSniHostCheck(false);
            src.setSniRequired(false);
            logger.info("Disabled SNI check in SSL web server");
        }
        else {
            logger.debug("SNI check is enabled in SSL web server");
        }

        // The customizer must be on the configuration before the connector is built from it,
        // because the HttpConnectionFactory takes this configuration object.
        https_config.addCustomizer(src);

        // SSL Connector
        ServerConnector sslConnector = new ServerConnector(server,
                                                           new ConnectionFactory[]{
                                                                   new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.toString()),
                                                                   new HttpConnectionFactory(https_config)});


        // The connector chains two factories: the TLS layer decrypts each connection and hands it
        // to the HTTP/1.1 factory named by HttpVersion.HTTP_1_1, which applies https_config.
        sslConnector.setPort(sslPort);

        // A non-blank instance-level "private_ip" takes precedence; otherwise the connector binds
        // to the shared "sso_connect_host".
        if (StringUtils.isBlank(configuration.getInstanceProperty("private_ip"))) {
            sslConnector.setHost(configuration.getSharedProperty("sso_connect_host"));
        }
        else {
            sslConnector.setHost(configuration.getInstanceProperty("private_ip"));
        }

        server.addConnector(sslConnector);

        // configureSSLHandlers also installs the server-wide error handler on the server it is
        // given, so it must receive this same server.
        server.setHandler(configureSSLHandlers(server,
                ssoConnectMetaData,
                keeperClientToSsoConnectLoginHandler,
                keeperClientToSsoConnectLogoutHandler,
                samlIdpLogoutResponseHandler,
                afterIdpLoginHandler,
                statusTracker,
                workingDirectory));
        // The server is returned unstarted; whoever injects it calls start() and owns its
        // lifecycle.
        return server;
    }

    @Provides
    @Named("ConfigurationServer")
    @Inject
    public Server getConfigurationServer(@Named("WorkingDirectory") String workingDirectory,
                                         BuildProperties buildProperties,
                                         Configuration configuration,
                                         ConfigurationPropertiesHandler configurationPropertiesHandler,
                                         ExportXmlHandler exportXmlHandler,
                                         GetSsoServiceProvidersHandler getSsoServiceProvidersHandler,
                                         InitializeSsoServiceProviderInstanceHandler initializeSsoServiceProviderInstanceHandler,
                                         LoginHandler loginHandler,
                                         LogoutHandler logoutHandler,
                                         NetworkMonitor networkMonitor,
                                         RemoveFileHandler removeFileHandler,
                                         SSOWebServer ssoWebServer,
                                         SamlResponseDebuggerHandler samlResponseDebuggerHandler,
                                         SaveSettingsHandler saveSettingsHandler,
                                         SelectDeviceApprovalChannelHandler selectDeviceApprovalChannelHandler,
                                         Select2faChannelHandler select2faChannelHandler,
                                         SsoSync ssoSync,
                                         StatusTracker statusTracker,
                                         TwoFactorValidateHandler twoFactorValidateHandler,
                                         ValidateDeviceVerificationCodeHandler validateDeviceVerificationCodeHandler,
                                         Confirm2FAHandler confirm2FAHandler) {

        // The log shows "disabled" when the admin server is off, but the server below is still
        // built on getAdminPort() either way.
        logger.debug("Configuration Server: {}", (configuration.isAdminServerEnabled() ? configuration.getAdminPort().getHostString() + ":" + configuration.getAdminPort().getPort() : "disabled"));

        // The Server(InetSocketAddress) constructor creates a plain HTTP connector bound to that
        // host and port, so this server has no TLS.
        Server server = new Server(configuration.getAdminPort());
        server.setStopAtShutdown(true);

        HttpConfiguration http_config = new HttpConfiguration();
        http_config.setOutputBufferSize(32768);
        http_config.setRequestHeaderSize(8192);
        http_config.setResponseHeaderSize(8192);
        http_config.setSendServerVersion(true);
        http_config.setSendDateHeader(false);


        // The collection sends each request to the context whose path best matches the request
        // path. The multipart servlet context below has the root path, so it receives anything no
        // other context claims.
        ContextHandlerCollection contextHandlers = new ContextHandlerCollection();

        // The welcome file name matches no real file, so a request for a directory under /static
        // gets no index page.
        ResourceHandler resource_handler_static = new ResourceHandler();
        resource_handler_static.setWelcomeFiles(new String[]{"invalid.html"});

        ServletContextHandler context_static = new ServletContextHandler();
        context_static.setContextPath("/static");
        // The resource base is built by concatenation, so workingDirectory must end in a separator
        // for this to resolve to its "static" subfolder.
        context_static.setResourceBase(workingDirectory + "static");
        context_static.setHandler(resource_handler_static);
        contextHandlers.addHandler(context_static);


        ContextHandler context_restart = new ContextHandler();
        // Allowing a null path info lets a request for exactly "/restart" reach the handler;
        // without it, Jetty would redirect to "/restart/" first.
        context_restart.setAllowNullPathInfo(true);
        context_restart.setContextPath("/restart");
        // These handlers are built with new, not by Guice, so they receive exactly the arguments
        // shown and no other injected dependencies.
        context_restart.setHandler(new RestartHandler(configuration, ssoWebServer));
        contextHandlers.addHandler(context_restart);

        ContextHandler context_full_sync = new ContextHandler();
        context_full_sync.setAllowNullPathInfo(true);
        context_full_sync.setContextPath("/full_sync");
        context_full_sync.setHandler(new FullSyncHandler(configuration, ssoSync));
        contextHandlers.addHandler(context_full_sync);

        ContextHandler context_log_file = new ContextHandler();
        context_log_file.setAllowNullPathInfo(true);
        context_log_file.setContextPath("/log_file");
        // LogFileHandler takes no constructor arguments, so any files it reads are found through
        // its own code.
        context_log_file.setHandler(new LogFileHandler());
        contextHandlers.addHandler(context_log_file);

        ResourceHandler resource_handler_admin = new ResourceHandler();
        resource_handler_admin.setWelcomeFiles(new String[]{"admin.html"});
        // These headers make browsers re-fetch the admin pages on every load instead of serving
        // cached copies.
        resource_handler_admin.setCacheControl("no-cache, no-store, must-revalidate");


        // No null path info is allowed here, so "/config" is redirected to "/config/", where the
        // resource handler serves admin.html from the working directory's "admin" folder.
        ContextHandler context_admin = new ContextHandler();
        context_admin.setContextPath("/config");
        context_admin.setResourceBase(workingDirectory + "admin");
        context_admin.setHandler(resource_handler_admin);
        contextHandlers.addHandler(context_admin);

        ContextHandler context_configuration = new ContextHandler();
        context_configuration.setAllowNullPathInfo(true);
        context_configuration.setContextPath("/properties");
        // The handlers from here to /keeperappstatus are the injected instances themselves, so
        // their scope comes from how Guice builds those classes.
        context_configuration.setHandler(configurationPropertiesHandler);
        contextHandlers.addHandler(context_configuration);

        ContextHandler context_export_xml = new ContextHandler();
        context_export_xml.setAllowNullPathInfo(true);
        context_export_xml.setContextPath("/sso_connect_xml");
        context_export_xml.setHandler(exportXmlHandler);
        contextHandlers.addHandler(context_export_xml);

        ContextHandler context_PingHandler = new ContextHandler();
        context_PingHandler.setAllowNullPathInfo(true);
        context_PingHandler.setContextPath("/ping");
        context_PingHandler.setHandler(new PingHandler(statusTracker));
        contextHandlers.addHandler(context_PingHandler);

        ContextHandler context_samlResponseDebugger = new ContextHandler();
        context_samlResponseDebugger.setAllowNullPathInfo(true);
        context_samlResponseDebugger.setContextPath("/debug");
        context_samlResponseDebugger.setHandler(samlResponseDebuggerHandler);
        contextHandlers.addHandler(context_samlResponseDebugger);

        ContextHandler context_logout = new ContextHandler();
        context_logout.setAllowNullPathInfo(true);
        context_logout.setContextPath("/logout");
        context_logout.setHandler(logoutHandler);
        contextHandlers.addHandler(context_logout);

        ContextHandler context_getSsoServiceProviders = new ContextHandler();
        context_getSsoServiceProviders.setAllowNullPathInfo(true);
        context_getSsoServiceProviders.setContextPath("/get_sso_service_providers");
        context_getSsoServiceProviders.setHandler(getSsoServiceProvidersHandler);
        contextHandlers.addHandler(context_getSsoServiceProviders);

        ContextHandler context_getKeeperAppStatus = new ContextHandler();
        context_getKeeperAppStatus.setAllowNullPathInfo(true);
        context_getKeeperAppStatus.setContextPath("/keeperappstatus");
        // The status handler gets build properties, the status tracker and the network monitor.
        context_getKeeperAppStatus.setHandler(new KeeperappStatusHandler(configuration, buildProperties, statusTracker, networkMonitor));
        contextHandlers.addHandler(context_getKeeperAppStatus);


        // NO_SECURITY builds the context without a security handler. Its default context path is
        // the root, so each servlet below is reached at the path given to addServlet.
        ServletContextHandler context_multipartHandling = new ServletContextHandler(ServletContextHandler.NO_SECURITY);
        ServletHolder servletholder_initializeSsoServiceProviderInstance = new ServletHolder(initializeSsoServiceProviderInstanceHandler);
        ServletHolder servletHolder_Login = new ServletHolder(loginHandler);
        ServletHolder servletHolder_removeFile = new ServletHolder(removeFileHandler);
        ServletHolder servletHolder_select2FaChannel = new ServletHolder(select2faChannelHandler);
        ServletHolder servletHolder_selectDeviceApprovalChannel = new ServletHolder(selectDeviceApprovalChannelHandler);
        ServletHolder servletHolder_SaveConfiguration = new ServletHolder(saveSettingsHandler);
        ServletHolder servletHolder_twoFactorValidate = new ServletHolder(twoFactorValidateHandler);
        ServletHolder servletHolder_ValidateDeviceVerificationCode = new ServletHolder(validateDeviceVerificationCodeHandler);
        ServletHolder servletHolder_Confirm2FA = new ServletHolder(confirm2FAHandler);


        // Only /save_settings gets a multipart configuration. Servlet containers throw
        // IllegalStateException on getParts() without one, so the other servlets cannot read
        // multipart bodies. "data/tmp" is resolved against the process's current directory, not
        // workingDirectory.
        servletHolder_SaveConfiguration.getRegistration().setMultipartConfig(new MultipartConfigElement("data/tmp"));

        // Each mapping is an exact path, so a request such as "/login/extra" does not reach the
        // login servlet.
        context_multipartHandling.addServlet(servletholder_initializeSsoServiceProviderInstance, "/initialize_sso_service_provider_instance");
        context_multipartHandling.addServlet(servletHolder_Login, "/login");
        context_multipartHandling.addServlet(servletHolder_removeFile, "/remove_file");
        context_multipartHandling.addServlet(servletHolder_SaveConfiguration, "/save_settings");
        context_multipartHandling.addServlet(servletHolder_select2FaChannel, "/select_2fa_channel");
        context_multipartHandling.addServlet(servletHolder_selectDeviceApprovalChannel, "/select_device_approval_channel");
        context_multipartHandling.addServlet(servletHolder_twoFactorValidate, "/validate_2fa");
        context_multipartHandling.addServlet(servletHolder_ValidateDeviceVerificationCode, "/validate_device_verification_code");
        context_multipartHandling.addServlet(servletHolder_Confirm2FA, "/confirm_2fa");

        // This context-level handler overrides only the page body. It writes the status, message
        // and request URI, and it adds stack traces only when showStacks is set.
        context_multipartHandling.setErrorHandler(new ErrorHandler() {
            protected void writeErrorPageBody(HttpServletRequest request, Writer writer, int code, String message, boolean showStacks) throws IOException {
                String uri = request.getRequestURI();
                writeErrorPageMessage(request, writer, code, message, uri);
                if (showStacks) {
                    writeErrorPageStacks(request, writer);
                }
            }
        });
        contextHandlers.addHandler(context_multipartHandling);

        // This server-wide handler replaces every error it handles with status 200 and a page that
        // refreshes at once to /config. For example, a 500 from a handler with no context error
        // page makes the browser land on the admin page.
        ErrorHandler errorHandler = new ErrorHandler() {
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.setStatus(200);
                response.getWriter().println("<html><meta http-equiv='refresh' content='0; url=/config'/><body><p><a href='/config'>Redirect</a></p></body></html>");
                baseRequest.setHandled(true);
            }
        };
        errorHandler.setShowStacks(true);
        // Adding it as a bean ties its start and stop to the server's lifecycle, and
        // setErrorHandler makes it the server-wide default.
        server.addBean(errorHandler);
        server.setErrorHandler(errorHandler);

        // The context collection is the only top-level handler, so any request that no context
        // accepts goes to the error handling above.
        server.setHandler(contextHandlers);
        return server;
    }

    /**
     * Builds the HTTPS server's routes: static files, four SAML paths taken from
     * SsoConnectMetaData, and /ping. As a side effect it installs the error handler on the given
     * server, so the caller only needs to set the returned collection as the handler.
     */
    static HandlerCollection configureSSLHandlers(Server server,
                                                  SsoConnectMetaData ssoConnectMetaData,
                                                  KeeperClientToSsoConnectLoginHandler keeperClientToSsoConnectLoginHandler,
                                                  KeeperClientToSsoConnectLogoutHandler keeperClientToSsoConnectLogoutHandler,
                                                  AfterIdpLogoutHandler afterIdpLogoutHandler,
                                                  AfterIdpLoginHandler afterIdpLoginHandler,
                                                  StatusTracker statusTracker,
                                                  String workingDirectory) {

        // The collection chooses among contexts by request path, so the four metadata paths must
        // differ from each other and from "/static" and "/ping" to reach their own handlers.
        ContextHandlerCollection  contextHandlers = new ContextHandlerCollection();

        ResourceHandler resource_handler_static = new ResourceHandler();
        resource_handler_static.setWelcomeFiles(new String[]{"invalid.html"});  // no real welcome file, so no index page gets sent

        ContextHandler context_static = new ContextHandler();
        context_static.setContextPath("/static");
        context_static.setResourceBase(workingDirectory + "static");
        context_static.setHandler(resource_handler_static);
        contextHandlers.addHandler(context_static);


        // this is the Keeper App requesting an SSO connect login
        ContextHandler context_keeperAppToSamlServer = new ContextHandler();
        context_keeperAppToSamlServer.setAllowNullPathInfo(true);
        // The login path comes from the metadata object at build time. A later change to the
        // metadata does not move this context until the server is rebuilt.
        context_keeperAppToSamlServer.setContextPath(ssoConnectMetaData.getClientLoginContext());
        context_keeperAppToSamlServer.setHandler(keeperClientToSsoConnectLoginHandler);
        contextHandlers.addHandler(context_keeperAppToSamlServer);

        // this is the Keeper App requesting an SSO connect logout
        ContextHandler context_keeperAppLogout = new ContextHandler();
        context_keeperAppLogout.setAllowNullPathInfo(true);
        context_keeperAppLogout.setContextPath(ssoConnectMetaData.getClientLogoutContext());
        context_keeperAppLogout.setHandler(keeperClientToSsoConnectLogoutHandler);
        contextHandlers.addHandler(context_keeperAppLogout);

        // this the response from the IDP after receiving a login from SSO Connect
        ContextHandler context_IdpToSsoConnect = new ContextHandler();
        context_IdpToSsoConnect.setAllowNullPathInfo(true);
        context_IdpToSsoConnect.setContextPath(ssoConnectMetaData.getIdpLoginContext());
        context_IdpToSsoConnect.setHandler(afterIdpLoginHandler);
        contextHandlers.addHandler(context_IdpToSsoConnect);

        // this the response from the IDP after getting a logout from SSO Connect
        ContextHandler context_IdpLogoutFromSsoConnect = new ContextHandler();
        context_IdpLogoutFromSsoConnect.setAllowNullPathInfo(true);
        context_IdpLogoutFromSsoConnect.setContextPath(ssoConnectMetaData.getIdpLogoutContext());
        context_IdpLogoutFromSsoConnect.setHandler(afterIdpLogoutHandler);
        contextHandlers.addHandler(context_IdpLogoutFromSsoConnect);


        // This /ping context creates its own PingHandler over the same StatusTracker that the
        // admin server's /ping uses.
        ContextHandler context_PingHandler = new ContextHandler();
        context_PingHandler.setAllowNullPathInfo(true);
        context_PingHandler.setContextPath("/ping");
        context_PingHandler.setHandler(new PingHandler(statusTracker));
        contextHandlers.addHandler(context_PingHandler);

        ErrorHandler errorHandler = new ErrorHandler() {
            public void handle(String target,
                               Request baseRequest,
                               HttpServletRequest request,
                               HttpServletResponse response)
                    throws IOException
            {
                // The body is written while the response still holds the original error status,
                // and only then is the status set to 200. A 404, for example, reaches the client
                // as status 200 with the text "404 error occurred".
                response.getWriter().println("<!DOCTYPE html><html lang=\"en\"><head><title>Keeper SSO Connect</title></head><body><h2>" + response.getStatus() + " error occurred</h2></body></html>");
                response.setStatus(200);
                baseRequest.setHandled(true);
            }
        };
        errorHandler.setShowStacks(true);
        // As on the admin server, the handler becomes a managed bean and the server-wide default,
        // so errors outside any context also get this page.
        server.addBean(errorHandler);
        server.setErrorHandler(errorHandler);

        // The collection is returned to getSslServer, which sets it as the server's handler.
        return contextHandlers;
    }
}
