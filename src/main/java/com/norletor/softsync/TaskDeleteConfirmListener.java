/*
 * Confirms deletion of one sync task from the main view. It dismisses the dialog, deletes the task
 * by id in owner.taskDb and, on success, replaces owner.tasks with a fresh list from the database
 * and refreshes the adapter. If the database returns no list, the tasks are cleared, the ad grid
 * is shown and set up, and the task view is hidden. A toast reports the outcome.
 */
package com.norletor.softsync;

import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norletor.softdatacable.R;

import java.util.List;

/**
 * 删除已有同步任务的监听类。
 */
class TaskDeleteConfirmListener implements DialogInterface.OnClickListener {

    /**
     * 创建一个新的实例对象。
     *
     * @param taskId 要删除的同步任务的编号
     */
    TaskDeleteConfirmListener(AutoSyncView aThis, int taskId) {
        this.owner = aThis;
        this.taskId = taskId;
    }

    final AutoSyncView owner;
    private final int taskId;

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        if (owner.taskDb
                .deleteTask(taskId)) {
            List<SyncTask> tasks = owner.taskDb.getTasks();
            // A null list from getTasks is taken as no tasks left, so the empty layout replaces
            // the task view.
            if (tasks != null) {
                owner.tasks.clear();
                owner.tasks.addAll(tasks);
                owner.adapter.notifyDataSetChanged();
            } else {
                owner.tasks.clear();
                owner.adapter.notifyDataSetChanged();
                GridView autoSyncMainAdGridView = (GridView) owner
                        .findViewById(R.id.autoSyncMainAdGrid);
                LinearLayout autoSyncMainView = (LinearLayout) owner
                        .findViewById(R.id.autoSyncMainView);
                // The grid is set up only on the change to visible, which keeps repeated deletes
                // from setting it up twice.
                if (autoSyncMainAdGridView.getVisibility() != View.VISIBLE) {
                    autoSyncMainAdGridView.setVisibility(View.VISIBLE);
                    owner.setupAdGrid(autoSyncMainAdGridView);
                }
                if (autoSyncMainView.getVisibility() != View.GONE) {
                    autoSyncMainView.setVisibility(View.GONE);
                }

            }
            Toast.makeText(owner, R.string.autoSyncDeleteSuccess,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(owner, R.string.autoSyncDeleteFailure,
                    Toast.LENGTH_SHORT).show();
        }
    }

}
