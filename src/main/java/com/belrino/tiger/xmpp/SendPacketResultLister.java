/*
 * Callback that sendPacketAsync posts to the handler with the reply, or null on timeout.
 */
package com.belrino.tiger.xmpp;

import org.b.a.b.j;

interface SendPacketResultLister {
    void onResult(j result);
}
