/*
 * Gives Unity a fresh random UUID string, sent to the game object's ResponseUUID method. The
 * static initialize must run first to create and attach the single retained fragment.
 */
package com.zalnovia.unity3dplugins.core;

import android.app.Fragment;
import android.os.Bundle;

public class UUID extends Fragment {
    BasePlugin _basePlugin;
    public static UUID _instance;
    public static void initialize(String gameObjectName)
    {
        // Later calls keep the first game object name.
        if (_instance == null)
        {
            _instance = new UUID();
            _instance._basePlugin = new BasePlugin("UUID", gameObjectName);
            _instance._basePlugin.initialize(_instance);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void RequestUUID()
    {
        _basePlugin.sendMassageToUnity("ResponseUUID", java.util.UUID.randomUUID().toString());
    }
}
