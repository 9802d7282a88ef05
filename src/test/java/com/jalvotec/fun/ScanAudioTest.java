/*
 * Drives the picture flow end to end against the stub server. A signed-in user passes the welcome
 * page, then the scan page decodes camera pictures built here as QR codes and opens the audio page
 * for the code. The audio page tests load details by diy_id and control a ShadowMediaPlayer primed
 * per audio URL. Other tests cover playing, seeking, call interruptions, completion and teardown,
 * favouring, and WeChat sharing. Each test waits on the shared loading dialog or on toasts,
 * because the page's requests finish on background threads.
 */
package com.jalvotec.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalvotec.fun.audio.AudioActivity;
import com.jalvotec.fun.diyImage.DIYImageActivity;
import com.jalvotec.fun.util.ConstantsUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Welcome, scan, picture page, play, favour, share. */
public class ScanAudioTest extends AppTest {

    /**
     * The page counts as loaded once the shared static dialog BaseActivity.dlg stops showing,
     * which happens after its detail request returns.
     */
    private static AudioActivity audioPage(String diyId) throws Exception {
        Intent intent = new Intent(app(), AudioActivity.class).putExtra("diy_id", diyId);
        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class, intent).setup().get();
        waitFor(() -> !BaseActivity.dlg.isShowing());
        return audio;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The camera app's picture: a QR code of the text, on a white margin. */
    private static Bitmap picture(String code) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        if (code != null) {
            // Encoding at the full 200x200 size gives one matrix cell per pixel, so the loop below
            // copies it directly.
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 200; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
        }
        return bitmap;
    }

    /**
     * The welcome page moves on by itself once the banner URL is known, then the scan page sends a
     * camera capture intent. The test feeds results back as the camera app would.
     */
    @Test
    public void welcomeThenScanOpensThePicturesAudioPage() throws Exception {
        loginNewUser("secret1");
        WelcomeActivity welcome = start(WelcomeActivity.class);
        // The welcome page starts its next activity asynchronously, so the test waits rather than
        // checking right after start.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertEquals(ConstantsUtil.URL + "files/banner.png", BaseActivity.uicBannerUrl);
        DIYImageActivity scan = (DIYImageActivity) next(welcome);

        click(scan, R.id.index_scan_button);
        Intent camera = shadowOf(scan).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A blank picture holds no code, so the page shows the rescan reminder and opens nothing.
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK,
            new Intent().putExtra("data", picture(null)));
        assertEquals(scan.getString(R.string.rescan_remind), ShadowToast.getTextOfLatestToast());
        // The code "2" opens the audio page with diy_id "2".
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK,
            new Intent().putExtra("data", picture("2")));
        Intent audio = shadowOf(scan).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("2", audio.getStringExtra("diy_id"));

        // The user icon on the scan page leads to the user centre.
        click(scan, R.id.head_user);
        assertEquals("com.jalvotec.fun.user.UserActivity",
            shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The description and age remark come from the stub server's data for picture 1; an id the
     * server does not know gives the detail-failure toast instead.
     */
    @Test
    public void audioPageShowsThePicture() throws Exception {
        loginNewUser("secret1");
        AudioActivity audio = audioPage("1");
        assertTrue(text(audio, R.id.favorites_description).startsWith("小猫跟着妈妈去河边钓鱼"));
        assertEquals("< 你的宝宝4-5岁", text(audio, R.id.age_grades_remind));

        audioPage("99");
        assertEquals("服务端异常，获取图片详细数据失败！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The track is primed as 10 s long with no preparation delay, so each idle after play lets it
     * start at once.
     */
    @Test
    public void playPauseSeekCompleteAndRingingCall() throws Exception {
        loginNewUser("secret1");
        // ShadowMediaPlayer fails to prepare any source without registered media info;
        // MediaInfo(10000, 0) means 10000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ConstantsUtil.URL + "files/cat.wav"),
            new ShadowMediaPlayer.MediaInfo(10000, 0));
        ActivityController<AudioActivity> page = Robolectric.buildActivity(AudioActivity.class,
            new Intent(app(), AudioActivity.class).putExtra("diy_id", "1")).setup();
        AudioActivity audio = page.get();
        waitFor(() -> !BaseActivity.dlg.isShowing());
        // Reads the page's private player by field name, so renaming that field breaks this test.
        Field field = AudioActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(audio);
        View play = audio.findViewById(R.id.play_image);
        View pause = audio.findViewById(R.id.pause_image);

        click(audio, R.id.play_image);
        idle();
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, pause.getVisibility());
        click(audio, R.id.pause_image);
        assertTrue(!player.isPlaying() && play.getVisibility() == View.VISIBLE);

        click(audio, R.id.play_image);
        idle();
        SeekBar seekBar = (SeekBar) audio.findViewById(R.id.skbProgress);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it to mimic the
        // finger lifting at 4000 ms.
        seekBar.setProgress(4000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        assertEquals(4000, player.getCurrentPosition());

        TelephonyManager phone = audio.getSystemService(TelephonyManager.class);
        // A ringing call pauses playback; going back to idle resumes it near the same position,
        // within 100 ms.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertTrue(!player.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(player.isPlaying());
        assertEquals(4000, player.getCurrentPosition(), 100);

        // 6.5 s more from about 4 s passes the 10 s end, so completion restores the play button
        // and rewinds to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.INVISIBLE, pause.getVisibility());
        assertEquals(0, player.getCurrentPosition());

        // Leaving the page stops the progress loop and the call-state events.
        page.destroy();
        // Idling lets any callbacks posted during destroy run before the checks.
        idle();
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
        // Robolectric reports Duration.ZERO when no task is queued, so the page left no delayed
        // progress update behind.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * With a 3000 ms preparation delay, the click must return in under 3000 ms of uptime, which
     * shows play does not wait for preparation. The seek bar's max reaching 10000 then shows
     * preparation finished and the duration was applied.
     */
    @Test
    public void playBuffersWithoutBlockingAndTellsAFailure() throws Exception {
        loginNewUser("secret1");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ConstantsUtil.URL + "files/tadpole.wav"),
            new ShadowMediaPlayer.MediaInfo(10000, 3000));
        AudioActivity audio = audioPage("2");
        long before = SystemClock.uptimeMillis();
        click(audio, R.id.play_image);
        assertTrue(SystemClock.uptimeMillis() - before < 3000);
        waitFor(() -> ((SeekBar) audio.findViewById(R.id.skbProgress)).getMax() == 10000);

        // Registering an exception makes setting that source throw, which the page must report
        // with a toast and reset buttons.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ConstantsUtil.URL + "files/pigs.wav"),
            new IOException("unreachable"));
        AudioActivity failing = audioPage("3");
        click(failing, R.id.play_image);
        idle();
        assertEquals("音频播放失败！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, failing.findViewById(R.id.play_image).getVisibility());
        assertEquals(View.INVISIBLE, failing.findViewById(R.id.pause_image).getVisibility());
    }

    /**
     * The user is new, so the first favour of picture 3 succeeds and the second hits the server's
     * duplicate answer.
     */
    @Test
    public void favourTwiceTellsItExists() throws Exception {
        loginNewUser("secret1");
        AudioActivity audio = audioPage("3");
        click(audio, R.id.favorites_imageView);
        waitForToast("收藏成功！");
        click(audio, R.id.favorites_imageView);
        waitForToast("收藏已存在！");
    }

    @Test
    public void shareToFriendAndTimelineCutsTo100() throws Exception {
        loginNewUser("secret1");
        AudioActivity audio = audioPage("4");
        String description = text(audio, R.id.favorites_description);
        assertTrue(description.length() > 100);
        // Each pair is a dialog button id and the expected WeChat scene: 0 is a chat with a
        // friend, 1 is the timeline.
        int[][] buttons = {{R.id.share_weixin_friend, 0}, {R.id.share_wexin, 1}};
        for (int[] button : buttons) {
            click(audio, R.id.sharing_imageView);
            ShadowDialog.getLatestDialog().findViewById(button[0]).performClick();
            SendMessageToWX.Req req = WXAPIFactory.lastReq;
            assertEquals(button[1], req.scene);
            // A friend share carries the picture's name as title; a timeline share uses the first
            // 100 characters of the description as title. Both cut the description to 100
            // characters.
            assertEquals(button[1] == 0 ? "龟兔赛跑" : description.substring(0, 100), req.message.title);
            assertEquals(description.substring(0, 100), req.message.description);
            assertNotNull(req.message.thumbData);
        }
        // A page whose code names no picture shares without a thumbnail.
        SendMessageToWX.Req shared = WXAPIFactory.lastReq;
        AudioActivity unknown = audioPage("99");
        click(unknown, R.id.sharing_imageView);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_weixin_friend).performClick();
        // Checking that a new request was recorded keeps the null thumbnail from coming from the
        // earlier share.
        assertNotSame(shared, WXAPIFactory.lastReq);
        assertNull(WXAPIFactory.lastReq.message.thumbData);
    }
}
