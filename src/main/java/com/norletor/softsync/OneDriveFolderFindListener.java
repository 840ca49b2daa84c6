package com.norletor.softsync;

import com.norletor.softdatacable.R;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of LiveOperationListener for search existing OneDrive folder.
 */
class OneDriveFolderFindListener implements LiveOperationListener {

    /**
     * Construct a new instance.
     */
    OneDriveFolderFindListener(SyncThread aThis, String folderName) {
        this.owner = aThis;
        this.folderName = folderName;
    }
    /**
     * Name compared exactly, case included, against each entry of the listing.
     */
    private final String folderName;

    final SyncThread owner;

    /**
     * The owner's waiting flag is cleared on every path. When no entry matches, folderFound and
     * folderId are left unchanged.
     */
    @Override
    public void onComplete(LiveOperation operation) {
        JSONObject result = operation.getResult();
        if (result.has("error")) {
            
            JSONObject error = result.optJSONObject("error");
            String message = error.optString("message");
            String code = error.optString("code");
            // Response errors reuse code 2003, the same code onError sets.
            owner.errorCode = 2003;
            owner.errorMessage = code + ": " + message;
            owner.setWaiting(false);
            owner.logMessage(owner.errorMessage, owner.errorCode);
        } else {
            JSONArray data = result.optJSONArray("data");
            // Stops at the first folder whose name matches. A file with the same name is skipped,
            // because the type must be "folder".
            for (int i = 0; i < data .length(); i++) {
                // Read a returned JSON object as a remote file entry.
                RemoteEntry entry = RemoteEntry.parse(data.optJSONObject(i));
                // Check whether a folder has been found just now
                if (entry.getType().equals("folder") && entry.getName().equals(folderName)) {
                    owner.folderFound = true;
                    // The match is stored as folderId, unlike the search listener, which sets
                    // rootFolderId.
                    owner.folderId = entry.getId();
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
