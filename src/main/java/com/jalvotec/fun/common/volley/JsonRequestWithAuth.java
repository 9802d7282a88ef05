/*
 * Volley request that sends params as a form POST to ConstantsUtil.URL plus the given path. Its
 * headers come from the application when the request is sent. The body is turned into a JSONObject
 * with the state_code response header added. Response caching is off, and the listener gets the
 * object on Volley's delivery thread.
 */
package com.jalvotec.fun.common.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.jalvotec.fun.app.HttpClientApplication;
import com.jalvotec.fun.util.ConstantsUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 带请求头（设备号、token、user_id）的表单POST请求，
 * 返回的JSONObject为响应内容，并加入响应头中的state_code
 */
public class JsonRequestWithAuth extends Request<JSONObject> {

	private final HttpClientApplication app;
	private final Map<String, String> params;
	private final Response.Listener<JSONObject> listener;

	public JsonRequestWithAuth(HttpClientApplication app, Context context, String url,
			Map<String, String> params, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// The context argument is not kept or used.
		super(Method.POST, ConstantsUtil.URL + url, errorListener);
		this.app = app;
		this.params = params;
		this.listener = listener;
		setShouldCache(false);
	}

	@Override
	public Map<String, String> getHeaders() {
		// Built each time the request is sent, so the user cached at that moment decides whether
		// token and user_id are included.
		return app.getHeaders();
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String body = new String(response.data, "UTF-8").trim();
			// A blank body becomes an empty object. If the header is absent, org.json's put with a
			// null value leaves no state_code key.
			JSONObject json = new JSONObject(body.isEmpty() ? "{}" : body);
			json.put("state_code", response.headers.get("state_code"));
			return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// A body that is not a JSON object becomes a ParseError and goes to the error
			// listener.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
