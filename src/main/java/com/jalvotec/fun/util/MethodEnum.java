/*
 * Lists the server endpoints as relative paths, each paired with a short description. Callers use
 * getUrl to obtain the path for a request, as the user screen does for the age-group update. A
 * constant's path and description are fixed when the enum loads, and neither has a setter.
 */
package com.jalvotec.fun.util;

public enum MethodEnum {
	
	//用户注册
	user_register("userLogin/register","用户注册"),
	//用户登录
	user_login("userLogin/login/","用户登录"),
	//第三方登录
	user_thirdPartLogin("userLogin/thirdPartLogin","第三方登录"),
	//验证账号是否注册
	user_validateUserName("userLogin/validateUserName","验证账号是否注册"),
	//重置密码
	user_resetPassword("userLogin/resetPassword","重置密码"),
	//退出登录
	user_logout("userLogin/logout","退出登录"),
	//客户端数据更新检查(启动页)
	user_checkClientDataUpdate("dataUpdate/checkClientDataUpdate","客户端数据更新检查(启动页)"),
	//验证密码有效性
	user_validatePassword("userLogin/validatePassword","验证密码有效性"),
	//修改用户年龄阶段
	user_updateAgeGrades("userLogin/updateAgeGrades","修改用户年龄阶段"),
	//修改密码
	user_updatePassword("userLogin/updatePassword","修改用户年龄阶段"),
	//用户反馈意见查看
	user_getUserFeedbackList("feedback/getUserFeedbackList","用户反馈意见查看"),
	//用户反馈意见发表
	user_userFeedbackAppear("feedback/userFeedbackAppear","用户反馈意见发表"),
	//根据扫描图片返回的Id获取图片对应的附加信息
	user_getDIYImageAdditionInfoById("diyImage/getDIYImageAdditionInfoById","根据扫描图片返回的Id获取图片对应的附加信息"),
	//用户添加收藏
	user_favoriteDIY("favorite/favoriteDIY","用户添加收藏"),
	//获取用户收藏列表
	user_favoritesList("favorite/favoritesList","获取用户收藏列表"),
	//用户删除收藏
	user_favoriteDelete("favorite/favoriteDelete","用户删除收藏"),
	//用户头像上传
	user_uploadFigure("upload/uploadFigure","用户头像上传"),
	//获取首页/扫描区/用户中心Banner 
	user_getBanners("banner/getBanners","获取首页/扫描区/用户中心Banner");
	
	
	/**
	 * url is a path with no host or leading slash; des is descriptive text only, and none of the
	 * code shown here reads it.
	 */
	private MethodEnum(String url,String des){
		this.url = url;
		this.des = des;
	}
	
	private String url;
	
	private String des;

	public String getUrl() {
		return url;
	}

	public String getDes() {
		return des;
	}
	
}
