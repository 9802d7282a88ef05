/* Stand-in for the QQ SDK (TencentOpenAPI), which cannot be had here: only the members the app
 * calls. Sign-in completes at once for one local test account (system properties qq.openid,
 * qq.nickname, qq.figureurl, qq.expires_in). */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private final QQToken token = new QQToken();

	private long expiresAt;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return token.getOpenId() != null && System.currentTimeMillis() < expiresAt;
	}

	public QQToken getQQToken() {
		return token;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		String expiresIn = System.getProperty("qq.expires_in", "7776000");
		token.setOpenId(System.getProperty("qq.openid", "QQTESTOPENID"));
		expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		try {
			JSONObject values = new JSONObject();
			values.put("openid", token.getOpenId());
			values.put("expires_in", expiresIn);
			values.put("access_token", "qq-token-" + expiresAt);
			listener.onComplete(values);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
		}
	}

	public void logout(Context context) {
		token.setOpenId(null);
		expiresAt = 0;
	}
}
