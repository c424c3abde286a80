/*
 * Stand-in: the SASL mechanism X-GOOGLE-TOKEN of the app's XMPP library, for the real Smack 3.2.1. The app hands
 * it the user's password as the "token" (XMPPRegister$9 -> GTalkRegister.login), so it builds the credential
 * itself: base64("\0" + user@service + "\0" + token), sent as the initial response; no challenge follows.
 */
package org.apache.harmony.javax.security.auth;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

import java.io.IOException;

public class GoogleTalkAuthentication extends SASLMechanism {
    public GoogleTalkAuthentication(SASLAuthentication saslAuthentication) {
        super(saslAuthentication);
    }

    protected String getName() {
        return "X-GOOGLE-TOKEN";
    }

    public void authenticate(String username, String host, String token) throws IOException, XMPPException {
        String user = username.contains("@") ? username : username + "@" + host;
        String credential = StringUtils.encodeBase64(("\0" + user + "\0" + token).getBytes("UTF-8"), false);
        getSASLAuthentication().send(new AuthMechanism(getName(), credential));
    }
}
