/*
 * Login gate: after BaseActivity setup, a cached user that is missing or cannot be parsed finishes
 * this screen and opens MainActivity.
 */
package com.jalvotec.fun;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

/**
 * 登录状态的页面继承此类：没有用户缓存时跳转到登录页面
 */
@SuppressLint("Registered")
public class LoginBaseActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getUserCache returns null both for an absent key and for JSON that cannot be parsed.
		if (getUserCache() == null) {
			finish();
			startActivity(new Intent(this, MainActivity.class));
		}
	}
}
