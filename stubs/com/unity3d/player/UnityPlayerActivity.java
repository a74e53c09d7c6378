/*
 * Stand-in for the Unity engine's UnityPlayerActivity, which hosts the game. The engine is not
 * rebuilt here: this is a plain Activity so that the app's own activity can start.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
