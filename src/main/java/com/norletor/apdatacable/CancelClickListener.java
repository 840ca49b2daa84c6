/*
 * Dialog button handler that only dismisses the dialog; the stored owner activity is not used by
 * this click.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener{
	A2AjoinNetwork owner;
	CancelClickListener(A2AjoinNetwork owner){
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
