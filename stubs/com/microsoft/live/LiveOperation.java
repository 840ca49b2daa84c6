// Stands in for the Live SDK's LiveOperation (OneDrive, replaced by a local folder): one request
// and the JSON answer it got.
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {

	private JSONObject result = new JSONObject();

	void setResult(JSONObject result) {
		this.result = result;
	}

	public JSONObject getResult() {
		return result;
	}
}
