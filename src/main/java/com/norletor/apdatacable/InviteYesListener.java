/*
 * Confirm button of the invite screen: dismisses the dialog, then closes the screen through
 * finish.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class InviteYesListener implements DialogInterface.OnClickListener{
	A2AinviteFriend owner;
	InviteYesListener(A2AinviteFriend owner){
		this.owner = owner;
	}
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.finish();
	}

}
