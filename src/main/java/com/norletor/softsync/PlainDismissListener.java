package com.norletor.softsync;

import android.content.DialogInterface;

/**
 * DialogInterface.OnClickListener的具体实现类
 */
class PlainDismissListener implements DialogInterface.OnClickListener {
    final AutoSyncView owner;

    /**
     * 定义一个新的监听对象。
     *
     * @param aThis 主视图对象类
     */
    PlainDismissListener(AutoSyncView aThis) {
        this.owner = aThis;
    }
    /**
     * 监听对象处理，该函数对话框的点击事件。
     *
     * @param dialog 被引用的对话框
     * @param which  对话框中被点击对象
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
