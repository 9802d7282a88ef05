/*
 * Exercises the signed-in user's pages against the shared stub server. Most tests seed data
 * through call, which posts straight to the server, then open a page and wait on list counts,
 * toasts or dialogs. List paging is driven by synthetic drags on the pull-to-refresh views. The
 * update tests point the server at a temporary release folder and fake the installed and
 * downloaded package signatures. The @After hook removes that release so later tests see none.
 */
package com.jalvotec.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvotec.fun.audio.AudioActivity;
import com.jalvotec.fun.user.AboutSoftActivity;
import com.jalvotec.fun.user.FeedbackActivity;
import com.jalvotec.fun.user.UpdatePasswordActivity;
import com.jalvotec.fun.user.UserActivity;
import com.jalvotec.fun.user.UserInfoActivity;
import com.jalvotec.fun.util.BitmapCache;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Favourites, user info, password, feedback, update, settings. */
public class UserCentreTest extends AppTest {

    @After
    public void noRelease() throws Exception {
        // Without this, a release from one update test would stay on the shared server and change
        // later update checks.
        SERVER.setRelease(null);
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static String[] call(String method, String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return app().post(app(), method, params);
    }

    private static int count(Activity a) {
        return ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    /** The questions of the feedback rows as the list shows them, top first. */
    private static String questions(Activity a) {
        // Rows are built through the adapter with no recycled view, so every row counts, not just
        // the ones on screen; for example "a|b|".
        ListView list = (ListView) a.findViewById(android.R.id.list);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.append(((TextView) row.findViewById(R.id.questions)).getText()).append('|');
        }
        return shown.toString();
    }

    private static String emptyText(Activity a) {
        // The list's empty view must be a TextView.
        return ((TextView) ((ListView) a.findViewById(android.R.id.list)).getEmptyView()).getText().toString();
    }

    /** A finger pulls the list by dy pixels and lets go. */
    private static void pull(Activity a, int viewId, int dy) {
        View view = a.findViewById(viewId);
        long t = SystemClock.uptimeMillis();
        int y = 300;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 6; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, y + dy * i / 6, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 7, MotionEvent.ACTION_UP, 100, y + dy, 0));
    }

    /**
     * Four favourites seeded on the server show three at first; a pull-up loads the fourth, and a
     * pull-down goes back to the first three.
     */
    @Test
    public void favouritesPageOpenAndDelete() throws Exception {
        loginNewUser("secret1");
        UserActivity user = start(UserActivity.class);
        waitFor(() -> getString(user, R.string.nofavorites_data).equals(emptyText(user)));

        for (String diyId : new String[] {"4", "2", "1", "3"}) {
            call("favorite/favoriteDIY", "diy_id", diyId, "user_name", "u");
        }
        UserActivity page = start(UserActivity.class);
        waitFor(() -> count(page) == 3);
        pull(page, R.id.myfavorites_refresh_view, -600);
        waitFor(() -> count(page) == 4);
        // A pull-down reloads the first page, on the same request threads.
        long threads = volleyThreads();
        // The old dialog is kept so the wait can tell the refresh's new dialog, once closed, from
        // the earlier one.
        android.app.Dialog loading = BaseActivity.dlg;
        pull(page, R.id.myfavorites_refresh_view, 600);
        waitFor(() -> BaseActivity.dlg != loading && !BaseActivity.dlg.isShowing());
        assertEquals(3, count(page));
        // An equal count of Volley dispatcher threads shows the refresh reused the existing
        // request queue.
        assertEquals(threads, volleyThreads());

        ListView list = (ListView) page.findViewById(android.R.id.list);
        // Per the asserts below, row 1 holds diy_id 2 and row 0 holds diy_id 1.
        list.getChildAt(1).performClick();
        idle();
        Intent audio = shadowOf(page).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("2", audio.getStringExtra("diy_id"));

        list.getChildAt(0).findViewById(R.id.favorites_delete).performClick();
        waitFor(() -> count(page) == 2);
        String left = call("favorite/favoritesList", "offset", "0", "page_size", "10")[1];
        // The trailing comma keeps ids such as 12 from matching "diy_id":1.
        assertFalse(left.contains("\"diy_id\":1,"));
        assertEquals(3, new JSONObject(left).getJSONArray("data_list").length());
    }

    private static long volleyThreads() {
        // Counts every live Volley NetworkDispatcher thread in the JVM.
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    private static String getString(Activity a, int id) {
        return a.getString(id);
    }

    /**
     * Position 1 matches the age grade "1" set at registration. A saved change shows up in the
     * cache, in a fresh page and in the server's login answer. A cached user of account type "1"
     * hides the change-password link.
     */
    @Test
    public void userInfoEditsAgeGradeAndHidesPasswordForQQ() throws Exception {
        String name = new JSONObject(loginNewUser("secret1")).getString("user_name");
        UserInfoActivity info = start(UserInfoActivity.class);
        assertEquals(name, ((TextView) info.findViewById(R.id.user_name)).getText().toString());
        assertEquals(1, ((Spinner) info.findViewById(R.id.age_grades)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, info.findViewById(R.id.forword_update_password).getVisibility());
        click(info, R.id.view_user_info_button);
        ((Spinner) info.findViewById(R.id.age_grades)).setSelection(2);
        click(info, R.id.update_user_info_button);
        waitFor(() -> "2".equals(app().getUserCache().getAgeGrades()));
        assertEquals(2, ((Spinner) start(UserInfoActivity.class).findViewById(R.id.age_grades))
            .getSelectedItemPosition());
        assertEquals("2", new JSONObject(call("userLogin/login/", "user_name", name, "password", "secret1")[1])
            .getString("age_grades"));

        app().cacheUser(app(), "{\"user_id\":\"9\",\"account_type\":\"1\",\"open_id\":\"o\",\"token\":\"t\"}");
        info = start(UserInfoActivity.class);
        assertEquals(View.INVISIBLE, info.findViewById(R.id.forword_update_password).getVisibility());
    }

    @Test
    public void passwordChanges() throws Exception {
        String name = new JSONObject(loginNewUser("secret1")).getString("user_name");
        UpdatePasswordActivity page = start(UpdatePasswordActivity.class);
        type(page, R.id.old_password, "wrong1");
        type(page, R.id.register_password, "secret2");
        type(page, R.id.register_repet_password, "secret2");
        click(page, R.id.update_password_submit);
        waitForToast("原密码错误！");
        type(page, R.id.old_password, "secret1");
        click(page, R.id.update_password_submit);
        waitForToast("密码修改成功！");
        assertTrue(page.isFinishing());
        assertEquals("1003", call("userLogin/login/", "user_name", name, "password", "secret1")[0]);
        assertEquals("0", call("userLogin/login/", "user_name", name, "password", "secret2")[0]);
    }

    @Test
    public void feedbackIsSentAfterTheLengthRule() throws Exception {
        loginNewUser("secret1");
        FeedbackActivity page = start(FeedbackActivity.class);
        waitFor(() -> getString(page, R.string.nofeedback_data).equals(emptyText(page)));
        String[][] cases = {{"", "反馈意见不能为空！"}, {"abcd", "反馈意见字数限制为5-300个字符！"},
            {new String(new char[301]).replace('\0', 'a'), "反馈意见字数限制为5-300个字符！"}};
        for (String[] c : cases) {
            type(page, R.id.feedback_content_edit, c[0]);
            click(page, R.id.feedback_button);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        for (int i = 1; i <= 4; i++) {
            if (i == 4) {
                // A pull-up after sending; the next send's task runs after the pull-up's.
                pull(page, R.id.feedback_refresh_view, -600);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            type(page, R.id.feedback_content_edit, "图片的声音很好听" + i);
            click(page, R.id.feedback_button);
            int sent = i;
            // The count is only a lower bound, because the pull-up before the fourth send can also
            // load rows.
            waitFor(() -> count(page) >= sent);
        }
        assertEquals("图片的声音很好听4|图片的声音很好听3|图片的声音很好听2|图片的声音很好听1|", questions(page));
        assertTrue(call("feedback/getUserFeedbackList", "offset", "0", "page_size", "5")[1]
            .contains("\"questions\":\"图片的声音很好听3\""));
    }

    @Test
    public void feedbackListPagesOnPullUp() throws Exception {
        loginNewUser("secret1");
        for (int i = 1; i <= 6; i++) {
            call("feedback/userFeedbackAppear", "questions", "question " + i);
        }
        FeedbackActivity page = start(FeedbackActivity.class);
        waitFor(() -> count(page) == 5);
        ListView list = (ListView) page.findViewById(android.R.id.list);
        list.setSelection(4);
        waitFor(() -> list.getLastVisiblePosition() == 4);
        pull(page, R.id.feedback_refresh_view, -600);
        waitFor(() -> count(page) == 6);
        assertEquals("question 6|question 5|question 4|question 3|question 2|question 1|", questions(page));
    }

    /**
     * Publishes a release with a 3000-byte package and the given forced flag. It registers the
     * archive info the package manager reports for the downloaded file, then opens the about page
     * and accepts the update dialog. A forced release shows no negative button. The wait ends when
     * the progress dialog closes after reaching 3000, the package size in bytes. The prior dialog
     * is remembered so only a new one counts.
     */
    private AboutSoftActivity checkUpdate(String forced, PackageInfo archive) throws Exception {
        File dir = Files.createTempDirectory("release").toFile();
        Files.write(new File(dir, "fun.apk").toPath(), new byte[3000]);
        Files.write(new File(dir, "release.properties").toPath(),
            ("package=fun.apk\nforced=" + forced + "\nnote=new songs\n").getBytes("UTF-8"));
        SERVER.setRelease(new File(dir, "release.properties").toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File apk = new File(app().getCacheDir(), "myfun_update.apk");
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);

        AboutSoftActivity about = start(AboutSoftActivity.class);
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        click(about, R.id.check_updates_button);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1".equals(forced), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ProgressDialog progress = (ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(3000, progress.getProgress());
        return about;
    }

    private static PackageInfo signed(String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.jalvotec.fun";
        // The signature is built from a hex string.
        info.signatures = new Signature[] {new Signature(signature)};
        return info;
    }

    @Test
    public void updateCheckBranches() throws Exception {
        loginNewUser("secret1");
        AboutSoftActivity about = start(AboutSoftActivity.class);
        click(about, R.id.check_updates_button);
        waitForToast("用户当前版本已是最新版本！");

        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("com.jalvotec.fun")
            .signatures = new Signature[] {new Signature("0a0b")};
        about = checkUpdate("1", signed("0c0d"));
        assertEquals("服务端异常，检查更新失败！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());

        about = checkUpdate("0", signed("0a0b"));
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer opens the package from the app's own folder.
        assertEquals(new File(app().getCacheDir(), "myfun_update.apk").getPath(), install.getData().getPath());
    }

    @Test
    public void settingsCleanCacheAndLogout() throws Exception {
        String user = loginNewUser("secret1");
        BitmapCache.getInstance(app().getFileUtils())
            .putBitmap("http://host/a.png", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        UserActivity page = start(UserActivity.class);
        click(page, R.id.setting_button);
        idle();
        TextView size = (TextView) page.findViewById(R.id.cache_size);
        assertFalse("0.0k".equals(size.getText().toString()));
        click(page, R.id.setting_clean_cache);
        assertEquals("0.0k", size.getText().toString());

        click(page, R.id.logout);
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
            shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertNull(app().getUserCache());
        assertFalse(start(MainActivity.class).isFinishing());
        app().cacheUser(app(), user);
        // Caching the same user JSON again and listing favourites gives result code "4" from the
        // server.
        assertEquals("4", call("favorite/favoritesList", "offset", "0", "page_size", "3")[0]);
    }
}
