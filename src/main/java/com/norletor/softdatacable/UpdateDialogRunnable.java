/*
 * Builds and shows a dialog from the owner's updateTitle and updateInfo fields, acting as its own
 * OK listener to open updateUrl in a viewing activity. Cancel is handled by MainDismissListener.
 */
package com.norletor.softdatacable;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Offers the newer version FetchUpdateThread found: its title, its description and a link to it.
 */
class UpdateDialogRunnable implements Runnable, DialogInterface.OnClickListener {
	final SoftDataCableMain owner;

	UpdateDialogRunnable(SoftDataCableMain main) {
		this.owner = main;
	}

	@Override
	public void run() {
		// No dialog is built for an activity that is already finishing.
		if (owner.isFinishing()) {
			return;
		}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(owner);
			builder.setTitle(owner.updateTitle);
			builder.setMessage(owner.updateInfo);
			builder.setPositiveButton(R.string.okTxt, this);
			builder.setNegativeButton(R.string.cancelTxt, new MainDismissListener(owner));
			// The dialog is kept in owner.dialog, so the owner holds the one currently shown.
			owner.dialog = builder.create();
			owner.dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * OK opens the offered link.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			// When no installed app can view the link, the exception is only printed and nothing
			// else happens.
			owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(owner.updateUrl)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
