package com.veltalix.sso;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.typesafety.BuildProperties;

import java.util.Date;

import org.json.JSONObject;

/**
 * This class is used to keep tabs on the status of the application, accessing items such as
 * most recent sync, and the current status of items such as the configuration server.
 */
@Singleton
public class StatusTracker {
    private String overallStatus = "Not Ready";
    /**
     * The epoch value means no sync has happened yet.
     */
    private Date syncStatus = new Date(0L);
    private long syncRevision = 0L;
    private String httpServerStatus = "Stopped";
    private String ssoServerStatus = "Stopped";
    private String availableVersion;
    private final String version;
    private boolean hostIsValid = true;
    private String link;

    @Inject
    public StatusTracker(BuildProperties buildProperties) {
        version = buildProperties.getClientVersion() + "." + buildProperties.getProperty("build");
    }

    public void setOverallStatus(String status) {
        this.overallStatus = status;
    }

    public void setSyncStatus(Date date) {
        this.syncStatus = date;
    }

    public void setHttpServerStatus(String status) {
        this.httpServerStatus = status;
    }

    public void setSsoServerStatus(String status) {
        this.ssoServerStatus = status;
    }

    public void setSyncRevision(long revision) {
        this.syncRevision = revision;
    }

    public void setAvailableVersion(String availableVersion) {
        this.availableVersion = availableVersion;
    }

    public void setHostIsValid(boolean hostIsValid) {
        this.hostIsValid = hostIsValid;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getVersion() {
        return this.version;
    }

    public int[] getVersionNumbers() {
        int[] nums = new int[]{0, 0, 0, 0};
        int index = 0;
        // Skip the leading character of the version string
        int pos = 1;
        try {
            do {
                int nextPos = version.indexOf(".", pos);
                if (nextPos < 0) {
                    nextPos = version.length();
                }
                nums[index++] = Integer.parseInt(version.substring(pos, nextPos));
                pos = nextPos + 1;
            } while (pos < version.length());
        } catch (Exception ignored) {
        }
        return nums;
    }

    public String getAvailableVersion() {
        return this.availableVersion;
    }

    public boolean getHostIsValid() {
        return this.hostIsValid;
    }

    public String getLink() {
        return this.link;
    }

    public String getOverallStatus() {
        return this.overallStatus;
    }

    /**
     * This method returns the current status as a JSON string with the keys
     * "status", "sync", "configuration", "sso", "version", "sync_revision" and,
     * when set, "available_version".
     */
    @Override
    public String toString() {
        // The sync date uses Date's default text form. putOpt leaves out available_version while
        // it is null. The link and host validity are not included.
        return new JSONObject().put("status", overallStatus)
                .put("sync", syncStatus.toString())
                .put("configuration", httpServerStatus)
                .put("sso", ssoServerStatus)
                .put("version", version)
                .put("sync_revision", syncRevision)
                .putOpt("available_version", availableVersion)
                .toString();
    }
}
