/*
 * Dialog button handler that starts HelpActivity, using the owning Softdatacable activity as the
 * context for the intent and for launching it.
 */
package com.norletor.softdatacable;

import android.content.DialogInterface;
import android.content.Intent;

class HelpClickListener implements DialogInterface.OnClickListener {
    final Softdatacable owner;

    HelpClickListener(Softdatacable softdatacable) {
        this.owner = softdatacable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setClass(this.owner, HelpActivity.class);
        this.owner.startActivity(intent);
    }
}
