/*
 * Keeps a platform device token and an encryption key for each device, region and username in one
 * JSON file under the data path. The file nests device, then region, then username, then an object
 * holding "token" and "key", and each value is stored as URL-safe Base64. The first get or set
 * loads the tree lazily into the deviceInfo field, and every later call reuses it. A successful
 * set or remove changes that tree in place and rewrites the whole file through saveDeviceInfo. The
 * overloads without a device argument take it from getDeviceName, and main with two static helpers
 * runs store, read, overwrite and delete checks against the real file.
 */
package com.veltalix.util;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.encryption.EncryptionUtil;
import com.veltalix.typesafety.BuildProperties;
import com.veltalix.typesafety.DataPath;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guice hands out one instance per injector, so its callers share the same cached tree and device
 * name.
 */
@Singleton
public class DeviceManager {
    private static final Logger logger = LogManager.getLogger(DeviceManager.class);
    /**
     * Prefix of the device name; getDeviceName appends the environment name to it.
     */
    private static final String SSO_DEVICE = "Keeper SSO Connect";
    private static final String DEVICE_INFO_FILE = "devices.json";
    private static final String PLATFORM_DEVICE_TOKEN_KEY = "token";
    private static final String ENCRYPTION_KEY_KEY = "key";
    private final BuildProperties buildProperties;
    private final DataPath dataPath;
    /**
     * Root of the parsed file; null until loadDeviceInfo succeeds, and a failed read leaves it
     * null so the next get or set tries to load again.
     */
    private JSONObject deviceInfo = null;
    /**
     * Built once on first use and then cached, so a later change to the environment property does
     * not change it.
     */
    private String deviceName = null;

    @Inject
    public DeviceManager(DataPath dataPath, BuildProperties buildProperties) {
        this.buildProperties = buildProperties;
        this.dataPath = dataPath;
    }

    /**
     * Runs against the file under the given data path with environment "test"; any mismatch throws
     * and stops the run, so the closing banner prints only when every check held.
     */
    public static void main(String[] args) {
        DataPath dataPath = new DataPath("/Users/exampleuser/keeperSSO/");
        BuildProperties buildProperties = new BuildProperties();
        buildProperties.setProperty("environment", "test");
        String region1 = "region1";
        String region2 = "region2";
        String user1 = "sso_user_01@test.example";
        String user2 = "sso_user_02@test.example";
        String user3 = "sso_user_03@test.example";
        KeyPair keyPair1 = EncryptionUtil.generateEcKeyPair();
        KeyPair keyPair2 = EncryptionUtil.generateEcKeyPair();
        KeyPair keyPair3 = EncryptionUtil.generateEcKeyPair();
        byte[] token1 = EncryptionUtil.getRandomByteArray(256);
        byte[] token2 = EncryptionUtil.getRandomByteArray(256);
        byte[] token3 = EncryptionUtil.getRandomByteArray(256);

        DeviceManager devManager = new DeviceManager(dataPath, buildProperties);
        // Round one stores and then deletes each entry; user1 and user3 share region1, so two
        // users sit side by side under one region node.
        standardTest(devManager, user1, region1, token1, keyPair1, true);
        standardTest(devManager, user2, region2, token2, keyPair2, true);
        standardTest(devManager, user3, region1, token3, keyPair3, true);

        // Round two stores the same entries again and keeps them, which is the starting state
        // existingTest below requires.
        standardTest(devManager, user1, region1, token1, keyPair1, false);
        standardTest(devManager, user2, region2, token2, keyPair2, false);
        standardTest(devManager, user3, region1, token3, keyPair3, false);

        // Each user is given another user's token and key, so a byte comparison can tell the
        // overwrite apart from the old value.
        existingTest(devManager, user1, region1, token3, keyPair3, true);
        existingTest(devManager, user2, region2, token1, keyPair1, true);
        existingTest(devManager, user3, region1, token2, keyPair2, true);

        System.out.println("\nDevice info: \n" + devManager.toString());
        System.out.println("\n**********************************");
        System.out.println("If you see this, all tests passed.");
        System.out.println("**********************************");
    }

    /**
     * Requires that the user has no token or key yet. Stores both and checks they read back, then
     * either deletes them with a null value (unconditional removal) and checks they are gone, or
     * checks they are still there.
     */
    public static void standardTest(DeviceManager devManager, String username, String region, byte[] token, KeyPair keyPair,
                                    boolean deleteAfter) {
        Optional<byte[]> savedToken = devManager.getPlatformDeviceToken(username, region);
        Optional<byte[]> savedKey = devManager.getEncryptionKey(username, region);
        if (savedToken.isPresent())
            throw new RuntimeException("saved token for " + username + " should not be there.");
        if (savedKey.isPresent())
            throw new RuntimeException("saved key for " + username + " should not be there.");


        devManager.setPlatformDeviceToken(username, region, token);
        devManager.setEncryptionKey(username, region, EncryptionUtil.getEncryptionKeyBytes(keyPair));

        savedToken = devManager.getPlatformDeviceToken(username, region);
        savedKey = devManager.getEncryptionKey(username, region);
        if (!savedToken.isPresent())
            throw new RuntimeException("saved token for " + username + " should be there.");
        if (!savedKey.isPresent())
            throw new RuntimeException("saved key for " + username + " should be there.");

        System.out.println("\nDevice info: \n" + devManager.toString());

        if (deleteAfter) {
            devManager.removePlatformDeviceToken(username, region, null);
            devManager.removeEncryptionKey(username, region, null);

            savedToken = devManager.getPlatformDeviceToken(username, region);
            savedKey = devManager.getEncryptionKey(username, region);
            if (savedToken.isPresent())
                throw new RuntimeException("saved token for " + username + " should not be there.");
            if (savedKey.isPresent())
                throw new RuntimeException("saved key for " + username + " should not be there.");
        } else {
            savedToken = devManager.getPlatformDeviceToken(username, region);
            savedKey = devManager.getEncryptionKey(username, region);
            if (!savedToken.isPresent())
                throw new RuntimeException("saved token for " + username + " should be there.");
            if (!savedKey.isPresent())
                throw new RuntimeException("saved key for " + username + " should be there.");
        }
    }

    /**
     * Requires that the user already has a token and key. Overwrites both, checks with
     * Arrays.equals that the stored bytes now match the new ones, then deletes or keeps them as
     * standardTest does.
     */
    public static void existingTest(DeviceManager devManager, String username, String region, byte[] token, KeyPair keyPair,
                                    boolean deleteAfter) {
        Optional<byte[]> savedToken = devManager.getPlatformDeviceToken(username, region);
        Optional<byte[]> savedKey = devManager.getEncryptionKey(username, region);
        if (!savedToken.isPresent())
            throw new RuntimeException("saved token for " + username + " should be there.");
        if (!savedKey.isPresent())
            throw new RuntimeException("saved key for " + username + " should be there.");


        devManager.setPlatformDeviceToken(username, region, token);
        devManager.setEncryptionKey(username, region, EncryptionUtil.getEncryptionKeyBytes(keyPair));
        System.out.println("\nDevice info: \n" + devManager.toString());

        Optional<byte[]> savedToken2 = devManager.getPlatformDeviceToken(username, region);
        Optional<byte[]> savedKey2 = devManager.getEncryptionKey(username, region);

        if (!savedToken2.isPresent())
            throw new RuntimeException("saved token for " + username + " should be there.");
        else if (!Arrays.equals(savedToken2.get(), token))
            throw new RuntimeException("saved token for " + username + " did not get changed.");

        if (!Arrays.equals(savedKey2.get(), EncryptionUtil.getEncryptionKeyBytes(keyPair)))
            throw new RuntimeException("saved key for " + username + " did not get changed.");

        if (!savedKey2.isPresent())
            throw new RuntimeException("saved key for " + username + " should be there.");


        if (deleteAfter) {
            devManager.removePlatformDeviceToken(username, region, null);
            devManager.removeEncryptionKey(username, region, null);
            savedToken = devManager.getPlatformDeviceToken(username, region);
            savedKey = devManager.getEncryptionKey(username, region);
            if (savedToken.isPresent())
                throw new RuntimeException("saved token for " + username + " should not be there.");
            if (savedKey.isPresent())
                throw new RuntimeException("saved key for " + username + " should not be there.");
        } else {
            savedToken = devManager.getPlatformDeviceToken(username, region);
            savedKey = devManager.getEncryptionKey(username, region);
            if (!savedToken.isPresent())
                throw new RuntimeException("saved token for " + username + " should be there.");
            if (!savedKey.isPresent())
                throw new RuntimeException("saved key for " + username + " should be there.");
        }
    }

    /**
     * Joins the fixed prefix with the name of the environment looked up from the "environment"
     * build property; the result is the top-level key that all the short overloads use.
     */
    public String getDeviceName() {
        if (deviceName != null) return deviceName;
        deviceName = SSO_DEVICE + " " + KeeperEnvironment.getEnvironment(
                buildProperties.getProperty("environment")).getName();
        return deviceName;
    }

    @Override
    public String toString() {
        // Pretty-prints the cached tree with a two-space indent, the same layout saveDeviceInfo
        // writes.
        return deviceInfo.toString(2);
    }

    /**
     * This overload and the other short ones below fill in the current device from getDeviceName;
     * the forms that take a device argument reach any device node in the file.
     */
    public Optional<byte[]> getPlatformDeviceToken(String username, String region) {
        return getPlatformDeviceToken(username, getDeviceName(), region);
    }

    public Optional<byte[]> getEncryptionKey(String username, String region) {
        return getEncryptionKey(username, getDeviceName(), region);
    }

    public Optional<byte[]> getPlatformDeviceToken(String username, String device, String region) {
        return getUserInfo(username, device, region, PLATFORM_DEVICE_TOKEN_KEY);
    }

    public Optional<byte[]> getEncryptionKey(String username, String device, String region) {
        return getUserInfo(username, device, region, ENCRYPTION_KEY_KEY);
    }

    /**
     * Walks device, region and username in turn and returns the decoded value under infoKey; a
     * missing level at any step gives an empty Optional rather than an exception.
     */
    protected Optional<byte[]> getUserInfo(String username, String device, String region, String infoKey) {
        // Blank covers null, empty and whitespace-only, so a region of " " is rejected here before
        // it can be used as a key.
        if (StringUtils.isBlank(username) || StringUtils.isBlank(device) || StringUtils.isBlank(region)) {
            logger.error("Should not call getUserInfo() with null args: {}, {}, {}", username, device, region);
            return Optional.empty();
        }

        // Still null after loading only when the file could not be read; a missing or malformed
        // file yields an empty tree instead.
        if (deviceInfo == null) {
            loadDeviceInfo();
            if (deviceInfo == null) {
                logger.debug("{} not found for {}, {}, {}", infoKey, username, device, region);
                return Optional.empty();
            }
        }

        // has() only checks that the key exists; if a level holds something other than an object,
        // getJSONObject throws JSONException.
        if (deviceInfo.has(device)) {
            JSONObject regions = deviceInfo.getJSONObject(device);
            if (regions.has(region)) {
                JSONObject usernames = regions.getJSONObject(region);
                if (usernames.has(username)) {
                    JSONObject userdata = usernames.getJSONObject(username);
                    if (userdata.has(infoKey)) {
                        logger.debug("{} found for {}, {}, {}", infoKey, username, device, region);
                        // Must be the URL decoder to match the URL encoder in setUserInfo: the
                        // bytes 0xFB 0xFF are stored as "-_8=", which the standard decoder rejects
                        // because its alphabet uses '+' and '/' instead.
                        return Optional.of(Base64.getUrlDecoder().decode(usernames.getJSONObject(username).getString(infoKey)));
                    }
                }
            }
        }
        logger.debug("{} not found(2) for {}, {}, {}", infoKey, username, device, region);
        return Optional.empty();
    }

    public void setPlatformDeviceToken(String username, String region, byte[] platformDeviceToken) {
        setPlatformDeviceToken(username, getDeviceName(), region, platformDeviceToken);
    }

    public void setPlatformDeviceToken(String username, String device, String region, byte[] platformDeviceToken) {
        setUserInfo(username, device, region, platformDeviceToken, PLATFORM_DEVICE_TOKEN_KEY);
    }

    public void setEncryptionKey(String username, String region, byte[] encryptionKey) {
        setEncryptionKey(username, getDeviceName(), region, encryptionKey);
    }

    public void setEncryptionKey(String username, String device, String region, byte[] encryptionKey) {
        setUserInfo(username, device, region, encryptionKey, ENCRYPTION_KEY_KEY);
    }

    /**
     * Creates any missing device, region or user object and overwrites an existing value under
     * infoKey. It then saves the whole file. When the file cannot be loaded, nothing is stored.
     */
    protected void setUserInfo(String username, String device, String region, byte[] data, String infoKey) {
        // Loading here, as in getUserInfo, lets a set be the first call; if the read fails, the
        // value is dropped and only a message is shown.
        if (deviceInfo == null) {
            loadDeviceInfo();
            if (deviceInfo == null) {
                String msg = "Unable to load devices file.  Will need to re-validate the device.";
                System.out.println(msg);
                logger.error(msg);
                return;
            }
        }

        // Encoded form of whichever value infoKey names, token or key alike.
        String savedToken = Base64.getUrlEncoder().encodeToString(data);
        if (deviceInfo.has(device)) {
            JSONObject regions = deviceInfo.getJSONObject(device);
            if (regions.has(region)) {
                JSONObject usernames = regions.getJSONObject(region);
                if (usernames.has(username)) {
                    JSONObject userinfo = usernames.getJSONObject(username);
                    userinfo.put(infoKey, savedToken);
                } else {
                    JSONObject userinfo = new JSONObject();
                    userinfo.put(infoKey, savedToken);
                    usernames.put(username, userinfo);
                }
            } else {
                JSONObject userinfo = new JSONObject().put(infoKey, savedToken);
                JSONObject usernames = new JSONObject().put(username, userinfo);
                regions.put(region, usernames);
            }
        } else {
            JSONObject userInfo = new JSONObject().put(infoKey, savedToken);
            JSONObject newUsernameEntry = new JSONObject().put(username, userInfo);
            JSONObject newRegionEntry = new JSONObject().put(region, newUsernameEntry);
            deviceInfo.put(device, newRegionEntry);
        }

        // Runs on every set even when the value is unchanged; copyEntriesToPrimaryUsername
        // compares bytes first, so equal values cause no write there.
        saveDeviceInfo(deviceInfo);
    }

    public Path getDeviceInfoFilePath() {
        // The file name is joined to the data path string directly with no separator added, so
        // that string has to end in one for the file to sit inside the directory.
        return Paths.get(dataPath.get() + DEVICE_INFO_FILE);
    }

    /**
     * Replaces the cached tree each time it succeeds, so a direct call rereads the file and drops
     * the earlier tree.
     */
    public void loadDeviceInfo() {
        Path deviceInfoPath = getDeviceInfoFilePath();
        // A file that is absent, or present but not readable, takes the else branch and is
        // replaced by an empty tree that saveDeviceInfo then tries to write.
        if (Files.isReadable(deviceInfoPath)) {
            logger.info("Loading devices file: " + deviceInfoPath.toString());
            try {
                deviceInfo = new JSONObject(new String(Files.readAllBytes(deviceInfoPath), StandardCharsets.UTF_8));
            } catch (JSONException jex) {
                // Malformed JSON is discarded: every stored token and key is lost, and an empty
                // file is written in its place.
                logger.info("Syntax error in devices file.  Recreating it.");
                deviceInfo = new JSONObject();
                saveDeviceInfo(deviceInfo);
            } catch (Exception ex) {
                // Any other failure, such as an I/O error, leaves deviceInfo as it was, so on
                // first load callers see no entries and sets are skipped until a later load
                // succeeds.
                System.out.println("ERROR: Unable to read the devices file: " + deviceInfoPath.toString());
                System.out.println("ERROR: You will need to re-validate the device");
                logger.error("Unable to read the {} file: {}", deviceInfoPath.toString(), ex.getMessage(), ex);
            }
        } else {
            deviceInfo = new JSONObject();
            saveDeviceInfo(deviceInfo);
        }
    }

    /**
     * Writes the tree it is given, not necessarily the cached one, though every caller here passes
     * deviceInfo.
     */
    public void saveDeviceInfo(JSONObject info) {
        Path deviceInfoPath = getDeviceInfoFilePath();
        // An existing read-only file is left untouched; a missing file goes on to be created.
        if (Files.exists(deviceInfoPath) && !Files.isWritable(deviceInfoPath)) {
            System.out.println("ERROR: Unable to save the device validation file: " + deviceInfoPath.toString());
            System.out.println("ERROR: You will need to re-validate the device each time you login.");
            logger.error("Unable to save the {} file: The directory or file is not writable", deviceInfoPath.toString());
            return;
        }

        if (!Files.exists(deviceInfoPath)) {
            logger.info("Creating devices file: " + deviceInfoPath.toString());
        } else {
            logger.debug("Updating devices file: " + deviceInfoPath.toString());
        }

        String data = info.toString(2);
        // CREATE with TRUNCATE_EXISTING replaces the old contents fully, so a shorter tree leaves
        // no trailing bytes behind. The writer uses UTF-8 by default, matching the UTF-8 decoding
        // in loadDeviceInfo.
        try (BufferedWriter out = Files.newBufferedWriter(deviceInfoPath,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            out.write(data);
            out.newLine();
        } catch (IOException iox) {
            // A write failure, such as a missing parent directory, is only reported; the in-memory
            // tree keeps the change, so reads in this process still see it.
            System.out.println("ERROR: Unable to write the devices file: " + deviceInfoPath.toString());
            System.out.println("ERROR: Fix the problem or you will need to re-validate the device each time you login.");
            logger.error("Unable to write the {} file: {}", deviceInfoPath.toString(), iox.getMessage(), iox);
        }
    }

    public void removePlatformDeviceToken(String username, String region, byte[] platformDeviceToken) {
        removePlatformDeviceToken(username, getDeviceName(), region, platformDeviceToken);
    }

    public void removePlatformDeviceToken(String username, String device, String region, byte[] platformDeviceToken) {
        removeUserInfo(username, device, region, platformDeviceToken, PLATFORM_DEVICE_TOKEN_KEY);
    }

    public void removeEncryptionKey(String username, String region, byte[] encryptionKey) {
        removeEncryptionKey(username, getDeviceName(), region, encryptionKey);
    }

    public void removeEncryptionKey(String username, String device, String region, byte[] encryptionKey) {
        removeUserInfo(username, device, region, encryptionKey, ENCRYPTION_KEY_KEY);
    }

    /**
     * With userInfo null the entry is removed whatever it holds; with bytes it is removed only
     * when the stored string equals their URL-safe Base64 form, so a value replaced in the
     * meantime stays. Only the infoKey field goes, and the now-empty user, region and device
     * objects remain in the file.
     */
    protected void removeUserInfo(String username, String device, String region, byte[] userInfo, String infoKey) {
        String checkInfo = (userInfo == null) ? null : Base64.getUrlEncoder().encodeToString(userInfo);
        // This lookup also loads the tree and proves every level exists, which lets the chained
        // getJSONObject calls below run without a missing-key exception.
        Optional<byte[]> savedUserInfo = getUserInfo(username, device, region, infoKey);
        if (savedUserInfo.isPresent()) {
            if (userInfo != null) {
                String savedInfo = deviceInfo.getJSONObject(device).getJSONObject(region).getJSONObject(username).getString(infoKey);
                // Comparing encoded strings is the same as comparing bytes because the encoding is
                // one-to-one; on a mismatch nothing is removed or saved.
                if(savedInfo.equals(checkInfo)) {
                    deviceInfo.getJSONObject(device).getJSONObject(region).getJSONObject(username).remove(infoKey);
                    logger.debug("Removed {} for {} in {}", infoKey, username, region);
                    saveDeviceInfo(deviceInfo);
                }
            } else {
                JSONObject userdata = deviceInfo.getJSONObject(device).getJSONObject(region).getJSONObject(username);
                userdata.remove(infoKey);
                logger.debug("Removed {} for {} in {}", infoKey, username, region);
                saveDeviceInfo(deviceInfo);
            }
        }
    }

    /**
     * Gives primaryUsername the alias's token and key in that region on the current device,
     * copying each one only when the alias has it and the primary lacks it or holds different
     * bytes. The alias entries stay. Equal or blank names return at once, and a blank region makes
     * every lookup empty, so nothing is copied.
     */
    public void copyEntriesToPrimaryUsername(String alias, String primaryUsername, String region) {
        if (StringUtils.isBlank(alias) || StringUtils.isBlank(primaryUsername)) return;
        if (alias.equals(primaryUsername)) return;
        logger.debug("Copying device entries from {} to {}", alias, primaryUsername);

        Optional<byte[]> aliasPlatformDeviceToken = getPlatformDeviceToken(alias, region);
        Optional<byte[]> aliasEncryptionKey = getEncryptionKey(alias, region);
        Optional<byte[]> primaryPlatformDeviceToken = getPlatformDeviceToken(primaryUsername, region);
        Optional<byte[]> primaryEncryptionKey = getEncryptionKey(primaryUsername, region);

        // Example: if the alias and primary tokens hold identical bytes, there is no set and no
        // file write; if the primary token is absent, the alias bytes are stored under the primary
        // name.
        if (aliasPlatformDeviceToken.isPresent() && (!primaryPlatformDeviceToken.isPresent()
                || !Arrays.equals(primaryPlatformDeviceToken.get(), aliasPlatformDeviceToken.get()))) {
            setPlatformDeviceToken(primaryUsername, region, aliasPlatformDeviceToken.get());
        }

        if (aliasEncryptionKey.isPresent() && (!primaryEncryptionKey.isPresent()
                || !Arrays.equals(primaryEncryptionKey.get(), aliasEncryptionKey.get()))) {
            setEncryptionKey(primaryUsername, region, aliasEncryptionKey.get());
        }
    }
}
