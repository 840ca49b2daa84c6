package com.norletor.softdatacable;

import android.content.SharedPreferences;

import com.common.util.DeviceUtils;
import com.norletor.ftpservice.Defaults;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * Asks the registration host for the newest version. Ad settings in the answer are stored; a newer
 * version is offered through the owner's uiRunnable.
 */
class FetchUpdateThread extends Thread {
	final SoftDataCableMain owner;

	FetchUpdateThread(SoftDataCableMain main) {
		this.owner = main;
	}

	@Override
	public void run() {
		try {
			String server = System.getProperty("sdc.server", "http://www.registration.example");
			InputStream in = DeviceUtils.httpGetStream(server + "/mobile/CheckUpdate.php");
			JSONObject json = new JSONObject(DeviceUtils.readStreamToString(in));
			in.close();

			SharedPreferences settings = owner.getSharedPreferences(Defaults.getSettingsName(),
					Defaults.getSettingsMode());
			SharedPreferences.Editor editor = settings.edit();
			if (json.has("AdPush")) {
				editor.putInt("AdPush", json.getInt("AdPush"));
			}
			if (json.has("Ad_UnitId")) {
				editor.putString("Ad_UnitId", json.getString("Ad_UnitId"));
			}
			editor.commit();

			String current = owner.getPackageManager().getPackageInfo(owner.getPackageName(), 0).versionName;
			if (isNewer(json.getString("versionName"), current)) {
				owner.updateTitle = json.getString("title");
				owner.updateUrl = json.getString("url");
				owner.updateInfo = json.getString("info");
				owner.handler.post(owner.uiRunnable);
			}
		} catch (Throwable e) {
			// no server or a bad answer: no offer this time
		}
	}

	/**
	 * Compares dotted version names part by part, numerically where both parts are numbers.
	 */
	private static boolean isNewer(String offered, String current) {
		if (current == null) {
			return true;
		}
		String[] a = offered.split("\\.");
		String[] b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String x = i < a.length ? a[i] : "0";
			String y = i < b.length ? b[i] : "0";
			int cmp;
			try {
				cmp = Integer.valueOf(x).compareTo(Integer.valueOf(y));
			} catch (NumberFormatException e) {
				cmp = x.compareTo(y);
			}
			if (cmp != 0) {
				return cmp > 0;
			}
		}
		return false;
	}
}
