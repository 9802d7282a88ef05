/* Stand-in for the WeChat SDK, which cannot be had here: only the members the app calls. */
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {

	public static class Req {
		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
