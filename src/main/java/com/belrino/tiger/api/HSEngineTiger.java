package com.belrino.tiger.api;

import android.content.Context;

import com.belrino.tiger.phone.EngineTigerImpl;

public abstract class HSEngineTiger {

    /**
     * Both factories lock on HSEngineTiger.class and hand back the single EngineTigerImpl
     * instance.
     */
    public static synchronized HSEngineTiger getInstance() {
        return EngineTigerImpl.getInstance();
    }

    public static synchronized HSEngineTiger getInstance(Context context, HSConfigContainer config) {
        return EngineTigerImpl.getInstance(context, config);
    }

    /**
     * Always reads the config of EngineTigerImpl.getInstance(), whatever object it is called on.
     */
    public HSConfigContainer getConfig() {
        return EngineTigerImpl.getInstance().getConfig();
    }

	public abstract IProvMgr      getProvMgr();
	public abstract IContactMgr   getContactMgr();
	public abstract IMessageMgr   getMessageMgr();
	public abstract IPhoneMgr     getPhoneMgr();
	public abstract ICallLogMgr   getCallLogMgr();
}
