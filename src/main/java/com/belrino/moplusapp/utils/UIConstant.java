package com.belrino.moplusapp.utils;

import com.tormerio.commons.config.ConfigReader;

import java.util.regex.Pattern;

/**
 * Constants shared by the screens.
 */
public class UIConstant {

    /**
     * True from process start; the provisioning, signature, account and call screens clear it, so
     * no rate alert or friend popup interrupts them afterwards.
     */
    public static boolean bShouldShowRateAlert = true;

    /**
     * The flow a screen was opened from, passed on as the "previous_function" extra.
     */
    public enum PreviousFunction {
        PROVISION, UPGRADE, SETTING, GUIDE
    }

    /**
     * XMPP resources (client tags) of the GV Phone and Belrino (Mo+) clients; the server may add a
     * hex suffix to the tag the client logs in with.
     */
    public static final Pattern GVPHONE_CLIENT_PATTERN = Pattern.compile("^GVPhone[0-9a-fA-F]*$");
    public static final Pattern BELRINO_CLIENT_PATTERN = Pattern.compile("^BelriNo[0-9a-fA-F]*$");

    /**
     * The server URL named in the config (CscfProxy, RelayProxy, FileProxy, Invitation, Rates).
     */
    public static String getServerURL(String name) {
        return ConfigReader.getString("Application", "ServerURLs", name);
    }
}
