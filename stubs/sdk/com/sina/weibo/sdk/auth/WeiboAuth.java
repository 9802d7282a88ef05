/* Stand-in for the Sina Weibo SDK, which cannot be had here: only the members the app calls.
 * Sign-in completes at once for one local test account (system properties weibo.uid,
 * weibo.screen_name, weibo.avatar, weibo.expires_in). */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	public WeiboAuth(Context context, String appKey) {
	}
}
