/*
 * List-screen counterpart of BaseActivity. It keeps the HttpClientApplication from onCreate and
 * forwards toasts, the title bar, the blocking POST and keyboard hiding to BaseActivity's static
 * helpers or to the application. It creates no Weixin API object and has no user cache helpers.
 */
package com.jalvotec.fun;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import com.jalvotec.fun.app.HttpClientApplication;

import java.util.Map;

/**
 * 列表页面的基类，提供与BaseActivity相同的常用方法
 */
@SuppressLint("Registered")
public class BaseListActivity extends ListActivity {

	/** 与BaseActivity.dlg相同的加载对话框，由BaseActivity.createLoadingDialog设置 */
	public static Dialog dlg;

	/**
	 * Set in onCreate; post fails if it is called before then.
	 */
	protected HttpClientApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (HttpClientApplication) getApplication();
	}

	public void showMSG(String msg) {
		BaseActivity.showMSG(this, msg);
	}

	protected void setCommonTitle(int titleId) {
		BaseActivity.setCommonTitle(this, titleId);
	}

	public String[] post(Context context, String method, Map<String, String> params)
			throws Exception {
		// Same contract as BaseActivity.post: synchronous, returning {state_code, body}.
		return app.post(context, method, params);
	}

	public void collapseSoftInputMethod(EditText editText) {
		BaseActivity.collapseSoftInputMethod(editText);
	}
}
