/*
 * Performs a blocking HTTP request and parses the whole response body as one JSON object,
 * returning null on any connection, I/O or parse failure. All overloads funnel into fetch(url,
 * get, headerMap), which can append a URL-encoded data query parameter and add extra request
 * headers. Each response's Date header also updates a static offset between the local clock and
 * the server clock, which getLocalTimeDelta exposes. Being blocking network I/O, it must run off
 * the Android main thread.
 */
package com.belrino.tiger.utils;

import android.text.TextUtils;

import com.tormerio.sync.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpJsonFetcher {

    /**
     * Local time minus server time, in milliseconds. It stays zero until a response carries a
     * usable Date header and is overwritten by each later one. Example: local 1000500 and server
     * 1000000 give 500.
     */
    private static long localTimeDelta = 0;

    public static JSONObject fetch(String url, String get) {
        return fetch(url, get, null);
    }

    /**
     * headerMap is raw, and its keys and values are cast to String, so entries of other types
     * throw ClassCastException, which is not caught.
     */
    public static JSONObject fetch(String url, String get, HashMap headerMap) {
        Logger.logError("fetch(), url = " + url + ", parameter = " + get);

        if (get != null) {
            try {
                // Example: get '{"a":1}' becomes ?data=%7B%22a%22%3A1%7D.
                url = url + "?data=" + URLEncoder.encode(get.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Logger.logError("fetch(), UnsupportedEncodingException happens when encode url");
                return null;
            }
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Logger.logError("fetch(), MalformedURLException happens when open connection");
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("fetch(), IOException happens when open connection");
            return null;
        }
        // Connect and read timeouts of 30 seconds each; a timeout raises an IOException, so the
        // method returns null.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setDoInput(true);
        // Asks the server to close the connection instead of keeping it open for reuse.
        connection.setRequestProperty("Connection", "close");

        if (headerMap != null) {
            Set s = headerMap.entrySet();
            Iterator it = s.iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> header = (Map.Entry<String, String>) it.next();
                String key = header.getKey();
                String value = header.getValue();
                // These are set after the defaults, so a map entry named Connection replaces the
                // close value.
                connection.setRequestProperty(key, value);
            }
        }

        try {
            connection.connect();
            String data;

            String headerDate = connection.getHeaderField("Date");
            // The header is used only when Utils.getUTCTimeFromGMT yields a positive time for it.
            if (!TextUtils.isEmpty(headerDate) && Utils.getUTCTimeFromGMT(headerDate) > 0) {
                localTimeDelta = System.currentTimeMillis() - Utils.getUTCTimeFromGMT(headerDate);
            }

            // 400 error code catch
            BufferedInputStream reader;
            // Status 400 and above read the error stream, so a JSON error body is still returned
            // as a JSONObject rather than null.
            if (connection.getResponseCode() >= 400) {
                reader = new BufferedInputStream(connection.getErrorStream());
            } else {
                reader = new BufferedInputStream(connection.getInputStream());
            }

            byte[] readBuf = new byte[1024];
            ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
            while (true) {
                int size = reader.read(readBuf);
                if (size == -1) {
                    break;
                }

                responseStream.write(readBuf, 0, size);
            }

            // Decodes the bytes with the platform default charset.
            data = responseStream.toString();
            // A body that is not a JSON object, such as an array or empty text, throws
            // JSONException, and null is returned.
            JSONObject jsonObj = new JSONObject(data);
            return jsonObj;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("fetch(), IOException happens");
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logError("fetch(), JSONException happens");
        } finally {
            // Runs on every path once the connection is open, including after the return above.
            connection.disconnect();
        }
        return null;
    }

    public static JSONObject fetch(String url, HashMap headerMap) {
        return fetch(url, null, headerMap);
    }

    public static JSONObject fetch(String url, JSONObject get) {
        // get must be non-null; its text is sent as the data parameter.
        return fetch(url, get.toString(), null);
    }

    public static long getLocalTimeDelta() {
        return localTimeDelta;
    }
}
