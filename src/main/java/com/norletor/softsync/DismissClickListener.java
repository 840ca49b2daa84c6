/*
 * Dialog button handler that closes the dialog and does nothing else.
 */
package com.norletor.softsync;

import android.content.DialogInterface;

class DismissClickListener implements
        DialogInterface.OnClickListener {
    final AutoSyncNew activity;

    DismissClickListener(AutoSyncNew act) {
        super();
        activity = act;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
