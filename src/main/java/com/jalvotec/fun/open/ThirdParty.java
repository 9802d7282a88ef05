/*
 * Shared login-type setting, defaulting to system login, and the JSON key names used in token
 * responses.
 */
package com.jalvotec.fun.open;

/**
 * @Description:第三方登录
 */
public class ThirdParty
{
	/*
	 * 设置登录类型
	 */
	public static String loginType = LoginType.system.getType();
	
	public static final String access_token = "access_token";
	
	public static final String openid = "openid";
	
	public static final String expires_in = "expires_in";
}
