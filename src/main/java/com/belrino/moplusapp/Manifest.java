/*
 * Holds the app's two custom permission names as string constants for code that must refer to
 * them.
 */
package com.belrino.moplusapp;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belrino.moplusapp.permission.C2D_MESSAGE";
        public static final String PAYMENT_BROADCAST_PERMISSION = "com.belrino.moplusapp.PAYMENT_BROADCAST_PERMISSION";
    }
}
