/*
 * Main screen that starts and stops file sharing over an FTP service, and brings up a Wi-Fi
 * hotspot when the device has no connected Wi-Fi. Button clicks go through onClick, which either
 * starts sharing or asks for confirmation before stopping. Starting sharing starts the service and
 * may show a hotspot dialog whose listener calls back into startHotspot. Every click ends with
 * updateUi, which reads the Wi-Fi state, the FTP service state and the hotspotStarting flag to
 * choose the address text, the tips and the button label. That button label is the state onClick
 * reads on the next click. The UI handler, the preference listener and the Wi-Fi/tether receiver
 * are each registered and unregistered in paired lifecycle callbacks.
 */
package com.norletor.softdatacable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.util.DeviceUtils;
import com.norletor.apdatacable.A2AServerService;
import com.norletor.apdatacable.ApDataCableGuide;
import com.norletor.apdatacable.WifiApHelper;
import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.ftpservice.Defaults;
import com.norletor.ftpservice.FTPServerService;
import com.norletor.ftpservice.MyLog;
import com.norletor.ftpservice.UiUpdater;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

public class Softdatacable extends Activity implements View.OnClickListener {

	protected MyLog logger = new MyLog(getClass().getName());
	/**
	 * Private codes for wifiState; they are compared only within this class and are unrelated to
	 * WifiManager's own state values.
	 */
	private static int STATE_ENABLED = 0;
	private static int STATE_DISABLED = 1;
	private static int STATE_UNKNOWN = 2;
	/**
	 * Starts as STATE_DISABLED and changes only in updateUi; startSharing reads it, so it reflects
	 * the last UI refresh rather than the live Wi-Fi state.
	 */
	private int wifiState = STATE_DISABLED;

	//HOTSPOT related data
	private TextView storageInfoTxt;
	TextView ftpAddressTxt;
	TextView tipsTxt;
	/**
	 * Filled by createWifiConfiguration and passed to the hotspot guide when the details link in
	 * the tips text is clicked.
	 */
	String ssid = null;
	String ssidPassword = null;
	/**
	 * When false, startHotspot turns mobile data off before enabling the hotspot.
	 */
	boolean keepMobileData = false;
	/**
	 * Set just before the hotspot is requested and cleared if that request fails; updateUi uses it
	 * to show the waiting text and the hotspot address.
	 */
	boolean hotspotStarting = false;
	/**
	 * Records that startHotspot switched mobile data off.
	 */
	boolean mobileDataDisabled = false;
	boolean mobileDataPaused = false;

	//handles UI updates from inside the FTP service
	public Handler uiHandler = new MessageHandler(this);

	//When WiFi AP state changed, make sure UI changed.
	BroadcastReceiver wifiStateReceiver = new TetherStateReceiver(this);

	/**
	 * This listener monitors changes of the settings
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new PrefsChangeListener(this);

	/*
	 * Apply theme to view components.
	 * */
	private void applyTheme(int theme) {
		//apply theme
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.sdcMainView);
		// applyTheme needs ftpAddressTxt, tipsTxt and storageInfoTxt to be assigned already, so
		// onCreate calls it only after looking them up.
		ScrollView scrollLayout = (ScrollView) findViewById(R.id.sdcScrollMainView);
		LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.sdcBottomAbLayout);
		TextView progressFileNameTxt = (TextView) findViewById(R.id.syncpc_progress_filename);
		// The dark theme puts its background on the main layout. The light theme and the default
		// case put it on the scroll view and clear the main layout's background. The legacy theme
		// uses its own drawable on the main layout.
		switch (theme) {
		case R.style.Theme_Sherlock://dark theme
			ftpAddressTxt.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_dark));
			tipsTxt.setTextColor(getResources().getColor(R.color.abs__bright_foreground_holo_dark));
			storageInfoTxt.setTextColor(getResources().getColor(R.color.abs__bright_foreground_holo_dark));
			progressFileNameTxt.setTextColor(getResources()
					.getColor(R.color.abs__bright_foreground_holo_dark));

			mainLayout.setBackgroundResource(R.drawable.screen_background_selector_dark);
			scrollLayout.setBackgroundResource(0);
			bottomLayout.setBackgroundResource(R.drawable.abs__ab_bottom_solid_dark_holo);
			break;
		case R.style.Theme_Sherlock_Light_DarkActionBar://Light theme
			ftpAddressTxt.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_light));
			tipsTxt.setTextColor(getResources().getColor(R.color.abs__bright_foreground_holo_light));
			storageInfoTxt.setTextColor(getResources().getColor(R.color.abs__bright_foreground_holo_light));
			progressFileNameTxt.setTextColor(getResources()
					.getColor(R.color.abs__bright_foreground_holo_light));

			scrollLayout.setBackgroundResource(R.drawable.screen_background_selector_light);
			mainLayout.setBackgroundResource(0);
			bottomLayout.setBackgroundResource(R.drawable.abs__ab_bottom_solid_inverse_holo);
			break;
		case R.style.Theme_SDCLegacy://legacy theme
			ftpAddressTxt.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_light));
			tipsTxt.setTextColor(getResources().getColor(R.color.abs__bright_foreground_holo_light));
			storageInfoTxt.setTextColor(getResources().getColor(R.color.abs__bright_foreground_holo_light));
			progressFileNameTxt.setTextColor(getResources()
					.getColor(R.color.abs__bright_foreground_holo_light));

			mainLayout.setBackgroundResource(R.drawable.bgall);
			scrollLayout.setBackgroundResource(0);
			bottomLayout.setBackgroundResource(R.drawable.abs__ab_bottom_solid_inverse_holo);
			break;
		default:
			ftpAddressTxt.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_light));
			tipsTxt.setTextColor(getResources().getColor(R.color.abs__bright_foreground_holo_light));
			storageInfoTxt.setTextColor(getResources().getColor(R.color.abs__bright_foreground_holo_light));
			progressFileNameTxt.setTextColor(getResources()
					.getColor(R.color.abs__bright_foreground_holo_light));

			scrollLayout.setBackgroundResource(R.drawable.screen_background_selector_light);
			mainLayout.setBackgroundResource(0);
			bottomLayout.setBackgroundResource(R.drawable.abs__ab_bottom_solid_inverse_holo);
		}
	}

	/**
	 * Shows a confirmation dialog for quitting or stopping the service
	 */
	private void showConfirmDialog(final boolean quit) {
		// Below Android 4.0 the legacy builder is used.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			showLegacyConfirmDialog(quit);
		} else {//4.0+ using theme of Theme_Sherlock_Light_Dialog
			// Builds an AlertDialog through a themed context so the dialog uses the light Sherlock
			// dialog style; any exception while building or showing it is dropped, so nothing is
			// shown.
			try {
				ContextThemeWrapper ctw = new ContextThemeWrapper(this,
						R.style.Theme_Sherlock_Light_Dialog);
				AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
				builder.setIcon(getResources().getDrawable(R.drawable.ic_dialog_alert_holo_light));
				if (quit) {
					builder.setTitle(R.string.quitTxt);
					builder.setMessage(R.string.really_quitTxt);
				} else {
					builder.setTitle(R.string.stopServiceTitle);
					builder.setMessage(R.string.stopServiceContent);
				}
				// The quit flag goes to the positive-button listener, so the same dialog serves
				// both quitting and stopping the service.
				builder.setPositiveButton(R.string.yesTxt, new StopSyncClickListener(this, quit));
				builder.setNegativeButton(R.string.cancelTxt, new DismissClickListener(this));
				builder.show();
			} catch (Exception e) {
				//failures to open the dialog are ignored
			}
		}
	}

	/**
	 * Shows a confirmation dialog for quitting or stopping the service
	 */
	private void showLegacyConfirmDialog(final boolean quit) {
		// Same title, message and button listeners as the newer dialog, built through
		// DialogBuilder for releases below 4.0; errors are dropped likewise.
		try {
			DialogBuilder builder = new DialogBuilder(this);
			if (quit) {
				builder.setTitle(R.string.quitTxt);
				builder.setMessage(R.string.really_quitTxt);
			} else {
				builder.setTitle(R.string.stopServiceTitle);
				builder.setMessage(R.string.stopServiceContent);
			}
			builder.setPositiveButton(R.string.yesTxt, new StopSyncClickListener(this, quit));
			builder.setNegativeButton(R.string.cancelTxt, new DismissClickListener(this));
			builder.create().show();
		} catch (Exception e) {
			//failures to open the dialog are ignored
		}
	}

	/**
	 * Get storage info(sdcard and emmc root info)
	 * 
	 */
	private void updateStorageInfo() {
		// Sums total and free bytes across every storage root, and shows an empty text when there
		// are no roots or no root could be measured.
		ArrayList<String> myRoots = DeviceUtils.getStorageRootNames();
		if (myRoots.size() > 0) {
			long total = 0;
			long available = 0;
			// A root whose StatFs call throws is skipped, so the totals cover only the roots that
			// could be read.
			for (int i = 0; i < myRoots.size(); i++) {
				try {
					File tmpFile = new File(myRoots.get(i));
					StatFs statFS = new StatFs(tmpFile.getAbsolutePath());
					// Both factors are cast to long before multiplying. For example, 1,000,000
					// blocks of 4096 bytes is 4,096,000,000, which would overflow int's maximum of
					// 2,147,483,647.
					total += (long) statFS.getBlockCount() * (long) statFS.getBlockSize();
					available += (long) statFS.getAvailableBlocks()
							* (long) statFS.getBlockSize();
				} catch (Exception e) {
					continue;
				}
			}
			// A total of zero means every root failed or reported no blocks, so the line is
			// cleared rather than showing zero sizes.
			if (total > 0) {
				String sdInfo = getResources().getString(R.string.sdTotal)
						+ " " + FileUtils.formatSize(total);
				sdInfo += "    " + getResources().getString(R.string.sdAvlb) + " "
						+ FileUtils.formatSize(available);
				storageInfoTxt.setText(sdInfo);
			} else {
				storageInfoTxt.setText("");
			}
		} else {
			storageInfoTxt.setText("");
		}
	}

	/* Set UI button color&text */
	private void setButtonState(boolean toStart) {
		// The label set here is what onClick compares against btn_start_txt to choose between
		// starting sharing and asking to stop, so the label also serves as the start/stop state.
		TextView btnText = (TextView) findViewById(R.id.syncPcBtnTxt);
		ImageView imgBtn = (ImageView) findViewById(R.id.syncPcBtnImg);
		ImageView wifiImg = (ImageView) findViewById(R.id.wifi_icon_img);
		if (toStart) {
			//start button
			btnText.setText(R.string.btn_start_txt);
			imgBtn.setImageResource(R.drawable.start_service);
			//default wifi icon
			wifiImg.setImageResource(R.drawable.wifi_android);
		} else {
			//stop button
			btnText.setText(R.string.btn_stop_txt);
			imgBtn.setImageResource(R.drawable.stop_service);
			//FTP service started, show the connected wifi icon
			wifiImg.setImageResource(R.drawable.wifi_android_connected);
		}
	}

	/**
	 * Start sharing, start hotspot and FTP service according to wifi state.
	 */
	private void startSharing() {
		//Firstly, check whethe A2A service is running or not.
		if (A2AServerService.isRunning()) {
			// Sharing is refused while A2AServerService is running, and in that case neither the
			// hotspot nor the FTP service is touched.
			Toast.makeText(Softdatacable.this, R.string.dpServiceRunning, Toast.LENGTH_SHORT).show();
			return;
		} else {
			// Counts as connected only when the last refreshed wifiState is not disabled and the
			// Wi-Fi network also reports itself connected.
			boolean mWifiConnected = false;
			if (wifiState != STATE_DISABLED && ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
				mWifiConnected = true;
			}
			// Without a connected Wi-Fi, the user is offered a way to get a network: Wi-Fi
			// settings or help on SDK below 8, and the hotspot dialog otherwise.
			if (this.wifiState == STATE_DISABLED || !mWifiConnected) {
				if (android.os.Build.VERSION.SDK_INT < 8) {
					try {
						DialogBuilder builder = new DialogBuilder(Softdatacable.this);
						builder.setTitle(getResources().getString(R.string.wifiDiagTitle));
						builder.setMessage(getResources().getString(R.string.wifiDiagMsg));
						builder.setPositiveButton(getResources().getString(R.string.wifiSettingTxt),
								new WifiSettingsClickListener(Softdatacable.this));
						builder.setNegativeButton(R.string.pref_helpFaqTitle,
								new HelpClickListener(Softdatacable.this));
						builder.create().show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {//2.2+ using wifi AP
					//If wifi disabled or not-connected, turn on hotspot
					showHotspotDialog(mWifiConnected);
				}
			}
			//Then, start FTP service
			ftpAddressTxt.setText(R.string.waitTxt);
			// The dialogs above return at once, so the FTP service is started whatever the user
			// later picks in them.
			startFtpService();
		}
	}

	/**
	 * Create dialog to enablehotspot
	 */
	private void showHotspotDialog(final boolean wifiConnected) {
		// The positive button leads to startHotspot through EnableHotspotListener, and the
		// negative button opens Wi-Fi settings; a failure to build the dialog is only printed.
		try {
			//using theme of Theme_Sherlock_Light_Dialog
			ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.Theme_Sherlock_Light_Dialog);
			AlertDialog.Builder dialog = new AlertDialog.Builder(ctw);
			dialog.setTitle(getResources().getString(R.string.enableHotspotTitle));
			dialog.setMessage(getResources().getString(R.string.enableHotspotContent));
			dialog.setPositiveButton(getResources().getString(R.string.enableHotspotPos),
					new EnableHotspotListener(this, wifiConnected));
			dialog.setNegativeButton(R.string.enableHotspotNeg, new OpenWifiSettingsListener(this));
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructs the configuration for the wifi hotspot
	 */
	final WifiConfiguration createWifiConfiguration() {

		// Settings are re-read on each call, so SSID, password and the mobile-data policy follow
		// the latest stored preferences.
		WifiConfiguration wifiConfiguration = new WifiConfiguration();
		SharedPreferences settings = this.getSharedPreferences(Defaults.getSettingsName(),
				Defaults.getSettingsMode());
		SharedPreferences.Editor editor = settings.edit();
		// Refreshes keepMobileData as a side effect.
		keepMobileData = settings.getBoolean("pref_keepMobileDataConnection", false);
		ssid = settings.getString("ssid", null);
		ssidPassword = settings.getString("ssid_pwd", null);
		// A missing or empty SSID is replaced by a random 5-character one and committed, so later
		// hotspot starts reuse the same name until the preference is cleared again.
		if (ssid == null || ssid.length() == 0) {//None stored or cleared, auto-define a SSID 
			ssid = DeviceUtils.randomString(5, 0);
			editor.putString("ssid", ssid);
			editor.commit();
		}
		if (ssidPassword == null || ssidPassword.length() == 0) {//None stored or cleared, auto-define a password 
			ssidPassword = DeviceUtils.randomString(8, 1);
			editor.putString("ssid_pwd", ssidPassword);
			editor.commit();
		}
		// The ssid and ssidPassword fields are updated too, which the hotspot guide link relies
		// on.
		wifiConfiguration.SSID = ssid;
		wifiConfiguration.preSharedKey = ssidPassword;

		// Sets up WPA/WPA2 pre-shared-key security and allows both CCMP and TKIP for the pairwise
		// and group ciphers.
		wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		// The pref_forceDhcp setting, false by default, goes to DeviceUtils.configureHotspot along
		// with the configuration.
		DeviceUtils.configureHotspot(wifiConfiguration,
				settings.getBoolean("pref_forceDhcp", false));

		return wifiConfiguration;
	}

	/**
	 * Starts the wifi hotspot
	 * 
	 */
	final void startHotspot(boolean wifiConnected) {
		// Order matters here: mobile data is handled first, then client Wi-Fi, then the
		// configuration is built, and only then is the hotspot requested.
		ftpAddressTxt.setText(R.string.tryWifiHotspot);
		// keepMobileData is checked before createWifiConfiguration refreshes it below, so this
		// check uses the value the field already holds.
		if (!this.keepMobileData) {
			TelephonyManager telephonyManager = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Mobile data is switched off only if it is connected or connecting, and
			// mobileDataDisabled records that this happened.
			if (telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED
					|| telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTING) {
				// Mobile data is on or connecting -> turn off
				this.mobileDataDisabled = true;
				WifiApHelper.setDataEnabled(this, 2, Build.VERSION.SDK_INT);
			}
		}
		// Client Wi-Fi is switched off unless the caller reports it connected.
		WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		// turn off wifi unless it is connected
		if (!wifiConnected) {
			wifiManager.setWifiEnabled(false);
		}
		//create WifiConfiguration used by Hotspot creation
		WifiConfiguration wifiConfig = this.createWifiConfiguration();
		// and start Hotspot
		this.hotspotStarting = true;
		// hotspotStarting is set before this call so that a UI refresh during startup shows the
		// waiting text instead of the no-address text. On failure it is reset and message code 40
		// is sent to uiHandler at once.
		if (!WifiApHelper.setWifiApEnabled(wifiManager, wifiConfig, true)) {
			// hotspot couldn't be created
			this.hotspotStarting = false;
			uiHandler.sendEmptyMessage(40);
		}
	}

	/* Stop FTP service */
	final void stopFtpService() {
		// Stop the server
		Context appCtx = getApplicationContext();
		// Uses the application context, which matches how startFtpService starts the service.
		appCtx.stopService(new Intent(appCtx, FTPServerService.class));
	}

	/* Start FTP service */
	private void startFtpService() {
		// Does nothing if the service is already running.
		Context appCtx = getApplicationContext();
		Intent serverService = new Intent(appCtx, FTPServerService.class);
		// The storage check only shows a warning; the service is started even when external
		// storage is not mounted.
		if (!FTPServerService.isRunning()) {
			// check if SD card is mounted
			this.checkStorageState();
			appCtx.startService(serverService);
		}
	}

	/**
	 * Displays a warning if SD card is not mounted
	 */

	private void checkStorageState() {
		// Any state other than MEDIA_MOUNTED, such as read-only or removed, triggers the centred
		// toast and a log entry.
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			logger.i("Warning due to storage state " + state);
			Toast toast = Toast.makeText(this, R.string.storage_warning, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Stops A2AServerService and disables hotspot
	 */
	protected void stopAdHocService() {
		// Stops A2AServerService and then requests the hotspot off through WifiApHelper.
		Context appCtx = getApplicationContext();
		appCtx.stopService(new Intent(appCtx, A2AServerService.class));
		// and disable the HotSpot
		WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiApHelper.setWifiApEnabled(wifiManager, false);
	}

	/**
	 * Update the display with information about files being sent & received
	 */
	protected void updateProgress(boolean isSending, Bundle data) {
		// Reads the push_* keys from the bundle; any exception, for example from a missing view,
		// is printed and the display is left as it was.
		try {
			//update FTPServer push&pull info
			String filename = data.getString("push_filename");//filename
			long progress = data.getLong("push_progress");//progress data
			long maxLength = data.getLong("push_maxLength");//length of file
			boolean completed = data.getBoolean("push_complete");//completed or not
			String errorMessage = data.getString("push_error");
			String speed = data.getString("push_speed");//speed info

			LinearLayout progressLayout = (LinearLayout) findViewById(R.id.syncpc_progress_layout);
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.syncpc_progress_bar);
			// The progress row is hidden when the transfer is complete or the byte count has
			// reached the length, but only when no error is set; with an error it stays visible to
			// show the message.
			if ((completed || progress == maxLength) && errorMessage == null) {//transfering completed
				progressLayout.setVisibility(View.INVISIBLE);
			} else {//transfering now
				if (progressLayout.getVisibility() == View.INVISIBLE) {
					progressLayout.setVisibility(View.VISIBLE);
				}

				// Sending uses a determinate bar with a maximum of 100, while receiving uses an
				// indeterminate bar because only the received size is shown.
				if (isSending) {
					if (progressBar.isIndeterminate()) {
						progressBar.setIndeterminate(false);
						progressBar.setMax(100);
					}
				} else {
					if (!progressBar.isIndeterminate()) {
						progressBar.setIndeterminate(true);
					}
				}

				//get all progress display Views
				TextView filenameTxt = (TextView) findViewById(R.id.syncpc_progress_filename);
				TextView percentTxt = (TextView) findViewById(R.id.syncpc_progress_percentTxt);
				TextView speedTxt = (TextView) findViewById(R.id.syncpc_progress_speedTxt);
				if (isSending) {
					filenameTxt.setText(getResources().getString(R.string.sendingTxt) + ": ("
							+ FileUtils.formatSize(maxLength) + ") " + filename);
				} else {
					filenameTxt.setText(getResources().getString(R.string.receivingTxt) + ": " + filename);
				}
				int progressRate;
				// The division is done in long arithmetic before the cast. For example, progress
				// 50 of maxLength 200 gives 5000 / 200 = 25, shown as 25%. A non-positive length
				// shows 100.
				if (maxLength > 0) {
					progressRate = (int) (progress * 100 / maxLength * 1.0);
				} else {
					progressRate = 100;
				}

				if (isSending) {
					progressBar.setProgress(progressRate);
					percentTxt.setText(progressRate + "%");
				} else {
					percentTxt.setText(FileUtils.formatSize(maxLength));
				}
				speedTxt.setText(speed);

				// An error replaces the speed text and stops the indeterminate animation.
				if (errorMessage != null) {
					speedTxt.setText(errorMessage);
					progressBar.setIndeterminate(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the UI according to the wifi and server state
	 */
	public void updateUi() {
		// WifiManager states other than enabled or disabled, such as enabling or disabling, map to
		// STATE_UNKNOWN.
		WifiManager wifis = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		switch (wifis.getWifiState()) {
		case WifiManager.WIFI_STATE_DISABLED:
			this.wifiState = STATE_DISABLED;
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			this.wifiState = STATE_ENABLED;
			break;
		default:
			this.wifiState = STATE_UNKNOWN;
			break;
		}
		this.logger.l(Log.DEBUG, "Updating UI", true);
		// With the server running, the text and button depend on which address is available.
		if (FTPServerService.isRunning()) {
			logger.l(Log.DEBUG, "updateUi: server is running", true);
			// check if we are in wifi or hotspot mode
			if ((this.wifiState == STATE_ENABLED && ((ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).isConnected())) {
				// ok, we are really in wifi mode!
				FTPServerService.setHotspotIp(null);
			}
			InetAddress addr = FTPServerService.getWifiIp(); // wifi addr
			// Neither address is available, so either the hotspot is still coming up or there is
			// no network.
			if (addr == null && FTPServerService.getHotspotIp() == null) {
				// hmmm, this really shouldn't happen
				logger.l(Log.VERBOSE, "Null address from getServerAddress()", true);
				// While the hotspot is starting, message code 40 is posted to uiHandler after
				// 45000 ms, which is 45 seconds; startHotspot sends the same code at once when the
				// hotspot request fails.
				if (this.hotspotStarting) {//Had just started hotspot
					// then tell the user what's happening
					this.ftpAddressTxt.setText(R.string.waitHotspot);
					tipsTxt.setText(R.string.waitHotspotTips);
					uiHandler.sendEmptyMessageDelayed(40, 45000);//45 seconds
				} else {
					//assume wifi is disabled
					this.ftpAddressTxt.setText(R.string.noUrl);
					tipsTxt.setText(R.string.tips_error);
					// Without a pending hotspot, the button returns to Start even though the
					// service is running, so the next click starts sharing again.
					setButtonState(true);//init to stoped state
				}
				// The tips are not clickable in either no-address case.
				this.tipsTxt.setEnabled(false);
				this.tipsTxt.setOnClickListener(null);
			} else {
				// The tips are cleared first because the hotspot branch appends to them.
				this.tipsTxt.setText("");
				if (addr != null) { // wifi enabled
					// connected to a wifi, so show normal message with ip adress
					String url = "ftp://" + addr.getHostAddress() + ":"
							+ FTPServerService.getPort() + "/";
					this.ftpAddressTxt.setText(url);
					tipsTxt.setText(R.string.tips_ready);
				} else if (hotspotStarting) {
					// The hotspot case adds an underlined, coloured details link and makes tipsTxt
					// clickable, which leads onClick to the hotspot guide.
					String url = "ftp://" + FTPServerService.getHotspotIp() + ":"
							+ FTPServerService.getPort() + "/";
					this.ftpAddressTxt.setText(url);
					tipsTxt.append(getResources().getString(R.string.tips_hotspot_ready));
					tipsTxt.append(" ");
					//clickable details link
					String string = getResources().getString(R.string.detailsTxt);
					SpannableString content = new SpannableString(string);
					content.setSpan(
							new ForegroundColorSpan(getResources().getColor(R.color.btnSelected)), 0,
							string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					content.setSpan(new UnderlineSpan(), 0, string.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tipsTxt.append(content);
					tipsTxt.setEnabled(true);
					tipsTxt.setOnClickListener(this);
				}
				// Any available address means the service is serving, so the button becomes Stop.
				setButtonState(false);
			}
		} else {//FTP server stopped status
			// Stopped state: welcome tips, a non-clickable tips view, no address and a Start
			// button.
			tipsTxt.setText(R.string.tips_welcome);
			tipsTxt.setEnabled(false);
			tipsTxt.setOnClickListener(null);
			this.logger.l(Log.DEBUG, "updateUi: server is not running", true);
			this.ftpAddressTxt.setText("");//clear ftpAddress URL
			setButtonState(true);//init to stoped state
		}

		// Storage figures are refreshed on every UI update, whichever branch ran.
		updateStorageInfo();
	}

	/**
	 * Each view is matched by comparing it with the result of findViewById, and every click ends
	 * with a full updateUi.
	 */
	@Override
	public void onClick(View view) {
		// do the actions
		if (view == findViewById(R.id.startSyncPcBtn)) {
			// disable the details link
			tipsTxt.setOnClickListener(null);
			tipsTxt.setEnabled(false);
			// The label decides the action: the start label starts sharing, and any other label
			// asks for confirmation to stop.
			TextView btnText = (TextView) findViewById(R.id.syncPcBtnTxt);
			if (btnText.getText().equals(getResources().getString(R.string.btn_start_txt))) {
				//start sharing
				startSharing();
			} else {
				//ask before stopping the service
				showConfirmDialog(false);
			}
		} else if (view == findViewById(R.id.action_settingsBtn)) {
			//Directly into settings activity
			try {
				// A failure to open the settings screen is reported with an internalError toast.
				Intent intent = new Intent();
				intent.setClass(Softdatacable.this, SettingsPreference.class);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(Softdatacable.this, R.string.internalError, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		} else if (view == findViewById(R.id.action_helpBtn)) {
			Intent intent = new Intent();
			intent.setClass(Softdatacable.this, HelpActivity.class);
			startActivity(intent);
		} else if (view == tipsTxt) {//Go into ApDataCableGuide
			// ssid and ssidPassword are set by createWifiConfiguration, which startHotspot runs
			// before setting hotspotStarting, and updateUi requires that flag before making this
			// link clickable.
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ApDataCableGuide.class);
			intent.putExtra("adc_guide_ssid", ssid);
			intent.putExtra("adc_guide_password", ssidPassword);
			startActivity(intent);
		}
		updateUi();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.softdatacable);

		// The theme preference defaults to an empty string, which DeviceUtils.getThemeResource
		// turns into a resource id; applyTheme's default case handles ids it does not list.
		SharedPreferences settings = this.getSharedPreferences(Defaults.getSettingsName(),
				Defaults.getSettingsMode());
		String theme = settings.getString("prefs_theme_list", "");//get theme value from shared preferences
		int resDefTheme = DeviceUtils.getThemeResource(theme);//get resource id according to theme value

		// These three views must be looked up before applyTheme, which colours them.
		ftpAddressTxt = (TextView) findViewById(R.id.FTPAddr);
		tipsTxt = (TextView) findViewById(R.id.appTips);
		storageInfoTxt = (TextView) findViewById(R.id.sdInfo);
		applyTheme(resDefTheme);

		//Add listener to buttons
		RelativeLayout startSyncPcLayout = (RelativeLayout) findViewById(R.id.startSyncPcBtn);
		// Each of the three buttons gets short clicks through this activity and long clicks
		// through its own listener.
		startSyncPcLayout.setOnClickListener(this);
		startSyncPcLayout.setOnLongClickListener(new SyncPcLongClickListener(this));

		//help layout button initialize
		RelativeLayout helpLayout = (RelativeLayout) findViewById(R.id.action_helpBtn);
		helpLayout.setOnClickListener(this);
		helpLayout.setOnLongClickListener(new AboutLongClickListener(this));

		RelativeLayout settingsLayout = (RelativeLayout) findViewById(R.id.action_settingsBtn);
		settingsLayout.setOnClickListener(this);
		settingsLayout.setOnLongClickListener(new SettingsLongClickListener(this));

		//Read mobile data connection policy
		this.keepMobileData = settings.getBoolean("pref_keepMobileDataConnection", false);

		PackageInfo pInfo;
		// If the package lookup fails, version stays "unknown", which will differ from the stored
		// value and so shows the indicator.
		String version = "unknown";
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The help indicator is shown whenever the stored prefs_newversion differs from the
		// current versionName.
		if (!settings.getString("prefs_newversion", "").equals(version)) {
			ImageView helpNew = (ImageView) findViewById(R.id.action_helpNewImg);
			helpNew.setVisibility(View.VISIBLE);
		}
		//Disable Wifi AP on startup
		if (Build.VERSION.SDK_INT >= 8 && !A2AServerService.isRunning()) {
			// On SDK 8 and above, a hotspot left on is switched off at startup, unless
			// A2AServerService is running and may be using it.
			WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			WifiApHelper.setWifiApEnabled(wifiManager, false);
		}
		//Register changing notification of settings
		settings.registerOnSharedPreferenceChangeListener(prefsListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//unregister ui updater
		UiUpdater.unregisterClient(this.uiHandler);

		//Unregister changing notification of settings
		SharedPreferences settings = this.getSharedPreferences(Defaults.getSettingsName(),
				Defaults.getSettingsMode());
		// The same listener instance from the field is passed to unregister, which pairs with the
		// register call in onCreate.
		settings.unregisterOnSharedPreferenceChangeListener(prefsListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not close the screen directly; it shows the quit confirmation and consumes the
		// event by returning true. Other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// BACK button
			showConfirmDialog(true);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		//unregister ui updater
		UiUpdater.unregisterClient(this.uiHandler);

		this.logger.l(Log.DEBUG, "Unregistered for wifi updates");
		// Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException, so the two must stay balanced.
		this.unregisterReceiver(this.wifiStateReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//register ui updater
		UiUpdater.registerClient(this.uiHandler);
		// The UI is refreshed before the receiver is registered, so the screen reflects the
		// current state even before any broadcast arrives.
		this.updateUi();

		this.logger.l(Log.DEBUG, "Registered for wifi updates");
		// register the receiver also to check for interface going off
		// (to update the serving address)
		IntentFilter filter = new IntentFilter();
		// Listens for Wi-Fi state changes and the tethering state broadcast, so a change in either
		// interface updates the serving address.
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
		this.registerReceiver(this.wifiStateReceiver, filter);
	}

	/**
	 * Registers the UI handler and refreshes the UI before the activity is resumed.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		//register ui updater
		UiUpdater.registerClient(this.uiHandler);
		this.updateUi();
		this.logger.l(Log.DEBUG, "Registered for wifi updates");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
