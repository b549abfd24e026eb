/*
 * Feeds a RecyclerView with camera-name rows and narrows them by a search string. Each holder is
 * inflated once and filled again on every bind. filter rebuilds the shown list from a copy taken
 * at construction, then asks the view to redraw.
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
import java.util.List;
import java.util.Locale;

public class CameraListAdapter2 extends RecyclerView.Adapter<CameraListAdapter2.CameraViewHolder> {

    public List<String> items;
    /**
     * Snapshot of the names as they were passed in. filter always reads from it, so matches come
     * from the full set even after an earlier narrowing.
     */
    public ArrayList<String> allCameras;

    public CameraListAdapter2(Context context,List<String> items) {
        // The caller's list is kept by reference, not copied, so filter clears and refills that
        // same list object.
        this.items = items;
        this.allCameras = new ArrayList<>();
        allCameras.addAll(items);
    }

    @Override
    public CameraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cameras_list_raw, parent, false);
        return new CameraViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(CameraListAdapter2.CameraViewHolder holder, int position) {

        CameraListAdapter2.CameraViewHolder cameraHolder = holder;

        String camName = items.get(position);

        cameraHolder.nameView.setText(camName);
        cameraHolder.nameView.setTextSize(18);
        cameraHolder.nameView.setPadding(5, 20, 5, 20);

        // Each bind hides the map button and shows the launcher icon, because holders are reused
        // and must not carry another row's state.
        cameraHolder.mapButton.setVisibility(View.GONE);

        cameraHolder.iconView.setVisibility(View.VISIBLE);
        cameraHolder.iconView.setBackgroundResource(R.mipmap.ic_launcher);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class CameraViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView iconView;
        public Button mapButton;

        public CameraViewHolder(View view) {
            super(view);
            this.mapButton = view.findViewById(R.id.camera_on_map);
            this.nameView = view.findViewById(R.id.textview_camera_name);
            this.iconView = view.findViewById(R.id.camera_icon);
            LinearLayout row = view.findViewById(R.id.camera_click);
        }
    }

    public void filter(String text) {
        
        // The query and each name are both lowercased with the default locale, so matching ignores
        // case; for example "ga" keeps "Gate" and "Garage" but drops "Dock".
        text = text.toLowerCase(Locale.getDefault());
        items.clear();

        // An empty query restores every name from the snapshot.
        if (text.length() == 0)
            items.addAll(allCameras);
        else {
            for (String item : allCameras) {
                if (item.toLowerCase(Locale.getDefault()).contains(text))
                    items.add(item);
            }
        }
        // Redraws all rows, since any part of the list may have changed.
        notifyDataSetChanged();
    }
}
