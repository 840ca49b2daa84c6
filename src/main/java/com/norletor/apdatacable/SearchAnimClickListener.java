/*
 * Dialog handler that dismisses the dialog, starts the endless rotation on the owner's loading
 * image and arms a two-minute search timeout.
 */
package com.norletor.apdatacable;

import android.content.DialogInterface;
import android.view.animation.AnimationUtils;

import com.norletor.softdatacable.R;

import java.util.Timer;

class SearchAnimClickListener implements DialogInterface.OnClickListener{
	A2AjoinNetwork owner;
	SearchAnimClickListener(A2AjoinNetwork owner){
		this.owner = owner;
	}
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		owner.loadingImage.startAnimation(AnimationUtils.
				loadAnimation(owner, R.anim.rotate_infinite));
		// Stores a fresh Timer in the static joinTimer field shared with the owner; after 120000
		// ms the type 1 TimeoutTask posts an empty message 6 to the owner's handler.
		A2AjoinNetwork.joinTimer = new Timer();
		A2AjoinNetwork.joinTimer.schedule(new TimeoutTask(owner, 1, 0), 120000L);
	}

}
