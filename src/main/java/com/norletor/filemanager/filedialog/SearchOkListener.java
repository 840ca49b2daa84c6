/*
 * Closes the search dialog, then reads the keyword, the case and search-all checkboxes, and hands
 * them to the dialog's callback.
 */
package com.norletor.filemanager.filedialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norletor.softdatacable.R;

class SearchOkListener implements View.OnClickListener {
	final SearchDialog dialog;

	SearchOkListener(SearchDialog searchDialog) {
		dialog = searchDialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
		// The fields are read after dismiss because the dialog still holds contentView; without a
		// callback the tap only closes the dialog.
		if (dialog.callback != null) {
			boolean caseSensitive = ((CheckBox) dialog.contentView
					.findViewById(R.id.searchcase)).isChecked();
			boolean searchAll = ((CheckBox) dialog.contentView
					.findViewById(R.id.searchall)).isChecked();
			String keyword = ((EditText) dialog.contentView
					.findViewById(R.id.searchedit)).getText().toString();
			dialog.callback.search(keyword, searchAll, caseSensitive);
		}
	}
}
