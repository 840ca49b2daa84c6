/*
 * Dialog button handler bound to one list position: it dismisses the dialog and asks the owner to
 * connect to the host at that index.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class ItemConnectClickListener implements DialogInterface.OnClickListener{
	A2AjoinNetwork owner;
	private final int itemIndex;
	ItemConnectClickListener(A2AjoinNetwork owner, final int itemIndex){
		this.owner = owner;
		this.itemIndex = itemIndex;
	}
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.connectHost(itemIndex);
	}

}
