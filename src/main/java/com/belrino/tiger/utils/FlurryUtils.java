/*
 * Turns call data into analytics events. Each public static method fills a fresh string map and
 * passes it to AnalyticsTracker.logEvent under a fixed event name. The call-end and call-init
 * recorders read an HSCall's duration, disconnect cause, direction and route type, and both use
 * setNetworkFlurry to add the current connectivity state. The call-end recorder also logs a second
 * Call_Init event carrying a CallStatus. The timing recorders sort a millisecond value into
 * labelled minute ranges, and the codec recorders log either a given codec name or the names
 * parsed from an SDP string; no state is kept between calls.
 */
package com.belrino.tiger.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.belrino.tiger.api.HSCall;

import java.util.HashMap;
import java.util.Map;

public class FlurryUtils {

    public static String getNatTypeFromSdp(String sdp) {
        String natType = "";
        return natType;
    }

    /**
     * The codec string is logged as given, without any check, under the Codec key of
     * Call_End_Quality.
     */
    public static void recordCallCodec(String codec) {
        Map<String, String> params = new HashMap<>();
        params.put("Codec", codec);
        AnalyticsTracker.logEvent("Call_End_Quality", params);
    }

    /**
     * Collects codec names from the rtpmap lines of an SDP body and logs them joined by
     * semicolons; nothing is logged when no line yields a name. Example: the lines 'a=rtpmap:111
     * opus/48000/2' and 'a=rtpmap:0 PCMU/8000' give 'opus;PCMU'.
     */
    public static void recordCallCodecFromSdp(String sdp) {
        // Lines are split on CRLF only. A null sdp throws NullPointerException here.
        String[] strings = sdp.split("\r\n");
        if (strings != null && strings.length != 0) {
            String codecs = "";
            for (String str : strings) {
                if (str.contains("a=rtpmap:")) {
                    String[] subStrings = str.split(" ");
                    // Only lines with exactly one space qualify, as in 'a=rtpmap:<pt>
                    // <name>/<rate>'; a line with any extra space is skipped.
                    if (subStrings != null && 2 == subStrings.length) {
                        // The encoding name is the text before the first '/', and a second part
                        // with no '/' is ignored.
                        if (-1 != subStrings[1].indexOf('/')) {
                            // The separator goes before every name except the first, so there is
                            // no leading or trailing semicolon; duplicate names under different
                            // payload types are all kept.
                            if (!TextUtils.isEmpty(codecs)) {
                                codecs += ";";
                            }
                            codecs += subStrings[1].substring(0, subStrings[1].indexOf('/'));
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(codecs)) {
                Map<String, String> params = new HashMap<>();
                params.put("Codec", codecs);
                AnalyticsTracker.logEvent("Call_End_Quality", params);
            }
        }

    }

    /**
     * Logs two events for a finished call: first Call_End with duration bucket, end reason, role,
     * peer agent and network, then Call_Init with a CallStatus taken from the same call. context
     * must be non-null because setNetworkFlurry reads the connectivity service from it.
     */
    public static void recordCallEndFlurry(Context context, HSCall hsCall) {
        Map<String, String> params = new HashMap<>();
        // A call with zero or negative duration gets no CallDuration key. Durations are
        // milliseconds and each upper bound is inclusive; for example, 60000 gives 0-1min and
        // 90000 gives 1-5min.
        if (hsCall.getDuration() > 0) {
            if (hsCall.getDuration() <= 1 * 60 * 1000) {
                // 1 min
                params.put("CallDuration", "0-1min");
            } else if (hsCall.getDuration() <= 5 * 60 * 1000) {
                // 5 min
                params.put("CallDuration", "1-5min");
            } else if (hsCall.getDuration() <= 10 * 60 * 1000) {
                // 10 min
                params.put("CallDuration", "5-10min");
            } else if (hsCall.getDuration() <= 30 * 60 * 1000) {
                // 30 min
                params.put("CallDuration", "10-30min");
            } else if (hsCall.getDuration() <= 60 * 60 * 1000) {
                // 60 min
                params.put("CallDuration", "30-60min");
            } else {
                // Reached by any duration above 3600000 ms.
                params.put("CallDuration", "1h+");
            }
        }

        // EndReason
        switch (hsCall.getDisconnectCause()) {
            case 1:
                params.put("EndReason", "Self_Hangup");
                break;
            case 2:
                params.put("EndReason", "Remote_Hangup");
                break;
            // For causes 13, 17 and 23, EndReason is set only if the call connected (duration
            // above zero); otherwise the key is absent. The default branch, by contrast, always
            // writes NA.
            case 13:
            case 17:
            case 23:
                if (hsCall.getDuration() > 0) {
                    // connection lost
                    params.put("EndReason",  "Connection_Lost");
                }
                break;
            default:
                params.put("EndReason", "NA");
                break;
        }

        // Role
        params.put("Role", hsCall.isOutgoing() ? "Caller_Belrino" : "Callee_Belrino");

        // PeerAgent
        params.put("PeerAgent", "BelriNo");

        // Adds a Network key unless the active network is connected but is neither WiFi nor
        // mobile.
        setNetworkFlurry(context, params);
        AnalyticsTracker.logEvent("Call_End", params);

        // Clearing empties the map just passed to logEvent, so the second event starts with no
        // keys.
        params.clear();
        // Any positive duration counts as success whatever the disconnect cause; only calls that
        // never connected go through the cause switch.
        if (hsCall.getDuration() > 0) {
            // Successful call
            params.put("CallStatus", "Success");
        } else {
            // Each listed cause applies to one call direction only. When the direction does not
            // match, the case breaks without a CallStatus and Call_Init is logged with an empty
            // map. Example: cause 3 on an incoming call logs no status, while an unlisted cause
            // such as 5 logs Failed for either direction.
            switch (hsCall.getDisconnectCause()) {
                case 1:
                    if (hsCall.isOutgoing()) {
                        // Caller
                        params.put("CallStatus", "Canceled");
                    }
                    break;
                case 2:
                case 11:
                    if (!hsCall.isOutgoing()) {
                        // Callee
                        params.put("CallStatus", "Missed");
                    }
                    break;
                case 3:
                    if (hsCall.isOutgoing()) {
                        // Caller
                        params.put("CallStatus", "Remote_Rejected");
                    }
                    break;
                case 10:
                    if (!hsCall.isOutgoing()) {
                        // Callee
                        params.put("CallStatus", "Rejected");
                    }
                    break;
                default:
                    params.put("CallStatus", "Failed");
                    break;
            }
        }
        AnalyticsTracker.logEvent("Call_Init", params);
    }

    /**
     * Logs Call_Init at call start with role and peer agent chosen by route type, then network,
     * then an ICENAT key.
     */
    public static void recordCallInitFlurry(Context context, HSCall hsCall) {
        Map<String, String> params = new HashMap<>();
        // Route types other than the three listed add no Role or PeerAgent. A null route type
        // throws NullPointerException from the enum switch.
        switch (hsCall.getRouteType()) {
            case SIP_TO_SIP:
                params.put("Role", hsCall.isOutgoing() ? "Caller_Belrino" : "Callee_Belrino");
                params.put("PeerAgent", "BelriNo");
                break;
            case XMPP_TO_XMPP:
                params.put("Role", hsCall.isOutgoing() ? "Caller_Gtalk" : "Callee_Gtalk");
                params.put("PeerAgent", "GTalk");
                break;
            case XMPP_TO_NUMBER:
                params.put("Role", hsCall.isOutgoing() ? "Caller_Number" : "Callee_Number");
                params.put("PeerAgent", "GoogleVoice");
                break;
        }

        setNetworkFlurry(context, params);
        params.put("ICENAT", "");
        AnalyticsTracker.logEvent("Call_Init", params);
    }

    /**
     * Adds a Network key from the active network. It is NotReachable when there is no network or
     * it is not connected, otherwise a WiFi or mobile label; any other connected type, such as
     * Ethernet, leaves the key out. getActiveNetworkInfo needs the ACCESS_NETWORK_STATE
     * permission.
     */
    private static void setNetworkFlurry(Context context, Map<String, String> params) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            // Cannot connect
            params.put("Network", "NotReachable");
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            // Wifi
            params.put("Network", "WiFi");
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Mobile
            params.put("Network", "Celluar");
        }
    }

    /**
     * Sorts a millisecond time into minute ranges with inclusive upper bounds and logs the result
     * under Call_End_Time. Example: 400000 ms is over 300000 and at most 600000, so it is labelled
     * 5-10; zero and negative values fall into 0-5.
     */
    public static void recordCalleeAcceptTime(long timeInMillSeconds) {
        Map<String, String> signalNetworkQuality = new HashMap<>();
        if (timeInMillSeconds <= 5 * 60 * 1000) {
            // 5 min
            signalNetworkQuality.put("CallerRingbackStartTime", "0-5");
        } else if (timeInMillSeconds > 5 * 60 * 1000 && timeInMillSeconds <= 10 * 60 * 1000) {
            // 10 min
            signalNetworkQuality.put("CallerRingbackStartTime", "5-10");
        } else if (timeInMillSeconds > 10 * 60 * 1000 && timeInMillSeconds <= 20 * 60 * 1000) {
            // 20 min
            signalNetworkQuality.put("CallerRingbackStartTime", "10-20");
        } else if (timeInMillSeconds > 20 * 60 * 1000 && timeInMillSeconds <= 40 * 60 * 1000) {
            // 40 min
            signalNetworkQuality.put("CallerRingbackStartTime", "20-40");
        } else {
            // Reached by any value above 2400000 ms (40 minutes).
            signalNetworkQuality.put("CallerRingbackStartTime", "40+");
        }
        AnalyticsTracker.logEvent("Call_End_Time", signalNetworkQuality);
    }

    /**
     * Buckets in one-minute steps up to four minutes and logs under Call_Init_Time. It uses the
     * same key and labels as recordRingbackToneStartTime, so the two cannot be told apart in the
     * event. Example: 150000 ms gives 2-3.
     */
    public static void recordCalleeAcceptToTalkTime(long timeInMillSeconds) {
        Map<String, String> signalNetworkQuality = new HashMap<>();
        if (timeInMillSeconds <= 1 * 60 * 1000) {
            // 1 min
            signalNetworkQuality.put("CallerRingbackStartTime", "0-1");
        } else if (timeInMillSeconds > 1 * 60 * 1000 && timeInMillSeconds <= 2 * 60 * 1000) {
            // 2 min
            signalNetworkQuality.put("CallerRingbackStartTime", "1-2");
        } else if (timeInMillSeconds > 2 * 60 * 1000 && timeInMillSeconds <= 3 * 60 * 1000) {
            // 3 min
            signalNetworkQuality.put("CallerRingbackStartTime", "2-3");
        } else if (timeInMillSeconds > 3 * 60 * 1000 && timeInMillSeconds <= 4 * 60 * 1000) {
            // 4 min
            signalNetworkQuality.put("CallerRingbackStartTime", "3-4");
        } else {
            signalNetworkQuality.put("CallerRingbackStartTime", "4+");
        }
        AnalyticsTracker.logEvent("Call_Init_Time", signalNetworkQuality);
    }

    /**
     * Uses the same five, ten, twenty and forty minute bounds as recordCalleeAcceptTime, but under
     * the MediaSetupTime key, and is also logged as Call_End_Time.
     */
    public static void recordCallMediaSetupTime(long timeInMillSeconds) {
        Map<String, String> signalNetworkQuality = new HashMap<>();
        if (timeInMillSeconds <= 5 * 60 * 1000) {
            // 5 min
            signalNetworkQuality.put("MediaSetupTime", "0-5");
        } else if (timeInMillSeconds > 5 * 60 * 1000 && timeInMillSeconds <= 10 * 60 * 1000) {
            // 10 min
            signalNetworkQuality.put("MediaSetupTime", "5-10");
        } else if (timeInMillSeconds > 10 * 60 * 1000 && timeInMillSeconds <= 20 * 60 * 1000) {
            // 20 min
            signalNetworkQuality.put("MediaSetupTime", "10-20");
        } else if (timeInMillSeconds > 20 * 60 * 1000 && timeInMillSeconds <= 40 * 60 * 1000) {
            // 40 min
            signalNetworkQuality.put("MediaSetupTime", "20-40");
        } else {
            signalNetworkQuality.put("MediaSetupTime", "40+");
        }
        AnalyticsTracker.logEvent("Call_End_Time", signalNetworkQuality);
    }

    /**
     * Whole-minute buckets up to four minutes: 0-1 covers up to 60000 ms and 4+ covers anything
     * above 240000 ms.
     */
    public static void recordRingbackToneStartTime(long timeInMillSeconds) {
        Map<String, String> signalNetworkQuality = new HashMap<>();
        if (timeInMillSeconds <= 1 * 60 * 1000) {
            // 1 min
            signalNetworkQuality.put("CallerRingbackStartTime", "0-1");
        } else if (timeInMillSeconds > 1 * 60 * 1000 && timeInMillSeconds <= 2 * 60 * 1000) {
            // 2 min
            signalNetworkQuality.put("CallerRingbackStartTime", "1-2");
        } else if (timeInMillSeconds > 2 * 60 * 1000 && timeInMillSeconds <= 3 * 60 * 1000) {
            // 3 min
            signalNetworkQuality.put("CallerRingbackStartTime", "2-3");
        } else if (timeInMillSeconds > 3 * 60 * 1000 && timeInMillSeconds <= 4 * 60 * 1000) {
            // 4 min
            signalNetworkQuality.put("CallerRingbackStartTime", "3-4");
        } else {
            signalNetworkQuality.put("CallerRingbackStartTime", "4+");
        }
        AnalyticsTracker.logEvent("Call_Init_Time", signalNetworkQuality);
    }

    /**
     * One measured duration fills both StunCandidateSetupTime and RelayCandidateSetupTime with the
     * same label in one Call_Init_Time event. Example: 61000 ms gives 1-2 for each.
     */
    public static void recordRelayFetchingDuration(long timeInMillSeconds) {
        Map<String, String> signalNetworkQuality = new HashMap<>();
        if (timeInMillSeconds <= 1 * 60 * 1000) {
            // 1 min
            signalNetworkQuality.put("StunCandidateSetupTime", "0-1");
            signalNetworkQuality.put("RelayCandidateSetupTime", "0-1");
        } else if (timeInMillSeconds > 1 * 60 * 1000 && timeInMillSeconds <= 2 * 60 * 1000) {
            // 2 min
            signalNetworkQuality.put("StunCandidateSetupTime", "1-2");
            signalNetworkQuality.put("RelayCandidateSetupTime", "1-2");
        } else if (timeInMillSeconds > 2 * 60 * 1000 && timeInMillSeconds <= 3 * 60 * 1000) {
            // 3 min
            signalNetworkQuality.put("StunCandidateSetupTime", "2-3");
            signalNetworkQuality.put("RelayCandidateSetupTime", "2-3");
        } else if (timeInMillSeconds > 3 * 60 * 1000 && timeInMillSeconds <= 4 * 60 * 1000) {
            // 4 min
            signalNetworkQuality.put("StunCandidateSetupTime", "3-4");
            signalNetworkQuality.put("RelayCandidateSetupTime", "3-4");
        } else {
            signalNetworkQuality.put("StunCandidateSetupTime", "4+");
            signalNetworkQuality.put("RelayCandidateSetupTime", "4+");
        }
        AnalyticsTracker.logEvent("Call_Init_Time", signalNetworkQuality);
    }

    /**
     * One-minute buckets under ICEFirstCheckReadyTime, logged as Call_Init_Time. Bounds are
     * inclusive, so exactly 120000 ms is 1-2.
     */
    public static void recordICEFirstCheckReadyTime(long timeInMillSeconds) {
        Map<String, String> signalNetworkQuality = new HashMap<>();
        if (timeInMillSeconds <= 1 * 60 * 1000) {
            // 1 min
            signalNetworkQuality.put("ICEFirstCheckReadyTime", "0-1");
        } else if (timeInMillSeconds > 1 * 60 * 1000 && timeInMillSeconds <= 2 * 60 * 1000) {
            // 2 min
            signalNetworkQuality.put("ICEFirstCheckReadyTime", "1-2");
        } else if (timeInMillSeconds > 2 * 60 * 1000 && timeInMillSeconds <= 3 * 60 * 1000) {
            // 3 min
            signalNetworkQuality.put("ICEFirstCheckReadyTime", "2-3");
        } else if (timeInMillSeconds > 3 * 60 * 1000 && timeInMillSeconds <= 4 * 60 * 1000) {
            // 4 min
            signalNetworkQuality.put("ICEFirstCheckReadyTime", "3-4");
        } else {
            signalNetworkQuality.put("ICEFirstCheckReadyTime", "4+");
        }
        AnalyticsTracker.logEvent("Call_Init_Time", signalNetworkQuality);
    }

}
