/*
 * Reads total device memory once through MemInfoReader and caches it in a static field, with -1
 * meaning not yet read.
 */
package com.belrino.tiger.utils;

import com.tormerio.contacts.util.MemInfoReader;

public final class MemoryUtils {

    private MemoryUtils() {}

    private static long sTotalMemorySize = -1;

    public static long getTotalMemorySize() {
        if (sTotalMemorySize < 0) {
            MemInfoReader memInfoReader = new MemInfoReader();
            memInfoReader.read();
            sTotalMemorySize = memInfoReader.getTotalMemory();
        }
        return sTotalMemorySize;
    }
}
