package com.norletor.softdatacable;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

/**
 * Alert dialog builder that can show a second, smaller message under the main one.
 */
public class DialogBuilder extends AlertDialog.Builder {

	public DialogBuilder(Context context) {
		super(context);
	}

	/**
	 * Puts the text in a smaller TextView below the dialog's message.
	 */
	public DialogBuilder setSecondMessage(int resId) {
		TextView secondMessage = new TextView(getContext());
		secondMessage.setText(resId);
		secondMessage.setTextSize(12.0f);
		secondMessage.setPadding(20, 10, 20, 10);
		setView(secondMessage);
		return this;
	}
}
