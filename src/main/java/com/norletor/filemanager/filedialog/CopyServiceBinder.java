/*
 * Binder that holds the copy service, so a client that receives it on binding can reach the
 * service object directly.
 */
package com.norletor.filemanager.filedialog;

import android.os.Binder;

public class CopyServiceBinder extends Binder
{

    public CopyServiceBinder(CopyFileService copyfileservice)
    {
        super();
        service = copyfileservice;
    }

    public CopyFileService getService()
    {
        return service;
    }

    final CopyFileService service;
}
