/*
 * Drives the contextual action bar used while directories are selected in the local folder list.
 * Creating the mode adds Accept and Cancel items, and tapping either one ends the mode; Accept
 * first hands the selection back through the activity. However the mode ends, every entry's
 * selected flag is cleared, the list is refreshed and the activity marks the mode as stale.
 */
package com.norletor.softsync;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norletor.softdatacable.R;

final class ActionModeCallback implements ActionMode.Callback {
    final AutoSyncFile activity;

    public ActionModeCallback(AutoSyncFile act) {
        activity = act;
    }

    @Override
    public boolean onActionItemClicked(ActionMode menu, MenuItem item) {

        // Item ids are the ones assigned in onCreateActionMode: 100 accepts the selection, while
        // 101 only falls through to finishing the mode.
        switch (item.getItemId()) {
            case 100:
                activity.returnSelectedDirs();
                break;
            case 101:   // Cancel Selection
                break;
            default:
                break;
        }
        menu.finish();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode menu, Menu menuItem) {
        menuItem.add(Menu.FIRST, 100, 1, activity.getResources().getString(R.string.acceptUpperTxt)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuItem.add(Menu.FIRST, 101, 2, activity.getResources().getString(R.string.cancelUpperTxt)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode menu) {
        // Runs on every exit, including DirectoryLoadTask finishing the mode before it replaces
        // the list, so no selection outlives the bar.
        for (int i = 0; i < activity.items.size(); i++) {
            ((LocalEntry) activity.items.get(i)).setSelected(false);
        }
        activity.adapter.notifyDataSetChanged();
        activity.actionModeStale = true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode menu, Menu menuItem) {
        return false;
    }
}
