package com.ixravan.heyyy;

/**
 * Contains string constants used throughout the application.
 */
public final class Manifest {

    /**
     * Permission values added in the Android Manifest file.
     */
    public static final class permission {

        /**
         * Defines the broadcast permission used to receive GCM notifications.
         */
        public static final String C2D_MESSAGE = "com.ixravan.heyyy.permission.C2D_MESSAGE";
    }

}
