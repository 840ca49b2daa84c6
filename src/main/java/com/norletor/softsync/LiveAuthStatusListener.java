/*
 * Handles the Live auth result for the main view while a loading dialog may be showing. Each
 * callback first closes and clears owner.loadingDialog. A CONNECTED status then starts the sync
 * task with the session. Other statuses show a toast and call owner.loginSkydrive with the client
 * given to the constructor, so login begins again. An auth error only shows a toast.
 */
package com.norletor.softsync;

import android.widget.Toast;

import com.norletor.softdatacable.R;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

/**
 * SkyDrive身份验证回调监听类。
 */
class LiveAuthStatusListener implements LiveAuthListener {

    /**
     * 创建一个新的实例对象。
     *
     * @param aThis  主视图类对象
     * @param client 会话客户端类对象引用
     */
    LiveAuthStatusListener(AutoSyncView aThis, LiveAuthClient client) {
        this.owner = aThis;
        authClient = client;
    }
    private final LiveAuthClient authClient;
    final AutoSyncView owner;
    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session,
            Object userState) {
        // Setting loadingDialog to null after dismissing it stops a later callback from dismissing
        // the same dialog again.
        if (owner.loadingDialog != null
                && owner.loadingDialog.isShowing()) {
            owner.loadingDialog.dismiss();
            owner.loadingDialog = null;
        }
        if (status == LiveStatus.CONNECTED) {
            owner.startSyncTask(session);
        } else {
            // 显示错误提示
            Toast.makeText(
                    owner,
                    owner.getResources().getString(
                            R.string.msLoginTxt)
                            + "\n(status: " + status + ")", Toast.LENGTH_SHORT).show();
            // Unlike an auth error, a status other than CONNECTED starts login again with the same
            // client.
            owner.loginSkydrive(authClient);
        }
    }

    @Override
    public void onAuthError(LiveAuthException exception, Object userState) {
        if (owner.loadingDialog != null
                && owner.loadingDialog.isShowing()) {
            owner.loadingDialog.dismiss();
            owner.loadingDialog = null;
        }
        Toast.makeText(
                owner,
                owner.getResources().getString(
                        R.string.loginFailure) + "\n(" + exception.getMessage() + ")",
                Toast.LENGTH_SHORT).show();
    }

}
