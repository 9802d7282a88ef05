/* Stand-in for the WeChat SDK, which cannot be had here: only the members the app calls. */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {

	boolean sendReq(SendMessageToWX.Req req);
}
