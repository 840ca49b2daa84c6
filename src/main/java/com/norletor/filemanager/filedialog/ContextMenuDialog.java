/*
 * Shows the long-click menu as a borderless dialog holding a grid of the longClickListMenu
 * strings. MenuAdapter draws one cell per string, and MenuItemClickListener passes the tapped
 * position to the file manager's operation handler. The constructor casts its context to
 * FileManager, so it must be built from that activity, and it stores itself as the handler's
 * rowMenu.
 */
package com.norletor.filemanager.filedialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.norletor.softdatacable.R;

public class ContextMenuDialog extends Dialog implements DialogInterface {
	String title;
	Context context;
	LinearLayout menuLayout;
	GridView menuGrid;
	FileManager fileManager;
	/**
	 * Menu height in pixels, or -1 until the first touch; the first touch reads the layout height,
	 * and later touches keep that value.
	 */
	int maxHeight = -1;
	String[] menuItems;

	protected ContextMenuDialog(Context context) {
		super(context);
		// A window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		fileManager = ((FileManager) context);
		menuItems = fileManager.getResources().getStringArray(
				R.array.longClickListMenu);
		LayoutInflater inflater = LayoutInflater.from(context);
		menuLayout = ((LinearLayout) inflater.inflate(
				R.layout.gridview_menu, null));
		menuGrid = ((GridView) menuLayout.findViewById(R.id.gridview));
		menuGrid.setAdapter(new MenuAdapter(this));
		menuGrid.setOnItemClickListener(new MenuItemClickListener(this));
		setContentView(menuLayout);
		fileManager.operationHandler.rowMenu = this;
	}

	public void setMenuTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled;
		// The height is read once, when the dialog is already on screen, and reused for every
		// later touch.
		if (maxHeight < 0) {
			maxHeight = menuLayout.getHeight();
		} 
		int y = (int) event.getY();
		// A touch outside the menu area closes the dialog
		if ((y < 0) || (y > maxHeight)) {
			dismiss();
			handled = true;
		} else {
			handled = super.onTouchEvent(event);
		}
		return handled;
	}
}
