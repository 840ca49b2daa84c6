package com.norletor.softdatacable;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Long press on the start/stop button: a toast with the button's current label.
 */
class SyncPcLongClickListener implements View.OnLongClickListener {
	final Softdatacable owner;

	SyncPcLongClickListener(Softdatacable softdatacable) {
		this.owner = softdatacable;
	}

	@Override
	public boolean onLongClick(View view) {
		TextView btnText = (TextView) owner.findViewById(R.id.syncPcBtnTxt);
		Toast.makeText(owner.getApplicationContext(), btnText.getText(), Toast.LENGTH_SHORT).show();
		return true;
	}
}
