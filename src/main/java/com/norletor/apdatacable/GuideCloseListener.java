/*
 * View click handler that closes the guide by finishing its owning ApDataCableGuide activity.
 */
package com.norletor.apdatacable;

import android.view.View;

class GuideCloseListener implements View.OnClickListener{
	ApDataCableGuide owner;
	GuideCloseListener(ApDataCableGuide owner){
		this.owner = owner;
	}
	public void onClick(View view) {
		/* close */
		owner.finish();
	}

}
