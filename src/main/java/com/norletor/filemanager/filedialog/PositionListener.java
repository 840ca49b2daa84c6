/*
 * Callback that is given the new position whenever it changes.
 */
package com.norletor.filemanager.filedialog;

public interface PositionListener {
    public void onPositionChanged(int position);
}
