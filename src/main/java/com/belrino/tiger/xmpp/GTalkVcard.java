/*
 * Holder for a loaded vcard's formatted name, avatar bytes and photo hash, filled by
 * fetchGtalkVcard.
 */
package com.belrino.tiger.xmpp;

class GTalkVcard {
    final GTalkPresenceMgr presenceMgr;

    GTalkVcard(GTalkPresenceMgr presenceMgr) {
        this.presenceMgr = presenceMgr;
    }

    public String formattedName;
    public byte[] avatar;
    public String photoHash;

}
