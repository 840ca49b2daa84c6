/*
 * Permission scopes requested when QuotaTask initializes the Live auth client.
 */
package com.norletor.softsync;

public class LiveScopes {
    public static final String[] SCOPES = new String[] { "wl.signin",
            "wl.offline_access", "wl.skydrive_update" };

}
