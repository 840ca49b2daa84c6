/*
 * Second step of the Live quota query. When authentication finishes with a connected session, it
 * starts an asynchronous request for the quota resource, and the reply goes to
 * QuotaOperationListener with the same QuotaInfo. Any other status, or an auth error, only stops
 * the spinner, since QuotaTask leaves the spinner running for this cloud type and no message is
 * posted.
 */
package com.norletor.softsync;

import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

class QuotaAuthListener implements LiveAuthListener {
    final QuotaTask task;
    private final QuotaInfo info;

    QuotaAuthListener(QuotaTask quotaTask, QuotaInfo result) {
        super();
        task = quotaTask;
        info = result;
    }

    public void onAuthComplete(LiveStatus status,
                               LiveConnectSession session, Object userState) {
        if (status == LiveStatus.CONNECTED) {
            LiveConnectClient client = new LiveConnectClient(session);
            client.getAsync("me/skydrive/quota", new QuotaOperationListener(this, info));
        } else {
            task.activity.setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    public void onAuthError(LiveAuthException exception,
                            Object userState) { // Auth Error
        task.activity.setSupportProgressBarIndeterminateVisibility(false);
    }
}
