// Stands in for the Live SDK's LiveOperationListener (OneDrive, replaced by a local folder).
package com.microsoft.live;

public interface LiveOperationListener {

	void onComplete(LiveOperation operation);

	void onError(LiveOperationException exception, LiveOperation operation);
}
