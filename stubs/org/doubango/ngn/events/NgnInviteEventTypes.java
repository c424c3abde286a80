/* Stand-in: part of the doubango SIP/media engine (a native, customised copy that can't be had); only the members the code calls. */
package org.doubango.ngn.events;

/** INCOMING: a new INVITE; INPROGRESS: 100 Trying; RINGING: 180; CONNECTED: 200 OK/ACK; TERMINATED: the session ended. */
public enum NgnInviteEventTypes {
    INCOMING, INPROGRESS, RINGING, CONNECTED, TERMINATED
}
