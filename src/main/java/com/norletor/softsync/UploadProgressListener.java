/*
 * Adapts FTP transfer callbacks into progress reports. started resets the count, names the upload
 * after the file, sets the file's size as the total and reports zero. Each transferred chunk then
 * adds to a running byte count that is reported, and completion reports the final count again.
 */
package com.norletor.softsync;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;

public class UploadProgressListener implements FTPDataTransferListener {

    private long transferred = 0;
    private File file = null;
    private TransferProgressReporter callback;

    public UploadProgressListener(File info, TransferProgressReporter reporter) {
        file = info;
        callback = reporter;
    }

    @Override
    public void started() {
        transferred = 0;
        if (file != null && callback != null) {
            callback.setTitle(file.getName());
            callback.setTotalBytes(file.length());
            callback.reportProgress(transferred);
        }
    }

    @Override
    public void transferred(int length) {
        // For example, chunks of 4096 and 1024 bytes report 4096 and then 5120.
        transferred += length;
        if (callback != null) callback.reportProgress(transferred);
    }

    @Override
    public void completed() {
        if (callback != null) callback.reportProgress(transferred);
    }

    @Override
    public void aborted() {
        // Do nothing at the moment
    }

    @Override
    public void failed() {
        // Do nothing at the moment
    }
}
