/*
 * Runs one start-and-wait cycle for two Jetty servers: an admin configuration server and an SSL
 * server that serves SAML traffic. startWebServer starts or stops the configuration server as the
 * configuration says. If the key lookup reported no error, it prepares a TLS context from a key
 * store file, attaches a request log and loads identity-provider metadata. The SSL server starts
 * only when that metadata is valid. The calling thread then blocks on one server, and a finally
 * block tears everything down and clears the per-cycle fields so the next call rebuilds them;
 * restartBothServers ends that wait from another thread.
 */
package com.veltalix.webservers;

import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.veltalix.sso.SsoConnect;
import com.veltalix.sso.StatusTracker;
import com.veltalix.sso.api.SsoGetKey;
import com.veltalix.typesafety.IDPType;
import com.veltalix.typesafety.KeyStoreName;
import com.veltalix.typesafety.LogsPath;
import com.veltalix.typesafety.SamlFileName;
import com.veltalix.webservers.config.Configuration;
import com.veltalix.webservers.serviceprovider.IdentityProviderMetaData;

import java.io.File;
import java.net.BindException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Guice keeps one instance, so the handlers that receive it and the thread running startWebServer
 * read and write the same server fields.
 */
@Singleton
public class SSOWebServer {

    private static final Logger logger = LogManager.getLogger(SSOWebServer.class);

    private final KeyStoreName keyStoreName;
    private final SamlFileName samlFileName;
    private final Configuration configuration;
    private final StatusTracker statusTracker;
    private final LogsPath logsPath;

    /**
     * Field-injected after construction and never cleared, unlike sslServer, which the teardown
     * sets to null so the next cycle fetches it again from the injector.
     */
    @Inject
    @Named("ConfigurationServer")
    private Server configurationServer;

    @Inject
    @Named("SslServer")
    private Server sslServer;

    /**
     * Built lazily in startWebServer and nulled in teardown; while it is null the properties
     * handler reports the TLS certificate as Not Configured.
     */
    private SslContextFactory.Server sslContextFactory;
    /**
     * Set only when the SSO key, sso_connect_host and the SAML file are all present; the SSL
     * server is started only if it is non-null and valid.
     */
    private IdentityProviderMetaData samlMetadata;

    @Inject
    public SSOWebServer(final KeyStoreName keyStoreName, final SamlFileName samlFileName, final Configuration configuration, final StatusTracker statusTracker, final LogsPath logsPath) {
        this.keyStoreName = keyStoreName;
        this.samlFileName = samlFileName;
        this.configuration = configuration;
        this.statusTracker = statusTracker;
        this.logsPath = logsPath;
    }

    /**
     * Blocks the calling thread while a server runs, and always ends with both servers stopped and
     * the TLS context and metadata cleared, however the wait ended.
     */
    public void startWebServer() {
        logger.debug("Starting web servers {}", Thread.currentThread().getId());
        statusTracker.setOverallStatus( "Restarting" );

        // Shares the instance monitor with the thread started by restartBothServers, so a restart
        // request cannot set the flag and stop the configuration server halfway through setup.
        synchronized(this) {
            logger.debug("Synchronized Block");
            // Cleared before setup; if restartBothServers sets it again after this block, the
            // configuration server is stopped and the join step skips waiting and goes straight to
            // teardown.
            configuration.setRestart(false);
            if(configuration.isAdminServerEnabled()) {
                if (configurationServer == null)
                {
                    logger.error("configurationServer is null");
                }
                if( configurationServer.isStopped() ) {
                    try {
                        logger.debug("Starting Configuration Server on port {}", configuration.getAdminPort());
                        configurationServer.start();
                        statusTracker.setHttpServerStatus( "Running" );
                        logger.info("Started SSO Connect configuration web server.");
                    } catch (Exception e) {
                        logger.error("Can't start configuration web server on: {}", configuration.getAdminPort(), e);
                        statusTracker.setHttpServerStatus( "Error" );
                    }
                }
            } else if( configurationServer != null && configurationServer.isRunning() ) {
                // A running configuration server is stopped when the admin server is disabled; the
                // status ends as Disabled even after a stop error, because that value is written
                // last.
                try {
                    configurationServer.stop();
                    statusTracker.setHttpServerStatus( "Stopped" );
                } catch (Exception e) {
                    logger.error("Can't stop the configuration web server.", e);
                    statusTracker.setHttpServerStatus( "Error " + e.getMessage() );
                }
                statusTracker.setHttpServerStatus( "Disabled" );
            }

            // A non-null error code skips all TLS and SAML setup, so samlMetadata stays null and
            // the SSL server is reported as Not Configured.
            if (SsoConnect.injector.getInstance(SsoGetKey.class).getErrorCode() == null) {
                File keyStoreFile = new File(keyStoreName.get());

                // A key store file of 200 bytes or less is treated as unusable, and a factory is
                // only built when none is held yet.
                if (sslContextFactory == null && keyStoreFile.exists() && keyStoreFile.length() > 200 ) {
                    logger.info("Creating sslContextFactory");
                    sslContextFactory = SsoConnect.injector.getInstance(SslContextFactory.Server.class);
                    sslContextFactory.setKeyStorePath(keyStoreFile.getAbsolutePath());
                    sslContextFactory.setKeyStorePassword(configuration.getKeyStorePassword());
                }

                // Needed on every cycle after the first, because the teardown has nulled
                // sslServer; the injector supplies the server bound under the SslServer name.
                if (sslServer == null) {
                    sslServer = SsoConnect.injector.getInstance(Key.get(Server.class, Names.named("SslServer")));
                }
                if (sslServer == null) {
                    logger.error("SSL Server is null");
                } else {
                    // Each cycle attaches a new request log to whichever SSL server instance this
                    // cycle uses.
                    setUpJettyRequestLog(sslServer);
                }

                // A failed start is only logged; setup continues, and the SSL server start further
                // down decides the outcome.
                if (sslContextFactory != null && !sslContextFactory.isRunning()) {
                    try {
                        logger.debug("Starting SSL Context");
                        sslContextFactory.start();
                    } catch (Exception e) {
                        logger.error("error starting ssl context factory", e);
                    }
                }

                // Requires the SSO Key.
                if (configuration.getSSOKey().isPresent()) {
                    // Requires sso_connect_host to be set.
                    if (!StringUtil.isBlank(configuration.getSharedProperty("sso_connect_host"))) {
                        if ((new File(samlFileName.get())).exists() ) {
                            samlMetadata = SsoConnect.injector.getInstance(IdentityProviderMetaData.class);
                            // The idp_type shared property chooses the IDPType used to parse the
                            // SAML file.
                            samlMetadata.load(samlFileName.get(), IDPType.get(configuration.getSharedProperty("idp_type")));
                        }
                    }
                }
            }
        }
        logger.debug("Finished Synchronized Block {}", Thread.currentThread().getId());
        // Reset to true each cycle; only a BindException from starting the SSL server, direct or
        // as the cause, sets it false, which the properties handler reports as valid_host.
        statusTracker.setHostIsValid(true);
        if( sslServer != null && samlMetadata != null && samlMetadata.isValid() ) {
            try {
                sslServer.start();
                logger.info( "Started SSL Server at {}", configuration.getSamlUri() );
                // Anything other than exactly one connector, e.g. 0 or 2, is logged as a warning,
                // but the server keeps running.
                int numConnectors = sslServer.getConnectors().length;
                if( numConnectors != 1 ) {
                    logger.warn( "WARNING: {} connectors in the SSL server", numConnectors );
                }
                statusTracker.setSsoServerStatus( "Running" );
            } catch( Exception e ) {
                logger.error("Can't start ssl web server at: {}", configuration.getSamlUri(), e);
                if( e instanceof BindException || e.getCause() instanceof BindException ) {
                    statusTracker.setHostIsValid(false);
                }
            }
        } else {
            statusTracker.setSsoServerStatus( "Not Configured" );
        }
        try {
            // Ready is set before waiting. Only one server is joined: the configuration server
            // first, then a pending restart skips waiting, then the SSL server. So whichever
            // joined server stops ends the cycle, and the finally block stops the other.
            statusTracker.setOverallStatus( "Ready" );
            // Join admin or sso server
            if(configuration.isAdminServerEnabled() && configurationServer != null && configurationServer.isRunning()) {
                logger.debug("Waiting for configuration server to terminate thread {}",Thread.currentThread().getId());
                configurationServer.join();
                logger.debug("Finished configuration server thread thread {}",Thread.currentThread().getId());
            }
            else if (configuration.getRestart()) {
                logger.debug("Restart requested while the servers were starting, thread {}",Thread.currentThread().getId());
            }
            else if (sslServer != null && sslServer.isRunning()){
                logger.debug("Waiting for ssl server to terminate thread {}",Thread.currentThread().getId());
                sslServer.join();
                logger.debug("Finished ssl server thread {}",Thread.currentThread().getId());
            }
            else{
                logger.error("Can't join web server thread, no server is configured and running");
            }
        }
        catch (InterruptedException e) {
            logger.error("Web server thread interrupted",e);
        }
        finally {
            // Also runs after an interrupt, so each cycle leaves both servers stopped before
            // startWebServer can be called again.
            logger.info("Stopping web servers");
            try {
                if (configurationServer != null) {
                    if (configurationServer.isRunning()) {
                        configurationServer.stop();
                    }
                    statusTracker.setHttpServerStatus("Stopped");
                }
                logger.info("configuration web server is stopped");
            } catch (Exception e) {
                logger.error("error stopping the configuration web server", e);
                statusTracker.setHttpServerStatus("Error " + e.getMessage());
            }
            try {
                if (sslServer != null) {
                    if (sslServer.isRunning()) {
                        sslServer.stop();
                    }
                    statusTracker.setSsoServerStatus("Stopped");
                    sslServer = null;
                }
                logger.info("ssl web server is stopped");
            } catch (Exception e) {
                logger.error("error stopping the ssl web server", e);
                statusTracker.setSsoServerStatus("Error " + e.getMessage());
            }
            sslServer = null;

            try {
                if (sslContextFactory != null && sslContextFactory.isRunning()) {
                    sslContextFactory.stop();
                    logger.info("ssl context is stopped");
                }
            }
            catch (Exception e){
                logger.error("error stopping ssl context: "+e.getMessage());
            }
            // Nulled so the next cycle rebuilds the TLS context by reading the key store file
            // again.
            sslContextFactory = null;
            if (samlMetadata != null) {
                samlMetadata.reset();
            }
            samlMetadata = null;
        }
        logger.debug("Web servers stopped.");
        try {
            // One-second pause after teardown before returning; an interrupt only cuts the pause
            // short.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Stopping this server ends a join on it inside startWebServer, which then runs the teardown;
     * errors are logged and not rethrown.
     */
    public void stopConfigurationServer() {
        logger.debug("Stopping configuration server");
        if (configurationServer != null && configurationServer.isRunning()) {
            try {
                configurationServer.stop();
            } catch (Exception ex) {
                logger.error("error stopping the configuration web server: {}", ex.getMessage());
            }
        }
    }
    /**
     * Ends a join on the SSL server in the same way; errors are logged and not rethrown.
     */
    public void stopSslServer() {
        logger.debug("Stopping SSL server");
        if (sslServer != null && sslServer.isRunning()) {
            try {
                sslServer.stop();
            } catch (Exception ex) {
                logger.error("error stopping the SSL server: {}", ex.getMessage());
            }
        }
    }

    /**
     * Returns at once. A new thread waits 500 ms, then under the instance monitor sets the restart
     * flag and stops the configuration server, which ends startWebServer's wait when that wait is
     * on the configuration server.
     */
    public void restartBothServers() {

        (new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // do nothing.
            }
            synchronized (this) {
                configuration.setRestart(true);
                stopConfigurationServer();
            }
        })).start();
    }

    /**
     * Read by the properties handler to report the status as Running or Stopped.
     */
    public boolean isSslRunning() {
        return sslServer != null && sslServer.isRunning();
    }

    public SslContextFactory.Server getSslContextFactory() {
        return sslContextFactory;
    }

    public KeyStoreName getKeyStoreName() {
        return keyStoreName;
    }

    /**
     * The file name is appended to the logs path as is, so the path needs a trailing separator: a
     * path ending in logs/ gives logs/request.log. A failure only leaves the server without a
     * request log.
     */
    public void setUpJettyRequestLog(Server jettyServer) {
        try {
            // Combined-log style fields: client address, user, time, request line, status, bytes
            // sent, Referer and User-Agent.
            String requestLogFormat = "%{client}a - %u %t \"%r\" %s %O \"%{Referer}i\" \"%{User-Agent}i\"";
            CustomRequestLog requestLog = new CustomRequestLog( logsPath.get() + "request.log", requestLogFormat );
            jettyServer.setRequestLog( requestLog );
        } catch( Exception ex) {
            logger.error("Unable to create request.log: {}", ex.getMessage(), ex);
        }
    }
}
