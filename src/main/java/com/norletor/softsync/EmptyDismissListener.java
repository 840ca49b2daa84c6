/*
 * Dialog button listener whose click only dismisses the dialog; nothing on the owning view
 * changes.
 */
package com.norletor.softsync;

import android.content.DialogInterface;

class EmptyDismissListener implements DialogInterface.OnClickListener {
    final AutoSyncView owner;

    EmptyDismissListener(AutoSyncView aThis) {
        this.owner = aThis;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
