package com.norletor.softdatacable;

import android.view.View;
import android.widget.Toast;

/**
 * Long press on the settings button: a toast naming it.
 */
class SettingsLongClickListener implements View.OnLongClickListener {
	final Softdatacable owner;

	SettingsLongClickListener(Softdatacable softdatacable) {
		this.owner = softdatacable;
	}

	@Override
	public boolean onLongClick(View view) {
		Toast.makeText(owner.getApplicationContext(), R.string.btn_settings_txt, Toast.LENGTH_SHORT).show();
		return true;
	}
}
