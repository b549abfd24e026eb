/*
 * Builds ArrayAdapter rows that show only a camera name, hiding the map button and icon that the
 * row layout also holds. Names are read from the same list the base adapter was given.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivex.app.R;

import java.util.ArrayList;

public class CameraNameAdapter extends ArrayAdapter {

    public ArrayList<String> items;
    public Context context;
    public int resource;

    public CameraNameAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;
        // This is the same list object the base ArrayAdapter counts, so getItem and getView index
        // the same entries as getCount.
        this.items = items;
    }

    @Override
    public Object getItem(int position){
        return items.get(position);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on each call and convertView is not reused, so no state carries
        // over between rows.
        View cameraLayout = LayoutInflater.from(context).inflate(resource, parent, false);

        TextView nameView  = (TextView) cameraLayout.findViewById(R.id.textview_camera_name);
        Button mapButton = (Button) cameraLayout.findViewById(R.id.camera_on_map);
        ImageView iconView = (ImageView) cameraLayout.findViewById(R.id.camera_icon);

        nameView.setTextSize(18);
        nameView.setPadding(5, 5, 5, 5);
        mapButton.setVisibility(View.GONE);
        // Both extra views are hidden on every row, leaving the name as the only visible content.
        iconView.setVisibility(View.GONE);

        String camName = items.get(position);
        nameView.setText(camName);

        return cameraLayout;
    }
}
