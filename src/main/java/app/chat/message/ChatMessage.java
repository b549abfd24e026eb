/*
 * Wraps a chat SDK Message as a ChatItem: the constructor reads the author, creation date, body,
 * sid and media from the message once, and each getter returns the stored value.
 */
package app.chat.message;

import com.twilio.chat.Message;

public class ChatMessage implements ChatItem {

  public String author = "";
  public String dateCreated = "";
  public String body = "";
  public String sid = "";

  public Message.Media media;

  public ChatMessage(Message message) {
    this.author = message.getAuthor();
    this.dateCreated = message.getDateCreated();
    this.body = message.getMessageBody();
    this.sid = message.getSid();

    final String channelSid = message.getChannelSid();
    final String channelName = message.getChannel().getFriendlyName();
    final boolean hasMedia = message.hasMedia();
    media = message.getMedia();
  }

  @Override
  public String getTimestamp() {
    return dateCreated;
  }

  @Override
  public Message.Media getMedia() {
    return media;
  }

  @Override
  public String getBody() {
    return body;
  }

  @Override
  public String getAuthor() {
    return author;
  }

  @Override
  public String getSid() {
    return sid;
  }
}
