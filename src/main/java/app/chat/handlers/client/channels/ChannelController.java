/*
 * A single shared listener for the chat client. ChatClientHolder stores the client here and
 * registers this object, fetchChannels reads the subscribed channels from that client, and every
 * client event is forwarded unchanged to listener. Events that arrive while listener is null are
 * dropped, not queued.
 */
package app.chat.handlers.client.channels;

import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat client's listener: keeps the channels fetched last and passes every client event on to
 * listener (the chat list screen).
 */
public class ChannelController implements ChatClientListener {
    /**
     * The one instance that ChatClientHolder writes the client into and registers with it.
     */
    public static final ChannelController instance = new ChannelController();

    /**
     * Null until ChatClientHolder has created a client, and fetchChannels needs it set.
     */
    public ChatClient chatClient;
    /**
     * The screen that receives forwarded events; while it is null, events are lost.
     */
    public ChatClientListener listener;
    /**
     * Replaced on every fetch, so it holds only the most recent result.
     */
    public List<Channel> channelList = new ArrayList<>();
    /** the name no group may take */
    public String defaultChannelName = "General";

    /** Hands the identity's channels to the callback as a new list each time. */
    public void fetchChannels(ChannelsCallback callback) {
        // Reads only the channels this identity is subscribed to, straight from the client, and
        // replaces the stored list.
        channelList = chatClient.getChannels().getSubscribedChannels();
        // The callback gets a copy, so changes the caller makes do not affect channelList.
        callback.onChannelsLoaded(new ArrayList<>(channelList));
    }

    @Override
    public void onChannelJoined(Channel channel) {
        // Every callback below follows the same pattern: it forwards the event with the same
        // arguments if a listener is set, and does nothing else with it.
        if (listener != null) listener.onChannelJoined(channel);
    }

    @Override
    public void onChannelInvited(Channel channel) {
        if (listener != null) listener.onChannelInvited(channel);
    }

    @Override
    public void onChannelAdded(Channel channel) {
        if (listener != null) listener.onChannelAdded(channel);
    }

    @Override
    public void onChannelUpdated(Channel channel, Channel.UpdateReason reason) {
        // The update reason is passed through, so the listener can tell what changed on the
        // channel.
        if (listener != null) listener.onChannelUpdated(channel, reason);
    }

    @Override
    public void onChannelDeleted(Channel channel) {
        if (listener != null) listener.onChannelDeleted(channel);
    }

    @Override
    public void onChannelSynchronizationChange(Channel channel) {
        if (listener != null) listener.onChannelSynchronizationChange(channel);
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        if (listener != null) listener.onError(errorInfo);
    }

    @Override
    public void onUserUpdated(User user, User.UpdateReason reason) {
        if (listener != null) listener.onUserUpdated(user, reason);
    }

    @Override
    public void onUserSubscribed(User user) {
        if (listener != null) listener.onUserSubscribed(user);
    }

    @Override
    public void onUserUnsubscribed(User user) {
        if (listener != null) listener.onUserUnsubscribed(user);
    }

    @Override
    public void onClientSynchronization(ChatClient.SynchronizationStatus status) {
        // The controller does not track the synchronization status itself; only the listener sees
        // it.
        if (listener != null) listener.onClientSynchronization(status);
    }

    @Override
    public void onNewMessageNotification(String channelSid, String messageSid, long messageIndex) {
        // Only the ids and index of the new message are forwarded; no message is fetched here.
        if (listener != null) listener.onNewMessageNotification(channelSid, messageSid, messageIndex);
    }

    @Override
    public void onAddedToChannelNotification(String channelSid) {
        if (listener != null) listener.onAddedToChannelNotification(channelSid);
    }

    @Override
    public void onInvitedToChannelNotification(String channelSid) {
        if (listener != null) listener.onInvitedToChannelNotification(channelSid);
    }

    @Override
    public void onRemovedFromChannelNotification(String channelSid) {
        if (listener != null) listener.onRemovedFromChannelNotification(channelSid);
    }

    @Override
    public void onNotificationSubscribed() {
        if (listener != null) listener.onNotificationSubscribed();
    }

    @Override
    public void onNotificationFailed(ErrorInfo errorInfo) {
        if (listener != null) listener.onNotificationFailed(errorInfo);
    }

    @Override
    public void onConnectionStateChange(ChatClient.ConnectionState state) {
        if (listener != null) listener.onConnectionStateChange(state);
    }

    @Override
    public void onTokenExpired() {
        // Token expiry is only forwarded; this class never renews the token or recreates the
        // client.
        if (listener != null) listener.onTokenExpired();
    }

    @Override
    public void onTokenAboutToExpire() {
        if (listener != null) listener.onTokenAboutToExpire();
    }
}
