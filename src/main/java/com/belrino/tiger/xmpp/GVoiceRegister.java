/*
 * Logs a user in with name and password, stores the returned auth token on the account, then reads
 * an account page line by line to work out the voice number, SMS token, forwarding phones and user
 * level. Every web request goes through GVoiceHTTPHandler.getInfoFromWeb with a LineDealer that is
 * handed response lines and keeps what it recognises. login must store the token before
 * getGvoiceInfo can use it, and refreshGvoiceCredit reads the token from the account held by
 * ProvMgr. login copies the results onto the GTalkAccount.
 */
package com.belrino.tiger.xmpp;

import android.os.Build;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSConfigContainer.HSConfigKey;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IGTalkAccount.UserLevel;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.prov.GTalkAccount;
import com.belrino.tiger.prov.ProvMgr;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GVoiceRegister {
    /**
     * Fixed values sent as the accountType, service and source form fields of the login request.
     */
    private static final String ACCOUNT_TYPE = "GOOGLE";
    private static final String SERVICE = "grandcentral";
    private static final String SOURCE = "examplesoft-client-1.0";
    private static final String ENC = "UTF-8";

    /**
     * login maps the server's Error and Info fields to these values. NETWORK_ERROR is also the
     * fallback for a failed fetch, a missing account page or an unrecognised error code.
     */
    public static enum LoginResult { 
        SUCCESS, 
        INVALID_SECOND_FACTOR, 
        USER_OR_PASSWD_WRONG, 
        NETWORK_ERROR, 
        WEB_LOGIN_REQUIRED,
        ACCOUNT_DISABLED, 
    };

    /**
     * Built only by AccountLevelDealer.getGvoiceInfos. gvoiceNumber stays null unless the phone
     * number library accepts it as a valid number.
     */
    public class GVoiceInfo {
        public String gvoiceNumber;
        public UserLevel accountLevel;
        public String smsToken;
        
        /**
         * forwarding phones
         */
        public JSONObject forwardPhones;
    }

    /**
     * Returns null for a null token or a failed fetch, and login reports that as NETWORK_ERROR.
     * Otherwise the result is never null, even when the page lacked fields; in that case the level
     * falls back to GTALK_CALL_MSG.
     */
    public GVoiceInfo getGvoiceInfo(String gvoiceToken) {
        Logger.debug("getGvoiceInfo()");
        if (gvoiceToken == null) {
            return null;
        }
        GVoiceInfo gvoiceInfo = null;

        // Check gvoice account
        String urlString = EngineTigerImpl
                .getInstance()
                .getConfig()
                .getString(
                        HSConfigKey.GVOICE_URL_CHECK_ACCOUNT);
        // A new dealer is made on every call because it accumulates counts and values across
        // lines.
        AccountLevelDealer dealer = new AccountLevelDealer();
        boolean fetchSuccess = GVoiceHTTPHandler.getInfoFromWeb(urlString, dealer,
                30000, gvoiceToken);
        if (fetchSuccess) {
            gvoiceInfo = dealer.getGvoiceInfos();
        }
        return gvoiceInfo;
    }

    /**
     * Counts recognised lines rather than distinct kinds, so the same kind of line seen twice
     * counts twice toward PARAMS_NUMS.
     */
    class AccountLevelDealer implements GVoiceHTTPHandler.LineDealer {
        AccountLevelDealer() {
            hasTag = false;
            params = 0;
            forwardPhones = null;
        }

        private int params;
        private String gvoiceNumber;
        private boolean hasTag;
        private String smsToken;
        private JSONObject forwardPhones;
        private static final int PARAMS_NUMS = 4;

        public boolean deal(String line, Object[] arg) {
            if (line.contains("{'raw':")) {
                // Splits on single quotes and takes element 3. For "x = {'raw':'+15551234567'}"
                // the parts are "x = {", "raw", ":", "+15551234567", "}", so element 3 is the
                // number. A line with fewer than three quotes throws
                // ArrayIndexOutOfBoundsException.
                gvoiceNumber = line.split("\\'")[3];
                params++;
            } else if (line.contains("'_rnr_se'")) {
                smsToken = line.split("\\'")[3];
                params++;
            } else if (line.contains("var _gcData")) {
                hasTag = true;
                params++;
            } else if (line.contains("'phones': ")) {
                // Takes the text after the "'phones': " prefix and drops the last character of the
                // line. For "'phones': {...}," that leaves "{...}".
                int startIndex = line.indexOf("'phones': ");
                String forwardInfoStr = line.substring(startIndex + "'phones': ".length(),
                        line.length() - 1);
                Logger.debug("forwardInfoStr " + forwardInfoStr);
                try {
                    forwardPhones = new JSONObject(forwardInfoStr);
                } catch (JSONException e) {
                    // On a parse failure forwardPhones stays null, but the line still counts
                    // toward the four.
                    Logger.debug("parse forward info error " + e.getMessage());
                }
                params++;
            }
            // Reports done only when exactly four recognised lines have been counted.
            if (params == PARAMS_NUMS) {
                return true;
            } else {
                return false;
            }
        }

        public GVoiceInfo getGvoiceInfos() {
            Logger.debug("AccountLevelDealer, getGvoiceInfos()");
            final GVoiceInfo gvoiceInfo = new GVoiceInfo();

            // If fewer than four lines matched, only the basic level is set, and the number, token
            // and forwarding phones stay null.
            if (PARAMS_NUMS > params) {
                Logger.debug("AccountLevelDealer, getGvoiceInfos(), did not get enough parameters");
                gvoiceInfo.accountLevel = UserLevel.GTALK_CALL_MSG;
            } else {
                gvoiceInfo.forwardPhones = forwardPhones;
                // The base level depends on whether the page marker line was seen. A valid number
                // below upgrades it to GTALK_AND_GVOICE_CALL_MSG.
                gvoiceInfo.accountLevel = hasTag ? UserLevel.GTALK_AND_GVOICE_CALL
                        : UserLevel.GTALK_CALL_MSG;
                Logger.debug("AccountLevelDealer, getGvoiceInfos(), gvoice number before format = "
                        + gvoiceNumber);

                if(!TextUtils.isEmpty(smsToken)) {
                    gvoiceInfo.smsToken = smsToken;
                }
                if (gvoiceNumber != null) {
                    PhoneNumber number = null;
                    try {
                        // Region "ZZ" means no default region, so only numbers in international
                        // form, with a leading +, parse.
                        number = PhoneNumberUtil.getInstance().parse(gvoiceNumber, "ZZ");
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                        // Returning early keeps the level set from hasTag, along with
                        // forwardPhones and smsToken, but leaves the number null.
                        return gvoiceInfo;
                    }
                    if (PhoneNumberUtil.getInstance().isValidNumber(number)) {
                        gvoiceInfo.gvoiceNumber = gvoiceNumber;
                        gvoiceInfo.accountLevel = UserLevel.GTALK_AND_GVOICE_CALL_MSG;
                    }
                }
                Logger.debug("AccountLevelDealer, getGvoiceInfos(), gvoiceNumber = " + gvoiceNumber
                        + "accountLevel = " + gvoiceInfo.accountLevel);
            }

            return gvoiceInfo;
        }
    }

    /**
     * Does nothing when no account exists. The first regex match on any line is stored whole as
     * the credit, and if nothing matches the stored credit is left unchanged.
     */
    public void refreshGvoiceCredit() {
        IGTalkAccount account = ProvMgr.getInstance().getGTalkAccount();
        if (account == null) {
            return;
        }

        final GTalkAccount acc = (GTalkAccount) account;
        GVoiceHTTPHandler.LineDealer creditDealer = new GVoiceHTTPHandler.LineDealer() {
            Pattern pattern = Pattern.compile(HSEngineTiger.getInstance().getConfig()
                    .getString(HSConfigKey.GVOICE_CREDIT_PATTERN));

            public boolean deal(String line, Object[] arg) {
                if (line != null) {
                    // A newline is appended so that patterns expecting a line end can match at the
                    // end of the line.
                    Matcher matcher = pattern.matcher(line + "\n");
                    if (matcher.find()) {
                        String creditStr = matcher.toMatchResult().group(0);
                        Logger.debug("refreshGvoiceCreditAsync, credit = " + creditStr);
                        acc.setCredit(creditStr);
                        return true;
                    }
                }
                return false;
            }
        };

        GVoiceHTTPHandler.getInfoFromWeb(HSEngineTiger.getInstance().getConfig()
                .getString(HSConfigKey.GVOICE_FETCH_CREDIT), creditDealer, 0, acc.getGvoiceToken());
    }

    /**
     * Builds a form-encoded query, fetches it, and parses the key=value lines. On an Auth value it
     * fetches account details; otherwise it maps the error. The configured login URL wins over the
     * built-in one.
     */
    public LoginResult login(String userName, String password, GTalkAccount gTalkAccount) {
        Logger.debug("login(), user = " + userName);
        String url;
        if (EngineTigerImpl.getInstance().getConfig().
                getString(HSConfigKey.GVOICE_URL_LOGIN) != null) {
            url = EngineTigerImpl.getInstance().getConfig().
                    getString(HSConfigKey.GVOICE_URL_LOGIN);
        } else {
            url = "https://www.google.com/accounts/ClientLogin";

            Logger.debug("login(), ConfigurePlistReader.GoogleURLsAPIURLsLogin "
                    + "is null, so just return");
            Map<String, String> data = new HashMap<String, String>();
            data.put("Phone", new StringBuffer().append(Build.MANUFACTURER + "/" + Build.MODEL + "/")
                    .toString());
            data.put("Framware Version", Build.VERSION.RELEASE);
        }
        final StringBuilder postString = new StringBuilder();
        GvoiceLoginDealer dealer = new GvoiceLoginDealer();
        try {
            postString.append(URLEncoder.encode("accountType", ENC)).append("=").append(URLEncoder.encode(ACCOUNT_TYPE, ENC)).append("&")
            .append(URLEncoder.encode("Email", ENC)).append("=").append(URLEncoder.encode(userName, ENC)).append("&")
            .append(URLEncoder.encode("Passwd", ENC)).append("=").append(URLEncoder.encode(password, ENC)).append("&")
            .append(URLEncoder.encode("service", ENC)).append("=").append(URLEncoder.encode(SERVICE, ENC)).append("&")
            .append(URLEncoder.encode("source", ENC)).append("=").append(URLEncoder.encode(SOURCE, ENC));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("login(), UnsupportedEncodingException happens");
            // An encoding failure is reported the same way as a network failure.
            return LoginResult.NETWORK_ERROR;
        }
        
        boolean succ = GVoiceHTTPHandler.getInfoFromWeb(url + "?=" + postString.toString(),
                dealer, 5000, null);
        if (!succ) {
            return LoginResult.NETWORK_ERROR;
        }
        HashMap loginResultInfo = dealer.getGVoiceLoginResultInfo();
        // A non-empty Auth value counts as a successful login. The token is stored before the
        // account fetch, so it stays on the account even if that fetch fails.
        if (!TextUtils.isEmpty((String)loginResultInfo.get("Auth"))) {
            gTalkAccount.setGvoiceToken((String)loginResultInfo.get("Auth"));
            Logger.debug("login(), get gvoice token successfully");
            GVoiceInfo gVoiceInfo = getGvoiceInfo(gTalkAccount.getGvoiceToken());
            if (gVoiceInfo == null) {
                return LoginResult.NETWORK_ERROR;   
            } else {
                gTalkAccount.setGvoiceNumber(gVoiceInfo.gvoiceNumber);
                gTalkAccount.setSmsToken(gVoiceInfo.smsToken);
                gTalkAccount.setUserLevel(gVoiceInfo.accountLevel);
                gTalkAccount.setGVoiceForwardNumbers(gVoiceInfo.forwardPhones);
                Logger.debug("login(), get gvoice info successfully, number = " + gVoiceInfo.gvoiceNumber
                        + ", account level = " + gVoiceInfo.accountLevel);
                return LoginResult.SUCCESS;
            }
        } else {
            // A response with neither Auth nor Error is treated as a network error.
            // BadAuthentication is refined by Info, and any other error code falls through to
            // NETWORK_ERROR at the end.
            String error = (String)loginResultInfo.get("Error");
            if (error == null) {
                return LoginResult.NETWORK_ERROR;
            }
            if (error.equals("BadAuthentication")) {
                String info = (String)loginResultInfo.get("Info");
                if ("InvalidSecondFactor".equals(info)) {
                    return LoginResult.INVALID_SECOND_FACTOR;
                }
                if ("WebLoginRequired".equals(info)) {
                    return LoginResult.WEB_LOGIN_REQUIRED;
                }
                return LoginResult.USER_OR_PASSWD_WRONG;
            }
            if (error.equals("AccountDisabled")) {
                return LoginResult.ACCOUNT_DISABLED;
            }
        }
        return LoginResult.NETWORK_ERROR;
    }

    /**
     * Collects "key=value" response lines into a map. Its deal always returns false, so it never
     * reports that it has finished.
     */
    class GvoiceLoginDealer implements GVoiceHTTPHandler.LineDealer {
        GvoiceLoginDealer() {
            loginResultInfo = new HashMap();
        }

        private HashMap loginResultInfo;

        public boolean deal(String line, Object[] arg) {
            if (line != null) {
                // The limit of 2 splits only at the first '=', so "Auth=abc=def" gives key "Auth"
                // and value "abc=def". Lines without '=' are skipped, and a repeated key keeps its
                // last value.
                String[] nodes = line.split("\\=", 2);
                if (nodes != null) {
                    if (nodes.length == 2) {
                        loginResultInfo.put(nodes[0], nodes[1]);
                    }
                }
            }
            return false;
        }

        public HashMap getGVoiceLoginResultInfo() {
            return loginResultInfo;
        }
    }


}
