/*
 * Checks that the manifest's launch intent starts NbrPlayerActivity and that the activity keeps
 * itself off the lock screen. It builds the activity from the launch intent the way a launcher
 * would, then tries the window flags and both activity setters that could show it over the
 * keyguard.
 */
package com.bridedex.nbrclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher job: the app is started the way Android's launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class NbrPlayerActivityTest {

    /**
     * The three window flags that let an activity dismiss, wake through or show over the lock
     * screen.
     */
    private static final int KEYGUARD_FLAGS = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

    @Test
    public void launchIntentStartsThePlayerKeptOffTheLockScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The intent is resolved from the manifest, so a wrong launcher entry fails here instead
        // of being hidden by naming the class directly.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names a launcher activity", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>)
            Class.forName(launch.getComponent().getClassName());

        ActivityController<? extends Activity> controller =
            Robolectric.buildActivity(type, launch).setup();
        Activity activity = controller.get();
        assertEquals(NbrPlayerActivity.class, activity.getClass());
        assertEquals(0, activity.getWindow().getAttributes().flags & KEYGUARD_FLAGS);

        activity.getWindow().addFlags(KEYGUARD_FLAGS);
        // The flags added above must be gone again after a pause and resume, so the activity is
        // expected to clear them on resume.
        controller.pause().resume();
        assertEquals(0, activity.getWindow().getAttributes().flags & KEYGUARD_FLAGS);

        activity.setShowWhenLocked(true);
        activity.setTurnScreenOn(true);
        // Both setters were called with true, yet the shadow must still report false, so the
        // activity is expected to ignore them.
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());
    }
}
