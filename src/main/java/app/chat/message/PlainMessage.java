/*
 * Base ChatItem built from one string, which is kept as the author; it has no media, and asking
 * for a timestamp or sid throws UnsupportedOperationException.
 */
package app.chat.message;

import com.twilio.chat.Message;

public abstract class PlainMessage implements ChatItem {
  public String author = "";

  public PlainMessage(String message) {
    author = message;
  }

  @Override
  public String getTimestamp() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Message.Media getMedia() {
    return null;
  }

  @Override
  public String getAuthor() {
    return author;
  }

  @Override
  public String getSid() {
    throw new UnsupportedOperationException();
  }
}
