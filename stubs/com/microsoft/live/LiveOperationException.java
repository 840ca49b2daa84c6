// Stands in for the Live SDK's LiveOperationException (OneDrive, replaced by a local folder): a
// request that could not be carried out.
package com.microsoft.live;

public class LiveOperationException extends Exception {

	public LiveOperationException(String message) {
		super(message);
	}
}
