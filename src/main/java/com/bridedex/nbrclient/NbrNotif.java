package com.bridedex.nbrclient;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Posts system tray notifications, immediately or after a delay. Scheduled
 * delivery rides AlarmManager -> NbrNotifReceiver, which posts the
 * notification when the alarm fires.
 *
 * On Android 13+ notifications need POST_NOTIFICATIONS; permission()
 * reports whether posting is allowed and request() asks for it.
 * Every method swallows all failures so the bridge degrades to a no-op.
 */
public final class NbrNotif {

    /**
     * Every notification shares this one channel id. The channel argument only sets its display
     * name.
     */
    static final String CHANNEL = "nbr_alerts";

    static final String EXTRA_ID = "nbr_id";
    static final String EXTRA_TITLE = "nbr_title";
    static final String EXTRA_BODY = "nbr_body";
    static final String EXTRA_CHANNEL = "nbr_channel";

    // Request code for the POST_NOTIFICATIONS permission request.
    private static final int REQUEST_CODE = 41118;

    private static final String PERMISSION =
        "android.permission.POST_NOTIFICATIONS";

    private NbrNotif() { }

    // The alarm PendingIntent. FLAG_NO_CREATE on the cancel lookup returns
    // null when nothing is pending for this id (a notification that already
    // fired or was cancelled), so a second cancel is a silent no-op.
    private static PendingIntent alarmIntent(Context ctx, int id, String title,
                                             String body, String channel,
                                             boolean create) {
        Intent intent = new Intent(ctx, NbrNotifReceiver.class);
        // The action is unique per id, so pending intents for different ids never match each
        // other.
        intent.setAction("com.bridedex.nbrclient.NBR_NOTIF." + id);
        if (create) {
            intent.putExtra(EXTRA_ID, id);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_BODY, body);
            intent.putExtra(EXTRA_CHANNEL, channel);
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent for this id, so
        // rescheduling changes its title and body.
        int flags = PendingIntent.FLAG_IMMUTABLE
            | (create ? PendingIntent.FLAG_UPDATE_CURRENT
                      : PendingIntent.FLAG_NO_CREATE);
        // The request code is also the id, which keeps ids distinct.
        return PendingIntent.getBroadcast(ctx, id, intent, flags);
    }

    /**
     * Scheduling an id again replaces its pending alarm, because AlarmManager matches on the
     * PendingIntent. A negative delay fires as soon as possible.
     */
    public static boolean schedule(Context ctx, int id, long delayMs,
                                   String title, String body, String channel) {
        try {
            Context app = ctx.getApplicationContext();
            AlarmManager am =
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return false;
            PendingIntent pi = alarmIntent(app, id, title, body, channel, true);
            // Inexact alarm: exact alarms would need the
            // SCHEDULE_EXACT_ALARM grant.
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + Math.max(0L, delayMs),
                pi);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void cancel(Context ctx, int id) {
        try {
            Context app = ctx.getApplicationContext();
            PendingIntent pi = alarmIntent(app, id, null, null, null, false);
            if (pi == null) return;
            AlarmManager am =
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(pi);
            // Cancelling the PendingIntent too makes a later FLAG_NO_CREATE lookup return null.
            pi.cancel();
        } catch (Throwable t) { /* no-op */ }
    }

    // Removes every notification this app has posted.
    public static void clearShown(Context ctx) {
        // Only removes posted notifications; alarms still pending will post later.
        try {
            Context app = ctx.getApplicationContext();
            NotificationManager nm = (NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancelAll();
        } catch (Throwable t) { /* no-op */ }
    }

    // 1 = granted/not-needed, 0 = denied or could not be determined.
    public static int permission(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            // Below API 33 there is no runtime permission to check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (app.checkSelfPermission(PERMISSION)
                        != PackageManager.PERMISSION_GRANTED) return 0;
            }
            NotificationManager nm = (NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The user can switch notifications off in settings even while the permission is
            // granted.
            if (nm != null && !nm.areNotificationsEnabled()) return 0;
            return 1;
        } catch (Throwable t) {
            return 0;
        }
    }

    // Fire the POST_NOTIFICATIONS request when it is applicable; reports
    // whether a system dialog was actually put up.
    public static boolean request(Activity activity) {
        try {
            // Returns false below API 33 or when already granted. The outcome arrives in the
            // activity's permission callback under REQUEST_CODE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity != null) {
                if (activity.checkSelfPermission(PERMISSION)
                        == PackageManager.PERMISSION_GRANTED) return false;
                activity.requestPermissions(
                    new String[] { PERMISSION }, REQUEST_CODE);
                return true;
            }
        } catch (Throwable t) { /* no-op */ }
        return false;
    }

    // Post one notification. Called from NbrNotifReceiver when the alarm
    // fires; skipped when notifications are not permitted.
    static void show(Context ctx, int id, String title, String body,
                     String channel) {
        try {
            Context app = ctx.getApplicationContext();
            NotificationManager nm = (NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Rechecked at delivery because permission can change after scheduling.
            if (nm == null || permission(app) == 0) return;

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = (channel == null || channel.length() == 0)
                    ? "Alerts" : channel;
                // Re-creating an existing channel does not reset the user's settings for it. It
                // can update the name, so the most recent non-empty name is shown.
                nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(app, CHANNEL);
            } else {
                builder = new Notification.Builder(app);
            }

            // 0 means the app declares no icon, so a system icon is used; a notification needs a
            // small icon.
            int smallIcon = app.getApplicationInfo().icon;
            builder.setSmallIcon(smallIcon != 0
                    ? smallIcon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title != null ? title : "")
                .setContentText(body != null ? body : "")
                .setStyle(new Notification.BigTextStyle()
                    .bigText(body != null ? body : ""))
                .setAutoCancel(true);

            Intent launch = app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE;
                builder.setContentIntent(PendingIntent.getActivity(
                    app, id, launch, piFlags));
            }

            // Posting with an id already shown replaces that notification.
            nm.notify(id, builder.build());
        } catch (Throwable t) { /* never let an alert crash the app */ }
    }
}
