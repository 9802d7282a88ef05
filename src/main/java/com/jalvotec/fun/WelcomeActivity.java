/*
 * Start screen behind the login gate. It queues an authenticated request for user-center banners,
 * stores the first banner URL in the shared static uicBannerUrl, and moves on to DIYImageActivity
 * whether the request succeeds or fails. Volley delivers both listeners on the main thread.
 */
package com.jalvotec.fun;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalvotec.fun.common.volley.JsonRequestWithAuth;
import com.jalvotec.fun.diyImage.DIYImageActivity;
import com.jalvotec.fun.util.ConstantsUtil;
import com.jalvotec.fun.util.MethodEnum;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 欢迎页面：获取用户中心轮播图后进入扫描页面
 */
public class WelcomeActivity extends LoginBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// An absent or empty list leaves uicBannerUrl as it was, and only element 0 is
				// read.
				JSONArray banners = response.optJSONArray(ConstantsUtil.DATA_LIST);
				if (banners != null && banners.length() > 0) {
					uicBannerUrl = banners.optJSONObject(0).optString(ConstantsUtil.BANNER_URL);
				}
				forwordScan();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Errors also move on, including parse failures that JsonRequestWithAuth reports.
				forwordScan();
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		params.put(ConstantsUtil.BANNER_TYPE, ConstantsUtil.BANNER_UIC);
		app.getRequestQueue().add(new JsonRequestWithAuth(app, this,
				MethodEnum.user_getBanners.getUrl(), params, listener, errorListener));
	}

	/**
	 * finish follows startActivity so that Back does not return to this screen.
	 */
	private void forwordScan() {
		startActivity(new Intent(this, DIYImageActivity.class));
		finish();
	}
}
