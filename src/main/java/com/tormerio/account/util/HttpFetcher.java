/*
 * Performs an HTTP GET and parses the whole response body as one JSON object. A non-null
 * parameters object is URL-encoded into a single "data" query parameter, optional headers are set
 * on the connection, and the body is read fully into memory before parsing. Every failure is
 * logged and turns into a null result, so callers only check for null.
 */
package com.tormerio.account.util;

import com.tormerio.sync.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpFetcher {

    /**
     * In milliseconds; applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 30000;

    public static JSONObject fetchJson(String url, JSONObject parameters) {
        // Same as the header variant, with no extra headers.
        return fetchJsonWithHeaders(url,parameters,null);
    }
    public static JSONObject fetchJsonWithHeaders(String url, JSONObject parameters, HashMap headersMap) {
        JSONObject jsonObj = null;
        Logger.debug("fetch(), url = " + url + ", parameter = " + parameters);

        if (parameters != null) {
            try {
                // The JSON text becomes one query value, e.g. {"a":1} appends
                // ?data=%7B%22a%22%3A1%7D to the url.
                url += "?data=" + URLEncoder.encode(parameters.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Logger.debug("fetch(), UnsupportedEncodingException happens when encode url");
                return null;
            }
        }

        HttpURLConnection urlConnection;
        try {
            URL urlObj = new URL(url);
            urlConnection = (HttpURLConnection) urlObj.openConnection();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Logger.debug("fetch(), MalformedURLException happens when open connection");
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug("fetch(), IOException happens when open connection");
            return null;
        }

        urlConnection.setConnectTimeout(TIMEOUT);
        urlConnection.setReadTimeout(TIMEOUT);
        urlConnection.setDoInput(true);
        if (null!=headersMap) {
            // Keys and values are read as Strings; other entry types throw ClassCastException
            // here, which is not caught.
            Set<Map.Entry<String, String>> set = headersMap.entrySet();
            for (Map.Entry<String, String> ent : set) {
                urlConnection.setRequestProperty(ent.getKey(), ent.getValue());
            }
        }

        try {
            urlConnection.connect();
            InputStream in = null;
            // Status 400 and above is read from the error stream, so a JSON error body still comes
            // back as a parsed object; the result alone does not tell it from a success.
            if (urlConnection.getResponseCode() >= 400) {
                in = new BufferedInputStream(urlConnection.getErrorStream());
            } else {
                in = new BufferedInputStream(urlConnection.getInputStream());
            }
            int len = -1;
            byte[] buf = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
            while (true) {
                len = in.read(buf);
                if (len == -1) {
                    break;
                }
                out.write(buf, 0, len);
            }
            // toString decodes with the platform default charset. A body that is not a JSON
            // object, including an empty one, throws JSONException and yields null.
            jsonObj = new JSONObject(out.toString());

        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug("fetch(), IOException happens");
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.debug("fetch(), JSONException happens");
        } finally {
            // Runs on success and after every caught failure, releasing the connection.
            urlConnection.disconnect();
        }

        return jsonObj;
    }
}
