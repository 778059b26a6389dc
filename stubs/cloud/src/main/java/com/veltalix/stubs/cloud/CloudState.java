/*
 * Stand-in of the cloud backend of the SSO service, for development and tests; not the real backend.
 * This file holds what the stand-in keeps between runs.
 */
package com.veltalix.stubs.cloud;

import static com.veltalix.stubs.cloud.StubCrypto.b64;
import static com.veltalix.stubs.cloud.StubCrypto.unb64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account, the enterprise with its SSO service providers, the registered instances and
 * devices, and the server's own RSA keys. Saved as JSON in the data directory after every change,
 * so the program's stored ids, keys and device tokens stay valid when the stand-in restarts.
 * Callers synchronize on the instance.
 */
final class CloudState {

    static final String FILE_NAME = "cloud-state.json";

    /** Decrypts the transmission key of every protobuf request (public half: KeeperEncryption). */
    KeyPair serverKey;
    /** Decrypts instance transmission keys and signs auth tokens (public half: transmission.public.key). */
    KeyPair transmissionKey;

    String username;
    byte[] accountUid;
    byte[] authSalt;
    int iterations;
    /** PBKDF2(password, authSalt, iterations), compared with the client's auth hash. */
    byte[] authHash;
    byte[] dataKey;
    byte[] encryptionParams;
    byte[] rsaPublicKey;
    /** The account's PKCS#1 RSA private key, AES-CBC encrypted with the data key. */
    byte[] encryptedPrivateKey;
    byte[] totpSecret;
    /** Channel uid per channel type name (TWO_FA_CT_...), kept so the uids stay stable. */
    final Map<String, String> channelUids = new LinkedHashMap<>();

    byte[] treeKey;
    final Map<Long, Provider> providers = new LinkedHashMap<>();
    final Map<Long, Instance> instances = new LinkedHashMap<>();
    /** Devices by Base64 device token. */
    final Map<String, Device> devices = new LinkedHashMap<>();
    long nextId = 1000;

    private Path file;

    static final class Provider {
        long id;
        String name;
        byte[] ssoKey;
        long revision;
        boolean inviteNewUsers;
        String spUrl;
        /** Values (Base64 of the SSO-key ciphertext) by setting name. */
        final Map<String, Entry> settings = new LinkedHashMap<>();
        /** password_data by username. */
        final Map<String, Entry> users = new LinkedHashMap<>();
        /** Revision of each deletion by username. */
        final Map<String, Long> deleted = new LinkedHashMap<>();
    }

    /** A value with the revision that last changed it. */
    static final class Entry {
        String value;
        long revision;
        long id;

        Entry(String value, long revision, long id) {
            this.value = value;
            this.revision = revision;
            this.id = id;
        }
    }

    static final class Instance {
        long id;
        long providerId;
        byte[] transmissionKey;
    }

    static final class Device {
        byte[] token;
        String name;
        byte[] publicKey;
        boolean approved;
    }

    long newId() {
        return nextId++;
    }

    static CloudState load(Path directory) throws IOException {
        CloudState state = new CloudState();
        state.file = directory.resolve(FILE_NAME);
        if (!Files.exists(state.file)) {
            return state;
        }
        JSONObject json = new JSONObject(Files.readString(state.file, StandardCharsets.UTF_8));
        state.serverKey = StubCrypto.rsaKeyPair(unb64(json.getString("server_key")));
        state.transmissionKey = StubCrypto.rsaKeyPair(unb64(json.getString("transmission_key")));
        JSONObject account = json.getJSONObject("account");
        state.username = account.getString("username");
        state.accountUid = unb64(account.getString("account_uid"));
        state.authSalt = unb64(account.getString("auth_salt"));
        state.iterations = account.getInt("iterations");
        state.authHash = unb64(account.getString("auth_hash"));
        state.dataKey = unb64(account.getString("data_key"));
        state.encryptionParams = unb64(account.getString("encryption_params"));
        state.rsaPublicKey = unb64(account.getString("rsa_public_key"));
        state.encryptedPrivateKey = unb64(account.getString("encrypted_private_key"));
        state.totpSecret = unb64(account.getString("totp_secret"));
        JSONObject uids = account.getJSONObject("channel_uids");
        uids.keySet().forEach(type -> state.channelUids.put(type, uids.getString(type)));
        state.treeKey = unb64(json.getString("tree_key"));
        state.nextId = json.getLong("next_id");
        for (Object o : json.getJSONArray("providers")) {
            JSONObject p = (JSONObject) o;
            Provider provider = new Provider();
            provider.id = p.getLong("id");
            provider.name = p.getString("name");
            provider.ssoKey = unb64(p.getString("sso_key"));
            provider.revision = p.getLong("revision");
            provider.inviteNewUsers = p.getBoolean("invite_new_users");
            provider.spUrl = p.optString("sp_url", null);
            readEntries(p.getJSONObject("settings"), provider.settings);
            readEntries(p.getJSONObject("users"), provider.users);
            JSONObject deleted = p.getJSONObject("deleted");
            deleted.keySet().forEach(name -> provider.deleted.put(name, deleted.getLong(name)));
            state.providers.put(provider.id, provider);
        }
        for (Object o : json.getJSONArray("instances")) {
            JSONObject i = (JSONObject) o;
            Instance instance = new Instance();
            instance.id = i.getLong("id");
            instance.providerId = i.getLong("provider_id");
            instance.transmissionKey = unb64(i.getString("transmission_key"));
            state.instances.put(instance.id, instance);
        }
        for (Object o : json.getJSONArray("devices")) {
            JSONObject d = (JSONObject) o;
            Device device = new Device();
            device.token = unb64(d.getString("token"));
            device.name = d.getString("name");
            device.publicKey = unb64(d.getString("public_key"));
            device.approved = d.getBoolean("approved");
            state.devices.put(b64(device.token), device);
        }
        return state;
    }

    void save() {
        JSONObject account = new JSONObject()
                .put("username", username)
                .put("account_uid", b64(accountUid))
                .put("auth_salt", b64(authSalt))
                .put("iterations", iterations)
                .put("auth_hash", b64(authHash))
                .put("data_key", b64(dataKey))
                .put("encryption_params", b64(encryptionParams))
                .put("rsa_public_key", b64(rsaPublicKey))
                .put("encrypted_private_key", b64(encryptedPrivateKey))
                .put("totp_secret", b64(totpSecret))
                .put("channel_uids", new JSONObject(channelUids));
        JSONObject json = new JSONObject()
                .put("server_key", b64(serverKey.getPrivate().getEncoded()))
                .put("transmission_key", b64(transmissionKey.getPrivate().getEncoded()))
                .put("account", account)
                .put("tree_key", b64(treeKey))
                .put("next_id", nextId)
                .put("providers", new JSONArray())
                .put("instances", new JSONArray())
                .put("devices", new JSONArray());
        for (Provider provider : providers.values()) {
            json.append("providers", new JSONObject()
                    .put("id", provider.id)
                    .put("name", provider.name)
                    .put("sso_key", b64(provider.ssoKey))
                    .put("revision", provider.revision)
                    .put("invite_new_users", provider.inviteNewUsers)
                    .putOpt("sp_url", provider.spUrl)
                    .put("settings", writeEntries(provider.settings))
                    .put("users", writeEntries(provider.users))
                    .put("deleted", new JSONObject(provider.deleted)));
        }
        for (Instance instance : instances.values()) {
            json.append("instances", new JSONObject()
                    .put("id", instance.id)
                    .put("provider_id", instance.providerId)
                    .put("transmission_key", b64(instance.transmissionKey)));
        }
        for (Device device : devices.values()) {
            json.append("devices", new JSONObject()
                    .put("token", b64(device.token))
                    .put("name", device.name)
                    .put("public_key", b64(device.publicKey))
                    .put("approved", device.approved));
        }
        try {
            Path temp = file.resolveSibling(FILE_NAME + ".tmp");
            Files.writeString(temp, json.toString(2), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("cannot save " + file + ": " + e.getMessage(), e);
        }
    }

    private static void readEntries(JSONObject json, Map<String, Entry> entries) {
        for (String key : json.keySet()) {
            JSONObject e = json.getJSONObject(key);
            entries.put(key, new Entry(e.getString("value"), e.getLong("revision"), e.getLong("id")));
        }
    }

    private static JSONObject writeEntries(Map<String, Entry> entries) {
        JSONObject json = new JSONObject();
        entries.forEach((key, e) -> json.put(key, new JSONObject()
                .put("value", e.value).put("revision", e.revision).put("id", e.id)));
        return json;
    }
}
