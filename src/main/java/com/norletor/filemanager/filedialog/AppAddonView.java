/*
 * Shows a list of app entries: onCreate binds an adapter to the shared items list and starts
 * AppScanRunnable with an AppScanner on a background thread. loadIcons then hides the loading
 * indicator, refreshes the list and starts icon downloads, and tapping a row opens the item's URL.
 */
package com.norletor.filemanager.filedialog;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norletor.softdatacable.R;

import java.util.ArrayList;
import java.util.List;

public class AppAddonView extends ListActivity {
	public List items = new ArrayList();
	AppListAdapter adapter;

	/**
	 * Touches views and refreshes the adapter, so it must run on the UI thread.
	 */
	public final void loadIcons() {
		((LinearLayout)findViewById(R.id.loading_indicator)).setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		for (int i = 0; i < items.size(); i++) {
			if(((AppItem)items.get(i)).getIconUrl() != null) {
				try {
					// Each task gets the item's position in items as a decimal string, e.g. "3"
					// for the fourth entry.
					new IconLoadTask(this).execute(Integer.toString(i));
				} catch (Exception ex) {
					ex.printStackTrace();
					System.gc();
				}
			}
		}
	}

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		try {
			setContentView(R.layout.appaddonview);
			adapter = new AppListAdapter(this, this, items);
			setListAdapter(adapter);
			AppScanner appScanner = new AppScanner(this);
			AppScanRunnable appScanRunnable = new AppScanRunnable(appScanner, this);
			// The scan runs off the UI thread, so onCreate returns without waiting for it.
			Thread thread = new Thread(appScanRunnable);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onListItemClick(ListView listView, View view, int position, long l) {
		super.onListItemClick(listView, view, position, l);
		// Clicks at or past the end of items are ignored.
		if (position < items.size()) {
			Uri uri = Uri.parse(((AppItem) items.get(position)).getUrl());
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

}
