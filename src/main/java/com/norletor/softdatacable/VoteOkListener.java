package com.norletor.softdatacable;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * OK of the vote dialog: opens the app's store page; its result marks the user as rated.
 */
class VoteOkListener implements DialogInterface.OnClickListener {
	final SoftDataCableMain owner;

	VoteOkListener(SoftDataCableMain main) {
		this.owner = main;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			owner.startActivityForResult(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.norletor.softdatacable")), 1);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
