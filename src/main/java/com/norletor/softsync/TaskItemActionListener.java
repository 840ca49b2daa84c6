/*
 * Carries out the action picked from a task's context dialog, for the task at a fixed position in
 * owner.tasks. which 0 shows the task's status, 1 opens AutoSyncNew to edit it, 2 asks for delete
 * confirmation, 3 shows its log and 4 opens the remote location in another app. Status and log
 * both use AutoSyncStatusView and are told apart by syncStatus_viewType 1 or 0. The position is
 * fixed when the listener is built, so owner.tasks must not change before the click, or another
 * task or an out-of-range index would be used.
 */
package com.norletor.softsync;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.norletor.softdatacable.R;

class TaskItemActionListener implements android.content.DialogInterface.OnClickListener {
    final AutoSyncView owner;

    /**
     * 创建一个新对象。
     *
     * @param aThis 主视图类的对象引用
     */
    TaskItemActionListener(AutoSyncView aThis, int position) {
        this.owner = aThis;
        this.position = position;
    }

    private final int position;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        // 查看指定同步项目的当前状态。
        case 0: {
            // A stored task result of 4 blocks the status view; only a toast is shown instead.
            if (owner.taskDb
                    .getTaskResult(owner.tasks
                            .get(position).getId()) == 4) {
                Toast.makeText(owner,
                        R.string.autoSyncLogIp,
                        Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent();
                intent.setClass(owner,
                        AutoSyncStatusView.class);
                intent.putExtra(
                        "syncStatus_taskName",
                        owner.tasks
                                .get(position)
                                .getTaskName());
                intent.putExtra(
                        "syncStatus_viewType",
                        1);
                intent.putExtra(
                        "syncStatus_taskId",
                        owner.tasks
                                .get(position)
                                .getId());
                owner.startActivity(intent);
            }
            break;
        }
            // 修改指定同步项目的参数设置
        case 1: {
            Intent intent = new Intent();
            intent.setClass(owner, AutoSyncNew.class);
            // syncModify 1 and syncModifyTaskId identify the task to edit, and syncMode passes the
            // task's own mode rather than a new one.
            intent.putExtra("syncModify", 1);
            intent.putExtra("syncMode", owner.tasks
                    .get(position).getMode());
            intent.putExtra("syncModifyTaskId", owner.tasks
                    .get(position).getId());
            owner.startActivity(intent);
            break;
        }
            // 删除已有同步项目。
        case 2: {
            // Deletion happens only after the confirmation dialog; the id and name are passed so
            // the dialog can name the task.
            owner.showDeleteTaskDialog(
                    owner.tasks.get(position)
                            .getId(),
                    owner.tasks.get(position)
                            .getTaskName());
            break;
        }
            // 查看指定同步项目的日志文件
        case 3: {
            Intent intent = new Intent();
            intent.setClass(owner, AutoSyncStatusView.class);
            intent.putExtra("syncStatus_taskId", owner.tasks
                    .get(position).getId());
            intent.putExtra("syncStatus_taskName",
                    owner.tasks.get(position)
                            .getTaskName());
            intent.putExtra("syncStatus_viewType", 0);
            owner.startActivity(intent);
            break;
        }
            // 使用相应应用程序直接浏览远程目录文件。
        case 4: {
            String targetUri = "";
            if (owner.tasks
                    .get(position).getMode() == 0) {
                // Construct the URI for FTP client
                targetUri = "ftp://"
                        + owner.tasks.get(position)
                        .getRemoteAddr() + ":";
                if (owner.tasks
                        .get(position).getRemotePort() == -1) {
                    targetUri = targetUri + "21";
                } else {
                    targetUri = targetUri
                            + owner.tasks
                            .get(position)
                            .getRemotePort();
                }
            } else {
                // Use the remote host itself as the URI for other sync modes
                targetUri = owner.tasks
                        .get(position).getRemoteAddr();
            }
            // If no installed app can handle the URI, startActivity throws and a not-supported
            // toast is shown instead.
            try {
                Intent i = new Intent("android.intent.action.VIEW",
                        Uri.parse(targetUri));
                owner.startActivity(i);
            } catch (Exception e) {
                Toast.makeText(owner,
                        R.string.functionNotSupport,
                        Toast.LENGTH_SHORT).show();
            }
            break;
        }

        }
    }

}
