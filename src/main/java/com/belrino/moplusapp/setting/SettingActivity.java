/*
 * Builds the settings screen: the telephone and Google account rows with the XMPP online status, a
 * notification toggle, and entries that open the invite, wallpaper, about, privacy, credits, rates
 * and signature screens. onCreate inflates the layout, fills it through initView, then registers
 * this activity with the engine as an XMPP status observer, a GTalk account listener and a
 * provisioning listener. onDestroy removes all three registrations. Each engine callback posts its
 * redraw through runOnUiThread, re-reading the accounts from the provisioning manager. Every click
 * goes through onClick, which dispatches on the view id; the two account rows hand off to
 * onGmailAccountClicked or onTelAccountClicked, which pick the next screen.
 */
package com.belrino.moplusapp.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.tormerio.app.activity.AppContext;
import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.invite.AddFriendActivity;
import com.belrino.moplusapp.prov.ConfirmNumberActivity;
import com.belrino.moplusapp.prov.GmailProvisionActivity;
import com.belrino.moplusapp.prov.ProvBaseActivity;
import com.belrino.moplusapp.prov.TelProvisionActivity;
import com.belrino.moplusapp.utils.NotificationMgr;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;
import com.belrino.moplusapp.utils.UIConstant.PreviousFunction;
import com.belrino.moplusapp.utils.UIUtils;
import com.belrino.moplusapp.view.CustomCheckView;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IGTalkAccount.UserLevel;
import com.belrino.tiger.api.IPhoneMgr.IOnlineStatusObserver;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.api.IProvMgr;
import com.belrino.tiger.api.IProvMgr.AccountUpdateResult;
import com.belrino.tiger.api.IProvMgr.IGtalkAccountListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The provMgr and phoneMgr fields used throughout are inherited from ProvBaseActivity, as is the
 * base onStatusChanged that this class forwards to.
 */
@SuppressLint("HandlerLeak")
public class SettingActivity extends ProvBaseActivity implements OnClickListener, IOnlineStatusObserver, IGtalkAccountListener {

    /**
     * Managed dialog ids passed to showDialog and built in onCreateDialog; id 101, used by
     * onTelAccountClicked, has no case here and falls to the default branch that delegates to
     * super.
     */
    private final static int DIALOG_COMFIRM_GMAIL_LOGIN = 0;
    private final static int DIALOG_APP_ABOUT = 1;

    /**
     * Cached by initView and written on every onResume, so they are null until initView has run;
     * onResume therefore depends on onCreate running first.
     */
    private TextView signatureText;
    private ViewGroup signatureArea;
    private View seperatorAboveSignature;

    /**
     * Treats the Google row as bound when the lion account carries a GOOGLE sub-account or a GTalk
     * account exists; bound opens GmailAccountActivity and finishes this screen, unbound logs
     * "Bind" and asks the user to log in.
     */
    private void onGmailAccountClicked() {
        IProvMgr provMgr = HSEngineTiger.getInstance().getProvMgr();
        HSLionAccount lionAccount = provMgr.getLionAccount();
        IGTalkAccount gtalkAccount = provMgr.getGTalkAccount();
        if (lionAccount != null) {
            Logger.debug("onclick rl_setting_gmail_account_touch_area lionAccount:" + lionAccount.toString());
        }
        if ((lionAccount != null && lionAccount.hasSubAccount(SubAccountType.GOOGLE)) || gtalkAccount != null) {

            Map<String, String> arg = new HashMap<String, String>();
            // Stays "Unknown" for a GTalk account whose level is none of the three cases below;
            // "GoogleLogin" means only the lion account's Google sub-account is present.
            String gtalk = "Unknown";
            if (gtalkAccount == null) {
                gtalk = "GoogleLogin";
            } else {

                switch (gtalkAccount.getUserLevel()) {
                    case GTALK_AND_GVOICE_CALL_MSG:
                        gtalk = "FreeText";
                        break;
                    case GTALK_AND_GVOICE_CALL:
                        gtalk = "FreeCall";
                        break;
                    case GTALK_CALL_MSG:
                        gtalk = "GTalk";
                        break;
                    default:
                        break;
                }
            }

            arg.put("AccountType", gtalk);
            AnalyticsTracker.logEvent("Settings_GoogleAccount_Clicked", arg);

            // finish() runs after startActivity, so the settings screen is dropped once the
            // account screen is launched.
            startActivity(new Intent(this, GmailAccountActivity.class));
            finish();
        } else {

            Map<String, String> arg1 = new HashMap<String, String>();
            arg1.put("AccountType", "Bind");
            AnalyticsTracker.logEvent("Settings_GoogleAccount_Clicked", arg1);

            AnalyticsTracker.logEvent("GoogleAccount_Login_Alert_Viewed");

            // The dialog is built once by onCreateDialog and reused on later clicks until
            // onDestroy removes it.
            showDialog(DIALOG_COMFIRM_GMAIL_LOGIN);
        }
    }


    /**
     * Decision order: no lion account shows dialog 101; a bound TEL sub-account opens
     * TelAccountActivity; otherwise a valid SIM number goes to ConfirmNumberActivity, a
     * GTALK_AND_GVOICE_CALL_MSG account also goes there, and anything else goes to
     * TelProvisionActivity; every branch except the dialog finishes this screen and logs
     * Settings_BelrinoAccount_Clicked.
     */
    private void onTelAccountClicked() {
        IProvMgr provMgr = HSEngineTiger.getInstance().getProvMgr();
        HSLionAccount lionAccount = provMgr.getLionAccount();
        IGTalkAccount gtalkAccount = provMgr.getGTalkAccount();
        if (lionAccount != null) {
            Logger.debug("onclick setting_tel_touch_area lionAccount:" + lionAccount.toString());
            if (lionAccount != null && lionAccount.hasSubAccount(SubAccountType.TEL)) {
                startActivity(new Intent(this, TelAccountActivity.class));
                finish();

                // These lines still run after finish(), because finish() does not end the current
                // method.
                Map<String, String> arg1 = new HashMap<String, String>();
                arg1.put("AccountType", "View");
                AnalyticsTracker.logEvent("Settings_BelrinoAccount_Clicked", arg1);

            } else {
                boolean hasSIM = false;
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Only SIM_STATE_READY counts; an absent, locked or unknown SIM leaves
                // isPhoneValid false and skips to the GTalk or provisioning branch.
                if (TelephonyManager.SIM_STATE_READY == tm.getSimState()) {
                    hasSIM = true;
                }

                // Check whether the SIM reports a valid own number for its country
                String phoneNumber = "";
                boolean isPhoneValid = false;
                if (hasSIM) {
                    // The SIM's own number is checked against the SIM's country, e.g. a SIM ISO of
                    // "us" becomes region "US" for parsing.
                    phoneNumber = tm.getLine1Number();
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        // Locale.ENGLISH keeps the upper-casing independent of the device locale,
                        // so region codes are not altered by locale-specific case rules.
                        String cCode = tm.getSimCountryIso().toUpperCase(Locale.ENGLISH);
                        isPhoneValid = phoneUtil.isValidNumber(phoneUtil.parse(phoneNumber, cCode));
                    } catch (Exception e) {
                        isPhoneValid = false;
                    }
                }


                if (isPhoneValid) {
                    Intent intent = new Intent(this, ConfirmNumberActivity.class);
                    intent.putExtra("previous_function", PreviousFunction.SETTING);
                    // Sent as false here; the GTalk branch below omits this extra entirely.
                    intent.putExtra("input_another_number", false);
                    startActivity(intent);
                    finish();

                    Map<String, String> arg = new HashMap<String, String>();
                    arg.put("AccountType", "Bind");
                    AnalyticsTracker.logEvent("Settings_BelrinoAccount_Clicked", arg);
                } else {

                    // Only this user level is sent to number confirmation without a usable SIM
                    // number; every other case goes to TelProvisionActivity.
                    if (gtalkAccount != null && gtalkAccount.getUserLevel() == UserLevel.GTALK_AND_GVOICE_CALL_MSG) {
                        Intent intent = new Intent(this, ConfirmNumberActivity.class);
                        intent.putExtra("previous_function", PreviousFunction.SETTING);
                        startActivity(intent);

                        Map<String, String> arg = new HashMap<String, String>();
                        arg.put("AccountType", "Bind");
                        AnalyticsTracker.logEvent("Settings_BelrinoAccount_Clicked", arg);

                        finish();
                        // The return stops control from falling through and also starting
                        // TelProvisionActivity below.
                        return;
                    }
                    Intent intent = new Intent(this, TelProvisionActivity.class);
                    intent.putExtra("previous_function", PreviousFunction.SETTING);
                    startActivity(intent);
                    finish();

                    Map<String, String> arg = new HashMap<String, String>();
                    arg.put("AccountType", "Bind");
                    AnalyticsTracker.logEvent("Settings_BelrinoAccount_Clicked", arg);
                }
            }
        } else {
            // No case in onCreateDialog builds 101, so its dialog comes from the superclass.
            showDialog(101);
        }
    }

    /**
     * Must run on the UI thread, which is why the callbacks post it via runOnUiThread. The avatar
     * is always hidden. The status row is hidden only when there is no GTalk account and XMPP is
     * not CONNECTING. The name label prefers the GTalk account, then the first Google sub-account,
     * then hides the name and shows only the type label. The row's click listener is re-attached
     * on every call.
     */
    final void refreshGtalkAccountArea(HSLionAccount lionAccount, IGTalkAccount gtalkAccount) {
        Logger.debug(String.format("refreshGtalkAccountArea(lionAccount=%s,gtalkAccount=%s)", lionAccount, gtalkAccount));
        RelativeLayout rlGmailAccount = (RelativeLayout) findViewById(R.id.rl_setting_gmail_account_touch_area);

        rlGmailAccount.setOnClickListener(this);
        ImageView gmailAvatar = (ImageView) findViewById(R.id.img_setting_gmail_avatar);
        TextView gmailAccountName = (TextView) findViewById(R.id.tv_setting_gmail_account);
        TextView gmailAccountType = (TextView) findViewById(R.id.tv_setting_gmail_account_type);

        ImageView setting_gmail_online_status = (ImageView) findViewById(R.id.setting_gmail_online_status);

        TextView setting_gmail_online_status_text = (TextView) findViewById(R.id.setting_gmail_online_status_text);
        if (gtalkAccount == null) {
            // Reads the status through the inherited phoneMgr, while setAccountStatus reads it
            // through the engine singleton.
            OnlineStatus onlineStatus = phoneMgr.getOnlineStatus(PhoneType.XMPP_PHONE);
            // For example, with no GTalk account, ONLINE hides the status icon and text, while
            // CONNECTING shows the "connecting" text with the icon gone.
            if (onlineStatus != OnlineStatus.CONNECTING) {
                gmailAvatar.setVisibility(View.INVISIBLE);
                setting_gmail_online_status.setVisibility(View.INVISIBLE);
                setting_gmail_online_status_text.setVisibility(View.INVISIBLE);
            } else {
                gmailAvatar.setVisibility(View.INVISIBLE);
                setAccountStatus(setting_gmail_online_status, setting_gmail_online_status_text);
            }

        } else {
            gmailAvatar.setVisibility(View.INVISIBLE);
            setAccountStatus(setting_gmail_online_status, setting_gmail_online_status_text);
        }
        if (gtalkAccount != null) {
            if (gtalkAccount.getUserLevel() == UserLevel.GTALK_AND_GVOICE_CALL_MSG) {
                // At this level the row shows the formatted Google Voice number under the app's
                // own account label rather than the Gmail address.
                gmailAccountName.setText(PhoneNumberFormatter.getFormattedNumber(gtalkAccount.getGvoiceNumber()));
                gmailAccountName.setVisibility(View.VISIBLE);
                gmailAccountType.setText(R.string.account_belrino_account);
                gmailAccountType.setVisibility(View.VISIBLE);
            } else {
                gmailAccountName.setText(gtalkAccount.getGmail());
                gmailAccountName.setVisibility(View.VISIBLE);
                gmailAccountType.setText(R.string.text_google_account);
                gmailAccountType.setVisibility(View.VISIBLE);
            }
        } else if (lionAccount != null && lionAccount.hasSubAccount(SubAccountType.GOOGLE)) {
            // hasSubAccount was checked just above, so the first GOOGLE sub-account in the list is
            // the one displayed.
            HSLionAccount.ILionSubAccount subAccount = lionAccount.getSubAccounts(SubAccountType.GOOGLE).get(0);
            gmailAccountName.setText(subAccount.getAccountName());
            gmailAccountName.setVisibility(View.VISIBLE);
            gmailAccountType.setText(R.string.account_belrino_account);
            gmailAccountType.setVisibility(View.VISIBLE);
        } else {
            gmailAccountName.setVisibility(View.INVISIBLE);
            gmailAccountType.setText(R.string.account_belrino_account);
            gmailAccountType.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Wraps the image in a new CustomCheckView on each call with the unchecked and checked frames;
     * its listener is this activity, whose onClick treats setting_notif_control_image the same as
     * the notification row.
     */
    private void refreshNotifChecked(boolean checked) {

        ImageView setting_notif_control_image = (ImageView) findViewById(R.id.setting_notif_control_image);
        CustomCheckView checkView = new CustomCheckView(setting_notif_control_image, R.drawable.customize_control_frame_new, R.drawable.customize_control_frame_checked);
        checkView.setChecked(checked);
        checkView.setOnClickListener(this);
    }

    /**
     * Makes both views visible, then maps the XMPP status: ONLINE to green, BUSY to red, OFFLINE
     * and UNKNOWN to gray, and CONNECTING to text only with the icon gone. Any other value leaves
     * the previous text and icon in place.
     */
    private void setAccountStatus(ImageView mOnlineStatusIcon, TextView mOnlineStatusText) {
        mOnlineStatusIcon.setVisibility(View.VISIBLE);
        mOnlineStatusText.setVisibility(View.VISIBLE);
        OnlineStatus status = HSEngineTiger.getInstance().getPhoneMgr().getOnlineStatus(PhoneType.XMPP_PHONE);
        switch (status) {

            case ONLINE:
                mOnlineStatusText.setText(R.string.text_online);
                mOnlineStatusIcon.setVisibility(View.VISIBLE);
                mOnlineStatusIcon.setBackgroundResource(R.drawable.online_green_small);
                break;
            case BUSY:
                mOnlineStatusText.setText(R.string.text_busy);
                mOnlineStatusIcon.setVisibility(View.VISIBLE);
                mOnlineStatusIcon.setBackgroundResource(R.drawable.online_red_small);
                break;
            case OFFLINE:
            case UNKNOWN:
                mOnlineStatusText.setText(R.string.text_offline);
                mOnlineStatusIcon.setVisibility(View.VISIBLE);
                mOnlineStatusIcon.setBackgroundResource(R.drawable.online_gray_small);
                break;
            case CONNECTING:
                mOnlineStatusText.setText(R.string.text_connecting);
                mOnlineStatusIcon.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Fills both account rows, wires click listeners and the notification toggle state, sets up
     * the shared header, and stores the signature views that onResume later fills.
     */
    protected void initView() {
        HSLionAccount lionAccount = provMgr.getLionAccount();
        IGTalkAccount gtalkAccount = provMgr.getGTalkAccount();
        if (lionAccount != null) {
            Logger.debug("lionAccount:" + lionAccount.toString());
        }
        if (gtalkAccount != null) {
            Logger.debug("GtalkAccount:" + gtalkAccount.getGmail());
        }
        refreshTelAccountArea();
        refreshGtalkAccountArea(lionAccount, gtalkAccount);

        findViewById(R.id.setting_invite_touch_area).setOnClickListener(this);
        findViewById(R.id.rl_setting_app_wallpaper_area).setOnClickListener(this);
        findViewById(R.id.setting_app_notif_control_area).setOnClickListener(this);
        refreshNotifChecked(NotificationMgr.getInstance().isEntranceNotificationEnabled());
        findViewById(R.id.setting_app_about_area).setOnClickListener(this);

        findViewById(R.id.header_back_btn).setOnClickListener(this);
        // The divider depends only on a GOOGLE sub-account on the lion account; a GTalk account
        // alone leaves it gone.
        findViewById(R.id.setting_gmail_divider).setVisibility(
                lionAccount != null && lionAccount.hasSubAccount(SubAccountType.GOOGLE) ? View.VISIBLE : View.GONE);
        // The shared header layout is reused, so buttons this screen does not need are hidden and
        // the title is set here.
        findViewById(R.id.header_right_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.header_del_btn).setVisibility(View.GONE);
        TextView headerText = (TextView) findViewById(R.id.header_title_textview);
        headerText.setVisibility(View.VISIBLE);
        headerText.setText(R.string.preference_category_setting);
        findViewById(R.id.setting_app_privacy_area).setOnClickListener(this);
        findViewById(R.id.setting_app_balance_area).setOnClickListener(this);
        findViewById(R.id.setting_app_rates_area).setOnClickListener(this);
        findViewById(R.id.setting_app_buy_credits_area).setOnClickListener(this);

        seperatorAboveSignature = findViewById(R.id.seperatorAboveSignature);
        signatureText = (TextView) findViewById(R.id.setting_app_profile_text);
        signatureArea = (ViewGroup) findViewById(R.id.setting_app_profile_area);
        signatureArea.setOnClickListener(this);
    }

    /**
     * Reacts only to REFRESH_SUCCESS_WITH_SUB_ACCOUNT_UNBOUND. A row is redrawn only when both the
     * reported account and the current lion account carry that sub-account type. GOOGLE is checked
     * before TEL, so at most one row is refreshed per callback.
     */
    @Override
    public void onAccountUpdated(final HSLionAccount account, AccountUpdateResult result) {
        if (result == AccountUpdateResult.REFRESH_SUCCESS_WITH_SUB_ACCOUNT_UNBOUND) {
            ((Activity) this).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final HSLionAccount lionAccount = HSEngineTiger.getInstance().getProvMgr().getLionAccount();
                    if (lionAccount == null) {
                        Logger.error("onAccoutUpdated(), sub account is unbound but lion account is null");
                        return;
                    }

                    if (account.hasSubAccount(SubAccountType.GOOGLE) && lionAccount.hasSubAccount(SubAccountType.GOOGLE)) {
                        // Passing null for the GTalk account sends refreshGtalkAccountArea through
                        // its sub-account and no-account branches even if a GTalk account exists.
                        refreshGtalkAccountArea(account, null);
                    } else if (account.hasSubAccount(SubAccountType.TEL) && lionAccount.hasSubAccount(SubAccountType.TEL)) {
                        refreshTelAccountArea();
                    }
                }
            });
        }
    }

    @Override
    public void onAccountUpdated(IGTalkAccount account) {
        Logger.debug("onAccountUpdated:" + account);
        ((Activity) this).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Ignores the account argument and re-reads both accounts, so the row reflects the
                // manager's current state when the Runnable runs.
                refreshGtalkAccountArea(provMgr.getLionAccount(), provMgr.getGTalkAccount());
            }
        });
    }

    /**
     * Screens opened here, other than those reached through the two account rows, are started
     * without finishing settings, so back returns to this screen.
     */
    @Override
    public void onClick(View v) {
        Logger.debug("onClick(view)" + v.getId());
        int id = v.getId();
        if (id == R.id.setting_invite_touch_area) {

            AnalyticsTracker.logEvent("Settings_Invite_Clicked");

            Intent intent = new Intent(this, AddFriendActivity.class);
            intent.putExtra("father_activity", "Settings");
            // Always sends UNKNOWN_LEVEL, whatever the user's actual GTalk level is.
            intent.putExtra("iHSAccountLevel", IGTalkAccount.UserLevel.UNKNOWN_LEVEL);
            startActivity(intent);
        } else if (id == R.id.setting_bound_area || id == R.id.setting_inbox_bind_area) {
            onTelAccountClicked();
        } else if (id == R.id.rl_setting_gmail_account_touch_area) {
            onGmailAccountClicked();
        } else if (id == R.id.rl_setting_app_wallpaper_area) {
            AnalyticsTracker.logEvent("Settings_Wallpaper_Clicked");
            startActivity(new Intent(this, WallPaperActivity.class));
        } else if (id == R.id.setting_app_notif_control_area || id == R.id.setting_notif_control_image) {
            // Reads the stored flag, writes its inverse, marks the choice as user-made and redraws
            // with the same inverse; e.g. enabled true becomes disabled and logs ChangeTo "Off".
            boolean checked = NotificationMgr.getInstance().isEntranceNotificationEnabled();
            NotificationMgr.getInstance().enableEntranceNotification(!checked);
            UIUtils.setUserEnabledNotificationEntrance();
            refreshNotifChecked(!checked);

            Map<String, String> arg = new HashMap<String, String>();
            arg.put("ChangeTo", !checked ? "On" : "Off");
            AnalyticsTracker.logEvent("Settings_ShowInNotificationCenter_Clicked", arg);

        } else if (id == R.id.setting_app_about_area) {
            AnalyticsTracker.logEvent("Settings_About_Clicked");
            showDialog(DIALOG_APP_ABOUT);
        } else if (id == R.id.header_back_btn) {
            Map<String, String> arg = new HashMap<String, String>();
            arg.put("From", "UI");
            AnalyticsTracker.logEvent("Settings_BackButton_Clicked", arg);
            // Both the header button and the hardware back key log this event, told apart by
            // "From", and navigate through ActivityTreeManager.
            ActivityTreeManager.backSuperActivity(this);
        } else if (id == R.id.setting_app_privacy_area) {
            AnalyticsTracker.logEvent("Settings_PrivacyPolicy_Clicked");
            Intent goWebIntent = new Intent();
            // An implicit VIEW intent on the URL from resources lets whatever app handles that URL
            // open the privacy policy.
            goWebIntent.setAction("android.intent.action.VIEW");
            goWebIntent.setData(Uri.parse(getString(R.string.privacy_policy_url)));
            startActivity(goWebIntent);
        } else if (id == R.id.setting_app_buy_credits_area) {
            Intent intent = new Intent(this, TeleFundPurchaseActivity.class);
            intent.putExtra("FromWhere", TeleFundPurchaseActivity.FromWhere.FromWhere_Settings);
            startActivity(intent);
        } else if (id == R.id.setting_app_balance_area) {
            startActivity(new Intent(this, EarnCreditActivity.class).putExtra("fromWhere", EarnCreditActivity.FromWhere.kFrom_Settings));
        } else if (id == R.id.setting_app_rates_area) {
            startActivity(new Intent(this, CallingRateActivity.class));
        } else if (id == R.id.setting_app_profile_area) {
            startActivity(new Intent(this, SipSignatureActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because initView looks up every view by id.
        setContentView(R.layout.activity_settings);
        initView();
        // Observers are registered after the views exist, since their callbacks redraw those
        // views; onDestroy undoes each of these three registrations.
        HSEngineTiger.getInstance().getPhoneMgr().addStatusObserver(PhoneType.XMPP_PHONE, this);
        HSEngineTiger.getInstance().getProvMgr().addGtalkAccountListener(this);
        provMgr.addListener(this);
    }

    /**
     * Under the managed-dialog mechanism this runs once per id and the result is cached until
     * removeDialog, so dialog text is fixed at first creation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_COMFIRM_GMAIL_LOGIN:
                dialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_message_gmail_unbind)
                        .setPositiveButton(R.string.yes, null).setNegativeButton(R.string.login, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                AnalyticsTracker.logEvent("GoogleAccount_Login_Alert_Login_Clicked");

                                Intent intent = new Intent(SettingActivity.this, GmailProvisionActivity.class);
                                intent.putExtra("previous_function", PreviousFunction.SETTING);
                                intent.putExtra("previous_activity", SettingActivity.class.getSimpleName());
                                startActivity(intent);
                            }

                        }).create();
                break;
            case DIALOG_APP_ABOUT:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.setting_app_about).setPositiveButton(R.string.ok, null)
                        .setIcon(R.drawable.main_ico).setMessage(getString(R.string.text_app_name) + " " + AppContext.getCurrentLaunchInfo().versionName + "\n"

                                + getString(R.string.text_app_description) + "\n" + getString(R.string.text_copyright)).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every cached managed dialog, including 101 from the telephone row, before the
        // activity goes away.
        removeDialog(101);
        removeDialog(DIALOG_APP_ABOUT);
        removeDialog(DIALOG_COMFIRM_GMAIL_LOGIN);
        HSEngineTiger.getInstance().getPhoneMgr().removeStatusObserver(PhoneType.XMPP_PHONE, this);
        HSEngineTiger.getInstance().getProvMgr().removeGtalkAccountListener(this);
        provMgr.removeListener(this);
        Logger.error("belrino", SettingActivity.class.getSimpleName() + "ondestory!");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handles back on key-up with logging and tree navigation, yet still passes every key,
        // back included, on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Map<String, String> arg = new HashMap<String, String>();
            arg.put("From", "Hardware");
            AnalyticsTracker.logEvent("Settings_BackButton_Clicked", arg);
            ActivityTreeManager.backSuperActivity(this);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Re-evaluated on each resume so the signature row follows the current lion account; with no
     * lion account the row and its separator are gone, otherwise the display name is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (HSEngineTiger.getInstance().getProvMgr().getLionAccount() == null) {
            signatureArea.setVisibility(View.GONE);
            seperatorAboveSignature.setVisibility(View.GONE);
        } else {
            signatureArea.setVisibility(View.VISIBLE);
            seperatorAboveSignature.setVisibility(View.VISIBLE);
            signatureText.setText(HSEngineTiger.getInstance().getProvMgr().getLionAccount().getDisplayName());
        }
    }

    @Override
    public void onStatusChanged(OnlineStatus newStatus, OnlineStatus oldStatus, final int reason) {
        Logger.debug(String.format("onStatusChanged(newStatus=%s,oldStatus=%s,reason=%s)", newStatus, oldStatus, reason));
        // The base handler runs first; the redraw is then posted to the UI thread so the status
        // row matches the new state.
        super.onStatusChanged(newStatus, oldStatus, reason);
        ((Activity) this).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshGtalkAccountArea(provMgr.getLionAccount(), provMgr.getGTalkAccount());
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * In the com.belrino.gvphone package the whole telephone area is hidden and no listeners are
     * set. Otherwise exactly one of the bound and bind rows is visible, and both route to
     * onTelAccountClicked.
     */
    public void refreshTelAccountArea() {
        // Otherwise exactly one of the bound and bind rows is visible.
        if (getPackageName().equals("com.belrino.gvphone")) {
            findViewById(R.id.rl_setting_tel_account_area).setVisibility(View.GONE);
        } else {
            HSLionAccount lionAccount = provMgr.getLionAccount();
            View boundArea = findViewById(R.id.setting_bound_area);
            View bindArea = findViewById(R.id.setting_inbox_bind_area);
            // Listeners are attached to both rows on every refresh; only the visible one can
            // receive a tap.
            boundArea.setOnClickListener(this);
            bindArea.setOnClickListener(this);
            if (lionAccount != null && lionAccount.hasSubAccount(SubAccountType.TEL)) {
                boundArea.setVisibility(View.VISIBLE);
                bindArea.setVisibility(View.GONE);
                // The first TEL sub-account's name is taken as the phone number and shown through
                // PhoneNumberFormatter.
                HSLionAccount.ILionSubAccount subAccount = lionAccount.getSubAccounts(SubAccountType.TEL).get(0);
                String phoneNumber = subAccount.getAccountName();
                TextView tvTelAccount = (TextView) findViewById(R.id.tv_setting_bound_account);
                tvTelAccount.setText(PhoneNumberFormatter.getFormattedNumber(phoneNumber));
            } else {
                boundArea.setVisibility(View.GONE);
                bindArea.setVisibility(View.VISIBLE);
            }
        }
    }
}
