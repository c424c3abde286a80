package com.tormerio.util;

import com.tormerio.sync.Logger;

/**
 * Tagged debug log; hands on to {@link Logger}.
 */
public class DebugLog {

    public static void log(String tag, String msg) {
        Logger.debug(tag, msg);
    }
}
