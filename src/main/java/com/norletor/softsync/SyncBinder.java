/*
 * Binder handed out for AutoSyncTaskService that keeps a reference to the service; transactions go
 * straight to the default Binder handling.
 */
package com.norletor.softsync;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

class SyncBinder extends Binder {

	final AutoSyncTaskService service;

	SyncBinder(AutoSyncTaskService service) {
		this.service = service;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	throws RemoteException {
	    return super.onTransact(code, data, reply, flags);
	}

}
