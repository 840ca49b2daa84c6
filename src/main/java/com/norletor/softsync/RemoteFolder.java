/*
 * Remote entry for a folder, adding nothing beyond the shared JSON accessors.
 */
package com.norletor.softsync;

import org.json.JSONObject;

public class RemoteFolder extends RemoteEntry {

    public RemoteFolder(JSONObject remoteObject) {
        super(remoteObject);
    }

}
