/*
 * Contact from a chat service with an XMPP presence status, app tag, address, status text and
 * nickname. Two flags report whether an invite is pending and whether the contact can be called.
 */
package com.belrino.tiger.api;

import android.util.SparseArray;

import com.tormerio.contacts.api.IContactBase;

public interface IGmailContact extends IContactBase {

    /**
     * Status numbers run from 0 to 3. setType only looks up the constant for a number, changes
     * nothing, and returns null outside that range, for example for 4.
     */
    public static enum XMPPStatus {
        OFFLINE(0),
        BUSY(1),
        AWAY(2),
        ONLINE(3);

        private int value;
        private static final SparseArray map = new SparseArray();

        static {
            XMPPStatus[] statuses = values();
            for (XMPPStatus status : statuses) {
                map.put(status.value(), status);
            }
        }

        private XMPPStatus(int i) {
            this.value = i;
        }

        public static XMPPStatus setType(int n) {
            return (XMPPStatus) map.get(Integer.valueOf(n).intValue());
        }

        public int value() {
            return value;
        }
    }

	XMPPStatus getStatus();

	String     getAppTag();

	String     getGmail();

	String     getStatusMessage();

	String     getNickName();

	boolean    isInvitePending();

	boolean    isCallable();
}
