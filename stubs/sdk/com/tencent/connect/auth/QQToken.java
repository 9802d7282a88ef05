/* Stand-in for the QQ SDK (TencentOpenAPI), which cannot be had here: only the members the app
 * calls. Sign-in completes at once for one local test account (system properties qq.openid,
 * qq.nickname, qq.figureurl, qq.expires_in). */
package com.tencent.connect.auth;

public class QQToken {

	private String openId;

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
