/*
 * Asks the user for a display name if none is saved, then lets them pick one of two actions.
 * Either button first makes sure directpush_username is stored, which
 * A2AServerService.loadSettings requires. It then returns RESULT_OK with action_network set to 1
 * or 2 to the caller, or to the parent activity when embedded.
 */
package com.norletor.apdatacable;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norletor.ftpservice.Defaults;
import com.norletor.softdatacable.R;
import com.util.text.UserNameGenerator;

public class A2AconnectPopup extends Activity implements View.OnClickListener {

	private EditText usernameEdit;
	private String userName;

	/**
	 * Rereads the saved name and uses the edit field only when no name is saved and the field is
	 * showing. Empty input fills in a generated suggestion and shakes the field without saving it,
	 * so userName stays null and the click is refused until the user presses again. A name
	 * containing ':' is refused; any other name is committed.
	 */
	private void ensureUsername() {
		SharedPreferences prefs = getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
		userName = prefs.getString("directpush_username", null);
		if (userName == null && usernameEdit.getVisibility() == View.VISIBLE) {
			String tmp = usernameEdit.getText().toString().trim();
			if (tmp == null || tmp.length() <= 0) {
				Toast.makeText(this, R.string.identifySelf, Toast.LENGTH_SHORT).show();
				usernameEdit.setText(UserNameGenerator.generate(5, 2));
				Animation shockAnimation = AnimationUtils.loadAnimation(this, R.anim.help_action);
				usernameEdit.startAnimation(shockAnimation);
			} else if (tmp.contains(":")) {
				Toast.makeText(this, R.string.invalidCharTxt, Toast.LENGTH_SHORT).show();
			} else {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("directpush_username", tmp);
				editor.commit();
				userName = tmp;
			}
		}
	}

	/**
	 * Both buttons share the same checks; only the action_network value differs, 1 for
	 * popupCreateBtn and 2 for popupJoinBtn.
	 */
	public void onClick(View view) {
		if (view == findViewById(R.id.popupCreateBtn)) {
			ensureUsername();
			if (userName == null) {
				Toast.makeText(this, R.string.identifySelf, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent result = new Intent();
			result.putExtra("action_network", 1);
			// When this activity is hosted inside a parent activity, the result is set on the
			// parent so it reaches the code that started the parent.
			if (this.getParent() == null) {
				setResult(RESULT_OK, result);
			} else {
				(this.getParent()).setResult(RESULT_OK, result);
			}
			finish();
		} else {
			if (view == findViewById(R.id.popupJoinBtn)) {
				ensureUsername();
				if (userName == null) {
					Toast.makeText(this, R.string.identifySelf, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent result = new Intent();
				result.putExtra("action_network", 2);
				if (this.getParent() == null) {
					setResult(RESULT_OK, result);
				} else {
					(this.getParent()).setResult(RESULT_OK, result);
				}
				finish();
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2aconnectpopup);
		// The name field and the welcome text are shown alternately, depending on whether a name
		// is already saved.
		usernameEdit = (EditText) findViewById(R.id.popupUsernameEditTxt);
		TextView txt = (TextView) findViewById(R.id.popupWelcomeUserTxt);
		SharedPreferences prefs = getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
		userName = prefs.getString("directpush_username", null);
		if (userName == null) {
			usernameEdit.setVisibility(View.VISIBLE);
			txt.setVisibility(View.GONE);
		} else {
			usernameEdit.setVisibility(View.GONE);
			txt.setVisibility(View.VISIBLE);
			txt.setText(new StringBuilder(String.valueOf(getResources().getString(R.string.welcomePopup))).append(" ").append(userName).toString());
		}
		findViewById(R.id.popupCreateBtn).setOnClickListener(this);
		findViewById(R.id.popupJoinBtn).setOnClickListener(this);
	}
}
