/*
 * Handler task that submits the user's verification code and keeps polling for as long as the
 * server answers 205. Each round posts the code with device details to the follow-up URL that
 * SendCodeTask stored in the owner's nextUrls. A 200 stores authToken and reports AUTH_SUCCEEDED;
 * error codes, network failures and a two-minute overall limit report AUTH_FAILED with a reason.
 * The wait between rounds comes from the owner's retryPeriod, which the server can raise, and
 * cancelling suppresses further events and ends the loop.
 */
package com.tormerio.auth.phone;

import com.tormerio.account.model.AuthEvent;
import com.tormerio.account.model.VerifyChannel;
import com.tormerio.account.AccountManager2;
import com.tormerio.account.util.HttpFetcher;
import com.tormerio.sync.Logger;

import org.json.JSONObject;

class VerifyCodeTask implements Runnable {
    final PhoneProviderImpl owner;
    /**
     * Set before posting; the account name and channel are read from the owner at run time
     * instead.
     */
    public String verifyCode;
    /**
     * Read and written under this object's lock, so a cancel from another thread is seen.
     */
    private boolean cancelled;

    VerifyCodeTask(PhoneProviderImpl owner) {
        this.owner = owner;
    }

    // Polls the verify endpoint while the server asks to retry, until cancelled or timed out.
    private void pollVerify(String accountName, VerifyChannel channel, String verifyCode) {
        Logger.debug("doAuthentication(" + accountName + "," + channel.name() + ")");
        boolean needStopPendingRequest = false;
        boolean isTimeout = false;
        // Start time for the two-minute limit, measured across all rounds.
        long stopTickTime = System.currentTimeMillis();
        // The body runs only after sendVerify has returned true, meaning a 205 reply; any other
        // outcome ends the loop, and its event has already been dispatched.
        while (!(needStopPendingRequest = !sendVerify(accountName, channel, verifyCode))) {
            Logger.debug(new StringBuilder("doAuthentication(), needStopPendingRequest=").append(isCancelled()).append(", isTimeout=").append(System.currentTimeMillis() - stopTickTime > 2 * 60 * 1000).toString());
            if (needStopPendingRequest || isCancelled()) {
                break;
            }
            // Checked after a 205 and before sleeping: the limit is 2 * 60 * 1000 = 120000 ms
            // since the first request.
            if (System.currentTimeMillis() - stopTickTime > 2 * 60 * 1000) {
                isTimeout = true;
                break;
            }
            try {
                // If no reply has carried retryPeriod and no earlier poll has ended, this is 0, so
                // the next request follows at once; an interrupt only cuts the sleep short.
                Thread.sleep(owner.retryPeriod);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Only the timeout is reported here; the other exits were either reported inside
        // sendVerify or were cancellations.
        if (isTimeout) {
            dispatch(AuthEvent.AUTH_FAILED, "TimeOut");
        }

        // Resets the interval for the next verify, so a period raised during this run does not
        // carry over.
        owner.retryPeriod = 1000 * 10; // 10s
        Logger.debug("doAuthentication(), end");
    }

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

    /**
     * Returns true only for a 205 reply, meaning poll again; every other outcome dispatches its
     * own event and returns false.
     */
    protected boolean sendVerify(String accountName, VerifyChannel channel, String verifyCode) {
        Logger.verbose("sendRequestVerify()," + accountName + "," + channel + ")");
        String urlVerifySms = owner.nextUrls.get(channel);
        // A missing follow-up URL means SendCodeTask has not succeeded for this channel.
        if (urlVerifySms == null) {
            Logger.verbose("sendRequestVerifySms(), urlVerifySms is null");
            dispatch(AuthEvent.AUTH_FAILED, "AuthFailed");
            return false;
        }

        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("verifyCode", verifyCode);
            jsonData.put("bundleId", owner.bundleId != null ? owner.bundleId : "");
            jsonData.put("accountName", accountName);
            jsonData.put("deviceId", AccountManager2.getInstance2().getDeviceId());
            jsonData.put("deviceToken", AccountManager2.getInstance2().getDeviceToken());
            jsonData.put("platform", "Android");
            JSONObject response = HttpFetcher.fetchJson(urlVerifySms, jsonData);
            // A null response is reported as NetworkError rather than AuthFailed.
            if (response == null) {
                dispatch(AuthEvent.AUTH_FAILED, "NetworkError");
                return false;
            }
            Logger.verbose("sendRequestVerify(), result:" + response.optJSONObject("result"));
            int statusCode = response.getJSONObject("result").getInt("statusCode");
            if (statusCode == 205) {
                JSONObject data = response.getJSONObject("data");
                if (data.has("retryPeriod")) {
                    owner.retryPeriod = data.getLong("retryPeriod");
                    // Raises the period to at least 10 s: a server value of 3000 becomes 10000,
                    // while 15000 stays 15000.
                    owner.retryPeriod = owner.retryPeriod > 1000 * 10 ? owner.retryPeriod : 10 * 1000;
                }
                return true;
            } else if (statusCode == 200) {
                JSONObject data = response.getJSONObject("data");
                // Stored on the owner before the success event is dispatched, so listeners can
                // already read it through toJson.
                owner.authToken = data.getString("authToken");
                dispatch(AuthEvent.AUTH_SUCCEEDED, null);
                return false;
            } else {
                switch (statusCode) {
                    // 403, 408 and 409 get specific reasons; any other code becomes AuthFailed.
                    case 403:
                        dispatch(AuthEvent.AUTH_FAILED, "WrongVerifyCode");
                        break;
                    case 408:
                        dispatch(AuthEvent.AUTH_FAILED, "TimeOut");
                        break;
                    case 409:
                        dispatch(AuthEvent.AUTH_FAILED, "WrongNumber");
                        break;
                    default:
                        dispatch(AuthEvent.AUTH_FAILED, "AuthFailed");
                        break;
                }
            }
        } catch (Exception e) {
            // Covers malformed replies, e.g. a 200 whose data has no authToken.
            dispatch(AuthEvent.AUTH_FAILED, "AuthFailed");
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void run() {
        // Reads accountName and verifyChannel from the owner now, not at the time verify was
        // called.
        pollVerify(owner.accountName, owner.verifyChannel, verifyCode);
    }
}
