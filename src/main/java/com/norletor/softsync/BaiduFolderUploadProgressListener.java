/*
 * Forwards upload progress from the Baidu PCS SDK to the owning SyncThread's handler as messages
 * with what 100. Each message carries a Bundle of sent bytes, total bytes, milliseconds elapsed
 * since owner.lastUploadTime and the owner's current file name.
 */
package com.norletor.softsync;

import android.os.Bundle;
import android.os.Message;

import com.baidu.pcs.BaiduPCSStatusListener;

/**
 * The receiver of transfer progress from Baidu PCS SDK
 */
class BaiduFolderUploadProgressListener extends
        BaiduPCSStatusListener {
    BaiduFolderUploadProgressListener(SyncThread aThis) {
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
        // With no handler on the owner, progress is dropped and no message is built.
        if (owner.handler != null) {
            Message pMsg = Message.obtain();
            pMsg.what = 100;
            long mDuration = 0;
            // Elapsed time is counted from owner.lastUploadTime, set before each upload.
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
