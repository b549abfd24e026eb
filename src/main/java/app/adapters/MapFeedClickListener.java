/*
 * Sends the user to MainActivity's map for one feed item, passing its groupName and channelName as
 * the feed latitude and longitude.
 */
package app.adapters;

import android.content.Intent;
import android.view.View;

import com.calvivex.app.HomePage.MainActivity;

public class MapFeedClickListener implements View.OnClickListener {
    public final FeedAdapter owner;
    public final int position;

    public MapFeedClickListener(FeedAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        owner.selectedItem = owner.items.get(position);
        String latt = owner.selectedItem.groupName;
        String longt = owner.selectedItem.channelName;
        Intent intent = new Intent(owner.context, MainActivity.class);
        intent.putExtra("GoTo", "Map");
        intent.putExtra("feed_latitude", latt);
        intent.putExtra("feed_longitude", longt);
        // Together these flags clear the current task and start MainActivity as the root of a
        // fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        owner.context.startActivity(intent);
    }
}
