/*
 * Stand-in: the local replacement of the product's own servers (accounts, contacts, messages' file proxy, credit,
 * rates, SIP proxy addresses, Google Voice), which can't be had here. One HTTP server on loopback; each area adds
 * its paths with handle(). The app reaches it through its config's server URLs, which point at this machine.
 */
package com.belrino.replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class ReplacementServer {
    /** The port that the app's config (assets/config.json) names for every server URL. */
    public static final int PORT = 18765;

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public String method;
        public String path;
        public final Map<String, String> params = new HashMap<String, String>();
        public final Map<String, String> headers = new HashMap<String, String>();
        public byte[] body;
    }

    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static ReplacementServer instance;

    private final HttpServer server;

    private ReplacementServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server once and returns it; later calls return the running one. */
    public static synchronized ReplacementServer start() throws IOException {
        if (instance == null) {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            instance = new ReplacementServer(http);
            AccountService.register(instance);
            SipAddressService.register(instance);
            ContactsService.register(instance);
            AssetService.register(instance);
            FileProxyService.register(instance);
            GoogleVoiceService.register(instance);
            http.start();
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    /** Serves every request whose path starts with the given prefix. */
    public void handle(String pathPrefix, final Handler handler) {
        try {
            server.removeContext(pathPrefix);
        } catch (IllegalArgumentException notThere) {
            // first registration
        }
        server.createContext(pathPrefix, exchange -> serve(exchange, handler));
    }

    private static void serve(HttpExchange exchange, Handler handler) throws IOException {
        Response response;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            for (Map.Entry<String, java.util.List<String>> h : exchange.getRequestHeaders().entrySet()) {
                request.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            request.body = readAll(exchange.getRequestBody());
            parseForm(exchange.getRequestURI().getRawQuery(), request.params);
            String type = request.headers.get("content-type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
            }
            response = handler.handle(request);
        } catch (Exception e) {
            response = Response.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response.body);
        out.close();
    }

    public static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** Runs the server as a process of its own until it is killed. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("replacement server on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    /** The parts of a multipart/form-data body by name; the content type of each file part goes into fileTypes. */
    public static Map<String, byte[]> parts(Request request, Map<String, String> fileTypes) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = request.headers.get("content-type");
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            return parts;
        }
        byte[] body = request.body;
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(body, delimiter, 0); start >= 0; ) {
            int headerStart = start + delimiter.length + 2;
            int headerEnd = indexOf(body, blankLine, headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            String name = field(headers, "name=\"", "\"");
            if (name != null) {
                byte[] value = new byte[Math.max(0, next - 2 - (headerEnd + 4))];
                System.arraycopy(body, headerEnd + 4, value, 0, value.length);
                parts.put(name, value);
                if (headers.contains("filename=\"")) {
                    String partType = field(headers, "Content-Type: ", "\r\n");
                    fileTypes.put(name, partType == null ? "application/octet-stream" : partType);
                }
            }
            start = next;
        }
        return parts;
    }

    private static String field(String headers, String prefix, String end) {
        int at = headers.indexOf(prefix);
        if (at < 0) {
            return null;
        }
        int stop = headers.indexOf(end, at + prefix.length());
        return headers.substring(at + prefix.length(), stop < 0 ? headers.length() : stop);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
