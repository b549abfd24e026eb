package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Twilio Programmable Chat's Members (see ChatClient): who is in one channel. Any
 * identity may be added (users exist on first use); a member adds, only the creator removes others.
 */
public class Members {
    private final Channel channel;

    Members(Channel channel) {
        this.channel = channel;
    }

    public List<Member> getMembersList() {
        List<Member> list = new ArrayList<>();
        synchronized (channel.client.service) {
            for (String identity : channel.data.members) {
                list.add(new Member(identity));
            }
        }
        return list;
    }

    public void addByIdentity(String identity, StatusListener listener) {
        ChatService.ChannelData data = channel.data;
        synchronized (channel.client.service) {
            String error = channel.memberError();
            if (error == null && (identity == null || identity.isEmpty())) {
                error = "An identity is required";
            } else if (error == null && data.members.contains(identity)) {
                error = "Member already exists";
            }
            if (error != null) {
                ChatService.fail(listener, error);
                return;
            }
            data.members.add(identity);
            channel.client.service.memberAdded(data, identity);
        }
        ChatService.post(listener::onSuccess);
    }

    public void removeByIdentity(String identity, StatusListener listener) {
        ChatService.ChannelData data = channel.data;
        String me = channel.client.identity;
        synchronized (channel.client.service) {
            String error = channel.memberError();
            if (error == null && !data.members.contains(identity)) {
                error = "Member not found";
            } else if (error == null && !me.equals(identity) && !me.equals(data.createdBy)) {
                error = "Only the channel's creator may remove members";
            }
            if (error != null) {
                ChatService.fail(listener, error);
                return;
            }
            channel.client.service.memberRemoved(data, identity);
            data.members.remove(identity);
        }
        ChatService.post(listener::onSuccess);
    }
}
