/*
 * Runs a sticky Android service that keeps a WebSocket connection open to a push server and can
 * pass the device's push token to a receiver in a client app. Each start command builds any
 * missing parts (timer, connection, connectivity receiver, token, callback), registers for
 * connectivity changes once, forwards the token if asked, and connects when the connection says it
 * should. Later reconnects go through reconnect, which schedules tryConnect on the timer only
 * while the active network is connected. Destroy and task removal both call release, and the next
 * start command then builds everything again.
 */
package com.tormerio.APlus;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.tormerio.m.AppContextHolder;
import com.tormerio.m.DebugLog;
import com.tormerio.m.PushTokenProvider;
import com.tormerio.o.ConnectionState;
import com.tormerio.o.WebSocketConnection;
import com.tormerio.o.WebSocketConnectionImpl;

import java.util.TimerTask;

public class APlusService extends Service
{
    /**
     * Package-private, so reconnect and resetTimer use it directly; release sets it to null.
     */
    ConnectionTimer   timer;
    WebSocketConnection connection;
    
    private String pushToken;

    private ConnectivityReceiver  connectivityReceiver;

    private ConnectionCallback connectionCallback;
    
    /**
     * Keeps registration to one per release cycle, because onStartCommand can run many times;
     * release clears it.
     */
    private boolean receiverRegistered;
    private final String logTag = "ihsAPlus";

    @Override
    public IBinder onBind(Intent intent){
        // Binding is refused, so the service only runs through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "service oncreate entrance.....");
        
        receiverRegistered = false;
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "Service destroy entrance.....");
        super.onDestroy();
        // Runs after the base teardown; because release nulls every field it clears, a second
        // release after onTaskRemoved skips those steps.
        release();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "Service start command entrance.....");
        
        // Must come first: the receiver registration, the token forwarding and the shouldConnect
        // check all use objects built here.
        initComponents();
        registerConnectivityReceiver();
        
        sendTokenToReceiver(intent);

        if ( connection.shouldConnect() ) {
            // A true mark lets tryConnect call connect even while the connection reports a connect
            // in progress.
            tryConnect(true);
        }
        
        // The system recreates the service after it is killed and passes a null intent, which
        // sendTokenToReceiver accepts.
        return Service.START_STICKY;
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Log.d(logTag, "Service task removed entrance.....");
        super.onTaskRemoved(rootIntent);
        release();
    }
    
    private NetworkInfo.State getNetworkState(Context context){
        // With no active network the state stays UNKNOWN, so reconnect treats it as not connected.
        NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;

        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();

        if (null != activeNetwork) {
            networkState = activeNetwork.getState();
        }
        
        return networkState;
    }
    
    private void sendTokenToReceiver(Intent intent) {
        if(intent != null){
            // Only intents with "update" set to true are forwarded; the same intent is reused,
            // aimed at APPPushReceiver inside the named package, and started as a service. For
            // bundleID "pkg" and token "tok" the token extra is "pkg_a_tok".
            boolean update = intent.getBooleanExtra("update", false);
            
            if(update){
                String bundleID = intent.getStringExtra("bundleID");
                intent.addCategory(bundleID);
                intent.putExtra("token", bundleID + "_a_" + pushToken);
                intent.setAction("com.tormerio.APlus.Token.Received.ACTION");
                intent.setClassName(bundleID, "com.tormerio.apps.framework.sub.APPPushReceiver");
                DebugLog.debug(logTag, "send new token to receiver service");
                
                startService(intent);
            }
        }
    }
    
    /**
     * Each part is created only while its field is null, so repeated start commands reuse what
     * exists; the shared static context is filled only if no one set it before.
     */
    private void initComponents() {

        if (AppContextHolder.context == null) {
            AppContextHolder.context = getApplicationContext();
        }
        
        if ( timer == null ) {
            timer = new ConnectionTimer();
        }

        if ( null == connection ) {
            connection = new WebSocketConnectionImpl();
        }
        
        if ( null == connectivityReceiver ) {
            connectivityReceiver = new ConnectivityReceiver(this);
        }
        
        if ( null == pushToken ) {
            PushTokenProvider provider = new PushTokenProvider();
            // The token is fetched once and reused for both the connect URL and the forwarded
            // token extra.
            pushToken = provider.getToken(getApplicationContext());
        }
        
        if ( null == connectionCallback ) {
            connectionCallback = new ConnectionCallback(this);
        }
    }
    
    /**
     * Synchronized so timer tasks and start commands cannot run a connect at the same time. The
     * callback is reset first. Connect is called only from the DISCONNECTED or UNKNOWN state, and
     * with mark false it is skipped while a connect is in progress. Exceptions are printed and
     * swallowed.
     */
    final synchronized void tryConnect(boolean mark) {
        try {
            connectionCallback.reset();
            if ( ConnectionState.DISCONNECTED == connection.getState() || ConnectionState.UNKNOWN == connection.getState() ) {
                if ( mark || !connection.isConnecting() ) {
                        connection.connect(buildConnectUrl(), connectionCallback );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void registerConnectivityReceiver() {
        if ( !this.receiverRegistered ) {
            try {
                // The flag is set before the call, so a registration that throws is not attempted
                // again until release.
                this.receiverRegistered = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                registerReceiver(this.connectivityReceiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
    }
    
    /**
     * The connectivity receiver is stopped and unregistered first, then the connection is closed
     * and the timer cancelled. Each field is nulled so initComponents rebuilds it later.
     */
    private void release() {
        if ( null != connectivityReceiver ) {
            connectivityReceiver.stop();
            unregisterReceiver(connectivityReceiver);
            
            connectivityReceiver = null;
            receiverRegistered = false;
        }
        if ( null != connection ) {
            connection.close();

            connection = null;
        }
        if ( null != timer ) {
            timer.cancel();
            timer = null;
        }
        
        connectionCallback = null;
    }
    
    private String buildConnectUrl() {

        // The base URL depends on whether debug logging is on. The path then gets the package
        // name, "_a_", the token and a slash, for example "pkg_a_tok/".
        String connectUrl = "http://debug-server.example:9000/director/websocket/connect/";
        boolean debug = DebugLog.isDebugEnabled();
        if(!debug) {
            connectUrl = "http://push-server.example:80/director/websocket/connect/";
        }
        
        StringBuffer haoLLIntUrl = new StringBuffer();
        haoLLIntUrl.append(connectUrl);
        haoLLIntUrl.append(getPackageName() + "_a_" + pushToken);
        haoLLIntUrl.append("/");

        Log.d(logTag, haoLLIntUrl.toString());

        return haoLLIntUrl.toString();
    }
    
    public void resetTimer() {
        timer.reset();
    }
    
    /**
     * Does nothing while the active network is not CONNECTED or after release has nulled the
     * timer; otherwise the timer runs tryConnect with the given mark.
     */
    void reconnect(final boolean mark) {
        if( NetworkInfo.State.CONNECTED == getNetworkState(getApplicationContext()) ) {
            DebugLog.debug(logTag, "reconnect now, mark is " + mark);
            if ( timer != null ) {
                timer.scheduleTask( new TimerTask() {
                    @Override
                    public void run() {
                        tryConnect(mark);
                    }
                });
            }		                
        }
    }
}
