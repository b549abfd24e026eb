/*
 * Feeds a ListView with a list of strings, one name per row. getView inflates a row only when no
 * recycled view is given and keeps its ItemViewHolder in the view's tag, so later binds reuse the
 * stored TextView.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvivex.app.R;

import java.util.ArrayList;

public class ListItemAdapter extends BaseAdapter{

    public ArrayList<String> items = new ArrayList<String>();
    public Context context;

    public ListItemAdapter(Context context,ArrayList<String> trafficItems,ArrayList<String> icons){
        new ArrayList<String>();
        this.context=context;
        this.items=trafficItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;

        // A recycled view already carries its holder in the tag, so inflation and findViewById
        // happen once per row view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ItemViewHolder();

            convertView  = inflater.inflate(R.layout.activity_row_item_micello_listview, parent, false);
            holder.nameView = convertView.findViewById(R.id.place_name_micello_listview);
            convertView.setTag(holder);
        } else{
            // The tag must hold an ItemViewHolder set by this adapter, or the cast fails.
            holder = (ItemViewHolder) convertView.getTag();
        }

        String itemName = items.get(position);
        holder.nameView.setText(itemName);

        return convertView;
    }

    public class ItemViewHolder{
        public TextView nameView;
    }
}
