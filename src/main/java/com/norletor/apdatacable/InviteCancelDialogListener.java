/*
 * Cancel button of an invite dialog: it only dismisses the dialog, leaving the invite screen open.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class InviteCancelDialogListener implements DialogInterface.OnClickListener{
	A2AinviteFriend owner;
	InviteCancelDialogListener(A2AinviteFriend owner){
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
