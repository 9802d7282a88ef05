/*
 * Defines the state codes the server returns as decimal strings, compared with equals against the
 * state_code field of a response. Codes 0 to 6 are general results, the 1000 range covers account
 * and upload errors, and the 2000 range covers payment signing. The last three fields are flags
 * for other fields and reuse the values "0" and "1".
 */
package com.jalvotec.fun.util;

public class ResponseCode {
	/**
	 * The user screen accepts a response only when state_code equals this exact string.
	 */
	public final static String SUCCESS = "0";                   //成功
	public final static String FAIL = "1";						//失败
	public final static String INVALID_PARAMETER = "2";         //非法参数
	public final static String REQ_HEADER_INVALID = "3";        //请求头部信息不合法
	public final static String REQ_TOKEN_INVALID = "4";         //请求的TOKEN值不合法
	public final static String REQ_URL_INVALID = "5";           //请求的URL无效
	public final static String ILLEGAL_REQUEST_SOURCE = "6";    //非法的请求源
	public final static String invalid_captch = "1000";     //无效的验证码
	public final static String unregistered = "1001";     //账号未注册    
	public final static String registered = "1002";     //账号已被注册
	public final static String password_incorrect = "1003";     //密码错误
	public final static String account_suspended = "1004";     //账号暂停使用
	public final static String account_write_off = "1005";     //账号注销
	public final static String account_inactive = "1006";     //账号未激活
	public final static String favorite_existence = "1007";     //用户收藏已经存在
	public final static String invalid_mobilephone = "1008";    //无效的手机号
	public final static String capatch_limiti_times = "1009";    //发送验证码次数超过限制
	public final static String capatch_limiti_date = "1010";    //两次发送验证码间隔时间过短
	public final static String figure_invaild = "1011";    //头像格式不对
	public final static String figure_to_big = "1012";    //头像太大
	public final static String invalid_Alipay_signature = "2002";  //验证支付宝验签错误
	public final static String alipay_signature_failure = "2001";  //订单签名失败
	
	/**
	 * The same "1" as FAIL and isVip, so the meaning depends on which response field it is
	 * compared with.
	 */
	public final static String user_state_normal = "1";//是正常状态
	public final static String isVip = "1";//是vip 0不是vip
	public final static String isNotVip = "0";//不是vip
}
