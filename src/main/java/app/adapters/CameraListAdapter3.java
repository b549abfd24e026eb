package app.adapters;

import android.content.Context;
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

import app.util.UrlBuilder;

/**
 * CameraListAdapter3 is a RecyclerView adapter listing camera names,
 * with a filter over the full list.
 */
public class CameraListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public List<String> names;
	/**
	 * Unfiltered copy. names is the caller's list, and filterCameras clears and refills it, so the
	 * caller sees the filtered contents.
	 */
	public ArrayList<String> allNames;
	/**
	 * Keeps the given list for display and a copy of it for filtering.
	 */
	public CameraListAdapter3(Context context, List<String> names) {
		this.names = names;
		this.allNames = new ArrayList<>();
		// Copied once, so names added to the caller's list later are not searchable.
		allNames.addAll(names);
	}

	@Override
	public int getItemCount() {
		return names.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = UrlBuilder.inflate(viewGroup, R.layout.cameras_list_raw, viewGroup, false);

		return new CameraViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
		CameraViewHolder cameraViewHolder = (CameraViewHolder) holder;
		cameraViewHolder.nameView.setText(names.get(i));
		// The map button and the icon are hidden on every bind.
		cameraViewHolder.mapButton.setVisibility(View.GONE);
		cameraViewHolder.iconView.setVisibility(View.GONE);

	}

	public class CameraViewHolder extends RecyclerView.ViewHolder {
		public Button mapButton;
		public TextView nameView;
		public ImageView iconView;

		public CameraViewHolder(View itemView) {
			super(itemView);
			mapButton = (Button) itemView.findViewById(R.id.camera_on_map);
			nameView = (TextView) itemView.findViewById(R.id.textview_camera_name);
			iconView = (ImageView) itemView.findViewById(R.id.camera_icon);
			LinearLayout clickView = (LinearLayout) itemView.findViewById(R.id.camera_click);
		}
	}

	/**
	 * Method to filter/search the list based on users input text.
	 *
	 * @param charText text to look for, ignoring case; empty shows the whole list
	 */
	public void filterCameras(String charText) {
		// charText must not be null. Both sides are lowercased with the same default locale so the
		// comparison agrees.
		charText = charText.toLowerCase(Locale.getDefault());
		names.clear();
		if (charText.length() == 0) {
			names.addAll(allNames);
		} else {
			for (String item : allNames) {
				if (item.toLowerCase(Locale.getDefault()).contains(charText)) {
					// Order follows allNames; for example, "cam" keeps both "Front Cam" and
					// "camera 2".
					names.add(item);
				}
			}
		}
		notifyDataSetChanged();
	}


}
