/*
 * Runs a single sign-on connector process. It loads configuration, starts a network service
 * monitor, fetches the SSO key, syncs users, opens push websockets and starts the admin and SSL
 * web servers. When its main loop ends, it stops the sync scheduler and closes the database
 * connection. Background monitor threads keep two kinds of websocket alive by reopening closed
 * sessions and sending pings on one shared keep-alive schedule, and incoming frames go to the
 * message center. The second kind is opened on demand by connectSessionWebSocket2 and is
 * authenticated by a freshly generated transmission key carried inside its URL. initialize must
 * run before startService, because it sets the configuration the other methods read.
 */
package com.veltalix.sso;

import com.google.inject.Inject;
import com.google.protobuf.ByteString;
import com.veltalix.encryption.BCEncryptionUtil;
import com.veltalix.proto.Push;
import com.veltalix.sso.api.APIEncryptedService;
import com.veltalix.sso.api.APIHost;
import com.veltalix.sso.api.SsoGetKey;
import com.veltalix.sso.api.SsoSync;
import com.veltalix.sso.apirest.APIClient;
import com.veltalix.sso.apirest.datatype.KeeperApiException;
import com.veltalix.typesafety.BuildProperties;
import com.veltalix.util.ByteUtil;
import com.veltalix.util.message.KeeperMessageListener;
import com.veltalix.util.message.MessageCenter;
import com.veltalix.util.message.StandardKeeperMessage;
import com.veltalix.util.networkmonitor.KeeperappServiceMonitor;
import com.veltalix.util.networkmonitor.NetworkMonitor;
import com.veltalix.util.networkmonitor.NetworkMonitorAction;
import com.veltalix.util.networkmonitor.ServiceMonitor;
import com.veltalix.util.networkmonitor.exception.NetworkMonitorStateException;
import com.veltalix.util.networkmonitor.exception.NetworkMonitorStateWarning;
import com.veltalix.webservers.SSOWebServer;
import com.veltalix.webservers.config.Configuration;
import com.veltalix.webservers.config.Configurator;
import com.veltalix.webservers.config.Exporter;
import com.veltalix.webservers.serviceprovider.SsoConnectMetaData;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.tyrus.client.ClientManager;
import org.json.JSONException;
import org.json.JSONObject;

public class SsoConnectService {
	/**
	 * contains the endpoint for the second generation keeper web socket
	 */
	public static final String KEEPERAPP_WEBSOCKET_TYPE_2_ENDPOINT="/wss_open_connection/";

	private static final Logger logger = org.apache.logging.log4j.LogManager.getLogger(SsoConnectService.class);

	/**
	 * Upper bound on a monitor thread's sleep, so even a long keep-alive still gets its session
	 * checked at least every five minutes.
	 */
	private static final long MAX_CHECK_TIME = TimeUnit.MINUTES.toMillis(5);
	private static final int DEFAULT_KEEPALIVE_MINUTES=20;
	/**
	 * Static, so it is shared by all instances; it is assigned in startService and shut down in
	 * that method's finally block.
	 */
	private static NetworkMonitor networkMonitor=null;

	private final APIClient apiClient;
	private final BuildProperties buildProperties;

	/**
	 * Ping interval in milliseconds, read by both monitor threads; startService may overwrite it
	 * from the web_socket_keep_alive instance property.
	 */
	private long keepAlive = TimeUnit.MINUTES.toMillis(DEFAULT_KEEPALIVE_MINUTES);
	/**
	 * Epoch milliseconds after which the next ping is due. Both websockets share this one field,
	 * so a ping or reconnect on either socket also pushes back the other socket's next ping.
	 */
	private long nextPing = 0L;
	/**
	 * Assigned by initialize; every method that dereferences it needs initialize to have run
	 * first.
	 */
	private Configuration configuration;
	@Inject
	Connection connection;
	/**
	 * Assigned when startService starts the web servers, or by export; the websocket close
	 * handlers read it to decide whether to reconnect.
	 */
	private SSOWebServer ssoWebServer;
	private Session webSocket1;
	private Session webSocket2;
	private Thread webSocketMonitor1;
	private Thread webSocketMonitor2;
	/**
	 * Key for the type 2 session. Each URL build replaces it, a forced close clears it, and
	 * internal_connectSessionWebSocket2 polls it for a non-null value.
	 */
	private byte[] type2WebSocketTransmissionKey;
	private final MessageCenter messageCenter;

	@Inject
	public SsoConnectService(APIClient apiClient, BuildProperties buildProperties, MessageCenter messageCenter) {
		logger.debug("creating service");
		this.apiClient = apiClient;
		this.buildProperties = buildProperties;
		this.messageCenter=messageCenter;
		logger.debug("service created");
	}

	public boolean initialize() {
		return initialize(false, false);
	}

	/**
	 * Returns whatever configuration.initialize returns. Any error, including a native link
	 * failure while opening the local database, prints guidance and leaves the result false.
	 */
	public boolean initialize(boolean enableSKS, boolean disableSKS){
		boolean okToStart = false;
		logger.debug("Initializing SsoConnectService");

		try {
			configuration = SsoConnect.injector.getInstance(Configuration.class);
			okToStart = configuration.initialize(enableSKS, disableSKS);

			logger.trace("service initialized");
		} catch (UnsatisfiedLinkError ex) {
			SsoConnect.importantMessage("We encountered an error opening the SSO Connect local database.\n"
					+ "This usually means that the system temp directory /tmp does not have execute permissions.\n"
					+ "Try this fix:\n"
					+ "    1. Create another temp directory such as $HOME/tmp\n"
					+ "    2. export SQLITE_TMPDIR=$HOME/tmp\n"
					+ "    3. Start SSO Connect using this command: java -Djava.io.tmpdir=$HOME/tmp -jar SSOConnect.jar\n");
            logger.error(ex);
		} catch (Exception ex) {
			SsoConnect.importantMessage("We encountered an unexpected error while initializing SSO Connect.\n"
					+ "Please refer to the following error and contact Keeper Security for assistance if necessary.");
			logger.error(ex);
		}
		return okToStart;
	}

	public void startService(){
		logger.debug("opening websocket");

		SsoConnect.injector.getInstance(CheckVersion.class);
		ServiceMonitor serviceMonitor=null;
		APIHost apiHost=SsoConnect.injector.getInstance(APIHost.class);
		networkMonitor=SsoConnect.injector.getInstance(NetworkMonitor.class);
		try {
			// The monitor targets the API host's REST ping URL; it is started and then paused
			// straight away.
			serviceMonitor=new KeeperappServiceMonitor("Keeperapp service monitor", "https://"+apiHost.getApiHost()+"/api/rest/ping");
			networkMonitor.addServiceMonitor(serviceMonitor);
			networkMonitor.doServiceAction(serviceMonitor, NetworkMonitorAction.Start);
			networkMonitor.doServiceAction(serviceMonitor, NetworkMonitorAction.Pause);
		} catch (MalformedURLException | NetworkMonitorStateException | NetworkMonitorStateWarning ex) {
			logger.error("ERROR starting network monitor: {}", ex.getMessage());
			ex.printStackTrace();
		}
		try {
			// Each pass repeats the whole start-up sequence; the loop exits once the restart flag
			// reads false, which stopService sets.
			while (configuration.getRestart()) {

				String webSocketKeepAlive = configuration.getInstanceProperty("web_socket_keep_alive");
				// The value is taken as milliseconds. A blank value keeps the current interval, a
				// value below 1 resets it to 20 minutes (1,200,000 ms), and a non-integer is
				// logged and leaves the previous interval in place.
				if (!StringUtil.isBlank(webSocketKeepAlive)) {
					try {
						keepAlive = Integer.parseInt(webSocketKeepAlive);
						if (keepAlive < 1) {
							keepAlive = TimeUnit.MINUTES.toMillis(DEFAULT_KEEPALIVE_MINUTES);
						}
					} catch (Exception e) {
						logger.error("Please check the value of web_socket_keep_alive in the data/ folder.  The value '{}' is not an integer", webSocketKeepAlive);
					}
				}

				logger.info("Keeper websocket max ping interval: {} ms", keepAlive);

				//
				// Check Tree Key
				if (configuration.getTreeKey().isEmpty()) {
					logger.error("Tree Key is missing - SSO Connect will be unable to start.");
					SsoConnect.importantMessage("Please configure the installation using the web interface (http://localhost:8080/config) or the command line (with the '-c' option).");
				}

				//
				// Get SSO Service Provider information
				if (configuration.getSSOKey().isEmpty() && configuration.getTreeKey().isPresent()) {
					SsoGetKey getKey = SsoConnect.injector.getInstance(SsoGetKey.class);
					getKey.retrieveKey();
				}

				//
				// Sync SSO users
				if (configuration.getSSOKey().isPresent()) {
					SsoSync ssoSync = SsoConnect.injector.getInstance(SsoSync.class);
					ssoSync.sync(true);
				} else {
					logger.error("SSO Key not present in configuration - please configure this instance.");
				}

				//
				// Open websocket type 1
				if (configuration.getSSOKey().isPresent() && webSocket1 == null ) {
					if (configuration.getSsoInstanceId()>0) {
						try {
							SsoSync ssoSync = SsoConnect.injector.getInstance(SsoSync.class);
							// The same sync object is registered with the message center and also
							// receives this socket's open and close events.
							messageCenter.addMessageListener(ssoSync);
							this.createWebSocketListener1(SsoConnect.injector.getInstance(APIEncryptedService.class), ssoSync);
							if (logger.isInfoEnabled()) {
								// Log websocket message, even if debug is turned off
								logger.info("Opened an encrypted websocket connection to Keeper");
							}
						} catch (Exception e) {
							logger.warn("unable to create encrypted websocket connection to Keeper.  SSO Connect will be unable to receive push notifications from Keeper", e);
						}

						// The scheduler starts even when the websocket attempt above threw.
						logger.debug("Starting Sync Scheduler");
						SsoSync ssoSync = SsoConnect.injector.getInstance(SsoSync.class);
						ssoSync.startScheduler();
					}
				}

				//
				// Start admin and SSL servers
				try {
					logger.info("Starting admin server");
					ssoWebServer = SsoConnect.injector.getInstance(SSOWebServer.class);
					ssoWebServer.startWebServer();
				} catch (Exception e) {
					logger.error("Error starting web servers: {}", e.getMessage(), e);
				}
			}
		} finally {
			// Runs however the loop ends, including on an exception: it shuts the monitor, waits
			// one second, stops the sync scheduler and closes the database connection, in that
			// order.
			if(networkMonitor!=null){
				networkMonitor.shutdown();
			}
			// Wait a sec for the SSL server to close
			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
			}
			// Stop the sync scheduler
			SsoSync ssoSync = SsoConnect.injector.getInstance(SsoSync.class);
			ssoSync.stopScheduler();
			
			// Close connection to database
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				logger.error("error closing the database connection", e);
			}
		}
	}

	public boolean isWebSocket2Running(){
		return webSocket2!=null && webSocket2.isOpen();
	}

	public void connectSessionWebSocket2() {
		//
		// Wait 500 ms form principal session opened for websocket 2 to get started,
		// Use a new Thread to handle the web socket creation since the call will run indefinitely,
		// unless an exception is thrown.
		final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
		// Blocks the caller until the delayed task finishes. The task is scheduled 500 ms out and
		// the loop polls its future once a second, so the call takes at least about one second
		// before the single-thread pool is shut down.
		final ScheduledFuture<?> countdown = scheduler.schedule(new Runnable() {
			public void run() {
				internal_connectSessionWebSocket2();
			}
		}, 500, TimeUnit.MILLISECONDS);
		// Keep the Executor Thread around while the handler is running, then destroy it.
		while (!countdown.isDone()) {
			try {Thread.sleep(1000);} catch (InterruptedException e) {}
		}
		scheduler.shutdown();

	}
	public void internal_connectSessionWebSocket2() {
		APIHost apiHost=SsoConnect.injector.getInstance(APIHost.class);
		// Does nothing unless both an SSO key and a platform device token are present.
		if (configuration.getSSOKey().isPresent() && configuration.getPlatformDeviceToken(apiClient, apiHost).isPresent()){
			try {
				if (webSocket2 != null && webSocket2.isOpen()) {
					// Force socket close so that we force the wait for new transmission key to false.
					webSocket2.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "Closing due to logout or new login."));
					// Without clearing, the wait loop below would exit at once on the old key
					// instead of waiting for the one built for the new connection.
					type2WebSocketTransmissionKey=null;
				}
				PushMessageListener pushMessageListener=SsoConnect.injector.getInstance(PushMessageListener.class);
				messageCenter.addMessageListener(pushMessageListener);
				this.createWebSocketListener2(SsoConnect.injector.getInstance(APIEncryptedService.class), pushMessageListener);

				//
				// Wait maximum 10 seconds for this websocket connection to open.
				int count=5;
				// Polls up to five times at 2000 ms, ten seconds in total. The key is set when
				// createWssConnectionRequestUrl builds the URL on the monitor thread, so a
				// non-null value ends the wait early.
				while (type2WebSocketTransmissionKey == null && count>0) {
					TimeUnit.MILLISECONDS.sleep(2000);
					count--;
				}
				// The listener receives whatever value the wait ended with.
				pushMessageListener.setTransmissionKey(type2WebSocketTransmissionKey);
				if (logger.isInfoEnabled()) {
					// Log websocket message, even if debug is turned off
					logger.info("Opened a type 2 encrypted websocket connection to Keeper");
				}
			} catch (Exception e) {
				logger.warn("unable to create type 2 encrypted websocket connection to Keeper.  SSO Connect will be unable to receive push notifications from Keeper", e);
			}
		}
	}

	private void createWebSocketListener1(APIEncryptedService apiEncryptedService, SsoSync ssoSync) {
		// A new monitor starts only when none exists or the previous one has died, so a second
		// call while a monitor runs does nothing.
		if (this.webSocketMonitor1 == null || !this.webSocketMonitor1.isAlive()) {
			//
			// Use a new Thread to handle the web socket creation since the call will run indefinitely,
			// unless an exception is thrown.
			this.webSocketMonitor1 = new Thread() {
				public void run() {
					try {
						while (true) {
							// Reopens a missing or closed session, otherwise pings once nextPing
							// has passed. With the default 20-minute keep-alive, the loop wakes
							// every 5 minutes and so pings roughly every 20 to 25 minutes.
							if (webSocket1 == null || !webSocket1.isOpen()) {
								startWebSocket1(apiEncryptedService, ssoSync);
							} else {
								if (System.currentTimeMillis() > nextPing) {
									try {
										webSocket1.getBasicRemote().sendPing(ByteBuffer.allocate(0));
									} catch (Exception e) {
										logger.info("unable to ping web socket {}", e.getMessage());
									}
									nextPing = System.currentTimeMillis() + keepAlive;
								}
							}
							// Interrupting this thread ends the loop through the catch below.
							Thread.sleep(Math.min(MAX_CHECK_TIME, keepAlive));
						}
					} catch (InterruptedException e) {
					}
				}
			};
			this.webSocketMonitor1.start();
		}
	}

	private void createWebSocketListener2(APIEncryptedService apiEncryptedService, KeeperMessageListener listener) {
		// Same loop as the type 1 monitor, except that it stops for good when an attempt leaves
		// the session null, as happens when no connection URL could be built.
		if (this.webSocketMonitor2 == null || !this.webSocketMonitor2.isAlive()) {
			//
			// Use a new Thread to handle the web socket creation since the call will run indefinitely,
			// unless an exception is thrown.
			this.webSocketMonitor2 = new Thread() {
				public void run() {
					try {
						while (true) {
							if (webSocket2 == null || !webSocket2.isOpen()) {
								startWebSocket2(apiEncryptedService, listener);
								if (webSocket2==null) {
									break;
								}
							} else {
								if (System.currentTimeMillis() > nextPing) {
									try {
										webSocket2.getBasicRemote().sendPing(ByteBuffer.allocate(0));
									} catch (Exception e) {
										logger.info("unable to ping web socket {}", e.getMessage());
									}
									nextPing = System.currentTimeMillis() + keepAlive;
								}
							}
							Thread.sleep(Math.min(MAX_CHECK_TIME, keepAlive));
						}
					} catch (InterruptedException e) {
					}
				}
			};
			this.webSocketMonitor2.start();
		}
	}

	/**
	 * Synchronized on this service, like startWebSocket2, so the monitor thread and a close
	 * handler cannot open sessions at the same moment. After an attempt, it sets nextPing a full
	 * keep-alive ahead and sends the listener a channel-opened event.
	 */
	private synchronized Session startWebSocket1(APIEncryptedService apiEncryptedService, KeeperMessageListener listener){
		if (webSocket1 == null || !webSocket1.isOpen()){
			logger.debug("web socket session is {}", webSocket1==null ? "not initialized" : "no longer open");
			try{
				webSocket1 = createType1WebSocketSession(apiEncryptedService, listener);
			}  catch (JSONException | URISyntaxException | DeploymentException | IOException ex) {
				logger.error("web socket session cannot be opened: {}", ex.getMessage(), ex);
			}
			nextPing = System.currentTimeMillis() + keepAlive;
			listener.onMessage(new StandardKeeperMessage().setEvent("message_channel_opened"));
		}
		return webSocket1;
	}

	/**
	 * Unlike the type 1 method, it returns null without resetting nextPing or notifying the
	 * listener when no URL was built; the type 2 monitor treats that null as the signal to stop.
	 */
	private synchronized Session startWebSocket2(APIEncryptedService apiEncryptedService, KeeperMessageListener listener){
		if (webSocket2 == null || !webSocket2.isOpen()){
			logger.debug("web socket type 2 session is {}", webSocket2 == null ? "not initialized" : "no longer open");
			try {
				webSocket2 = createType2WebSocketSession(apiEncryptedService, listener);
				if (webSocket2==null) {
					return null;
				}
			}  catch (JSONException | URISyntaxException | DeploymentException | IOException ex) {
				logger.error("web socket session type 2 cannot be opened: {}", ex.getMessage(), ex);
			}
			nextPing = System.currentTimeMillis() + keepAlive;
			listener.onMessage(new StandardKeeperMessage().setEvent("message_channel_opened"));
		}
		return webSocket2;
	}

	/**
	 * Sends get_sso_push_info through the encrypted service and connects to the URL in the
	 * response's url field; a missing field throws JSONException to the caller.
	 */
	private Session createType1WebSocketSession(APIEncryptedService apiEncryptedService, KeeperMessageListener listener) throws JSONException, URISyntaxException, DeploymentException, IOException {

		final ClientEndpointConfig cec = ClientEndpointConfig.Builder.create().build();
		final ClientManager client = ClientManager.createClient();

		JSONObject response = apiEncryptedService.send(new JSONObject().put("command", "get_sso_push_info"));

		final URI uri = new URI(response.getString("url"));
		logger.info("Opening web socket connection to {}", uri.toString());

		return client.connectToServer(new Endpoint() {
			public void onOpen(Session session, EndpointConfig config) {
				logger.info("web socket connection opened");
				session.setMaxIdleTimeout(0);   // no timeout

				session.addMessageHandler(new MessageHandler.Whole<String>() {
					public void onMessage(String message) {
						// Text frames are handed to the message center as UTF-8 bytes.
						messageCenter.processMessage(message.getBytes(StandardCharsets.UTF_8));
					}
				});


			}

			public void onClose(Session session, CloseReason closeReason) {
				logger.info("web socket closed");
				listener.onMessage(new StandardKeeperMessage().setEvent("message_channel_closed"));
				// Reconnects only when the restart flag is false and the SSL server is running; it
				// goes through the synchronized start method, so it waits for any attempt the
				// monitor thread is making.
				if (!configuration.getRestart() && ssoWebServer.isSslRunning()) {
					logger.info("attempting to reestablish web socket connection");
					webSocket1=startWebSocket1(apiEncryptedService, listener);
				}
			}

			public void onError(Session session, Throwable thr) {
				logger.warn("web socket error", thr);
			}
		}, cec, uri);
	}

	/**
	 * Returns null instead of throwing when createWssConnectionRequestUrl yields no URL, which
	 * happens when the platform device token is absent.
	 */
	private Session createType2WebSocketSession(APIEncryptedService apiEncryptedService, KeeperMessageListener listener) throws JSONException, URISyntaxException, DeploymentException, IOException {

		final ClientEndpointConfig cec = ClientEndpointConfig.Builder.create().build();
		final ClientManager client = ClientManager.createClient();
		String wsUrl = createWssConnectionRequestUrl();
		if (wsUrl==null) {
			return null;
		}
		final URI uri = new URI(wsUrl);
		logger.info("Opening web socket type 2 connection to {}", uri.toString());

		return client.connectToServer(new Endpoint() {
			public void onOpen(Session session, EndpointConfig config) {
				session.setMaxIdleTimeout(0);   // no timeout
				logger.info("web socket type 2 connection opened");

				//
				// Add handler for text message
				session.addMessageHandler(new MessageHandler.Whole<String>() {
					public void onMessage(String message) {
						// Unlike type 1, text frames are wrapped in an encrypted_message event
						// instead of being passed on as raw bytes.
						messageCenter.processMessage(new StandardKeeperMessage().setEvent("encrypted_message").setEncryptedMessage(message));
					}
				});

				//
				// Add handler for binary message
				session.addMessageHandler(new MessageHandler.Whole<InputStream>() {
					public void onMessage(InputStream inStream) {
						try {
							// Binary frames are read fully into a byte array before processing; a
							// read failure is only logged.
							messageCenter.processMessage(ByteUtil.toByteArray(inStream));
						} catch (IOException iox) {
							logger.error("Error processing incoming web socket type 2 message: {}", iox.getMessage(),iox);
						}
					}
				});
			}

			public void onClose(Session session, CloseReason closeReason) {
				logger.info("web socket type 2 connection closed because {}: {}", closeReason.getCloseCode().getCode(), closeReason.getReasonPhrase());
				listener.onMessage(new StandardKeeperMessage().setEvent("message_channel_closed"));
				// Same reconnect condition as the type 1 handler.
				if (!configuration.getRestart() && ssoWebServer.isSslRunning()) {
					logger.info("attempting to reestablish web socket type 2 connection");
					webSocket2 = startWebSocket2(apiEncryptedService, listener);
				}
			}

			public void onError(Session session, Throwable thr) {
				logger.warn("web socket type 2 error", thr);
			}
		}, cec, uri);
	}
	
	/**
	 * Generates a new transmission key before anything else, so even a call that returns null
	 * replaces the stored key. The protobuf request carries the message session uid, the current
	 * time and the encrypted device token. The API client wraps it with the session token and the
	 * new key, and the result is base64url-encoded without padding and appended to the push host
	 * and endpoint path.
	 */
	protected String createWssConnectionRequestUrl(){
		APIHost apiHost=SsoConnect.injector.getInstance(APIHost.class);
		setType2WebSocketTransmissionKey(BCEncryptionUtil.generateKey());
		Push.WssConnectionRequest.Builder wssRequest=Push.WssConnectionRequest.newBuilder()
				.setMessageSessionUid(ByteString.copyFrom(configuration.getMessageSessionUid()))
				.setDeviceTimeStamp(System.currentTimeMillis());
		Optional<byte[]> pdt = configuration.getPlatformDeviceToken(apiClient, apiHost);
		if (pdt.isEmpty()) {
			return null;
		} else {
			wssRequest.setEncryptedDeviceToken(ByteString.copyFrom(pdt.get()));
		}
		
		return apiHost.getPushServicesHost()+SsoConnectService.KEEPERAPP_WEBSOCKET_TYPE_2_ENDPOINT+
				Base64.getUrlEncoder().withoutPadding().encodeToString(apiClient.createApiRequest(wssRequest.build().toByteString(), configuration.getSessionToken(), type2WebSocketTransmissionKey).toByteArray());
	}

	public void stopService() {
		logger.debug("Stopping SsoConnectService");

		// Clearing the restart flag ends the startService loop. The two servers are then stopped
		// in parallel on separate threads, and this method returns without waiting for either.
		configuration.setRestart(false);

		if (ssoWebServer != null) {
			Thread stopper1 = new Thread() {
				public void run() {
					try {
						ssoWebServer.stopConfigurationServer();
					} catch (Exception ex) {
						logger.debug("Error stopping configuration server: {}", ex.getMessage());
					}
				}
			};
			Thread stopper2 = new Thread() {
				public void run() {
					try {
						ssoWebServer.stopSslServer();
					} catch (Exception ex) {
						logger.debug("Error stopping SSL server: {}", ex.getMessage());
					}
				}
			};
			stopper1.start();
			stopper2.start();
		}
	}

	//
	// Export to service provider XML file
	public void export(String filename){
		// Fetches the SSO key, then writes service provider metadata built from the base URL and
		// the keystore. Any failure, including an empty keystore name, is logged and not thrown.
		logger.debug("Exporting SSO Connect metadata file to {}", filename);

		try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(filename))) {
	        SsoGetKey getKey = SsoConnect.injector.getInstance(SsoGetKey.class);
	        getKey.retrieveKey();

			ssoWebServer = SsoConnect.injector.getInstance(SSOWebServer.class);
	        SsoConnectMetaData ssoConnectMetaData = SsoConnect.injector.getInstance(SsoConnectMetaData.class);
			
			// Detect the keystore, not the SslContextFactory.
			File keyStoreFile = new File(ssoWebServer.getKeyStoreName().get());
			SslContextFactory.Server sslContextFactory = SsoConnect.injector.getInstance(SslContextFactory.Server.class);
			// The keystore file is applied only if it exists and is larger than 200 bytes;
			// otherwise the factory keeps the settings it already has.
			if (keyStoreFile.exists() && keyStoreFile.length() > 200) {
				sslContextFactory.setKeyStorePath(keyStoreFile.getAbsolutePath());
				sslContextFactory.setKeyStorePassword(configuration.getKeyStorePassword());
			}
			// The factory is started when needed so that getKeyStore below can return a loaded
			// keystore.
			if (!sslContextFactory.isRunning()) {
				sslContextFactory.start();
			}

	        Exporter exporter = SsoConnect.injector.getInstance(Exporter.class);
	        // The entity id is the base URL plus /sso-connect, and signing is requested only when
	        // sign_idp_traffic is exactly the string true.
	        writer.write(exporter.getSpMetadata(
					ssoConnectMetaData.getSsoConnectBaseUrl() + "/sso-connect",
	        		"true".equals(configuration.getSharedProperty("sign_idp_traffic")),
					sslContextFactory.getKeyStore(),
					ssoConnectMetaData.getSsoConnectBaseUrl() + ssoConnectMetaData.getIdpLoginContext(),
	        		ssoConnectMetaData.getSsoConnectBaseUrl() + ssoConnectMetaData.getIdpLogoutContext()			
					));

			logger.info("SSO Connect service provider XML written to: " + new File(filename).getAbsolutePath());
			System.out.println("SSO Connect service provider XML written to: " + new File(filename).getAbsolutePath());
			
		} catch (Exception ex){
			logger.error("Error exporting service provider metadata to {}: {}", new File(filename).getAbsolutePath(), ex.getMessage(), ex);
		}
	}
	
	public void version() {
		System.out.println("Version: "+buildProperties.getClientVersion()+", Build: "+buildProperties.getProperty("build")); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
	}

	public void configure(Map<String, String> authValues) throws KeeperApiException{
		Configurator configurator = SsoConnect.injector.getInstance(Configurator.class);
		// Delegates to the injected Configurator; its KeeperApiException propagates to the caller.
		configurator.configure(authValues);
	}
	
	public boolean processSetting(Map<String, String> authValues, String setting, String value) throws KeeperApiException{
		Configurator configurator = SsoConnect.injector.getInstance(Configurator.class);
		return configurator.processSetting(authValues, setting, value);
	}

	public void saveSettings() {
		Configurator configurator = SsoConnect.injector.getInstance(Configurator.class);
		configurator.saveSettings();
	}

	public void sync() {
		// The key is refreshed before the full sync, in the same order startService uses.
		SsoGetKey getKey = SsoConnect.injector.getInstance(SsoGetKey.class);
		getKey.retrieveKey();

		SsoSync ssoSync = SsoConnect.injector.getInstance(SsoSync.class);
		ssoSync.fullSync();
	}

	public void setType2WebSocketTransmissionKey(byte[] newValue) {
		// Also called by createWssConnectionRequestUrl each time it builds a URL.
		this.type2WebSocketTransmissionKey=newValue;
	}
	
	public void showConfiguration(){
		this.version();
		if(configuration.isAdminServerEnabled()){
			System.out.format("Admin URL: http:/%s\n", configuration.getAdminPort());
		}else{
			System.out.format("Admin URL: disabled\n");
		}
		// Details are printed only when the instance id is positive and a tree key is set.
		if (configuration.getSsoInstanceId()>0 && configuration.getTreeKey().isPresent()) {
			System.out.format("Domain: %s\n", configuration.getInstanceProperties().getProperty("domain"));
			System.out.format("Sign IDP Traffic: %s\n", configuration.getSharedProperty("sign_idp_traffic"));
			System.out.format("Key Type: %s\n", configuration.getKeyType().toString());
			System.out.format("Invite New users: %s\n", configuration.getInviteNewUsers());
			System.out.format("SSO Connect URL: https://%s:%s\n", configuration.getSharedProperty("sso_connect_host"),configuration.getSharedProperty("sso_ssl_port"));
			// Prints private_ip when it is set, otherwise sso_connect_host.
			System.out.format("IP to bind to: %s\n", configuration.getInstanceProperty("private_ip")==null ? configuration.getSharedProperty("sso_connect_host") : configuration.getInstanceProperty("private_ip"));
			System.out.format("Port to bind to: %s\n", configuration.getSSLPort());
			System.out.format("IDP Type: %s\n", configuration.getSharedProperty("idp_type"));
			System.out.format("IDP First Name Mapped via: %s\n", configuration.getSharedProperty("map_first_name"));
			System.out.format("IDP Last Name Mapped via: %s\n", configuration.getSharedProperty("map_last_name"));
			System.out.format("IDP email Name Mapped via: %s\n", configuration.getSharedProperty("map_email"));
			System.out.format("SLO endpoint preference: %s\n", configuration.getSharedProperty("slo_endpoint_preference"));
			System.out.format("SSO endpoint preference: %s\n", configuration.getSharedProperty("sso_endpoint_preference"));
		}else{
			System.out.format("SSO Connect Not Initialized\n");
		}
	}
}
