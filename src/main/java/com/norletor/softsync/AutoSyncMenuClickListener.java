package com.norletor.softsync;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * 对列表添加新同步项目对话框操作执行监听类
 */
class AutoSyncMenuClickListener implements DialogInterface.OnClickListener {

    /**
     * 创建一个新的实例对象。.
     *
     * @param aThis 主视图对象类
     */
    AutoSyncMenuClickListener(AutoSyncView aThis) {
        this.owner = aThis;
    }
    final AutoSyncView owner;
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the chosen item: 0 default mode, 1 OneDrive, 2 Baidu. Any other value only
        // closes the dialog.
        switch (which) {
        case 0:
            // Create a new synchronization task with the default sync mode.
            Intent intent = new Intent();
            intent.setClass(owner, AutoSyncNew.class);
            owner.startActivity(intent);
            break;
        case 1:
            // Create a new task for synchronization between local storage
            // and OneDrive.
            owner.startSkydriveLogin();
            break;
        case 2:
            // Create a new task for synchronization between local storage
            // and Baidu.
            if (owner.baiduSession.getAccessToken() == null) {
                    // Reached when no Baidu access token is held; the user logs in first instead
                    // of opening the task screen.
                    owner.startBaiduLogin();
            } else {
                intent = new Intent();
                // syncMode 1 is the value used for Baidu tasks here.
                intent.putExtra("syncMode", 1);
                intent.setClass(owner, AutoSyncNew.class);
                owner.startActivity(intent);
            }
            break;
        }
        // The dialog is dismissed after the action in every case.
        dialog.dismiss();
    }

}
