/*
 * Runs each auto-scroll step of a DDGridView on the thread that created the handler. Each message
 * moves the grid five positions in the direction set by scrollDown. It reads and writes the view's
 * scrolling flag, which GridScrollTask polls while it posts these messages.
 */
package com.norletor.filemanager.filedialog;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.InvocationTargetException;

class GridScrollHandler extends Handler {
    final DDGridView gridView;

    GridScrollHandler(DDGridView view) {
        super();
        gridView = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (gridView.scrolling) {
            int pos = 0;
            if (gridView.scrollDown) {
                //向下滚动
                pos = gridView.getLastVisiblePosition();
                // The grid moves five past the last visible item: if the last visible item is 20
                // of 30, the target is 25.
                if (pos != (gridView.getCount() - 1)) {
                    pos += 5;
                } else {
                    // At the last item scrolling stops, and the selection stays on that item.
                    gridView.scrolling = false;
                }
            } else {
                //向上滚动
                pos = gridView.getFirstVisiblePosition();
                if (pos != 0) {
                    pos -= 5;
                } else {
                    gridView.scrolling = false;
                }
            }

            // The smooth-scroll method is called by reflection. If any call fails, the method is
            // set to null, so this and every later step use setSelection instead.
            if (gridView.useSmoothScroll && gridView.smoothScrollMethod != null) {
                try {
                    gridView.smoothScrollMethod.invoke(gridView, pos);
                } catch (IllegalArgumentException ex) {
                    gridView.smoothScrollMethod = null;
                    gridView.setSelection(pos);
                } catch (IllegalAccessException ex) {
                    gridView.smoothScrollMethod = null;
                    gridView.setSelection(pos);
                } catch (InvocationTargetException ex) {
                    gridView.smoothScrollMethod = null;
                    gridView.setSelection(pos);
                }
            } else {
                gridView.setSelection(pos);
            }

            if (!gridView.scrolling) {
                // Once scrolling has stopped, queued messages are removed so the grid takes no
                // further steps.
                gridView.scrollHandler.removeMessages(0);
            }
        }
    }
}
