/*
 * One-shot handler task that asks the server to send a verification code over one channel. It
 * posts device and account details to that channel's auth URL. On success it stores the follow-up
 * URL, plus the optional code and target address, in the owning PhoneProviderImpl and then reports
 * PHONE_VERIFY_CODE_READY. Every failure path reports AUTH_FAILED, and no event is reported once
 * the task is cancelled.
 */
package com.tormerio.auth.phone;

import com.tormerio.account.model.AuthEvent;
import com.tormerio.account.model.VerifyChannel;
import com.tormerio.account.AccountManager2;
import com.tormerio.account.util.HttpFetcher;
import com.tormerio.sync.Logger;

import org.json.JSONObject;

class SendCodeTask implements Runnable {
    final PhoneProviderImpl owner;
    /**
     * Must be set before the task is posted, because run reads it.
     */
    public VerifyChannel channel;
    /**
     * Read and written under this object's lock, so a cancel from another thread is seen.
     */
    private boolean cancelled;

    SendCodeTask(PhoneProviderImpl owner) {
        this.owner = owner;
    }

    private void requestVerifyCode(VerifyChannel channel) {
        String urlGetVerifyCode = owner.authUrls.get(channel);
        // A channel with no auth URL fails at once, without sending any request.
        if (urlGetVerifyCode == null) {
            dispatch(AuthEvent.AUTH_FAILED, "GetVerifyCodeFailed");
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // A null bundleId is sent as an empty string; accountName is sent as is.
            json.put("bundleId", owner.bundleId != null ? owner.bundleId : "");
            json.put("accountName", owner.accountName);
            json.put("deviceId", AccountManager2.getInstance2().getDeviceId());
            json.put("deviceToken", AccountManager2.getInstance2().getDeviceToken());
            json.put("platform", "Android");
            Logger.verbose(String.format("sendRequestGetVerifyCode(%s,%s)",
                    owner.accountName, channel.toString()));
            JSONObject response = HttpFetcher.fetchJson(urlGetVerifyCode, json);
            if (response == null) {
                dispatch(AuthEvent.AUTH_FAILED, "GetVerifyCodeFailed");
                return;
            }
            Logger.verbose(String.format("sendRequestGetVerifyCode(%s,%s) result=%s",
                    owner.accountName, channel.toString(), response.optJSONObject("result")));
            // Both 200 and 406 count as the code having been sent. The data object must hold
            // authNextUrl; if it does not, the JSONException lands in the catch and is reported as
            // a failure.
            switch (response.getJSONObject("result").getInt("statusCode")) {
                case 200:
                case 406:
                    JSONObject data = response.getJSONObject("data");
                    String nextUrl = data.getString("authNextUrl");
                    owner.nextUrls.put(channel, nextUrl);
                    // Both keys must be present; if only one is, neither field changes.
                    if (data.has("verifyCode") && data.has("targetAddr")) {
                        owner.targetAddr = data.getString("targetAddr");
                        owner.verifyCode = data.getString("verifyCode");
                    }
                    dispatch(AuthEvent.PHONE_VERIFY_CODE_READY, null);
                    break;
                default:
                    dispatch(AuthEvent.AUTH_FAILED, "GetVerifyCodeFailed");
                    break;
            }
        } catch (Exception e) {
            // Catches any exception, including a missing result object or statusCode, so the
            // listener hears back unless the task was cancelled.
            dispatch(AuthEvent.AUTH_FAILED, "GetVerifyCodeFailed");
            e.printStackTrace();
        }
    }

    /**
     * Drops the event when the task has been cancelled.
     */
    protected void dispatch(AuthEvent event, String debugInfo) {
        if (!isCancelled()) {
            owner.notifyAuthResult(event, debugInfo);
        }
    }

    public synchronized void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        requestVerifyCode(channel);
    }
}
