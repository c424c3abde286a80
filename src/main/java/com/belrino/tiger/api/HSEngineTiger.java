package com.belrino.tiger.api;

import android.content.Context;

import com.belrino.tiger.phone.EngineTigerImpl;
import com.tormerio.app.analytics.AnalyticsTracker;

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

    /**
     * The config and stat managers BelrinoApplication calls are the engine itself: it holds the
     * config its parts read, and reports the app's sessions to analytics as its FlurryRecorder does.
     */
    public HSEngineTiger getEngineConfigMgr() { return this; }
    public HSEngineTiger getStatMgr() { return this; }
    public HSConfigContainer getConfigContainer() { return getConfig(); }
    public abstract void setConfig(HSConfigContainer config);
    public void reportOnline() { AnalyticsTracker.logEvent("Online"); }
    public void reportOffline() { AnalyticsTracker.logEvent("Offline"); }

	public abstract IProvMgr      getProvMgr();
	public abstract IContactMgr   getContactMgr();
	public abstract IMessageMgr   getMessageMgr();
	public abstract IPhoneMgr     getPhoneMgr();
	public abstract ICallLogMgr   getCallLogMgr();
}
