/*
 * Sends JSON commands to the remote API over HTTPS and turns every outcome into a JSONObject,
 * wrapping each request in an encrypted binary envelope. send is the entry point and calls doSend
 * in a loop. On an IOException, when retries are allowed, it resumes the shared NetworkMonitor,
 * waits until the monitor reports the service available, pauses it again and resends. doSend gets
 * its connection from APIHost, encrypts with the configured transmission key, and decodes the
 * reply with that same encrypter through APIClient.decodeResponse. If a retry found the network
 * down, a one-shot delayed sync is scheduled once the request finally completes.
 */
package com.veltalix.sso.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.encryption.Encrypter;
import com.veltalix.encryption.GCMStrongEncrypter;
import com.veltalix.sso.SsoConnect;
import com.veltalix.sso.StatusTracker;
import com.veltalix.sso.apirest.APIClient;
import com.veltalix.typesafety.BuildProperties;
import com.veltalix.util.TranslationKey;
import com.veltalix.util.Translator;
import com.veltalix.util.networkmonitor.NetworkMonitor;
import com.veltalix.util.networkmonitor.NetworkMonitorAction;
import com.veltalix.util.networkmonitor.exception.NetworkMonitorException;
import com.veltalix.webservers.config.Configuration;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@Singleton
public class APIEncryptedService {

    private final static Logger logger = LogManager.getLogger(APIEncryptedService.class);

    /**
     * Used for both the connect and read timeouts, cast to int in doSend.
     */
    private static final long TIME_OUT = TimeUnit.SECONDS.toMillis(10);
    /**
     * Delay before the sync that runSyncLater schedules actually runs.
     */
    private static final long SYNC_DELAY = TimeUnit.SECONDS.toMillis(5);
    private final APIHost apiHost;
    private final Configuration configuration;
    private final BuildProperties buildProperties;
    private final Translator translator;
    private final StatusTracker statusTracker;
    private final NetworkMonitor networkMonitor;

    @Inject
    public APIEncryptedService(APIHost apiHost,
                               Configuration configuration,
                               BuildProperties buildProperties,
                               Translator translator, StatusTracker statusTracker, NetworkMonitor networkMonitor) {
        this.apiHost = apiHost;
        this.configuration = configuration;
        this.translator = translator;
        this.buildProperties = buildProperties;
        this.statusTracker = statusTracker;
        this.networkMonitor = networkMonitor;
    }


    /**
     * Retries on network failure, so it blocks while the monitor keeps reporting the service
     * unavailable.
     */
    public JSONObject send(JSONObject request) {
        return send(request, true);
    }

    /**
     * Never throws IOException to the caller. It returns the decoded server reply, or a failure
     * object with result "fail" and a message.
     */
    public JSONObject send(JSONObject request, boolean retryOnNetworkFailure) {

        boolean resend = true;
        boolean networkWasDown = false;
        // Default result, returned when no attempt produces a reply: the unknown-error text with
        // its XXX placeholder replaced by the connection-error text.
        String connectFailed = translator.get(TranslationKey.CONNECTION_ERROR);
        JSONObject result = new JSONObject()
                .put("result", "fail")
                .put("message", translator.get(TranslationKey.UNKNOWN_ERROR_WITH_ERROR_CODE).replace("XXX", connectFailed));


        // Used only in log lines here.
        String command = request.optString("command");
        while (resend) {
            // Cleared at the start of each pass, so only the IOException branch can ask for
            // another pass.
            resend = false;

            try {
                result = doSend(request);
            } catch (IOException ex) {
                logger.error("Keeperapp request {} failed: {}", command, ex.getMessage());
                // With retries disabled the loop ends and the default failure object is returned.
                resend = retryOnNetworkFailure;
                if (resend) {
                    try {
                        //looks like a valid network error, so wait for network to return and then resend
                        //resume to check if network service is up
                        networkMonitor.doServiceAction("Keeperapp service monitor", NetworkMonitorAction.Resume);


                        try {
                            // A fixed wait before the first availability check. An interrupt only
                            // cuts the wait short.
                            TimeUnit.SECONDS.sleep(10);
                        } catch (InterruptedException e) {

                        }

                        // Polls every 5 seconds with no upper bound. networkWasDown records that
                        // at least one check failed, which later triggers runSyncLater.
                        while (!networkMonitor.getIsAvailable("Keeperapp service monitor")) {
                            networkWasDown = true;
                            //sleep for 5 secs
                            try {
                                TimeUnit.SECONDS.sleep(5);
                            } catch (InterruptedException ie) {
                                //no op
                            }
                        }
                        //pause network monitoring until we need it again
                        networkMonitor.doServiceAction("Keeperapp service monitor", NetworkMonitorAction.Pause);

                        logger.info("Retrying Keeperapp request {}", command);
                    } catch (NetworkMonitorException nex) {
                        //this shouldn't happen, but if it does, then we won't resend.
                        logger.error("Error in network send - shouldn't happen: {}", nex.getMessage());
                        // Without a working monitor the request is not resent, and the default
                        // failure object is returned.
                        resend = false;
                    }

                }
            } catch (IllegalStateException ex) {
                logger.error("Malformed URL? {}", ex.getMessage());
                ex.printStackTrace();
                // URL failures are never retried: resend stays false, so the loop ends with the
                // failure object, which gets the exception text under additional_info.
                result
                        .put("message", result.getString("message").replace("XXX", (ex.getMessage() == null) ? ex.toString() : ex.getMessage()))
                        .put("additional_info", ex.toString());
            }
        }
        // The sync is scheduled only after a pass that saw the network down, and only once the
        // loop has finished.
        if (networkWasDown) {
            runSyncLater();
        }

        return result;
    }

    /**
     * Performs one exchange. IOException and IllegalStateException propagate to send; any other
     * exception becomes a failure object. It mutates the caller's request by adding client_version
     * when absent and overwriting locale.
     */
    public JSONObject doSend(JSONObject request) throws IllegalStateException, IOException {

        int[] versionNumbers = statusTracker.getVersionNumbers();
        // Values below 12 are raised to 12. So only 12 selects the V12 path and anything higher
        // selects the V14 path, and APIHost defines both as "/api/enc/".
        int apiVersion = versionNumbers[0];
        String fullVersion = statusTracker.getVersion();
        // Drops the last dotted component, e.g. "16.5.3" becomes "16.5". The version must contain
        // a dot, or substring gets -1 and throws before any connection is made.
        String versionStr = fullVersion.substring(0, fullVersion.lastIndexOf('.'));


        if (apiVersion < 12) {
            apiVersion = 12;
        }

        logger.debug("JSON request: " + request.toString());
        //set the client version if not populated, otherwise use
        //the request client_version
        if (!request.has("client_version")) {
            request.put("client_version", versionStr);
        }
        // Replaces any locale already in the request with the JVM default language tag.
        request.put("locale", Locale.getDefault().toLanguageTag());

        // Serialized after the puts above so they are part of the encrypted payload. getBytes()
        // uses the platform default charset.
        byte[] plainBytes = request.toString().getBytes();
        String command = request.optString("command");

        HttpsURLConnection con = null;
        int httpResponseCode = 0;

        byte[] responseData = new byte[0];
        logger.debug("send: command={}, apiVersion={}", command  , apiVersion);
        if (command == null) {
            command = "";
        }


        try {

            String urlPath;
            if (apiVersion == 12) urlPath = APIHost.V12_ENC_REST_API_PATH;
            else urlPath = APIHost.V14_ENC_REST_API_PATH;

            con = apiHost.getConnection(urlPath);
            // APIHost itself verifies the host name, accepting only the host name it currently
            // holds.
            con.setHostnameVerifier(apiHost);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setRequestProperty("User-Agent", "Keeper SSO " + buildProperties.getClientVersion());
            con.setConnectTimeout((int) TIME_OUT);
            con.setReadTimeout((int) TIME_OUT);
            con.setAllowUserInteraction(false);
            con.setDoOutput(true);

            Encrypter transmissionEncrypter = null;
            // This same encrypter decodes the reply below, so request and response both depend on
            // the configured transmission key.
            transmissionEncrypter = new GCMStrongEncrypter(configuration.getTransmissionKey());

            byte[] encryptedBytes = transmissionEncrypter.encrypt(plainBytes);

            // The instance id as 8 little-endian bytes, e.g. id 1 becomes 01 00 00 00 00 00 00 00.
            ByteBuffer outerdata = ByteBuffer.allocate(Long.BYTES).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(configuration.getSsoInstanceId());

            // envelope: type byte, little-endian instance id, null-terminated client version, encrypted payload
            con.getOutputStream().write(2);
            con.getOutputStream().write(outerdata.array());
            // The envelope carries the build-properties client version, while the JSON
            // client_version comes from StatusTracker and may differ.
            con.getOutputStream().write(buildProperties.getClientVersion().getBytes());
            con.getOutputStream().write(0);
            con.getOutputStream().write(encryptedBytes);
            con.getOutputStream().flush();


            BufferedInputStream inputStream = null;
            // Reading the status code completes the request. Codes of 400 and above are read from
            // the error stream, so error bodies can still be decoded.
            httpResponseCode = con.getResponseCode();

            if (httpResponseCode < 400) {
                inputStream = new BufferedInputStream(con.getInputStream());
            } else {
                inputStream = new BufferedInputStream(con.getErrorStream());
            }


            // Each chunk read into input is appended to buffer at index. The whole body must fit
            // in buffer; a longer one makes arraycopy throw, and the generic catch below turns
            // that into a failure object.
            byte[] input = new byte[10485760];
            byte[] buffer = new byte[10485760];

            int index = 0;
            int numberBytes;
            while ((numberBytes = inputStream.read(input)) > 0) {
                System.arraycopy(input, 0, buffer, index, numberBytes);
                index += numberBytes;
            }
            inputStream.close();
            // Trims the body to the bytes actually read.
            responseData = new byte[index];
            System.arraycopy(buffer, 0, responseData, 0, index);

            // Both branches try to decode the body. When decoding fails, the raw body read as
            // UTF-8 becomes the message of a failure object.
            if (httpResponseCode == 200) {
                try {
                    // attempt to interpret the response
                    JSONObject result = APIClient.decodeResponse(transmissionEncrypter, responseData);
                    logger.debug("received response: command={}, result={} {}", result.optString("command"), result.optString("result"), result.optString("result_code"));
                    return result;
                } catch (Exception ex) {
                    // show error
                    logger.error("failed to decrypt keeperapp response: {}", ex.getMessage(), ex);

                    return new JSONObject().put("result", "fail").put("message", new String(responseData, StandardCharsets.UTF_8));
                }
            } else {
                // show error
                logger.warn("invalid keeperapp api http error response: " + httpResponseCode);

                try {
                    // attempt to interpret the response
                    JSONObject result = APIClient.decodeResponse(transmissionEncrypter, responseData);
                    logger.debug("received error response: command={}, error={}, result={}, result_code={}",
                            command, result.optString("error"), result.optString("result"), result.optString("result_code"));
                    return result;
                } catch (Exception ex) {
                    // show error
                    logger.error("failed to interpret keeperapp response: {}", ex.getMessage(), ex);

                    return new JSONObject().put("result", "fail").put("message", new String(responseData, StandardCharsets.UTF_8));
                }
            }



        } catch (IOException | IllegalStateException ex) {
            // allow this type of exception to be thrown.
            throw ex;
        } catch (Exception ex) {
            logger.error("error while processing command: {}", command, ex);

            // error details:
            if (logger.isDebugEnabled() && con != null) {
                //    HeaderFields:
                Map<String, List<String>> stringListMap = con.getHeaderFields();
                for (Map.Entry<String, List<String>> header : stringListMap.entrySet()) {
                    System.out.printf("  %20s: %s\n", header.getKey(), Arrays.toString(header.getValue().toArray()));
                }
                //    RawResponse:
                System.out.println("  Content: " + new String(responseData, StandardCharsets.UTF_8));
            }

            // The same shape as send's default failure object, but the placeholder is filled with
            // this exception's message, or with its toString when the message is null.
            return new JSONObject()
                    .put("result", "fail")
                    .put("message", translator.get(TranslationKey.UNKNOWN_ERROR_WITH_ERROR_CODE).replace("XXX", (ex.getMessage() == null) ? ex.toString() : ex.getMessage()))
                    .put("additional_info", ex.toString());
        }
    }

    //run a sync @ a set time
    public void runSyncLater() {
        // Each call creates a new Timer, and the sync runs once, 5 seconds later, on that timer's
        // thread, which ends after it.
        Timer syncTimer = new Timer();
        TimerTask syncTask = new TimerTask() {
            @Override
            public void run() {
                syncTimer.cancel();
                //only sync when an SSO key is configured
                if (configuration.getSSOKey().isPresent()) {
                    // Looked up from the static injector when the task runs, not injected into
                    // this class. The sync is called with Boolean.TRUE.
                    SsoSync sync = SsoConnect.injector.getInstance(SsoSync.class);
                    sync.sync(Boolean.TRUE);
                }
            }
        };
        syncTimer.schedule(syncTask, SYNC_DELAY);
    }

}
