/*
 * A Dialog that only passes a context and theme resource to Dialog's constructor.
 */
package com.norletor.softdatacable;

import android.app.Dialog;
import android.content.Context;

public class ThemedDialog extends Dialog {

	public ThemedDialog(Context context, int theme) {
		super(context, theme);
	}
	
}
