/*
 * Read-only view of one chat row: its author, text body, attached media, id and timestamp.
 */
package app.chat.message;

import com.twilio.chat.Message;

public interface ChatItem {

    String getAuthor();

    String getBody();

    Message.Media getMedia();

    String getSid();

    String getTimestamp();
}
