/*
 * Builds the remote public identity for a SIP call or message: it completes plain numbers, adds a
 * route prefix for calls to ordinary numbers, and lets Utils format the result for the given
 * message type.
 */
package com.belrino.tiger.sip;

import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.prov.LionAccount;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.Utils;

public class SipUtils {
    public static String getRemoteUri(String prefixNumber, String remoteName, IPhoneMgr.RouteType routeType, int msgType) {

        String formattedNumber;
        // Names that contain "@" and the name "1001" pass through unchanged; all others go through
        // number completion.
        if (!remoteName.contains("@") && !remoteName.equals("1001") ) {
            formattedNumber = Utils.getCompletedNumber(remoteName);
        } else {
            formattedNumber = remoteName;
        }

        if (IPhoneMgr.RouteType.SIP_TO_NUMBER == routeType) {
            // The prefix depends on whether the caller's sub-account is verified; for example
            // "+861234" with a verified account becomes "98800861234", since replace swaps every
            // "+" in the string.
            String prefix = SipUtils.isAccountVerified(prefixNumber)? "98800" : "98700";
            if (formattedNumber.startsWith("+")) {
                formattedNumber = formattedNumber.replace("+", prefix);
            } else {
                formattedNumber = prefix + formattedNumber;
            }
        }

        return Utils.getFormattedPublicId(msgType, formattedNumber);
    }

    public static boolean isAccountVerified(String number) {

        // Stays false when no account is loaded.
        boolean verified = false;
        LionAccount lionAccount = (LionAccount) ProvMgr.getInstance().getLionAccount();
        if (null != lionAccount) {
            verified = lionAccount.isSubAccountVerified(number);
        }
        return verified;
    }
}
