/*
 * Final step of the Live quota query. It parses the JSON reply into the shared QuotaInfo, posts it
 * as a code 10 message to the task's handler for display and then stops the spinner. A failed
 * operation posts nothing and only stops the spinner, so the screen keeps its previous quota text.
 */
package com.norletor.softsync;

import android.os.Message;

import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;

import org.json.JSONObject;

class QuotaOperationListener implements LiveOperationListener {
    final QuotaAuthListener authListener;
    private final QuotaInfo info;

    QuotaOperationListener(QuotaAuthListener quotaAuthListener, QuotaInfo result) {
        super();
        authListener = quotaAuthListener;
        info = result;
    }

    public void onComplete(LiveOperation operation) {
        JSONObject result = operation.getResult();

        // A reply with "error" stores its message with a non-zero status. Otherwise optLong gives 0
        // for a missing field.
        if (result.has("error")) {
            JSONObject error = result.optJSONObject("error");
            String message = error.optString("message");
            info.setStatusCode(-1);
            info.setMessage(message);
        } else {
            // The status stays at its initial 0 on this path, which the handler reads as success.
            info.setTotal(result.optLong("quota"));
            info.setAvailable(result.optLong("available"));
        }

        Message message = Message.obtain();
        // Code 10 matches the quota case in AutoSyncNewHandler.
        message.what = 10;
        message.obj = info;
        authListener.task.handler.sendMessage(message);

        authListener.task.activity.setSupportProgressBarIndeterminateVisibility(false);
    }

    public void onError(LiveOperationException exception,
                        LiveOperation operation) { // Operation Error
        authListener.task.activity.setSupportProgressBarIndeterminateVisibility(false);
    }

}
