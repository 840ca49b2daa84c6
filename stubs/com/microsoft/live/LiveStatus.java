// Stands in for the Live SDK's LiveStatus (a sign-in service that cannot be reached here).
package com.microsoft.live;

public enum LiveStatus {
	UNKNOWN, CONNECTED, NOT_CONNECTED
}
