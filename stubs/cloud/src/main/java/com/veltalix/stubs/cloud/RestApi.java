/*
 * Stand-in of the cloud backend of the SSO service, for development and tests; not the real backend.
 * This file answers the protobuf calls under /api/rest/.
 */
package com.veltalix.stubs.cloud;

import static com.veltalix.stubs.cloud.StubCrypto.b64;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.veltalix.proto.AccountSummary.AccountSummaryElements;
import com.veltalix.proto.AccountSummary.KeysInfo;
import com.veltalix.proto.Authentication.ApiRequest;
import com.veltalix.proto.Authentication.ApiRequestPayload;
import com.veltalix.proto.Authentication.Device;
import com.veltalix.proto.Authentication.DeviceRegistrationRequest;
import com.veltalix.proto.Authentication.DeviceVerificationRequest;
import com.veltalix.proto.Authentication.DeviceVerificationResponse;
import com.veltalix.proto.Authentication.EncryptedDataKeyType;
import com.veltalix.proto.Authentication.LoginResponse;
import com.veltalix.proto.Authentication.LoginState;
import com.veltalix.proto.Authentication.RegisterDeviceInRegionRequest;
import com.veltalix.proto.Authentication.Salt;
import com.veltalix.proto.Authentication.StartLoginRequest;
import com.veltalix.proto.Authentication.TwoFactorChannelInfo;
import com.veltalix.proto.Authentication.TwoFactorChannelType;
import com.veltalix.proto.Authentication.TwoFactorPushType;
import com.veltalix.proto.Authentication.TwoFactorSendPushRequest;
import com.veltalix.proto.Authentication.TwoFactorValidateRequest;
import com.veltalix.proto.Authentication.TwoFactorValidateResponse;
import com.veltalix.proto.Authentication.ValidateAuthHashRequest;
import com.veltalix.proto.Authentication.ValidateDeviceVerificationCodeRequest;
import com.veltalix.proto.Push.MessageType;
import com.veltalix.stubs.cloud.CloudStub.ApiError;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The protobuf calls: each request is an ApiRequest whose transmission key is RSA-encrypted
 * with the server key and whose payload is AES-GCM encrypted with that transmission key; the
 * reply is encrypted with the same key. Errors go back as plain JSON with a 4xx status. A login
 * runs through device approval (if the account asks for it), the second factor (if any), and the
 * auth hash, each step tied to the login token the previous step handed out.
 */
final class RestApi {

    /**
     * Logins, sessions and emailed device codes live only in this object's maps, while devices,
     * account keys and salts come from the shared state, and both are touched only under the state
     * lock. handle opens a request with unwrap, dispatch parses the payload for the named call,
     * and next decides every login step from the Login's flags, issuing a session once all are
     * set. A login token lasts 30 minutes from its creation, a device code 10 minutes, and a
     * session until it goes 60 minutes without a call to session, which renews it on each use.
     */
    private static final long LOGIN_TOKEN_LIFETIME = TimeUnit.MINUTES.toMillis(30);
    private static final long SESSION_IDLE_TIME = TimeUnit.MINUTES.toMillis(60);
    private static final long CODE_LIFETIME = TimeUnit.MINUTES.toMillis(10);

    private final CloudStub stub;
    private final CloudState state;
    /** Logins under way by Base64 login token. */
    private final Map<String, Login> logins = new HashMap<>();
    /** Sessions by Base64 session token. */
    private final Map<String, Session> sessions = new HashMap<>();
    /** Emailed device verification codes by lower-case username. */
    private final Map<String, Code> deviceCodes = new HashMap<>();

    private static final class Login {
        final byte[] token = StubCrypto.random(32);
        final long created = System.currentTimeMillis();
        String device;
        boolean secondFactor;
        boolean password;
        /** Codes sent for this login by channel uid. */
        final Map<String, String> codes = new HashMap<>();
        /** The channel type of a push awaiting the user's answer. */
        TwoFactorChannelType pushChannel;
        String pushChannelUid;
    }

    private static final class Session {
        final String username;
        long lastUsed = System.currentTimeMillis();

        Session(String username) {
            this.username = username;
        }
    }

    private static final class Code {
        final String code = StubCrypto.code();
        final String device;
        final long created = System.currentTimeMillis();

        Code(String device) {
            this.device = device;
        }
    }

    /** An ApiRequest opened with the server key. */
    static final class Unwrapped {
        byte[] key;
        ApiRequestPayload payload;
    }

    RestApi(CloudStub stub) {
        this.stub = stub;
        this.state = stub.state;
    }

    void handle(String call, byte[] body, HttpServletResponse response) throws ApiError, IOException {
        Unwrapped request = unwrap(body);
        byte[] answer;
        try {
            synchronized (state) {
                answer = dispatch(call, request.payload);
            }
        } catch (InvalidProtocolBufferException e) {
            throw new ApiError(400, "bad_request", "cannot parse the request of " + call + ": " + e.getMessage());
        }
        CloudStub.reply(response, 200, "application/octet-stream", StubCrypto.gcmEncrypt(request.key, answer));
    }

    /**
     * Opens an ApiRequest. A key id other than the stand-in's gets 401 {"error":"key"} naming it.
     */
    Unwrapped unwrap(byte[] body) throws ApiError {
        try {
            ApiRequest request = ApiRequest.parseFrom(body);
            if (request.getPublicKeyId() != CloudStub.KEY_ID) {
                ApiError error = new ApiError(401, "key", "key " + CloudStub.KEY_ID);
                error.keyId = CloudStub.KEY_ID;
                throw error;
            }
            Unwrapped unwrapped = new Unwrapped();
            unwrapped.key = StubCrypto.rsaDecrypt(state.serverKey.getPrivate(),
                    request.getEncryptedTransmissionKey().toByteArray());
            unwrapped.payload = ApiRequestPayload.parseFrom(
                    StubCrypto.gcmDecrypt(unwrapped.key, request.getEncryptedPayload().toByteArray()));
            return unwrapped;
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            throw new ApiError(400, "bad_request", "unreadable request: " + e.getMessage());
        }
    }

    private byte[] dispatch(String call, ApiRequestPayload payload) throws ApiError, InvalidProtocolBufferException {
        ByteString message = payload.getPayload();
        switch (call) {
            case "authentication/start_login":
                return startLogin(StartLoginRequest.parseFrom(message));
            case "authentication/validate_auth_hash":
                return validateAuthHash(ValidateAuthHashRequest.parseFrom(message));
            case "authentication/register_device":
                return registerDevice(DeviceRegistrationRequest.parseFrom(message));
            case "authentication/register_device_in_region":
                return registerDeviceInRegion(RegisterDeviceInRegionRequest.parseFrom(message));
            case "authentication/request_device_verification":
                return requestDeviceVerification(DeviceVerificationRequest.parseFrom(message));
            case "authentication/validate_device_verification_code":
                return validateDeviceVerificationCode(ValidateDeviceVerificationCodeRequest.parseFrom(message));
            case "authentication/2fa_send_push":
                return sendPush(TwoFactorSendPushRequest.parseFrom(message));
            case "authentication/2fa_validate":
                return validateSecondFactor(TwoFactorValidateRequest.parseFrom(message));
            case "login/account_summary":
                session(payload.getEncryptedSessionToken().toByteArray());
                return AccountSummaryElements.newBuilder()
                        .setKeysInfo(KeysInfo.newBuilder()
                                .setEncryptedPrivateKey(ByteString.copyFrom(state.encryptedPrivateKey))
                                .setEncryptionParams(ByteString.copyFrom(state.encryptionParams)))
                        .build().toByteArray();
            case "vault/logout_v3":
                session(payload.getEncryptedSessionToken().toByteArray());
                sessions.remove(b64(payload.getEncryptedSessionToken().toByteArray()));
                return new byte[0];
            case "vault/execute_v2_command":
                JSONObject answer = stub.commands.execute(new JSONObject(message.toString(StandardCharsets.UTF_8)));
                return StubCrypto.utf8(answer.toString());
            default:
                throw new ApiError(404, "not_found", "unknown call " + call);
        }
    }

    private byte[] startLogin(StartLoginRequest request) throws ApiError {
        String device = b64(request.getEncryptedDeviceToken().toByteArray());
        if (!state.devices.containsKey(device)) {
            throw new ApiError(406, "device_not_registered", "device_not_registered");
        }
        if (!state.username.equalsIgnoreCase(request.getUsername())) {
            if (!request.getUsername().contains("@")) {
                throw new ApiError(403, "invalid_email", "invalid_email");
            }
            return LoginResponse.newBuilder().setLoginState(LoginState.REQUIRES_ACCOUNT_CREATION).build().toByteArray();
        }
        Login login;
        if (request.getEncryptedLoginToken().isEmpty()) {
            login = new Login();
            login.device = device;
            logins.put(b64(login.token), login);
        } else {
            login = login(request.getEncryptedLoginToken());
            if (!login.device.equals(device)) {
                throw new ApiError(400, "bad_request", "login token belongs to another device");
            }
        }
        return next(login).toByteArray();
    }

    /**
     * The next step of a login: device approval, second factor, auth hash, then the session.
     */
    private LoginResponse next(Login login) {
        LoginResponse.Builder response = LoginResponse.newBuilder()
                .setEncryptedLoginToken(ByteString.copyFrom(login.token));
        if (stub.settings.deviceApproval && !state.devices.get(login.device).approved) {
            return response.setLoginState(LoginState.DEVICE_APPROVAL_REQUIRED).build();
        }
        if (!stub.settings.twoFactor.isEmpty() && !login.secondFactor) {
            return response.setLoginState(LoginState.REQUIRES_2FA).addAllChannels(channels()).build();
        }
        if (!login.password) {
            return response.setLoginState(LoginState.REQUIRES_AUTH_HASH)
                    .addSalt(Salt.newBuilder().setName("Master").setIterations(state.iterations)
                            .setSalt(ByteString.copyFrom(state.authSalt)))
                    .build();
        }
        logins.remove(b64(login.token));
        byte[] sessionToken = StubCrypto.random(32);
        sessions.put(b64(sessionToken), new Session(state.username));
        response = LoginResponse.newBuilder()
                .setLoginState(LoginState.LOGGED_IN)
                .setAccountUid(ByteString.copyFrom(state.accountUid))
                .setPrimaryUsername(state.username)
                .setEncryptedSessionToken(ByteString.copyFrom(sessionToken))
                .setCloneCode(ByteString.copyFrom(StubCrypto.random(16)));
        return response.setEncryptedDataKeyType(EncryptedDataKeyType.BY_PASSWORD)
                .setEncryptedDataKey(ByteString.copyFrom(state.encryptionParams))
                .build();
    }

    private byte[] validateAuthHash(ValidateAuthHashRequest request) throws ApiError {
        Login login = login(request.getEncryptedLoginToken());
        LoginResponse step = next(login);
        if (step.getLoginState() != LoginState.REQUIRES_AUTH_HASH) {
            return step.toByteArray();
        }
        if (!StubCrypto.same(request.getAuthResponse().toByteArray(), state.authHash)) {
            throw new ApiError(401, "auth_failed", "Invalid username or password");
        }
        login.password = true;
        return next(login).toByteArray();
    }

    private byte[] registerDevice(DeviceRegistrationRequest request) throws ApiError {
        byte[] publicKey = request.getDevicePublicKey().toByteArray();
        if (publicKey.length == 0) {
            throw new ApiError(400, "bad_request", "device_public_key is missing");
        }
        for (CloudState.Device other : state.devices.values()) {
            if (StubCrypto.same(other.publicKey, publicKey)) {
                throw new ApiError(403, "exists", "another device is using the public key");
            }
        }
        CloudState.Device device = new CloudState.Device();
        device.token = StubCrypto.random(32);
        device.name = request.getDeviceName();
        device.publicKey = publicKey;
        state.devices.put(b64(device.token), device);
        state.save();
        return Device.newBuilder().setEncryptedDeviceToken(ByteString.copyFrom(device.token)).build().toByteArray();
    }

    private byte[] registerDeviceInRegion(RegisterDeviceInRegionRequest request) throws ApiError {
        CloudState.Device device = device(request.getEncryptedDeviceToken());
        if (!StubCrypto.same(device.publicKey, request.getDevicePublicKey().toByteArray())) {
            throw new ApiError(403, "exists", "different public key");
        }
        return new byte[0];
    }

    /**
     * Emails a code for an unapproved device and answers with an empty reply. An approved device
     * gets its token back instead, which the client takes as "already verified".
     */
    private byte[] requestDeviceVerification(DeviceVerificationRequest request) throws ApiError {
        if (!state.username.equalsIgnoreCase(request.getUsername())) {
            throw new ApiError(403, "invalid_email", "invalid_email");
        }
        CloudState.Device device = device(request.getEncryptedDeviceToken());
        if (device.approved) {
            return DeviceVerificationResponse.newBuilder()
                    .setEncryptedDeviceToken(ByteString.copyFrom(device.token)).build().toByteArray();
        }
        Code code = new Code(b64(device.token));
        deviceCodes.put(state.username.toLowerCase(), code);
        stub.send("email to " + state.username + ": device verification code " + code.code
                + " for \"" + device.name + "\"");
        return new byte[0];
    }

    private byte[] validateDeviceVerificationCode(ValidateDeviceVerificationCodeRequest request) throws ApiError {
        Code code = deviceCodes.get(request.getUsername().toLowerCase());
        if (code == null || System.currentTimeMillis() - code.created > CODE_LIFETIME
                || !code.code.equals(request.getVerificationCode().trim())) {
            throw new ApiError(400, "invalid_verification_code", "The verification code is invalid or expired");
        }
        deviceCodes.remove(request.getUsername().toLowerCase());
        CloudState.Device device = state.devices.get(code.device);
        device.approved = true;
        state.save();
        stub.push.sendType2Json(device.token, new JSONObject().put("event", "device_approved").put("approved", true));
        stub.push.sendType2Json(device.token, new JSONObject().put("event", "device_verified"));
        return new byte[0];
    }

    /**
     * Sends the code or the push that the channel offers for the push type.
     */
    private byte[] sendPush(TwoFactorSendPushRequest request) throws ApiError {
        Login login = login(request.getEncryptedLoginToken());
        TwoFactorChannelInfo channel = channel(request.getChannelUid());
        TwoFactorChannelType type = channel.getChannelType();
        String uid = b64(channel.getChannelUid().toByteArray());
        TwoFactorPushType push = request.getPushType();
        if (push == TwoFactorPushType.TWO_FA_PUSH_SMS && type == TwoFactorChannelType.TWO_FA_CT_SMS) {
            String code = StubCrypto.code();
            login.codes.put(uid, code);
            stub.send("text message to " + channel.getChannelName() + ": code " + code);
        } else if (push == TwoFactorPushType.TWO_FA_PUSH_KEEPER && type == TwoFactorChannelType.TWO_FA_CT_KEEPER
                || push == TwoFactorPushType.TWO_FA_PUSH_DNA && type == TwoFactorChannelType.TWO_FA_CT_DNA) {
            login.pushChannel = type;
            login.pushChannelUid = uid;
            stub.send("push to " + channel.getChannelName() + " of " + state.username
                    + ": approve with POST /stub/approve_push?username=" + state.username);
        }
        // The client asks for every push type on every channel; the ones a channel lacks send nothing.
        return new byte[0];
    }

    /**
     * The user's answer to a pending push, sent to the type-2 sockets of the login's device.
     */
    boolean answerPush(String username, boolean approve) {
        synchronized (state) {
            Login login = logins.values().stream()
                    .filter(l -> l.pushChannel != null && state.username.equalsIgnoreCase(username))
                    .reduce((first, second) -> second).orElse(null);
            if (login == null) {
                return false;
            }
            String passcode = "";
            if (approve) {
                passcode = StubCrypto.code();
                login.secondFactor = true;
                login.codes.put(login.pushChannelUid, passcode);
            }
            MessageType type = login.pushChannel == TwoFactorChannelType.TWO_FA_CT_DNA ? MessageType.DNA : MessageType.TOTP;
            login.pushChannel = null;
            stub.push.sendType2(StubCrypto.unb64(login.device), type, new JSONObject()
                    .put("encryptedLoginToken", b64(login.token)).put("passcode", passcode).toString());
            return true;
        }
    }

    private byte[] validateSecondFactor(TwoFactorValidateRequest request) throws ApiError {
        Login login = login(request.getEncryptedLoginToken());
        TwoFactorChannelInfo channel = channel(request.getChannelUid());
        String uid = b64(channel.getChannelUid().toByteArray());
        String value = request.getValue().trim();
        boolean valid;
        if (channel.getChannelType() == TwoFactorChannelType.TWO_FA_CT_TOTP) {
            long now = System.currentTimeMillis();
            valid = value.equals(StubCrypto.totp(state.totpSecret, now))
                    || value.equals(StubCrypto.totp(state.totpSecret, now - 30_000L))
                    || value.equals(StubCrypto.totp(state.totpSecret, now + 30_000L));
        } else {
            valid = value.equals(login.codes.get(uid)) || (value.isEmpty() && login.secondFactor);
        }
        if (!valid) {
            throw new ApiError(400, "two_factor_code_invalid", "The Two-Factor code you entered is invalid");
        }
        login.secondFactor = true;
        login.codes.remove(uid);
        return TwoFactorValidateResponse.newBuilder()
                .setEncryptedLoginToken(ByteString.copyFrom(login.token)).build().toByteArray();
    }

    /**
     * @return the username of a live session
     */
    String session(byte[] token) throws ApiError {
        Session session = sessions.get(b64(token));
        long now = System.currentTimeMillis();
        if (session == null || now - session.lastUsed > SESSION_IDLE_TIME) {
            sessions.remove(b64(token));
            throw new ApiError(401, "session_token", "Session token is invalid or expired");
        }
        session.lastUsed = now;
        return session.username;
    }

    private Login login(ByteString token) throws ApiError {
        Login login = logins.get(b64(token.toByteArray()));
        if (login == null) {
            throw new ApiError(400, "bad_request", "login token is invalid");
        }
        if (System.currentTimeMillis() - login.created > LOGIN_TOKEN_LIFETIME) {
            logins.remove(b64(login.token));
            throw new ApiError(406, "login_token_expired", "login_token_expired");
        }
        return login;
    }

    private CloudState.Device device(ByteString token) throws ApiError {
        CloudState.Device device = state.devices.get(b64(token.toByteArray()));
        if (device == null) {
            throw new ApiError(406, "device_not_registered", "device_not_registered");
        }
        return device;
    }

    private List<TwoFactorChannelInfo> channels() {
        List<TwoFactorChannelInfo> channels = new ArrayList<>();
        for (String name : stub.settings.twoFactor) {
            TwoFactorChannelType type = channelType(name);
            channels.add(TwoFactorChannelInfo.newBuilder()
                    .setChannelType(type)
                    .setChannelUid(ByteString.copyFrom(StubCrypto.unb64(state.channelUids.computeIfAbsent(type.name(),
                            k -> b64(StubCrypto.random(16))))))
                    .setChannelName(channelName(type))
                    .build());
        }
        return channels;
    }

    private TwoFactorChannelInfo channel(ByteString uid) throws ApiError {
        return channels().stream().filter(c -> c.getChannelUid().equals(uid)).findFirst()
                .orElseThrow(() -> new ApiError(400, "bad_request", "unknown channel_uid"));
    }

    static TwoFactorChannelType channelType(String name) {
        switch (name) {
            case "totp": return TwoFactorChannelType.TWO_FA_CT_TOTP;
            case "sms": return TwoFactorChannelType.TWO_FA_CT_SMS;
            case "keeper": return TwoFactorChannelType.TWO_FA_CT_KEEPER;
            case "dna": return TwoFactorChannelType.TWO_FA_CT_DNA;
            default: throw new IllegalArgumentException("unknown second factor " + name + " (totp, sms, keeper, dna)");
        }
    }

    private static String channelName(TwoFactorChannelType type) {
        switch (type) {
            case TWO_FA_CT_TOTP: return "Authenticator app";
            case TWO_FA_CT_SMS: return "+1 555 0100";
            case TWO_FA_CT_KEEPER: return "Phone app";
            default: return "Watch";
        }
    }
}
