/*
 * Fetches the storage quota for a cloud account and hands it to a UI handler as a code 10 message.
 * The spinner is shown before any work starts. For cloud type 1, the query runs synchronously in
 * the background, and the result is posted and the spinner hidden once it returns. For type 10,
 * the background step only starts Live authentication and returns null, leaving the listeners to
 * post the result and hide the spinner.
 */
package com.norletor.softsync;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.baidu.pcs.BaiduPCSActionInfo.PCSQuotaResponse;
import com.baidu.pcs.BaiduPCSClient;
import com.microsoft.live.LiveAuthClient;

import java.util.Arrays;

class QuotaTask extends AsyncTask {
    final AutoSyncNew activity;
    private String token;
    Handler handler;
    private int type;

    public QuotaTask(AutoSyncNew act, String tk, Handler uiHandler, int cloudType) {
        super();
        activity = act;
        token = tk;
        handler = uiHandler;
        type = cloudType;
    }

    protected QuotaInfo queryQuota(String... params) {
        QuotaInfo quota = null;

        switch (type) {
            case 1:
                // Without a token no query is made, so quota stays null and nothing is posted.
                if (token != null) {
                    quota = new QuotaInfo();
                    try {
                        BaiduPCSClient api = new BaiduPCSClient();
                        api.setAccessToken(token);
                        PCSQuotaResponse response = api.quota();
                        quota.setTotal(response.total);
                        // Available space is total minus used; for example, 2048 total and 512
                        // used gives 1536.
                        quota.setAvailable(response.total - response.used);
                        // The service's error code becomes the status, and the handler treats 0 as
                        // success.
                        quota.setStatusCode(response.status.errorCode);
                        quota.setMessage(response.status.message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure is reported as status -1 together with the exception
                        // message.
                        quota.setStatusCode(-1);
                        quota.setMessage(e.getMessage());
                    }
                }
                break;
            case 10:
                // The result is delivered asynchronously by the auth listener
                QuotaInfo liveQuota = new QuotaInfo();
                LiveAuthClient authClient = new LiveAuthClient(activity, "YOUR_LIVE_CLIENT_ID");
                authClient.initialize(Arrays.asList(LiveScopes.SCOPES), new QuotaAuthListener(this, liveQuota));
                break;
            default:
                break;
        }
        return quota;
    }

    protected void deliverResult(QuotaInfo quota) {
        if (quota != null) {
            Message message = Message.obtain();
            message.what = 10;
            message.obj = quota;
            handler.sendMessage(message);
        }
        // Only type 1 stops the spinner here; for type 10 the listeners stop it themselves.
        if (type == 1) activity.setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return queryQuota((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((QuotaInfo) result);
    }

    @Override
    protected void onPreExecute() {
        activity.setSupportProgressBarIndeterminateVisibility(true);
    }

}
