/*
 * Dialog button listener whose click only dismisses the dialog and leaves the owning view and its
 * state untouched.
 */
package com.norletor.softsync;

import android.content.DialogInterface;

/**
 * OnClickListener实现类，用于简单地关闭对话框。
 */
class DialogDismissListener implements DialogInterface.OnClickListener {

    /**
     * 创建一个新实例对象。
     *
     * @param aThis 主视图类
     */
    DialogDismissListener(AutoSyncView aThis) {
        this.owner = aThis;
    }
    final AutoSyncView owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
