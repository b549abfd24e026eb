package app.chat.message;

import shared.util.TextHelper;

public class JoinedChannelItem extends PlainMessage {
    @Override
    public String getBody() {
        // For an author "x" this gives "x joined the channel".
        return TextHelper.concat(new StringBuilder(), author, " joined the channel");
    }

    public JoinedChannelItem(String author) {
        super(author);
    }
}
