/*
 * Stores sync tasks and their log entries in a SQLite database obtained from SyncDatabaseHelper,
 * using the tables sdc_tasks and sdc_tasks_log linked by _TASKID. open() sets the database field
 * that every query and write uses, so it must be called first; close() closes the helper and
 * clears the opened flag so a later open() fetches the database again. Reads turn cursor rows into
 * SyncTask objects. Listing and counting leave out rows whose _TASKMODE is 2. Task ids are
 * concatenated into the where clauses as ints.
 */
package com.norletor.softsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class TaskDatabase
{
	public static boolean enabled = false;
	private final Context context;
	private SyncDatabaseHelper helper;
	private SQLiteDatabase database;
	/**
	 * Makes repeat open() calls reuse the database already fetched instead of asking the helper
	 * again.
	 */
	private boolean opened;

	public TaskDatabase( Context context )
	{
		this.context = context;
		this.helper = new SyncDatabaseHelper( this.context );
	}

	/**
	 * Returns the _RESULT of the row with this id, or -1 when the query throws or does not return
	 * exactly one row.
	 */
	public int getTaskResult( int taskId )
	{
		Cursor cursor = null;
		try
		{
			cursor = this.database
					.rawQuery( "SELECT * FROM sdc_tasks WHERE _TASKID="
							+ taskId, null );
		}
		catch( SQLiteException e )
		{
			e.printStackTrace();
		}
		int result = -1;
		if( ( cursor != null ) && ( cursor.getCount() == 1 ) )
		{
			cursor.moveToFirst();
			int resultCol = cursor.getColumnIndex( "_RESULT" );
			result = cursor.getInt( resultCol );
		}
		if( cursor != null ) cursor.close();
		return result;
	}

	/**
	 * Writes every task field except _TIMESTAMP and the id. Returns 0 on success and 3 when insert
	 * reports -1; the new row id is not returned.
	 */
	public int insertTask( SyncTask task )
	{
		ContentValues values = new ContentValues();
		values.put( "_TASKNAME", task.getTaskName() );
		values.put( "_TASKMODE", task.getMode() );
		values.put( "_REMOTEADDR", task.getRemoteAddr() );
		values.put( "_REMOTEPORT", task.getRemotePort() );
		values.put( "_REMOTEUSERNAME", task.getRemoteUser() );
		values.put( "_REMOTEPWD", task.getRemotePwd() );
		values.put( "_LOCALFOLDER", task.getLocalFolder() );
		values.put( "_SYNCSCEDULE", task.getSyncSchedule() );
		values.put( "_SYNCWIFI", task.getSyncWifi() );
		values.put( "_SYNCMOBILE", task.getSyncMobile() );
		values.put( "_MULTITHREAD", task.getMultiThread() );
		values.put( "_DELETELOCAL", task.getDeleteLocal() );
		values.put( "_SECUREFTP", task.getSecureFtp() );
		values.put( "_PROGRESS", task.getProgress() );
		values.put( "_RESULT", task.getResult() );
		values.put( "_NOTE", task.getNote() );
		long res = this.database.insert( "sdc_tasks", null, values );
		return (res != -1) ? 0 : 3;
	}

    /**
     * The helper's writable database is fetched only on the first call; the method returns this so
     * construction and opening can be chained.
     */
    public TaskDatabase open()
	{
		if( !this.opened )
		{
			this.database = this.helper.getWritableDatabase();
		}
		this.opened = true;
		return this;
	}

	/**
	 * Changes only _PROGRESS; an id with no row updates nothing and reports nothing.
	 */
	public void updateProgress( int taskId, int progress )
	{
		ContentValues values = new ContentValues();
		values.put( "_PROGRESS", progress );
		this.database.update( "sdc_tasks", values, "_TASKID=" + taskId, null );
	}

	/**
	 * Result, timestamp and note are always written together; AutoSyncView uses the note to record
	 * the pid of the process that set the result.
	 */
	public void updateResult( int taskId, int result, long timestamp, String note )
	{
		ContentValues values = new ContentValues();
		values.put( "_RESULT", result );
		values.put( "_TIMESTAMP", timestamp );
		values.put( "_NOTE", note );
		this.database.update( "sdc_tasks", values, "_TASKID=" + taskId, null );
	}
	
	public void resetRunningTasks( int progress, long timestamp )
    {
	    // tasks still marked running (4) get result 2, with the given value stored as progress
	    ContentValues values = new ContentValues();
        values.put( "_RESULT", 2 );
        values.put( "_PROGRESS", progress );
        values.put( "_TIMESTAMP", timestamp );
        // The filter matches every row whose result is 4, whatever task or mode it belongs to.
        this.database.update( "sdc_tasks", values, "_RESULT=4", null );
    }

	/**
	 * The action text is stored in the log table's _RESULT column and the description in _NOTE.
	 */
	public void insertLog( int taskId, String action, long timestamp,
			String description )
	{
		ContentValues values = new ContentValues();
		values.put( "_TASKID", taskId );
		values.put( "_RESULT", action );
		values.put( "_TIMESTAMP", timestamp );
		values.put( "_NOTE", description );
		this.database.insert( "sdc_tasks_log", null, values );
	}

	/**
	 * Overwrites every field that insertTask writes, including password and progress, on the row
	 * with the given id; _TIMESTAMP is left as it was.
	 */
	public void updateTask( SyncTask task, int taskId )
	{
		ContentValues values = new ContentValues();
		values.put( "_TASKNAME", task.getTaskName() );
		values.put( "_TASKMODE", task.getMode() );
		values.put( "_REMOTEADDR", task.getRemoteAddr() );
		values.put( "_REMOTEPORT", task.getRemotePort() );
		values.put( "_REMOTEUSERNAME", task.getRemoteUser() );
		values.put( "_REMOTEPWD", task.getRemotePwd() );
		values.put( "_LOCALFOLDER", task.getLocalFolder() );
		values.put( "_SYNCSCEDULE", task.getSyncSchedule() );
		values.put( "_SYNCWIFI", task.getSyncWifi() );
		values.put( "_SYNCMOBILE", task.getSyncMobile() );
		values.put( "_MULTITHREAD", task.getMultiThread() );
		values.put( "_DELETELOCAL", task.getDeleteLocal() );
		values.put( "_SECUREFTP", task.getSecureFtp() );
		values.put( "_PROGRESS", task.getProgress() );
		values.put( "_RESULT", task.getResult() );
		values.put( "_NOTE", task.getNote() );
		this.database.update( "sdc_tasks", values, "_TASKID=" + taskId, null );
	}
    
	/**
	 * Returns the full row, including port and password, or null when no row matches or the query
	 * fails. LIMIT 1 means the count is at most one, so a match always passes the check.
	 */
	public SyncTask getTask( int taskId )
    {
        Cursor cursor = null;
        try
        {
            cursor = this.database
                    .rawQuery( "SELECT * FROM sdc_tasks WHERE _TASKID = " + taskId
                            + " ORDER BY _TASKID DESC LIMIT 1", null );
        }
        catch ( SQLiteException e )
        {
            e.printStackTrace();
        }
        SyncTask t = null; 
        if ( cursor != null && cursor.getCount() == 1 )
        {
            cursor.moveToFirst();
            // Argument order follows the SyncTask constructor: note comes before progress and
            // result, not in table-column order.
            t = new SyncTask( cursor.getString( cursor.getColumnIndex( "_TASKNAME" ) ), cursor.getInt( cursor
                    .getColumnIndex( "_TASKMODE" ) ), cursor.getString( cursor
                    .getColumnIndex( "_REMOTEADDR" ) ), cursor.getInt( cursor
                    .getColumnIndex( "_REMOTEPORT" ) ), cursor.getString( cursor
                    .getColumnIndex( "_REMOTEUSERNAME" ) ), cursor.getString( cursor
                    .getColumnIndex( "_REMOTEPWD" ) ), cursor.getString( cursor
                    .getColumnIndex( "_LOCALFOLDER" ) ), cursor.getInt( cursor
                    .getColumnIndex( "_SYNCSCEDULE" ) ), cursor.getInt( cursor
                    .getColumnIndex( "_SYNCWIFI" ) ),
                    cursor.getInt( cursor.getColumnIndex( "_SYNCMOBILE" ) ), cursor
                            .getInt( cursor.getColumnIndex( "_MULTITHREAD" ) ), cursor
                            .getInt( cursor.getColumnIndex( "_DELETELOCAL" ) ), cursor
                            .getInt( cursor.getColumnIndex( "_SECUREFTP" ) ), cursor
                            .getString( cursor.getColumnIndex( "_NOTE" ) ), cursor
                            .getInt( cursor.getColumnIndex( "_PROGRESS" ) ), cursor
                            .getInt( cursor.getColumnIndex( "_RESULT" ) ) );
            t.setId( cursor.getInt( cursor.getColumnIndex( "_TASKID" ) ) );
        }
        if ( cursor != null ) cursor.close();
        return t;
    }

	/**
	 * Closing the helper closes the database it handed out; the field still refers to that closed
	 * database until the next open().
	 */
	public void close()
	{
		this.helper.close();
		this.opened = false;
	}

	/**
	 * Uses the same _TASKMODE!=2 filter as getTasks, so the count matches the listed rows; it
	 * returns 0 on any failure.
	 */
	public long countTasks()
	{
		long res = 0;
		try
		{
			SQLiteStatement stmt = this.database
					.compileStatement( "SELECT COUNT(*) FROM sdc_tasks WHERE _TASKMODE!=2" );
			res = stmt.simpleQueryForLong();
			stmt.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return res;
	}

	public void deleteLogs(int taskId)
	{
		this.database.delete( "sdc_tasks_log", "_TASKID=" + taskId, null );
	}
	
	/**
	 * Returns a cursor already on its first row with entries oldest first, or null when there are
	 * none; a non-null cursor must be closed by the caller.
	 */
	public Cursor getLogs( int taskId )
	{
		Cursor cursor = null;
		try
		{
			cursor = this.database.rawQuery(
					"SELECT * FROM sdc_tasks_log WHERE _TASKID=" + taskId
							+ " ORDER BY _TIMESTAMP ASC", null );
		}
		catch( SQLiteException e )
		{
			e.printStackTrace();
		}
		if( ( cursor != null ) && ( cursor.getCount() > 0 ) )
		{
			cursor.moveToFirst();
		}
		else
		{
			if( cursor != null ) cursor.close();
			cursor = null;
		}
		return cursor;
	}

    /**
     * Returns tasks newest id first, or null rather than an empty list when nothing matches. Port
     * is set to -1, password to "" and progress to 0 because these columns are not read, so the
     * objects suit listing but not connecting.
     */
    public List getTasks()
    {
        Cursor cursor = null;
        try
        {
            cursor = this.database
                    .rawQuery( "SELECT * FROM sdc_tasks WHERE _TASKMODE!=2 ORDER BY _TASKID DESC", null );
        }
        catch ( SQLiteException e )
        {
            e.printStackTrace();
        }
        List tasks = null;
        if ( ( cursor != null ) && ( cursor.getCount() > 0 ) )
        {
            cursor.moveToFirst();
            tasks = new ArrayList();
            // Column indexes are looked up once before the loop rather than for each row.
            int taskIdCol = cursor.getColumnIndex( "_TASKID" );
            int nameCol = cursor.getColumnIndex( "_TASKNAME" );
            int modeCol = cursor.getColumnIndex( "_TASKMODE" );
            int addrCol = cursor.getColumnIndex( "_REMOTEADDR" );
            int userCol = cursor.getColumnIndex( "_REMOTEUSERNAME" );
            int folderCol = cursor.getColumnIndex( "_LOCALFOLDER" );
            int scheduleCol = cursor.getColumnIndex( "_SYNCSCEDULE" );
            int wifiCol = cursor.getColumnIndex( "_SYNCWIFI" );
            int mobileCol = cursor.getColumnIndex( "_SYNCMOBILE" );
            int threadCol = cursor.getColumnIndex( "_MULTITHREAD" );
            int deleteLocalCol = cursor.getColumnIndex( "_DELETELOCAL" );
            int secureFtpCol = cursor.getColumnIndex( "_SECUREFTP" );
            int resultCol = cursor.getColumnIndex( "_RESULT" );
            int timestampCol = cursor.getColumnIndex( "_TIMESTAMP" );
            int noteCol = cursor.getColumnIndex( "_NOTE" );
            do
            {
                SyncTask t = new SyncTask( cursor.getString( nameCol ), cursor.getInt( modeCol ), cursor
                        .getString( addrCol ), -1, cursor.getString( userCol ), "", cursor.getString( folderCol ),
                        cursor.getInt( scheduleCol ), cursor.getInt( wifiCol ), cursor.getInt( mobileCol ), cursor
                                .getInt( threadCol ), cursor.getInt( deleteLocalCol ), cursor.getInt( secureFtpCol ), cursor
                                .getString( noteCol ), 0, cursor.getInt( resultCol ) );
                t.setId( cursor.getInt( taskIdCol ) );
                // Unlike getTask, this path also fills in the stored timestamp.
                t.setTimestamp( cursor.getLong( timestampCol ) );
                tasks.add( t );
            }
            while ( cursor.moveToNext() );
        }
        if ( cursor != null ) cursor.close();
        return tasks;
    }

	/**
	 * Log rows for the id are removed first, even when no task row exists. The return value is
	 * true only if a task row was actually deleted.
	 */
	public boolean deleteTask(int taskId)
	{
		this.database.delete( "sdc_tasks_log", "_TASKID=" + taskId, null );
		return this.database.delete( "sdc_tasks", "_TASKID=" + taskId,
				null ) > 0;
	}
}
