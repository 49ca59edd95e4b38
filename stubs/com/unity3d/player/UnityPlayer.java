package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. It holds the activity
 * that the game runs in and hands each message meant for a game object to the Android log under
 * TAG, as "gameObjectName|methodName|message".
 */
public class UnityPlayer {
    public static final String TAG = "UnityPlayer";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObjectName, String methodName, String message) {
        Log.i(TAG, gameObjectName + "|" + methodName + "|" + message);
    }
}
