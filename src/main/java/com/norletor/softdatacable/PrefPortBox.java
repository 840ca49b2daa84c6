/*
 * Dialog preference for a port number stored as an int under pref_defaultPort, defaulting to
 * FTPServerService.DEFAULT_PORT. onCreateDialogView shows a numeric field preloaded with the
 * stored or default port, plus a hint. onClick, for the positive button only, parses the text,
 * then either saves the port with a toast or shows an error dialog.
 */
package com.norletor.softdatacable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norletor.ftpservice.Defaults;
import com.norletor.ftpservice.FTPServerService;

public class PrefPortBox extends DialogPreference implements
    DialogInterface.OnClickListener {
  public static String defaultPortPrefKey = "pref_defaultPort";

  private TextView portLabel;
  private EditText portField;
  private TextView portHintLabel;

  private Context context;
  private int which;

  public PrefPortBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.which = which;

    if (this.which == DialogInterface.BUTTON_POSITIVE) {
      SharedPreferences settings = this.context.getSharedPreferences(
          Defaults.getSettingsName(), Defaults.getSettingsMode());

      SharedPreferences.Editor prefsEditor = settings.edit();

      String port = this.portField.getText().toString().trim();

      String errorStatus = null;
      // Stays 0 when parsing fails, e.g. on empty text or "80.5", so input that can't be parsed
      // falls into the range error below.
      int portNum = 0;
      
      try{
        portNum = Integer.parseInt(port);
      }catch(Exception e){
        
      }

      // port 1025-65535之间
      if (portNum <= 1024 || portNum > 65535) {
        errorStatus = this.context.getResources().getString(
            R.string.port_save_error);
      }

      if (errorStatus == null) {

        // putInt stores a number, so any reader of this key must use getInt.
        prefsEditor.putInt(defaultPortPrefKey, portNum);
        prefsEditor.commit();
        Toast.makeText(
            this.context,
            this.context.getResources().getString(R.string.portSavedTxt),
            Toast.LENGTH_SHORT).show();
      } else {
        try {
          AlertDialog.Builder errdlgBuilder = new AlertDialog.Builder(
              this.context);
          errdlgBuilder.setTitle(this.context.getResources().getString(
              R.string.portErrTitle));
          errdlgBuilder.setMessage(errorStatus);
          errdlgBuilder.setPositiveButton(this.context.getResources()
              .getString(R.string.okTxt), new PortBoxDismissListener(this));
          errdlgBuilder.create().show();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  protected View onCreateDialogView() {
    SharedPreferences settings = this.context.getSharedPreferences(
        Defaults.getSettingsName(), Defaults.getSettingsMode());

    LinearLayout linears = new LinearLayout(this.context);
    linears.setOrientation(LinearLayout.VERTICAL);
    linears.setPadding(10, 10, 10, 10);

    this.portLabel = new TextView(this.context);
    this.portLabel.setText(this.context.getResources().getString(
        R.string.newPortTxt));
    this.portLabel.setPadding(0, 8, 0, 4);

    this.portField = new EditText(this.context);
    this.portField.setSingleLine(true);
    // Numeric keyboard; the decimal flag also allows a point, which parseInt then rejects.
    this.portField.setInputType(InputType.TYPE_CLASS_NUMBER
        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    this.portField.setSelectAllOnFocus(true);

    // 默认端口号8888
    int port = settings.getInt(PrefPortBox.defaultPortPrefKey, FTPServerService.DEFAULT_PORT);
    String portStr = Integer.toString(port);

    this.portField.setText(portStr);

    this.portHintLabel = new TextView(this.context);
    // The hint reuses the range error text.
    this.portHintLabel.setText(this.context.getResources().getString(
        R.string.port_save_error));
    this.portHintLabel.setPadding(0, 8, 0, 4);
    this.portHintLabel.setTextSize(12);

    linears.addView(this.portLabel);
    linears.addView(this.portField);
    linears.addView(this.portHintLabel);

    return linears;
  }

}
