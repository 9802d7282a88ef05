/*
 * Shared base for ordinary screens. In onCreate it keeps the HttpClientApplication and creates a
 * Weixin API object, then offers helpers that subclasses call: a loading dialog held in a static
 * field, centered toasts, user and third-party login data kept in the application's
 * SharedPreferences, a blocking form POST, a common title bar, Volley image loading and a share
 * menu. The loading dialog built here is also written into BaseListActivity.dlg, so either class
 * can dismiss the newest one. Subclasses must let onCreate run first, because every cache and
 * network helper reads app.
 */
package com.jalvotec.fun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.jalvotec.fun.app.HttpClientApplication;
import com.jalvotec.fun.model.User;
import com.jalvotec.fun.open.Weixin;
import com.jalvotec.fun.util.BitmapCache;
import com.jalvotec.fun.util.ConstantsUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

/**
 * 所有页面的基类：加载框、提示、用户缓存、网络请求与分享
 */
@SuppressLint("Registered")
public class BaseActivity extends Activity {

	/** 加载对话框 */
	public static Dialog dlg;

	/** 用户中心轮播图地址，登录后获取 */
	public static String uicBannerUrl;

	/**
	 * Set in onCreate and null before it, so no helper that reads it may run earlier.
	 */
	protected HttpClientApplication app;

	/** 微信接口 */
	protected IWXAPI api;

	/**
	 * Callback for showShareAlert: it receives 0 or 1 for the chosen share target and is not
	 * called when the menu is cancelled.
	 */
	public interface OnAlertSelectId {
		void onClick(int whichButton);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (HttpClientApplication) getApplication();
		// Created for this activity's context with Weixin.APP_ID, once per onCreate.
		api = WXAPIFactory.createWXAPI(this, Weixin.APP_ID);
	}

	/**
	 * 创建加载对话框
	 */
	public static Dialog createLoadingDialog(Context context, String msg, boolean cancelable) {
		// With a null msg the layout's own tip text stays. The dialog is returned but not shown,
		// and callers call show() themselves.
		View view = View.inflate(context, R.layout.customprogressdialog, null);
		if (msg != null) {
			((TextView) view.findViewById(R.id.tipTextView)).setText(msg);
		}
		dlg = new Dialog(context, R.style.dialog);
		dlg.setCancelable(cancelable);
		dlg.setContentView(view);
		// Each call replaces the static dlg in both base classes, so only the newest dialog can be
		// reached through those fields.
		BaseListActivity.dlg = dlg;
		return dlg;
	}

	/**
	 * 居中提示，可在任意线程调用
	 */
	public static void showMSG(final Activity activity, final String msg) {
		// runOnUiThread lets worker threads such as AsyncTask.doInBackground call this. On the UI
		// thread the Runnable runs at once.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	public void showMSG(String msg) {
		showMSG(this, msg);
	}

	/**
	 * Same as showMSG; both names are kept for callers.
	 */
	public void toastMessage(String msg) {
		showMSG(this, msg);
	}

	/**
	 * The context is passed on to the application, whose cacheUser does not use it.
	 */
	public void cacheUser(Context context, String userJson) {
		app.cacheUser(context, userJson);
	}

	/**
	 * Saves the user's current JSON text, so edits made through setters such as setAgeGrades
	 * persist only after this call.
	 */
	public void updateUserCache(Context context, User user) {
		app.cacheUser(context, user.toString());
	}

	public User getUserCache() {
		return app.getUserCache();
	}

	/**
	 * With the key removed, getUserCache returns null, which LoginBaseActivity treats as logged
	 * out.
	 */
	public void deleteUserCache() {
		app.getCache().edit().remove(ConstantsUtil.USER_CACHE_KEY).commit();
	}

	/**
	 * context is not used; the JSON is stored as given under its own key, separate from the user
	 * JSON.
	 */
	public void cacheThirdPartLoginInfo(Context context, String json) {
		app.getCache().edit().putString(ConstantsUtil.USER_THIRD_PART_CACHE_KEY, json).commit();
	}

	public String getThirdPartLoginInfoCache() {
		// Returns an empty string rather than null when nothing is stored.
		return app.getCache().getString(ConstantsUtil.USER_THIRD_PART_CACHE_KEY, "");
	}

	public void deleteThirdPartLoginInfoCache() {
		app.getCache().edit().remove(ConstantsUtil.USER_THIRD_PART_CACHE_KEY).commit();
	}

	/**
	 * 用户信息完整性校验，由子类实现
	 */
	protected boolean validateUserJson(String userJson) {
		// Accepts every input here; a subclass overrides it to add checks.
		return true;
	}

	/**
	 * 设置公共标题栏，返回键关闭页面
	 */
	public static void setCommonTitle(final Activity activity, int titleId) {
		((TextView) activity.findViewById(R.id.common_title)).setText(titleId);
		// The back button only finishes the given activity.
		activity.findViewById(R.id.common_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	protected void setCommonTitle(int titleId) {
		setCommonTitle(this, titleId);
	}

	public String[] post(Context context, String method, Map<String, String> params)
			throws Exception {
		// Runs the request synchronously on the calling thread, so callers use it from a
		// background thread such as AsyncTask.doInBackground. It returns {state_code header or
		// null, body}.
		return app.post(context, method, params);
	}

	public void forwordActivity(Context context, Class<?> cls, Map<String, String> params) {
		Intent intent = new Intent(context, cls);
		// Every value becomes a String extra, and params must not be null.
		for (Map.Entry<String, String> param : params.entrySet()) {
			intent.putExtra(param.getKey(), param.getValue());
		}
		context.startActivity(intent);
	}

	/**
	 * 收起软键盘
	 */
	public static void collapseSoftInputMethod(EditText editText) {
		// Hides the keyboard that belongs to the EditText's window, using no flags.
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * 联网提醒
	 */
	protected void networkRemind() {
		// Shows a toast only when there is no active network or it is not connected; otherwise it
		// does nothing.
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			showMSG("网络未连接，请检查网络设置！");
		}
	}

	/**
	 * 加载网络图片，使用内存与文件缓存
	 */
	public void showImage(NetworkImageView view, String url, int defaultResId, int errorResId) {
		// A new ImageLoader is made on each call, but it shares the application's request queue
		// and the BitmapCache from getInstance.
		ImageLoader imageLoader = new ImageLoader(app.getRequestQueue(),
				BitmapCache.getInstance(app.getFileUtils()));
		// The default image shows while loading, and the error image shows if the request fails.
		view.setDefaultImageResId(defaultResId);
		view.setErrorImageResId(errorResId);
		view.setImageUrl(url, imageLoader);
	}

	/**
	 * 分享菜单：微信好友 0，朋友圈 1
	 */
	public void showShareAlert(Context context, String title, final OnAlertSelectId alertDo) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		View layout = View.inflate(context, R.layout.share_dialog_menu_layout, null);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every button dismisses the menu first. share_weixin_friend then reports 0,
				// share_wexin reports 1, and share_cancle only dismisses.
				dialog.dismiss();
				if (v.getId() == R.id.share_weixin_friend) {
					alertDo.onClick(0);
				} else if (v.getId() == R.id.share_wexin) {
					alertDo.onClick(1);
				}
			}
		};
		layout.findViewById(R.id.share_weixin_friend).setOnClickListener(listener);
		layout.findViewById(R.id.share_wexin).setOnClickListener(listener);
		layout.findViewById(R.id.share_cancle).setOnClickListener(listener);
		dialog.setContentView(layout);
		dialog.show();
	}
}
