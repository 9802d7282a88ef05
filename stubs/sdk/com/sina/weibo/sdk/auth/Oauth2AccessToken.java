/* Stand-in for the Sina Weibo SDK, which cannot be had here: only the members the app calls.
 * Sign-in completes at once for one local test account (system properties weibo.uid,
 * weibo.screen_name, weibo.avatar, weibo.expires_in). */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {

	private String uid;
	private String token;
	private long expiresTime;

	/** expires_in in the bundle is in seconds from now; getExpiresTime() is absolute, in ms. */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		accessToken.uid = values.getString("uid");
		accessToken.token = values.getString("access_token");
		String expiresIn = values.getString("expires_in");
		if (expiresIn != null) {
			accessToken.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		}
		return accessToken;
	}

	public boolean isSessionValid() {
		return token != null && !token.isEmpty() && System.currentTimeMillis() < expiresTime;
	}

	public String getUid() {
		return uid;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}
}
