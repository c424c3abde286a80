/*
 * Maps the integer LoadMode config values 1, 2 and 3 to vendor ordering modes; fromValue reads a
 * table filled once at class load and returns null for any other value.
 */
package com.tormerio.d.rewards;

import android.util.SparseArray;

enum OrderMode {
    RANDOM(1),
    SEQUENCE(2),
    CPM(3);

    private int value;

    private OrderMode(int value) {
        this.value = value;
    }

    public static OrderMode fromValue(int loadMode) {
        return (OrderMode) lookup.get(Integer.valueOf(loadMode));
    }

    public int getValue() {
        return value;
    }

    private static final SparseArray lookup = new SparseArray();
    static {
        for (OrderMode LoadMode : OrderMode.values()) {
            lookup.put(Integer.valueOf(LoadMode.getValue()), LoadMode);
        }
    }
}
