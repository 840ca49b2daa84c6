// Stand-in for the AdMob SDK's com.google.ads.Ad (the ad service cannot be reached here): the common
// type of AdView and InterstitialAd that AdListener callbacks receive.
package com.google.ads;

public interface Ad {
}
