/*
 * Shows channels in an expandable list: each group is a section title, and its children are the
 * channels that childMap holds under that title. Each child row has a title and summary, and its
 * icon is fetched by Glide with an Authorization header. The row shows a check mark when a channel
 * with the same channelId is in the channels list. Group and child views come from recycled
 * convertViews when the list supplies them, so every bind sets every view it touches.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.calvivex.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.media.util.MediaUtils;
import app.model.ChannelItem;
import app.util.UrlBuilder;

/**
 * Expandable list adapter showing channels grouped under section titles.
 * Channels that are also in the given channel list get a check mark.
 */
public class ChannelListAdapter3 extends BaseExpandableListAdapter {

	/**
	 * Group positions are indexes into this list, and each title is also the key of its children's
	 * list in childMap.
	 */
	public List<String> groupTitles;
	public HashMap<String, List<ChannelItem>> childMap;
	/**
	 * Channels to mark with a check; they are matched to rows by channelId only, so other fields
	 * may differ.
	 */
	public ArrayList<ChannelItem> channels;
	public Context context;


	/**
	 * Keeps the section titles, the channels of each section and the channels to mark.
	 */
	public ChannelListAdapter3(Context context, List<String> listDataHeader,
							   HashMap<String, List<ChannelItem>> childMap,ArrayList<ChannelItem> channels) {

		this.childMap = new HashMap<>();
		this.channels = new ArrayList<ChannelItem>();
		this.groupTitles = new ArrayList<String>();
		this.context = context;
		// These are the caller's own list and map objects, not copies, so changes the caller makes
		// to them are what later calls read.
		this.groupTitles = listDataHeader;
		this.childMap = childMap;
		this.channels = channels;

	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Throws NullPointerException if childMap has no list under the group's title;
		// getChildrenCount is the only method here that guards against that.
		return childMap.get(groupTitles.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is only the position within its group, so rows in different groups share ids;
		// hasStableIds returns false to match.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {

		final ChannelItem item = (ChannelItem) getChild(groupPosition, childPosition);
		View v=convertView;
		// A new row is inflated only when the list has no recycled one; inflating with a null
		// parent means the row's root layout parameters are not applied from a parent.
		if (v == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = mInflater.inflate(R.layout.channel_list_item_raw, null);
		}

		TextView titleView = (TextView) v.findViewById(R.id.list_item_entry_title);
		TextView summaryView = (TextView) v.findViewById(R.id.list_item_entry_summary);
		ImageView iconView = (ImageView) v.findViewById(R.id.channel_icon);
		ImageView mapButton = (ImageView) v.findViewById(R.id.info_btn);
		ImageView checkMark = (ImageView) v.findViewById(R.id.check_mark);

		mapButton.setVisibility(View.GONE);
		titleView.setText(item.title);
		summaryView.setText(item.summary);

		// The header value is looked up on every bind, and Glide shows loading_image both while
		// loading and when the request fails.
		String authHeader = MediaUtils.basicAuthHeader(context);
		String url = item.iconUrl;
		LazyHeaders headers = new LazyHeaders.Builder()
				.addHeader("Authorization", authHeader)
				.build();
		GlideUrl glideUrl = new GlideUrl(url, headers);
		Glide.with(context)
				.load(glideUrl)
				.placeholder(R.drawable.loading_image)
				.error(R.drawable.loading_image)
				.into(iconView);

		// One linear scan per row, so cost grows with the size of channels. item.channelId must not be
		// null. INVISIBLE rather than GONE keeps the mark's space in the row; a reused row is
		// cleared first, also when no channel is picked.
		checkMark.setVisibility(View.INVISIBLE);
		for (int a = 0; a < channels.size(); a++) {
			ChannelItem item2 = channels.get(a);
			if (item.channelId.equals(item2.channelId)) {
				checkMark.setVisibility(View.VISIBLE);
				break;
			} else {
				checkMark.setVisibility(View.INVISIBLE);
			}
		}
		return v;
	}



	@Override
	public int getChildrenCount(int groupPosition) {
		try{
			// Returns 0 when either collection is empty; when a title has no entry in childMap the
			// null list throws and the catch below also yields 0, e.g. title "News" missing gives
			// 0 rows instead of a crash.
			if (groupTitles.size()>0 && childMap.size()>0) {
				return ((List) childMap.get(this.groupTitles.get(groupPosition))).size();

			}else{
				return 0;
			}
		}catch (NullPointerException e){
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupTitles.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groupTitles.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {

		String title = (String) getGroup(groupPosition);
		View v=convertView;
		if (v == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = mInflater.inflate(R.layout.channel_list_section_raw, null);
		}
		TextView titleView = (TextView) v.findViewById(R.id.list_item_section_text);
		ImageView arrowImage = (ImageView) v.findViewById(R.id.list_item_section_image);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setText(title);
		// The arrow points down for an expanded group and right for a collapsed one, and is reset
		// on every bind because rows are recycled.
		arrowImage.setBackgroundResource(isExpanded ? R.drawable.ic_keyboard_arrow_down_white : R.drawable.ic_keyboard_arrow_right_white);
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
