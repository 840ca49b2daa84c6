/*
 * Dialog button listener whose click only dismisses the dialog, with no effect on the owning view.
 */
package com.norletor.softsync;

import android.content.DialogInterface;

class QuietDismissListener implements DialogInterface.OnClickListener {
    final AutoSyncView owner;

    /**
     * 创建一个新的实例对象。
     *
     * @param aThis 主视图类对象实例
     */
    QuietDismissListener(AutoSyncView aThis) {
        this.owner = aThis;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
