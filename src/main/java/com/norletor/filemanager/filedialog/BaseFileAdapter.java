/*
 * Binds FileManager's current item list to rows; getCount and getItem read the activity's list on
 * every call, not the DirectoryListing kept here. Each row caches its views in an ItemViewHolder
 * on the view's tag. Subclasses change the layout and view ids through the getters and the name
 * text through bindName. The icon follows the item type, and positions in the activity's selection
 * get a translucent blue background.
 */
package com.norletor.filemanager.filedialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norletor.softdatacable.R;

/**
 * The list adapter over the file manager's items. Subclasses give another cell layout through the
 * id getters. Selected positions are drawn with a highlight.
 */
public class BaseFileAdapter extends BaseAdapter {
	final FileManager fileManager;
	final DirectoryListing contents;
	// Icon side in pixels, 0 keeps the layout's own.
	final int size;

	public BaseFileAdapter(FileManager fileManager, DirectoryListing contents, int size) {
		this.fileManager = fileManager;
		this.contents = contents;
		this.size = size;
	}

	public int getIconId() {
		return R.id.fileicon;
	}

	public int getNameId() {
		return R.id.filename;
	}

	public int getLayoutId() {
		return R.layout.fileitem;
	}

	protected int getViewType() {
		return 0;
	}

	protected void bindName(ItemViewHolder holder, FileItem file) {
		holder.getNameView().setText(file.getName());
	}

	@Override
	public int getCount() {
		return fileManager.getFileItems().size();
	}

	@Override
	public Object getItem(int position) {
		return fileManager.getFileItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		// A recycled view whose tag is not a holder, such as one from another layout, is replaced
		// by a newly inflated row.
		if (convertView == null || !(convertView.getTag() instanceof ItemViewHolder)) {
			convertView = LayoutInflater.from(fileManager).inflate(getLayoutId(), parent, false);
			ImageView icon = (ImageView) convertView.findViewById(getIconId());
			// The icon size is forced only for positive values, e.g. 96 gives a 96 by 96 icon.
			if (size > 0) {
				icon.getLayoutParams().width = size;
				icon.getLayoutParams().height = size;
			}
			holder = new ItemViewHolder(icon, (TextView) convertView.findViewById(getNameId()));
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		FileItem item = (FileItem) getItem(position);
		holder.icon.setImageResource(iconOf(item));
		bindName(holder, item);
		// Integer.valueOf makes contains compare by value against the selection's Integer entries.
		boolean selected = fileManager.getSelectedPositions().contains(Integer.valueOf(position));
		// Set on every bind, including 0 for transparent, so a recycled row never keeps an earlier
		// highlight; 0x66 is an alpha of about 40 percent.
		convertView.setBackgroundColor(selected ? 0x6633b5e5 : 0);
		return convertView;
	}

	static int iconOf(FileItem item) {
		switch (item.getType()) {
		case FileItem.TYPE_FOLDER:
			return android.R.drawable.ic_menu_agenda;
		case FileItem.TYPE_APP:
			return android.R.drawable.sym_def_app_icon;
		case FileItem.TYPE_BACK:
			return android.R.drawable.ic_menu_revert;
		default:
			// Any other type, such as a plain file, gets the save icon.
			return android.R.drawable.ic_menu_save;
		}
	}
}
