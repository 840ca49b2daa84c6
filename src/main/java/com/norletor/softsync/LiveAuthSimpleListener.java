/*
 * Receives the outcome of a OneDrive (Live) login for the main view. A CONNECTED status hands the
 * session to owner.startSyncTask. Any other status, or an auth error, shows a short toast built
 * from a string resource plus the status or the exception message.
 */
package com.norletor.softsync;

import android.widget.Toast;

import com.norletor.softdatacable.R;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

/**
 * SkyDrive账户获取授权的回调类。
 */
class LiveAuthSimpleListener implements LiveAuthListener {

    /**
     * 创建一个新的实例对象。
     *
     * @param aThis  主视图类对象引用
     */
    LiveAuthSimpleListener(AutoSyncView aThis) {
        this.owner = aThis;
    }
    final AutoSyncView owner;

    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session,
            Object userState) {
        // Only CONNECTED counts as success; any other status is reported to the user and no new
        // login is started.
        if (status == LiveStatus.CONNECTED) {
            // 获取授权成功，启动同步任务，并将授权状态传递给任务
            owner.startSyncTask(session);
        } else {
            // 授权失败，显示提示信息。
            Toast.makeText(
                    owner,
                    owner.getResources().getString(
                            R.string.msLoginTxt)
                            + "\n(status: " + status + ")",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAuthError(LiveAuthException exception, Object userState) {
        // The exception message is shown in parentheses on a second line under the failure text.
        Toast.makeText(
                owner,
                owner.getResources().getString(
                        R.string.loginFailure) + "\n(" + exception.getMessage() + ")",
                Toast.LENGTH_SHORT).show();
    }

}
