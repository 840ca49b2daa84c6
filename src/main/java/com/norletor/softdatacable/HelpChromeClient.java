package com.norletor.softdatacable;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Tells the help screen when its page has finished loading.
 */
class HelpChromeClient extends WebChromeClient {
	final HelpWebView owner;

	HelpChromeClient(HelpWebView helpWebView) {
		super();
		this.owner = helpWebView;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		if (progress == 100) {
			owner.handler.sendEmptyMessage(0);
		}
	}
}
