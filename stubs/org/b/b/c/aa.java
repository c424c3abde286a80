/*
 * Stand-in (Google-only, no Smack counterpart): the IQ <new-mail xmlns="google:mail:notify"/> that tells the
 * client new Google Voice messages wait (GVoiceSmsReceiver listens for it). Parsed by org.b.b.d.p.
 */
package org.b.b.c;

import org.b.a.b.d;

public class aa extends d {
    public String getChildElementXML() {
        return "<new-mail xmlns=\"google:mail:notify\"/>";
    }
}
