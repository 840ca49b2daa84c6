/*
 * Reacts to tethering broadcasts for A2AinviteFriend. It picks an interface from the extras and
 * reads its address. The first time the hotspot this screen started has one, it cancels the invite
 * timeout and starts the HTTP file server on port 8080. It then shows the network name, password
 * and URL, or the failure.
 */
package com.norletor.apdatacable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norletor.softdatacable.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Starts the invite file server once the hotspot this screen started has an address.
 */
class TetherStateReceiver extends BroadcastReceiver{
	A2AinviteFriend owner;
	TetherStateReceiver(A2AinviteFriend owner){
		this.owner = owner;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		ArrayList<String> available = intent.getStringArrayListExtra("availableArray");
		ArrayList<String> active = intent.getStringArrayListExtra("activeArray");
		// Fallback when the broadcast lists no interface; an active one wins over an available
		// one, e.g. available [wlan0] and active [ap0] give ap0.
		String ifaceName = "wlan0";
		if (available != null && available.size() > 0)
			ifaceName = available.get(0);
		if (active != null && active.size() > 0)
			ifaceName = active.get(0);
		String ip = WifiApHelper.getIpAddress(ifaceName);
		// Acts once: after a server is made fileServer is non-null, so later broadcasts do
		// nothing; a null ip means no address yet.
		if (owner.hotspotStarted && owner.fileServer == null && ip != null) {
			// Cancelling here keeps InviteTimeoutTask from firing message 1 once the server is up.
			if (A2AinviteFriend.hostTimer != null) {
				A2AinviteFriend.hostTimer.cancel();
				A2AinviteFriend.hostTimer.purge();
				A2AinviteFriend.hostTimer = null;
			}
			owner.hostAddress = ip;
			try {
				owner.fileServer = new HttpFileServer(ip, 8080, owner.shareDir);
			} catch (IOException e) {
				e.printStackTrace();
				owner.ssidView.setText(R.string.inviteServiceFail);
				owner.ssidView.setTextColor(owner.getResources().getColor(R.color.red));
				owner.addressView.setText(R.string.inviteFailTips);
				// fileServer stays null, so a later broadcast with an address tries again.
				return;
			}
			owner.ssidView.setText(owner.ssid + "\n" + owner.getString(R.string.password) + " " + owner.ssidPassword);
			owner.addressView.setText("http://" + ip + ":8080");
			owner.addressView.setTextColor(owner.getResources().getColor(R.color.blue));
		}
	}
}
