/*
 * View click handler that opens SettingsPreference through an explicit intent and then finishes
 * the owning ApDataCableGuide, so the guide is not left behind the settings screen.
 */
package com.norletor.apdatacable;

import android.content.Intent;
import android.view.View;

import com.norletor.softdatacable.SettingsPreference;

class GuideSettingsClickListener implements View.OnClickListener{
	ApDataCableGuide owner;
	GuideSettingsClickListener(ApDataCableGuide owner){
		this.owner = owner;
	}
	public void onClick(View v) {
		Intent gosettingintent = new Intent();
	    gosettingintent.setClass(owner,SettingsPreference.class);
	    owner.startActivity(gosettingintent);
	    owner.finish();
	}

}
