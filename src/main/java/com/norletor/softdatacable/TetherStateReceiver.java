package com.norletor.softdatacable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norletor.apdatacable.WifiApHelper;
import com.norletor.ftpservice.FTPServerService;

import java.util.ArrayList;

/**
 * Watches wifi and tethering changes. While a hotspot is coming up it takes the hotspot's address
 * from the tethered interface; any change redraws the screen.
 */
class TetherStateReceiver extends BroadcastReceiver {
	final Softdatacable owner;

	TetherStateReceiver(Softdatacable softdatacable) {
		super();
		this.owner = softdatacable;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if ("android.net.conn.TETHER_STATE_CHANGED".equals(intent.getAction())
					&& owner.hotspotStarting) {
				ArrayList<String> active = intent.getStringArrayListExtra("activeArray");
				ArrayList<String> available = intent.getStringArrayListExtra("availableArray");
				// The active interface wins over the available one
				String ifaceName = "wlan0";
				if (active != null && active.size() > 0) {
					ifaceName = active.get(0);
				} else if (available != null && available.size() > 0) {
					ifaceName = available.get(0);
				}
				String ip = WifiApHelper.getIpAddress(ifaceName);
				if (ip != null) {
					FTPServerService.setHotspotIp(ip);
				}
			}
			owner.uiHandler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
