/*
 * Runs on a timer thread and posts a scroll message to the grid's handler every 450 ms until
 * scrolling is cleared.
 */
package com.norletor.filemanager.filedialog;

import java.util.TimerTask;

class GridScrollTask extends TimerTask {
    final DDGridView gridView;

    GridScrollTask(DDGridView view) {
        super();
        gridView = view;
    }

    @Override
    public void run() {
        try {
            // Tells other code that a scroll loop is already running.
            gridView.scrollTaskRunning = true;
            while (gridView.scrolling) {
                gridView.scrollHandler.sendEmptyMessage(0);
                Thread.sleep(450);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } finally {
            // Both flags are reset whether the loop ends normally or is interrupted.
            gridView.scrolling = false;
            gridView.scrollTaskRunning = false;
        }
    }
}
