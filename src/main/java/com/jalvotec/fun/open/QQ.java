/*
 * Wraps the Tencent SDK for QQ login. createTencent lazily builds one shared Tencent instance, and
 * ready and loginIsValid read that instance, reporting false while it is null. parseUserInfo turns
 * a login response JSON string into a User holding openid, expires_in and access_token as strings.
 */
package com.jalvotec.fun.open;

import android.content.Context;
import android.widget.Toast;

import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 腾讯QQ第三方机构(TencentOpenAPI Java SDK)
 */
public class QQ extends ThirdParty
{
	
	public static Tencent tencent = null;
	
	private static final String APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * 描述：读取用户信息存储类
	 * 
	 * @Name: parseUserInfo
	 * @Return:{User} 对象
	 */
	public static User parseUserInfo(String json) throws JSONException
	{
		User user = null;
		
		try
		{
			// An empty string returns null rather than an empty User; for other text, the fields
			// of keys that are absent stay null.
			if (!json.equals(""))
			{
				user = new User();
				
				JSONObject jsonObj = new JSONObject(json);
				
				if (jsonObj != null)
				{
					if (jsonObj.has("openid"))
					{
						user.setOpenId(String.valueOf(jsonObj.get("openid")));
					}
					
					// String.valueOf also keeps numeric values, e.g. expires_in 7776000 becomes
					// the string "7776000".
					if (jsonObj.has("expires_in"))
					{
						user.setExpiresIn(String.valueOf(jsonObj.get("expires_in")));
					}
					
					if (jsonObj.has("access_token"))
					{
						user.setAccessToken(String.valueOf(jsonObj.get("access_token")));
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// The stack trace is printed and the exception rethrown, so callers still get
			// malformed JSON as a JSONException.
			throw e;
		}
		
		return user;
	}
	
	/**
	 * 描述：qq登录实体类
	 * 
	 * @Name: User
	 */
	public static class User
	{
		private String openId = null;
		
		private String expiresIn = null;
		
		private String accessToken = null;
		
		public String getOpenId()
		{
			return openId;
		}
		
		public void setOpenId(String openId)
		{
			this.openId = openId;
		}
		
		public String getExpiresIn()
		{
			return expiresIn;
		}
		
		public void setExpiresIn(String expiresIn)
		{
			this.expiresIn = expiresIn;
		}
		
		public String getAccessToken()
		{
			return accessToken;
		}
		
		public void setAccessToken(String accessToken)
		{
			this.accessToken = accessToken;
		}
		
		public User(){}
	}
	
	public static Tencent createTencent(Context context)
	{
		if (tencent == null)
		{
			synchronized (APP_ID)
			{
				tencent = Tencent.createInstance(APP_ID, context);
			}
		}
		
		return tencent;
	}
	
	/**
	 * 描述：判断qq登录是否失效
	 * 
	 * @Name: ready
	 * @Parameters: 上下文
	 * @Return: true：未失效；false：失效
	 */
	public static boolean ready(Context context)
	{
		boolean ready;
		
		if (tencent == null)
		{
			ready = false;
		}
		else
		{
			// A session counts only if the SDK reports it valid and an openid is present.
			ready = tencent.isSessionValid() && tencent.getQQToken().getOpenId() != null;
			
			if (!ready)
			{
				// The toast appears only when an instance exists but fails the test above, not
				// when no instance has been created.
				Toast.makeText(context, "请使用第三方QQ登录!", Toast.LENGTH_SHORT).show();
			}
		}
		
		return ready;
	}
	
	public static boolean loginIsValid()
	{
		return tencent == null ? false : (tencent.isSessionValid() && tencent.getQQToken()
				.getOpenId() != null);
	}
}
