/*
 * Pulls messages from a server page by page for one account and namespace, handing each batch to a
 * SyncListener. start() checks the account fields and then POSTs parameters from buildSyncParams()
 * to the fetch URL. sendRequest() reads the reply's code and items. If the listener accepts a
 * batch, the progress is saved in the default SharedPreferences and another fetch or acknowledge
 * request follows. Cursor, ack info and the initial flag are kept under keys built from mid and
 * namespace, so each pair resumes on its own.
 */
package com.tormerio.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tormerio.commons.connection.request.SignedRequest;
import com.github.kevinsawicki.http.HttpRequest.HttpRequestException;
import com.tormerio.commons.connection.http.HttpMethod;

public class MessageSynchronizer {
    private Context context;
    private int appId;
    private String mid;
    private String sessionId;
    private String namespace;
    private SyncListener listener;
    private String ackUrl;
    private String getUrl;

    /**
     * The constructor takes getUrl before ackUrl, the reverse of the field assignments below.
     */
    public MessageSynchronizer(Context context, int appId, String mid, String sessionId, String namespace,
            SyncListener listener, String getUrl,String ackUrl) {
        this.context = context;
        this.appId = appId;
        this.mid = mid;
        this.sessionId = sessionId;
        this.namespace = namespace;
        this.listener = listener;
        this.ackUrl = ackUrl;
        this.getUrl = getUrl;
    }

    private void saveCursor(String cursor) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Same key as getCursor(), so a later buildSyncParams() sends this cursor back.
        String cursorId = "HSSynchronizer_cursor:" + this.mid + ":" + this.namespace;
        preferences.edit().putString(cursorId, cursor).commit();
    }

    /**
     * Picks the URL by type, then makes up to three signed POST attempts. The first reply with
     * meta code 200 or 400 ends the method; 200 may start a nested call for the next page or the
     * ack. If no attempt ends the method, onSyncFailed gets the last code seen.
     */
    private void sendRequest(JSONObject syncParam, SyncRequestType type) {
        Logger.debug("sendgetFriendsPost()");

        String targetUrl = "";
        try {
            switch (type) {
                case SYNC_REQUEST_GET: {
                    targetUrl = this.getUrl;
                    break;
                }
                case SYNC_REQUEST_ACK: {
                    targetUrl = this.ackUrl;
                    break;
                }
            }
            Logger.debug("url for fetching friends relation: " + targetUrl);
            // Builds a URI only to check the syntax: a malformed URL goes to the catch below and
            // reports 1002 without any attempt.
            URI friendUri = new URI(targetUrl);

            int code = 200;
            SignedRequest syncRequest = new SignedRequest(friendUri.toString(), HttpMethod.POST, syncParam);
            // Any meta code other than 200 or 400 falls out of the switch and retries, like failed
            // POSTs and parse or HTTP exceptions.
            for (int requestTry = 0; requestTry < 3; requestTry++) {
                try {
                    if (syncRequest.execute()) {
                        JSONObject responseObj = new JSONObject(syncRequest.getBody());
                        JSONObject ret = responseObj.getJSONObject("data");
                        JSONObject meta = responseObj.getJSONObject("meta");

                        JSONArray jsonItemArray = ret.getJSONArray("items");
                        code = meta.getInt("code");

                        switch (code) {
                            case 200:
                                // A false return stops the sync here: nothing is saved, and
                                // neither onSyncFinished nor onSyncFailed is called.
                                boolean synchronizingFlag = this.listener.onNewMessageReceived(this, jsonItemArray);
                                if (synchronizingFlag) {
                                    if (!isInitial()) {
                                        // After the first accepted batch the stored flag becomes
                                        // true, and from then on buildSyncParams() sends initial 0
                                        // instead of 1.
                                        this.saveInitialFlag(true);
                                    }

                                    if (ret.has("cursor")) {
                                        String responseCursor = ret.getString("cursor");
                                        // The cursor is saved before the follow-up request,
                                        // because buildSyncParams() reads it back from
                                        // preferences.
                                        saveCursor(responseCursor);

                                        if (ret.has("ack_info")) {
                                            String responseAckInfo = ret.getString("ack_info");
                                            saveAckInfo(responseAckInfo);
                                        }

                                        // Recurses for the next page, one nested call per page.
                                        // The nested call makes its own listener callbacks, and
                                        // this frame then returns.
                                        sendRequest(buildSyncParams(),SyncRequestType.SYNC_REQUEST_GET);
                                    } else if (ret.has("ack_info")) {
                                        String responseAckInfo = ret.getString("ack_info");
                                        saveAckInfo(responseAckInfo);
                                        // With ack info but no cursor, the server is acknowledged;
                                        // its reply goes through this same switch.
                                        sendRequest(buildSyncParams(),SyncRequestType.SYNC_REQUEST_ACK);
                                    } else {
                                        // Neither cursor nor ack info means no more pages, so the
                                        // sync is reported as finished.
                                        this.listener.onSyncFinished(this, code);
                                    }
                                }
                                return;
                            case 400:
                                this.listener.onSyncFailed(this, code);
                                return;
                        }
                    } else {
                        Logger.info(this.namespace,
                                "Post Failed" + syncRequest.getClient().code());
                        // A POST that executes without success is recorded as 1001 and retried;
                        // after the third such attempt this code is reported.
                        code = 1001;//RequestFail
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (HttpRequestException e1) {
                    e1.printStackTrace();
                }
            }
            this.listener.onSyncFailed(this, code);
            Logger.info("sendgetFriendsPost() end.");
        } catch (URISyntaxException e2) {
            Logger.debug("URL is not valid, will not send post");
            this.listener.onSyncFailed(this, 1002);//URL fail
        }
    }

    private void saveInitialFlag(boolean isInitial) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        String cursorId = "HSSynchronizer_initial:" + this.mid + ":" + this.namespace;
        preferences.edit().putBoolean(cursorId, isInitial).commit();
    }

    private JSONObject buildSyncParams() {
        JSONObject syncParam = new JSONObject();

        try {
            syncParam.put("app_id", this.appId);
            syncParam.put("mid", this.mid);
            syncParam.put("sesn_id", this.sessionId);
            String cursor = getCursor();
            // "cursor_default" is the fallback from getCursor(), meaning no cursor has been
            // stored, so the key is left out.
            if (!cursor.equals("cursor_default")) {
                syncParam.put("cursor", cursor);
            }
            String ack_info = getAckInfo();
            if (!ack_info.equals("ack_info_default")) {
                syncParam.put("ack_info", ack_info);
            }
            // Example: on a fresh install isInitial() is false, so 1 is sent; once a batch has
            // been accepted, 0 is sent.
            syncParam.put("initial",isInitial()? 0:1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return syncParam;
    }

    private void saveAckInfo(String ack_info) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        String cursorId = "HSSynchronizer_ack_info:" + this.mid + ":" + this.namespace;

        preferences.edit().putString(cursorId, ack_info).commit();
    }

    private String getCursor() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        String cursorId = "HSSynchronizer_cursor:" + this.mid + ":" + this.namespace;
        return preferences.getString(cursorId, "cursor_default");
    }

    private boolean isInitial() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        String cursorId = "HSSynchronizer_initial:" + this.mid + ":" + this.namespace;
        return preferences.getBoolean(cursorId, false);
    }

    private String getAckInfo() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        String cursorId = "HSSynchronizer_ack_info:" + this.mid + ":" + this.namespace;
        return preferences.getString(cursorId, "ack_info_default");
    }

    public void start() {
        // appId 0 or a null mid or session id counts as no account and is reported as 400 with no
        // request.
        if (this.appId == 0 || this.mid == null || this.sessionId == null) {
            Logger.debug("account info is empty, do nothing");
            this.listener.onSyncFailed(this, 400);
        } else if (!TextUtils.isEmpty(this.getUrl) && !TextUtils.isEmpty(this.ackUrl)) {
            sendRequest(buildSyncParams(),SyncRequestType.SYNC_REQUEST_GET);
        } else {
            // Empty URLs end the call here without any listener callback.
            Logger.debug("URL is empty, do nothing");
        }
    }
}
