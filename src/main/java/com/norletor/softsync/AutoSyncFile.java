/*
 * Folder chooser that lets the user browse the device file tree and mark up to three folders for
 * syncing. Each resume or item click reloads the folder at currentPath through DirectoryLoadTask,
 * while items backs the list adapter and all position lookups. updateSelection keeps the selection
 * within three and drives an action mode whose title lists the chosen names; returnSelectedDirs
 * hands their full paths back as the "syncChosedDir" result and finishes.
 */
package com.norletor.softsync;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.common.util.DeviceUtils;
import com.norletor.ftpservice.Defaults;
import com.norletor.softdatacable.HelpWebView;
import com.norletor.softdatacable.R;
import com.norletor.softdatacable.SettingsPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AutoSyncFile extends SherlockListActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Path of the shown folder; null until the first load sets it to "/". Paths carry no trailing
     * slash except the root.
     */
    private String currentPath;
    /**
     * Entries of the shown folder; list positions index straight into it, so it must stay in step
     * with the adapter.
     */
    List items = new ArrayList();
    FileListAdapter adapter;
    ModifiedTimeComparator newestFirst = new ModifiedTimeComparator();
    /**
     * When true, updateSelection starts a fresh action mode instead of reusing the current one,
     * then resets the flag.
     */
    boolean actionModeStale = false;

    ActionMode actionMode;
    /**
     * Comma-separated names of up to three selected entries, used as the action mode title.
     */
    String selectedNames;

    ArrayList storageDir;

    @Override
    public void onCreate(Bundle icicle) {
        SharedPreferences prefs = this.getSharedPreferences(Defaults
                .getSettingsName(), Defaults.getSettingsMode());

        // The theme comes from the saved prefs_theme_list value (empty string when unset) and is
        // applied before super.onCreate so the window uses it.
        int themeId = DeviceUtils.getThemeResource(prefs.getString(
                "prefs_theme_list", ""));
        this.setTheme(themeId);

        // Window features must be requested before content is set; this enables the spinner shown
        // while a folder loads.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        getSupportActionBar()
                .setTitle(
                        getResources().getString(R.string.autoSyncNewTapLocalBtn));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        super.onCreate(icicle);
        setContentView(R.layout.autosyncfile);
        adapter = new FileListAdapter(this, this, R.layout.autosyncfileitem,
                items);
        setListAdapter(adapter);
        storageDir = Defaults.getStorageDir();

        getListView().setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume keeps the list current for the folder kept in currentPath.
        loadDirectory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends any open selection action mode so it does not outlive the activity.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onItemClick(AdapterView l, View v, int position, long id) {
        // Positions at or past the end of items are ignored.
        if (position < items.size()) {
            // A parent entry moves up one level, e.g. "/sdcard/DCIM" becomes "/sdcard"; at "/"
            // getParent returns null, which loadDirectory turns back into "/".
            if ((((LocalEntry) items.get(position))).isParent()) {
                this.currentPath = new File(this.currentPath).getParent();
            } else if (this.currentPath.equals("/")) {
                this.currentPath = this.currentPath
                        + (((LocalEntry) items.get(position))).getName();
            } else {
                this.currentPath = this.currentPath
                        + "/"
                        + (((LocalEntry) items.get(position))).getName();
            }
            loadDirectory();
        }
    }

    /**
     * Shows the progress spinner and starts an asynchronous load of currentPath, handing the task
     * this activity.
     */
    private void loadDirectory() {
        setSupportProgressBarIndeterminateVisibility(true);
        // Covers both the first load and stepping up from the root.
        if (currentPath == null) {
            currentPath = "/";
        }
        DirectoryLoadTask dlt = new DirectoryLoadTask(this);
        dlt.execute(new String[] { currentPath });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 1 (help) and 2 (settings) are the ones matched in onOptionsItemSelected.
        menu
                .add(0, 1, 1,
                        getResources().getString(R.string.helpTxt))
                .setIcon(R.drawable.action_about_holo_dark)
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_IF_ROOM
                                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(
                0,
                2,
                2,
                getResources().getString(
                        R.string.btn_settings_txt))
                .setIcon(R.drawable.action_settings).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow in the action bar simply closes this chooser.
            case android.R.id.home:
                finish();
                break;
            case 1:

                // Opens the help page with a title naming the auto-sync folder topic.
                Intent intent = new Intent();
                intent.setClass(this,
                        HelpWebView.class);
                intent.putExtra("extra_title",
                        this.getResources().getString(
                                R.string.help_autosync_folder));
                this.startActivity(intent);

                break;
            case 2:
                Intent intent2 = new Intent();
                intent2.setClass(this,
                        SettingsPreference.class);
                this.startActivity(intent2);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Builds full paths of selected entries in list order, e.g. "/sdcard" + "DCIM" gives
     * "/sdcard/DCIM" and "/" + "DCIM" gives "/DCIM".
     */
    final void returnSelectedDirs() {
        ArrayList<String> syncChosedDir = new ArrayList<String>();

        for (int i = 0; i < items.size(); i++) {
            if (((LocalEntry) items.get(i)).isSelected()) {
                syncChosedDir.add(currentPath + (currentPath.equals("/") ? "" : "/")
                        + ((LocalEntry) items.get(i)).getName());
            }
        }

        Intent intent = new Intent();
        intent.putStringArrayListExtra("syncChosedDir", syncChosedDir);
        // When hosted inside a parent activity, the result is set on the parent instead of on this
        // one.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Sets one entry's flag, then rescans every item to count selections and rebuild
     * selectedNames, so the title always reflects the whole list.
     */
    protected void updateSelection(int id, boolean value) {
        if (id < items.size()) {
            // set the selection status
            (((LocalEntry) items.get(id))).setSelected(value);

            // update the count
            selectedNames = "";
            int count = 0;
            boolean isSelected = false;
            for (int i = 0; i < items.size(); i++) {
                if ((((LocalEntry) items.get(i)).isSelected())) {
                    isSelected = true;
                    count++;
                    // Only the first three selected names reach the title; later selections still
                    // raise the count.
                    if (count <= 3) {
                        if (TextUtils.isEmpty(selectedNames)) {
                            selectedNames += (((LocalEntry) items.get(i)).getName());
                        } else {
                            selectedNames += (", " + ((LocalEntry) items.get(i))
                                    .getName());
                        }
                    }
                }
            }
            // Over the limit, the entry just selected is cleared again (which rebuilds the names)
            // and a toast is shown. The title then lists the three still selected.
            if (count > 3) {
                // selectedNames is a field, so the title set below uses the list rebuilt by this
                // nested call.
                updateSelection(id, false);
                adapter.notifyDataSetChanged();
                Toast.makeText(this, R.string.syncMaxDirAllowed,
                        Toast.LENGTH_SHORT).show();
            }
            // display the names of the first 3 selected entries
            if (isSelected) {
                // A new action mode starts on the first selection or when marked stale; otherwise
                // only its title changes.
                if (actionMode == null || actionModeStale) {
                    actionMode = startActionMode(new ActionModeCallback(this));
                    actionModeStale = false;
                }
                actionMode.setTitle(selectedNames);
            } else if (actionMode != null) {
                // Clearing the last selection ends the action mode and forgets it, so the next
                // selection starts a new one.
                actionMode.finish();
                actionMode = null;
                selectedNames = "";
            }
        }
    }
}
