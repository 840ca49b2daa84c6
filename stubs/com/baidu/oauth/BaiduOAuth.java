// Stands in for the Baidu OAuth SDK's BaiduOAuth (a sign-in service that cannot be reached here):
// startOAuth completes at once, on the calling (main) thread, with a fresh access token and a user
// name. The API key and the permissions are not checked.
package com.baidu.oauth;

import android.content.Context;

import java.util.UUID;

public class BaiduOAuth {

	public interface OAuthListener {
		void onCancel();

		void onComplete(BaiduOAuthResponse response);

		void onException(String msg);
	}

	public static class BaiduOAuthResponse {
		private final String accessToken;
		private final String userName;

		BaiduOAuthResponse(String accessToken, String userName) {
			this.accessToken = accessToken;
			this.userName = userName;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public String getUserName() {
			return userName;
		}
	}

	public void startOAuth(Context context, String apiKey, String[] permissions,
			OAuthListener listener) {
		listener.onComplete(new BaiduOAuthResponse(UUID.randomUUID().toString(),
				"local"));
	}
}
