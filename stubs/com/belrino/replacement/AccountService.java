/*
 * Stand-in: the local replacement of the product's account service ({AccountUrl}/account/...) and of its phone
 * verification (the auth_url / authNextUrl pair it hands out). The client posts a form with "content" (the request
 * JSON) and "signature" (its HMAC); the signature is accepted as sent. Accounts, sessions, sent codes and auth tokens
 * are kept in memory; a code "sent by SMS" stays in the outbox, where sms(number) reads it back. For the upstream
 * channels (upsms, upmms) the user texts the code to the service's number (GATEWAY); smsReceived() is that delivery.
 * The SIP credentials it issues (identity: the account's mid; password: its session) go to the SIP home network
 * (NgnSipService's subscribers) at each sign-in, and leave it when the session ends.
 */
package com.belrino.replacement;

import org.doubango.ngn.services.impl.NgnSipService;
import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AccountService {
    /** A sent code is good for ten minutes. */
    static final long CODE_LIFETIME = 10 * 60 * 1000;
    /** The number users text their code to on the upstream channels. */
    public static final String GATEWAY = "+15005550100";

    static final class Account {
        String mid;
        String session;
        long updated;
        final List<JSONObject> subs = new ArrayList<JSONObject>();
        JSONObject accountInfo;
        JSONObject deviceInfo;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Account> accounts = new HashMap<String, Account>();
    /** number -> {code, time}; the message text in the outbox. */
    private static final Map<String, Object[]> codes = new HashMap<String, Object[]>();
    private static final Map<String, String> outbox = new HashMap<String, String>();
    /** sender -> the last message the gateway received from it. */
    private static final Map<String, String> inbox = new HashMap<String, String>();
    /** auth token -> number it proves. */
    private static final Map<String, String> tokens = new HashMap<String, String>();
    private static long lastUpdate;
    private static int nextMid = 100001;

    private AccountService() {
    }

    public static void register(ReplacementServer server) {
        server.handle("/account/", AccountService::account);
        server.handle("/phoneauth/", AccountService::phoneAuth);
    }

    /** The last SMS sent to this number (the text the user would receive), or null. */
    public static synchronized String sms(String number) {
        return outbox.get(number);
    }

    /** The user holding this number or address, as the other services show users: {mid, persona:{sub_accounts}}. */
    public static synchronized JSONObject user(String sid) throws Exception {
        for (Account account : accounts.values()) {
            for (JSONObject sub : account.subs) {
                if (sub.optString("sid").equals(sid)) {
                    JSONObject persona = new JSONObject().put("sub_accounts", new JSONArray(account.subs));
                    return new JSONObject().put("mid", account.mid).put("persona", persona);
                }
            }
        }
        return null;
    }

    /** The push token ("dvc_tkn") of the device info last posted for the user holding this number or address, or null. */
    public static synchronized String deviceToken(String sid) {
        for (Account account : accounts.values()) {
            for (JSONObject sub : account.subs) {
                if (sub.optString("sid").equals(sid) && account.deviceInfo != null) {
                    return account.deviceInfo.optString("dvc_tkn", null);
                }
            }
        }
        return null;
    }

    /** The gateway number received a text (SMS or MMS) from this sender. */
    public static synchronized void smsReceived(String from, String text) {
        inbox.put(from, text);
    }

    static synchronized ReplacementServer.Response account(ReplacementServer.Request request) throws Exception {
        String content = request.params.get("content");
        if (content == null || request.params.get("signature") == null) {
            return reply(400, "ParameterError", null);
        }
        JSONObject in = new JSONObject(content);
        String base = "http://" + request.headers.get("host");
        String path = request.path;
        if (path.endsWith("/signup")) {
            return signUp(in, base);
        }
        Account account = accounts.get(in.optString("mid"));
        if (account == null || account.session == null || !account.session.equals(in.optString("sesn_id"))) {
            return reply(400, "SessionError", null);
        }
        if (path.endsWith("/bind")) {
            return bind(account, in, base);
        } else if (path.endsWith("/unbind")) {
            JSONObject sub = find(account, in.optString("acnt_typ"), in.optString("sid"));
            if (sub == null) {
                return reply(400, "SubAccountNotFoundException", payload(account));
            }
            account.subs.remove(sub);
            touch(account);
        } else if (path.endsWith("/update")) {
            if (in.has("account_info")) {
                account.accountInfo = in.getJSONObject("account_info");
            }
            if (in.has("device_info")) {
                account.deviceInfo = in.getJSONObject("device_info");
            }
        } else if (path.endsWith("/validate")) {
            // Fresh account data only when the client's copy is older than ours.
            JSONObject data = in.optLong("updt_tm") < account.updated ? payload(account) : new JSONObject();
            data.put("server_time", System.currentTimeMillis());
            assets(in, account, data);
            return reply(200, null, data);
        } else if (path.endsWith("/logout")) {
            account.session = null;
            NgnSipService.removeSubscriber(account.mid);
            return reply(200, null, null);
        } else {
            return reply(404, "NotFound", null);
        }
        return reply(200, null, payload(account));
    }

    private static ReplacementServer.Response signUp(JSONObject in, String base) throws Exception {
        JSONObject tp = in.getJSONObject("tp_info");
        String verified = verification(tp);
        if (verified == null) {
            return needAuth(base);
        }
        String type = tp.getString("acnt_typ");
        String sid = tp.getString("sid");
        Account account = owner(type, sid);
        boolean first = account == null;
        if (first) {
            account = new Account();
            account.mid = String.valueOf(nextMid++);
            account.subs.add(sub(type, sid, verified));
            accounts.put(account.mid, account);
            touch(account);
        }
        // One session per account: signing in here ends the session of any other device.
        account.session = token();
        NgnSipService.addSubscriber(account.mid, account.session);
        account.accountInfo = in.optJSONObject("account_info");
        account.deviceInfo = in.optJSONObject("device_info");
        JSONObject data = payload(account);
        data.put("server_time", System.currentTimeMillis());
        data.put("is_firsttime_signup", first ? 1 : 0);
        assets(in, account, data);
        return reply(200, null, data);
    }

    /** The app's "assets" section of a sign-in or validate is answered with the account's assets (AssetService). */
    private static void assets(JSONObject in, Account account, JSONObject data) throws Exception {
        if (in.has("assets")) {
            data.put("assets", AssetService.assetsOf(account.mid));
        }
    }

    private static ReplacementServer.Response bind(Account account, JSONObject in, String base) throws Exception {
        JSONObject tp = in.getJSONObject("tp_info");
        String verified = verification(tp);
        if (verified == null) {
            return needAuth(base);
        }
        String type = tp.getString("acnt_typ");
        String sid = tp.getString("sid");
        Account owner = owner(type, sid);
        if (owner != account) {
            if (owner != null) {
                if (in.optInt("force_bind") != 1) {
                    return reply(400, "UserAlreadyExist", null);
                }
                owner.subs.remove(find(owner, type, sid));
                touch(owner);
            }
            account.subs.add(sub(type, sid, verified));
            touch(account);
        }
        return reply(200, null, payload(account));
    }

    /** "ClientVerified", "ServerVerified" (a valid auth token for this number), or null when unproven. */
    private static String verification(JSONObject tp) {
        if (tp.optInt("client_verified") == 1) {
            return "ClientVerified";
        }
        String token = tp.optString("auth_token", null);
        if (token != null && tp.optString("sid").equals(tokens.get(token))) {
            tokens.remove(token);
            return "ServerVerified";
        }
        return null;
    }

    private static ReplacementServer.Response needAuth(String base) throws Exception {
        JSONArray types = new JSONArray();
        for (String type : new String[]{"sms", "upsms", "upmms"}) {
            types.put(new JSONObject().put("auth_type", type).put("auth_url", base + "/phoneauth/" + type));
        }
        JSONObject data = new JSONObject();
        data.put("auth_types", types);
        return reply(400, "NeedAuthException", data);
    }

    static synchronized ReplacementServer.Response phoneAuth(ReplacementServer.Request request) throws Exception {
        JSONObject in = new JSONObject(request.params.get("data"));
        String number = in.optString("accountName");
        JSONObject data = new JSONObject();
        int status;
        boolean upstream = request.path.matches(".*/up(sms|mms)");
        if (upstream || request.path.endsWith("/sms")) {
            if (!number.matches("\\+[1-9][0-9]{6,14}")) {
                status = 409;
            } else {
                String code = String.valueOf(100000 + RANDOM.nextInt(900000));
                codes.put(number, new Object[]{code, System.currentTimeMillis(), upstream});
                inbox.remove(number);
                if (upstream) {
                    // The user sends this code to the gateway; the app shows both.
                    data.put("verifyCode", code);
                    data.put("targetAddr", GATEWAY);
                } else {
                    outbox.put(number, "Mo+ verification code: " + code);
                }
                data.put("authNextUrl", "http://" + request.headers.get("host") + "/phoneauth/verify");
                status = 200;
            }
        } else {
            Object[] sent = codes.get(number);
            if (sent == null) {
                status = 409;
            } else if (System.currentTimeMillis() - (Long) sent[1] > CODE_LIFETIME) {
                codes.remove(number);
                status = 408;
            } else if (!sent[0].equals(in.optString("verifyCode"))) {
                status = 403;
            } else if ((Boolean) sent[2] && !String.valueOf(inbox.get(number)).contains((String) sent[0])) {
                // Upstream: the user's text has not reached the gateway yet; the client asks again.
                data.put("retryPeriod", 10000);
                status = 205;
            } else {
                codes.remove(number);
                String token = token();
                tokens.put(token, number);
                data.put("authToken", token);
                status = 200;
            }
        }
        JSONObject out = new JSONObject();
        out.put("result", new JSONObject().put("statusCode", status));
        out.put("data", data);
        return ReplacementServer.Response.json(200, out.toString());
    }

    private static Account owner(String type, String sid) {
        for (Account account : accounts.values()) {
            if (find(account, type, sid) != null) {
                return account;
            }
        }
        return null;
    }

    private static JSONObject find(Account account, String type, String sid) {
        for (JSONObject sub : account.subs) {
            if (sub.optString("acnt_typ").equals(type) && sub.optString("sid").equals(sid)) {
                return sub;
            }
        }
        return null;
    }

    private static JSONObject sub(String type, String sid, String verified) throws Exception {
        return new JSONObject().put("sid", sid).put("acnt_typ", type).put("vrfy_typ", verified);
    }

    private static void touch(Account account) {
        lastUpdate = Math.max(lastUpdate + 1, System.currentTimeMillis());
        account.updated = lastUpdate;
    }

    private static JSONObject payload(Account account) throws Exception {
        JSONObject main = new JSONObject();
        main.put("mid", account.mid);
        main.put("sesn_id", account.session);
        main.put("updt_tm", account.updated);
        JSONObject data = new JSONObject();
        data.put("main_account", main);
        data.put("sub_accounts", new JSONArray(account.subs));
        return data;
    }

    private static String token() {
        return String.format("%032x", new java.math.BigInteger(128, RANDOM));
    }

    private static ReplacementServer.Response reply(int code, String errorType, JSONObject data) throws Exception {
        JSONObject meta = new JSONObject();
        meta.put("code", code);
        if (errorType != null) {
            meta.put("error_type", errorType);
        }
        JSONObject out = new JSONObject();
        out.put("meta", meta);
        if (data != null) {
            out.put("data", data);
        }
        return ReplacementServer.Response.json(200, out.toString());
    }
}
