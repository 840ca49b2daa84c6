// Stand-in for the AdMob SDK's com.google.ads.AdSize: the smart banner size.
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
