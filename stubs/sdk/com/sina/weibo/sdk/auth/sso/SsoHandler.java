/* Stand-in for the Sina Weibo SDK, which cannot be had here: only the members the app calls.
 * Sign-in completes at once for one local test account (system properties weibo.uid,
 * weibo.screen_name, weibo.avatar, weibo.expires_in). */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	public void authorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("uid", System.getProperty("weibo.uid", "1234567890"));
		values.putString("access_token", "weibo-token-" + System.currentTimeMillis());
		values.putString("expires_in", System.getProperty("weibo.expires_in", "157679999"));
		listener.onComplete(values);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
