/*
 * Declares the app's Maps receive permission name as a string constant.
 */
package com.galvelin.app;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.galvelin.app.permission.MAPS_RECEIVE";
    }
}
