/* Stand-in: part of the doubango SIP/media engine (a native, customised copy that can't be had); only the members the code calls. */
package org.doubango.ngn.events;

public enum NgnMediaSessionEventTypes {
    MS_EVENT_LOCAL_PAYLOAD_READY, MS_EVENT_LOCAL_PAYLOAD_FAILED, MS_EVENT_REMOTE_PAYLOADS_MATCHED,
    MS_EVENT_REMOTE_PAYLOADS_NOT_MATCHED, MS_EVENT_LOCAL_CANDIDATE_READY, MS_EVENT_TRANSPORT_READY,
    MS_EVENT_MEDIA_FAILED, MS_EVENT_MEDIA_READY, MS_EVENT_STREAM_DEACTIVE
}
