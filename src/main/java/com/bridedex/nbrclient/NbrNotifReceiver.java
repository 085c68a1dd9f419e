package com.bridedex.nbrclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm delivery vehicle for NbrNotif.schedule. The AlarmManager fires this
 * broadcast when the delay elapses; we post the notification from here.
 */
public final class NbrNotifReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Guard against null context or intent.
        if (context == null || intent == null) return;
        // Missing extras arrive as id 0 and null strings; show turns null text into "".
        NbrNotif.show(
            context,
            intent.getIntExtra(NbrNotif.EXTRA_ID, 0),
            intent.getStringExtra(NbrNotif.EXTRA_TITLE),
            intent.getStringExtra(NbrNotif.EXTRA_BODY),
            intent.getStringExtra(NbrNotif.EXTRA_CHANNEL));
    }
}
