package app.chat.message;

import shared.util.TextHelper;

public class LeftChannelItem extends PlainMessage {

    @Override
    public String getBody() {
        // For an author "x" this gives "x left the channel".
        return TextHelper.concat(new StringBuilder(), author, " left the channel");
    }

    public LeftChannelItem(String author) {
        super(author);
    }
}
