/*
 * Sends a purchase receipt to a credit server and reports the uid and balance it returns through a
 * listener. startBuyCreditsConnection builds a JSON payload from the package name, uid,
 * URL-encoded receipt and signature, plus any extra fields from a request processer.
 * openConnection URL-encodes that payload into a data query parameter, and the connection is added
 * to a shared static pool. The callbacks clear the static connection field, then parse either the
 * server response or a "code|message" error string; cancel empties the pool.
 */
package com.tormerio.iap.util;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.iap.api.IIapVender;
import com.tormerio.iap.connection.ConnectionBase;
import com.tormerio.iap.connection.IapConnection;
import com.tormerio.iap.connection.IapConnectionListener;
import com.tormerio.iap.connection.IapConnectionPool;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditClient {
    /**
     * Holds the most recently built connection; both listener callbacks set it back to null when a
     * request ends.
     */
    static ConnectionBase connection = null;
    private static IapConnectionPool connectionPool = new IapConnectionPool(1);

    /**
     * Returns null if encoding the receipt or building the JSON fails; otherwise it returns the
     * connection from openConnection.
     */
    private static IapConnection buildConnection(final String packageName, String urlServer, final String uid, final String receipt, final String sig, Handler httpClientHandler, final IapConnectionListener connectionListener, final IIapVender.IRequestProcesser requestProcesser) {
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject();
            jsonData.putOpt("platform", "Android");

            L.l("packageNameForNorthwind:" + packageName);
            jsonData.putOpt("bundleId", packageName);
            jsonData.putOpt("uid", uid);
            // The receipt is URL-encoded here and the whole payload is encoded again in
            // openConnection, so the receipt appears encoded twice in the query string.
            String encodedReceipt = null;
            try {
                encodedReceipt = URLEncoder.encode(receipt, "UTF-8");
            } catch (Exception e) {
                return null;
            }
            jsonData.putOpt("receipt-data", encodedReceipt);
            jsonData.putOpt("signature", sig);

            // Extra fields from beforeRequest are merged after the fixed ones, so a key such as
            // uid returned by the processer replaces the value set above.
            if (requestProcesser != null) {
                JSONObject jsonObjectOther = requestProcesser.beforeRequest();

                Iterator<String> itrKeys = jsonObjectOther.keys();
                while (itrKeys.hasNext()) {
                    String key = itrKeys.next();
                    jsonData.putOpt(key, jsonObjectOther.opt(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return openConnection(urlServer, jsonData, httpClientHandler, null, connectionListener);
    }

    /**
     * buildConnection always passes null for identify.
     */
    private static IapConnection openConnection(String serverUrl, JSONObject jsonData, Handler httpCilentHandler, Object identify, IapConnectionListener connectionListener) {
        L.l("connection to Northwind,json:" + jsonData);
        String urlAddress = null;
        try {
            // The payload JSON becomes one data query parameter; for example, {"uid":"7"} turns
            // into ?data=%7B%22uid%22%3A%227%22%7D.
            urlAddress = serverUrl + "?data=" + URLEncoder.encode(jsonData.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return new IapConnection(urlAddress, httpCilentHandler, identify, connectionListener);
    }

    public static void cancel() {
        if (null != connectionPool) {
            connectionPool.cleanPool();
        }
    }

    public static void startBuyCreditsConnection(final String packageName, final String urlServer, final String uid, final String receipt, final String signature, final BuyCreditsConnectionListener buyCreditsConnectionListener, final IIapVender.IRequestProcesser requestProcesser) {
        L.l("packageNameForNorthwind:" + packageName);
        connection = buildConnection(packageName,
                urlServer,
                uid,
                receipt,
                signature,
                new Handler(Looper.getMainLooper()),
                new IapConnectionListener() {
                    @Override
                    public void onConnectionFailed(int errorCode, String errorString, Object identify) {
                        connection = null;
                        int errorCodeNew = 0;
                        String errorMsg = "";

                        L.l("errorString:" + errorString);

                        // Errors may come as "code|message". A parsable nonzero code replaces
                        // errorCode, so "402|No funds" gives 402 and "No funds", while "abc|x"
                        // keeps the original code with message "x". With no second part, as in
                        // "x|", the whole text is used with its pipes removed.
                        String[] errorInfo = errorString.split("\\|");
                        if (errorInfo.length > 1) {
                            try {
                                L.l("errorInfo[0]:" + errorInfo[0] + " errorInfo[1]:" + errorInfo[1]);
                                errorCodeNew = Integer.parseInt(errorInfo[0]);
                            } catch (Exception e) {
                            }
                            if (0 != errorCodeNew) {
                                errorCode = errorCodeNew;
                            }
                            errorMsg = errorInfo[1];
                        } else {
                            errorMsg = errorString.replace("|", "");
                        }

                        L.l("BuyCreditsConnection failed " + " errorCode:" + errorCode + " errorMsg:" + errorMsg + " identify:" + identify);
                        buyCreditsConnectionListener.buyCreditsFailed(errorCode, errorMsg);
                    }

                    @Override
                    public void onConnectionSuccess(Object responseJson, Object identify) {
                        connection = null;
                        // Expects the response to be a JSONObject with a result object, since
                        // statusCode is read from it without a null check.
                        JSONObject jsonObject = (JSONObject) responseJson;
                        JSONObject jsonObjectResponse = jsonObject.optJSONObject("result");
                        L.l("jsonResponse:" + jsonObject);
                        int statusCode = jsonObjectResponse.optInt("statusCode");

                        // Only a statusCode of 200 reads the balance object and runs afterRequest;
                        // any other status is still reported through buyCreditsSucc, with an empty
                        // uid and balance, so callers must check statusCode.
                        if (statusCode == 200) {
                            JSONObject jsonObjectBalance = jsonObject.optJSONObject("balance");
                            String uid = jsonObjectBalance.optString("uid");
                            String balance = jsonObjectBalance.optString("value");
                            if (null != requestProcesser) {
                                // afterRequest receives the response object stored under the
                                // processer's own key, or null when that key is absent or does not
                                // hold an object.
                                JSONObject jsonObjectOther = jsonObject.optJSONObject(requestProcesser.getRequestKey());
                                L.l("requestProcesser.afterRequest:" + jsonObjectOther);
                                requestProcesser.afterRequest(jsonObjectOther);
                            }

                            buyCreditsConnectionListener.buyCreditsSucc(uid, balance, statusCode);
                        } else {
                            buyCreditsConnectionListener.buyCreditsSucc("", "", statusCode);
                        }
                    }
                },
                requestProcesser);

        // The connection is queued on the shared pool, which cancel clears.
        connectionPool.addConnection(connection);
    }

    /**
     * Receives the outcome of startBuyCreditsConnection; buyCreditsSucc is called for non-200
     * statuses too.
     */
    public interface BuyCreditsConnectionListener{
        /**
         * Buy credits successful
         * @param statusCode
         */
        public void buyCreditsSucc(String uid, String balance, int statusCode);
        /**
         * Buy credits failed
         * @param errorCode
         * @param errorString
         */
        public void buyCreditsFailed(int errorCode, String errorString);
    }
}
