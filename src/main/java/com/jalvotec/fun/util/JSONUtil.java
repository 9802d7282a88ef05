/*
 * Wraps JSONObject.getJSONArray so that a null object or key yields null instead of a
 * NullPointerException.
 */
package com.jalvotec.fun.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	public JSONArray getJSONArray(JSONObject jsonObject, String key) throws JSONException{
		if(jsonObject != null && key != null)
			return jsonObject.getJSONArray(key);
		return null;
	}
}
