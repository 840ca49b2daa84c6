package com.norletor.softdatacable;

import android.view.View;
import android.widget.Toast;

/**
 * Long press on the help button: a toast naming it.
 */
class AboutLongClickListener implements View.OnLongClickListener {
	final Softdatacable owner;

	AboutLongClickListener(Softdatacable softdatacable) {
		this.owner = softdatacable;
	}

	@Override
	public boolean onLongClick(View view) {
		Toast.makeText(owner.getApplicationContext(), R.string.help_about_title, Toast.LENGTH_SHORT).show();
		return true;
	}
}
