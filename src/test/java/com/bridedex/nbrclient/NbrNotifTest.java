/*
 * Tests for NbrNotif's static scheduling calls under Robolectric. Alarms set through schedule are
 * fired by hand from the shadow AlarmManager, and the broadcasts they send reach the manifest's
 * receiver once the main looper idles. The shadow NotificationManager then shows what was posted.
 * Each test grants POST_NOTIFICATIONS itself where delivery should succeed, since nothing is
 * granted by default.
 */
package com.bridedex.nbrclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** NbrNotif's static calls, with alarms delivered to the receiver that the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class NbrNotifTest {

    /**
     * Delivery and the permission check both depend on this runtime grant.
     */
    private static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";

    private Application app;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager shown() {
        return shadowOf(notifications);
    }

    /** Fires every scheduled alarm and lets the broadcasts run; returns how many fired. */
    private int fireAlarms() {
        // The schedule is copied before firing, so the loop and the returned count cover only
        // alarms set before this call.
        ArrayList<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<>(alarms.getScheduledAlarms());
        for (ShadowAlarmManager.ScheduledAlarm alarm : due) alarms.fireAlarm(alarm);
        // The fired broadcasts run on the main looper, so without idling it no notification would
        // be posted yet.
        shadowOf(Looper.getMainLooper()).idle();
        return due.size();
    }

    @Test
    public void scheduledAlarmPostsTheNotificationThatOpensTheApp() {
        shadowOf(app).grantPermissions(PERMISSION);
        long before = System.currentTimeMillis();
        // Id 7 with a 60000 ms delay must trigger no earlier than 60000 ms after the time taken
        // just before the call.
        assertTrue(NbrNotif.schedule(app, 7, 60_000, "Raid ready", "Your crew is back.", "Raids"));
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= before + 60_000);
        // Scheduling alone posts nothing; only the fired alarm does.
        assertEquals(0, shown().size());

        assertEquals(1, fireAlarms());

        Notification n = shown().getNotification(7);
        // The channel id is fixed at nbr_alerts, while the channel's name comes from the last
        // schedule argument.
        assertEquals("nbr_alerts", n.getChannelId());
        assertEquals("Raids", notifications.getNotificationChannel("nbr_alerts").getName());
        assertEquals("Raid ready", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crew is back.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Your crew is back.", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The small icon is the app_icon mipmap from the R class of package com.bravolio.nbrc.
        assertEquals(com.bravolio.nbrc.R.mipmap.app_icon, n.getSmallIcon().getResId());
        // Tapping the notification must open NbrPlayerActivity.
        assertEquals(NbrPlayerActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reschedulingReplacesAnIdAndIdsStayApart() {
        shadowOf(app).grantPermissions(PERMISSION);
        NbrNotif.schedule(app, 1, 1_000, "old", "old body", "Raids");
        // Scheduling id 1 again replaces the first alarm, so three calls leave two alarms, and id
        // 1 shows the newer title.
        NbrNotif.schedule(app, 1, 2_000, "new", "new body", "");
        NbrNotif.schedule(app, 2, 1_000, "other", "other body", null);

        assertEquals(2, fireAlarms());
        assertEquals(2, shown().size());
        assertEquals("new", shown().getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("other", shown().getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        // After an empty and then a null channel name, the channel is named Alerts instead of
        // keeping Raids.
        assertEquals("Alerts", notifications.getNotificationChannel("nbr_alerts").getName());
    }

    @Test
    public void deliveryPostsNothingWhileDeniedOrSwitchedOff() {
        // With no grant, a zero-delay alarm still fires, but nothing is posted.
        NbrNotif.schedule(app, 3, 0, "t", "b", "c");
        fireAlarms();
        assertEquals(0, shown().size());

        shadowOf(app).grantPermissions(PERMISSION);
        // Granted but with notifications switched off, delivery again posts nothing.
        shown().setNotificationsEnabled(false);
        NbrNotif.schedule(app, 3, 0, "t", "b", "c");
        fireAlarms();
        assertEquals(0, shown().size());
    }

    @Test
    public void cancelRemovesThePendingAlarm() {
        shadowOf(app).grantPermissions(PERMISSION);
        NbrNotif.schedule(app, 4, 5_000, "t", "b", "c");
        NbrNotif.schedule(app, 5, 5_000, "kept", "b", "c");

        NbrNotif.cancel(app, 4);
        // Cancelling an id that is already cancelled is expected to pass quietly.
        NbrNotif.cancel(app, 4);

        // Only id 5's alarm remains, so one fires and id 4 is never shown.
        assertEquals(1, fireAlarms());
        assertNull(shown().getNotification(4));
        assertEquals("kept", shown().getNotification(5).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void clearShownRemovesPostedNotifications() {
        shadowOf(app).grantPermissions(PERMISSION);
        NbrNotif.schedule(app, 6, 0, "t", "b", "c");
        fireAlarms();
        assertEquals(1, shown().size());

        NbrNotif.clearShown(app);
        assertEquals(0, shown().size());
    }

    @Test
    public void permissionNeedsTheGrantAndNotificationsOn() {
        // permission answers 1 only when the grant is present and notifications are on; otherwise
        // it answers 0.
        assertEquals(0, NbrNotif.permission(app));
        shadowOf(app).grantPermissions(PERMISSION);
        assertEquals(1, NbrNotif.permission(app));
        shown().setNotificationsEnabled(false);
        assertEquals(0, NbrNotif.permission(app));
    }

    @Test
    public void requestAsksOnlyWhileNotGranted() {
        Activity activity = Robolectric.buildActivity(NbrPlayerActivity.class).setup().get();
        // request returns true when it asks, expecting a request for the single permission with
        // code 41118.
        assertTrue(NbrNotif.request(activity));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(41118, asked.requestCode);
        assertEquals(PERMISSION, asked.requestedPermissions[0]);
        assertEquals(1, asked.requestedPermissions.length);

        shadowOf(app).grantPermissions(PERMISSION);
        // Once granted, request returns false.
        assertFalse(NbrNotif.request(activity));
    }
}
