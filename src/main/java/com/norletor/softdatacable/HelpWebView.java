/*
 * Shows one help page in a WebView, chosen by the title passed in the extra_title extra. onCreate
 * puts that title in the action bar, maps it to a file under the bundled assets' cn or en folder
 * according to the device language, or to a remote page for the libraries and privacy-policy
 * titles, then starts loading with a progress spinner. The back key walks the WebView history
 * before closing the screen.
 */
package com.norletor.softdatacable;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

public class HelpWebView extends SherlockActivity {
  
  // 用于基于handle的消息处理
  public Handler handler = new HelpHandler(this);
  private WebView webView;
  private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme and the progress window feature are set before super.onCreate and
		// setContentView, as window features must be requested before any content is added.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		Intent intent = getIntent();
		title = intent.getStringExtra("extra_title");

		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_webview);
		
		setSupportProgressBarIndeterminateVisibility(true);

		webView = (WebView) findViewById(R.id.helpWebView);
		
		// Color 0 is fully transparent, so the theme's background shows behind the page.
		webView.setBackgroundColor(0);
		
		// Without a title, no page is loaded and no chrome client is attached.
		if (title == null) {

		} else {
			String helpUrl = "file:///android_asset/";

			Locale l = Locale.getDefault();
			String language = l.getLanguage();
			
			// 确认是否是中文，如果是，到中文页面查询
			if (language.equals("zh")) {
			  helpUrl += "cn/";
			} else {
			  helpUrl += "en/";
			}
			// Titles are compared in order with the same resources HelpActivity sends; a title
			// that matches none leaves helpUrl pointing at the language folder itself.
			if (title.equals(getResources().getString(R.string.help_howto_pc))) {
				helpUrl += "help_syncpc.html";
			} else if (title.equals(getResources().getString(
					R.string.help_howto_phone))
					|| title.equals(getResources().getString(
							R.string.help_syncphone_title))) {
				helpUrl += "help_syncphone.html";
			} else if (title.equals(getResources().getString(
					R.string.help_howto_share))) {
				helpUrl += "help_superinvitation.html";
			} else if (title.equals(getResources().getString(
					R.string.help_howtoreport))) {
				helpUrl += "help_reportissue.html";
			} else if (title
					.equals(getResources().getString(R.string.help_faq))) {
				helpUrl += "help_faq.html";
			} else if (title.equals(getResources().getString(
					R.string.help_about))) {
				helpUrl += "help_about.html";
			} else if (title.equals(getResources().getString(
					R.string.help_autosync_folder))) {
				helpUrl += "help_autosync.html";
			} else if (title.equals(getResources().getString(
					R.string.help_whatsnew))) {
				helpUrl += "help_whatsnew.html";
			} else if (title.equals(getResources().getString(
					R.string.autoSyncFCSTitle))) {
				helpUrl += "help_cloudstorageservice.html";
			} else if (title.equals(getResources().getString(
					R.string.pref_libraryTitle))) {
				// These two branches replace the whole URL instead of appending, so the language
				// folder is dropped.
				helpUrl = "http://www.vendor.example/sdc/sdc_libraries.html";
			} else if (title.equals(getResources().getString(
					R.string.pref_ppTitle))) {
				helpUrl = "http://www.vendor.example/privacy_policy.html";
			}
			
            webView.setWebChromeClient(new HelpChromeClient(this));
			webView.loadUrl(helpUrl);
			
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here on key down, so the activity's default back handling never runs;
		// other keys fall through to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
				return true;
			default:
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
