/*
 * Logs a user in with an account name and password, or through QQ or Weibo authorization, and
 * posts the resulting parameters to the server through a Volley queue. The password path checks
 * the fields and calls loginTask directly. The QQ and Weibo paths first authorize through their
 * SDKs, cache the token as JSON and fetch the profile nickname and avatar. They then send a
 * parameter map to mHandler with what 1, which calls loginTask against the third-party login URL.
 * loginTask turns the response state_code into either caching the user and opening
 * WelcomeActivity, or a message. The inherited dlg loading dialog is shown before each network
 * step and dismissed by its callbacks.
 */
package com.jalvotec.fun;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalvotec.fun.common.volley.JsonRequestWithAuth;
import com.jalvotec.fun.open.LoginType;
import com.jalvotec.fun.open.QQ;
import com.jalvotec.fun.open.SinaWeiBo;
import com.jalvotec.fun.user.RegisterActivity;
import com.jalvotec.fun.user.RetrievePasswordActivity;
import com.jalvotec.fun.util.MethodEnum;
import com.jalvotec.fun.util.ResponseCode;
import com.jalvotec.fun.util.StringUtils;
import com.jalvotec.fun.util.Util;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends LogoutBaseActivity {
	
	private EditText userNameET;
	private EditText passwordET;
	private UserInfo mInfo;
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				loginTask(MethodEnum.user_thirdPartLogin.getUrl(), (Map<String, String>) msg.obj);
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		TextView registerRemind = (TextView) findViewById(R.id.register_remind);
		TextView forgetPassword = (TextView) findViewById(R.id.forget_password_textView);
		Button login = (Button)findViewById(R.id.login_button);
		this.userNameET = (EditText)findViewById(R.id.login_user_name);
		this.passwordET = (EditText)findViewById(R.id.login_password);
		
		Intent intent = getIntent();
		// Pre-fills the account name only when a non-empty "user_name" extra was passed, placing
		// the cursor after the last character so typing continues from there.
		if(intent!=null && StringUtils.isNotEmpty(intent.getStringExtra("user_name"))){
			userNameET.setText(intent.getStringExtra("user_name"));
			userNameET.setSelection(intent.getStringExtra("user_name").length());
		}
		
		registerRemind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,RegisterActivity.class);
	            startActivity(intent);
			}
		});
		forgetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,RetrievePasswordActivity.class);
	            startActivity(intent);
			}
		});
		
	    login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// checkEdit shows its own message on failure, so no request is built; the values
				// sent are trimmed, and the system account_type tells the server this is a
				// password login rather than qq or sina.
				if (checkEdit()) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("account_type", LoginType.system.getType());
					params.put("user_name", userNameET.getText().toString().trim());
					params.put("password", passwordET.getText().toString().trim());
					loginTask(MethodEnum.user_login.getUrl(), params);
				}
				
			}
		});
	    
	    // Validation runs when focus leaves the field, not on every keystroke.
	    userNameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateUserName(userNameET);
				}

			}
		});
	    
	    passwordET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validatePassword(passwordET);
				}

			}
		});
	    
	    Button qqLogin = (Button) this.findViewById(R.id.qq_login);
	    qqLogin.setOnClickListener(new View.OnClickListener() {
    	    @Override
				public void onClick(View v) {
    	    
    	    	QQ.createTencent(MainActivity.this.getApplicationContext());
    	    	if (QQ.tencent != null) {
    	    		if (!QQ.tencent.isSessionValid()) {
    	    			// The dialog shown here is dismissed by BaseUiListener on complete, error
    	    			// or cancel.
    	    			createLoadingDialog(MainActivity.this, null, true).show();
    	    			IUiListener listener = new BaseUiListener(){
    	    				@Override
    						protected void doComplete(JSONObject values) {
    							if(dlg!=null){
    								dlg.dismiss();
    							}
    	    				   try {
    	    				       String openId = values.getString("openid");
    	    				       String expiresIn = values.getString("expires_in");
    	    				       String accessToken = values.getString("access_token");
    	    				       long currentTime = System.currentTimeMillis();
    	    				       // expires_in arrives as seconds from now and is stored as an
    	    				       // absolute time in epoch milliseconds; for example "3600" at
    	    				       // current time T becomes T + 3,600,000.
    	    				       long expiresMillis = Long.parseLong(expiresIn) * 1000;
    	    	    			   JSONObject json = new JSONObject();
    	    	    			   json.put("openid", openId);
    	    	    			   json.put("expires_in", currentTime + expiresMillis);
    	    	    			   json.put("access_token", accessToken);
    	    	    			// getQQUserInfo does the server login only if the session is
    	    	    			// valid; the token JSON is cached after it returns.
    	    	    			getQQUserInfo(openId);
    	    	    			   cacheThirdPartLoginInfo(MainActivity.this,json.toString());
    	    	    			} catch (JSONException e) {
    	    	    				MainActivity.this.showMSG("使用第三方QQ登录失败！");
    	    			            e.printStackTrace();
    	    			        }
    	    				}
    	    			};
    	    			// Passes "all" as the scope string; the result reaches the listener's
    	    			// doComplete.
    	    			QQ.tencent.login(MainActivity.this, "all", listener);
    	    		} else {
    	    			//QQ会话仍有效：直接用其openid登录
    	    			getQQUserInfo(QQ.tencent.getQQToken().getOpenId());
    	    			
    	    		}
    	    	}
       		}
       	});

	    Button sinaLogin = (Button) findViewById(R.id.sina_microblogin);
	    sinaLogin.setOnClickListener(new View.OnClickListener() {
          @Override
		  public void onClick(View v) {
        	  SinaWeiBo.createWeiboAuth(MainActivity.this);
        	  // The handler is kept in a static field so onActivityResult can forward the SSO
        	  // result to it; a new one is made on each click.
        	  SinaWeiBo.ssoHandler = new SsoHandler(MainActivity.this, SinaWeiBo.weiboAuth);
        	  SinaWeiBo.ssoHandler.authorize(new AuthListener());
          }
	    });
	}
	
	/**
	 * Fetches the QQ profile and forwards qq login parameters through mHandler. Nothing happens if
	 * there is no valid session, so no login request is made. A missing nickname or figureurl_qq_2
	 * key leaves that value null in the map.
	 */
	private void getQQUserInfo(final String openId){
		if (QQ.tencent != null && QQ.tencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {
					if(dlg!=null){
						dlg.dismiss();
					}
				}
				@Override
				public void onComplete(final Object response) {
					if(dlg!=null){
						dlg.dismiss();
					}
					JSONObject json = (JSONObject) response;
					String nikeName = null;
					String figureUrl = null;
					try {
						if (json.has("nickname")) {
							nikeName = json.getString("nickname");
						}
						if(json.has("figureurl_qq_2")){
							figureUrl = json.getString("figureurl_qq_2");
						}
						Map<String, String> params = new HashMap<String, String>();
						params.put("account_type", LoginType.qq.getType());
						params.put("open_id", openId);
						params.put("nike_name", nikeName);
						params.put("figure_url", figureUrl);
						// Sent through mHandler, so loginTask runs on the main thread whichever
						// thread delivers this callback.
						Message msg = new Message();
						msg.obj = params;
						msg.what = 1;
						mHandler.sendMessage(msg);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					

				}
				@Override
				public void onCancel() {
				}
			};
			mInfo = new UserInfo(MainActivity.this, QQ.tencent.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}
    
	@Override
	protected void onResume() {
		// Clears any dialog left showing when the user comes back, for example from an SDK
		// authorization screen.
		if(dlg!=null){
			dlg.dismiss();
		}
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Weibo SSO authorization returns through the activity result; forwarding it here is what
		// makes AuthListener fire.
		if (SinaWeiBo.ssoHandler != null) {
			SinaWeiBo.ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	 /**
	  * Checks in order and reports only the first problem. For example, "abc" with any password is
	  * not empty but is neither an email nor a mobile number, so the format message is shown and
	  * the password is never checked.
	  */
	 private boolean checkEdit() {
		 boolean result = false;
		 String userName = userNameET.getText().toString();
		 String password = passwordET.getText().toString();
		 if (userName.equals("")) {
			  showMSG("请输入邮箱/手机号码！");
		 } else if (!(Util.isEmail(userName) || Util.isMobileNO(userName))){
			 showMSG("请输入正确格式邮箱/手机号码！");
		 } else if (password.equals("")) {
			 showMSG("请输入密码！");
		 } else {
			 result =  true;
		 }
		 return result;
	 }
	 
	 /**
	  * Shared by all three login paths; url picks the endpoint and params carries the fields for
	  * that account type.
	  */
	 private void loginTask(String url, Map<String, String> params) {
		 try {
			 createLoadingDialog(this, null, true).show();
			 RequestQueue requestQueue = app.getRequestQueue();

			 Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				 @Override
				 public void onResponse(JSONObject response) {
					 try {
						 // A response with no state_code throws JSONException and gives the
						 // generic failure message; the finally block dismisses the dialog in
						 // every case.
						 String code = response.getString("state_code");
						 if (code.equals(ResponseCode.SUCCESS)) {
							 // If validateUserJson rejects the body, no message is shown here and
							 // the screen stays open.
							 if (validateUserJson(response.toString())) {
								 cacheUser(MainActivity.this, response.toString());
								 Intent intent = new Intent(MainActivity.this,WelcomeActivity.class);
								 startActivity(intent);
								 // Finishing removes the login screen, so back from
								 // WelcomeActivity does not return here.
								 finish();
							 }
						 } else if (code.equals(ResponseCode.unregistered)) {
							 showMSG("用户账号未注册！");
						 } else if (code.equals(ResponseCode.password_incorrect)) {
							 showMSG("用户账号/密码错误！");
						 } else if (code.equals(ResponseCode.account_suspended)) {
							 showMSG("用户账号已暂停！");
						 } else if (code.equals(ResponseCode.account_write_off)) {
							 showMSG("用户账号已注销！");
						 } else if (code.equals(ResponseCode.account_inactive)) {
							 showMSG("用户账号未激活！");
						 } else {
							 showMSG("服务端异常，用户登录失败！");
						 }
					 } catch (JSONException e) {
						 showMSG("用户登录失败！");
						 e.printStackTrace();
					 } finally {
						 if (dlg != null) {
							 dlg.dismiss();
						 }
					 }
				 }
			 };
			 Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					if(dlg!=null){
						dlg.dismiss();
					}
					toastMessage("服务端异常，用户登录失败！");
					
				}
			};
				 // The request gets both the application and this activity; adding it only queues
				 // it, and the result arrives through listener or errorListener.
				 JsonRequestWithAuth jsonObjectRequest = new JsonRequestWithAuth(app, this, url, params, listener, errorListener);
				 requestQueue.add(jsonObjectRequest);
		}catch (Exception e) {
			e.printStackTrace();
		}
	 }
	 
	 /**
	  * Dismisses the dialog on every outcome and passes a successful response to doComplete, which
	  * subclasses override. The response is cast to JSONObject.
	  */
	 private class BaseUiListener implements IUiListener {

			@Override
			public void onComplete(Object response) {
				if(dlg!=null){
					dlg.dismiss();
				}
				doComplete((JSONObject)response);
			}

			protected void doComplete(JSONObject values) {

			}

			@Override
			public void onError(UiError e) {
				if(dlg!=null){
					dlg.dismiss();
				}
				MainActivity.this.showMSG("QQ登录失败！");
				
			}

			@Override
			public void onCancel() {
				if(dlg!=null){
					dlg.dismiss();
				}
				
			}

		}
	 
		/**
		 * On a valid token, caches the token JSON before fetching the profile, the reverse of the
		 * QQ order. expires_in here comes from getExpiresTime rather than from a seconds count.
		 */
		class AuthListener implements WeiboAuthListener {
				@Override
				public void onComplete(Bundle values) {
					Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
					// An invalid token shows a message and sends no request.
					if (mAccessToken.isSessionValid()) {
						 JSONObject json = new JSONObject();
		    			try {
		    				json.put("openid", mAccessToken.getUid());
							json.put("expires_in", mAccessToken.getExpiresTime());
							json.put("access_token", mAccessToken.getToken());
		    			    cacheThirdPartLoginInfo(MainActivity.this, json.toString());
		    			    getSinaUserInfo(mAccessToken);
		    			} catch (JSONException e) {
		    				MainActivity.this.showMSG("新浪微博用户登录出错！");
		    			   e.printStackTrace();
		    		    }
					 
					} else {
						MainActivity.this.showMSG("新浪微博用户登录出错！");
						
					}
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onWeiboException(WeiboException arg0) {
					MainActivity.this.showMSG("新浪微博用户登录出错！");
				}
			}
		
		/**
		 * Fetches the Weibo profile for the token's uid and forwards sina login parameters through
		 * mHandler. A non-numeric uid makes parseLong throw, and the catch dismisses the dialog
		 * and shows the error message.
		 */
		private void getSinaUserInfo(Oauth2AccessToken mAccessToken) {
			
			 createLoadingDialog(this, null, true).show();
			
			try {
				final long uid = Long.parseLong(mAccessToken.getUid());
				
	       	 RequestListener mListener = new RequestListener() {
	       		 @Override
	 			 public void onComplete(String response) {
	       			if(dlg!=null){
	       				dlg.dismiss();
	       			}
	       			// An empty profile response shows a message and no login request is made.
	       			if(StringUtils.isNotEmpty(response)){
	       			    try {
	       				    SinaWeiBo.User user =	SinaWeiBo.parseUserInfo(response);
	       				    Map<String, String> params = new HashMap<String, String>();
	       				    params.put("account_type", LoginType.sina.getType());
	       				    params.put("open_id", String.valueOf(uid));
	       				    params.put("nike_name", user.getScreenName());
	       				    params.put("figure_url", user.getAvatarLarge());
			   				Message msg = new Message();
			   				msg.obj = params;
			   				msg.what = 1;
			   				mHandler.sendMessage(msg);
	       		    	} catch (JSONException e) {
	       				   showMSG("获取新浪微博用户信息出错！");
	       		           e.printStackTrace();
	       			    }
	       			}else{
	       				showMSG("获取新浪微博用户信息出错！");
	       			} 	 
				 }
				@Override
				public void onWeiboException(WeiboException arg0) {
					if(dlg!=null){
	       				dlg.dismiss();
	       			}
					showMSG("获取新浪微博用户信息出错！");
				}
			};
	        		
	        UsersAPI mUsersAPI = new UsersAPI(mAccessToken);
			mUsersAPI.show(uid, mListener);
			
			} catch (Exception e) {
				if(dlg!=null){
       				dlg.dismiss();
       			}
				showMSG("获取新浪微博用户信息出错！");
				e.printStackTrace();
			}
	        
	    }
	
	/**
	 * Any key event dismisses the dialog. The back key is always consumed, on both down and up, so
	 * default back handling never runs. Only the first down event, with repeat count 0, counts
	 * toward exiting.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (dlg != null) {
			dlg.dismiss();
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				exitApp();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Starts at 0, so the first back press always shows the toast.
	 */
	private long exitTime = 0;

	private void exitApp() {
		// A second press within 2000 ms finishes the activity. For example, a press at t shows the
		// toast and sets exitTime to t. A press at t+1500 gives 1500, not over 2000, so the
		// activity finishes. A press at t+2500 shows the toast again and resets exitTime.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}
	
}
