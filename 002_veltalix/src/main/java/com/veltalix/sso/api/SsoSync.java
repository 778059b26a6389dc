/*
 * Pulls users and settings from a remote service with an encrypted "sso_sync" command and applies
 * them locally. A background thread wakes every 20 seconds and calls sync once nextScheduledSync
 * has passed, and incoming message events also call sync, either forced or not. Each sync sends
 * the stored last_sync_revision, removes deleted users (or every user when that revision is 0),
 * upserts the received users, and writes decrypted settings to files or shared properties. The
 * returned revision is stored only when no setting failed, so failed settings are requested again
 * on the next sync.
 */
package com.veltalix.sso.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.encryption.BCStrongEncrypter;
import com.veltalix.sso.SsoConnect;
import com.veltalix.sso.StatusTracker;
import com.veltalix.sso.database.SettingDAO;
import com.veltalix.sso.database.UserDAO;
import com.veltalix.sso.database.UserDTO;
import com.veltalix.typesafety.KeyStoreName;
import com.veltalix.typesafety.SamlFileName;
import com.veltalix.typesafety.SharedPropertiesFileName;
import com.veltalix.util.message.BaseKeeperMessageListener;
import com.veltalix.util.message.KeeperMessage;
import com.veltalix.webservers.SSOWebServer;
import com.veltalix.webservers.config.Configuration;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/*
This is the class responsible for calling the sso_sync command on
Keeper's backend to sync/pull down the users and settings
 */

@Singleton
public class SsoSync extends BaseKeeperMessageListener {
    private static final Logger logger = LogManager.getLogger(SsoSync.class);
    // How often the scheduler checks whether a sync is due
    private static final long TIME_TO_CHECK_IF_TIME_TO_SYNC = TimeUnit.SECONDS.toMillis(20);
    /**
     * After each sync that gets past the throttle, the next scheduled sync is set this many hours
     * ahead, so the scheduler syncs at least hourly even when no events arrive.
     */
    private static final int MAX_HOURS_BETWEEN_SYNC = 1;
    /**
     * Non-forced syncs closer together than this are not run at once but deferred to
     * lastSyncedTime plus 60 seconds.
     */
    private static final int MIN_SECONDS_BETWEEN_SYNC = 60;
    private static final String KEEPER_LISTENER_NAME = "sso_sync";
    private final APIEncryptedService apiEncryptedService;
    private final SettingDAO settingDAO;
    private final UserDAO userDAO;
    private final Configuration configuration;
    private final KeyStoreName keyStoreName;
    private final SharedPropertiesFileName sharedPropertiesFileName;
    private final SamlFileName samlFileName;
    private final StatusTracker statusTracker;
    /**
     * Starts one hour after construction, so with no events the first scheduled sync comes about
     * an hour in, noticed within one 20-second poll.
     */
    private LocalDateTime nextScheduledSync = LocalDateTime.now().plusHours(MAX_HOURS_BETWEEN_SYNC);
    /**
     * Set to construction time, so any non-forced sync during the first 60 seconds is deferred.
     */
    private LocalDateTime lastSyncedTime = LocalDateTime.now();
    private Thread scheduler;
    /**
     * The loop checks this only after each sleep; stopScheduler also interrupts the thread so it
     * does not wait out the sleep.
     */
    private boolean runScheduler = true;
    /**
     * Set when a setting cannot be applied and reset at the start of every sync that passes the
     * throttle; while set, the new revision is not saved.
     */
    private boolean error;

    @Inject
    public SsoSync(APIEncryptedService apiEncryptedService,
                   UserDAO userDAO,
                   SettingDAO settingDAO,
                   Configuration configuration,
                   KeyStoreName keyStoreName,
                   SharedPropertiesFileName sharedPropertiesFileName,
                   SamlFileName samlFileName,
                   StatusTracker statusTracker) {
        // Besides its own name, the listener subscribes to user_add and user_delete, which
        // onMessage turns into forced syncs.
        super(KEEPER_LISTENER_NAME,"sso_sync");
        addEventToListenFor("user_add");
        addEventToListenFor("user_delete");
        this.apiEncryptedService = apiEncryptedService;
        this.userDAO = userDAO;
        this.settingDAO = settingDAO;
        this.configuration = configuration;
        this.keyStoreName = keyStoreName;
        this.sharedPropertiesFileName = sharedPropertiesFileName;
        this.samlFileName = samlFileName;
        this.statusTracker = statusTracker;
    }
    public void startScheduler() {
        if (scheduler != null) {
            // Interrupting the old thread throws InterruptedException out of its loop, which ends
            // it, so only the new thread keeps polling.
            scheduler.interrupt();
        }
        scheduler = new Thread(() -> {
            try {
                while (runScheduler) {
                    // Sleeping before the first check means a due sync is noticed up to 20 seconds
                    // late.
                    Thread.sleep(TIME_TO_CHECK_IF_TIME_TO_SYNC);
                    if (LocalDateTime.now().isAfter(nextScheduledSync)) {
                        try {
                            // A deferred sync has nextScheduledSync set to exactly lastSyncedTime
                            // plus 60 seconds, so once now is after it the throttle check in sync
                            // no longer blocks it.
                            sync(false);
                        } catch (Exception e) {
                            // Errors are logged inside the loop so one failed sync does not end
                            // the scheduler thread.
                            logger.error("Error in scheduler: ", e);
                        }
                    }
                }
            } catch (InterruptedException ignored) {
                // Don't do anything
            }
        });
        scheduler.start();
    }

    public void stopScheduler() {
        runScheduler = false;
        if (scheduler != null) {
            scheduler.interrupt();
        }
    }

    public void fullSync() {
        // With revision 0 the request asks for everything, and processDeletedUsers wipes all local
        // users before the received ones are stored.
        settingDAO.set("last_sync_revision", 0);
        sync(true);
    }

    public void sync(boolean force) {
        // A non-forced sync requested within a minute of the last one
        // is deferred: the scheduler runs it once that minute has passed
        synchronized (this) {
            // Example: last sync at 10:00:00 and a non-forced call at 10:00:30 sets
            // nextScheduledSync to 10:01:00 and returns; the scheduler runs it at its first poll
            // after 10:01:00.
            if (!force && LocalDateTime.now().isBefore(lastSyncedTime.plusSeconds(MIN_SECONDS_BETWEEN_SYNC))) {
                nextScheduledSync = lastSyncedTime.plusSeconds(MIN_SECONDS_BETWEEN_SYNC);
                return;
            }
            // Both times are updated before the instance check and the request, so a sync that is
            // skipped or fails still counts for the 60-second throttle and pushes the next
            // scheduled sync an hour out.
            nextScheduledSync = LocalDateTime.now().plusHours(MAX_HOURS_BETWEEN_SYNC);
            lastSyncedTime = LocalDateTime.now();
        }
        error = false;
        // With instance id 0 no request is made and the stored revision stays as it was.
        if (configuration.getSsoInstanceId() == 0) {
            logger.debug("sso instance id is 0, cannot sync with keeper");
            return;
        }
        boolean dataReceived = false;
        int lastSyncedRevision = settingDAO.getInt("last_sync_revision");
        JSONObject response = apiEncryptedService.send(new JSONObject()
                .put("command", "sso_sync")
                .put("revision", lastSyncedRevision));
        if ("success".equals(response.optString("result"))) {
            // A stored revision of 0 means a full sync, so all local users are cleared and the
            // response alone defines the user set.
            dataReceived = processDeletedUsers(response.optJSONArray("deleted_users"), lastSyncedRevision == 0);
            // Using |= keeps processUsers running even when deletions already reported data.
            dataReceived |= processUsers(response.optJSONArray("user_data"));
            configuration.setInviteNewUsers(response.optBoolean("invite_new_users"));
            configuration.setDomainName(response.optString("domain"));
            statusTracker.setSyncStatus(new Date());


            // The web servers restart whenever a settings array was processed with a key present,
            // even if some entries in it failed.
            if (processSettings(response.optJSONArray("settings"))) {
                dataReceived = true;
                SsoConnect.injector.getInstance(SSOWebServer.class).restartBothServers();
            }
            // Leaving the revision unchanged on a setting error makes the next sync request the
            // same revision again.
            if (!error) {
                statusTracker.setSyncRevision(response.optInt("revision"));
                settingDAO.set("last_sync_revision", response.optInt("revision"));
            }
        } else {
            logger.error("Sync with Keeper unsuccessful: " + response.toString(4));
            // On a failed result nothing is applied and the result_code becomes the overall
            // status.
            statusTracker.setOverallStatus(response.optString("result_code"));
        }
        logger.debug("synced, data received: " + dataReceived + ", revision: " + response.optInt("revision"));
    }

    private boolean processSettings(JSONArray settings) {
        if (settings == null) {
            return false;
        }
        // Without the SSO key the values cannot be decrypted, so the whole array is marked failed
        // and false is returned, which also avoids the server restart.
        if (configuration.getSSOKey().isEmpty()) {
            logger.error("Processing Settings when there is no sso key set.");
            error = true;
            return false;
        }
        BCStrongEncrypter encrypter = new BCStrongEncrypter(configuration.getSSOKey().get());

        for (int i = 0; i < settings.length(); i++) {
            JSONObject setting = settings.getJSONObject(i);
            // A null from lookup is treated as an unrecognised name and marks the sync as failed.
            SsoSetSetting.SSOSetting settingName = SsoSetSetting.SSOSetting.lookup(setting.optString("setting"));
            if (settingName != null) {
                try {
                    switch (settingName) {
                        case IPD_METADATA:
                            // The value is URL-safe Base64 of encrypted bytes; the decrypted bytes
                            // overwrite the file named by samlFileName.
                            try(FileOutputStream fos = new FileOutputStream(samlFileName.get())) {
                                fos.write(encrypter.decrypt(Base64.getUrlDecoder().decode(setting.getString("value"))));
                            }
                            break;
                        case KEYSTORE:
                            try(FileOutputStream fos = new FileOutputStream(keyStoreName.get())) {
                                fos.write(encrypter.decrypt(Base64.getUrlDecoder().decode(setting.getString("value"))));
                            }
                            break;
                        case SHARED:
                            // Saved through the configuration, so the file that SKS reads is written.
                            Properties shared = new Properties();
                            shared.load(new ByteArrayInputStream(encrypter.decrypt(Base64.getUrlDecoder().decode(setting.getString("value")))));
                            // The parsed properties are set, saved, then reloaded so the running
                            // configuration matches what was written.
                            configuration.setSharedProperties(shared);
                            configuration.saveSharedProperties();
                            configuration.loadSharedProperties();
                            break;
                        default:
                            logger.error("Invalid setting id: {}", setting.optInt("setting_id"));
                            break;
                    }
                } catch (Exception e) {
                    logger.error("Error processing setting: {}", setting.optInt("setting_id"), e);
                    // A failing entry is logged and flagged, but the loop goes on with the
                    // remaining settings.
                    error = true;
                }
            } else {
                logger.error("Unknown SSO setting received: {}", setting.optString("setting"));
                error = true;
            }
        }
        // Returns true even if every entry failed; false is returned only for a missing array or
        // missing key.
        return true;
    }
    public boolean processDeletedUsers(JSONArray deletedUsers, boolean fullSync) {
        // On a full sync the deleted list is ignored, since every user is removed anyway.
        if (fullSync) {
            userDAO.removeAll();
            return true;
        }
        // A missing or empty list reports no data received.
        if (deletedUsers == null || deletedUsers.length() == 0) {
            return false;
        }
        logger.debug("number of deleted users received: {}", deletedUsers.length());
        for (int i = 0; i < deletedUsers.length(); i++) {
            userDAO.remove(deletedUsers.getString(i));
        }
        return true;
    }

    public boolean processUsers(JSONArray userData) {
        if (userData == null || userData.length() == 0) {
            return false;
        }
        logger.debug("number of users received: {}", userData.length());
        for (int i = 0; i < userData.length(); i++) {
            JSONObject user = userData.getJSONObject(i);
            // The index is 1-based only for the log messages.
            if (validateUserData(user, i + 1)) {
                // Invalid records are skipped while the rest are still stored, and the method
                // returns true for any non-empty array even if every record was invalid.
                userDAO.update(new UserDTO(user.optString("username", ""),
                        user.optLong("revision", 0),
                        user.optString("password_data", "")));
            } else {
                logger.error("User record {} is invalid.  Ignoring the record: {}", (i + 1), user.toString(2));
            }
        }
        return true;
    }

    private boolean validateUserData(JSONObject user, int index) {
        boolean isValid = true;
        // All three checks run, rather than stopping at the first, so each missing field of a
        // record gets its own log line.
        if (StringUtils.isBlank(user.optString("username"))) {
            isValid = false;
            logger.debug("user data entry {} has no username", index);
        }
        if (!user.has("revision")) {
            isValid = false;
            logger.debug("user data entry {} has no revision field", index);
        }
        if (!user.has("password_data")) {
            isValid = false;
            logger.debug("user data entry {} has no password_data field", index);
        }
        return isValid;
    }

    @Override
    public void onMessage(KeeperMessage message){
        incrementTotalNumberOfMessagesReceived();
        String event = message.getEvent();
        // An opened channel triggers a full resync from revision 0, user_add and user_delete force
        // a sync, a closed channel is ignored, and any other event requests a non-forced sync that
        // may be deferred.
        if (event.equals("message_channel_opened")) {
            fullSync();
        } else if (event.equals("user_add") || event.equals("user_delete")) {
            sync(true);
        } else if(!message.getEvent().equals("message_channel_closed")){
            sync(false);
        }
    }
}
