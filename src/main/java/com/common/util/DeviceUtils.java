/*
 * Static helpers for an Android app: random names, reading a stream to text, MD5 hex digests,
 * finding mounted storage by parsing /proc/mounts, opening an app's settings screen, writing
 * hotspot settings into a vendor profile object by reflection, checking connectivity, reading a
 * device identifier, opening an HTTP GET stream and choosing a theme. No method keeps state
 * between calls and each can be called alone. The two storage methods run the same /proc/mounts
 * scan; getStorageRootNames then cuts each path down to its first segment.
 */
package com.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.norletor.apdatacable.WifiApHelper;
import com.norletor.softdatacable.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class DeviceUtils {
	/**
	 * Generate a random lowercase string, prefixed with "sdc-" when use is 0
	 * and suffixed with "-a2adp" when use is 100.
	 * 
	 * @param len
	 *            Number of random letters
	 * @param use
	 *            Selects the prefix or suffix
	 * @return the generated string
	 */
	public static String randomString(int len, int use) {
		// Example: randomString(3, 0) gives "sdc-" plus three letters, such as "sdc-qxm". With use
		// 100 the result is three letters plus "-a2adp". Any other use value gives the letters
		// alone. The capacity is only a hint and grows for the prefix or suffix.
		StringBuilder sb = new StringBuilder(len);
		if (use == 0)
			sb.append("sdc-");
		String AB = "abcdefghijklmnopqrstuvwxyz";
		Random rnd = new Random();
		for (int i = 0; i < len; i++) {
			// nextInt(26) gives an index from 0 to 25, so each letter is equally likely.
			sb.append(AB.charAt(rnd.nextInt(AB.length())));
		}
		if (use == 100)
			sb.append("-a2adp");
		return sb.toString();
	}

	/**
	 * Read stream into a string.
	 * 
	 * @param in
	 *            Input stream; a null stream gives an empty string
	 * @return String read from the stream
	 * @throws java.io.IOException
	 */
	public static String readStreamToString(InputStream in) throws IOException {
		String returnValue = "";
		if (in != null) {
			Writer writer = new StringWriter();

			// Reads 1024 chars at a time until read returns -1.
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(in,
						"UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				// The caller's stream is closed here even if reading throws, so the stream must
				// not be used after this call.
				in.close();
			}
			returnValue = writer.toString();
		}
		return returnValue;
	}

	/**
	 * MD5 Hashing the strings.
	 * 
	 * @param s strings to be hashed
	 * @return hashed string as hex, or null if hashing fails
	 */
	public static String md5(String s) {
		String md5Pass = null;
		byte[] digest;
		try {
			// A null s throws inside the try and is caught, so md5(null) returns null.
			digest = java.security.MessageDigest.getInstance("MD5").digest(
					s.getBytes("UTF-8"));
		} catch (Exception e) {
			return null;
		}
		StringBuilder hexString = new StringBuilder(digest.length * 2);
		for (byte aDigest : digest) {
			// Pads values below 0x10 so each byte is two hex digits, for example 0x0A becomes
			// "0a". The 16-byte digest therefore always gives 32 lowercase hex chars.
			if ((aDigest & 0xFF) < 0x10)
				hexString.append("0");
			hexString.append(Integer.toHexString(aDigest & 0xFF));
		}
		md5Pass = hexString.toString();
		return md5Pass;
	}

	// External storage path plus other vold-mounted paths found in /proc/mounts
	public static ArrayList getMountedStoragePaths() {
		ArrayList roots = new ArrayList();
		String extRoot = Environment.getExternalStorageDirectory().getPath();

		if (!TextUtils.isEmpty(extRoot)) {
			roots.add(extRoot);
		}
		BufferedReader br = null;
		try {
			// Each /proc/mounts line holds the device, mount point, fs type and options, separated
			// by spaces.
			br = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = br.readLine()) != null) {
				// This is a coarse first filter; the vold check below decides what is kept.
				if (line.contains("vfat") || line.contains("/mnt")
						|| line.contains("/storage")) {
					// Indicates mounted external storage

					StringTokenizer st = new StringTokenizer(line, " ");
					st.nextToken(); // left column is the device name; skip.
					String path = st.nextToken();
					// Skips the primary external path, which was already added, so it is not
					// listed twice.
					if (!path.equals(extRoot)) {
						// Keeps only vold block devices and drops secure, asec, obb, device-mapper
						// and tmpfs mounts.
						if (line.contains("/dev/block/vold")
								&& !line.contains("/mnt/secure")
								&& !line.contains("/mnt/asec")
								&& !line.contains("/mnt/obb")
								&& !line.contains("/dev/mapper")
								&& !line.contains("tmpfs")) {
							// add to list.
							roots.add(path);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			// On failure the list keeps whatever was collected so far, which includes at least the
			// primary path if it is non-empty.
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				// ignored.
			}
		}
		return roots;
	}

	public static void openAppSettings(Context context, String packageName) {

		Intent i = new Intent();

		final int apiLevel = Build.VERSION.SDK_INT;

		// From API 9 the details-settings action takes a "package:" URI naming the app.
		if (apiLevel >= 9) { // 2.3 and above
			i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(Uri.fromParts("package", packageName, null));
		} else { // below 2.3
			// API 8 passes the package under the extra key "pkg"; older levels use the longer key.
			final String appPkgName = (apiLevel == 8 ? "pkg"
					: "com.android.settings.ApplicationPkgName");

			i.setAction(Intent.ACTION_VIEW);
			i.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			i.putExtra(appPkgName, packageName);
		}

		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		context.startActivity(i);

	}

	public static void configureHotspot(final WifiConfiguration config,
			boolean forceDhcp) {
		// Runs only on HTC devices or when forceDhcp is true. It copies the SSID and key into
		// the mWifiApProfile object by reflection. If a field lookup fails, the exception is
		// swallowed and the fields set before it stay set.
		if (android.os.Build.MANUFACTURER.toLowerCase().contains("htc")
				|| forceDhcp) {
			try {
				Field field = WifiConfiguration.class
						.getDeclaredField("mWifiApProfile");
				field.setAccessible(true);
				// Reads the profile object held by config; if it is null, nothing is written.
				Object htcConfig = field.get(config);
				field.setAccessible(false);
				if (htcConfig == null)
					return;
				Field SSID = htcConfig.getClass().getDeclaredField("SSID");
				SSID.setAccessible(true);
				SSID.set(htcConfig, config.SSID);
				SSID.setAccessible(false);

				field = htcConfig.getClass().getDeclaredField("dhcpEnable");
				field.setAccessible(true);
				field.setInt(htcConfig, 1);
				field.setAccessible(false);

				field = htcConfig.getClass().getDeclaredField("ipAddress");
				field.setAccessible(true);
				field.set(htcConfig, "192.168.1.1");
				field.setAccessible(false);

				field = htcConfig.getClass()
						.getDeclaredField("dhcpSubnetMask");
				field.setAccessible(true);
				field.set(htcConfig, "255.255.255.0");
				field.setAccessible(false);

				// A null preSharedKey means "open"; otherwise "wpa-psk". The key field below is
				// set only when a key exists.
				field = htcConfig.getClass().getDeclaredField("secureType");
				field.setAccessible(true);
				if (config.preSharedKey == null)
					field.set(htcConfig, "open");
				else
					field.set(htcConfig, "wpa-psk");
				field.setAccessible(false);

				if (config.preSharedKey != null) {
					Field key = htcConfig.getClass().getDeclaredField("key");
					key.setAccessible(true);
					key.set(htcConfig, config.preSharedKey);
					key.setAccessible(false);
				}

				Field startingIP = htcConfig.getClass().getDeclaredField("startingIP");
				startingIP.setAccessible(true);
				startingIP.set(htcConfig, "192.168.1.100");
				startingIP.setAccessible(false);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns false when there is no connectivity service or no active network; otherwise it
	 * returns the active network's connected state.
	 */
	public static boolean isNetworkConnected(Context context) {
		boolean result = true;
		android.net.ConnectivityManager manager = (android.net.ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == manager)
			result = false;
		if (result) {
			android.net.NetworkInfo netInfo = manager.getActiveNetworkInfo();
			if (null == netInfo)
				result = false;
			else
				result = netInfo.isConnected();
		}
		return result;
	}

	/**
	 * Returns 0 for none, 1 for Wi-Fi or hotspot, and 2 for any other connected type. Example: no
	 * active network with the hotspot on gives 1; a connected mobile network gives 2; a network
	 * that is not connected with the hotspot off gives 0.
	 */
	public static int getNetworkType(Context context) {
		int result = 0;
		android.net.ConnectivityManager manager = (android.net.ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == manager)
			return result;
		android.net.NetworkInfo netInfo = manager.getActiveNetworkInfo();
		if (null == netInfo) {
			if (WifiApHelper.isWifiApEnabled((WifiManager) context.getSystemService(Context.WIFI_SERVICE)))
				result = 1;
		} else {
			if (netInfo.isConnected())
				if (netInfo.getType() == android.net.ConnectivityManager.TYPE_WIFI)
					result = 1;
				else
					result = 2;
			else if (WifiApHelper.isWifiApEnabled((WifiManager) context.getSystemService(Context.WIFI_SERVICE)))
				result = 1;
		}
		return result;
	}

	/**
	 * Here search for all root drive it could return from the file name, root
	 * could be "storage" "mnt" "sdcard" etc....
	 */
	public static ArrayList getStorageRootNames() {
		ArrayList roots = new ArrayList();
		String extRoot = Environment.getExternalStorageDirectory().getPath();
		if (!TextUtils.isEmpty(extRoot)) {
			roots.add(extRoot);
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("vfat") || line.contains("/mnt")
						|| line.contains("/storage")) {
					// Indicates mounted external storage
					StringTokenizer st = new StringTokenizer(line, " ");
					st.nextToken(); // left column is the device name; skip.
					String path = st.nextToken();
					if (!path.equals(extRoot)) {
						// Same as getMountedStoragePaths but also drops "/mnt/extsecure". Only
						// IOException is caught here, so other runtime errors from parsing reach
						// the caller.
						if (line.contains("/dev/block/vold")
								&& !line.contains("/mnt/secure")
								&& !line.contains("/mnt/extsecure")
								&& !line.contains("/mnt/asec")
								&& !line.contains("/mnt/obb")
								&& !line.contains("/dev/mapper")
								&& !line.contains("tmpfs")) {
							// add to list.
							roots.add(path);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				// ignored.
			}
		}

		// Get the root name
		String[] paths = new String[roots.size()];
		// Copies the paths out so the same list can be cleared and refilled with root names.
		for (int i = 0; i < roots.size(); i++) {
			paths[i] = (String) roots.get(i);
		}
		roots.clear();
		for (String path : paths) {
			StringTokenizer token = new StringTokenizer(path, "/");
			// Takes the first path segment: "/storage/sdcard0" gives "storage" and "/mnt/sdcard"
			// gives "mnt". Duplicates are dropped and first-seen order is kept.
			String rootName = token.nextToken();
			if (!roots.contains(rootName)) {
				roots.add(rootName);
			}
		}

		return roots;
	}

	// Checks that the name only contains letters, digits and dots
	public static boolean isValidName(String name) {
		if (name == null)
			return false;
		// The + needs at least one char, so "" fails. "app.v2" matches and "app-v2" does not.
		boolean check = Pattern.compile("[a-zA-Z0123456789\\.]+",
				Pattern.CASE_INSENSITIVE).matcher(name).matches();
		return check;
	}

	// Device identifier; could be phone's identifier or Wifi's identifier if
	// exist
	public static String getDeviceIdentifier(Context context) {
		String deviceIdentifier = null;
		try {
			// Tries the telephony ID first and falls back to the Wi-Fi MAC. Any exception, such as
			// a missing permission or a null service, gives null.
			deviceIdentifier = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (deviceIdentifier == null) {
				WifiManager wifiMan = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
				deviceIdentifier = wifiInf.getMacAddress(); // MAC ADDRESS
			}
		} catch (Exception e) {
			deviceIdentifier = null;
		}
		return deviceIdentifier;
	}

	public static InputStream httpGetStream(String url) throws IOException {
		InputStream content = null;
		try {
			// A new client is created on each call, with a 15 s connect timeout and a 5 s read
			// timeout.
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 15000);
			httpclient.getParams().setIntParameter(
					HttpConnectionParams.SO_TIMEOUT, 5000);
			HttpResponse response = httpclient.execute(new HttpGet(url));
			int length = (int) response.getEntity().getContentLength();
			// A non-positive content length is only printed; the stream is still returned.
			if (length <= 0) {
				System.out
						.println("Error while receiving response from backend/");
			}
			// The caller owns the returned stream and must close it.
			content = response.getEntity().getContent();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return content;
	}

	public static int getThemeResource(String theme) {
		// "legacy" and "darkholo" select their own styles; any other value gets the light theme
		// with a dark action bar.
		return theme.equals("legacy") ? R.style.Theme_SDCLegacy
				: theme.equals("darkholo") ? R.style.Theme_Sherlock
						: R.style.Theme_Sherlock_Light_DarkActionBar;
		
	}

}
