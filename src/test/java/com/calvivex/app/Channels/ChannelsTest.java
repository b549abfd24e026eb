/*
 * Checks joining a channel from ChannelsScreen and the detail screen that follows. Of two seeded
 * channels, the user belongs to one. The screen loads four items, whose isValid values read true,
 * false, true, false. Tapping item 3 and confirming the dialog must add the user to the server's
 * member list and to the screen's memberChannels. The reordered list's row at position 2 must then
 * show a check mark, and its info button must open ChannelDetailScreen stating membership.
 */
package com.calvivex.app.Channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.calvivex.app.R;
import com.calvivex.app.ReportRun;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubserver.ReportData;
import stubserver.Store;

/** The community's channels (ChannelsScreen): joining one, and a channel's details. */
public class ChannelsTest extends ReportRun {
    @Test
    public void joiningAChannelMovesItToMyChannelsAndItsDetailsSaySo() throws Exception {
        Store.User ann = signIn("ann@example.com", "Ann");
        server.store.reports.addChannel("Roads", "Potholes and signs", ann);
        ReportData.Channel parks = server.store.reports.addChannel("Parks", "Green spaces");
        ChannelsScreen screen = Robolectric.buildActivity(ChannelsScreen.class).setup().get();
        // Channels arrive from the server asynchronously, so the test waits for all four items
        // before reading them.
        waitFor(() -> screen.items.size() == 4);
        assertEquals(Arrays.asList(true, false, true, false), Arrays.asList(screen.items.get(0).isValid(),
                screen.items.get(1).isValid(), screen.items.get(2).isValid(), screen.items.get(3).isValid()));

        ListView list = screen.findViewById(R.id.channel_list);
        shadowOf(list).performItemClick(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both sides are awaited, because the screen updates memberChannels only after the server
        // request returns.
        waitFor(() -> parks.members.contains(ann.uuid) && screen.memberChannels.size() == 2);

        // The row is built straight from the adapter at position 2, so no layout pass is needed to
        // read its check mark and press its info button.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.check_mark).getVisibility());
        row.findViewById(R.id.info_btn).performClick();
        ChannelDetailScreen details = (ChannelDetailScreen) follow(screen);
        assertTrue(visibleTexts(details).containsAll(Arrays.asList("Parks", "Green spaces",
                details.getString(R.string.you_are_member))));
    }
}
