package com.unity3d.player;

import android.app.Activity;

/**
 * Plain stand-in for the Unity engine's player activity, which cannot be had here: an Activity
 * and nothing more, so that BaseUnityPlayerActivity builds and runs.
 */
public class UnityPlayerActivity extends Activity {
}
