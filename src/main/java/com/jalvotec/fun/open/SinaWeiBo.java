/*
 * Keeps Weibo SDK auth objects in static fields shared by all callers. It parses two kinds of
 * JSON, saved login info with an expiry and Weibo profile data, into a nested User that has only
 * getters.
 */
package com.jalvotec.fun.open;

import android.content.Context;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 新浪微博第三方机构(Weibo Android SDK)
 */
public class SinaWeiBo extends ThirdParty
{
	public static WeiboAuth weiboAuth = null;
	
	public static SsoHandler ssoHandler = null;
	
	private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	
	public static WeiboAuth createWeiboAuth(Context context)
	{
		// Each call replaces the shared weiboAuth.
		weiboAuth = new WeiboAuth(context, APP_KEY);
		return weiboAuth;
	}
	
	/**
	 * 描述：读取第三方登录缓存信息（expires_in）或微博用户信息（screen_name、avatar_large）
	 */
	public static User parseUserInfo(String json) throws JSONException
	{
		User user = null;
		// An empty input gives null, and a null input throws NullPointerException.
		if (!json.equals(""))
		{
			user = new User();
			JSONObject jsonObj = new JSONObject(json);
			// Each field is set only if its key is present, and an absent key leaves null.
			// expires_in is read with get and turned into text, so 7200 becomes "7200".
			if (jsonObj.has(expires_in))
			{
				user.expiresIn = String.valueOf(jsonObj.get(expires_in));
			}
			if (jsonObj.has("screen_name"))
			{
				user.screenName = jsonObj.getString("screen_name");
			}
			if (jsonObj.has("avatar_large"))
			{
				user.avatarLarge = jsonObj.getString("avatar_large");
			}
		}
		return user;
	}
	
	/**
	 * 描述：新浪微博登录实体类
	 */
	public static class User
	{
		/**
		 * Set only by parseUserInfo, through the enclosing class's access to these private fields.
		 */
		private String expiresIn = null;
		
		private String screenName = null;
		
		private String avatarLarge = null;
		
		public String getExpiresIn()
		{
			return expiresIn;
		}
		
		public String getScreenName()
		{
			return screenName;
		}
		
		public String getAvatarLarge()
		{
			return avatarLarge;
		}
	}
}
