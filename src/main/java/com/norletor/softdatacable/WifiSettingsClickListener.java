/*
 * Dialog button handler that opens the system Wi-Fi settings screen through the owning
 * Softdatacable activity and then dismisses the dialog holding the button.
 */
package com.norletor.softdatacable;

import android.content.DialogInterface;
import android.content.Intent;

class WifiSettingsClickListener implements DialogInterface.OnClickListener {
    final Softdatacable owner;

    WifiSettingsClickListener(Softdatacable softdatacable) {
        this.owner = softdatacable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        dialog.dismiss();
    }
}
