/*
 * Plain data holder for one channel in the channel lists. All fields are public and mutable, and
 * the constructor sets each of them once, in declaration order.
 */
package app.model;

/**
 * A channel row: a channel the user can post to or follow. Header rows of the same lists are
 * AlwaysValidValidator, so a channel row is never "valid" in the header sense.
 */
public class ChannelItem implements Validator {
    public String title;
    public String summary;
    public String iconUrl;
    public String channelId;
    public String owner;
    public boolean tips;
    public boolean isPrivate;
    public boolean isSecret;
    public boolean selected;
    public boolean enabled;

    /**
     * Arguments are copied to the fields one to one with no checks, so null strings are stored as
     * given.
     */
    public ChannelItem(String title, String summary, String iconUrl, String channelId, String owner,
                       boolean tips, boolean isPrivate, boolean isSecret, boolean selected, boolean enabled) {
        this.title = title;
        this.summary = summary;
        this.iconUrl = iconUrl;
        this.channelId = channelId;
        this.owner = owner;
        this.tips = tips;
        this.isPrivate = isPrivate;
        this.isSecret = isSecret;
        this.selected = selected;
        this.enabled = enabled;
    }

    @Override
    public boolean isValid() {
        return false;
    }
}
