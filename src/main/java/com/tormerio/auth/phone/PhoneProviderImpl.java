/*
 * Phone-number account provider that runs a two-step code verification through tasks posted to its
 * handler. parseAuthUrls stores the server's auth URLs per channel; setContainer then picks a
 * channel and posts a SendCodeTask, which saves a follow-up URL into nextUrls. verify posts a
 * VerifyCodeTask that polls that URL and, on success, stores authToken for toJson. Both tasks read
 * and write this object's package-private fields directly, and cancel only flags them so that
 * their later events are dropped.
 */
package com.tormerio.auth.phone;

import android.content.Context;
import android.view.ViewGroup;

import com.tormerio.account.model.AccountType;
import com.tormerio.account.model.PhoneAccountProvider;
import com.tormerio.account.model.VerifyChannel;
import com.tormerio.account.provider.BaseAccountProvider;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneProviderImpl extends BaseAccountProvider implements PhoneAccountProvider {

    // account attrs
    private int needVerify;
    /**
     * Kept as 0 or 1, like needVerify, because toJson sends it as an integer flag.
     */
    private int clientVerified;
    /**
     * Maps each channel to the URL that requests a code; it is filled by parseAuthUrls.
     */
    HashMap<VerifyChannel, String> authUrls;
    /**
     * Maps each channel to its follow-up verify URL; SendCodeTask fills it on a 200 or 406 reply.
     */
    HashMap<VerifyChannel, String> nextUrls;
    /**
     * Null until it is set explicitly or chosen by chooseChannel; VerifyCodeTask reads it when it
     * runs.
     */
    VerifyChannel verifyChannel;
    String accountName;
    String authToken;
    /**
     * verifyCode and targetAddr are set by SendCodeTask only when the server returns both.
     */
    String verifyCode;
    String targetAddr;
    String bundleId;
    /**
     * Milliseconds that VerifyCodeTask sleeps between polls: it starts at 0, is raised to at least
     * 10000 when the server sends a period, and is reset to 10000 after each poll ends.
     */
    long retryPeriod;

    /**
     * Latest task of each kind, kept so that cancel can flag it; a new send or verify replaces the
     * reference.
     */
    private SendCodeTask sendCodeTask;
    private VerifyCodeTask verifyTask;

    public PhoneProviderImpl(Context context) {
        super(context);
        authUrls = new HashMap<>();
        nextUrls = new HashMap<>();
    }

    /**
     * The channel has to be set before posting, because run reads it on the handler's thread.
     */
    private void sendCode(VerifyChannel channel) {
        sendCodeTask = new SendCodeTask(this);
        sendCodeTask.channel = channel;
        // The network request runs on the handler's thread, not on the caller's.
        getHandler().post(sendCodeTask);
    }

    /**
     * Only the code is handed over; the task reads accountName and verifyChannel from this object
     * when it runs, so changes made before then take effect.
     */
    private void startVerify(VerifyChannel channel, String verifyCode) {
        verifyTask = new VerifyCodeTask(this);
        verifyTask.verifyCode = verifyCode;
        getHandler().post(verifyTask);
    }

    @Override
    public void setVerifyChannel(VerifyChannel channel) {
        verifyChannel = channel;
    }

    @Override
    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    @Override
    public void setClientVerified(boolean value) {
        this.clientVerified = value ? 1 : 0;
    }

    @Override
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public void setNeedVerify(boolean value) {
        this.needVerify = value ? 1 : 0;
    }

    /**
     * True only after parseAuthUrls has stored a URL for that channel.
     */
    @Override
    public boolean hasAuthUrl(VerifyChannel channel) {
        return authUrls.get(channel) != null;
    }

    @Override
    public void verify(String verifyCode) {
        startVerify(verifyChannel, verifyCode);
    }

    /**
     * Replaces the whole map. "sms", "upsms" and "upmms" map to SMS_MT, SMS_MO and MMS_MO; other
     * types are ignored, and an entry missing auth_type or auth_url is logged and skipped. A later
     * entry of the same type overwrites an earlier one.
     */
    public void parseAuthUrls(JSONArray array) {
        authUrls = new HashMap<>();
        for (int i = 0; i < array.length(); ++i) {
            try {
                JSONObject object = array.getJSONObject(i);
                String authType = object.getString("auth_type");
                String authUrl = object.getString("auth_url");
                if (authType.equals("sms")) {
                    authUrls.put(VerifyChannel.SMS_MT, authUrl);
                } else if (authType.equals("upsms")) {
                    authUrls.put(VerifyChannel.SMS_MO, authUrl);
                } else if (authType.equals("upmms")) {
                    authUrls.put(VerifyChannel.MMS_MO, authUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh object on each call; auth_token appears only after VerifyCodeTask succeeds,
     * and a null accountName leaves sid out, following org.json's put behaviour.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("acnt_typ", "phone");
            json.put("need_verify", needVerify);
            json.put("client_verified", clientVerified);
            json.put("sid", accountName);
            if (authToken != null) {
                json.put("auth_token", authToken);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * An explicitly set channel wins even if it has no URL, in which case SendCodeTask reports
     * AUTH_FAILED. Otherwise the first of SMS_MT, SMS_MO and MMS_MO that has a URL is chosen and
     * remembered; e.g. with URLs only for SMS_MO and MMS_MO, SMS_MO is used. With no URLs at all
     * it throws.
     */
    private void chooseChannel() {
        if (verifyChannel != null) {
            sendCode(verifyChannel);
        } else if (authUrls.get(VerifyChannel.SMS_MT) != null) {
            verifyChannel = VerifyChannel.SMS_MT;
            sendCode(VerifyChannel.SMS_MT);
        } else if (authUrls.get(VerifyChannel.SMS_MO) != null) {
            verifyChannel = VerifyChannel.SMS_MO;
            sendCode(VerifyChannel.SMS_MO);
        } else if (authUrls.get(VerifyChannel.MMS_MO) != null) {
            verifyChannel = VerifyChannel.MMS_MO;
            sendCode(VerifyChannel.MMS_MO);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The container is not stored; this call is what starts sending the code, so parseAuthUrls,
     * setAccountName and setHandler must be called first.
     */
    @Override
    public void setContainer(ViewGroup container) {
        chooseChannel();
    }

    /**
     * Flags the tasks rather than stopping them: a request already in flight still finishes, but
     * its events are no longer dispatched, and a polling loop exits at its next check.
     */
    @Override
    public synchronized void cancel() {
        if (verifyTask != null) {
            verifyTask.setCancelled(true);
        }
        if (sendCodeTask != null) {
            sendCodeTask.setCancelled(true);
        }
    }

    /**
     * Drops the task references without flagging them, and bundleId is kept across resets.
     */
    @Override
    public void reset() {
        authUrls.clear();
        nextUrls.clear();
        accountName = null;
        authToken = null;
        needVerify = 0;
        clientVerified = 0;
        verifyCode = null;
        targetAddr = null;
        retryPeriod = 0;
        verifyTask = null;
        sendCodeTask = null;
        verifyChannel = null;
    }

    @Override
    public AccountType getType() {
        return AccountType.PHONE;
    }

    @Override
    public VerifyChannel getVerifyChannel() {
        return verifyChannel;
    }

    @Override
    public String getVerifyCode() {
        return verifyCode;
    }

    @Override
    public String getTargetAddr() {
        return targetAddr;
    }
}
