package com.bridedex.nbrclient;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The Unity player activity, kept from showing over the lock screen or
 * turning the screen on: the keyguard window flags are cleared on create and
 * on every resume, and setShowWhenLocked / setTurnScreenOn always pass false
 * (only on API 27+, where those methods exist).
 */
public class NbrPlayerActivity extends UnityPlayerActivity {

    private static final int KEYGUARD_FLAGS = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, once the window is set up.
        getWindow().clearFlags(KEYGUARD_FLAGS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared again on every resume in case the flags were set while paused.
        getWindow().clearFlags(KEYGUARD_FLAGS);
    }

    @Override
    public void setShowWhenLocked(boolean value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // The argument is ignored; lock-screen display is always turned off. Below API 27 this
            // does nothing.
            super.setShowWhenLocked(false);
        }
    }

    @Override
    public void setTurnScreenOn(boolean value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            super.setTurnScreenOn(false);
        }
    }
}
