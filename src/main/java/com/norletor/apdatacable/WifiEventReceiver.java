/*
 * Broadcast receiver that drives Wi-Fi joining for the A2AjoinNetwork screen. New scan results go
 * to the owner, and its networks are configured when collectScanResults accepts them and the
 * owner's list is non-empty. Wi-Fi turning on starts a scan. A connection to an SSID containing
 * "-a2adp" either returns a known host with the same network id or starts a HostProbeThread. It
 * uses the owner's wifiManager, scanResults and hosts fields, so those must be set while it is
 * registered.
 */
package com.norletor.apdatacable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

class WifiEventReceiver extends BroadcastReceiver{
	A2AjoinNetwork owner;
	WifiEventReceiver(A2AjoinNetwork owner){
		this.owner = owner;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			List<ScanResult> scanResults = owner.wifiManager.getScanResults();
			if (scanResults != null) {
				boolean collect = owner.collectScanResults(scanResults);
				// collectScanResults runs first, so configureNetworks sees the owner's list as
				// updated by that call.
				if ((owner.scanResults.size() > 0) && collect) {
					owner.configureNetworks();
				}
			}
		} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			// Other states such as enabling or disabling are ignored; the scan started here
			// reports back through SCAN_RESULTS_AVAILABLE_ACTION above.
			if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 
					WifiManager.WIFI_STATE_DISABLED) == 
						WifiManager.WIFI_STATE_ENABLED) {
				owner.wifiManager.startScan();
			}
		} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        	boolean connected = 
        		((NetworkInfo)intent.
        				getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).isConnected();
        	if (connected){
        		//start probe
        		WifiInfo wifiInfo = owner.wifiManager.getConnectionInfo();
        		String ssid = wifiInfo.getSSID();
        		if (ssid != null){
        			// contains matches the marker anywhere in the SSID, including inside the
        			// quotes that getSSID adds on newer Android versions.
        			if (ssid.contains("-a2adp")){
        				boolean probe = true;
        				// The first host whose network id matches is returned directly and no new
        				// probe starts; hosts on other networks are skipped.
        				for (int i = 0;i<owner.hosts.size();i++){
        					if (wifiInfo.getNetworkId() ==
        						owner.hosts.get(i).getNetworkId()){
        						owner.returnHostResult(owner.hosts.get(i));
        						probe = false;
        						break;
        					}
        				}
        				if (probe){
        					new HostProbeThread(
        							owner.wifiManager,
        							owner,ssid,
        							wifiInfo.getNetworkId()).
        								start();
        				}
        			}
        		}
        	}
        }
	}
	
}
