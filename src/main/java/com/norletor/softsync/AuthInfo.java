/*
 * Holds authentication values for a cloud account: a fixed client key plus an access token,
 * refresh token and user name, each null until set. Only the client key and the access token have
 * getters.
 */
package com.norletor.softsync;

public class AuthInfo {
    private String clientKey = "YOUR_CLIENT_KEY";
    private String accessToken = null;
    private String refreshToken = null;
    private String userName = null;

    public AuthInfo() {
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setAccessToken(String tk) {
        accessToken = tk;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setRefreshToken(String tk) {
        refreshToken = tk;
    }

    public void setUserName(String name) {
        userName = name;
    }
}
