package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * The in-process chat service behind the stand-in's ChatClients (see ChatClient): one per service
 * sid that access tokens grant, shared by every client of that service in this process, so that
 * two identities can talk. Holds channels, members, messages and media; operations change it under
 * its lock and post their events and callbacks to the main looper.
 */
final class ChatService {
    private static final Map<String, ChatService> SERVICES = new HashMap<>();

    final Map<String, ChannelData> channels = new LinkedHashMap<>();
    final Map<String, byte[]> media = new HashMap<>();
    final List<ChatClient> clients = new CopyOnWriteArrayList<>();

    /**
     * The SDK's ChatClient keeps channels, members and messages on Twilio's servers. This stub
     * keeps them in memory, one service object per sid, so only clients in this same process see
     * each other's channels and messages.
     */
    static synchronized ChatService of(String serviceSid) {
        return SERVICES.computeIfAbsent(serviceSid, sid -> new ChatService());
    }

    static String newSid(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Every failure here carries the fixed code 400 and the stub's own wording. The real SDK's
     * ErrorInfo carries the backend's specific code and message for each kind of failure.
     */
    static void fail(StatusListener listener, String message) {
        post(() -> listener.onError(new ErrorInfo(400, message)));
    }

    static void fail(CallbackListener<?> listener, String message) {
        post(() -> listener.onError(new ErrorInfo(400, message)));
    }

    /** Posts an event to the listener of each live client whose identity matches, as it stands now. */
    synchronized void toClients(Predicate<String> identities, BiConsumer<ChatClient, ChatClientListener> event) {
        for (ChatClient client : clients) {
            if (identities.test(client.identity)) {
                post(() -> {
                    if (client.listener != null && !client.shutDown) {
                        event.accept(client, client.listener);
                    }
                });
            }
        }
    }

    /** Posts an event to the listeners each member's client has on its object of the channel. */
    synchronized void toChannelListeners(ChannelData data, BiConsumer<ChannelListener, Channel> event) {
        for (ChatClient client : clients) {
            Channel channel = client.knownChannel(data.sid);
            if (channel != null && data.members.contains(client.identity)) {
                for (ChannelListener listener : channel.listeners()) {
                    post(() -> event.accept(listener, channel));
                }
            }
        }
    }

    void memberAdded(ChannelData data, String identity) {
        toChannelListeners(data, (listener, channel) -> listener.onMemberAdded(new Member(identity)));
        toClients(identity::equals, (client, listener) -> listener.onChannelJoined(client.channelFor(data)));
    }

    /** A member left or was removed: a private channel leaves that identity's list. */
    void memberRemoved(ChannelData data, String identity) {
        toChannelListeners(data, (listener, channel) -> listener.onMemberDeleted(new Member(identity)));
        toClients(identity::equals, (client, listener) -> {
            if (data.type == Channel.ChannelType.PRIVATE) {
                listener.onChannelDeleted(client.channelFor(data));
            } else {
                listener.onChannelUpdated(client.channelFor(data), Channel.UpdateReason.STATUS);
            }
        });
    }

    static final class ChannelData {
        final String sid = newSid("CH");
        final String friendlyName;
        final Channel.ChannelType type;
        final String createdBy;
        final Set<String> members = new LinkedHashSet<>();
        final List<MessageData> messages = new ArrayList<>();
        final Map<String, Channel.NotificationLevel> notificationLevels = new HashMap<>();
        long nextIndex;
        boolean destroyed;

        ChannelData(String friendlyName, Channel.ChannelType type, String createdBy) {
            this.friendlyName = friendlyName;
            this.type = type;
            this.createdBy = createdBy;
        }

        boolean visibleTo(String identity) {
            return type == Channel.ChannelType.PUBLIC || members.contains(identity) || createdBy.equals(identity);
        }
    }

    static final class MessageData {
        final String sid = newSid("IM");
        final String channelSid;
        final long index;
        final String author;
        final String dateCreated;
        String body;
        String mediaSid;
        String mediaType;
        String mediaFileName;

        MessageData(String channelSid, long index, String author, String dateCreated, String body) {
            this.channelSid = channelSid;
            this.index = index;
            this.author = author;
            this.dateCreated = dateCreated;
            this.body = body;
        }
    }
}
