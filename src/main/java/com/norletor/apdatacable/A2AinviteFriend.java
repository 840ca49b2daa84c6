/*
 * Shares the softdatacable folder on external storage over HTTP, either through a hotspot this
 * activity brings up or on an address that is already known. onCreate registers tetherReceiver for
 * tether-state broadcasts and sends message 0 to inviteHandler after 300 ms. startSharing then
 * takes one of two paths. On the first it switches off the access point, Wi-Fi and possibly mobile
 * data, then starts a hotspot under a 15-second InviteTimeoutTask. On the second it starts
 * HttpFileServer on port 8080 and shows the URL. The flags mobileDataWasOn, wifiWasOn and
 * hotspotStarted record what was changed for onDestroy, which also stops the server and the timer.
 */
package com.norletor.apdatacable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.common.util.DeviceUtils;
import com.norletor.ftpservice.Defaults;
import com.norletor.ftpservice.Util;
import com.norletor.softdatacable.DialogBuilder;
import com.norletor.softdatacable.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Timer;

/**
 * Turns this device into a password-protected hotspot and serves the share folder over HTTP on port 8080.
 * onDestroy undoes only the radio changes this activity made.
 */
public class A2AinviteFriend extends Activity implements View.OnClickListener {

	/**
	 * Set only in disableOtherNetworks, when mobile data was connected or connecting and this
	 * activity turned it off; onDestroy reads it to bring data back.
	 */
	private boolean mobileDataWasOn;
	/**
	 * Set when Wi-Fi was enabled or enabling before the hotspot path switched it off; onDestroy
	 * re-enables Wi-Fi only when this is true.
	 */
	private boolean wifiWasOn;

	String ssid;
	String ssidPassword;
	String hostAddress;

	File shareDir;
	HttpFileServer fileServer;
	/**
	 * Comes from the launching intent's extra_ssid. When present and no server service runs,
	 * startSharing serves on this device's current Wi-Fi address instead of creating a hotspot.
	 */
	private String presetSsid;
	TextView ssidView;
	TextView addressView;
	/**
	 * Becomes true only after startHotspot reported success, so onDestroy switches off only a
	 * hotspot this activity started.
	 */
	boolean hotspotStarted = false;
	/**
	 * Static, so it is shared by every instance of this activity; onDestroy cancels, purges and
	 * clears it.
	 */
	static Timer hostTimer;
	private WifiManager wifiManager;
	
	public Handler inviteHandler = new InviteHandler(this);
	public BroadcastReceiver tetherReceiver = new TetherStateReceiver(this);
	
	/**
	 * Used below API 14 in place of the themed dialog. Any exception while building or showing it
	 * is printed and the dialog is skipped.
	 */
	private void showMessage(String message){
		try{
			DialogBuilder theDialog = new DialogBuilder(this);
			theDialog.setMessage("\n" + message + "\n");
			theDialog.setPositiveButton(R.string.yesTxt, new InviteYesListener(this));
			theDialog.setNegativeButton(R.string.cancelTxt, new InviteCancelListener(this));
			theDialog.create().show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private boolean startHotspot(WifiManager wifi){
		WifiConfiguration wifiConfig = new WifiConfiguration(); 
		// The hotspot takes a new WPA password each time, and the screen shows it under the SSID.
		wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		// Stored in ssidPassword as well as in the configuration, so the field and the hotspot key
		// match.
		ssidPassword = DeviceUtils.randomString(8, 1);
		wifiConfig.preSharedKey = ssidPassword;
		
		//use the ssid random generated when first launched
		SharedPreferences setting = getSharedPreferences("DMfileManager", 0);
		// The SSID is created once, saved under dp_ssid in the DMfileManager preferences and
		// reused on later runs, so the network name stays the same each time. commit writes it
		// before the hotspot is requested.
		ssid = setting.getString("dp_ssid",null);
		if(ssid == null){
			ssid = DeviceUtils.randomString(11,100);
			SharedPreferences.Editor editor = setting.edit();
			editor.putString("dp_ssid", ssid);
			editor.commit();
		}
		wifiConfig.SSID = ssid;
		// A false result makes startSharing show the failure texts and leave hotspotStarted false.
		return WifiApHelper.setWifiApEnabled(wifi, wifiConfig, true);
	}
	
	 private void disableOtherNetworks(WifiManager wifi) {
		 // Any running access point is switched off before the radios are checked.
		 WifiApHelper.setWifiApEnabled(wifi, false);
		 
		 SharedPreferences pref = getSharedPreferences(Defaults.getSettingsName(),
				 Defaults.getSettingsMode());
		 // Defaults to false, so mobile data is switched off unless the user chose to keep it.
		 boolean keepMobileDataConnected = pref.getBoolean(
				 "pref_keepMobileDataConnection", false);
		 
		if (!keepMobileDataConnected) {
			/* Check for mobile data */
			TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (mTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED
					|| mTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTING) {
				mobileDataWasOn = true;
				// onDestroy makes the matching call with 1, and only if data is still down at that
				// point.
				WifiApHelper.setDataEnabled(this, 2,
						Build.VERSION.SDK_INT);
			}
		}
		/* Check for wifi net */
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED
				|| wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
			// Station Wi-Fi goes off before the hotspot starts, and the flag lets onDestroy switch
			// it back on.
			wifiWasOn = true;
			wifi.setWifiEnabled(false);
		}
	}
	
	/**
	 * Picks the dialog by platform level: below API 14 the DialogBuilder version, otherwise an
	 * AlertDialog in the dialog theme. Both have yes and cancel buttons wired back to this
	 * activity.
	 */
	private void showDialog(String message){
		if (Build.VERSION.SDK_INT < 14) {
			showMessage(message);
		} else {
			try {
				final ContextThemeWrapper sherlock = new ContextThemeWrapper(this, R.style.Theme_Sherlock_Light_Dialog);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(sherlock);
				builder.setMessage("\n" + message + "\n");
		       	builder.setPositiveButton(R.string.yesTxt, new InviteYesDialogListener(this));
		       	builder.setNegativeButton(R.string.cancelTxt, new InviteCancelDialogListener(this));
				builder.show();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private InetAddress getHotspotIp(){
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipValue = wifiInfo.getIpAddress();
		// getIpAddress returns 0 when the device has no Wi-Fi address. Null then makes
		// startSharing throw and show the failure.
		if (ipValue == 0)
			return null;
		return Util.intToInet(ipValue);
	}

	private void copyApkToShareFolder(){

		String sharePoint = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/"
				+ "softdatacable" + "/";
		File apkFile = new File(sharePoint, "com.norletor.softdatacable.apk");

		try {
			PackageManager mPackageManager = getPackageManager();
			ApplicationInfo mApplicationInfo = mPackageManager
					.getApplicationInfo(this.getPackageName(), 0);
			long apkSize = new File(mApplicationInfo.sourceDir).length();
			// A copy starts when the file is missing or its length differs from the installed APK.
			// For example, a 0-byte leftover against a 3,000,000-byte APK is recopied, while an
			// equal length counts as already copied.
			if (!apkFile.exists() || apkFile.exists()
					&& apkFile.length() != apkSize) {
				// make a file copy
				new FileCopyThread(this,mApplicationInfo.sourceDir, sharePoint).start();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package cannot be found, the copy is skipped and sharing goes on.
			e.printStackTrace();
		}
	}

	/**
	 * Offers a text-only share of the app through the system chooser; it does not touch the
	 * hotspot or the server.
	 */
	private void shareApp(){
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareSubject));
		share.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareContent));
		startActivity(Intent.createChooser(share, getString(R.string.shareTitle)));
	}
	
	protected void startSharing() {
		String sd = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		shareDir = new File(sd + "/softdatacable/");
		// The mkdirs result is not checked; the server is created with this folder either way.
		if (!shareDir.exists())
			shareDir.mkdirs();
		copyApkToShareFolder();
		// && binds tighter than ||, so the hotspot path runs in two cases: when no server service
		// runs and no SSID was passed in, or whenever fileServer already exists. For example, a
		// running service with fileServer null goes to the else path and serves on the service's
		// address.
		if (!A2AServerService.isRunning() && presetSsid == null || fileServer != null) {

			/* if phone not support auto configuration */
			if (Build.VERSION.SDK_INT < 8) {
				// Below API 8 no hotspot is attempted and only the failure texts are shown.
				ssidView.setText(R.string.inviteServiceFail);
				ssidView.setTextColor(getResources().getColor(R.color.red));
				addressView.setText(R.string.inviteFailTips);
			} else {
				disableOtherNetworks(wifiManager);
				// The 15-second InviteTimeoutTask is scheduled before the hotspot request. A new
				// Timer replaces the static field each time this path runs.
				hostTimer = new Timer();
				hostTimer.schedule(new InviteTimeoutTask(this), 15000L);
				if (!startHotspot(wifiManager)) {
					ssidView.setText(R.string.inviteServiceFail);
					ssidView.setTextColor(getResources().getColor(R.color.red));
					addressView.setText(R.string.inviteFailTips);
				} else {
					hotspotStarted = true;
					ssidView.setText(R.string.inviteServiceWait);
					addressView.setText(R.string.inviteServiceTxt);
				}
			}
		} else {
			
			if (A2AServerService.isRunning()) {
				// With the service running, its SSID and address are shown and used, so this
				// screen serves on the same network.
				ssid = A2AServerService.getSsid();
				hostAddress = A2AServerService.getHostAddress();
			} else {
				ssid = presetSsid;
				// For a preset SSID, the device's own current Wi-Fi address is used.
				InetAddress hotspotIp = getHotspotIp();
				hostAddress = hotspotIp == null ? null : hotspotIp.getHostAddress();
			}

			try {
				// Without a Wi-Fi address there is nothing to serve on, and the failure is shown.
				if (hostAddress == null)
					throw new IOException("No Wi-Fi address");
				if (fileServer != null) {
					// An earlier server is stopped and dropped before a new one is created, so the
					// old one is not left running next to it.
					fileServer.stop();
					fileServer = null;
				}
				fileServer = new HttpFileServer(hostAddress, 8080, shareDir);
			} catch (IOException e1) {
				e1.printStackTrace();
				ssidView.setText(R.string.inviteServiceFail);
				ssidView.setTextColor(getResources().getColor(R.color.red));
				addressView.setText(R.string.inviteFailTips);
				return;
			}
			ssidView.setText(ssid);
			String httpUrl = "http://" + hostAddress + ":8080";
			addressView.setText(httpUrl);
			addressView.setTextColor(getResources().getColor(R.color.blue));
		}
	
	}
	
	@Override
	public void onClick(View v) {
		// findViewById returns the same button instance wired in onCreate, so reference equality
		// identifies it.
		if(v == findViewById(R.id.inviteGoogleBtn)){
			shareApp();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2ainvite);
		
		Intent intent = getIntent();
		// May be null; startSharing treats null as no preset network.
		presetSsid = intent.getStringExtra("extra_ssid");
		
		ssidView = (TextView)findViewById(R.id.invite_ssid);
		addressView = (TextView)findViewById(R.id.invite_address);
		
		/* add click listener */
		Button google  =  (Button)findViewById(R.id.inviteGoogleBtn);
		google.setOnClickListener(this);
		
		wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		
		/* register broadcast receiver to monitor the tethering status */
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.TETHER_STATE_CHANGED");
		// Registered here and unregistered in onDestroy. The filter matches the platform's tether
		// state broadcast by its action name.
		registerReceiver(tetherReceiver, intentFilter);
		
		// Message 0 reaches inviteHandler after 300 ms, once the views above are in place.
		inviteHandler.sendEmptyMessageDelayed(0, 300);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		/* shutdown the embedded server */
		if (fileServer != null) {
			// The server is stopped first, before any radio is changed back.
			fileServer.stop();
			fileServer = null;
		}
		
		if (hostTimer != null) {
			hostTimer.cancel();
			hostTimer.purge();
			hostTimer = null;
		}
		
		/* unregister tethering status broadcast */
		unregisterReceiver(tetherReceiver);
		
		if (hotspotStarted)
			WifiApHelper.setWifiApEnabled(wifiManager, false);

		// Data is turned back on only if this activity turned it off and it is not already
		// connected or connecting, so a connection made meanwhile is left alone.
		if (mobileDataWasOn) {
			TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (mTelephonyManager.getDataState() != TelephonyManager.DATA_CONNECTED
					&& mTelephonyManager.getDataState() != TelephonyManager.DATA_CONNECTING) {
				WifiApHelper.setDataEnabled(this, 1,
						Build.VERSION.SDK_INT);
			}
		}

		/* re-enable wifi network */
		if (wifiWasOn && wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED
				&& wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
			wifiManager.setWifiEnabled(true);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While a server exists, Back asks for confirmation. Returning true consumes the key,
			// so the activity stays open until a dialog button acts.
			if (fileServer != null){
				showDialog(getResources().getString(R.string.shareQuit));
				return true;
			}
			// without a running server, fall through to the default handling
		default:
			return super.onKeyDown(keyCode, event);
		}	
	}
}
