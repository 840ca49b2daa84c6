/*
 * Cancel button of the invite screen: it only dismisses the dialog and does not use its owner.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class InviteCancelListener implements DialogInterface.OnClickListener{
	A2AinviteFriend owner;
	InviteCancelListener(A2AinviteFriend owner){
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
