/*
 * Holds a single C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.zalnovia.pluginsforunity;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.smartgolem.casino_ca.permission.C2D_MESSAGE";
    }
}
