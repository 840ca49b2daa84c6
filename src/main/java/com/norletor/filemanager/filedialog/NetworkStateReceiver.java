/*
 * Reacts to two system broadcasts for the file manager. A tether-state change that arrives while a
 * hotspot is starting picks the hotspot interface. It then configures and starts the A2A server
 * service once, stops a running FTP service and cancels the broadcast timer. A connectivity change
 * while that server runs turns mobile data off, unless the user chose to keep it.
 */
package com.norletor.filemanager.filedialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.common.util.DeviceUtils;
import com.norletor.apdatacable.A2AServerService;
import com.norletor.apdatacable.WifiApHelper;
import com.norletor.ftpservice.FTPServerService;
import com.norletor.softdatacable.R;

import java.util.ArrayList;

class NetworkStateReceiver extends BroadcastReceiver
{

	NetworkStateReceiver(FileManager filemanager) {
		super();
		this.filemanager = filemanager;
	}

	public void onReceive(Context context, Intent intent) {
		try {
			final String action = intent.getAction();
			if (action.equals("android.net.conn.TETHER_STATE_CHANGED")
					&& this.filemanager.hotspotStarting) {
				ArrayList<String> available = intent.getStringArrayListExtra(
						"availableArray");
				ArrayList<String> active = intent.getStringArrayListExtra(
						"activeArray");
				// Example: available [a] with active empty gives a; active [b] overrides it to b;
				// two empty lists keep wlan0.
				if (available == null && active == null)
					return;
				// The active interface wins over the available one
				String ifaceName = "wlan0";
				if (available != null && available.size() > 0)
					ifaceName = available.get(0);
				if (active != null && active.size() > 0)
					ifaceName = active.get(0);
				String hostip = WifiApHelper.getIpAddress(ifaceName);
				// serverStarted makes the setup run only once; if the interface has no IP yet,
				// nothing happens until a later broadcast.
				if (this.filemanager.serverStarted || hostip == null)
					return;
				// The service is configured through static setters before it is started, with a
				// fresh random SSID and password each time this setup runs.
				A2AServerService.setHostIp(hostip);
				A2AServerService.setInterfaceName(ifaceName);
				A2AServerService.setDeviceName(this.filemanager.deviceName);
				A2AServerService.setHotspotSsid(DeviceUtils.randomString(8, 1));
				A2AServerService.setHotspotPassword(DeviceUtils.randomString(8, 1));

				Context servicecontext = this.filemanager
						.getApplicationContext();
				// Only one of the two server services is left running.
				if (FTPServerService.isRunning())
					servicecontext.stopService(new Intent(servicecontext,
							FTPServerService.class));
				Intent server_intent = new Intent(servicecontext,
						A2AServerService.class);
				servicecontext.startService(server_intent);
				this.filemanager.serverStarted = true;
				if (!this.filemanager.hostReady)
					this.filemanager.prepareHost();
				if (FileManager.broadcastTimer != null) {
					FileManager.broadcastTimer.cancel();
					FileManager.broadcastTimer.purge();
					FileManager.broadcastTimer = null;
				}
				this.filemanager.showStatus(6, 1,
						this.filemanager.getResources().getString(
								R.string.waitingJoinTxt));
			} else {
				if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")
						&& this.filemanager.serverStarted && A2AServerService.isRunning()
						&& !this.filemanager.keepMobileData) {
					TelephonyManager mobile = (TelephonyManager) this.filemanager
							.getSystemService(Context.TELEPHONY_SERVICE);
					// Both the connected and the connecting state switch data off, with a toast
					// saying mobile data is not allowed.
					if (mobile.getDataState() == TelephonyManager.DATA_CONNECTED
							|| mobile.getDataState() == TelephonyManager.DATA_CONNECTING) {
						WifiApHelper.setDataEnabled(context, 2,
								Build.VERSION.SDK_INT);
						Toast.makeText(context,
								R.string.mobileDataNotAllowed,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			// Any failure in either path, such as a null action, is only logged.
			e.printStackTrace();
		}
	}

	final FileManager filemanager;
}
