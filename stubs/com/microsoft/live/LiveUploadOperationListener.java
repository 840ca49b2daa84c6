// Stands in for the Live SDK's LiveUploadOperationListener (OneDrive, replaced by a local folder).
package com.microsoft.live;

public interface LiveUploadOperationListener {

	void onUploadCompleted(LiveOperation operation);

	void onUploadFailed(LiveOperationException exception, LiveOperation operation);

	void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);
}
