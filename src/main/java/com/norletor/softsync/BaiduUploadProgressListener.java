/*
 * Relays Baidu PCS upload progress to the owning SyncThread's handler as messages with what 100.
 * Each Bundle holds sent bytes, total bytes, elapsed milliseconds and the current file name.
 */
package com.norletor.softsync;

import android.os.Bundle;
import android.os.Message;

import com.baidu.pcs.BaiduPCSStatusListener;

/**
 * The receiver of upload progress from Baidu PCS SDK
 */
class BaiduUploadProgressListener extends BaiduPCSStatusListener {
    BaiduUploadProgressListener(SyncThread aThis) {
        this.owner = aThis;
    }

    final SyncThread owner;
    @Override
    public long progressInterval() {
        return 1000;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onProgress(long bytes, long total) {
        if (owner.handler != null) {
            Message pMsg = Message.obtain();
            pMsg.what = 100;
            long mDuration = 0;
            // Elapsed time counts from owner.lastUploadTime, so that field must be set before the
            // upload starts for the value to mean anything.
            mDuration = System.currentTimeMillis() - owner.lastUploadTime;
            Bundle data = new Bundle();
            data.putLong("sent", bytes);
            data.putLong("total", total);
            data.putLong("elapsed", mDuration);
            data.putString("title", owner.currentFile);
            pMsg.obj = data;
            owner.handler.sendMessage(pMsg);
        }
    }
}
