// Stand-in for the AdMob SDK's com.google.ads.InterstitialAd: loading reports a received ad at once;
// showing it presents nothing and uses it up.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	private AdListener listener;
	private boolean ready = false;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		ready = true;
		if (listener != null) {
			listener.onReceiveAd(this);
		}
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		if (ready) {
			ready = false;
			if (listener != null) {
				listener.onPresentScreen(this);
			}
		}
	}
}
