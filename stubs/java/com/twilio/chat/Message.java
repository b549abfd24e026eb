package com.twilio.chat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Twilio Programmable Chat's Message (see ChatClient): a text message, or a media
 * message whose body is null.
 */
public class Message {
    public enum UpdateReason { BODY, ATTRIBUTES }

    private final Channel channel;
    final ChatService.MessageData data;

    Message(Channel channel, ChatService.MessageData data) {
        this.channel = channel;
        this.data = data;
    }

    public String getSid() {
        return data.sid;
    }

    public String getAuthor() {
        return data.author;
    }

    /** ISO-8601, UTC. */
    public String getDateCreated() {
        return data.dateCreated;
    }

    public String getMessageBody() {
        synchronized (channel.client.service) {
            return data.body;
        }
    }

    public String getChannelSid() {
        return data.channelSid;
    }

    public Channel getChannel() {
        return channel;
    }

    public long getMessageIndex() {
        return data.index;
    }

    public boolean hasMedia() {
        return data.mediaSid != null;
    }

    public Media getMedia() {
        return hasMedia() ? new Media(channel.client.service, data) : null;
    }

    /** Only the author may change the text of a text message. */
    public void updateMessageBody(String body, StatusListener listener) {
        ChatService service = channel.client.service;
        ChatService.ChannelData channelData = channel.data;
        synchronized (service) {
            String error = channel.memberError();
            if (error == null && !channelData.messages.contains(data)) {
                error = "Message not found";
            } else if (error == null && !data.author.equals(channel.client.identity)) {
                error = "Only the author may edit this message";
            } else if (error == null && hasMedia()) {
                error = "A media message has no text to edit";
            }
            if (error != null) {
                ChatService.fail(listener, error);
                return;
            }
            data.body = body;
            service.toChannelListeners(channelData, (l, ch) -> l.onMessageUpdated(new Message(ch, data), UpdateReason.BODY));
        }
        ChatService.post(listener::onSuccess);
    }

    public static Options options() {
        return new Options();
    }

    public static class Options {
        String body;
        InputStream mediaStream;
        String mediaType;
        String mediaFileName;
        ProgressListener progressListener;

        public Options withBody(String body) {
            this.body = body;
            return this;
        }

        public Options withMedia(InputStream stream, String contentType) {
            this.mediaStream = stream;
            this.mediaType = contentType;
            return this;
        }

        public Options withMediaFileName(String fileName) {
            this.mediaFileName = fileName;
            return this;
        }

        public Options withMediaProgressListener(ProgressListener listener) {
            this.progressListener = listener;
            return this;
        }
    }

    /** A media message's file, kept by the service under its sid. */
    public static class Media {
        private final ChatService service;
        private final ChatService.MessageData data;

        Media(ChatService service, ChatService.MessageData data) {
            this.service = service;
            this.data = data;
        }

        public String getSid() {
            return data.mediaSid;
        }

        public String getType() {
            return data.mediaType;
        }

        public String getFileName() {
            return data.mediaFileName;
        }

        /** Writes the file to the stream on the calling thread; the listeners hear on the main looper. */
        public void download(OutputStream out, StatusListener status, ProgressListener progress) {
            byte[] bytes;
            synchronized (service) {
                bytes = service.media.get(data.mediaSid);
            }
            if (bytes == null) {
                ChatService.fail(status, "Media not found");
                return;
            }
            try {
                out.write(bytes);
            } catch (IOException e) {
                ChatService.fail(status, "Media download failed: " + e.getMessage());
                return;
            }
            // All three progress calls are posted only after the whole file has been written to
            // out, with one onProgress of bytes.length. The real SDK downloads asynchronously,
            // signalling onStarted before the transfer and onProgress while it runs.
            ChatService.post(progress::onStarted);
            ChatService.post(() -> progress.onProgress(bytes.length));
            ChatService.post(() -> progress.onCompleted(data.mediaSid));
            ChatService.post(status::onSuccess);
        }
    }
}
