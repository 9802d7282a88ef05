/* Stand-in for the QQ SDK (TencentOpenAPI), which cannot be had here: only the members the app
 * calls. Sign-in completes at once for one local test account (system properties qq.openid,
 * qq.nickname, qq.figureurl, qq.expires_in). */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(IUiListener listener) {
		if (token.getOpenId() == null) {
			listener.onError(new UiError(100030, "not logged in", null));
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("nickname", System.getProperty("qq.nickname", "QQ Tester"));
			json.put("figureurl_qq_2", System.getProperty("qq.figureurl", "qq-figure.png"));
			listener.onComplete(json);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
		}
	}
}
