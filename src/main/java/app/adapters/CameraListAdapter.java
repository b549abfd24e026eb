/*
 * Shows rows of stream sources from two lists indexed in parallel: names gives each row's label
 * and urls the address played when that label is tapped. Every row gets the same icon, blue padded
 * text and a hidden map button, and the click goes to SourceClickListener with the row's position.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvivex.app.R;

import java.util.ArrayList;

public class CameraListAdapter extends RecyclerView.Adapter<CameraListAdapter.CameraViewHolder> {

    /**
     * The row count comes from names. urls must have an entry at every index that names has, since
     * SourceClickListener reads urls at the same position.
     */
    public ArrayList<String> names;
    public ArrayList<String> urls;
    public Context context;

    public CameraListAdapter(Context context, ArrayList<String> names,ArrayList<String> pos,ArrayList<String> urls) {
        this.context = context;
        this.names = names;
        this.urls = urls;
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    @Override
    public CameraViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cameras_list_raw, parent, false);
        return new CameraViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(final CameraViewHolder holder,
                                     final int position) {
        holder.iconView.setBackgroundResource(R.drawable.golive_icon);
        // The shared row layout carries a map button that this list never uses, so it is always
        // hidden.
        holder.mapButton.setVisibility(View.GONE);
        holder.nameView.setText(names.get(position));
        holder.nameView.setTextColor(context.getResources().getColor(R.color.blue));
        holder.nameView.setPadding(10, 10, 10, 10);
        // Only the name text is clickable, not the rest of the row.
        holder.nameView.setOnClickListener(new SourceClickListener(this,position));
    }

    public class CameraViewHolder extends RecyclerView.ViewHolder  {
        public Button mapButton;
        public TextView nameView;
        public ImageView iconView;

        public CameraViewHolder(View itemView) {
            super(itemView);
            mapButton = itemView.findViewById(R.id.camera_on_map);
            nameView = itemView.findViewById(R.id.textview_camera_name);
            iconView = itemView.findViewById(R.id.camera_icon);
            LinearLayout clickArea = itemView.findViewById(R.id.camera_click);

        }

    }
}
