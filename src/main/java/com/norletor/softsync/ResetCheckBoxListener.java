/*
 * Dialog button handler that unchecks the setting a confirmation message was about, then closes
 * the dialog. The message resource picks the checkbox: the mobile-data confirmation clears the
 * mobile box, the delete confirmation clears the delete box, and any other message only dismisses
 * the dialog.
 */
package com.norletor.softsync;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.norletor.softdatacable.R;

class ResetCheckBoxListener implements
        DialogInterface.OnClickListener {
    final AutoSyncNew activity;
    private final int messageResId;

    ResetCheckBoxListener(AutoSyncNew act, int resId) {
        super();
        activity = act;
        messageResId = resId;
    }

    public void onClick(DialogInterface dialog, int which) {

        if (messageResId == R.string.syncCbConfirmMobile) {
            CheckBox checkBox = (CheckBox) activity.findViewById(R.id.syncMobileCheckBox);
            checkBox.setChecked(false);
        } else if (messageResId == R.string.syncCbConfirmDelete) {
            CheckBox checkBox = (CheckBox) activity.findViewById(R.id.syncDeleteCheckBox);
            checkBox.setChecked(false);
        }

        dialog.dismiss();
    }
}
