/*
 * Shows the members picked for a new group as removable chips. Binding and the item count read
 * CreateGroupPage's static selectedUsers rather than the items passed to the constructor. Each
 * close button hands its name to GroupRemoveListener, which edits that list and rebinds.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.util.UrlBuilder;

import com.calvivex.app.R;
import com.calvivex.app.TwilioChat.CreateGroupPage;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<String> items;
    /**
     * Copy of items made in the constructor; binding does not read it.
     */
    public ArrayList<String> filteredItems;

    public GroupMemberAdapter(Context context,List<String> items) {
        super();
        this.items = items;
        filteredItems = new ArrayList<>();
        this.filteredItems.addAll(items);
    }

    public class GroupMemberViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public ImageView coverImage, closeButton;

        public GroupMemberViewHolder(View view) {
            super(view);

            titleText = view.findViewById(R.id.titleTextView);
            coverImage = view.findViewById(R.id.coverImageView);
            // check_mark and card_view are looked up but not kept, so this holder exposes only the
            // title, cover and close button.
            ImageView checkMark = view.findViewById(R.id.check_mark);
            closeButton = view.findViewById(R.id.close_btn);
            CardView cardView = view.findViewById(R.id.card_view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        GroupMemberViewHolder holder = (GroupMemberViewHolder) holder1;

        String toAdd = CreateGroupPage.selectedUsers.get(position);
        holder.titleText.setText(toAdd);

        // Every member gets the launcher icon as background; no per-user image is loaded.
        holder.coverImage.setBackgroundResource(R.mipmap.ic_launcher);

        holder.closeButton.setVisibility(View.VISIBLE);

        holder.closeButton.setOnClickListener(new GroupRemoveListener(this,toAdd));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = UrlBuilder.inflate(parent, R.layout.horizantal_channel_row, parent, false);
        return new GroupMemberViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null selection counts as zero rows, so onBindViewHolder is not called while it is
        // null.
        return (CreateGroupPage.selectedUsers == null) ? 0 : CreateGroupPage.selectedUsers.size() ;
    }

}
