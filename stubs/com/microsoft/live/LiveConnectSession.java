// Stands in for the Live SDK's LiveConnectSession (a sign-in service that cannot be reached here):
// the session a sign-in hands out; it carries nothing the app reads.
package com.microsoft.live;

public class LiveConnectSession {

	LiveConnectSession() {
	}
}
