/*
 * Creates and upgrades the local SQLite store of sync task definitions and their run log, in a
 * database file at schema version 1. Task rows hold connection, folder, schedule and network
 * settings plus the last progress, result and timestamp, and log rows refer to a task through
 * _TASKID. An upgrade drops both tables, recreates them empty and sets TaskDatabase.enabled.
 */
package com.norletor.softsync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SyncDatabaseHelper extends SQLiteOpenHelper {

    SyncDatabaseHelper(Context context) {
        super(context, "sdc.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Defaults turn Wi-Fi sync and multithreading on, and turn mobile sync, local deletion and
        // secure FTP off.
        db.execSQL("create table if not exists sdc_tasks ("
                + "_TASKID integer primary key autoincrement, "
                + "_TASKNAME text not null, _TASKMODE integer default 0, _REMOTEADDR text not null, "
                + "_REMOTEPORT integer not null, _REMOTEUSERNAME text, _REMOTEPWD text, "
                + "_LOCALFOLDER text not null, "
                + "_SYNCSCEDULE integer default 0, _SYNCWIFI integer default 1, _SYNCMOBILE integer default 0, "
                + "_MULTITHREAD integer default 1, "
                + "_DELETELOCAL integer default 0, _SECUREFTP integer default 0, "
                + "_PROGRESS integer default 0, _RESULT integer default 0, _TIMESTAMP integer default 0, _NOTE text"
                + ");");
        db.execSQL("create table if not exists sdc_tasks_log ("
                + "_ROWID integer primary key autoincrement, _TASKID integer not null,_RESULT text, "
                + "_TIMESTAMP integer default 0, _NOTE text"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TaskDatabase.enabled = true;
        db.execSQL("DROP TABLE IF EXISTS sdc_tasks");
        db.execSQL("DROP TABLE IF EXISTS sdc_tasks_log");
        onCreate(db);
    }

}
