/*
 * Status row whose body is the author followed by " joined the channel", built with
 * UrlBuilder.appendTwo.
 */
package app.chat.message;

import app.util.UrlBuilder;

public class JoinedChannelItem extends PlainMessage {
    @Override
    public String getBody() {
        return UrlBuilder.appendTwo(new StringBuilder(), author, " joined the channel");
    }

    public JoinedChannelItem(String author) {
        super(author);
    }
}
