/*
 * Wraps a JSON payload for sending: the payload text goes as the "content" field together with an
 * HMAC-SHA256 "signature" of that same text and, when configured, a "sig_kv" key id. The key
 * material comes from the Connection section of the libCommons config. create builds a POST that
 * can also carry multipart parts.
 */
package com.tormerio.commons.connection.request;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.sync.Logger;

public class SignedRequest extends BaseRequest {

    /**
     * Static, so the value made from the HashKey read by the first constructed request is reused
     * by every later one in the process, even if the config changes.
     */
    private static String cachedHashKey = null;

    public SignedRequest(String url, HttpMethod method, JSONObject params) {
        super(url, method, new HashMap());

        final Map connectionValues = ConfigReader.getValues("libCommons", "Connection");
        String sigKey = (String) connectionValues.get("SigKey");
        String hashKeyString = (String) connectionValues.get("HashKey");

        // Only logs a warning; construction goes on and passes the null value to KeyHasher.
        if (hashKeyString == null) {
            Logger.warn("You need to configure the hash key");
        }
        if (cachedHashKey == null) {
            cachedHashKey = KeyHasher.hash(hashKeyString);
        }
        String hashKey  = cachedHashKey;

        // The signature covers params.toString(), the same text stored under "content", so the
        // receiver can recompute it from the field as it was sent.
        String signature = sign(params.toString(), hashKey);

        this.getParams().put("content", params.toString());
        if (sigKey != null) {
            this.getParams().put("sig_kv", sigKey);
        }
        this.getParams().put("signature", signature);
        Logger.debug("QueryForm", this.getParams().toString());
    }

    public static SignedRequest create(String url, JSONObject params, List parts) {
        // Always POST; null parts give a url-encoded form, and a list gives a multipart body.
        SignedRequest r = new SignedRequest(url, HttpMethod.POST,
                params);
        r.setParts(parts);
        return r;
    }

    // HMAC-SHA256 of the text, as lowercase hex
    private static String sign(String plainText, String hashKey) {
        SecretKeySpec signingKey;
        String sig = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] bytes = null;
            try {
                signingKey = new SecretKeySpec(hashKey.getBytes("UTF-8"), "HmacSHA256");
                mac.init(signingKey);
                bytes = mac.doFinal(plainText.getBytes("UTF-8"));
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Each byte becomes two lowercase hex digits, and %02x prints a negative byte
            // unsigned, so -1 gives "ff"; a 32-byte MAC yields 64 characters.
            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {

                hash.append(String.format("%02x", bytes[i]));
            }
            sig = hash.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sig;
    }
}
