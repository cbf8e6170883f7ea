/*
 * Runs the launch path end to end with native graphics on a 640 by 360 dp landscape screen. The
 * splash is built from the launcher's intent and idled past its delay before the tap. Permission
 * requests are granted in a loop until the splash asks nothing new. The main screen is then built
 * from the very intent the splash started, and is checked to have registered the bridge and told
 * the page it became active.
 */
package com.renvitix.blockly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.renvitix.blockly.ui.BlocklyWebViewActivity;
import com.renvitix.blockly.ui.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import standin.Robots;

/**
 * Starts the app as Android does, with a stand-in robot switched on: the launcher's intent, the
 * splash up to its start button, a tap, each permission asked for granted, then the main screen.
 * Each screen reached is drawn to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class StartApp {

    /**
     * Advances the main looper's clock by millis, running every delayed post that falls due in
     * that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Any earlier file of the same name is overwritten. The quality argument is ignored for
        // PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws IOException {
        // The device is created before the splash starts.
        Robots.dash("Dash");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        idle(4000);
        screenshot(splash.get(), "1-splash");

        splash.get().findViewById(R.id.first_screen_button).performClick();
        ShadowActivity shadow = shadowOf(splash.get());
        ShadowActivity.PermissionsRequest granted = null;
        // Each new request is granted both in the app's permission state and through
        // onRequestPermissionsResult. Pausing and resuming then lets the splash ask again. The
        // loop ends once the last request is the one just granted.
        for (ShadowActivity.PermissionsRequest asked; (asked = shadow.getLastRequestedPermission()) != granted; ) {
            granted = asked;
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            splash.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            splash.pause().resume();
        }
        idle(1000);

        // Started intents without a component are skipped to reach the explicit start of the main
        // screen.
        Intent next = shadow.getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadow.getNextStartedActivity();
        }
        assertEquals(BlocklyWebViewActivity.class.getName(), next.getComponent().getClassName());
        BlocklyWebViewActivity main = Robolectric.buildActivity(BlocklyWebViewActivity.class, next).setup().get();
        idle(1000);
        ShadowWebView page = shadowOf((WebView) main.findViewById(R.id.blockly_web_view));
        assertNotNull(page.getJavascriptInterface(BlocklyWebViewActivity.JS_BLOCKLY));
        // After a second of idle, the last URL must be the page's applicationBecameActive() call.
        assertEquals("javascript:applicationBecameActive()", page.getLastLoadedUrl());
        screenshot(main, "2-main");
    }
}
