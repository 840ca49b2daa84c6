/*
 * Draws one row per connected user from the given list of ListItem records: a fixed unknown-user
 * image, the title as the name, and an action icon chosen by the item's count. HostServiceHandler
 * changes that count and calls notifyDataSetChanged, so rows redraw as transfers start and finish.
 */
package com.norletor.filemanager.filedialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norletor.apdatacable.ListItem;
import com.norletor.softdatacable.R;

import java.util.List;

public class UserRecordAdapter extends ArrayAdapter {
	final FileManager fileManager;
	private List records;

	public UserRecordAdapter(FileManager manager, Context context,
			int resource, List list) {
		super(context, resource, list);
		fileManager = manager;
		records = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is given; otherwise the recycled row is
		// refilled below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) fileManager
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.a2auserrecord,
					null);
		}
		ListItem user = (ListItem) records.get(position);
		ImageView userImage = (ImageView) convertView
				.findViewById(R.id.userrec_img);
		ImageView actionImage = (ImageView) convertView
				.findViewById(R.id.userrec_action);
		TextView nameText = (TextView) convertView
				.findViewById(R.id.userrec_name);
		// Null checks let a row layout that lacks any of these views still render.
		if (userImage != null)
			userImage.setImageResource(R.drawable.user_unknown);
		if (actionImage != null) {
			int state = user.getCount();
			// 0 hides the icon, 1 shows upload and 2 shows download; any other value leaves the
			// icon as the recycled row had it.
			switch (state) {
			case 0:
				actionImage.setVisibility(View.INVISIBLE);
				break;
			case 1:
				actionImage.setVisibility(View.VISIBLE);
				actionImage.setImageResource(R.drawable.upload);
				break;
			case 2:
				actionImage.setVisibility(View.VISIBLE);
				actionImage.setImageResource(R.drawable.download);
				break;
			}
		}
		if (nameText != null)
			nameText.setText(user.getTitle());
		return convertView;
	}
}
