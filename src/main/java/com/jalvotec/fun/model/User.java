/*
 * Wraps the cached user JSON object. The getters read string fields by key and return null for
 * missing or JSON-null values. setAgeGrades edits the same object, and toString gives back its
 * text for re-caching.
 */
package com.jalvotec.fun.model;

import com.jalvotec.fun.util.ConstantsUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录用户，读写缓存的用户JSON
 */
public class User {

	/**
	 * The passed object is stored as is, so edits through setAgeGrades change it directly.
	 */
	private final JSONObject json;

	public User(JSONObject json) {
		this.json = json;
	}

	private String get(String key) {
		// isNull is true for both a missing key and JSON null. optString turns other values into
		// text, so 42 becomes "42".
		return json.isNull(key) ? null : json.optString(key);
	}

	public String getUserId() {
		return get(ConstantsUtil.USER_ID);
	}

	public String getAccountType() {
		return get(ConstantsUtil.ACCOUNT_TYPE);
	}

	public String getUserName() {
		return get(ConstantsUtil.USER_NAME);
	}

	public String getNickname() {
		return get(ConstantsUtil.NIKE_NAME);
	}

	public String getToken() {
		return get(ConstantsUtil.TOKEN);
	}

	public String getAgeGrades() {
		return get(ConstantsUtil.AGE_GRADES);
	}

	public void setAgeGrades(String ageGrades) {
		try {
			// With org.json, putting a null value removes the key, after which getAgeGrades
			// returns null.
			json.put(ConstantsUtil.AGE_GRADES, ageGrades);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		// Gives the JSON text that cacheUser stores.
		return json.toString();
	}
}
