/*
 * Lists the subdirectories of one path on a background thread, then replaces the activity's shared
 * item list with them on the UI thread. Any open selection bar is finished before the swap, which
 * clears the old selections. At the root, only storage directories are listed, and they are
 * flagged as directories, which hides their checkboxes. Anywhere else, a parent entry is added for
 * moving up.
 */
package com.norletor.softsync;

import android.os.AsyncTask;

import com.norletor.softdatacable.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryLoadTask extends AsyncTask {
    final AutoSyncFile activity;
    private String currentPath;

    public DirectoryLoadTask(AutoSyncFile act) {
        super();
        activity = act;
    }


    protected List loadDirectory(String... params) {
        List newDirs = new ArrayList();

        try {
            currentPath = params[0];
            File file = new File(currentPath);
            File[] result = file.listFiles();
            boolean rootDir = false;
            // If the path cannot be listed, or is an empty non-root directory, the result is just
            // the parent entry, so the user can still go back.
            if (result == null || (result.length == 0 && !currentPath.equals("/"))) {
                // The parent entry's time is the clock plus 86400 ms, which places it ahead of
                // entries with current or older times in a newest-first order.
                newDirs.add(new LocalEntry(activity.getResources().getString(R.string.parentDir), System.currentTimeMillis() + 24*3600, true, false));
                return newDirs;
            } else {
                if (currentPath.equals("/")) {   // In the root directory
                    rootDir = true;
                }
                for (int i = 0; i < result.length; i++) {
                    // In the root directory only the storage directories (or any directory if none is defined) are listed
                    if (rootDir && !(result[i].isDirectory() && (activity.storageDir==null || activity.storageDir.contains(result[i].getName())))) {
                        continue;
                    }

                    if (result[i].isDirectory()) {
                        if (rootDir)
                            newDirs.add(new LocalEntry(result[i].getName(), result[i].lastModified(), false, true));
                        else
                            newDirs.add(new LocalEntry(result[i].getName(), result[i].lastModified(), false, false));
                    }
                }
                if (!currentPath.equals("/"))
                    newDirs.add(new LocalEntry(activity.getResources().getString(R.string.parentDir), System.currentTimeMillis() + 24*3600, true, false));
                Collections.sort(newDirs, activity.newestFirst);
                return newDirs;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newDirs;
    }

    protected void updateList(List result) {
        if (result != null) {
            if (activity.actionMode!=null) {
                activity.actionMode.finish();
                activity.actionMode = null;
            }
            activity.selectedNames = "";
            activity.items.clear();
            activity.items.addAll(result);
            activity.adapter.notifyDataSetChanged();
        }
        // Runs even when the result is null, so the spinner always stops.
        activity.setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadDirectory((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        updateList((List) result);
    }
}
