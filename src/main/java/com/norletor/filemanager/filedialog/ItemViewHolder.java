package com.norletor.filemanager.filedialog;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one list or grid cell, kept as the cell's tag.
 */
class ItemViewHolder {
	final ImageView icon;
	private final TextView name;

	ItemViewHolder(ImageView icon, TextView name) {
		this.icon = icon;
		this.name = name;
	}

	public TextView getNameView() {
		return name;
	}
}
