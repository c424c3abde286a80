/*
 * Fetches the TURN relay server for a SipCall on a new background thread and delivers the outcome
 * through a Handler to the thread that created the fetcher. The JSON "getTurn" request is posted
 * to the configured relay proxy URL. Each outcome ends in one posted onRelayAddressReady call on
 * the call object: no response, a non-200 status, a parse failure or success.
 */
package com.belrino.tiger.sip;

import android.os.Handler;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSConfigContainer.HSConfigKey;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.utils.HttpJsonFetcher;
import com.belrino.tiger.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RelayAddressFetcher {

    SipCall sipCall;
    /**
     * Bound to the Looper of the thread running the constructor, so that thread must have one;
     * every callback to sipCall runs there.
     */
    Handler httpHandler;

    public RelayAddressFetcher(SipCall call) {
        this.sipCall = call;
        httpHandler = new Handler();
    }

    final String getRequestJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("method", "getTurn");
            JSONObject param = new JSONObject();
            param.put("realm", SipConstant.SIP_DOMAIN);
            json.put("param", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public void startFetchAddress() {
        // The HTTP fetch runs off the caller's thread; each startFetchAddress call starts a new
        // thread and sends a new request.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("request", getRequestJsonString());
                params.put("Cache-Control", "max-age=0");

                final JSONObject jObect = HttpJsonFetcher.fetch(EngineTigerImpl.getInstance().getConfig().getString(HSConfigKey.URL_SIP_RELAY_PROXY_SERVER) + '/' + Utils.getRelayServerPath(), params);
                Logger.debug("json result = " + jObect);
                if (jObect == null) {
                    // Failure is signalled as (false, null, -1, -1, -1) and posted, so sipCall
                    // only sees results on the handler's thread.
                    httpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sipCall.onRelayAddressReady(false, null, -1, -1, -1);
                        }
                    });
                } else {
                    try {
                        int status = jObect.getInt("statusCode");
                        Logger.debug("status code = " + status);
                        if (status == 200) {
                            JSONObject info = jObect.getJSONObject("server");
                            // Values are copied into final locals so the posted Runnable can
                            // capture them.
                            final String ip = info.getString("addr");
                            final int tcpPort = info.getInt("tcpPort");
                            // tcpPort and udpPort are required and throw if absent; tlsPort uses
                            // optInt, so a reply without it yields 0 rather than an error.
                            final int udpPort = info.getInt("udpPort");
                            final int tlsPort = info.optInt("tlsPort");
                            httpHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sipCall.onRelayAddressReady(true, ip, tcpPort, udpPort, tlsPort);
                                }
                            });
                        } else {
                            httpHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sipCall.onRelayAddressReady(false, null, -1, -1, -1);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        httpHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sipCall.onRelayAddressReady(false, null, -1, -1, -1);
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

}
