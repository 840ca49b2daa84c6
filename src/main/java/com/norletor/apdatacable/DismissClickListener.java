/*
 * Cancel handler of A2AjoinNetwork's error dialog: it closes the dialog, then finishes the join
 * screen.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;

class DismissClickListener  implements DialogInterface.OnClickListener{

	private final A2AjoinNetwork owner;
	
	DismissClickListener(A2AjoinNetwork owner){
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.finish();
	}
}
