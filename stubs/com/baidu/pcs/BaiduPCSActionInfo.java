// Stands in for the Baidu PCS SDK's BaiduPCSActionInfo (the SDK is not available): the response
// records BaiduPCSClient returns, with the public fields the app reads.
package com.baidu.pcs;

import java.util.List;

public final class BaiduPCSActionInfo {

	public static class PCSSimplefiedResponse {
		public int errorCode = 0;
		public String message = "";
	}

	public static class PCSCommonFileInfo {
		public boolean isDir;
		public String path;
		public long size;
	}

	public static class PCSFileInfoResponse {
		public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
		public List<PCSCommonFileInfo> list;
		public PCSCommonFileInfo commonFileInfo;
	}

	public static class PCSQuotaResponse {
		public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
		public long total;
		public long used;
	}
}
