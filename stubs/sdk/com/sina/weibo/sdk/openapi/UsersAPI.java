/* Stand-in for the Sina Weibo SDK, which cannot be had here: only the members the app calls.
 * Sign-in completes at once for one local test account (system properties weibo.uid,
 * weibo.screen_name, weibo.avatar, weibo.expires_in). */
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

	private final Oauth2AccessToken accessToken;

	public UsersAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/** The signed-in test account's profile: id, screen_name, avatar_large. */
	public void show(long uid, RequestListener listener) {
		if (!accessToken.isSessionValid() || !String.valueOf(uid).equals(accessToken.getUid())) {
			listener.onWeiboException(new WeiboException("invalid token"));
			return;
		}
		try {
			JSONObject user = new JSONObject();
			user.put("id", uid);
			user.put("screen_name", System.getProperty("weibo.screen_name", "Weibo Tester"));
			user.put("avatar_large", System.getProperty("weibo.avatar", "weibo-avatar.png"));
			listener.onComplete(user.toString());
		} catch (JSONException e) {
			listener.onWeiboException(new WeiboException(e.getMessage()));
		}
	}
}
