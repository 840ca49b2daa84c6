/*
 * Closes the search dialog without reading its fields or calling the search callback.
 */
package com.norletor.filemanager.filedialog;

import android.view.View;

class SearchCancelListener implements View.OnClickListener {
	final SearchDialog dialog;

	SearchCancelListener(SearchDialog searchDialog) {
		dialog = searchDialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
	}
}
