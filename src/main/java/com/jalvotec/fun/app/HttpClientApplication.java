/*
 * Application-wide holder for the Volley queue, the file utilities, the private SharedPreferences
 * file used as the user cache, and two HTTP paths. Volley requests read getHeaders through
 * JsonRequestWithAuth, while post and postReturnBytes send the same headers with a blocking Apache
 * client. The cached user JSON feeds both the login checks and the token headers, so writing or
 * deleting it changes what every later request sends.
 */
package com.jalvotec.fun.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.jalvotec.fun.model.User;
import com.jalvotec.fun.util.ConstantsUtil;
import com.jalvotec.fun.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用：HTTP请求、请求头与用户缓存
 */
public class HttpClientApplication extends Application {

	private FileUtils fileUtils;

	private RequestQueue requestQueue;

	/**
	 * 应用共用的Volley请求队列
	 */
	public RequestQueue getRequestQueue() {
		// Created lazily on first use and then reused for the application's lifetime.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		return requestQueue;
	}

	public FileUtils getFileUtils() {
		if (fileUtils == null) {
			fileUtils = new FileUtils(this);
		}
		return fileUtils;
	}

	/**
	 * 用户缓存：用户JSON、第三方登录信息与设备号
	 */
	public SharedPreferences getCache() {
		// Each call opens the same named private file, so an edit made through any caller is seen
		// by all.
		return getSharedPreferences(ConstantsUtil.USER_CACHE_FILE, MODE_PRIVATE);
	}

	/**
	 * 请求头：设备号，登录后加token与user_id
	 */
	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		SharedPreferences sp = getCache();
		// A random UUID is made on first use and saved, so the same value is sent across requests
		// and launches. deleteUserCache does not remove it.
		String imei = sp.getString(ConstantsUtil.USER_IMEI, null);
		if (imei == null) {
			imei = UUID.randomUUID().toString();
			sp.edit().putString(ConstantsUtil.USER_IMEI, imei).commit();
		}
		headers.put(ConstantsUtil.USER_IMEI, imei);
		User user = getUserCache();
		// Without a cached user, only the device id header is sent.
		if (user != null) {
			headers.put(ConstantsUtil.TOKEN, user.getToken());
			headers.put(ConstantsUtil.USER_ID, user.getUserId());
		}
		return headers;
	}

	/**
	 * Uses a new DefaultHttpClient on each call and runs on the calling thread. Null params give
	 * an empty form body encoded as UTF-8.
	 */
	private HttpResponse execute(String url, Map<String, String> params) throws Exception {
		HttpPost httpPost = new HttpPost(url);
		for (Map.Entry<String, String> header : getHeaders().entrySet()) {
			httpPost.addHeader(header.getKey(), header.getValue());
		}
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			}
		}
		httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return new DefaultHttpClient().execute(httpPost);
	}

	/**
	 * 表单POST到服务端方法
	 * 
	 * @return {state_code, 响应内容}
	 */
	public String[] post(Context context, String method, Map<String, String> params)
			throws Exception {
		// method is appended to ConstantsUtil.URL. result[0] is the state_code response header, or
		// null if it is absent; result[1] is the whole body read as UTF-8.
		HttpResponse response = execute(ConstantsUtil.URL + method, params);
		Header code = response.getFirstHeader("state_code");
		return new String[] { code == null ? null : code.getValue(),
				EntityUtils.toString(response.getEntity(), "UTF-8") };
	}

	/**
	 * POST到完整地址，返回响应实体（下载用）
	 */
	public HttpEntity postReturnBytes(String url) throws Exception {
		// The url is used as given, with no base and no form params. The entity is returned
		// unread, so the caller reads its stream.
		return execute(url, null).getEntity();
	}

	public void cacheUser(Context context, String userJson) {
		getCache().edit().putString(ConstantsUtil.USER_CACHE_KEY, userJson).commit();
	}

	public User getUserCache() {
		String json = getCache().getString(ConstantsUtil.USER_CACHE_KEY, null);
		try {
			// An absent key and malformed JSON both give null. Each call parses afresh, so a
			// returned User is detached from the stored text until it is cached again.
			return json == null ? null : new User(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}
}
