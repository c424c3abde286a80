/*
 * Builds and sends one HTTP request with the kevinsawicki HttpRequest library, from a URL, a
 * method and a parameter map. Callers first set optional timeouts, multipart parts and redirect
 * handling. Then they call execute, which creates the client, applies those settings and reports
 * whether the status was OK. getBody and attachFile read the response from the client that execute
 * stored, so they need execute to have run first.
 */
package com.tormerio.commons.connection.request;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.github.kevinsawicki.http.HttpRequest;
import com.github.kevinsawicki.http.HttpRequest.HttpRequestException;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.sync.Logger;

public class BaseRequest
{
    private String url;
    private HttpMethod method;
    /**
     * Raw map whose keys and values are cast to String when they are sent as multipart fields, so
     * those entries must be Strings on that path.
     */
    private HashMap params;
    private HttpRequest client;
    /**
     * In milliseconds: 10 s to connect and 30 s to read, unless the setters change them before
     * execute.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 30000;
    private List<Part> parts;
    /**
     * Boxed so that null leaves the library default alone; only a value set through the setter is
     * passed to the client.
     */
    private Boolean followRedirects;

    public HttpRequest getClient() {
        return client;
    }

    public BaseRequest(String url, HttpMethod method, HashMap params) {

        this.url = url;
        this.method = method;
        this.params = params;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Passes the file to receive, which writes the response body into it; before execute has made
     * a client this does nothing.
     */
    public void attachFile(File file) throws HttpRequestException {
        if (client != null) {
            client.receive(file);
        }
    }

    public void setParts(List<Part> parts) {
        this.parts = parts;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    public HashMap getParams() {
        return params;
    }

    /**
     * Only GET, POST and DELETE have a case, and each builds a new client on every call.
     */
    public boolean execute() throws HttpRequestException {


        Logger.verbose("Parameters", String.valueOf(params));

        switch (this.getMethod()) {
            case GET:
                // GET and DELETE append params to the URL as an encoded query string instead of
                // sending a body.
                client = HttpRequest.get(url, params, true).connectTimeout(connectTimeout).readTimeout(readTimeout);
                break;
            case POST:
                client = HttpRequest.post(url);
                // With parts the body is multipart: every param becomes a text part first, then
                // each Part follows with its name, file name, content type and stream.
                if (parts != null) {
                    if (params != null) {
                        Iterator itr = params.keySet().iterator();
                        while (itr.hasNext()) {
                            String key = (String) itr.next();
                            String value = (String) params.get(key);
                            // A multipart body takes each field as a part of its own: form() here
                            // would start a url-encoded body the parts can't follow.
                            client.part(key, value);
                        }
                    }
                    Iterator itr = parts.iterator();
                    while (itr.hasNext()) {
                        Part item = (Part) itr.next();
                        client.part(item.getName(), item.getFileName(), item.getContentType(), item.getStream());
                    }
                } else {
                    // Without parts, params go out as a url-encoded form; with no params, the bare
                    // POST built above is sent with no body.
                    if (params != null) {
                        client = HttpRequest.post(url).form(params);
                    }
                }
                client.connectTimeout(connectTimeout).readTimeout(readTimeout);
                break;
            case DELETE:
                client = HttpRequest.delete(url, params, true).connectTimeout(connectTimeout).readTimeout(readTimeout);
                break;
        }

        if(followRedirects != null)
        {
            client.followRedirects(followRedirects.booleanValue());
        }

        // ok() is true only for status 200; any other status returns false but leaves the body
        // readable through getBody.
        return client.ok();
    }

    public String getBody() {
        try {
            return getClient().body();
        } catch (HttpRequestException e) {
            // On a read failure the message of the underlying cause is returned in place of a
            // body, so callers get a String either way.
            return e.getCause().getMessage();
        }
    }
}
