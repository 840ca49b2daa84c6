/*
 * Dialog button handler that dismisses the dialog and then finishes the owning A2AjoinNetwork
 * activity, closing that screen.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener{
	A2AjoinNetwork owner;
	FinishClickListener(A2AjoinNetwork owner){
		this.owner = owner;
	}
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.finish();
	}

}
