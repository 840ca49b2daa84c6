/*
 * Confirm button of an invite dialog: dismisses the dialog first, then finishes the invite screen.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class InviteYesDialogListener implements DialogInterface.OnClickListener{
	A2AinviteFriend owner;
	InviteYesDialogListener(A2AinviteFriend owner){
		this.owner = owner;
	}
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.finish();
	}

}
