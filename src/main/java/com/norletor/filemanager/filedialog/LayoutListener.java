/*
 * Callback that receives scroll bar and item view sizes after a layout change.
 */
package com.norletor.filemanager.filedialog;

public interface LayoutListener {
    public void onLayoutChanged(int scrollBarSize, int scrollBarCount, int itemViewSize);
}
