// Stands in for the Live SDK's LiveAuthClient (a sign-in service that cannot be reached here):
// login always succeeds and is remembered in a small preferences file, so that initialize reports
// CONNECTED from then on, in every instance and process; before any login it reports
// NOT_CONNECTED. The client id and the scopes are not checked. Callbacks run on the main looper.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LiveAuthClient {

	private static final String PREFS = "live_auth_standin";
	private static final String KEY_SIGNED_IN = "signedIn";

	private final Context context;

	public LiveAuthClient(Context context, String clientId) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
	}

	public void initialize(Iterable<String> scopes, final LiveAuthListener listener) {
		final boolean signedIn = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getBoolean(KEY_SIGNED_IN, false);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (signedIn) {
					listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(), null);
				} else {
					listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
				}
			}
		});
	}

	public void login(Activity activity, Iterable<String> scopes, final LiveAuthListener listener) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_SIGNED_IN, true).commit();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(), null);
			}
		});
	}
}
