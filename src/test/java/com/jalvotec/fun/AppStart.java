/*
 * Starts the app with no helper base class, so it runs against whatever server the fun.url
 * property names rather than an in-process stub.
 */
package com.jalvotec.fun;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part under Robolectric. Opens the manifest's launcher activity
 * against the server at -Dfun.url and saves what the screen shows as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The query is limited to this app's package so get(0) picks its own launcher entry; it
        // throws if the manifest declares none.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentActivities(launch, 0).get(0);
        // Making the intent explicit gives the activity the same intent a real launch would
        // deliver.
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // setup drives the activity through create, start, resume and visible, so the decor view
        // is attached and laid out before it is drawn.
        Activity activity = Robolectric.buildActivity(
            Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
            .setup().get();
        View screen = activity.getWindow().getDecorView();
        // Width and height come from that layout; a zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
            Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class is what lets drawing here produce real pixels.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app shows " + activity.getClass().getName()
            + " at " + com.jalvotec.fun.util.ConstantsUtil.URL + "; screen saved to target/start.png");
    }
}
