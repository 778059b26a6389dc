/*
 * Stand-in of the cloud backend of the SSO service, for development and tests; not the real backend.
 * This file serves the push websockets.
 */
package com.veltalix.stubs.cloud;

import static com.veltalix.stubs.cloud.StubCrypto.b64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.veltalix.proto.Push.MessageType;
import com.veltalix.proto.Push.WssClientResponse;
import com.veltalix.proto.Push.WssConnectionRequest;
import com.veltalix.stubs.cloud.CloudStub.ApiError;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.JettyServerUpgradeResponse;
import org.json.JSONObject;

/**
 * The push websockets.
 * <ul>
 * <li>Type 1: an instance connects to the one-use URL that get_sso_push_info handed it and gets
 * events ({"event":"sso_sync"}, user_add, user_delete) as text frames: Base64 of AES-GCM under the
 * instance's transmission key.</li>
 * <li>Type 2: a device connects to {@code /wss_open_connection/<Base64 ApiRequest>}, the
 * ApiRequest carrying a WssConnectionRequest and the key for the frames. 2FA push answers are
 * binary frames: AES-GCM of a WssClientResponse under that key. Device approval events are binary
 * frames of plain JSON, the only form in which the client routes them.</li>
 * </ul>
 */
final class PushHub {

    private static final Logger logger = LogManager.getLogger(PushHub.class);
    static final String TYPE_1_PATH = "/sso_push/";
    private static final String TYPE_2_PATH = "/wss_open_connection/";

    private final CloudStub stub;
    /** Unused type-1 URL tokens and the instance each was handed to. */
    private final Map<String, Long> type1Tokens = new HashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    private final class Socket implements WebSocketListener {
        final long instanceId;
        final byte[] deviceToken;
        final byte[] key;
        volatile Session session;

        Socket(long instanceId, byte[] deviceToken, byte[] key) {
            this.instanceId = instanceId;
            this.deviceToken = deviceToken;
            this.key = key;
        }

        @Override
        public void onWebSocketConnect(Session session) {
            this.session = session;
            sockets.add(this);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            sockets.remove(this);
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            sockets.remove(this);
        }

        void send(ByteBuffer binary, String text) {
            try {
                if (binary != null) {
                    session.getRemote().sendBytes(binary);
                } else {
                    session.getRemote().sendString(text);
                }
            } catch (IOException | RuntimeException e) {
                logger.warn("push to a websocket failed: {}", e.getMessage());
            }
        }
    }

    PushHub(CloudStub stub) {
        this.stub = stub;
    }

    String type1Url(String base, long instanceId) {
        String token = b64(StubCrypto.random(24));
        synchronized (type1Tokens) {
            type1Tokens.put(token, instanceId);
        }
        return base + TYPE_1_PATH + token;
    }

    Object openType1(JettyServerUpgradeRequest request, JettyServerUpgradeResponse response) {
        String path = request.getRequestURI().getRawPath();
        Long instanceId;
        synchronized (type1Tokens) {
            instanceId = type1Tokens.remove(path.substring(path.indexOf(TYPE_1_PATH) + TYPE_1_PATH.length()));
        }
        if (instanceId == null) {
            forbid(response, "unknown or used push token");
            return null;
        }
        return new Socket(instanceId, null, null);
    }

    /**
     * Accepts a registered device; a session token, when given, must be live.
     */
    Object openType2(JettyServerUpgradeRequest request, JettyServerUpgradeResponse response) {
        String path = request.getRequestURI().getRawPath();
        try {
            RestApi.Unwrapped unwrapped = stub.rest.unwrap(
                    StubCrypto.unb64(path.substring(path.indexOf(TYPE_2_PATH) + TYPE_2_PATH.length())));
            WssConnectionRequest connection = WssConnectionRequest.parseFrom(unwrapped.payload.getPayload());
            synchronized (stub.state) {
                if (!stub.state.devices.containsKey(b64(connection.getEncryptedDeviceToken().toByteArray()))) {
                    throw new ApiError(406, "device_not_registered", "device_not_registered");
                }
                if (!unwrapped.payload.getEncryptedSessionToken().isEmpty()) {
                    stub.rest.session(unwrapped.payload.getEncryptedSessionToken().toByteArray());
                }
            }
            return new Socket(0, connection.getEncryptedDeviceToken().toByteArray(), unwrapped.key);
        } catch (ApiError | InvalidProtocolBufferException | IllegalArgumentException e) {
            forbid(response, e.getMessage());
            return null;
        }
    }

    private static void forbid(JettyServerUpgradeResponse response, String message) {
        logger.info("push websocket refused: {}", message);
        try {
            response.sendForbidden(message);
        } catch (IOException e) {
            logger.debug("cannot refuse the websocket: {}", e.getMessage());
        }
    }

    /**
     * Sends an encrypted WssClientResponse to the type-2 sockets of the device.
     */
    void sendType2(byte[] deviceToken, MessageType type, String message) {
        byte[] plain = WssClientResponse.newBuilder().setMessageType(type).setMessage(message).build().toByteArray();
        for (Socket socket : sockets) {
            if (socket.deviceToken != null && StubCrypto.same(socket.deviceToken, deviceToken)) {
                byte[] frame;
                // The client reads a frame whose text starts with "{" as plain JSON, so such a
                // ciphertext is made again with another nonce.
                do {
                    frame = StubCrypto.gcmEncrypt(socket.key, plain);
                } while (new String(frame, StandardCharsets.UTF_8).trim().startsWith("{"));
                socket.send(ByteBuffer.wrap(frame), null);
            }
        }
    }

    /**
     * Sends a plain JSON event as a binary frame to the type-2 sockets of the device.
     */
    void sendType2Json(byte[] deviceToken, JSONObject event) {
        for (Socket socket : sockets) {
            if (socket.deviceToken != null && StubCrypto.same(socket.deviceToken, deviceToken)) {
                socket.send(ByteBuffer.wrap(StubCrypto.utf8(event.toString())), null);
            }
        }
    }

    /**
     * Sends an event to the type-1 sockets of the provider's instances, but not to the instance
     * that caused it (0: to all).
     */
    void sendType1(long providerId, long exceptInstanceId, String event) {
        byte[] plain = StubCrypto.utf8(new JSONObject().put("event", event).toString());
        for (Socket socket : sockets) {
            if (socket.deviceToken == null && socket.instanceId != exceptInstanceId) {
                CloudState.Instance instance;
                synchronized (stub.state) {
                    instance = stub.state.instances.get(socket.instanceId);
                }
                if (instance != null && instance.providerId == providerId) {
                    socket.send(null, b64(StubCrypto.gcmEncrypt(instance.transmissionKey, plain)));
                }
            }
        }
    }

    void closeAll() {
        for (Socket socket : sockets) {
            socket.session.close();
        }
    }
}
