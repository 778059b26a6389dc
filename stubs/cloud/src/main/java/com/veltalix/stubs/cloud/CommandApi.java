/*
 * Stand-in of the cloud backend of the SSO service, for development and tests; not the real backend.
 * This file answers the JSON commands and the instance envelope (/api/enc/).
 */
package com.veltalix.stubs.cloud;

import static com.veltalix.stubs.cloud.StubCrypto.b64;
import static com.veltalix.stubs.cloud.StubCrypto.unb64;

import com.veltalix.stubs.cloud.CloudStub.ApiError;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON commands an admin session sends (get_enterprise_data,
 * initialize_sso_service_provider_instance), and the commands an instance sends in its envelope
 * {@code 0x02 | instance id (8 bytes, little-endian) | client version | 0x00 | AES-GCM(instance
 * transmission key, JSON)}, answered with AES-GCM under the same key. Settings and users belong to
 * the service provider, so every instance of a provider shares them; each change takes the next
 * revision of the provider, and sso_sync hands out what changed after the revision it is given.
 */
final class CommandApi {

    /** The setting names in the order of their ids (1, 2, 3). */
    private static final List<String> SETTINGS = List.of("SHARED", "KEYSTORE", "IPD_METADATA");

    private final CloudStub stub;
    private final CloudState state;

    CommandApi(CloudStub stub) {
        this.stub = stub;
        this.state = stub.state;
    }

    /**
     * A JSON command of an admin session; failures come back as {"result":"fail",...}.
     */
    JSONObject execute(JSONObject request) {
        String command = request.optString("command");
        try {
            synchronized (state) {
                String username = stub.rest.session(unb64(request.optString("session_token")));
                if (!username.equalsIgnoreCase(request.optString("username"))) {
                    throw new ApiError(403, "access_denied", "the session belongs to another user");
                }
                switch (command) {
                    case "get_enterprise_data":
                        return enterpriseData(request);
                    case "initialize_sso_service_provider_instance":
                        return initializeInstance(request);
                    default:
                        throw new ApiError(400, "unknown_command", "unknown command " + command);
                }
            }
        } catch (ApiError e) {
            return e.toJson().put("command", command);
        } catch (RuntimeException e) {
            return new ApiError(400, "bad_request", String.valueOf(e.getMessage())).toJson().put("command", command);
        }
    }

    private JSONObject enterpriseData(JSONObject request) {
        JSONObject result = new JSONObject().put("result", "success").put("command", "get_enterprise_data");
        JSONArray include = request.optJSONArray("include");
        if (include != null && include.toList().contains("sso_services")) {
            JSONArray services = new JSONArray();
            for (CloudState.Provider provider : state.providers.values()) {
                services.put(new JSONObject()
                        .put("sso_service_provider_id", provider.id)
                        .put("name", provider.name)
                        .put("invite_new_users", provider.inviteNewUsers)
                        .putOpt("sp_url", provider.spUrl));
            }
            result.put("sso_services", services);
        }
        // key_type_id 2: the tree key under the account's RSA key
        byte[] treeKey = StubCrypto.rsaEncrypt(StubCrypto.rsaPublicFromPkcs1(state.rsaPublicKey), state.treeKey);
        return result.put("tree_key", b64(treeKey)).put("key_type_id", 2);
    }

    /**
     * Registers the instance (a new one unless the request names one of the provider's), keeps
     * its transmission key, and answers with an auth token: the RSA private-key encryption of
     * AES-CBC(transmission key, provider id | instance id | time).
     */
    private JSONObject initializeInstance(JSONObject request) throws ApiError {
        CloudState.Provider provider = stub.provider(request.getLong("sso_service_provider_id"));
        byte[] transmissionKey = StubCrypto.rsaDecrypt(state.transmissionKey.getPrivate(),
                unb64(request.getString("transmission_key")));
        if (transmissionKey.length != 32) {
            throw new ApiError(400, "bad_request", "transmission_key must be 32 bytes");
        }
        CloudState.Instance instance = state.instances.get(request.optLong("sso_instance_id"));
        if (instance == null || instance.providerId != provider.id) {
            instance = new CloudState.Instance();
            instance.id = state.newId();
            instance.providerId = provider.id;
            state.instances.put(instance.id, instance);
        }
        instance.transmissionKey = transmissionKey;
        state.save();
        byte[] token = ByteBuffer.allocate(24).putLong(provider.id).putLong(instance.id)
                .putLong(System.currentTimeMillis()).array();
        byte[] signed = StubCrypto.rsaEncrypt(state.transmissionKey.getPrivate(),
                StubCrypto.cbcEncrypt(transmissionKey, token, true));
        return new JSONObject()
                .put("result", "success")
                .put("command", "initialize_sso_service_provider_instance")
                .put("auth_token", b64(signed))
                .put("sso_service_provider_id", String.valueOf(provider.id))
                .put("sso_instance_id", String.valueOf(instance.id));
    }

    /**
     * Opens an instance envelope, runs the command and returns the encrypted answer.
     *
     * @param pushBase scheme, host and path prefix for the type-1 websocket URL
     */
    byte[] handleEncrypted(byte[] body, String pushBase) throws ApiError {
        int end = 9;
        while (end < body.length && body[end] != 0) {
            end++;
        }
        if (body.length < 10 || body[0] != 2 || end == body.length) {
            throw new ApiError(400, "bad_request", "not an instance envelope");
        }
        long instanceId = ByteBuffer.wrap(body, 1, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        byte[] key;
        synchronized (state) {
            CloudState.Instance instance = state.instances.get(instanceId);
            if (instance == null) {
                throw new ApiError(401, "invalid_instance", "unknown sso_instance_id " + instanceId);
            }
            key = instance.transmissionKey;
        }
        JSONObject request;
        try {
            byte[] plain = StubCrypto.gcmDecrypt(key, Arrays.copyOfRange(body, end + 1, body.length));
            request = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new ApiError(400, "decryption_failed", "the request is not encrypted with the instance key");
        }
        String command = request.optString("command");
        JSONObject answer;
        try {
            synchronized (state) {
                answer = instanceCommand(state.instances.get(instanceId), command, request, pushBase);
            }
        } catch (ApiError e) {
            answer = e.toJson();
        } catch (RuntimeException e) {
            answer = new ApiError(400, "bad_request", e.getMessage()).toJson();
        }
        return StubCrypto.gcmEncrypt(key, StubCrypto.utf8(answer.put("command", command).toString()));
    }

    private JSONObject instanceCommand(CloudState.Instance instance, String command, JSONObject request,
                                       String pushBase) throws ApiError {
        CloudState.Provider provider = stub.provider(instance.providerId);
        JSONObject result = new JSONObject().put("result", "success");
        switch (command) {
            case "sso_get_key":
                return result.put("sso_key", b64(StubCrypto.cbcEncrypt(state.treeKey, provider.ssoKey, true)));
            case "sso_sync":
                return sync(provider, request.optLong("revision"), result);
            case "sso_set_setting":
                String value = request.getString("value");
                try {
                    StubCrypto.cbcDecrypt(provider.ssoKey, unb64(value));
                } catch (IllegalArgumentException e) {
                    throw new ApiError(400, "invalid_value", "the value is not encrypted with the SSO key");
                }
                storeSetting(provider, request.getString("setting"), value);
                if (request.has("sp_url")) {
                    provider.spUrl = request.getString("sp_url");
                }
                if (request.has("invite_new_users")) {
                    provider.inviteNewUsers = Boolean.parseBoolean(request.getString("invite_new_users"));
                }
                state.save();
                stub.push.sendType1(provider.id, instance.id, "sso_sync");
                return result.put("revision", provider.revision);
            case "sso_set_user_data":
                return setUserData(instance, provider, request, result);
            case "get_sso_push_info":
                return result.put("url", stub.push.type1Url(pushBase, instance.id));
            default:
                throw new ApiError(400, "unknown_command", "unknown command " + command);
        }
    }

    private JSONObject sync(CloudState.Provider provider, long revision, JSONObject result) {
        JSONArray settings = new JSONArray();
        provider.settings.forEach((name, entry) -> {
            if (entry.revision > revision) {
                settings.put(new JSONObject().put("setting", name).put("value", entry.value).put("setting_id", entry.id));
            }
        });
        JSONArray users = new JSONArray();
        provider.users.forEach((name, entry) -> {
            if (entry.revision > revision) {
                users.put(new JSONObject().put("username", name).put("revision", entry.revision)
                        .put("password_data", entry.value));
            }
        });
        JSONArray deleted = new JSONArray();
        provider.deleted.forEach((name, deletedAt) -> {
            if (deletedAt > revision) {
                deleted.put(name);
            }
        });
        // Empty lists are left out: a settings list, even an empty one, makes the client restart its servers.
        return result.putOpt("settings", settings.isEmpty() ? null : settings)
                .putOpt("user_data", users.isEmpty() ? null : users)
                .putOpt("deleted_users", deleted.isEmpty() ? null : deleted)
                .put("invite_new_users", provider.inviteNewUsers)
                .put("domain", provider.name)
                .put("revision", provider.revision);
    }

    /**
     * Creates a user (revision 0 with user_data) or updates one at the revision the caller last
     * saw; anything else is out_of_sync.
     */
    private JSONObject setUserData(CloudState.Instance instance, CloudState.Provider provider, JSONObject request,
                                   JSONObject result) throws ApiError {
        String username = request.getString("username");
        String passwordData = request.getString("password_data");
        long revision = request.getLong("revision");
        CloudState.Entry user = provider.users.get(username);
        boolean create = revision == 0 && request.has("user_data");
        if (create ? user != null : user == null || user.revision != revision) {
            throw new ApiError(409, "out_of_sync", "user " + username + " is out of sync");
        }
        provider.revision++;
        provider.users.put(username, new CloudState.Entry(passwordData, provider.revision, provider.revision));
        provider.deleted.remove(username);
        state.save();
        stub.push.sendType1(provider.id, instance.id, create ? "user_add" : "sso_sync");
        if (create) {
            result.put("verification_code", StubCrypto.code());
        }
        return result.put("revision", provider.revision);
    }

    void storeSetting(CloudState.Provider provider, String setting, String value) throws ApiError {
        String name = setting == null ? "" : setting.toUpperCase();
        if (!SETTINGS.contains(name)) {
            throw new ApiError(400, "invalid_setting", "unknown setting " + setting);
        }
        provider.revision++;
        provider.settings.put(name, new CloudState.Entry(value, provider.revision, SETTINGS.indexOf(name) + 1));
    }
}
