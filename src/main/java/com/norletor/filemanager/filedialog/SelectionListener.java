/*
 * Callback given top and bottom values and a downward flag when the selection changes.
 */
package com.norletor.filemanager.filedialog;

public interface SelectionListener {
    public void onSelectionChanged(int top, int bottom, boolean down);
}
