package com.jalvotec.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

public class SignInTest extends AppTest {

    @Test
    public void accountLoginCachesUserAndOpensWelcome() throws Exception {
        String user = loginNewUser("secret1");
        app().cacheUser(app(), "");
        String name = new org.json.JSONObject(user).getString("user_name");
        MainActivity login = start(MainActivity.class);
        type(login, R.id.login_user_name, name);
        type(login, R.id.login_password, "secret1");
        click(login, R.id.login_button);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(WelcomeActivity.class.getName(),
            shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(name, app().getUserCache().getUserName());
    }
}
