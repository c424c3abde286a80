package com.belrino.moplusapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.belrino.moplusapp.call.CallActivity;
import com.belrino.moplusapp.call.FirstCallActivity;
import com.belrino.moplusapp.prov.CongratulationActivity;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.setting.SipSignatureActivity;
import com.belrino.moplusapp.utils.UIConstant.PreviousFunction;
import com.belrino.tiger.api.HSCall;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IProvMgr;
import com.tormerio.app.activity.AppContext;
import com.tormerio.commons.config.ConfigReader;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Screen helpers shared by the activities: account type for analytics, region, network state,
 * the provisioning steps after sign-in, mail and SMS intents.
 */
public class UIUtils {

    /** Set by SipSignatureActivity once the user has chosen a display name. */
    private static final String PREF_KEY_IS_SET_DISPLAYNAME = "sharepref_key_is_set_displayname";
    /** Set by FirstCallActivity once the test call was made or skipped. */
    private static final String PREF_KEY_ALREADY_TEST_CALL = "already_test_call";
    private static final String PREF_KEY_USER_SET_NOTIFICATION_ENTRANCE = "user_set_notification_entrance";

    /**
     * The account type reported to analytics: FreeCall, FreeText or GTalk for a Google user by
     * level, PhoneOnly for a user with only a number; null without an account.
     */
    public static String getFlurryUserTypeString() {
        IProvMgr provMgr = HSEngineTiger.getInstance().getProvMgr();
        HSLionAccount lionAccount = provMgr.getLionAccount();
        IGTalkAccount gtAccount = provMgr.getGTalkAccount();
        if (gtAccount != null && (lionAccount == null || lionAccount.hasSubAccount(HSLionAccount.SubAccountType.GOOGLE))) {
            switch (gtAccount.getUserLevel()) {
            case GTALK_AND_GVOICE_CALL:
                return "FreeCall";
            case GTALK_AND_GVOICE_CALL_MSG:
                return "FreeText";
            default:
                return "GTalk";
            }
        }
        if (lionAccount != null && lionAccount.hasSubAccount(HSLionAccount.SubAccountType.TEL)) {
            return "PhoneOnly";
        }
        return null;
    }

    /**
     * The user's region code (e.g. "US"): the SIM's country, else the network's, else the locale's.
     */
    public static String getSelfRegion() {
        Context context = AppContext.getContext();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(region) && tm != null) {
            region = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        return region.toUpperCase(Locale.ENGLISH);
    }

    /**
     * During provisioning, asks for a display name unless the user has set one; otherwise goes
     * on to the first-call step.
     */
    public static void startOrPassSignatureUI(Activity activity, PreviousFunction previousFunction) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        if (previousFunction == PreviousFunction.PROVISION && !prefs.getBoolean(PREF_KEY_IS_SET_DISPLAYNAME, false)) {
            Intent intent = new Intent(activity, SipSignatureActivity.class);
            intent.putExtra("previous_function", previousFunction);
            activity.startActivity(intent);
        } else {
            startOrPassFirstCallUI(activity, previousFunction, false);
        }
    }

    /**
     * During provisioning, offers the test call unless it was made or skipped before (always
     * when force is set); otherwise ends the flow on the congratulation page.
     */
    public static void startOrPassFirstCallUI(Activity activity, PreviousFunction previousFunction, boolean force) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        Intent intent;
        if (previousFunction == PreviousFunction.PROVISION
                && (force || prefs.getString(PREF_KEY_ALREADY_TEST_CALL, null) == null)) {
            intent = new Intent(activity, FirstCallActivity.class);
        } else {
            intent = new Intent(activity, CongratulationActivity.class);
        }
        intent.putExtra("previous_function", previousFunction);
        activity.startActivity(intent);
    }

    /**
     * Brings the call screen back while a call is going on.
     */
    public static void checkToLaunchCallActivity(Activity activity) {
        HSCall call = HSEngineTiger.getInstance().getPhoneMgr().getActiveCall();
        if (call != null && call.getCallState().isAlive()) {
            Intent intent = new Intent(activity, CallActivity.class);
            intent.putExtra("refresh_call_info", true);
            activity.startActivity(intent);
        }
    }

    /**
     * Opens the mail app with the recipients, subject and body; attachment and extras are
     * optional (null).
     */
    public static void sendEmail(Context context, String[] to, String subject, String body, Uri attachment,
            Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        Intent chooser = Intent.createChooser(intent, subject);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Opens the SMS app with the recipients (separated by ';') and body filled in.
     */
    public static void sendSMS(Context context, String to, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (to == null ? "" : to)));
        intent.putExtra("sms_body", body);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the earn-credit page after the test call.
     */
    public static void startCreditPage(Context context) {
        Intent intent = new Intent(context, EarnCreditActivity.class);
        intent.putExtra(EarnCreditActivity.FromWhereKey, EarnCreditActivity.FromWhere.kFrom_Testcall);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Fills size with the screen's width and height in pixels.
     */
    public static void getScreenSizeInPixel(Context context, int[] size) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        size[0] = metrics.widthPixels;
        size[1] = metrics.heightPixels;
    }

    /**
     * One entry, picked at random, of the config list at the key path; the value itself when it
     * is a single string; null when missing.
     */
    public static String pickConfigStringRandomly(String... path) {
        List list = ConfigReader.getList(path);
        if (list == null) {
            return ConfigReader.getString(path);
        }
        if (list.isEmpty()) {
            return null;
        }
        return String.valueOf(list.get(new Random().nextInt(list.size())));
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether a phone (GSM) call is ringing or going on.
     */
    public static boolean inPhoneCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * The active network's generation: 1 for Wi-Fi (or other non-mobile), 2, 3 or 4 for a mobile
     * network, 0 when unknown or not connected.
     */
    public static int getNetworkClass(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return 2;
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            return 3;
        case TelephonyManager.NETWORK_TYPE_LTE:
            return 4;
        default:
            return 0;
        }
    }

    /**
     * A text of the config in the user's language: the value at the key path, or, when that is a
     * map of languages, its entry for the current language, else its "Default" entry.
     */
    public static String getLocalizedRemoteString(String... path) {
        Map<String, Object> texts = ConfigReader.getMap(path);
        if (texts == null) {
            return ConfigReader.getString(path);
        }
        Object text = texts.get(Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH));
        if (text == null) {
            text = texts.get("Default");
        }
        return text == null ? null : text.toString();
    }

    /**
     * Records that the user has chosen the entrance notification setting himself.
     */
    public static void setUserEnabledNotificationEntrance() {
        Context context = AppContext.getContext();
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_KEY_USER_SET_NOTIFICATION_ENTRANCE, true).commit();
    }

    /**
     * An alert telling the user he is offline, with the given message and an OK button.
     */
    public static Dialog createSelfOfflineDialog(Activity activity, int messageId) {
        return new AlertDialog.Builder(activity).setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
