package com.twilio.chat;

import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Twilio Programmable Chat's Android client (com.twilio.chat, not served by Maven; its
 * servers can't be had here), with only the members the app calls. Clients talk through an
 * in-process ChatService: one per service sid that the access token grants, shared by every client
 * of that service in this process. The identity and the service come from the token's payload
 * (grants.identity, grants.chat.service_sid); its signature is not checked. Events and callbacks
 * arrive on the main looper.
 */
public class ChatClient {
    public enum SynchronizationStatus { STARTED, CHANNELS_COMPLETED, COMPLETED, FAILED }

    public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, DENIED, ERROR, FATAL_ERROR }

    public static class Properties {
        public static class Builder {
            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    final ChatService service;
    final String identity;
    volatile ChatClientListener listener;
    volatile boolean shutDown;
    private final Channels channels = new Channels(this);
    private final Map<String, Channel> channelObjects = new HashMap<>();

    private ChatClient(ChatService service, String identity) {
        this.service = service;
        this.identity = identity;
    }

    public static void create(Context context, String token, Properties properties, CallbackListener<ChatClient> callback) {
        // The context and properties are ignored, while Twilio's client reads settings such as the
        // region from the properties.
        JSONObject grants = grants(token);
        String identity = grants == null ? "" : grants.optString("identity");
        JSONObject chat = grants == null ? null : grants.optJSONObject("chat");
        if (identity.isEmpty() || chat == null || chat.optString("service_sid").isEmpty()) {
            ChatService.fail(callback, "Invalid or expired access token");
            return;
        }
        ChatClient client = new ChatClient(ChatService.of(chat.optString("service_sid")), identity);
        client.service.clients.add(client);
        // No onConnectionStateChange or onClientSynchronization follows, while Twilio's client
        // reports both after creation; here channels can be read at once.
        ChatService.post(() -> callback.onSuccess(client));
    }

    /** The grants of a JWT-shaped token (header.payload.signature) that has not expired; else null. */
    private static JSONObject grants(String token) {
        try {
            String[] parts = token.split("\\.");
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            if (json.optLong("exp", Long.MAX_VALUE) * 1000 < System.currentTimeMillis()) {
                return null;
            }
            return json.getJSONObject("grants");
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    public Channels getChannels() {
        return channels;
    }

    public void setListener(ChatClientListener listener) {
        this.listener = listener;
    }

    /** Push notifications need Firebase, which is absent: the registration only succeeds. */
    public void registerFCMToken(String token, StatusListener listener) {
        ChatService.post(listener::onSuccess);
    }

    /**
     * Like registration, this only succeeds, since there is no push service to leave.
     */
    public void unregisterFCMToken(String token, StatusListener listener) {
        ChatService.post(listener::onSuccess);
    }

    public void shutdown() {
        shutDown = true;
        service.clients.remove(this);
    }

    /** This client's one object for the channel, so that listeners and equals stay with it. */
    Channel channelFor(ChatService.ChannelData data) {
        synchronized (channelObjects) {
            return channelObjects.computeIfAbsent(data.sid, sid -> new Channel(this, data));
        }
    }

    Channel knownChannel(String sid) {
        synchronized (channelObjects) {
            return channelObjects.get(sid);
        }
    }
}
