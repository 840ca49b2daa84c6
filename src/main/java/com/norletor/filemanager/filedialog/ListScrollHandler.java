/*
 * Moves a DDListView's auto-scroll one row per message, on the thread that created the handler.
 * Each step clears the background of the row at scrollPosition, moves scrollPosition in the
 * direction set by scrollDown, and stores the new row as targetView. It then scrolls to that row
 * by a reflective smooth-scroll call or by setSelectionFromTop. ListScrollTask posts the messages,
 * and reaching either end clears scrolling.
 */
package com.norletor.filemanager.filedialog;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.InvocationTargetException;

class ListScrollHandler extends Handler {
    final DDListView listView;

    ListScrollHandler(DDListView view) {
        super();
        listView = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (listView.scrolling) {

            // The child index is the list position minus the first visible position: with position
            // 12 and first visible 10 it is child 2. The result is null if the row is off screen.
            listView.targetView = listView.getChildAt(listView.scrollPosition - listView.getFirstVisiblePosition());
            if (listView.targetView != null) {
                listView.targetView.setBackgroundDrawable(null);
            }

            if (listView.scrollDown) {//向下滚动
                if (listView.scrollPosition < listView.getCount() - 1) {
                    listView.scrollPosition++;
                } else {
                    //已经滚到最底
                    listView.selectionOffset = listView.bottomOffset;
                    // At the last row, the selectionOffset just set to bottomOffset places that
                    // row when setSelectionFromTop runs below.
                    listView.scrolling = false;
                }
            } else {//向上滚动
                if (listView.scrollPosition > 0) {
                    listView.scrollPosition--;
                } else {
                    //已经滚到最顶
                    listView.selectionOffset = 0;
                    // At the first row the offset is 0, so the row sits at the top.
                    listView.scrolling = false;
                }
            }

            // The row is fetched again after the move; it may be null if the new position is not
            // yet on screen.
            listView.targetView = listView.getChildAt(listView.scrollPosition - listView.getFirstVisiblePosition());

            // After any reflective failure the smooth-scroll method is set to null, so later steps
            // always use setSelectionFromTop with the current offset.
            if (listView.useSmoothScroll && listView.smoothScrollMethod != null) {
                try {
                    listView.smoothScrollMethod.invoke(listView, listView.scrollPosition);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                    listView.smoothScrollMethod = null;
                    listView.setSelectionFromTop(listView.scrollPosition, listView.selectionOffset);
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                    listView.smoothScrollMethod = null;
                    listView.setSelectionFromTop(listView.scrollPosition, listView.selectionOffset);
                } catch (InvocationTargetException ex) {
                    ex.printStackTrace();
                    listView.smoothScrollMethod = null;
                    listView.setSelectionFromTop(listView.scrollPosition, listView.selectionOffset);
                }
            } else {
                listView.setSelectionFromTop(listView.scrollPosition, listView.selectionOffset);
            }
            if (!listView.scrolling) {
                // Once scrolling has stopped, queued messages are removed so the list takes no
                // further steps.
                listView.scrollHandler.removeMessages(0);
            }
        }
    }
}
