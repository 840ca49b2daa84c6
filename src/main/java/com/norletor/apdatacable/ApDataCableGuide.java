/*
 * Shows the hotspot SSID and password passed in the adc_guide_ssid and adc_guide_password extras,
 * each after its label, and wires a close button and a settings button. A missing extra appears as
 * the text null through string concatenation.
 */
package com.norletor.apdatacable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.norletor.softdatacable.R;

public class ApDataCableGuide extends Activity {
	private String ssid;
	private String password;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apdatacableguide);
		Intent intent = getIntent();
		ssid = intent.getStringExtra("adc_guide_ssid");
		password = intent.getStringExtra("adc_guide_password");
		
		TextView ssidText = (TextView)findViewById(R.id.guide_ssid);
		TextView passText = (TextView)findViewById(R.id.guide_password);
		ssidText.setText(getResources().getString(R.string.ssid) + " " + ssid);
		passText.setText(getResources().getString(R.string.password) + " " + password);
		
		findViewById(R.id.wallUserBtn_Dismiss).setOnClickListener(new GuideCloseListener(this));
		findViewById(R.id.wallUserBtn_Ssid).setOnClickListener(new GuideSettingsClickListener(this));
		
	}
}
