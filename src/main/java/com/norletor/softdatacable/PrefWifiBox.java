/*
 * Presents a dialog with editable network name and password fields prefilled from the app's
 * settings file, and on the positive button validates and saves them back to that same file under
 * "ssid" and "ssid_pwd". onCreateDialogView builds the views and keeps them in fields that onClick
 * later reads, so onClick relies on the dialog view having been created first. Invalid input opens
 * an error alert instead of saving, while valid input is committed and confirmed with a toast.
 */
package com.norletor.softdatacable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norletor.ftpservice.Defaults;

/**
 * Dialog preference to setup network security
 */
public class PrefWifiBox extends DialogPreference implements DialogInterface.OnClickListener{

	private EditText ssidInput;
	private EditText passwordInput;
	private TextView ssidLabel;
	private TextView securityModeLabel;
	private TextView passwordLabel;
	private TextView passwordHintLabel;
	
	private Context context;
	/**
	 * Holds the id of the last button passed to onClick.
	 */
	private int clickedButton;
	
	public PrefWifiBox(Context context, AttributeSet attrs) {
		super(context, attrs);		
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		clickedButton = which;
		if (clickedButton == DialogInterface.BUTTON_POSITIVE) {
			SharedPreferences prefs = context.getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
			SharedPreferences.Editor editor = prefs.edit();
			String ssidStr = ssidInput.getText().toString().trim();
			String pwdStr = passwordInput.getText().toString().trim();
			
			// Check if the entries fulfill all of the requirements
			String errorMessage = null;
			// The name must be one or more letters, digits or hyphens, so "home-net" passes while
			// "home net" or an empty name fails.
			if (!ssidStr.matches("[a-zA-Z0-9-]+")) {				
				errorMessage = context.getResources().getString(R.string.username_error);
			} else if (!pwdStr.matches("[a-zA-Z0-9]+")) {
				// Reached when the password contains anything but letters and digits, or is empty;
				// this and the length check below both show the password hint text.
				errorMessage = context.getString(R.string.ssidPasswdHint);
			} else if (pwdStr == null || pwdStr.length() < 8) {
				// Catches alphanumeric passwords shorter than 8 characters, such as "abc123".
				errorMessage = context.getString(R.string.ssidPasswdHint);
			}
			
			// Show dialog if any entries are wrong
			if (errorMessage != null && (ssidStr.length() != 0 || pwdStr.length() != 0)) {
				// The alert appears only when a check failed and at least one field has text; with
				// both fields empty the checks fail, yet control goes to the else branch and two
				// empty strings are stored.
				try {
					AlertDialog.Builder adb = new AlertDialog.Builder(context);
					adb.setTitle(context.getResources().getString(R.string.securityErrTitle));					
					adb.setMessage(errorMessage);
					adb.setPositiveButton(context.getResources().getString(R.string.okTxt), new WifiBoxDismissListener(this));
					adb.create().show();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			} else {
				// Store network name and security details permanently				
				editor.putString("ssid", ssidStr);
				editor.putString("ssid_pwd", pwdStr);
				// commit writes synchronously, so the values are stored before the toast appears.
				editor.commit();
				Toast.makeText(context, context.getResources().getString(R.string.securitySaved), Toast.LENGTH_SHORT).show();
			}
		}
	}	
	
	@Override
	protected View onCreateDialogView() {
		SharedPreferences prefs = context.getSharedPreferences(Defaults.getSettingsName(),
				Defaults.getSettingsMode());
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 10, 10, 10);

		ssidLabel = new TextView(context);
		ssidLabel.setText(context.getResources().getString(R.string.ssid));
		ssidLabel.setPadding(0, 8, 0, 4);
		
		ssidInput = new EditText(context);
		ssidInput.setSingleLine(true);
		ssidInput.setSelectAllOnFocus(true);
		// Reads the same settings file that onClick writes to, so reopening the dialog shows the
		// last saved values, or empty fields before any save.
		ssidInput.setText(prefs.getString("ssid", ""));
		
		securityModeLabel = new TextView(context);
		securityModeLabel.setText(context.getResources().getString(R.string.ssidSecurityMode));
		securityModeLabel.setPadding(0, 8, 0, 4);
		
		passwordHintLabel = new TextView(context);
		passwordHintLabel.setText(context.getResources().getString(R.string.ssidPasswdHint));
		passwordHintLabel.setPadding(0, 8, 0, 4);
		passwordHintLabel.setTextSize(12.0f);
				
		passwordLabel = new TextView(context);
		passwordLabel.setText(context.getResources().getString(R.string.password));
		
		passwordInput = new EditText(context);		
		passwordInput.setSingleLine(true);
		passwordInput.setSelectAllOnFocus(true);
		passwordInput.setText(prefs.getString("ssid_pwd", ""));
		
		// The security mode and hint labels are added after the password field, so they appear at
		// the bottom of the dialog.
		layout.addView(ssidLabel);
		layout.addView(ssidInput);
		layout.addView(passwordLabel);
		layout.addView(passwordInput);
		layout.addView(securityModeLabel);
		layout.addView(passwordHintLabel);
		
		return layout;
	}			
	
}
