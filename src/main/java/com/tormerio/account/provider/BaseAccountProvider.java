/*
 * Common base for account providers: it holds per-account session fields, an optional login view,
 * and an event hub that carries authentication results to a single listener. setContainer resets
 * state, asks the subclass for a view through createSession and registers itself as that view's
 * listener. notifyAuthResult logs the outcome through AccountLogReporter and posts an
 * AccountUpdate to the main thread, where the hub delivers it to the receiver installed by
 * setListener. getHandler supplies a background handler on demand for subclass work.
 */
package com.tormerio.account.provider;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.ArrayMap;
import android.view.ViewGroup;

import com.tormerio.account.model.AccountListener;
import com.tormerio.account.model.AccountProvider;
import com.tormerio.account.model.AccountUpdate;
import com.tormerio.account.model.AuthEvent;
import com.tormerio.auth.ui.AbstractProviderView;
import com.tormerio.auth.ui.ViewListener;
import com.tormerio.account.util.AccountLogReporter;
import com.tormerio.commons.notification.EventHub;
import com.tormerio.commons.notification.EventReceiver;
import com.tormerio.sync.EventData;

import org.json.JSONObject;

public abstract class BaseAccountProvider implements AccountProvider, ViewListener {

    protected Context context;
    protected JSONObject accountJson;
    protected String sessionId;
    protected String pushSetting;
    protected String userName;
    protected String accountName;
    /**
     * Null unless a subclass's createSession returns a view; cancel and setContainer both check
     * for that.
     */
    protected AbstractProviderView session;

    EventHub eventBus;
    /**
     * Maps the current listener to its receiver; setListener clears it first, so it holds at most
     * one entry.
     */
    private ArrayMap listeners;

    private Handler handler;

    public static String ACCOUNT_UPDATE_EVENT = "hs.tpaccount.ACCOUNT_UPDATE";
    public static String ACCOUNT_EVENT_KEY = "TPACCOUNT_EVENT";

    public BaseAccountProvider(Context context) {
        this.context =  context;
        eventBus = new EventHub();
        listeners = new ArrayMap();
    }

    @Override
    public void cancel() {
        if (session != null) {
            session.onDetach();
            session.removeListener(this);
        }
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void setContainer(ViewGroup container) {
        // Reset runs cancel first, so a previous view is detached and unhooked before the new one
        // replaces it.
        reset();

        session = createSession(container);
        if (session != null) {
            session.addListener(this);
            session.setContainer(container);
            session.onDetach();
        }
    }

    /**
     * Logging runs on the calling thread, and only AUTH_SUCCEEDED and AUTH_FAILED are logged;
     * other events are posted without a log entry. Delivery is posted to the main looper, so
     * listeners always run on the UI thread.
     */
    public void notifyAuthResult(final AuthEvent event, final String token) {
        if (event == AuthEvent.AUTH_SUCCEEDED) {
            AccountLogReporter.logAuthSucceeded(getType());
        } else if (event == AuthEvent.AUTH_FAILED) {
            AccountLogReporter.logAuthFailed(getType());
        }
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AccountUpdate update = new AccountUpdate(event, BaseAccountProvider.this, token);
                EventData data = new EventData();
                data.put(ACCOUNT_EVENT_KEY, update);
                // The hub is read from the field when the runnable runs, so the update reaches
                // whichever listener was set by then.
                eventBus.postEvent(ACCOUNT_UPDATE_EVENT, data);
            }
        });
    }

    @Override
    public synchronized void setListener(final AccountListener listener) {
        EventReceiver receiver =new EventReceiver() {
            @Override
            public void onReceive(String event, EventData data) {
                listener.onTPAccountUpdated((AccountUpdate) data.get(ACCOUNT_EVENT_KEY));
            }
        };
        // A fresh hub drops every earlier receiver, so only the latest listener gets updates.
        eventBus = new EventHub();
        listeners.clear();
        eventBus.addObserver(ACCOUNT_UPDATE_EVENT, receiver);
        listeners.put(listener, receiver);
    }

    /**
     * The default yields no view, and setContainer then leaves session null; subclasses with a
     * login UI override this.
     */
    protected AbstractProviderView createSession(ViewGroup container) {
        return null;
    }

    @Override
    public void reset() {
        cancel();
        pushSetting = null;
        sessionId = null;
        pushSetting = null;
        userName = null;
        accountName = null;
    }

    @Override
    public JSONObject toJson() {
        return accountJson;
    }

    /**
     * Returns the handler given to setHandler if there is one. Otherwise it starts a thread named
     * after the concrete class, e.g. "TwitterAccountProvider - executor", once and reuses its
     * looper.
     */
    public Handler getHandler() {
        if (handler == null) {
            HandlerThread executor = new HandlerThread(getClass().getSimpleName() + " - executor");
            executor.start();
            handler = new Handler(executor.getLooper());
        }
        return handler;
    }
}
