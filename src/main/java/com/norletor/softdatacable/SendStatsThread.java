package com.norletor.softdatacable;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.common.util.DeviceUtils;
import com.common.util.HttpSession;
import com.norletor.ftpservice.Defaults;

import org.json.JSONObject;

/**
 * Sends the device's registration to the registration server. When the server answers "OK" the
 * app is marked as registered (prefs_appValid) and no longer sends it.
 */
class SendStatsThread implements Runnable {
	final SoftDataCableMain owner;
	private final String url;

	SendStatsThread(SoftDataCableMain main, String url) {
		this.owner = main;
		// The system property sdc.server points the registration host elsewhere (a local server)
		String server = System.getProperty("sdc.server");
		this.url = server == null ? url : url.replace("http://www.registration.example", server);
	}

	@Override
	public void run() {
		HttpSession session = null;
		try {
			String deviceId = DeviceUtils.getDeviceIdentifier(owner);
			JSONObject json = new JSONObject();
			json.put("id", deviceId == null ? "" : DeviceUtils.md5(deviceId));
			json.put("model", Build.MODEL);
			json.put("sdk", Build.VERSION.SDK_INT);
			json.put("version", owner.getPackageManager().getPackageInfo(owner.getPackageName(), 0).versionName);
			session = new HttpSession();
			String answer = session.postJson(url, json);
			if (answer != null && answer.trim().equals("OK")) {
				SharedPreferences settings = owner.getSharedPreferences(Defaults.getSettingsName(),
						Defaults.getSettingsMode());
				settings.edit().putBoolean("prefs_appValid", true).commit();
			}
		} catch (Throwable e) {
			// no registration this time; the next launch tries again
		} finally {
			if (session != null) {
				session.shutdown();
			}
		}
	}
}
