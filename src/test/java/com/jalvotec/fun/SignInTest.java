/*
 * Covers how a user gets signed in and what is cached on the way. Each path ends, when it
 * succeeds, with the page starting WelcomeActivity and the app holding the user JSON from the stub
 * server. Failures are asserted through toasts, which are read at once for checks made on the page
 * and awaited for answers from the server. Other tests clear the user cache first, because a
 * cached user makes the login page forward straight to the welcome page. The expired third-party
 * test also clears the third-party info cache.
 */
package com.jalvotec.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalvotec.fun.open.QQ;
import com.jalvotec.fun.user.RegisterActivity;
import com.jalvotec.fun.user.RetrievePasswordActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Start, account login, QQ, Weibo, register, retrieve password. */
public class SignInTest extends AppTest {

    private static String nameOf(String userJson) throws Exception {
        return new JSONObject(userJson).getString("user_name");
    }

    /** Waits until the page opens the welcome page, and returns the user it cached. */
    private static JSONObject welcomed(Activity page) throws Exception {
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(WelcomeActivity.class.getName(),
            shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        return new JSONObject(app().getUserCache().toString());
    }

    /**
     * No wait is needed: with a cached user the login page forwards and finishes during setup.
     */
    @Test
    public void startWithCachedUserGoesToWelcome() throws Exception {
        loginNewUser("secret1");
        MainActivity login = start(MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(WelcomeActivity.class.getName(),
            shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWithExpiredThirdPartySessionStaysOnLogin() throws Exception {
        // Account type "1" is the QQ case and "2" the Weibo case, each with its own expiry
        // message.
        String[][] cases = {{"1", "第三方QQ登录会话过期，请重新登录！"}, {"2", "第三方新浪微博登录会话过期，请重新登录！"}};
        for (String[] c : cases) {
            app().cacheUser(app(), "{\"user_id\":\"9\",\"account_type\":\"" + c[0]
                + "\",\"open_id\":\"o\",\"token\":\"t\",\"user_imei\":\"i\"}");
            // The first start only provides an instance for storing the third-party info, an
            // expires_in of 1000 that the second start treats as expired.
            MainActivity login = start(MainActivity.class);
            login.cacheThirdPartLoginInfo(app(), "{\"openid\":\"o\",\"expires_in\":1000}");
            // The second start clears both the user cache and the third-party info cache, to null
            // and to "" respectively, and stays on the login page.
            login = start(MainActivity.class);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertFalse(login.isFinishing());
            assertNull(app().getUserCache());
            assertEquals("", login.getThirdPartLoginInfoCache());
        }
    }

    @Test
    public void userJsonCheckNeedsEveryFieldAndANameOrOpenId() throws Exception {
        MainActivity login = start(MainActivity.class);
        // Fields every accepted JSON carries; the cases then vary the token and the name or open
        // id.
        String base = "\"account_type\":\"0\",\"user_imei\":\"i\",\"user_id\":\"1\"";
        assertTrue(login.validateUserJson("{" + base + ",\"token\":\"t\",\"user_name\":\"a@b.cn\"}"));
        assertTrue(login.validateUserJson("{" + base + ",\"token\":\"t\",\"open_id\":\"o\"}"));
        // An empty user_name counts as missing, and so does a missing token in the next case;
        // input that is not JSON gives false rather than an exception.
        assertFalse(login.validateUserJson("{" + base + ",\"token\":\"t\",\"user_name\":\"\"}"));
        assertFalse(login.validateUserJson("{" + base + ",\"user_name\":\"a@b.cn\"}"));
        assertFalse(login.validateUserJson("not json"));
    }

    @Test
    public void accountLoginCachesUserAndOpensWelcome() throws Exception {
        String name = nameOf(loginNewUser("secret1"));
        // Clearing the cache keeps the login page from forwarding at once.
        app().cacheUser(app(), null);
        MainActivity login = start(MainActivity.class);
        type(login, R.id.login_user_name, name);
        type(login, R.id.login_password, "secret1");
        click(login, R.id.login_button);
        assertEquals(name, welcomed(login).getString("user_name"));
    }

    @Test
    public void loginFieldChecksAndServerCodesAreTold() throws Exception {
        String name = nameOf(loginNewUser("secret1"));
        app().cacheUser(app(), null);
        MainActivity login = start(MainActivity.class);
        // Each row is name, password and expected toast. The first three fail on the page; a
        // well-formed mobile number gets past the format check only to hit the empty password. The
        // last two are rejected by the server.
        String[][] cases = {
            {"", "x", "请输入邮箱/手机号码！"},
            {"not-a-name", "x", "请输入正确格式邮箱/手机号码！"},
            {"13812345678", "", "请输入密码！"},
            {"nobody@test.com", "secret1", "用户账号未注册！"},
            {name, "wrong1", "用户账号/密码错误！"}};
        for (String[] c : cases) {
            type(login, R.id.login_user_name, c[0]);
            type(login, R.id.login_password, c[1]);
            click(login, R.id.login_button);
            waitForToast(c[2]);
        }
        // No case opened the welcome page or left a user cached.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(app().getUserCache());
    }

    @Test
    public void qqLoginPostsThirdPartLogin() throws Exception {
        QQ.tencent = null;
        MainActivity login = start(MainActivity.class);
        click(login, R.id.qq_login);
        JSONObject user = welcomed(login);
        assertEquals("1", user.getString("account_type"));
        assertEquals("QQTESTOPENID", user.getString("open_id"));
        assertEquals("QQ Tester", user.getString("nike_name"));
        // expires_in is compared with the current time in milliseconds, so the cache holds an
        // absolute expiry rather than a duration.
        assertTrue(new JSONObject(login.getThirdPartLoginInfoCache()).getLong("expires_in")
            > System.currentTimeMillis());
    }

    /**
     * Weibo sign-in gives account type 2 and copies the stub's id, nickname and avatar into the
     * cached user; the key nike_name is spelled as the server sends it.
     */
    @Test
    public void weiboLoginPostsThirdPartLogin() throws Exception {
        MainActivity login = start(MainActivity.class);
        click(login, R.id.sina_microblogin);
        JSONObject user = welcomed(login);
        assertEquals("2", user.getString("account_type"));
        assertEquals("1234567890", user.getString("open_id"));
        assertEquals("Weibo Tester", user.getString("nike_name"));
        assertEquals("weibo-avatar.png", user.getString("figure_url"));
    }

    /**
     * The mismatch toast is read at once, so that check runs on the page; after fixing it, spinner
     * position 2 registers age grade "2".
     */
    @Test
    public void registerChecksNameAndOpensWelcome() throws Exception {
        String name = newName();
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.register_user_name, name);
        type(register, R.id.register_password, "secret1");
        type(register, R.id.register_repet_password, "secret2");
        click(register, R.id.register_submit);
        assertEquals("两次输入密码不一致！", ShadowToast.getTextOfLatestToast());
        type(register, R.id.register_repet_password, "secret1");
        ((Spinner) register.findViewById(R.id.register_age_grade_select)).setSelection(2);
        click(register, R.id.register_submit);
        assertEquals("2", welcomed(register).getString("age_grades"));

        register = start(RegisterActivity.class);
        EditText field = (EditText) register.findViewById(R.id.register_user_name);
        field.setText(name);
        // Setting text does not move focus, so the focus-loss listener is called directly to
        // trigger the name check against the server.
        field.getOnFocusChangeListener().onFocusChange(field, false);
        waitForToast("该用户已经注册，请更换用户名！");
        type(register, R.id.register_password, "secret1");
        type(register, R.id.register_repet_password, "secret1");
        click(register, R.id.register_submit);
        // Submitting anyway gets the server's own duplicate message, which differs from the focus
        // check's text.
        waitForToast("用户已经注册，请更换用户名！");
    }

    @Test
    public void retrievePasswordResetsItAndFillsLoginName() throws Exception {
        String name = nameOf(loginNewUser("secret1"));
        app().cacheUser(app(), null);
        RetrievePasswordActivity retrieve = start(RetrievePasswordActivity.class);
        type(retrieve, R.id.register_user_name, "nobody@test.com");
        click(retrieve, R.id.retrieve_password_submit);
        // The unknown account's name is echoed in brackets in the toast.
        waitForToast("账号：[nobody@test.com]尚未注册！");
        type(retrieve, R.id.register_user_name, name);
        click(retrieve, R.id.retrieve_password_submit);
        waitForToast("新密码已经发送到你的邮箱！");
        // After a reset the page opens the login page with the name filled in.
        Intent intent = shadowOf(retrieve).getNextStartedActivity();
        MainActivity login = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(name, ((EditText) login.findViewById(R.id.login_user_name)).getText().toString());

        Map<String, String> params = new HashMap<>();
        params.put("user_name", name);
        params.put("password", "secret1");
        // The old password is now refused with code 1003, while a successful login returns "0", as
        // passwordChanges shows.
        assertEquals("1003", app().post(app(), "userLogin/login/", params)[0]);
    }
}
