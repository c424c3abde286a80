/*
 * Builds the engine facade once and wires its managers in a fixed order: account upgrade hooks,
 * the database helper, the NgnEngine, the phone manager with its phones, provisioning, contacts,
 * the friends service and messaging. The getters then hand out those stored instances. The
 * call-log manager is the exception: it is fetched from its own singleton on each call.
 */
package com.belrino.tiger.phone;

import android.content.Context;

import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.HSConfigContainer.AppId;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.ICallLogMgr;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IMessageMgr;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IProvMgr;
import com.belrino.tiger.contacts.ContactMgr;
import com.belrino.tiger.dao.DBHelper;
import com.belrino.tiger.message.MessageMgr;
import com.belrino.tiger.prov.GTalkAccount;
import com.belrino.tiger.prov.LionAccount;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.sip.SipPhone;
import com.belrino.tiger.xmpp.XMPPPhone;
import com.belrino.tiger.friends.api.HSBelrinoFriendsMgr;
import com.tormerio.commons.config.ConfigReader;

import org.doubango.ngn.NgnEngine;

public class EngineTigerImpl extends HSEngineTiger {

    private Context context;
    private HSConfigContainer config;
    private PhoneMgr phoneMgr;
    private ProvMgr provMgr;
    private ContactMgr contactMgr;
    private MessageMgr msgMgr;
    
    private static EngineTigerImpl instance = null;

    public static synchronized EngineTigerImpl getInstance() {
        return instance;
    }

    /**
     * Creation and init run once under the class lock. Later calls ignore their arguments and
     * return the first instance, and the no-argument getInstance returns null until this has run.
     */
    public static synchronized EngineTigerImpl getInstance(Context context, HSConfigContainer config) {
        if (instance == null) {
            instance = new EngineTigerImpl(context, config);
            instance.init();
        }
        
        return instance;
    }

    private EngineTigerImpl(Context context, HSConfigContainer config) {
        this.context = context;
        this.config = config;
    }

    private void init() {
        // The account upgrade hooks run before DBHelper.init.
        onVersionUpgrade();
        DBHelper.init(context);
        
        // The engine is created with the context before any Phone is built, because the Phone
        // constructor fetches it with the no-argument getInstance and starts it.
        NgnEngine.getInstance(context);
        
        phoneMgr = PhoneMgr.getInstance(context);
        SipPhone sipPhone = new SipPhone(context);
        phoneMgr.addPhone(sipPhone);
        // The SIP phone is always registered; the XMPP phone is registered only when the app id is
        // not HITALK.
        if (AppId.HITALK != config.getAppId()){
            XMPPPhone xmppPhone = new XMPPPhone(context);
            phoneMgr.addPhone(xmppPhone);
        }
        
        provMgr = ProvMgr.getInstance(context);
        
        contactMgr = ContactMgr.getInstance(context);

        // The friends sync (it was never started, so HSBelrinoFriendsMgr had no instance).
        HSBelrinoFriendsMgr.init(context, String.valueOf(ConfigReader.getInt("libAccount", "ServiceConfig", "AppID")), "");
        
        msgMgr = MessageMgr.getInstance(context);
    }

    @Override
    public ICallLogMgr getCallLogMgr() {
        return CallLogMgr.getInstance();
    }

    @Override
    public HSConfigContainer getConfig() {
        return config;
    }

    @Override
    public void setConfig(HSConfigContainer config) { this.config = config; }

    @Override
    public IContactMgr getContactMgr() {
        return contactMgr;
    }

    @Override
    public IMessageMgr getMessageMgr() {
        return msgMgr;
    }

    @Override
    public IPhoneMgr getPhoneMgr() {
        return phoneMgr;
    }

    @Override
    public IProvMgr getProvMgr() {
        return provMgr;
    }

    public void onVersionUpgrade() {
        GTalkAccount.onVersionUpgrade(context);
        LionAccount.onVersionUpgrade(context);
    }
}
