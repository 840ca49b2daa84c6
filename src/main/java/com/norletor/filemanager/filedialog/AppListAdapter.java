/*
 * Adapter over the AppItem list shared with AppAddonView; rows reuse the fileitem layout. Each
 * getView reads the item's icon at that moment, so an icon loaded later appears once the row is
 * drawn again.
 */
package com.norletor.filemanager.filedialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norletor.softdatacable.R;

import java.util.List;

/**
 * The rows of AppAddonView: each app's icon (the default one until it is loaded) and label.
 */
class AppListAdapter extends BaseAdapter {
	final Context context;
	final AppAddonView view;
	/**
	 * Holds AppItem objects; getView casts each entry to that type.
	 */
	final List items;

	AppListAdapter(Context context, AppAddonView view, List items) {
		this.context = context;
		this.view = view;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; icon and label are both set on every call, so nothing
		// from its earlier item remains.
		if (convertView == null) convertView = LayoutInflater.from(context).inflate(R.layout.fileitem, parent, false);
		AppItem item = (AppItem) items.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.fileicon);
		if (item.getIcon() != null) icon.setImageDrawable(item.getIcon());
		else icon.setImageResource(android.R.drawable.sym_def_app_icon);
		((TextView) convertView.findViewById(R.id.filename)).setText(item.getLabel());
		return convertView;
	}
}
