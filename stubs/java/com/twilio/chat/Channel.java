package com.twilio.chat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Twilio Programmable Chat's Channel (see ChatClient): one client's view of a channel.
 * A client has one object per channel, equal by sid.
 */
public class Channel {
    public enum ChannelType { PUBLIC, PRIVATE }

    public enum ChannelStatus { INVITED, JOINED, NOT_PARTICIPATING }

    public enum NotificationLevel { DEFAULT, MUTED }

    public enum UpdateReason {
        STATUS, LAST_CONSUMED_MESSAGE_INDEX, UNIQUE_NAME, FRIENDLY_NAME, ATTRIBUTES, LAST_MESSAGE, NOTIFICATION_LEVEL
    }

    final ChatClient client;
    final ChatService.ChannelData data;
    private final Set<ChannelListener> listeners = new LinkedHashSet<>();
    private final Members members = new Members(this);
    private final Messages messages = new Messages(this);

    Channel(ChatClient client, ChatService.ChannelData data) {
        this.client = client;
        this.data = data;
    }

    public String getSid() {
        return data.sid;
    }

    public String getFriendlyName() {
        return data.friendlyName;
    }

    public String getCreatedBy() {
        return data.createdBy;
    }

    public ChannelType getType() {
        return data.type;
    }

    public ChannelStatus getStatus() {
        synchronized (client.service) {
            // Only JOINED or NOT_PARTICIPATING here, while Twilio's client also reports INVITED
            // for an identity invited but not yet joined.
            return data.members.contains(client.identity) ? ChannelStatus.JOINED : ChannelStatus.NOT_PARTICIPATING;
        }
    }

    /** The index of the newest message; null while the channel has none. */
    public Long getLastMessageIndex() {
        synchronized (client.service) {
            return data.messages.isEmpty() ? null : data.messages.get(data.messages.size() - 1).index;
        }
    }

    public Members getMembers() {
        return members;
    }

    public Messages getMessages() {
        return messages;
    }

    public void addListener(ChannelListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(ChannelListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    List<ChannelListener> listeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    /** Why this client can't act in the channel as a member; null when it can. */
    String memberError() {
        return data.destroyed ? "Channel not found"
                : data.members.contains(client.identity) ? null : "Not a member of this channel";
    }

    /** A public channel is open to all; a private one only to its creator (others are added). */
    public void join(StatusListener listener) {
        synchronized (client.service) {
            String error = data.destroyed ? "Channel not found"
                    : data.members.contains(client.identity) ? "Member already exists"
                    : data.type == ChannelType.PRIVATE && !data.createdBy.equals(client.identity)
                    ? "Not allowed to join this private channel" : null;
            if (error != null) {
                ChatService.fail(listener, error);
                return;
            }
            data.members.add(client.identity);
            client.service.memberAdded(data, client.identity);
        }
        ChatService.post(listener::onSuccess);
    }

    public void leave(StatusListener listener) {
        synchronized (client.service) {
            String error = memberError();
            if (error != null) {
                ChatService.fail(listener, error);
                return;
            }
            client.service.memberRemoved(data, client.identity);
            data.members.remove(client.identity);
        }
        ChatService.post(listener::onSuccess);
    }

    /** Only the creator may destroy a channel; every client that saw it is told. */
    public void destroy(StatusListener listener) {
        ChatService service = client.service;
        synchronized (service) {
            if (data.destroyed || !data.createdBy.equals(client.identity)) {
                ChatService.fail(listener, data.destroyed ? "Channel not found" : "Only the channel's creator may delete it");
                return;
            }
            service.toClients(data::visibleTo, (c, clientListener) -> clientListener.onChannelDeleted(c.channelFor(data)));
            data.destroyed = true;
            service.channels.remove(data.sid);
            for (ChatService.MessageData message : data.messages) {
                if (message.mediaSid != null) {
                    service.media.remove(message.mediaSid);
                }
            }
        }
        ChatService.post(listener::onSuccess);
    }

    public void setNotificationLevel(NotificationLevel level, StatusListener listener) {
        synchronized (client.service) {
            String error = memberError();
            if (error != null) {
                ChatService.fail(listener, error);
                return;
            }
            data.notificationLevels.put(client.identity, level);
        }
        ChatService.post(listener::onSuccess);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Channel && ((Channel) other).data.sid.equals(data.sid);
    }

    @Override
    public int hashCode() {
        return data.sid.hashCode();
    }
}
