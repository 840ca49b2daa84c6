/*
 * Dialog preference for the nickname saved under directpush_username in the app settings.
 * onCreateDialogView builds a label, a text field preloaded with the stored nickname and a hint.
 * onClick, for the positive button only, trims and checks the text, then either saves it with a
 * toast or shows an error dialog.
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

public class PrefNickBox extends DialogPreference implements
    DialogInterface.OnClickListener {
  private TextView nickLabel;
  /**
   * Built in onCreateDialogView and read in onClick, which assumes the dialog view already exists.
   */
  private EditText nickField;
  private TextView nickHintLabel;

  private Context context;
  private int which;

  public PrefNickBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.which = which;

    if (this.which == DialogInterface.BUTTON_POSITIVE) {
      SharedPreferences settings = context.getSharedPreferences(
          Defaults.getSettingsName(), Defaults.getSettingsMode());

      SharedPreferences.Editor prefsEditor = settings.edit();

      String nickname = nickField.getText().toString().trim();

      String errorStatus = null;

      // Allowed characters are ASCII letters, digits and spaces; inner spaces survive because trim
      // only strips the ends, e.g. "my phone" is saved as is while "café" is rejected.
      if (!nickname.matches("[a-zA-Z0-9 ]+")) {
        errorStatus = context.getResources().getString(R.string.username_error);
      }
      // An empty nickname fails the regex but is still saved, which clears the stored name.
      if (errorStatus == null || nickname.length() == 0) {
        
        prefsEditor.putString("directpush_username", nickname);

        prefsEditor.commit();
        Toast.makeText(
            context,
            context.getResources().getString(R.string.nickSavedTxt),
            Toast.LENGTH_SHORT).show();
      } else {
        try {
          AlertDialog.Builder errdlgBuilder = new AlertDialog.Builder(context);
          errdlgBuilder.setTitle(context.getResources().getString(
              R.string.nickErrorTitle));
          errdlgBuilder.setMessage(errorStatus);
          errdlgBuilder.setPositiveButton(context.getResources().getString(
              R.string.okTxt), new NickBoxDismissListener(this));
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
    linears.setPadding(10, 10, 10, 10);

    this.nickLabel = new TextView(context);
    this.nickLabel.setText(context.getResources()
        .getString(R.string.newNickName));
    this.nickLabel.setPadding(0, 8, 0, 4);

    this.nickField = new EditText(context);
    this.nickField.setSingleLine(true);
    this.nickField.setSelectAllOnFocus(true);

    // An unset key shows an empty field.
    String nickname = settings.getString("directpush_username", "");
    this.nickField.setText(nickname);

    this.nickHintLabel = new TextView(context);
    this.nickHintLabel.setText(context.getResources().getString(
        R.string.nickNameHint));
    this.nickHintLabel.setPadding(0, 8, 0, 4);
    this.nickHintLabel.setTextSize(12);

    linears.addView(this.nickLabel);
    linears.addView(this.nickField);
    linears.addView(this.nickHintLabel);

    return linears;
  }

}
