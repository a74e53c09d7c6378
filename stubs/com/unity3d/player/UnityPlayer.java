/*
 * Stand-in for the Unity engine's UnityPlayer. The engine is not rebuilt here: UnitySendMessage,
 * which would call a method on a game object, writes one log line (tag "Unity") of the object,
 * the method and the message.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
