package com.norletor.softdatacable;

import android.os.Handler;
import android.os.Message;

/**
 * Hides the help page's spinner once the page has loaded.
 */
class HelpHandler extends Handler {
	final HelpWebView owner;

	HelpHandler(HelpWebView helpWebView) {
		super();
		this.owner = helpWebView;
	}

	@Override
	public void handleMessage(Message message) {
		owner.setSupportProgressBarIndeterminateVisibility(false);
	}
}
