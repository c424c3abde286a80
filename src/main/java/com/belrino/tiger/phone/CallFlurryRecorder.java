/*
 * Turns a call's lifecycle into bucketed analytics entries. An instance owns one FlurryRecorder
 * that collects event/key/value pairs as the public add methods are called during the call. finish
 * then adds the end-of-call summary, commits the recorder and drops the context. Timings compare
 * the current clock with the call's start or connecting time and are mapped to labelled minute
 * ranges, and NAT types are parsed from bracketed phase strings. Once finish has cleared the
 * context, network entries are no longer added. The two static methods build, fill and commit
 * their own recorder at once, independent of any instance.
 */
package com.belrino.tiger.phone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.utils.FlurryRecorder;

/**
 * Call flurry recorder. Finish call record when call end. Add start call record
 * when call be created
 *
 */

public class CallFlurryRecorder {

    /**
     * Used only to reach the connectivity service. finish sets it to null, after which
     * addNetworkFlurry adds nothing.
     */
    private Context context;
    /**
     * Collects the entries added by the instance methods until finish commits it.
     */
    private FlurryRecorder recorder;
    /**
     * Result of getNatTypeFromPhase whenever the phase string can't be parsed.
     */
    private final static String UNKNOWN = "unknown";

    /**
     * Each instance gets its own recorder, so its entries are committed by its own finish call.
     */
    public CallFlurryRecorder(Context context) {
        this.context = context;
        recorder = new FlurryRecorder();
    }

    /**
     * Adds the end summary under Call_End: a duration bucket, an end reason, the route role and
     * the network. It also adds a Call_Init CallStatus, chosen by whether the call had a positive
     * duration. A duration of zero or less adds no CallDuration entry.
     */
    private void addCallEndFlurry(HSCall call) {
        // add call duration flurry
        if (call.getDuration() > 0) {
            // Duration is compared in milliseconds with inclusive upper bounds. For example, 90000
            // fails <= 60000 but passes <= 300000, giving 1-5min, while exactly 60000 is 0-1min.
            if (call.getDuration() <= 60 * 1000) {
                recorder.addFlurry("Call_End", "CallDuration", "0-1min");
            } else if (call.getDuration() <= 5 * 60 * 1000) {
                recorder.addFlurry("Call_End", "CallDuration", "1-5min");
            } else if (call.getDuration() <= 10 * 60 * 1000) {
                recorder.addFlurry("Call_End", "CallDuration", "5-10min");
            } else if (call.getDuration() <= 30 * 60 * 1000) {
                recorder.addFlurry("Call_End", "CallDuration", "10-30min");
            } else if (call.getDuration() <= 60 * 60 * 1000) {
                recorder.addFlurry("Call_End", "CallDuration", "30-60min");
            } else {
                recorder.addFlurry("Call_End", "CallDuration", "1h+");
            }
        }

        // add call end reason
        switch (call.getDisconnectCause()) {
        case 1:
            recorder.addFlurry("Call_End", "EndReason", "Self_Hangup");
            break;

        case 2:
            recorder.addFlurry("Call_End", "EndReason", "Remote_Hangup");
            break;

        // Causes 13, 17 and 23 count as a lost connection only after talk time. With zero duration
        // they add no EndReason at all, not even NA.
        case 13:
        case 17:
        case 23:
            if (call.getDuration() > 0)
                recorder.addFlurry("Call_End", "EndReason", "Connection_Lost");
            break;

        // Any cause not listed above, including 3, 10 and 11, is reported as NA here.
        default:
            recorder.addFlurry("Call_End", "EndReason", "NA");
            break;
        }

        // Adds Role and PeerAgent under Call_End. Route types not handled by addCallTypeFlurry add
        // neither.
        addCallTypeFlurry("Call_End", call);

        // Network is sampled at end time, so it may differ from the value recorded earlier by
        // addCallInitFlurry.
        addNetworkFlurry("Call_End");

        // add call init failed reason if call duration == 0
        if (call.getDuration() > 0) {
            recorder.addFlurry("Call_Init", "CallStatus", "Success");
        } else {
            // With zero duration the outcome depends on both cause and direction. For causes 1, 2,
            // 11, 3 and 10 the other direction adds no CallStatus; for example, cause 1 on an
            // incoming call records nothing. Any other cause records Failed.
            switch (call.getDisconnectCause()) {
            case 1:
                if (call.isOutgoing()) {
                    recorder.addFlurry("Call_Init", "CallStatus", "Canceled");
                }
                break;

            case 2:
            // Causes 2 and 11 share the Missed label, for incoming calls only.
            case 11:
                if (!call.isOutgoing()) {
                    recorder.addFlurry("Call_Init", "CallStatus", "Missed");
                }
                break;

            case 3:
                if (call.isOutgoing()) {
                    recorder.addFlurry("Call_Init", "CallStatus",
                            "Remote_Rejected");
                }
                break;

            case 10:
                if (!call.isOutgoing()) {
                    recorder.addFlurry("Call_Init", "CallStatus", "Rejected");
                }
                break;

            default:
                recorder.addFlurry("Call_Init", "CallStatus", "Failed");
                break;
            }
        }
    }

    /**
     * Maps route type and direction to a Role label and a PeerAgent label under the given event.
     * Both entries are added together, or neither for an unlisted route type.
     */
    private void addCallTypeFlurry(String event, HSCall call) {
        switch (call.getRouteType()) {
        case SIP_TO_SIP:
            recorder.addFlurry(event, "Role",
                    call.isOutgoing() ? "Caller_Belrino" : "Callee_Belrino");
            recorder.addFlurry(event, "PeerAgent", "BelriNo");
            break;

        case SIP_TO_NUMBER:
            recorder.addFlurry(event, "Role",
                    call.isOutgoing() ? "Caller_SipNumber"
                            : "Callee_SipNumber");
            recorder.addFlurry(event, "PeerAgent", "BelriNo");
            break;

        case XMPP_TO_NUMBER:
            recorder.addFlurry(event, "Role",
                    call.isOutgoing() ? "Caller_Number" : "Callee_Number");
            recorder.addFlurry(event, "PeerAgent", "GoogleVoice");
            break;

        case XMPP_TO_XMPP:
            recorder.addFlurry(event, "Role",
                    call.isOutgoing() ? "Caller_Gtalk" : "Callee_Gtalk");
            recorder.addFlurry(event, "PeerAgent", "GTalk");
            break;

        default:
            break;
        }
    }

    /**
     * Records connectivity only while the context is set. A missing or disconnected active network
     * gives NotReachable, and a connected network that is neither Wi-Fi nor mobile adds no entry.
     */
    private void addNetworkFlurry(String event) {
        if (null != context) {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = connMgr.getActiveNetworkInfo();
            if (null == net || !net.isConnected()) {
                recorder.addFlurry(event, "Network", "NotReachable");
            } else {
                if (net.getType() == ConnectivityManager.TYPE_WIFI) {
                    recorder.addFlurry(event, "Network", "WiFi");
                } else if (net.getType() == ConnectivityManager.TYPE_MOBILE) {
                    recorder.addFlurry(event, "Network", "Celluar");
                }
            }
        }
    }

    /**
     * Picks one label for the pair by precedence: relay on either side wins over srflx, which wins
     * over prflx. Anything else, including null, stays Direct. For example, from host and to srflx
     * gives Stun.
     */
    private static String getNatTypeFromHostType(String ipTypeFrom,
            String ipTypeTo) {
        String nat = "Direct";
        Logger.debug("getNatTypeFromHostType(), from ip type = " + ipTypeFrom
                + ", to ip type = " + ipTypeTo);
        if ("relay".equals(ipTypeFrom) || "relay".equals(ipTypeTo)) {
            nat = "Relay";
        } else if ("srflx".equals(ipTypeFrom) || "srflx".equals(ipTypeTo)) {
            nat = "Stun";
        } else if ("prflx".equals(ipTypeFrom) || "prflx".equals(ipTypeTo)) {
            nat = "Peer";
        }

        return nat;
    }

    /**
     * Takes the text between the first '[' and the first ']' and splits it on single spaces.
     * Exactly eight fields are required, and fields 1 and 5 are passed on as the two ends' types.
     * For example, a bracket body of eight words whose second word is host and sixth is relay
     * yields Relay.
     */
    private static String getNatTypeFromPhase(String phase) {
        String nat = UNKNOWN;

        if (TextUtils.isEmpty(phase)) {
            return nat;
        }

        int first = phase.indexOf('[');
        if (-1 == first) {
            return nat;
        }

        int last = phase.indexOf(']');
        if (-1 == last) {
            return nat;
        }

        // A ']' before the first '[' would give substring a negative range, so that case is
        // treated as unparsable.
        if (last <= first) {
            return nat;
        }

        String split = phase.substring(first + 1, last);
        // Empty fields from repeated spaces count toward the eight, so positions 1 and 5 depend on
        // exact single spacing.
        String[] s = split.split(" ");
        if (null == s || s.length != 8) {
            return nat;
        }

        return getNatTypeFromHostType(s[1], s[5]);
    }

    /**
     * Records and commits a Call_Failed event at once, outside any instance's recorder. Only the
     * disconnect causes listed below produce an entry; any other cause returns without recording.
     */
    public static void recordCallFailedFlurry(HSCall call) {
        if (null == call) {
            return;
        }

        // Route types other than SIP_TO_SIP and XMPP_TO_XMPP, such as SIP_TO_NUMBER, keep the
        // GVoice label.
        String type = "GVoice";
        if (IPhoneMgr.RouteType.SIP_TO_SIP == call.getRouteType()) {
            type = "SIP";
        } else if (IPhoneMgr.RouteType.XMPP_TO_XMPP == call.getRouteType()) {
            type = "Gtalk";
        }

        String reason = null;
        switch (call.getDisconnectCause()) {
        case 27:
            reason = "NoCredit";
            break;
        // Cause 30 is split by route: SIP-to-SIP reports SipNotConnected, and every other route
        // reports SelfOffline.
        case 30:
            if (IPhoneMgr.RouteType.SIP_TO_SIP == call.getRouteType()) {
                reason = "SipNotConnected";
            } else {
                reason = "SelfOffline";
            }
            break;
        case 21:
            reason = "RemoteBusy";
            break;
        case 19:
            reason = "RemoteTimeout";
            break;
        case 35:
            reason = "InvaildNumber";
            break;
        // Causes 19 and 28 both map to RemoteTimeout.
        case 28:
            reason = "RemoteTimeout";
            break;
        case 34:
            reason = "RemoteNetworkFailure";
            break;
        case 24:
            reason = "SipRemoteOffline";
            break;
        default:
            return;
        }

        // A fresh recorder means this event is committed on its own, whatever an instance has
        // collected.
        FlurryRecorder rec = new FlurryRecorder();
        rec.addFlurry("Call_Failed", "Type", type);
        rec.addFlurry("Call_Failed", "Reason", reason);
        rec.commit();
    }

    /**
     * Commits immediately with its own recorder. self selects the Caller role, otherwise Callee.
     */
    public static void recordStartMediaDeviceFailedFlurry(boolean self) {
        FlurryRecorder rec = new FlurryRecorder();
        rec.addFlurry("Call_StartMediaDevice_Failed", "Role", self ? "Caller"
                : "Callee");
        rec.addFlurry("Call_Failed", "Reason", "Unknown");
        rec.commit();
    }

    /**
     * Adds the codec string unchanged. addCallCodecFromSdp writes under the same event and key.
     */
    public void addCallCodec(String codec) {
        recorder.addFlurry("Call_End_Quality", "Codec", codec);
    }

    /**
     * Builds a semicolon-joined list of codec names from SDP rtpmap lines split on CRLF. A line
     * counts only if it splits on spaces into exactly two parts, and the name is the second part
     * up to its first '/'. For example, a=rtpmap:0 PCMU/8000 and a=rtpmap:8 PCMA/8000 give
     * PCMU;PCMA. Nothing is added if no name is found.
     */
    public void addCallCodecFromSdp(String sdp) {
        String[] lines = sdp.split("\r\n");
        if (null == lines || lines.length == 0) {
            return;
        }

        String codec = "";
        for (String line : lines) {
            if (line.contains("a=rtpmap:")) {
                String[] strs = line.split(" ");
                if (null == strs || 2 != strs.length) {
                    continue;
                }

                int index = strs[1].indexOf('/');
                if (-1 != index) {
                    // The separator goes in only once a name is already present, so the list never
                    // starts with a semicolon.
                    if (!TextUtils.isEmpty(codec)) {
                        codec += ";";
                    }

                    codec += strs[1].substring(0, index);
                }
            }
        }

        if (!TextUtils.isEmpty(codec)) {
            recorder.addFlurry("Call_End_Quality", "Codec", codec);
        }
    }

    /**
     * Always adds a MediaNAT entry, falling back to unknown when the phase string does not parse.
     */
    public void addCallMediaNatType(String phaseMediaNAT) {
        recorder.addFlurry("Call_End", "MediaNAT",
                getNatTypeFromPhase(phaseMediaNAT));
    }

    /**
     * Only the first value is kept: once ICENAT exists on this recorder, later calls are ignored,
     * so the entry reflects the first ICE phase reported.
     */
    public void addCallICENatType(String phaseIceNAT) {
        if (!recorder.isFlurryExist("Call_Init", "ICENAT")) {
            recorder.addFlurry("Call_Init", "ICENAT",
                    getNatTypeFromPhase(phaseIceNAT));
        }
    }

    /**
     * Buckets each metric on its own with inclusive upper bounds; for example, latency 1.5 gives
     * 1-2, loss 2.0 gives 0-2% and quality 4.7 gives 4-5. Quality above 4, however large, is 4-5.
     * Negative values and NaN match no branch and add nothing for that metric.
     */
    public void addCallQualityFlurry(float latency, float lossProb, float quality) {

        String callTimeType = null;
        if (latency >= 0 && latency <= 1) {
            callTimeType = "0-1";
        } else if (latency > 1 && latency <= 2) {
            callTimeType = "1-2";
        } else if (latency > 2 && latency <= 3) {
            callTimeType = "2-3";
        } else if (latency > 3 && latency <= 5) {
            callTimeType = "3-5";
        } else if (latency > 5 && latency <= 10) {
            callTimeType = "5-10";
        } else if (latency > 10) {
            callTimeType = "10+";
        }
        if (!TextUtils.isEmpty(callTimeType)) {
            recorder.addFlurry("Call_End_Quality", "Latency", callTimeType);
        }

        // Reset so that a loss value matching no bucket is not reported with the latency label
        // left over from above.
        callTimeType = null;
        if (lossProb >= 0 && lossProb <= 2) {
            callTimeType = "0-2%";
        } else if (lossProb > 2 && lossProb <= 5) {
            callTimeType = "2-5%";
        } else if (lossProb > 5 && lossProb <= 10) {
            callTimeType = "5-10%";
        } else if (lossProb > 10 && lossProb <= 20) {
            callTimeType = "10-20%";
        } else if (lossProb > 20 && lossProb <= 50) {
            callTimeType = "20-50%";
        } else if (lossProb > 50) {
            callTimeType = "50+";
        }
        if (!TextUtils.isEmpty(callTimeType)) {
            recorder.addFlurry("Call_End_Quality", "LossProbability",
                    callTimeType);
        }

        callTimeType = null;
        if (quality >= 0 && quality <= 1) {
            callTimeType = "0-1";
        } else if (quality > 1 && quality <= 2) {
            callTimeType = "1-2";
        } else if (quality > 2 && quality <= 3) {
            callTimeType = "2-3";
        } else if (quality > 3 && quality <= 4) {
            callTimeType = "3-4";
        } else if (quality > 4) {
            callTimeType = "4-5";
        }
        if (!TextUtils.isEmpty(callTimeType)) {
            recorder.addFlurry("Call_End_Quality", "CallQuality", callTimeType);
        }
    }

    /**
     * Elapsed milliseconds since the call's start go into one-minute buckets with inclusive upper
     * bounds; for example, 75000 is 1-2, and anything above 240000 is 4+. A negative elapsed time,
     * from a start time ahead of the clock, falls into 0-1.
     */
    public void addICEFirstCheckReadyTime(HSCall call) {
        // only add once
        if (recorder.isFlurryExist("Call_Init_Time", "ICEFirstCheckReadyTime")) {
            return;
        }

        long currentTime = System.currentTimeMillis() - call.getStartTime();

        if (currentTime <= 60 * 1 * 1000) {
            recorder.addFlurry("Call_Init_Time", "ICEFirstCheckReadyTime",
                    "0-1");
        } else if (currentTime > 60 * 1 * 1000 && currentTime <= 60 * 2 * 1000) {
            recorder.addFlurry("Call_Init_Time", "ICEFirstCheckReadyTime",
                    "1-2");
        } else if (currentTime > 60 * 2 * 1000 && currentTime <= 60 * 3 * 1000) {
            recorder.addFlurry("Call_Init_Time", "ICEFirstCheckReadyTime",
                    "2-3");
        } else if (currentTime > 60 * 3 * 1000 && currentTime <= 60 * 4 * 1000) {
            recorder.addFlurry("Call_Init_Time", "ICEFirstCheckReadyTime",
                    "3-4");
        } else {
            recorder.addFlurry("Call_Init_Time", "ICEFirstCheckReadyTime",
                    "4+");
        }
    }

    /**
     * Uses the same elapsed-from-start measure as the other timers, but with wider buckets: 0-5,
     * 5-10, 10-20 and 20-40 minutes, then 40+. For example, 420000 ms is 5-10. Unlike
     * addICEFirstCheckReadyTime, it does not check for an existing entry before adding.
     */
    public void addCallMediaSetupTime(HSCall call) {
        long currentTime = System.currentTimeMillis() - call.getStartTime();
        if (currentTime <= 60 * 5 * 1000) {
            recorder.addFlurry("Call_End_Time", "MediaSetupTime", "0-5");
        } else if (currentTime > 60 * 5 * 1000
                && currentTime <= 60 * 10 * 1000) {
            recorder.addFlurry("Call_End_Time", "MediaSetupTime", "5-10");
        } else if (currentTime > 60 * 10 * 1000
                && currentTime <= 60 * 20 * 1000) {
            recorder.addFlurry("Call_End_Time", "MediaSetupTime", "10-20");
        } else if (currentTime > 60 * 20 * 1000
                && currentTime <= 60 * 40 * 1000) {
            recorder.addFlurry("Call_End_Time", "MediaSetupTime", "20-40");
        } else {
            recorder.addFlurry("Call_End_Time", "MediaSetupTime", "40+");
        }
    }

    /**
     * Uses the same buckets as addCallMediaSetupTime, measured from the call's start time.
     */
    public void addCalleeAcceptTime(HSCall call) {
        long currentTime = System.currentTimeMillis() - call.getStartTime();
        if (currentTime <= 60 * 5 * 1000) {
            recorder.addFlurry("Call_End_Time", "CalleeAcceptTime", "0-5");
        } else if (currentTime > 60 * 5 * 1000
                && currentTime <= 60 * 10 * 1000) {
            recorder.addFlurry("Call_End_Time", "CalleeAcceptTime", "5-10");
        } else if (currentTime > 60 * 10 * 1000
                && currentTime <= 60 * 20 * 1000) {
            recorder.addFlurry("Call_End_Time", "CalleeAcceptTime", "10-20");
        } else if (currentTime > 60 * 20 * 1000
                && currentTime <= 60 * 40 * 1000) {
            recorder.addFlurry("Call_End_Time", "CalleeAcceptTime", "20-40");
        } else {
            recorder.addFlurry("Call_End_Time", "CalleeAcceptTime", "40+");
        }
    }

    /**
     * Measured from the connecting time rather than the start time, in one-minute buckets up to
     * 4+.
     */
    public void addCalleeAcceptToTalkTime(HSCall call) {
        long currentTime = System.currentTimeMillis()
                - call.getConnectingTime();
        if (currentTime <= 60 * 1 * 1000) {
            recorder.addFlurry("Call_End_Time", "CalleeAcceptToTalkTime", "0-1");
        } else if (currentTime > 60 * 1 * 1000
                && currentTime <= 60 * 2 * 1000) {
            recorder.addFlurry("Call_End_Time", "CalleeAcceptToTalkTime", "1-2");
        } else if (currentTime > 60 * 2 * 1000
                && currentTime <= 60 * 3 * 1000) {
            recorder.addFlurry("Call_End_Time", "CalleeAcceptToTalkTime", "2-3");
        } else if (currentTime > 60 * 3 * 1000
                && currentTime <= 60 * 4 * 1000) {
            recorder.addFlurry("Call_End_Time", "CalleeAcceptToTalkTime", "3-4");
        } else {
            recorder.addFlurry("Call_End_Time", "CalleeAcceptToTalkTime", "4+");
        }
    }

    /**
     * Elapsed time from the call's start in one-minute buckets, stored under the
     * CallerRingbackStartTime key.
     */
    public void addRingbackToneStartTime(HSCall call) {
        long currentTime = System.currentTimeMillis() - call.getStartTime();
        if (currentTime <= 60 * 1 * 1000) {
            recorder.addFlurry("Call_Init_Time", "CallerRingbackStartTime",
                    "0-1");
        } else if (currentTime > 60 * 1 * 1000
                && currentTime <= 60 * 2 * 1000) {
            recorder.addFlurry("Call_Init_Time", "CallerRingbackStartTime",
                    "1-2");
        } else if (currentTime > 60 * 2 * 1000
                && currentTime <= 60 * 3 * 1000) {
            recorder.addFlurry("Call_Init_Time", "CallerRingbackStartTime",
                    "2-3");
        } else if (currentTime > 60 * 3 * 1000
                && currentTime <= 60 * 4 * 1000) {
            recorder.addFlurry("Call_Init_Time", "CallerRingbackStartTime",
                    "3-4");
        } else {
            recorder.addFlurry("Call_Init_Time", "CallerRingbackStartTime",
                    "4+");
        }
    }

    /**
     * One elapsed-from-start measurement fills both the STUN and relay candidate keys with the
     * same bucket; for example, 130000 ms gives 2-3 for each.
     */
    public void addRelayFetchingDuration(HSCall call) {

        long currentTime = System.currentTimeMillis() - call.getStartTime();
        if (currentTime <= 60 * 1 * 1000) {
            recorder.addFlurry("Call_Init_Time", "StunCandidateSetupTime",
                    "0-1");
            recorder.addFlurry("Call_Init_Time", "RelayCandidateSetupTime",
                    "0-1");
        } else if (currentTime > 60 * 1 * 1000
                && currentTime <= 60 * 2 * 1000) {
            recorder.addFlurry("Call_Init_Time", "StunCandidateSetupTime",
                    "1-2");
            recorder.addFlurry("Call_Init_Time", "RelayCandidateSetupTime",
                    "1-2");

        } else if (currentTime > 60 * 2 * 1000
                && currentTime <= 60 * 3 * 1000) {
            recorder.addFlurry("Call_Init_Time", "StunCandidateSetupTime",
                    "2-3");
            recorder.addFlurry("Call_Init_Time", "RelayCandidateSetupTime",
                    "2-3");

        } else if (currentTime > 60 * 3 * 1000
                && currentTime <= 60 * 4 * 1000) {
            recorder.addFlurry("Call_Init_Time", "StunCandidateSetupTime",
                    "3-4");

            recorder.addFlurry("Call_Init_Time", "RelayCandidateSetupTime",
                    "3-4");
        } else {
            recorder.addFlurry("Call_Init_Time", "StunCandidateSetupTime", "4+");

            recorder.addFlurry("Call_Init_Time", "RelayCandidateSetupTime",
                    "4+");

        }

    }

    /**
     * Adds route role and network under Call_Init. Network needs the context, so calling this
     * after finish adds the role but no network entry.
     */
    public void addCallInitFlurry(HSCall call) {
        addCallTypeFlurry("Call_Init", call);
        addNetworkFlurry("Call_Init");
    }

    /**
     * Order matters here. The end summary must be added before commit so it is included, and the
     * context is cleared only after addCallEndFlurry has used it for the network entry.
     */
    public void finish(HSCall call) {
        addCallEndFlurry(call);
        recorder.commit();
        context = null;
    }
}
