/*
 * Receives a copy of ChannelController's latest list, so changing it stays local to the caller.
 */
package app.chat.handlers.client.channels;

import com.twilio.chat.Channel;

import java.util.List;

/**
 * Receives the channels ChannelController fetched.
 */
public interface ChannelsCallback {
    void onChannelsLoaded(List<Channel> channels);
}
