package com.norletor.softsync;

import com.norletor.softdatacable.R;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of LiveOperationListener for search all content in
 * OneDrive folder.
 */
class OneDriveFolderSearchListener implements LiveOperationListener {

    /**
     * Construct a new instance.
     */
    OneDriveFolderSearchListener(SyncThread aThis) {
        this.owner = aThis;
    }

    final SyncThread owner;

    /**
     * The waiting flag is cleared on every path. When no entry matches, folderFound and
     * rootFolderId keep their earlier values.
     */
    @Override
    public void onComplete(LiveOperation operation) {
        // The result holds either an "error" object or a "data" array of child entries; only
        // "error" is tested before reading "data".
        JSONObject result = operation.getResult();
        if (result.has("error")) {
            
            JSONObject error = result.optJSONObject("error");
            String message = error.optString("message");
            String code = error.optString("code");
            // Response errors reuse code 2003, the same code onError sets, so the two cases share
            // one code.
            owner.errorCode = 2003;
            owner.errorMessage = code + ": " + message;
            owner.setWaiting(false);
            owner.logMessage(owner.errorMessage, owner.errorCode);
        } else {
            JSONArray data = result.optJSONArray("data");
            // Stops at the first folder whose name equals the owner's device name. A file with
            // that name does not match, because the type must be "folder".
            for (int i = 0; i < data .length(); i++) {
                // Read a returned JSON object as a remote file entry.
                RemoteEntry entry = RemoteEntry.parse(data.optJSONObject(i));
                // Check whether a folder has been found just now
                if (entry.getType().equals("folder") && entry.getName().equals(owner.deviceName)) {
                    owner.folderFound = true;
                    // The match is stored as rootFolderId, not folderId.
                    owner.rootFolderId = entry.getId();
                    owner.logMessage(owner.context.getResources().
                            getString(R.string.msFolderExist, 
                                    entry.getName()), 0);
                    break;
                }
            }
        }
        // The current task is complete, then set the flag of
        // waiting to false.
        owner.setWaiting(false);
    }

    @Override
    public void onError(LiveOperationException exception, LiveOperation operation) {
        owner.errorCode = 2003;
        owner.errorMessage = exception.getMessage();
        // The current task is complete, then set the flag of
        // waiting to false.
        owner.setWaiting(false);
        owner.logMessage(owner.errorMessage, owner.errorCode);
    }
}
