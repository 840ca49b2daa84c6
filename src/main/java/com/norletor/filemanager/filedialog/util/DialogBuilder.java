/*
 * Builds an AlertDialog.Builder whose view is a vertical, padded layout. The layout holds an
 * optional label above a single-line text field that fills the width. Callers add the title and
 * buttons to the returned builder.
 */
package com.norletor.filemanager.filedialog.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogBuilder {

  public static AlertDialog.Builder createInputDialog(Context context, TextView text, EditText input) {
    LinearLayout layout = new LinearLayout(context);
    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(30, 0, 30, 10);

    // A fresh EditText made here is not returned, so callers that need the entered text must pass
    // their own.
    if (null == input)
      input = new EditText(context);
    input.setSingleLine();

    if (null != text) layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    layout.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    return new AlertDialog.Builder(context).setView(layout);
  }
}
