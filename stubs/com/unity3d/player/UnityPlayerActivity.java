/*
 * Stand-in for Unity's player activity, whose engine can't be had here: a plain Activity with
 * nothing of Unity's in it, so that NbrPlayerActivity builds and starts.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
