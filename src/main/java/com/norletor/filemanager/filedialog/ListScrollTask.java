/*
 * Runs on a timer thread and posts a scroll message to the list's handler every 300 ms until
 * scrolling is cleared.
 */
package com.norletor.filemanager.filedialog;

import java.util.TimerTask;

class ListScrollTask extends TimerTask {
    final DDListView listView;

    ListScrollTask(DDListView view) {
        super();
        listView = view;
    }

    @Override
    public void run() {
        try {
            // Tells other code that a scroll loop is already running.
            listView.scrollTaskRunning = true;
            while (listView.scrolling) {
                listView.scrollHandler.sendEmptyMessage(0);
                Thread.sleep(300);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } finally {
            // Both flags are reset whether the loop ends normally or is interrupted.
            listView.scrolling = false;
            listView.scrollTaskRunning = false;
        }
    }
}
