/* Stand-in: the doubango SIP/media engine (a native, customised copy that can't be had); only the members the code
 * calls. It opens no socket and makes up no media: registration is checked against the subscribers the home network
 * holds (NgnSipService.addSubscriber: the account service's replacement adds each account it signs in), and what
 * a remote party does is set off by a test's own call. */
package org.doubango.ngn;

import android.content.Context;

import org.doubango.ngn.services.INgnMediaService;
import org.doubango.ngn.services.INgnNetworkService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.impl.NgnMediaService;
import org.doubango.ngn.services.impl.NgnNetworkService;
import org.doubango.ngn.services.impl.NgnSipService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NgnEngine {
    private static NgnEngine instance;

    /** The engine's own thread: every event reaches the listeners from it, as from the native stack. */
    private final ExecutorService engineThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ngn engine");
        t.setDaemon(true);
        return t;
    });
    private final NgnNetworkService networkService = new NgnNetworkService();
    private final NgnSipService sipService = new NgnSipService(engineThread);
    private final NgnMediaService mediaService = new NgnMediaService(engineThread);
    private boolean started;

    public static synchronized NgnEngine getInstance() {
        if (instance == null) {
            instance = new NgnEngine();
        }
        return instance;
    }

    public static NgnEngine getInstance(Context context) {
        return getInstance();
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean start() {
        started = true;
        return true;
    }

    public INgnSipService getSipService() {
        return sipService;
    }

    public INgnMediaService getMediaService() {
        return mediaService;
    }

    public INgnNetworkService getNetworkService() {
        return networkService;
    }
}
