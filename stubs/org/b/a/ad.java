/*
 * Stand-in: the obfuscated copy of Smack's XMPPConnection; hands on to the real
 * org.jivesoftware.smack.XMPPConnection (Smack 3.2.1).
 */
package org.b.a;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class ad extends c_2 {
    private final ConnectionConfiguration config;

    public ad(ConnectionConfiguration config) {
        super(new Real(config));
        this.config = config;
        // Friend requests are the app's to answer (GTalkFriendInvitationListener), not Smack's roster's.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
    }

    Connection renew() {
        return new Real(config);
    }

    /**
     * 3.2.1's packet writer checks for its end outside the lock it then waits on, so a shutdown() that comes between
     * the two is missed: the writer never closes the stream, and shutdown() waited to close the reader, whose lock
     * the reader thread holds in a read that only the server ends. The reader is left here to end with the socket,
     * which shutdown() closes next.
     */
    static class Real extends XMPPConnection {
        Real(ConnectionConfiguration config) {
            super(config);
        }

        protected void shutdown(Presence unavailablePresence) {
            reader = null;
            super.shutdown(unavailablePresence);
        }
    }
}
