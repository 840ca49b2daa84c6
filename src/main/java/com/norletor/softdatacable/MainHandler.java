package com.norletor.softdatacable;

import android.os.Handler;
import android.os.Message;

/**
 * Delayed launcher messages: 1 shows the received interstitial ad, 2 asks the user to vote.
 */
class MainHandler extends Handler {
	final SoftDataCableMain owner;

	MainHandler(SoftDataCableMain main) {
		super();
		this.owner = main;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 1:
			if (owner.interstitialAd != null && owner.interstitialAd.isReady()) {
				owner.interstitialAd.show();
			}
			break;
		case 2:
			owner.showVoteDialog();
			break;
		default:
			break;
		}
	}
}
