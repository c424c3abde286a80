/*
 * Builds a JSON "getCscf" request for the SIP realm, sends it with a max-age=0 cache header to the
 * configured CSCF proxy URL, and hands the result to a listener. The fetch result is used directly
 * in the calling method. The listener receives either the server address and TCP port, or null and
 * -1 when there is no response, a non-200 status or a malformed reply.
 */
package com.belrino.tiger.sip;

import com.belrino.tiger.api.HSConfigContainer.HSConfigKey;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.utils.HttpJsonFetcher;
import com.belrino.tiger.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CscfAddressFetcher {

    public interface CscfAddressListener {
        void onCscfAddressReady(String address, int port);
    }

    /**
     * Produces {"method":"getCscf","param":{"realm":SIP_DOMAIN}}; a JSONException is swallowed,
     * returning whatever fields were put before it.
     */
    private String getRequestJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("method", "getCscf");
            JSONObject param = new JSONObject();
            param.put("realm", SipConstant.SIP_DOMAIN);
            json.put("param", param);
        } catch (JSONException e) {
        }
        return json.toString();
    }


    public void startFetchAddress(final CscfAddressListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("request", getRequestJsonString());
        params.put("Cache-Control", "max-age=0");

        JSONObject jObect = HttpJsonFetcher.fetch(EngineTigerImpl.getInstance().getConfig().getString(HSConfigKey.URL_SIP_CSCF_PROXY_SERVER) + '/' + Utils.getRelayServerPath(), params);
        if (jObect == null) {
            listener.onCscfAddressReady(null, -1);
        } else {
            try {
                // A missing statusCode, server, tcpPort or addr field throws JSONException and
                // falls through to the null, -1 callback.
                int status = jObect.getInt("statusCode");
                if (status == 200) {
                    JSONObject info = jObect.getJSONObject("server");
                    int tcpPort = info.getInt("tcpPort");
                    listener.onCscfAddressReady(info.getString("addr"), tcpPort);
                } else {
                    listener.onCscfAddressReady(null, -1);
                }
            } catch (JSONException e) {
                listener.onCscfAddressReady(null, -1);
                e.printStackTrace();
            }
        }
    }

}
