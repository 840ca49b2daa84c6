package com.norletor.apdatacable;

import android.content.DialogInterface;

class DismissClickListener2 implements DialogInterface.OnClickListener{
	A2AjoinNetwork owner;
	DismissClickListener2(A2AjoinNetwork owner){
		this.owner = owner;
	}
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
