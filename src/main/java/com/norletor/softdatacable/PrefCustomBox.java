/*
 * Dialog preference that edits a username and password stored in the app settings, along with a
 * flag that records whether credentials are set. onCreateDialogView builds the form and preloads
 * both fields from settings. onClick receives the dialog's buttons and, for the positive button
 * only, validates the input, then either saves it with a toast or shows an error dialog.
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

public class PrefCustomBox extends DialogPreference implements
    DialogInterface.OnClickListener {

  public static String userNamePrefKey = "UserNamePref";
  public static String passwordPrefKey = "PasswordPref";
  public static String securityOnPrefKey = "SecurityOnPref";

  /**
   * Created in onCreateDialogView and read in onClick, so onClick relies on the dialog view having
   * been built first.
   */
  private TextView usernameLabel;
  private TextView passwordLabel;
  private EditText usernameField;
  private EditText passwordField;
  private TextView hintLabel;

  private Context context;
  /**
   * Last button code passed to onClick; it is only compared within that call.
   */
  private int which;

  public PrefCustomBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.which = which;

    // Negative or dismiss buttons leave the settings untouched.
    if (this.which == DialogInterface.BUTTON_POSITIVE) {
      SharedPreferences settings = context.getSharedPreferences(
          Defaults.getSettingsName(), Defaults.getSettingsMode());

      SharedPreferences.Editor prefsEditor = settings.edit();

      String username = usernameField.getText().toString().trim();
      String password = passwordField.getText().toString().trim();

      String errorStatus = null;

      // Both trimmed values must be one or more ASCII letters or digits; the username is checked
      // first, so when both are bad, only the username error is shown.
      if (!username.matches("[a-zA-Z0-9]+")) {
        errorStatus = context.getResources().getString(R.string.username_error);
      } else if (!password.matches("[a-zA-Z0-9]+")) {
        errorStatus = context.getString(R.string.password_error);
      }

      // Both fields empty is the one accepted failing case: it clears the credentials and turns
      // the flag off. One empty and one filled still fails, e.g. user "ftp" with an empty password
      // shows the password error.
      if (errorStatus == null || (username.length() == 0 && password.length() == 0)) {
        prefsEditor.putString(userNamePrefKey, username);
        prefsEditor.putString(passwordPrefKey, password);

        if (username.length() == 0 && password.length() == 0){
          prefsEditor.putBoolean(securityOnPrefKey, false);
        }else{
          prefsEditor.putBoolean(securityOnPrefKey, true);
        }

        // commit writes synchronously before the toast confirms the save.
        prefsEditor.commit();
        Toast.makeText(
            context,
            context.getResources().getString(R.string.securitySaved),
            Toast.LENGTH_SHORT).show();
      } else {
        try {
          AlertDialog.Builder errdlgBuilder = new AlertDialog.Builder(context);
          errdlgBuilder.setTitle(context.getResources().getString(
              R.string.securityErrTitle));
          errdlgBuilder.setMessage(errorStatus);
          // The OK button's listener is given this preference.
          errdlgBuilder.setPositiveButton(context.getResources().getString(
              R.string.okTxt), new CustomBoxDismissListener(this));
          errdlgBuilder.create().show();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  protected View onCreateDialogView() {
    SharedPreferences settings = context.getSharedPreferences(
        Defaults.getSettingsName(), Defaults.getSettingsMode());

    LinearLayout linears = new LinearLayout(context);
    linears.setOrientation(LinearLayout.VERTICAL);
    // Padding values are raw pixels, not scaled for screen density.
    linears.setPadding(10, 10, 10, 10);

    this.usernameLabel = new TextView(context);
    this.usernameLabel.setText(context.getResources().getString(
        R.string.username));
    this.usernameLabel.setPadding(0, 8, 0, 4);

    this.usernameField = new EditText(context);
    this.usernameField.setSingleLine(true);
    this.usernameField.setSelectAllOnFocus(true);

    String username = settings.getString(userNamePrefKey, "");
    this.usernameField.setText(username);

    this.passwordLabel = new TextView(context);
    this.passwordLabel.setText(context.getResources().getString(
        R.string.password));
    this.passwordField = new EditText(context);
    this.passwordField.setSingleLine(true);
    this.passwordField.setSelectAllOnFocus(true);

    String password = settings.getString(passwordPrefKey, "");
    this.passwordField.setText(password);

    this.hintLabel = new TextView(context);
    this.hintLabel.setText(context.getResources().getString(
        R.string.comuterAuthHint));
    this.hintLabel.setPadding(0, 8, 0, 4);
    this.hintLabel.setTextSize(12);

    linears.addView(this.usernameLabel);
    linears.addView(this.usernameField);
    linears.addView(this.passwordLabel);
    linears.addView(this.passwordField);
    linears.addView(this.hintLabel);

    return linears;
  }
}
