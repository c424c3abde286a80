/*
 * Stand-in: the obfuscated copy of Smack's XMPPConnection; hands on to the real
 * org.jivesoftware.smack.XMPPConnection (Smack 3.2.1).
 */
package org.b.a;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;

public class ad extends c_2 {
    private final f_2 config;

    public ad(f_2 config) {
        super(new XMPPConnection(config.real));
        this.config = config;
        // Friend requests are the app's to answer (GTalkFriendInvitationListener), not Smack's roster's.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
    }

    Connection renew() {
        return new XMPPConnection(config.real);
    }
}
