/*
 * Shared helper for the Unity plugin fragments. It adds or removes a fragment on Unity's current
 * activity and sends string messages to one named Unity game object, with logging routed through
 * that same channel.
 */
package com.zalnovia.pluginsforunity;

import android.app.Fragment;

import com.unity3d.player.UnityPlayer;

public class BasePlugin {
    protected final String GAME_OBJECT_NAME;

    public BasePlugin(String gameObjectName) {
        this.GAME_OBJECT_NAME = gameObjectName;
    }

    public void initialize(Fragment inst, String tag) {
        if (inst != null) {
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(inst, tag).commit();
        }
    }

    public void terminate(Fragment inst) {
        if (inst != null) {
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().remove(inst).commit();
        }
    }

    /**
     * A null value is sent as the literal text "NULL", because the Unity message call takes a
     * string. For example, passing null as the value for "ResponseAddress" delivers "NULL" to that
     * method.
     */
    public void sendMassageToUnity(final String methodName, final String value) {
        String message = value;
        if (value == null) {
            message = "NULL";
        }
        UnityPlayer.UnitySendMessage(this.GAME_OBJECT_NAME, methodName, message);
    }

    public void log(String str) {
        sendMassageToUnity("Log", str);
    }

    /**
     * Formats with the default locale before forwarding to log, so it has the same "Log" target on
     * the game object.
     */
    public void logFormat(String format, Object... args) {
        log(String.format(format, args));
    }
}
