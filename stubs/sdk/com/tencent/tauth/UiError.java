/* Stand-in for the QQ SDK (TencentOpenAPI), which cannot be had here: only the members the app
 * calls. Sign-in completes at once for one local test account (system properties qq.openid,
 * qq.nickname, qq.figureurl, qq.expires_in). */
package com.tencent.tauth;

public class UiError {

	public final int errorCode;
	public final String errorMessage;
	public final String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
