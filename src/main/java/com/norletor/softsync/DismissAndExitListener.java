/*
 * Dialog button listener that dismisses the dialog and then finishes the owning AutoSyncView
 * activity, closing that screen.
 */
package com.norletor.softsync;

import android.content.DialogInterface;

/**
 * OnClickListener的具体实现。
 */
class DismissAndExitListener implements DialogInterface.OnClickListener {

    /**
     * 创建一个新的实例对象。
     *
     * @param aThis 主视图类对象引用
     */
    DismissAndExitListener(AutoSyncView aThis) {this.owner = aThis;}

    final AutoSyncView owner;
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The dialog is dismissed first so it is not left attached to an activity that is
        // finishing.
        owner.finish();
    }

}
