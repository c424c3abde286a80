package com.belrino.moplusapp;

/**
 * Custom permission name strings, each prefixed with the app package.
 */
public final class Manifest$permission {
    public static final String C2D_MESSAGE = "com.belrino.moplusapp.permission.C2D_MESSAGE";
    public static final String PAYMENT_BROADCAST_PERMISSION = "com.belrino.moplusapp.PAYMENT_BROADCAST_PERMISSION";
}
