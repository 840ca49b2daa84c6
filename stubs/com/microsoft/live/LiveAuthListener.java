// Stands in for the Live SDK's LiveAuthListener (a sign-in service that cannot be reached here).
package com.microsoft.live;

public interface LiveAuthListener {

	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

	void onAuthError(LiveAuthException exception, Object userState);
}
