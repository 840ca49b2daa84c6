/*
 * Forwards a tap on a row's checkbox to the activity's selection logic. It passes the row position
 * captured when the row was bound and the checkbox state after the tap has toggled it.
 */
package com.norletor.softsync;

import android.view.View;
import android.widget.CheckBox;

class CheckBoxClickListener implements View.OnClickListener {
    final FileListAdapter adapter;
    private final int position;

    CheckBoxClickListener(FileListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        CheckBox button = (CheckBox) view;
        adapter.activity.updateSelection(position, button.isChecked());
    }
}
