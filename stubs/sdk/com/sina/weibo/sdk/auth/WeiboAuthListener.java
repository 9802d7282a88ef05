/* Stand-in for the Sina Weibo SDK, which cannot be had here: only the members the app calls.
 * Sign-in completes at once for one local test account (system properties weibo.uid,
 * weibo.screen_name, weibo.avatar, weibo.expires_in). */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

	void onComplete(Bundle values);

	void onCancel();

	void onWeiboException(WeiboException e);
}
