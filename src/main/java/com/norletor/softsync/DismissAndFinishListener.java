/*
 * Dialog button listener that closes the dialog and then finishes the owning AutoSyncView
 * activity, leaving that screen.
 */
package com.norletor.softsync;

import android.content.DialogInterface;

/**
 * OnClickListener的具体实现。
 */
class DismissAndFinishListener implements DialogInterface.OnClickListener {

    /**
     * 创建一个新的实例对象。
     *
     * @param aThis 主视图对象类引用
     */
    DismissAndFinishListener(AutoSyncView aThis) {this.owner = aThis;}
    final AutoSyncView owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The dialog is dismissed before finish so its window is not still showing while the host
        // activity finishes.
        owner.finish();
    }

}
