/*
 * Handles the result of a Baidu OAuth login for the main sync view. On success it puts the access
 * token and user name into the owner's session and into shared preferences, shows a toast naming
 * the user, and opens AutoSyncNew with syncMode 1. Cancel and exception callbacks only show a
 * toast.
 */
package com.norletor.softsync;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.baidu.oauth.BaiduOAuth.BaiduOAuthResponse;
import com.baidu.oauth.BaiduOAuth.OAuthListener;
import com.norletor.ftpservice.Defaults;
import com.norletor.softdatacable.R;

/**
 * 获取Baidu授权的回调类。
 */
class BaiduOAuthCallbackListener implements OAuthListener {


    BaiduOAuthCallbackListener(AutoSyncView aThis) {
        this.owner = aThis;
    }

    final AutoSyncView owner;

    @Override
    public void onCancel() {
            Toast.makeText(owner.getApplicationContext(), R.string.loginCancel,
                    Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onComplete(BaiduOAuthResponse response) {
        // A null response is ignored: the session is not updated, no toast is shown and no new
        // screen opens.
        if (null != response) {
            owner.baiduSession.setAccessToken(response.getAccessToken());
            owner.baiduSession.setUserName(response.getUserName());
            // 将访问令牌写入本地保存设置，供以后再次使用。
            SharedPreferences.Editor editor = owner
                    .getSharedPreferences(Defaults.getSettingsName(),
                            Defaults.getSettingsMode()).edit();
            // The token and name are written under the keys baidu_auth and baidu_name in the
            // settings file named by Defaults.
            editor.putString("baidu_auth",
                            response.getAccessToken());
            editor.putString("baidu_name",
                    response.getUserName());
            // commit writes the preferences synchronously, so they are stored before the next
            // screen is started.
            editor.commit();
            Toast.makeText(
                    owner.getApplicationContext(),
                    owner.getResources()
                            .getString(R.string.loginSuccess)
                            + " ("
                            + response.getUserName() + ")",
                    Toast.LENGTH_SHORT).show();
            // 启动同步任务设置窗口
            Intent intent = new Intent();
            // syncMode 1 is the same value the main view passes when a Baidu token is already
            // present, so both paths open the same kind of new task.
            intent.putExtra("syncMode", 1);
            intent.setClass(owner, AutoSyncNew.class);
            owner.startActivity(intent);
        }
    }

    @Override
    public void onException(String msg) {
            Toast.makeText(
                    owner.getApplicationContext(),
                    owner.getResources().getString(
                            R.string.loginFailure) + ": " + msg,
                    Toast.LENGTH_SHORT).show();
    }

}
