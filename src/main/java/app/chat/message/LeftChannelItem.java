/*
 * Status row whose body is the author followed by " left the channel", built with
 * UrlBuilder.appendTwo.
 */
package app.chat.message;

import app.util.UrlBuilder;

public class LeftChannelItem extends PlainMessage {

    @Override
    public String getBody() {
        return UrlBuilder.appendTwo(new StringBuilder(), author, " left the channel");
    }

    public LeftChannelItem(String author) {
        super(author);
    }
}
