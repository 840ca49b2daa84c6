/*
 * Callbacks for a transfer: the current file's name and size, then its progress.
 */
package com.norletor.apdatacable;

public interface TransferCallback {
	void setFileName(String fileName);

	void setSize(long size);

	void reportProgress(long progress);
}
