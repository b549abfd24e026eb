/*
 * Holds a channel's name, id, description and icon, copied from the constructor arguments in that
 * order.
 */
package app.model;

import android.graphics.drawable.Drawable;

public class ChannelItem2 {
    public String name;
    public String id;
    public String description;
    public Drawable icon;

    public ChannelItem2(String name, String id2, String description2, Drawable icon2) {
        this.name = name;
        id = id2;
        description = description2;
        icon = icon2;
    }
}
