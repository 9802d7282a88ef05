/*
 * Holds the WeChat app id and app secret as constants.
 */
package com.jalvotec.fun.open;

/**
 * @Description:微信接口
 */
public class Weixin extends ThirdParty
{
	public static final String APP_ID = "YOUR_WEIXIN_APP_ID";
	
	public static final String AppSecret = "YOUR_WEIXIN_APP_SECRET";
}
