// Stands in for the Baidu PCS SDK's BaiduPCSStatusListener (the SDK is not available): receives
// the progress of an upload, at most once per progressInterval() milliseconds and at the end.
package com.baidu.pcs;

public abstract class BaiduPCSStatusListener {

	public abstract void onProgress(long bytes, long total);

	public long progressInterval() {
		return 1000;
	}
}
