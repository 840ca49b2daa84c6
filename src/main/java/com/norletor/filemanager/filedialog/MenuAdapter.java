/*
 * Fills ContextMenuDialog's grid with one white, centered TextView per string in the dialog's
 * menuItems array, each on the menu_d background. getItem and getItemId return the position
 * itself, and that position is what MenuItemClickListener passes on as the operation code.
 */
package com.norletor.filemanager.filedialog;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norletor.softdatacable.R;

class MenuAdapter extends BaseAdapter {
	final ContextMenuDialog menuDialog;

	MenuAdapter(ContextMenuDialog dialog) {
		menuDialog = dialog;
	}

	@Override
	public int getCount() {
		return menuDialog.menuItems.length;
	}

	@Override
	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new TextView is built on every call, and convertView is ignored.
		TextView itemText = new TextView(menuDialog.context);
		itemText.setTextColor(Color.WHITE);
		itemText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		itemText.setGravity(Gravity.CENTER);
		itemText.setBackgroundResource(R.drawable.menu_d);
		itemText.setText(menuDialog.menuItems[position]);
		return itemText;
	}
}
