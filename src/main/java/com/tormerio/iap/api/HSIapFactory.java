/*
 * Hands out one shared billing vendor per process. The GOOGLE case builds a GoogleIap lazily under
 * double-checked locking on the class, and any other case yields null.
 */
package com.tormerio.iap.api;

import android.content.Context;

import com.tormerio.iap.googleplay.GoogleIap;

public class HSIapFactory {
    /**
     * Must stay volatile so the double-checked locking below never publishes a half-built instance
     * to another thread.
     */
    private static volatile IIapVender vender = null;

    /**
     * A null venderName throws NullPointerException from the switch. Only the first caller's ctx
     * is used, and later calls ignore theirs.
     */
    public static IIapVender getIapVender(Context ctx, HSIapFactory.Vender venderName) {
        switch (venderName) {
            case GOOGLE:
                if (vender == null) {
                    synchronized (HSIapFactory.class) {
                        if (vender == null) {
                            vender = new GoogleIap(ctx);
                        }
                    }
                }
                return vender;
            default:
                return null;
        }
    }

    public enum Vender {
        GOOGLE("google");

        public String value;

        private Vender(String value) {
            this.value = value;
        }

        /**
         * Matches on the value string with equals called on the constant, so an unknown or null
         * argument returns null.
         */
        public static Vender get(String value) {
            Vender[] venders = values();
            int length = venders.length;
            int index = 0;
            Vender found = null;
            while (index < length) {
                Vender vender = venders[index];
                found = vender;
                if (vender.value.equals(value)) {
                    return found;
                }
                index += 1;
            }
            return null;
        }
    }
}
