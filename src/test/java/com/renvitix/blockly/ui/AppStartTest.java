/*
 * Checks that refusing the location permission at startup leaves the user on the splash. tapStart
 * builds the splash from the launcher's intent, runs four seconds of looper time, taps the start
 * button and idles one more second. The test then answers the splash's first permission request
 * with a denial.
 */
package com.renvitix.blockly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.renvitix.blockly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static SplashScreenActivity tapStart() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        View start = splash.get().findViewById(R.id.first_screen_button);
        start.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return splash.get();
    }

    @Test
    public void refusedLocationKeepsTheSplash() {
        SplashScreenActivity splash = tapStart();

        ShadowActivity shadow = shadowOf(splash);
        // The first permission asked for after the tap must be coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered with the request code the splash used, so the activity can match
        // it to its own request.
        splash.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Any started intent must lack a component, so nothing explicit, such as the main screen,
        // was launched. The splash must not be finishing either.
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
        assertFalse(splash.isFinishing());
    }
}
