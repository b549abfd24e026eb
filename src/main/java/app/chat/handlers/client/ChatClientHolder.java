/*
 * Creates the chat client from SharedStringHolder.value and makes it the app's only client. On
 * success it shuts down any earlier client, gives the new one to ChannelController and registers
 * the controller as its listener, then reports success. On failure it passes the error message on
 * and leaves the current client in place.
 */
package app.chat.handlers.client;

import android.content.Context;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;

import app.chat.callback.ResultCallback;
import app.chat.handlers.SharedStringHolder;
import app.chat.handlers.client.channels.ChannelController;

/**
 * Holds the app's one chat client, made from the cached chat access token.
 */
public class ChatClientHolder {
    public ChatClient chatClient;
    public final Context context;

    public ChatClientHolder(Context context) {
        this.context = context;
    }

    /**
     * Connects a new client with SharedStringHolder.value; ChannelController hears its events. The
     * callback gets null on success, or the error's message.
     */
    public void createClient(final ResultCallback<Void, String> callback) {
        // Default properties; no options are set on the builder.
        ChatClient.Properties properties = new ChatClient.Properties.Builder().createProperties();
        ChatClient.create(context, SharedStringHolder.value, properties, new CallbackListener<ChatClient>() {
            @Override
            public void onSuccess(ChatClient client) {
                // Shuts down the previous client before replacing it, so only one client stays
                // connected and sends events to ChannelController.
                if (chatClient != null) {
                    chatClient.shutdown();
                }
                chatClient = client;
                // The controller gets the client and becomes its listener before the callback
                // runs, so a fetchChannels call made from onSuccess uses the new client.
                ChannelController.instance.chatClient = client;
                client.setListener(ChannelController.instance);
                callback.onSuccess(null);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                // On failure chatClient is untouched, so any earlier client stays in use.
                callback.onError(errorInfo.getMessage());
            }
        });
    }
}
