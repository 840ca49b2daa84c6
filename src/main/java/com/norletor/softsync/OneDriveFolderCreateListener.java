package com.norletor.softsync;

import com.norletor.softdatacable.R;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;

import org.json.JSONObject;

/**
 * Implementation of LiveOperationListener for create OneDrive folder.
 */
class OneDriveFolderCreateListener implements LiveOperationListener {

    /**
     * Construct a new instance.
     */
    OneDriveFolderCreateListener(SyncThread aThis) {
        this.owner = aThis;
    }

    final SyncThread owner;
    /**
     * The waiting flag is cleared after success, after a tolerated error and after a failure
     * alike.
     */
    @Override
    public void onComplete(LiveOperation operation) {
        JSONObject result = operation.getResult();
        if (result.has("error")) {
            JSONObject error = result.optJSONObject("error");
            String message = error.optString("message");
            // For resource_already_exists no code or message is set, and folderId is not updated,
            // so it keeps whatever value the owner already had.
            String code = error.optString("code");
            // It is not an error if the folder has existed yet.
            if (code.equals("resource_already_exists")) {
                // Ignore the error
            } else {
                // Create failures reported in the response use 2004, while onError uses 2003.
                owner.errorCode = 2004;
                owner.errorMessage = code + ": " + message;
                owner.logMessage(owner.errorMessage, owner.errorCode);
            }
        } else {
            // A folder has been created just now.
            owner.folderId = result.optString("id");
            owner.logMessage(owner.context.getResources().
                    getString(R.string.msFolderCreated, 
                            result.optString("name")), 0);
        }
        // The current task is complete, then set the flag of
        // waiting to false.
        owner.setWaiting(false);
    }

    @Override
    public void onError(LiveOperationException exception, LiveOperation operation) {
        // Exceptions report 2003 even though this listener handles a create request.
        owner.errorCode = 2003;
        owner.errorMessage = exception.getMessage();
        // The current task is complete, then set the flag of
        // waiting to false.
        owner.setWaiting(false);
        owner.logMessage(owner.errorMessage, owner.errorCode);
    }
}
