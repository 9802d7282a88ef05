/* Stand-in for the QQ SDK (TencentOpenAPI), which cannot be had here: only the members the app
 * calls. Sign-in completes at once for one local test account (system properties qq.openid,
 * qq.nickname, qq.figureurl, qq.expires_in). */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
