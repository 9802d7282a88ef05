/*
 * Resets a forgotten password by user name. Submit checks the name with validateUserName, shows a
 * loading dialog and runs RetrievePasswordByEmailTask, which posts the name off the main thread.
 * On success the activity finishes, shows a message and forwards user_name to MainActivity. An
 * unregistered code names the account, and a null result shows an error.
 */
package com.jalvotec.fun.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalvotec.fun.LogoutBaseActivity;
import com.jalvotec.fun.MainActivity;
import com.jalvotec.fun.R;
import com.jalvotec.fun.util.MethodEnum;
import com.jalvotec.fun.util.ResponseCode;

import java.util.HashMap;
import java.util.Map;

/**
 * 找回密码
 */
public class RetrievePasswordActivity extends LogoutBaseActivity {
    
    private EditText userName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_retrieve_password); 
        setCommonTitle(R.string.retrieve_password);
        
        Button retrievePassword = (Button) findViewById(R.id.retrieve_password_submit);
        // The field is found by the id register_user_name and holds the name the reset is for.
        userName = (EditText) findViewById(R.id.register_user_name);
        retrievePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name that validateUserName rejects starts no request and shows no dialog.
                if (validateUserName(userName)) {
                    createLoadingDialog(RetrievePasswordActivity.this,null,false).show();
                    new RetrievePasswordByEmailTask().execute(userName.getText().toString().trim());
                }
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.retrieve_password, menu);
        return true;
    }
    
    /**
     * 重置用户密码，通过邮箱发送新密码.
     */
    private class RetrievePasswordByEmailTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... uri) {
            String[] responseCodeAndResult = null;
            try {
                Map<String, String> paramsMap = new HashMap<String,String>();
                paramsMap.put("user_name", uri[0]);
                
                // post is inherited, and its result holds the response code at index 0.
                responseCodeAndResult = post(RetrievePasswordActivity.this,
                        MethodEnum.user_resetPassword.getUrl(), paramsMap);

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally{
                // The dialog is closed whether or not the post threw.
                if (dlg != null) {
                    dlg.dismiss();
                }
            }
            
            return responseCodeAndResult;
        }

        @Override
        protected void onPostExecute(String[] responseCodeAndResult) {
            // Only the code is checked here, because this flow never reads the body.
            if (responseCodeAndResult != null && responseCodeAndResult[0] != null) {
                if (responseCodeAndResult[0].equals(ResponseCode.SUCCESS)) {
                    // The activity finishes first, and the trimmed user name is then passed to
                    // MainActivity in the params map.
                    finish();
                    showMSG("新密码已经发送到你的邮箱！");
                    Map<String,String> params = new HashMap<String,String>();
                    params.put("user_name", userName.getText().toString().trim());
                    forwordActivity(RetrievePasswordActivity.this, MainActivity.class,params); 
                } else if (responseCodeAndResult[0].equals(ResponseCode.unregistered)) {
                    showMSG("账号：["+userName.getText().toString().trim()+"]尚未注册！");
                }
                
            } else {
                showMSG("服务端异常，注册失败！");
            }
        }
    }
    
}
