/*
 * Gives BaseFileAdapter the grid layout, icon and name view ids, and fills each grid cell's name
 * view with the file's name.
 */
package com.norletor.filemanager.filedialog;

import android.widget.TextView;

import com.norletor.softdatacable.R;

/**
 * Adapter for Grid file and directory views. Extends the BaseFileAdapter
 * with specific needs for the grid views.
 */
public class GridFileAdapter extends BaseFileAdapter {

    public GridFileAdapter(FileManager fileManager, DirectoryListing contents, int size) {
        super(fileManager, contents, size);
    }

    @Override
    public int getIconId() {
        return R.id.gridicon;
    }

    @Override
    protected void bindName(ItemViewHolder holder, FileItem file) {
        TextView tv = holder.getNameView();
        // The holder may have no name view, and then binding is skipped without error.
        if (tv != null) {
            tv.setText(file.name);
        }
    }

    @Override
    protected final int getViewType() {
        // Returns a fixed view type; it is final, so subclasses cannot change it.
        return 19;
    }

    @Override
    public int getNameId() {
        return R.id.gridname;
    }

    @Override
    public int getLayoutId() {
        return R.layout.gridfileitem;
    }
}
