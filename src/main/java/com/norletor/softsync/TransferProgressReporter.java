/*
 * Sends transfer progress from a SyncThread to a Handler as messages with what 200. Each Bundle
 * holds sent bytes, total bytes, title and the milliseconds since the reporter was created.
 * Callers set the title and total with the setters before reporting; until then they stay an empty
 * string and 0.
 */
package com.norletor.softsync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 用于向另一个线程报告进度的委托类。
 */
public class TransferProgressReporter {
    final SyncThread owner;
    /**
     * 创建一个新{@link TransferProgressReporter}实例。
     *
     * @param handler 处理进度报告的Handler
     */
    public TransferProgressReporter(SyncThread aThis, Handler handler) {
        owner = aThis;
        this.handler = handler;
        title = "";
        totalBytes = 0;
        // Elapsed time is measured from construction, so the clock starts when the reporter is
        // created, not at the first report.
        startTime = System.currentTimeMillis();

    }

    private Handler handler;

    private long totalBytes;
    private String title;
    private long startTime;

    /**
     * 报告进度。
     *
     * @param progressBytes 已完成的字节数
     */
    public void reportProgress(long progressBytes) {
        // With a null handler, reports are dropped and no message is built.
        if (handler != null) {
            Message pMsg = Message.obtain();
            pMsg.what = 200;
            Bundle data = new Bundle();
            data.putLong("sent", progressBytes);
            data.putLong("total", totalBytes);
            data.putString("title", title);
            data.putLong("elapsed", System.currentTimeMillis()
                    - startTime);
            pMsg.obj = data;
            handler.sendMessage(pMsg);
        }
    }

    /**
     * 设置标题。
     *
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 设置总字节数。
     *
     */
    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }
}
