/*
 * Callback that is given a position and a count after scrolling.
 */
package com.norletor.filemanager.filedialog;

public interface ScrollListener {
    public void onScrolled(int pos, int count);
}
