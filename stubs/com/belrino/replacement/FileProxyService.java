/*
 * Stand-in: the local replacement of the product's message file proxy, which can't be had (config
 * Application/ServerURLs/FileProxy, then "put" or "get" appended). "put" takes a multipart form (the signed JSON in a
 * "content" field, then one part per file, named after the file), keeps each file and answers
 * {"meta":{"code":200},"data":{"<file name>":{"uri":...}}}. "get" (query field "content" = {..., content:{uri}})
 * answers a kept file's bytes. The uri is also a plain web link to the file (the text sent to numbers holds it).
 */
package com.belrino.replacement;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FileProxyService {
    /** The kept files, by uri. */
    public static final Map<String, StoredFile> FILES = new ConcurrentHashMap<>();

    public static final class StoredFile {
        public final String contentType;
        /** "internal" (to an app user) or "external" (a link sent to a number). */
        public final String type;
        public final String toSid;
        public final byte[] data;

        StoredFile(String contentType, String type, String toSid, byte[] data) {
            this.contentType = contentType;
            this.type = type;
            this.toSid = toSid;
            this.data = data;
        }
    }

    private FileProxyService() {
    }

    public static void register(ReplacementServer server) {
        server.handle("/file/", request -> serve(request));
    }

    private static ReplacementServer.Response serve(ReplacementServer.Request request) throws Exception {
        if (request.path.endsWith("/put")) {
            return put(request);
        }
        String uri = request.path.endsWith("/get")
                ? new JSONObject(request.params.get("content")).getJSONObject("content").getString("uri")
                : "http://" + request.headers.get("host") + request.path;
        StoredFile file = FILES.get(uri);
        if (file == null) {
            return ReplacementServer.Response.text(404, "no such file");
        }
        return new ReplacementServer.Response(200, file.contentType, file.data);
    }

    private static ReplacementServer.Response put(ReplacementServer.Request request) throws Exception {
        Map<String, String> fileTypes = new HashMap<>();
        Map<String, byte[]> parts = parts(request, fileTypes);
        byte[] content = parts.get("content");
        if (content == null || fileTypes.isEmpty()) {
            return ReplacementServer.Response.json(200, "{\"meta\":{\"code\":400}}");
        }
        JSONObject params = new JSONObject(new String(content, StandardCharsets.UTF_8));
        JSONObject data = new JSONObject();
        for (Map.Entry<String, String> file : fileTypes.entrySet()) {
            String uri = "http://" + request.headers.get("host") + "/file/f/" + UUID.randomUUID() + "/" + file.getKey();
            FILES.put(uri, new StoredFile(file.getValue(), params.optString("type"), params.optString("to_sid"),
                    parts.get(file.getKey())));
            data.put(file.getKey(), new JSONObject().put("uri", uri));
        }
        return ReplacementServer.Response.json(200,
                new JSONObject().put("meta", new JSONObject().put("code", 200)).put("data", data).toString());
    }

    /** The parts of a multipart/form-data body by name; the content type of each file part goes into fileTypes. */
    private static Map<String, byte[]> parts(ReplacementServer.Request request, Map<String, String> fileTypes) {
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
