/*
 * Polls a version file on the server once a day and records in StatusTracker whether a newer build
 * is offered. The constructor builds the base URL from the build environment and schedules
 * checkVersion, which reads the JSON through readUrl, compares it with the local version, and then
 * either sets or clears the available version and download link. Failures leave the tracker's
 * previous values in place.
 */
package com.veltalix.sso;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.typesafety.BuildProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;
import org.json.JSONObject;

/**
 * This routine checks to see if there is a more recent version available on the server (currently
 * once a day).  If there is it will set the status tracker so this information can be propagated
 * in the UI.
 */
@Singleton
public class CheckVersion {
    private static final Logger logger = LogManager.getLogger(CheckVersion.class);
    private final StatusTracker statusTracker;
    private final String versionUrl;
    private final boolean hideBuild;

    @Inject
    public CheckVersion(StatusTracker statusTracker, BuildProperties buildProperties) {
        this.statusTracker = statusTracker;
        String environment = buildProperties.getProperty("environment");
        // When an environment is set, it becomes a subdomain prefix; when there is none, the bare
        // host is used.
        versionUrl = "https://" + (environment == null ? "" : environment + ".") + "veltalix.com";
        // True for a null, empty or whitespace environment, and then checkVersion drops the build
        // segment from the version it reports.
        hideBuild = StringUtil.isBlank(environment);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                checkVersion();
            }
        };
        // The initial delay is 0, so the first check runs at once on this executor's thread.
        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
        // Runs every 24 hours
        service.scheduleAtFixedRate(runnable, 0, 1, TimeUnit.DAYS);
    }

    private void checkVersion() {
        try {
            // readUrl returns an empty string on failure, which JSONObject rejects; that error,
            // and a missing version key, both end in the silent catch below.
            String availableVersion = new JSONObject(readUrl(versionUrl + "/sso_connect/sso_connect_version.txt")).getString("version");
            String fullVersion = statusTracker.getVersion();
            String versionStr = fullVersion.substring(0, fullVersion.lastIndexOf('.'));
            if (!("o" + availableVersion).equals(versionStr)) {
                int buildPos = StringUtils.ordinalIndexOf(availableVersion, ".", 3);
                statusTracker.setAvailableVersion(hideBuild && buildPos > 0 ? availableVersion.substring(0, buildPos) : availableVersion);
                // The archive name gets a Java-specific suffix on every OS except Windows.
                statusTracker.setLink(versionUrl + "/sso_connect/KeeperSso" + (isWindows() ? "" : "_java") + ".zip");
            } else {
                statusTracker.setAvailableVersion(null);
                statusTracker.setLink(null);
            }
        } catch (Exception ignored) {
        }
    }

    private String readUrl(String urlString) {
        StringBuilder result = new StringBuilder();
        try {
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                // Strips the newline added after the last line; a body that is one empty line
                // keeps it, since the length is then 1.
                if (result.length() > 1) {
                    result.setLength(result.length() - 1);
                }
            }
        } catch (Exception pex) {
            // On error the text read so far is still returned, and it may be empty.
            logger.warn("Error reading file: {}", urlString, pex);
        }
        logger.debug("Read: {}, from: {}", result, urlString);
        return result.toString();
    }

    private boolean isWindows() {
        String lcOSName = System.getProperty("os.name").toLowerCase();
        if (lcOSName.indexOf("windows") != -1) {
            return true;
        }
        return false;
    }
}
