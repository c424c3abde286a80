/*
 * Buffers contact addresses added from other threads and, when run, passes them to GmailContactDao
 * as one batch; because they sit in a set, repeated addresses collapse to one.
 */
package com.belrino.tiger.xmpp;

import com.belrino.tiger.dao.GmailContactDao;

import java.util.ArrayList;
import java.util.HashSet;

class ContactUpdateRunnable implements Runnable {
    final GTalkPresenceMgr presenceMgr;
    private HashSet gmails;

    ContactUpdateRunnable(GTalkPresenceMgr presenceMgr) {
        this.presenceMgr = presenceMgr;

        gmails = new HashSet();
    }

    public void addGmail(String gmail) {
        synchronized (gmails) {
            gmails.add(gmail);
        }
    }

    @Override
    public void run() {
        ArrayList batch;
        synchronized (gmails) {
            // Copy and clear under the lock, so addresses added while the DAO call runs wait for
            // the next run instead of being lost.
            batch = new ArrayList(gmails);
            this.gmails.clear();
        }

        GmailContactDao.getInstance().notifyContactsUpdated(batch);
    }

}
