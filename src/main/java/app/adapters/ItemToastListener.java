package app.adapters;

import android.view.View;
import android.widget.Toast;

public final class ItemToastListener implements View.OnClickListener {
    public final FeedAdapter adapter;
    public final int groupPosition;
    public final int childPosition;

    public ItemToastListener (FeedAdapter adapter, int groupPosition, int childPosition) {
        this.adapter = adapter;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }

    @Override
    public final void onClick(View view) {
        FeedAdapter owner = this.adapter;
        int group = this.groupPosition;
        int child = this.childPosition;
        // The child is looked up by group and child index at click time, so an index that is no
        // longer valid throws.
        Toast.makeText(owner.context, owner.items.get(group).customFields.get(child).title, Toast.LENGTH_SHORT).show();
    }
}
