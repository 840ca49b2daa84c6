/*
 * Wraps one JSON metadata object from the remote service and reads its id, name and type from it.
 * parse returns a RemoteFolder when the type is "folder" and a RemoteFile for any other value,
 * including a missing type.
 */
package com.norletor.softsync;

import org.json.JSONObject;

public abstract class RemoteEntry {

    protected final JSONObject json;

    public RemoteEntry(JSONObject remoteObject) {
        assert remoteObject != null;
        this.json = remoteObject;
    }

    public static RemoteEntry parse(JSONObject metaData) {
        String entryType = metaData.optString("type");
        if (entryType.equals("folder"))
            return new RemoteFolder(metaData);
        else
            return new RemoteFile(metaData);
    }

    public String getId() {
        return json.optString("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getType() {
        return json.optString("type");
    }

}
