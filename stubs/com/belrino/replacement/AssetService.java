/*
 * Stand-in: the local replacement of the product's asset (credit) server and its rate-file host. /asset/v1/query
 * answers the balance kept per account (none until something is credited), /asset/v1/buy checks a Play receipt and
 * credits the tier bought, once per purchase token; /rates/<file> serves the rate tables below, zlib-deflated,
 * as lines "code;destination;rate" (rate in credits per minute, or per message for SMS).
 */
package com.belrino.replacement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;

public final class AssetService {
    /** The credits each refill tier buys, as TeleFundPurchaseActivity lists them. */
    static final Map<String, Long> TIER_CREDITS = new HashMap<String, Long>();
    /** The rate files, by the names the app's config gives them. */
    static final Map<String, String> RATE_FILES = new HashMap<String, String>();

    static {
        long[] credits = {100, 500, 1000, 2500, 5000};
        for (int i = 0; i < credits.length; i++) {
            TIER_CREDITS.put("com.belrino.moplusapp.pid.refillaccount.tier" + (i + 1), credits[i]);
        }
        RATE_FILES.put("callrate.data", "1;United States;1\n1416;Canada - Toronto;1\n44;United Kingdom;2\n447;United Kingdom - Mobile;5\n"
                + "49;Germany;2\n86;China;2\n91;India;3\n234;Nigeria;12\n");
        RATE_FILES.put("smsrate.data", "1;United States;2\n44;United Kingdom;4\n49;Germany;5\n86;China;3\n91;India;3\n234;Nigeria;6\n");
    }

    /** mid -> credits; an account without an entry has no asset yet. */
    private static final Map<String, Long> balances = new HashMap<String, Long>();
    /** Purchase tokens already credited. */
    private static final Set<String> redeemed = new HashSet<String>();

    private AssetService() {
    }

    public static void register(ReplacementServer server) {
        server.handle("/asset/v1/query", AssetService::query);
        server.handle("/asset/v1/buy", AssetService::buy);
        server.handle("/rates/", AssetService::rates);
    }

    /**
     * The account's assets as /asset/v1/query answers them (its data.assets). The app's sign-in and validate carry
     * an "assets" section {basic: [], path: "/asset/v1/query"}; the account service answers that section with this.
     */
    public static JSONObject assetsOf(String mid) throws JSONException {
        return ok(mid).getJSONObject("data").getJSONObject("assets");
    }

    private static ReplacementServer.Response query(ReplacementServer.Request request) throws JSONException {
        JSONObject content = new JSONObject(request.params.get("content"));
        String mid = content.optString("mid", null);
        if (mid == null) {
            return ReplacementServer.Response.json(200, error(400, "ParamterError").toString());
        }
        return ReplacementServer.Response.json(200, ok(mid).toString());
    }

    private static ReplacementServer.Response buy(ReplacementServer.Request request) throws JSONException {
        JSONObject content = new JSONObject(request.params.get("content"));
        String mid = content.optString("mid", null);
        JSONObject receipt = content.optJSONObject("receipt");
        if (mid == null || receipt == null || !TIER_CREDITS.containsKey(receipt.optString("product_id"))) {
            return ReplacementServer.Response.json(200, error(400, "ParamterError").toString());
        }
        JSONObject purchase;
        try {
            purchase = new JSONObject(receipt.optString("receipt_data"));
        } catch (JSONException e) {
            return ReplacementServer.Response.json(200, error(400, "ReceiptInvalid").toString());
        }
        String sku = receipt.optString("product_id");
        String token = purchase.optString("purchaseToken");
        if (!sku.equals(purchase.optString("productId")) || purchase.optInt("purchaseState", -1) != 0 || token.isEmpty()
                || !purchase.optString("packageName").equals(content.optString("bundle_id"))) {
            return ReplacementServer.Response.json(200, error(400, "ReceiptInvalid").toString());
        }
        synchronized (AssetService.class) {
            if (redeemed.add(token)) {
                Long old = balances.get(mid);
                balances.put(mid, (old == null ? 0 : old) + TIER_CREDITS.get(sku));
            }
        }
        return ReplacementServer.Response.json(200, ok(mid).toString());
    }

    private static ReplacementServer.Response rates(ReplacementServer.Request request) throws Exception {
        String table = RATE_FILES.get(request.path.substring("/rates/".length()));
        if (table == null) {
            return ReplacementServer.Response.text(404, "no such rate file");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(bytes);
        out.write(table.getBytes(StandardCharsets.UTF_8));
        out.close();
        return new ReplacementServer.Response(200, "application/octet-stream", bytes.toByteArray());
    }

    private static synchronized JSONObject ok(String mid) throws JSONException {
        JSONArray basic = new JSONArray();
        Long credits = balances.get(mid);
        if (credits != null) {
            basic.put(new JSONObject().put("name", "credits").put("amount", String.valueOf(credits)).put("expire", 0)
                    .put("unlimited", false).put("utime", System.currentTimeMillis() / 1000).put("par", 1));
        }
        JSONObject assets = new JSONObject().put("basic", basic);
        return new JSONObject().put("meta", new JSONObject().put("code", 200)).put("data", new JSONObject().put("assets", assets));
    }

    private static JSONObject error(int code, String type) throws JSONException {
        return new JSONObject().put("meta", new JSONObject().put("code", code).put("error_type", type));
    }
}
