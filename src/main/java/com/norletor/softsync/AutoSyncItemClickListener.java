package com.norletor.softsync;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

/**
 * 新建同步任务选项的点击监听对象。
 */
class AutoSyncItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * 创建一个新的实例。
     *
     * @param aThis 主视图类的对象引用
     */
    AutoSyncItemClickListener(AutoSyncView aThis) {
        this.owner = aThis;
    }

    final AutoSyncView owner;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 to 2 match AutoSyncMenuClickListener; 3 opens the market page. Other
        // positions do nothing.
        switch (position) {
        case 0: {
            // Create a new synchronization task with the default sync mode.
            Intent intent = new Intent();
            intent.setClass(owner, AutoSyncNew.class);
            owner.startActivity(intent);
            break;
        }
        case 1: {
            // Create a new task for synchronization between local storage
            // and OneDrive.
            owner.startSkydriveLogin();
            break;
        }
        case 2: {
            // Create a new task for synchronization between local storage
            // and Baidu.
            if (owner.baiduSession.getAccessToken() == null) {
                    // Reached when no Baidu token is held; the user logs in first and the task
                    // screen is not opened here.
                    owner.startBaiduLogin();
            } else {
                Intent intent = new Intent();
                // syncMode 1 is the Baidu mode, as in the menu listener.
                intent.putExtra("syncMode", 1);
                intent.setClass(owner, AutoSyncNew.class);
                owner.startActivity(intent);
            }
            break;
        }
        case 3: {
            // Open the app's market page.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=com.norletor.softdatacable"));
                owner.startActivity(intent);
            } catch (Exception ignored) {
            }
            break;
        }
        }
    }
}
