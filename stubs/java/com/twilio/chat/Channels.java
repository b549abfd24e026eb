package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Twilio Programmable Chat's Channels (see ChatClient): the channels one client sees.
 */
public class Channels {
    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    public ChannelBuilder channelBuilder() {
        return new ChannelBuilder(client);
    }

    /** The channels this identity is a member of, in the order they were made; a new list each call. */
    public List<Channel> getSubscribedChannels() {
        List<Channel> list = new ArrayList<>();
        synchronized (client.service) {
            for (ChatService.ChannelData data : client.service.channels.values()) {
                // Membership alone counts here, while Twilio's subscribed list also holds channels
                // the identity is invited to.
                if (data.members.contains(client.identity)) {
                    list.add(client.channelFor(data));
                }
            }
        }
        return list;
    }

    public void getChannel(String sid, CallbackListener<Channel> callback) {
        ChatService.ChannelData data;
        synchronized (client.service) {
            // This looks up by sid only, while Twilio's getChannel also takes a channel's unique
            // name.
            data = sid == null ? null : client.service.channels.get(sid);
        }
        if (data == null || !data.visibleTo(client.identity)) {
            ChatService.fail(callback, "Channel not found");
            return;
        }
        Channel channel = client.channelFor(data);
        ChatService.post(() -> callback.onSuccess(channel));
    }

    public static class ChannelBuilder {
        private final ChatClient client;
        private String friendlyName = "";
        private Channel.ChannelType type = Channel.ChannelType.PUBLIC;

        ChannelBuilder(ChatClient client) {
            this.client = client;
        }

        public ChannelBuilder withFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public ChannelBuilder withType(Channel.ChannelType type) {
            this.type = type;
            return this;
        }

        /** Makes the channel; its creator becomes a member only by joining it. */
        public void build(CallbackListener<Channel> callback) {
            ChatService service = client.service;
            ChatService.ChannelData data = new ChatService.ChannelData(friendlyName, type, client.identity);
            synchronized (service) {
                service.channels.put(data.sid, data);
                service.toClients(data::visibleTo, (c, listener) -> listener.onChannelAdded(c.channelFor(data)));
            }
            Channel channel = client.channelFor(data);
            ChatService.post(() -> callback.onSuccess(channel));
        }
    }
}
