/*
 * Shows the signed-in user's profile from the locally cached User and lets them change their age
 * group on the server. onCreate fills the name fields and the age-group spinner from the cache,
 * and hides the change-password button for accounts that are not the system login type. The view
 * button switches the screen into edit mode, and the update button calls updateAgeGrades. That
 * method posts the spinner's selected item id, and only a success state code writes the same id
 * back into the cached user.
 */
package com.jalvotec.fun.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalvotec.fun.LoginBaseActivity;
import com.jalvotec.fun.R;
import com.jalvotec.fun.common.volley.JsonRequestWithAuth;
import com.jalvotec.fun.model.User;
import com.jalvotec.fun.open.LoginType;
import com.jalvotec.fun.util.ConstantsUtil;
import com.jalvotec.fun.util.MethodEnum;
import com.jalvotec.fun.util.ResponseCode;
import com.jalvotec.fun.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends LoginBaseActivity {

	/**
	 * Age-group picker, read both when filling the screen and when the update is sent, so it is
	 * kept as a field rather than a local.
	 */
	private Spinner ageGradeS ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		setCommonTitle(R.string.title_activity_user_info);

		//修改密码
		final Button forwordUpdatePassword = (Button)findViewById(R.id.forword_update_password);
		// May be null, and every use below checks for that before calling getters.
		final User user = this.getUserCache();
		//修改用户基本信息
		final ImageButton viewUserInfo = (ImageButton)findViewById(R.id.view_user_info_button);
		final ImageButton updateUserInfo = (ImageButton)findViewById(R.id.update_user_info_button);
		//年龄分组
		ageGradeS = (Spinner)findViewById(R.id.age_grades);
		// Only accounts whose type matches the system login type keep the password button;
		// INVISIBLE keeps its layout space.
		if( user != null && !user.getAccountType().equals(LoginType.system.getType())){//第三方登录
			forwordUpdatePassword.setVisibility(View.INVISIBLE);
		}
		forwordUpdatePassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(UserInfoActivity.this,UpdatePasswordActivity.class);
				 UserInfoActivity.this.startActivity(intent);
			}
		});
    	//查询
		final TextView userName = (TextView)findViewById(R.id.user_name);
		final TextView nikeName = (TextView)findViewById(R.id.nike_name);
    	if(user != null){
    		if(StringUtils.isNotEmpty(user.getUserName()))
    			userName.setText(user.getUserName());
    		if(StringUtils.isNotEmpty(user.getNickname()))
    			nikeName.setText(user.getNickname());
    		if(user.getAgeGrades() != null){
    			// The cache stores the age group as a string and it is parsed back into a spinner
    			// position, so "2" selects the third entry; a non-numeric value throws
    			// NumberFormatException here.
    			ageGradeS.setSelection(Integer.valueOf(user.getAgeGrades()),true);
    		}
    	}
    	
    	viewUserInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Swaps the view button for the update button and makes the spinner clickable,
				// which is the only path in this screen to the update call.
				viewUserInfo.setVisibility(View.INVISIBLE);
				updateUserInfo.setVisibility(View.VISIBLE);
				ageGradeS.setClickable(true);
			}
		});
    	
    	updateUserInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateAgeGrades(MethodEnum.user_updateAgeGrades.getUrl());

			}
		});
	}
	
	/**
	 * Sends the selected age group to url and updates the cache only after the server confirms, so
	 * a failed call leaves the stored value unchanged.
	 */
	private void updateAgeGrades(String url){
		try{
			RequestQueue requestQueue = app.getRequestQueue();
			
			// Shown before the request is queued; each listener dismisses dlg when it is set, so
			// the loading state ends on success, failure and parse errors.
			createLoadingDialog(this, null, true).show();
            //返回码为成功时更新本地缓存的年龄阶段，否则提示失败
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // state_code is compared as a string with ResponseCode.SUCCESS ("0"); a
                        // missing key throws JSONException and goes to the catch below.
                        if(response.getString("state_code").equals(ResponseCode.SUCCESS)){//返回成功
                        	User user = getUserCache();
                        	// Stores the same value that was sent in the request, as a decimal
                        	// string, so onCreate can parse it back into a spinner position.
                        	user.setAgeGrades(ageGradeS.getSelectedItemId()+"");
                        	updateUserCache(UserInfoActivity.this,user);
                        }else{
                        	showMSG("服务端异常，修改用户年龄阶段失败！");
                        }
                    }catch(JSONException e){
                        showMSG("服务端异常，修改用户年龄阶段失败！");
                        e.printStackTrace();
                    }finally {
                        if (dlg != null) {
                        	dlg.dismiss();
                        }
                    }
                }
            };

            //创建一个响应错误的监听
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                	if (dlg != null) {
                		dlg.dismiss();
                    }
                    toastMessage("服务端异常，修改用户年龄阶段失败！");

                }
            };
            
            Map<String,String> params = new HashMap<String,String>();
        	// The id is sent as a string under the age_grades key; for example, selected id 1 is
        	// sent as "1".
        	params.put(ConstantsUtil.AGE_GRADES, ageGradeS.getSelectedItemId()+"");
            
            //创建一个请求
            JsonRequestWithAuth jsonObjectRequest = new JsonRequestWithAuth(app,this,url,params,listener,errorListener);
            //将创建的请求添加到请求队列中
            requestQueue.add(jsonObjectRequest);
			
		}catch(Exception e){
			// Catches failures while building or queueing the request; nothing is sent and the
			// cache is untouched.
			showMSG("服务端异常，修改用户年龄阶段失败！");
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_info, menu);
		return true;
	}

}
