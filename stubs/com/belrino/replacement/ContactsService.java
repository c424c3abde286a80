/*
 * Stand-in: the local replacement of the product's contacts servers, which can't be had: the phone-book upload
 * (config libContacts/ServerURL + /upload, /update, and /friends, which answers which of the uploaded numbers belong
 * to app users), the Gmail contacts upload (gmailContacts/ServerURL + /upload, /update) and the e-mail invitation
 * proxy (config URL_INVITE_PROXY_SERVER). It keeps what the app uploads, per account (mid), and answers from it.
 */
package com.belrino.replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class ContactsService {
    /** What each account (mid) has uploaded: kind ("tel", "email", "gmail") -> value -> name. */
    public static final Map<String, Map<String, Map<String, String>>> UPLOADED = new ConcurrentHashMap<>();
    /** The invitation batches as the proxy received them (the data parameter, left as sent). */
    public static final List<String> INVITATIONS = new CopyOnWriteArrayList<>();

    private ContactsService() {
    }

    public static void register(ReplacementServer server) {
        server.handle("/contacts/", request -> upload(request));
        server.handle("/gmailcontacts/", request -> upload(request));
        server.handle("/contacts/friends", request -> friends(request));
        server.handle("/invitation/", request -> invite(request));
    }

    /** The uploaded values of one kind for an account (an empty map if none). */
    public static Map<String, String> uploaded(String mid, String kind) {
        return UPLOADED.computeIfAbsent(mid, m -> new ConcurrentHashMap<>()).computeIfAbsent(kind,
                k -> new ConcurrentHashMap<>());
    }

    private static ReplacementServer.Response upload(ReplacementServer.Request request) throws Exception {
        JSONObject content = new JSONObject(form(request).get("content"));
        String mid = content.optString("mid", null);
        if (mid == null) {
            return ReplacementServer.Response.json(200, "{\"meta\":{\"code\":400}}");
        }
        JSONObject contacts = content.optJSONObject("contacts");
        if (contacts == null) {
            // a large upload comes as a gzip part named "contacts"
            byte[] part = ReplacementServer.parts(request, new java.util.HashMap<String, String>()).get("contacts");
            contacts = new JSONObject(new String(ReplacementServer.readAll(
                    new GZIPInputStream(new ByteArrayInputStream(part))), StandardCharsets.UTF_8));
        }
        boolean reset = request.path.endsWith("/upload");
        for (Iterator<String> kinds = contacts.keys(); kinds.hasNext(); ) {
            String kind = kinds.next();
            Map<String, String> store = uploaded(mid, kind);
            JSONObject diff = contacts.getJSONObject(kind);
            if (reset) {
                store.clear();
                put(store, diff);
            } else {
                put(store, diff.optJSONObject("added"));
                put(store, diff.optJSONObject("updated"));
                JSONObject deleted = diff.optJSONObject("deleted");
                for (Iterator<String> keys = deleted == null ? new ArrayList<String>().iterator() : deleted.keys();
                     keys.hasNext(); ) {
                    store.remove(keys.next());
                }
            }
        }
        return ReplacementServer.Response.json(200, "{\"meta\":{\"code\":200}}");
    }

    private static void put(Map<String, String> store, JSONObject entries) throws Exception {
        if (entries == null) {
            return;
        }
        for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            String key = keys.next();
            store.put(key, entries.getJSONObject(key).optString("name", ""));
        }
    }

    /**
     * The app users among the numbers, e-mails and gmails the account (form field mid) uploaded:
     * {meta, friends:[{mid, persona:{sub_accounts:[{sid, acnt_typ, vrfy_typ}]}}]}.
     */
    private static ReplacementServer.Response friends(ReplacementServer.Request request) throws Exception {
        JSONArray friends = new JSONArray();
        String mid = String.valueOf(request.params.get("mid"));
        Map<String, Map<String, String>> uploaded = UPLOADED.get(mid);
        if (uploaded != null) {
            for (Map<String, String> kind : uploaded.values()) {
                for (String value : kind.keySet()) {
                    JSONObject user = appUser(value);
                    // the user's own number in his phone book is no friend
                    if (user != null && !mid.equals(user.getString("mid"))) {
                        friends.put(user);
                    }
                }
            }
        }
        return ReplacementServer.Response.json(200,
                new JSONObject().put("meta", new JSONObject().put("code", 200)).put("friends", friends).toString());
    }

    /**
     * The account service's user holding this number or address, {mid, persona:{sub_accounts}}, or null. Looked up
     * by name: AccountService (the accounts area's stand-in, with its static user(String)) is built beside this one.
     */
    private static JSONObject appUser(String sid) throws Exception {
        return (JSONObject) Class.forName("com.belrino.replacement.AccountService").getMethod("user", String.class)
                .invoke(null, sid);
    }

    /** Keeps the invitation as sent; the proxy mails it on, which here means it is only recorded. */
    private static ReplacementServer.Response invite(ReplacementServer.Request request) {
        String data = request.params.get("data");
        if (data == null || data.isEmpty()) {
            return ReplacementServer.Response.json(200, "{\"result\":{\"statusCode\":400,\"desc\":\"no data\"}}");
        }
        INVITATIONS.add(data);
        return ReplacementServer.Response.json(200, "{\"result\":{\"statusCode\":200,\"desc\":\"OK\"}}");
    }

    private static Map<String, String> form(ReplacementServer.Request request) {
        Map<String, String> fields = new java.util.HashMap<>(request.params);
        for (Map.Entry<String, byte[]> part : ReplacementServer.parts(request, new java.util.HashMap<String, String>()).entrySet()) {
            fields.putIfAbsent(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
