/*
 * Remote entry for a file, adding its size from the JSON, which is 0 when the field is absent.
 */
package com.norletor.softsync;

import org.json.JSONObject;

public class RemoteFile extends RemoteEntry {

    public RemoteFile(JSONObject remoteObject) {
        super(remoteObject);
    }

    public long getSize() {
        return json.optLong("size");
    }

}
