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
        Map<String, byte[]> parts = ReplacementServer.parts(request, fileTypes);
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
}
