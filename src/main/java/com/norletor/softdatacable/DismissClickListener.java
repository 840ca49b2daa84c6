/*
 * A dialog button listener that closes the dialog it was clicked in, holding a reference to the
 * owner it was created with.
 */
package com.norletor.softdatacable;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final Softdatacable owner;

    DismissClickListener(Softdatacable softdatacable) {
        this.owner = softdatacable;
    }

    /**
     * Closes the dialog and does nothing else.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
