/*
 * Dialog button handler for the join screen that only dismisses its dialog; the stored owner is
 * not used by onClick.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class ConnectCancelClickListener implements DialogInterface.OnClickListener{
	A2AjoinNetwork owner;
	ConnectCancelClickListener(A2AjoinNetwork owner){
		this.owner = owner;
	}
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
