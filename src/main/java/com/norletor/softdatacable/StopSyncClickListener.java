package com.norletor.softdatacable;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.norletor.apdatacable.WifiApHelper;

/**
 * Yes button of the stop/quit dialog. It stops the FTP service, takes down a hotspot this screen
 * started and switches mobile data back on if the screen had turned it off. On quit it also stops
 * the A2A service and closes the screen.
 */
class StopSyncClickListener implements DialogInterface.OnClickListener {
	final Softdatacable owner;
	private final boolean quit;

	StopSyncClickListener(Softdatacable softdatacable, boolean quit) {
		this.owner = softdatacable;
		this.quit = quit;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.stopFtpService();
		if (owner.hotspotStarting) {
			WifiManager wifiManager = (WifiManager) owner.getSystemService(Context.WIFI_SERVICE);
			WifiApHelper.setWifiApEnabled(wifiManager, false);
			owner.hotspotStarting = false;
		}
		if (owner.mobileDataDisabled) {
			WifiApHelper.setDataEnabled(owner, 1, Build.VERSION.SDK_INT);
			owner.mobileDataDisabled = false;
		}
		if (quit) {
			owner.stopAdHocService();
			// finish() of a tab's activity also finishes the TabActivity that hosts it
			owner.finish();
		} else {
			owner.updateUi();
		}
	}
}
