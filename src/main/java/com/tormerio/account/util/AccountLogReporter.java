/*
 * Sends account lifecycle events to AnalyticsTracker. Each method builds a fresh map whose "From"
 * entry is the account type's lower-case name, plus a "Reason" entry for failures, then logs it
 * under a fixed event name. Auth events use a "TPAccount_" prefix; sign-up, bind, unbind and
 * logout events use "HSAccount_". Nothing is returned or stored.
 */
package com.tormerio.account.util;

import com.tormerio.account.model.AccountType;
import com.tormerio.app.analytics.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

public class AccountLogReporter {
    
    /**
     * Called from BaseAccountProvider.notifyAuthResult on AUTH_SUCCEEDED, with that provider's
     * type.
     */
    public static void logAuthSucceeded(AccountType accountType) {
        Map<String, String> infoMap = new HashMap<String, String>();
        // A null account type throws here before anything is logged.
        infoMap.put("From", accountType.getLowerCaseName());
        AnalyticsTracker.logEvent("TPAccount_Auth_Succeeded", infoMap);
    }

    public static void logAuthFailed(AccountType accountType) {
        Map<String, String> infoMap = new HashMap<String, String>();
        infoMap.put("From", accountType.getLowerCaseName());
        AnalyticsTracker.logEvent("TPAccount_Auth_Failed", infoMap);
    }

    public static void logSignUpSucceeded(AccountType accountType) {
        Map<String, String> infoMap = new HashMap<String, String>();
        infoMap.put("From", accountType.getLowerCaseName());
        AnalyticsTracker.logEvent("HSAccount_SignUp_Succeeded", infoMap);
    }

    public static void logSignUpFailed(AccountType accountType, String reason) {
        Map<String, String> infoMap = new HashMap<String, String>();
        infoMap.put("From", accountType.getLowerCaseName());
        // The reason is stored as given; HashMap accepts null, so a null reason is still sent as a
        // null entry.
        infoMap.put("Reason", reason);
        AnalyticsTracker.logEvent("HSAccount_SignUp_Failed", infoMap);
    }

    public static void logBindSucceeded(AccountType accountType) {
        Map<String, String> infoMap = new HashMap<String, String>();
        infoMap.put("From", accountType.getLowerCaseName());
        AnalyticsTracker.logEvent("HSAccount_Bind_Succeeded", infoMap);
    }

    public static void logBindFailed(AccountType accountType, String reason) {
        Map<String, String> infoMap = new HashMap<String, String>();
        infoMap.put("From", accountType.getLowerCaseName());
        infoMap.put("Reason", reason);
        AnalyticsTracker.logEvent("HSAccount_Bind_Failed", infoMap);
    }

    public static void logUnbindSucceeded(AccountType accountType) {
        Map<String, String> infoMap = new HashMap<String, String>();
        infoMap.put("From", accountType.getLowerCaseName());
        AnalyticsTracker.logEvent("HSAccount_Unbind_Succeeded", infoMap);
    }

    public static void logUnbindFailed(AccountType accountType, String reason) {
        Map<String, String> infoMap = new HashMap<String, String>();
        infoMap.put("From", accountType.getLowerCaseName());
        infoMap.put("Reason", reason);
        AnalyticsTracker.logEvent("HSAccount_Unbind_Failed", infoMap);
    }
    
    public static void logLogoutSucceeded() {
        // Logout is not tied to an account type, so this is the only event sent without a
        // parameter map.
        AnalyticsTracker.logEvent("HSAccount_Logout_Succeeded");
    }

    public static void logLogoutFailed(String reason) {
        // Only the reason is recorded, since logout has no source account type.
        Map<String, String> infoMap = new HashMap<String, String>();
        infoMap.put("Reason", reason);
        AnalyticsTracker.logEvent("HSAccount_Logout_Failed", infoMap);
    }

}
