/*
 * Fixed XMPP defaults: server domain, host, the standard client port 5222, and a 60-second ringing
 * timeout.
 */
package com.belrino.tiger.xmpp;

public class XMPPConstant {
    public static final String DEFAULT_SERVER_NAME = "gmail.com";
    public static final String HOST_NAME = "talk.google.com";
    public static final int PORT = 5222;
    public static final int RINGING_TIMEOUT_MILLIS = 60 * 1000;
    static final int MESSAGE_REQUEST_SENDING_BACKGROUND_SMS = 100;
}
