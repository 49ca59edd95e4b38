package com.zalnovia.unity3dplugins.core;

/**
 * Permission names used in the manifest.
 */
public final class Manifest {
    public static final class permission {
        /**
         * A fixed literal, not read from the running app's package.
         */
        public static final String C2D_MESSAGE = "com.example.app.permission.C2D_MESSAGE";
    }
}
