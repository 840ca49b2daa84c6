/*
 * Receives result codes on the UI thread and turns them into toasts and widget updates on the
 * AutoSyncNew screen. Each message first hides the progress spinner and clears the activity's
 * connecting flag, so any reply ends the busy state. Codes 0 to 4 report a connection check, and
 * code 10 carries a QuotaInfo posted by QuotaTask or QuotaOperationListener.
 */
package com.norletor.softsync;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norletor.filemanager.filedialog.util.FileUtils;
import com.norletor.softdatacable.R;

class AutoSyncNewHandler extends Handler {

    final AutoSyncNew activity;

    AutoSyncNewHandler(AutoSyncNew act) {
        super();
        activity = act;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.setSupportProgressBarIndeterminateVisibility(false);
        activity.connectingFlag = false;
        switch (msg.what) {
            case 0:   // Validation Success
                // The toast is skipped while the activity's loading flag is set, but the test
                // button still turns green and shows the success text.
                if (!activity.loadingFlag) Toast.makeText(activity, R.string.syncValidateSuccess, Toast.LENGTH_SHORT).show();
                Button button = (Button) activity.findViewById(R.id.autoSyncNewTestButton);
                button.setText(R.string.syncValidateSuccess);
                button.setTextColor(activity.getResources().getColor(R.color.green));
                break;
            case 1:   // Internal Error
                Toast.makeText(activity, R.string.internalError, Toast.LENGTH_SHORT).show();
                break;
            case 2:   // Invalid Username or Password
                Toast.makeText(activity, R.string.syncInvalidUser, Toast.LENGTH_SHORT).show();
                break;
            case 3:   // Hostname or IP address is not reachable
                Toast.makeText(activity, activity.getResources().getString(R.string.syncHostUnknown) + " " + activity.remoteHost, Toast.LENGTH_SHORT).show();
                break;
            case 4:   // Remote Server Errors
                Toast.makeText(activity, R.string.syncRemoteError, Toast.LENGTH_SHORT).show();
                break;
            case 10:   // Quota retrieved
                QuotaInfo quota = (QuotaInfo) msg.obj;
                TextView quotaTxt = (TextView) activity.findViewById(R.id.autoSyncQuotaTxt);
                // Status 0 means the query succeeded, so the total and available sizes are
                // formatted; any other status shows the stored message instead.
                if (quota.getStatusCode() == 0)
                    quotaTxt.setText(activity.getResources().getString(R.string.quotaTxt) + ": " + FileUtils.formatSizeLabel(quota.getTotal()) + ",    " +
                            activity.getResources().getString(R.string.availTxt) + ": " + FileUtils.formatSizeLabel(quota.getAvailable()));
                else quotaTxt.setText(quota.getMessage());
                break;
            default:
                break;
        }
        // Drops any still-queued messages with the same code, so a burst of identical results is
        // not shown again.
        this.removeMessages(msg.what);
    }
}
