package com.twilio.chat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for Twilio Programmable Chat's Messages (see ChatClient): the ordered messages of one
 * channel, open to its members.
 */
public class Messages {
    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    /**
     * Adds a text message, or a media message (the stream is read to its end and closed; its body is
     * null), at the next index, dated now in ISO-8601 UTC.
     */
    public void sendMessage(Message.Options options, CallbackListener<Message> callback) {
        byte[] bytes = null;
        if (options.mediaStream != null) {
            try (InputStream in = options.mediaStream) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                bytes = out.toByteArray();
            } catch (IOException e) {
                ChatService.fail(callback, "Media upload failed: " + e.getMessage());
                return;
            }
        }
        ChatService service = channel.client.service;
        ChatService.ChannelData data = channel.data;
        ChatService.MessageData message;
        synchronized (service) {
            String error = channel.memberError();
            if (error == null && bytes == null && options.body == null) {
                error = "A message needs a body or media";
            }
            if (error != null) {
                ChatService.fail(callback, error);
                return;
            }
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            message = new ChatService.MessageData(data.sid, data.nextIndex++, channel.client.identity,
                    iso.format(new Date()), bytes == null ? options.body : null);
            if (bytes != null) {
                message.mediaSid = ChatService.newSid("ME");
                message.mediaType = options.mediaType;
                message.mediaFileName = options.mediaFileName;
                service.media.put(message.mediaSid, bytes);
            }
            data.messages.add(message);
            service.toChannelListeners(data, (listener, ch) -> listener.onMessageAdded(new Message(ch, message)));
            service.toClients(data.members::contains,
                    (c, listener) -> listener.onChannelUpdated(c.channelFor(data), Channel.UpdateReason.LAST_MESSAGE));
        }
        ProgressListener progress = options.progressListener;
        if (progress != null && bytes != null) {
            long size = bytes.length;
            // The upload is already stored before any progress is posted, and there is a single
            // onProgress of the whole size. The real SDK reports progress while the media is sent
            // to the backend.
            ChatService.post(progress::onStarted);
            ChatService.post(() -> progress.onProgress(size));
            ChatService.post(() -> progress.onCompleted(message.mediaSid));
        }
        ChatService.post(() -> callback.onSuccess(new Message(channel, message)));
    }

    /** The newest messages, oldest first, at most count of them; a new list each call. */
    public void getLastMessages(int count, CallbackListener<List<Message>> callback) {
        List<Message> list = new ArrayList<>();
        synchronized (channel.client.service) {
            String error = channel.memberError();
            if (error != null) {
                ChatService.fail(callback, error);
                return;
            }
            List<ChatService.MessageData> all = channel.data.messages;
            for (ChatService.MessageData message : all.subList(Math.max(0, all.size() - count), all.size())) {
                list.add(new Message(channel, message));
            }
        }
        ChatService.post(() -> callback.onSuccess(list));
    }

    /** Its author, or the channel's creator, may remove a message. */
    public void removeMessage(Message message, StatusListener listener) {
        ChatService service = channel.client.service;
        ChatService.ChannelData data = channel.data;
        String me = channel.client.identity;
        synchronized (service) {
            ChatService.MessageData stored = message.data;
            String error = channel.memberError();
            if (error == null && !data.messages.contains(stored)) {
                error = "Message not found";
            } else if (error == null && !me.equals(stored.author) && !me.equals(data.createdBy)) {
                error = "Only the author may delete this message";
            }
            if (error != null) {
                ChatService.fail(listener, error);
                return;
            }
            data.messages.remove(stored);
            if (stored.mediaSid != null) {
                service.media.remove(stored.mediaSid);
            }
            service.toChannelListeners(data, (l, ch) -> l.onMessageDeleted(new Message(ch, stored)));
        }
        ChatService.post(listener::onSuccess);
    }
}
