/*
 * Holds one sync task's settings and state as plain fields: connection details, local folders,
 * schedule and network flags, options, progress and result. Every field except id and timestamp is
 * set in the constructor. Only id, result and timestamp have setters, so the other fields keep
 * their constructor values for the object's life.
 */
package com.norletor.softsync;

/**
 * One row of sdc_tasks. TaskDatabase builds it and sets the id and the timestamp; the getters are
 * named after the columns they hold.
 */
public class SyncTask {
    private int id;
    private String taskName;
    /**
     * SyncThread reads 1 as Baidu and 10 as Live/OneDrive, and treats any other value as FTP.
     */
    private int mode;
    private String remoteAddr;
    private int remotePort;
    /**
     * An empty or null user makes SyncThread log in anonymously.
     */
    private String remoteUser;
    private String remotePwd;
    /**
     * Holds one or more folder paths joined by "@!@", which SyncThread splits on.
     */
    private String localFolder;
    private int syncSchedule;
    /**
     * SyncThread allows a run on Wi-Fi or mobile only when the matching flag is 1.
     */
    private int syncWifi;
    private int syncMobile;
    private int multiThread;
    /**
     * When this is 1, SyncThread deletes each local file after it is uploaded or skipped.
     */
    private int deleteLocal;
    private int secureFtp;
    private String note;
    private int progress;
    /**
     * SyncThread writes 4 to this column while a run is in progress, then 1 on success or 2 on
     * failure.
     */
    private int result;
    private long timestamp;

    public SyncTask(String taskName, int mode, String remoteAddr, int remotePort,
            String remoteUser, String remotePwd, String localFolder, int syncSchedule,
            int syncWifi, int syncMobile, int multiThread, int deleteLocal, int secureFtp,
            String note, int progress, int result) {
        this.taskName = taskName;
        this.mode = mode;
        this.remoteAddr = remoteAddr;
        this.remotePort = remotePort;
        this.remoteUser = remoteUser;
        this.remotePwd = remotePwd;
        this.localFolder = localFolder;
        this.syncSchedule = syncSchedule;
        this.syncWifi = syncWifi;
        this.syncMobile = syncMobile;
        this.multiThread = multiThread;
        this.deleteLocal = deleteLocal;
        this.secureFtp = secureFtp;
        this.note = note;
        this.progress = progress;
        this.result = result;
    }

    public void setId(int value) {
        id = value;
    }

    public int getId() {
        return id;
    }

    public String getTaskName() {
        return taskName;
    }

    public int getMode() {
        return mode;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getRemoteUser() {
        return remoteUser;
    }

    public String getRemotePwd() {
        return remotePwd;
    }

    public String getLocalFolder() {
        return localFolder;
    }

    public int getSyncSchedule() {
        return syncSchedule;
    }

    public int getSyncWifi() {
        return syncWifi;
    }

    public int getSyncMobile() {
        return syncMobile;
    }

    public int getMultiThread() {
        return multiThread;
    }

    public int getDeleteLocal() {
        return deleteLocal;
    }

    public int getSecureFtp() {
        return secureFtp;
    }

    public String getNote() {
        return note;
    }

    public int getProgress() {
        return progress;
    }

    public void setResult(int value) {
        result = value;
    }

    public int getResult() {
        return result;
    }

    public void setTimestamp(long value) {
        timestamp = value;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
