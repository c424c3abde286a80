/*
 * Stand-in: the Ralbetia ad SDK's HTTP request, which can't be had here (its server is outside); every request
 * fails at once.
 */
package com.ralbetia;

import org.json.JSONObject;

import java.util.List;

class ApiRequest {
    interface Listener {
        void onSuccess(JSONObject jsonObject);

        void onError(int code);
    }

    ApiRequest(String tag) {
    }

    static String buildUrl(String url, List params) {
        return url;
    }

    void send(String url, List params, Listener listener) {
        listener.onError(0);
    }
}
