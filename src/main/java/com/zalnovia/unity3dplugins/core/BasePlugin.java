/*
 * Base helper for Unity Android plugins. It attaches a plugin fragment to Unity's current
 * activity, later detaches it, and forwards string messages to a named Unity game object, logging
 * each one under the plugin's tag.
 */
package com.zalnovia.unity3dplugins.core;

import android.app.Fragment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class BasePlugin
{
    protected final String TAG ;
    protected final String GAME_OBJECT_NAME ;

    public BasePlugin(String tag, String gameObjectName)
    {
        this.TAG = tag;
        this.GAME_OBJECT_NAME = gameObjectName;
    }

    public void initialize(Fragment instance)
    {
        // The fragment is added under the same tag that is used for logging.
        UnityPlayer.currentActivity.getFragmentManager()
            .beginTransaction()
            .add(instance, this.TAG)
            .commit();
    }

    public void terminate(Fragment instance)
    {
        UnityPlayer.currentActivity.getFragmentManager()
            .beginTransaction()
            .remove(instance)
            .commit();
    }

    public void sendMassageToUnity(String methodName, String message)
    {
        Log.i(this.TAG, String.format("[%s] %s", methodName, message));
        // Unity invokes the method called methodName on that game object, passing message as its
        // single string argument.
        UnityPlayer.UnitySendMessage(this.GAME_OBJECT_NAME, methodName, message);
    }
}
