/*
 * Shows a popup menu of share and delete actions for one feed item, after storing that item as the
 * adapter's selectedItem and its reportType as the adapter's incidentId. Share builds a plain-text
 * message and opens a chooser; delete hands the item to the adapter's showDeleteConfirmation.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import android.view.View;

import com.calvivex.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.service.SessionManager;

public class FeedMenuClickListener implements View.OnClickListener {
    public final FeedAdapter owner;
    public final int position;

    public FeedMenuClickListener(FeedAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        owner.selectedItem = owner.items.get(position);
        owner.incidentId = owner.selectedItem.reportType;
        Context context = owner.context;
        PopupMenu popup = new PopupMenu(context, v);

        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.options_menu_feed_list, popup.getMenu());
        MenuItem deleteMenu = popup.getMenu().findItem(R.id.delete_fromfeed);
        // Delete is offered only when the item's timestamp is non-null and equals the session's
        // user uuid.
        deleteMenu.setVisible(owner.selectedItem.timestamp != null && owner.selectedItem.timestamp.equals(SessionManager.getInstance(owner.context).getUserUuid()));
        //adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.share_alertfeed) {
                    owner.sharePressed = true;
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    String shareMessage;
                    String reportText = owner.selectedItem.latitude;
                    String appName = owner.context.getString(R.string.share_name);
                    // The item's groupName and channelName are joined as a comma pair, e.g. "12.5"
                    // and "77.6" give "12.5,77.6", which URL-encodes to "12.5%2C77.6" in the maps
                    // search link.
                    String latlng = owner.selectedItem.groupName + "," + owner.selectedItem.channelName;
                    try {
                        shareMessage = appName + "\n" + latlng + "\n\n" + reportText + "\n\nhttp://www.google.com/maps/search/" + URLEncoder.encode(latlng, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // When encoding fails the message falls back to the item's latitude text
                        // alone, without the name, pair or link.
                        shareMessage = owner.selectedItem.latitude;
                    }
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
                    sendIntent.setType("text/plain");
                    owner.context.startActivity(Intent.createChooser(sendIntent, owner.context.getResources().getString(R.string.share_to)));

                    return true;
                } else if (id == R.id.delete_fromfeed) {
                    owner.showDeleteConfirmation(owner.selectedItem);
                    return true;
                }
                // Other menu ids are left unhandled, so the popup treats the click as not
                // consumed.
                return false;
            }
        });
        //displaying the popup
        popup.show();
    }
}
