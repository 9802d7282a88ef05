/*
 * Screens shown while logged out extend this activity, which checks the cached user when created
 * and offers registration-form checks that report problems as centred short toasts. onCreate reads
 * the cached user and any QQ or Sina Weibo login record, then either clears an expired third-party
 * login or closes the page and opens WelcomeActivity. validateUserNameTask posts the trimmed user
 * name in the background and reports the server's answer on the UI thread. The other helpers check
 * form fields locally, and validateUserJson tests a user JSON string for its required keys.
 */
package com.jalvotec.fun;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvotec.fun.model.User;
import com.jalvotec.fun.open.LoginType;
import com.jalvotec.fun.open.QQ;
import com.jalvotec.fun.open.SinaWeiBo;
import com.jalvotec.fun.util.MethodEnum;
import com.jalvotec.fun.util.ResponseCode;
import com.jalvotec.fun.util.StringUtils;
import com.jalvotec.fun.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登出状态（未登录）的页面继承此类，
 * 提供已经登录用户的缓存检测，登录用户进行页面跳转
 */
@SuppressLint("Registered") public class LogoutBaseActivity extends BaseActivity {

    /**
     * Set by validateUserNameTask(EditText) before the request starts, so that onPostExecute can
     * give this field focus when the name is already registered.
     */
    private EditText userNameET; //注册界面的用户名文本框

    /**
     * 初始化，验证
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no cached user, nothing more happens and the logged-out page stays on screen.
        User user = app.getUserCache();
        if (user != null) { //缓存不为空，说明用户已经登录
            boolean thirdPartLogin = false; //是否使用第三方登录
            long duration = 0; //登录会话的有效时间
            //验证用户登录信息的有效性
            try {
                // Filled only in a branch that sets thirdPartLogin, so the expiry branch never
                // shows it empty.
                String oauthExpiredPrompt = "";
                //判断是否是第三方登录用户
                if (user.getAccountType().equals(LoginType.qq.getType())) {
                    //qq用户第三方登录缓存信息
                    QQ.User thirdPartLoginUser = QQ.parseUserInfo(getThirdPartLoginInfoCache());
                    if (thirdPartLoginUser != null) {
                        thirdPartLogin = true; //表示第三方登录
                        // The stored expiry is read as an epoch time in milliseconds, and the
                        // difference is turned into whole seconds. For example, an expiry 90,000
                        // ms after now gives 90, and one 500 ms after now gives 0, which already
                        // counts as expired.
                        long sessionExpireTime = Long.parseLong(thirdPartLoginUser.getExpiresIn());
                        //当前剩余的过期时间=登录会话过期的时间-现在的时间
                        duration = (sessionExpireTime - System.currentTimeMillis()) / 1000;
                        oauthExpiredPrompt = "第三方QQ登录会话过期，请重新登录！";
                    }
                } else if (user.getAccountType().equals(LoginType.sina.getType())) {
                    //新浪微博用户第三方登录缓存信息
                    SinaWeiBo.User thirdPartLoginUser =
                        SinaWeiBo.parseUserInfo(getThirdPartLoginInfoCache());
                    if (thirdPartLoginUser != null) {
                        thirdPartLogin = true; //表示第三方登录
                        long sessionExpireTime = Long.parseLong(thirdPartLoginUser.getExpiresIn());
                        //当前剩余的过期时间=登录会话过期的时间-现在的时间
                        duration = (sessionExpireTime - System.currentTimeMillis()) / 1000;
                        oauthExpiredPrompt = "第三方新浪微博登录会话过期，请重新登录！";
                    }
                }
                //验证第三方登录用户信息的有效性
                if (thirdPartLogin && duration <= 0) {
                    // An expired third-party session clears both caches and stays on this page, so
                    // the user can log in again.
                    showMSG(oauthExpiredPrompt);
                    deleteUserCache();  //删除用户缓存
                    deleteThirdPartLoginInfoCache(); //删除第三方登录信息
                    //退出QQ登录
                    if (QQ.tencent != null
                        && QQ.tencent.isSessionValid()
                        && QQ.tencent.getQQToken().getOpenId() != null) {
                        // The QQ client is logged out only when it still holds a valid session
                        // with an open id.
                        QQ.tencent.logout(this);
                    }
                } else { //关闭当前页面并跳转到欢迎界面
                    // Reached for an unexpired third-party session, and also for any cached user
                    // that has no usable third-party record, including users with ordinary
                    // accounts.
                    finish();
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    startActivity(intent);
                }
            } catch (JSONException e) {
                // A JSON error in the third-party record leaves the page open and keeps the
                // caches.
                e.printStackTrace();
            }
        }
    }

    /**
     * 校验用户名是否已注册.
     */
    protected void validateUserNameTask(EditText userNameET) {
        this.userNameET = userNameET;
        // The text is trimmed before it is sent, unlike in checkRegisterEdit.
        new validateUserNameTask().execute(this.userNameET.getText().toString().trim());
    }

    /**
     * 校验用户名是否已注册.
     */
    private class validateUserNameTask extends AsyncTask<String, Void, String[]> {

        /**
         * Returns null when the request throws, and onPostExecute reports that case as a server
         * failure.
         */
        @Override protected String[] doInBackground(String... userNames) {
            String[] result = null;
            try {
                Map<String, String> keyValues = new HashMap<>();
                keyValues.put("user_name", userNames[0]);
                // The response array's first element carries the response code.
                result = app.post(LogoutBaseActivity.this,
                    MethodEnum.user_validateUserName.getUrl(),
                    keyValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override protected void onPostExecute(String[] result) {
            if (result != null) { //没有异常
                // Only the registered code moves focus back to the field. The unregistered code
                // does nothing, and any other code shows the failure toast.
                if (result[0].equals(ResponseCode.registered)) { //该用户已经注册
                    Toast toast =
                        Toast.makeText(LogoutBaseActivity.this, "该用户已经注册，请更换用户名！",
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    //获得焦点
                    userNameET.requestFocus();
                } else if (result[0].equals(ResponseCode.unregistered)) {
                    //未注册
                } else {
                    Toast toast =
                        Toast.makeText(LogoutBaseActivity.this, "服务端异常，验证用户是否注册失败！",
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else { //请求异常
                Toast toast =
                    Toast.makeText(LogoutBaseActivity.this, "服务端异常，验证用户是否注册失败！",
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * 用户信息非完整性校验.
     */
    @Override protected boolean validateUserJson(String userJson) {
        // Starts as false, so any parse or lookup exception makes the result false.
        boolean isComplete = false;
        try {
            // The four keys account_type, token, user_imei and user_id must all be present with
            // non-empty string values. In addition, either user_name or open_id must be present
            // and non-empty.
            JSONObject user = new JSONObject(userJson);
            //简单验证：所有字段都不为空
            if (user.has("account_type")
                && StringUtils.isNotEmpty(String.valueOf(user.get("account_type")))
                && user.has("token")
                && StringUtils.isNotEmpty(String.valueOf(user.get("token")))
                && user.has("user_imei")
                && StringUtils.isNotEmpty(String.valueOf(user.get("user_imei")))
                && user.has("user_id")
                && StringUtils.isNotEmpty(String.valueOf(user.get("user_id")))) {
                // A user_name is tried first, and open_id is accepted only when user_name is
                // absent or empty.
                if (user.has("user_name") && StringUtils.isNotEmpty(String.valueOf(user.get(
                    "user_name")))) {
                    isComplete = true;
                } else if (user.has("open_id")
                    && StringUtils.isNotEmpty(String.valueOf(user.get("open_id")))) {
                    isComplete = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isComplete;
    }

    /**
     * 检验注册用户名和密码的输入是否正确.
     */
    protected boolean checkRegisterEdit(EditText userNameET, EditText passwordET,
        EditText repetPasswordET) {
        // Only the first failing check in the chain shows a toast. For example, "abc" with empty
        // passwords reports just the format message.
        boolean isCorrect = false;

        String userName = userNameET.getText().toString();
        String password = passwordET.getText().toString();
        String repetPassword = repetPasswordET.getText().toString();
        // These checks use the raw, untrimmed text, so "   " passes the empty check and then fails
        // the format check.
        if (userName.equals("")) {
            final Toast toast =
                Toast.makeText(LogoutBaseActivity.this, "请输入邮箱/手机号码！", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (!Util.isEmail(userName) && !Util.isMobileNO(userName)) {
            final Toast toast = Toast.makeText(LogoutBaseActivity.this, "请输入正确格式邮箱/手机号码！",
                Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (password.equals("")) {
            final Toast toast = Toast.makeText(LogoutBaseActivity.this, "请输入密码！", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (repetPassword.equals("")) {
            final Toast toast =
                Toast.makeText(LogoutBaseActivity.this, "请输入确认密码！", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (!repetPassword.equals(password)) {
            final Toast toast =
                Toast.makeText(LogoutBaseActivity.this, "两次输入密码不一致！", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else { //校验通过
            isCorrect = true;
        }

        return isCorrect;
    }

    /**
     * 校验用户名格式是否正确.
     */
    protected boolean validateUserName(EditText userNameET) {
        // The format check runs before the length check, so a trimmed name that fails both only
        // reports the format problem.
        boolean correct = true;

        if (!Util.isEmail(userNameET.getText().toString().trim())
            && !Util.isMobileNO(userNameET.getText().toString().trim())) {
            correct = false;
            final Toast toast = Toast.makeText(LogoutBaseActivity.this, "请输入正确格式邮箱/手机号码！",
                Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (userNameET.getText().toString().trim().length() < 6) {
            // A trimmed name of 5 characters that passes the format check is rejected here.
            correct = false;
            final Toast toast =
                Toast.makeText(LogoutBaseActivity.this, "用户名不能小于6个字符", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        return correct;
    }

    /**
     * 校验密码格式是否正确.
     */
    protected void validatePassword(EditText passwordET) {
        // Returns nothing, so callers only get the toast. A password of 5 characters after
        // trimming triggers it.
        if (passwordET.getText().toString().trim().length() < 6) {
            final Toast toast =
                Toast.makeText(LogoutBaseActivity.this, "密码不能小于6个字符", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * 校验重复密码是否为空，重复密码与密码是否一致.
     */
    protected void validateRepetPassword(EditText passwordET, EditText repetPasswordET) {
        // Both fields are trimmed before they are compared, so "abc " and "abc" count as the same.
        if (repetPasswordET.getText().toString().trim().equals("")) {
            final Toast toast =
                Toast.makeText(LogoutBaseActivity.this, "确认密码不能为空！", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (!passwordET.getText()
            .toString()
            .trim()
            .equals(repetPasswordET.getText().toString().trim())) {
            final Toast toast =
                Toast.makeText(LogoutBaseActivity.this, "两次密码输入不一致", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
