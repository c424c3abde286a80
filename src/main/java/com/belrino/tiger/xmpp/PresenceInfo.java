/*
 * Records one client resource's presence for a user; isImportantThan ranks it against another
 * entry, and selectPresenceInfo uses that ranking to pick the primary.
 */
package com.belrino.tiger.xmpp;

import com.belrino.tiger.api.IGmailContact;

class PresenceInfo {
    final GTalkPresenceMgr presenceMgr;

    PresenceInfo(GTalkPresenceMgr presenceMgr) {
        this.presenceMgr = presenceMgr;
    }

    public IGmailContact.XMPPStatus status;
    public int priority;
    /**
     * Holds the text after the first slash of userLocationUri, or the empty string when there is
     * no slash.
     */
    public String clientTag;
    public String userLocationUri;
    public boolean isCallable;
    public String statusMessage;
    public String photoHash;
    /**
     * Set by GTalkFriendStatusListener; getPresenceInfo reads it to find the entry the manager's
     * getters report.
     */
    public boolean isPrimary;

    // app clients win over other clients, then the higher priority, then the status order
    public boolean isImportantThan(PresenceInfo info) {
        // The checks run in this order. A null or OFFLINE other loses, even to an OFFLINE
        // candidate, and the same userLocationUri counts as more important. An OFFLINE candidate
        // then loses. After that, a clientPattern match beats a non-match, higher priority wins,
        // and at equal priority only a lower status ordinal loses, so ties go to the candidate.
        // Example: a matching tag at priority 0 beats a non-matching one at priority 10.
        if (null == info || IGmailContact.XMPPStatus.OFFLINE == info.status) {
            return true;
        }

        if (userLocationUri.equals(info.userLocationUri)) {
            return true;
        }

        if (IGmailContact.XMPPStatus.OFFLINE == status) {
            return false;
        }

        if (presenceMgr.clientPattern.matcher(info.clientTag).matches()
                && !presenceMgr.clientPattern.matcher(clientTag).matches()) {
            return false;
        }

        if (!presenceMgr.clientPattern.matcher(info.clientTag).matches()
                && presenceMgr.clientPattern.matcher(clientTag).matches()) {
            return true;
        }

        if (this.priority < info.priority)
            return false;

        if (this.priority > info.priority) {
            return true;
        }

        if (this.status.ordinal() < info.status.ordinal()) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("PresenceInfo:\n-----------------------------------------------");

        out.append("\n status = ").append(this.status);
        out.append("\n priority = ").append(this.priority);
        out.append("\n client tag = ").append(this.clientTag);
        out.append("\n user location uri = ").append(this.userLocationUri);
        out.append("\n is callable = ").append(this.isCallable);
        out.append("\n status message = ").append(this.statusMessage);
        out.append("\n photo hash = ").append(this.photoHash);
        out.append("\n isPrimary = ").append(this.isPrimary);

        out.append("\n-----------------------------------------------\n");
        return out.toString();
    }
}
