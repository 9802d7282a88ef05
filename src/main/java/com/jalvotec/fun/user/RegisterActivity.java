/*
 * Registers a new account from a user name, a password typed twice and an age grade. Focus-loss
 * listeners check each field when the user leaves it, and submit checks all the fields again
 * before starting RegisterTask with a loading dialog. The task posts the fields off the main
 * thread. Its onPostExecute caches the returned user and opens WelcomeActivity on success, and
 * otherwise reports a taken name or a server error.
 */
package com.jalvotec.fun.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalvotec.fun.LogoutBaseActivity;
import com.jalvotec.fun.R;
import com.jalvotec.fun.WelcomeActivity;
import com.jalvotec.fun.app.HttpClientApplication;
import com.jalvotec.fun.util.MethodEnum;
import com.jalvotec.fun.util.ResponseCode;

import java.util.HashMap;
import java.util.Map;

/**
 * User Register.
 */
public class RegisterActivity extends LogoutBaseActivity {
    
    private EditText userNameET;
    private EditText passwordET;
    private EditText repetPasswordET;
    private HttpClientApplication app;
    /**
     * The selected item id of this spinner is sent to the server as age_grades.
     */
    private Spinner ageGradeS;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        
        app = (HttpClientApplication) getApplication();
        setCommonTitle(R.string.register);
        
        Button register = (Button) findViewById(R.id.register_submit);
        userNameET = (EditText) findViewById(R.id.register_user_name);
        passwordET = (EditText) findViewById(R.id.register_password);
        repetPasswordET = (EditText) findViewById(R.id.register_repet_password);
        ageGradeS = (Spinner) findViewById(R.id.register_age_grade_select);
        
        userNameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checks run only when the field loses focus, not while the user types.
                if (!hasFocus) {
                    validateUserName(userNameET);
                    // This runs after the local check whatever that check returned.
                    validateUserNameTask(userNameET);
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
        
        repetPasswordET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Both fields are passed so the repeated password can be compared with the
                    // first one.
                    validateRepetPassword(passwordET, repetPasswordET);
                }
            }
        });
        
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless checkRegisterEdit accepts all three fields.
                if (checkRegisterEdit(userNameET, passwordET, repetPasswordET)) {
                    createLoadingDialog(RegisterActivity.this,null,true).show();
                    // The task reads its parameters by position: trimmed user name, trimmed
                    // password, then the spinner's selected item id as a decimal string.
                    new RegisterTask().execute(userNameET.getText().toString().trim(),passwordET.getText().toString().trim(),new StringBuilder().append(ageGradeS.getSelectedItemId()).toString());
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register, menu);
        return true;
    }
    
    /**
     * Register Task.
     */
    private class RegisterTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... uri) {
            // The result stays null if the post throws, and onPostExecute reports a null result as
            // a server error.
            String[] responseCodeAndResult = null;
            try {
                Map<String, String> paramsMap = new HashMap<String,String>();
                paramsMap.put("user_name", uri[0]);
                paramsMap.put("password", uri[1]);
                paramsMap.put("age_grades", uri[2]);

                // As read in onPostExecute, index 0 of the result is the response code and index 1
                // is the body.
                responseCodeAndResult = app.post(RegisterActivity.this,
                        MethodEnum.user_register.getUrl(), paramsMap);

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally{
                // The dialog is closed whether or not the post succeeded.
                if (dlg != null) {
                    dlg.dismiss();
                }
            }
            
            return responseCodeAndResult;
        }

        @Override
        protected void onPostExecute(String[] responseCodeAndResult) {
            // A result missing either the code or the body counts as a server error.
            if (responseCodeAndResult != null && 
                responseCodeAndResult[0] != null && 
                responseCodeAndResult[1] != null) {
                
                if (responseCodeAndResult[0].equals(ResponseCode.SUCCESS)) {
                    // The body is cached as the signed-in user only after validateUserJson accepts
                    // it.
                    if(validateUserJson(responseCodeAndResult[1])){
                        app.cacheUser(RegisterActivity.this,responseCodeAndResult[1]);
                        
                        //跳转到WelcomeActivity页面
                        Intent intent = new Intent(RegisterActivity.this,WelcomeActivity.class);
                        startActivity(intent);
                        // finish removes registration from the back stack, so pressing back from
                        // WelcomeActivity does not return here.
                        finish();
                    } else {
                        showMSG("服务端异常，注册失败！");
                    }
                } else if(responseCodeAndResult[0].equals(ResponseCode.registered)){
                    // Focus goes back to the user name field so the user can change it.
                    userNameET.requestFocus();
                    showMSG("用户已经注册，请更换用户名！");
                } else {
                    showMSG("服务端异常，注册失败！");
                }
            } else {
                showMSG("服务端异常，注册失败！");
            }
        }
    }
}
