/*
 * Shows and edits the signed-in Google chat account on an Android settings screen: the name,
 * avatar, address, voice number, online status and status message, plus a logout action. onCreate
 * sets the layout and calls initView, which calls refreshGmailAccountInfo; that method reads the
 * GTalk account from provMgr, or falls back to the lion account's first Google sub-account when
 * there is none. The activity registers itself as an XMPP status observer and a GTalk account
 * listener, and unregisters in onDestroy; the callbacks rebind the views on the UI thread. Logout
 * goes from the confirm dialog to unbind or signOut, and the result comes back through
 * onAccountUpdated(lion, result). When the app is in the background, that result is parked in
 * shouldRelaunch or shouldGo2Setting until onResume or onStart.
 */
package com.belrino.moplusapp.setting;


import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.prov.ProvBaseActivity;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IProvMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint({"HandlerLeak"})
public class GmailAccountActivity extends ProvBaseActivity implements View.OnClickListener, IPhoneMgr.IOnlineStatusObserver, IProvMgr.IGtalkAccountListener
{
  // Ids passed to showDialog; onCreateDialog builds the matching dialog for each, and onDestroy
  // removes each of them.
  private static final int DIALOG_CONFIRM_LOGOUT = 1;
  private static final int DIALOG_GMAIL_SIGNATURE = 2;
  private static final int DIALOG_STATUS_PANEL = 0;
  private static final String PREF_KEY_RECORD_SIGNATURE = "signature";
  private static final String firstModifySignature = "firstModifySignature";
  private ImageView iv_gmail_avatar;
  private ImageView iv_gmail_status;
  private RelativeLayout rl_gmail_status_panel;
  private View rl_logout;
  private RelativeLayout rl_signature;
  // Set when unbinding Google succeeds while the app is in the background; onStart then opens
  // SettingActivity and finishes this screen.
  boolean shouldGo2Setting;
  // Set when logout succeeds while the app is in the background; onResume then calls relaunch.
  boolean shouldRelaunch;
  private TextView tv_gmail_name;
  private TextView tv_gmail_number;
  TextView tv_gmail_signature;
  private TextView tv_gmail_status;
  // Created while the activity is being constructed on the main thread, so runnables posted from
  // onStatusChanged run on the UI thread.
  private Handler handler = new Handler();

  // Adjusts a few views of the header, then fills in the account data. The ids must match the
  // layout set in onCreate.
  private void initView()
  {
    findViewById(R.id.iv_public_header_status).setVisibility(View.INVISIBLE);
    
    findViewById(R.id.iv_public_header_back).setOnClickListener(this);
    
    findViewById(R.id.iv_public_header_title).setVisibility(View.GONE);
    
    TextView headerTitleView = (TextView)findViewById(R.id.tv_public_header_title);
    headerTitleView.setVisibility(View.VISIBLE);
    headerTitleView.setText(R.string.Account);
    
    refreshGmailAccountInfo();
  }

  // Returns true until setFirstModifySignature has written false, because a missing key defaults
  // to true; the signature dialog uses it to log the analytics event only once.
  final boolean isFirstModifySignature()
  {
       return getSharedPreferences("belrino_share_pref", Context.MODE_PRIVATE).getBoolean("firstModifySignature", true);
  }

  // Rebinds every account view and its click listener from the current provMgr state; it runs from
  // initView and from each GTalk account update. Without a GTalk account it falls back to the
  // first Google sub-account of the lion account, and get(0) throws if that list is empty.
  final void refreshGmailAccountInfo()
  {
    IGTalkAccount gtalkAccount = this.provMgr.getGTalkAccount();
    this.tv_gmail_status = ((TextView)findViewById(R.id.tv_account_status));
    this.iv_gmail_avatar = ((ImageView)findViewById(R.id.iv_user_avatar));
    this.iv_gmail_status = ((ImageView)findViewById(R.id.iv_online_status));
    this.tv_gmail_name = ((TextView)findViewById(R.id.tv_user_name));
    if (gtalkAccount == null)
    {
      // No GTalk account yet: fall back to the Google sub account of the lion account
      String name = this.provMgr.getLionAccount().getSubAccounts(HSLionAccount.SubAccountType.GOOGLE).get(0).getAccountName().split("\\@")[0];
      this.tv_gmail_name.setText(name);
    }
    else
    {
      gtalkAccount.loadPhoto(this.iv_gmail_avatar);
      if (!TextUtils.isEmpty(gtalkAccount.getFormattedName()))
      {
        this.tv_gmail_name.setText(gtalkAccount.getFormattedName());
      }
      else
      {
        // Shows the text before the first @: for name@domain it shows "name", and a string with no
        // @ is shown whole.
        String name = gtalkAccount.getGmail().split("\\@")[0];
        this.tv_gmail_name.setText(name);
      }
    }
    setAccountStatus();
    // Tapping the header opens the status panel, or the verify dialog when there is no GTalk
    // account (see onClick).
    this.rl_gmail_status_panel = ((RelativeLayout)findViewById(R.id.rl_header));
    this.rl_gmail_status_panel.setOnClickListener(this);
    TextView gmailView = (TextView)findViewById(R.id.tv_account_value_gmail);
    if (gtalkAccount != null)
    {
      String gmail = gtalkAccount.getGmail();
      gmailView.setText(gmail);
    }
    else
    {
      String gmail = this.provMgr.getLionAccount().getSubAccounts(HSLionAccount.SubAccountType.GOOGLE).get(0).getAccountName();
      gmailView.setText(gmail);
    }
    this.tv_gmail_number = ((TextView)findViewById(R.id.tv_account_value_no));
    if (gtalkAccount != null)
    {
      // The formatted voice number is shown only at the GTALK_AND_GVOICE_CALL_MSG level; lower
      // levels show a fixed string instead.
      if (gtalkAccount.getUserLevel() == IGTalkAccount.UserLevel.GTALK_AND_GVOICE_CALL_MSG)
      {
        this.tv_gmail_number.setText(PhoneNumberFormatter.getFormattedNumber(gtalkAccount.getGvoiceNumber()));
      }
      else
      {
        this.tv_gmail_number.setText(R.string.setting_gmail_number);
      }
      this.tv_gmail_number.setVisibility(View.VISIBLE);
    }
    else
    {
      this.tv_gmail_number.setVisibility(View.INVISIBLE);
    }
    View gvoiceUpgradeView = findViewById(R.id.tv_account_gvoiceupgrade);
    gvoiceUpgradeView.setVisibility(View.GONE);
    if ((gtalkAccount != null) && (gtalkAccount.getUserLevel() != IGTalkAccount.UserLevel.GTALK_AND_GVOICE_CALL_MSG))
      gvoiceUpgradeView.setOnClickListener(this);
    else
      gvoiceUpgradeView.setOnClickListener(null);
    this.tv_gmail_signature = ((TextView)findViewById(R.id.tv_account_value_sign));
    if (gtalkAccount != null)
    {
      Logger.log(gtalkAccount.getStatusMessage());
      this.tv_gmail_signature.setText(gtalkAccount.getStatusMessage());
    }
    this.rl_signature = ((RelativeLayout)findViewById(R.id.rl_gmail_sign));
    // The signature row is clickable only when a GTalk account exists, because saving a signature
    // calls setStatusMessage on that account.
    if (gtalkAccount != null)
      this.rl_signature.setOnClickListener(this);
    else
      this.rl_signature.setOnClickListener(null);
    this.rl_logout = findViewById(R.id.main_bottom_button);
    this.rl_logout.setOnClickListener(this);
    // At the full voice level, the logout button's label is changed to the voice logout text.
    if ((this.provMgr.getGTalkAccount() != null) && (this.provMgr.getGTalkAccount().getUserLevel() == IGTalkAccount.UserLevel.GTALK_AND_GVOICE_CALL_MSG))
    {
      TextView logoutLabel = (TextView)findViewById(R.id.main_bottom_txt);
      logoutLabel.setText(R.string.setting_gmail_google_voice_logout);
    }
  }

  // Maps the XMPP phone's online status to a label and icon. ONLINE, OFFLINE, UNKNOWN and BUSY
  // each return early. Any other value that has no case returns with both views made visible and
  // their old contents kept.
  final void setAccountStatus()
  {
    this.iv_gmail_status.setVisibility(View.VISIBLE);
    this.tv_gmail_status.setVisibility(View.VISIBLE);
    switch (HSEngineTiger.getInstance().getPhoneMgr().getOnlineStatus(IPhoneMgr.PhoneType.XMPP_PHONE))
    {
    default:
      return;
    case ONLINE:
      this.tv_gmail_status.setText(R.string.Available);
      this.iv_gmail_status.setVisibility(View.VISIBLE);
      this.iv_gmail_status.setBackgroundResource(R.drawable.monkey_android_main_status_call_online);
      return;
    case OFFLINE:
    case UNKNOWN:
      this.tv_gmail_status.setText(R.string.Offline);
      this.iv_gmail_status.setVisibility(View.VISIBLE);
      this.iv_gmail_status.setBackgroundResource(R.drawable.monkey_android_main_status_call_offline);
      return;
    case BUSY:
      this.tv_gmail_status.setText(R.string.Busy);
      this.iv_gmail_status.setVisibility(View.VISIBLE);
      this.iv_gmail_status.setBackgroundResource(R.drawable.monkey_android_main_status_call_donotdisturb);
      return;
    // CONNECTING has no body, so control leaves the switch and reaches the lines below: a
    // connecting label is shown and the icon is hidden.
    case CONNECTING:
    }
    this.tv_gmail_status.setText(R.string.LoginConnecting);
    this.iv_gmail_status.setVisibility(View.GONE);
  }

  // Writes false, so isFirstModifySignature returns false from then on; commit writes
  // synchronously before returning.
  final void setFirstModifySignature()
  {
    SharedPreferences prefs = getSharedPreferences("belrino_share_pref", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("firstModifySignature", false);
      editor.commit();
    }
  }

  // Receives the result of the unbind or signOut started from the logout dialog. The work is moved
  // to the UI thread because it touches views and starts activities.
  @Override
  public void onAccountUpdated(final HSLionAccount lionAccount, final IProvMgr.AccountUpdateResult result)
  {
    super.onAccountUpdated(lionAccount, result);
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Drops the listener that the logout dialog added, so later account updates do not reach
        // this handler again.
        GmailAccountActivity.this.provMgr.removeListener(GmailAccountActivity.this);
        switch (result)
        {
        case LOGOUT_SUCCESS:
          if (CommonUtils.isAppForeground(GmailAccountActivity.this.getApplicationContext()))
          {
            GmailAccountActivity.this.relaunch();
            break;
          }
          // relaunch later in onResume
          GmailAccountActivity.this.shouldRelaunch = true;
          break;
        // Google was unbound but a phone account remains, so the user goes back to settings
        // instead of relaunching.
        case UNBIND_SUCCESS:
          if (CommonUtils.isAppForeground(GmailAccountActivity.this.getApplicationContext()))
          {
            Intent settingsIntent = new Intent(GmailAccountActivity.this, SettingActivity.class);
            GmailAccountActivity.this.startActivity(settingsIntent);
            GmailAccountActivity.this.finish();
            break;
          }
          // go to the settings later in onStart
          GmailAccountActivity.this.shouldGo2Setting = true;
          break;
        default:
          break;
        }
        // Undoes the disableBackKey and displayProgress calls made when logout started; this runs
        // for every result, failures included.
        GmailAccountActivity.this.enableBackKey();
        GmailAccountActivity.this.dismissProgress();
      }
    });
  }

  // GTalk account listener callback; a null account is ignored and the views stay as they were.
  @Override
  public void onAccountUpdated(final IGTalkAccount gtalkAccount)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (gtalkAccount != null)
        {
          // This flag lives in the preference file named after the package, not in
          // "belrino_share_pref"; once it is true the display name is left alone.
          if (!GmailAccountActivity.this.getSharedPreferences(GmailAccountActivity.this.getPackageName(), Context.MODE_PRIVATE).getBoolean("sharepref_key_is_set_displayname", false))
          {
            HSEngineTiger engine = HSEngineTiger.getInstance();
            if (engine.getProvMgr().getLionAccount() != null)
            {
              String displayName = null;
              if (gtalkAccount.getFormattedName() != null)
                displayName = gtalkAccount.getFormattedName().split(" ")[0];
              HSEngineTiger.getInstance().getProvMgr().getLionAccount().setDisplayName(displayName);
            }
          }
          GmailAccountActivity.this.refreshGmailAccountInfo();
        }
      }
    });
  }

  // Dispatches clicks by view id; an id with no branch, or a header click while connecting, does
  // nothing.
  @SuppressWarnings("deprecation")
  @Override
  public void onClick(View view)
  {
    int viewId = view.getId();
    if (viewId == R.id.rl_header)
    {
      // Header clicks are ignored while connecting.
      if (IPhoneMgr.OnlineStatus.CONNECTING != this.phoneMgr.getOnlineStatus(IPhoneMgr.PhoneType.XMPP_PHONE))
      {
        if (this.provMgr.getGTalkAccount() != null)
        {
          showDialog(DIALOG_STATUS_PANEL);
          return;
        }
        // DIALOG_VERIFY_GMAIL_ACCOUNT has no case in onCreateDialog here, so it falls through to the base class.
        showDialog(DIALOG_VERIFY_GMAIL_ACCOUNT);
        return;
      }
    }
    else
    {
      // Asks for confirmation first; the actual logout starts in the DIALOG_CONFIRM_LOGOUT button
      // handler.
      if (viewId == R.id.main_bottom_button)
      {
        AnalyticsTracker.logEvent("Settings_GoogleAccount_LogOut_Clicked");
        showDialog(DIALOG_CONFIRM_LOGOUT);
        return;
      }
      
      if (viewId == R.id.layout_gmail_title_bar)
      {
        startActivity(new Intent(this, SettingActivity.class));
        finish();
        return;
      }
      if (viewId == R.id.rl_gmail_sign)
      {
        AnalyticsTracker.logEvent("Settings_Account_Signature_Clicked");
        showDialog(DIALOG_GMAIL_SIGNATURE);
        return;
      }
    }
  }

  // setContentView must come before initView, because initView and refreshGmailAccountInfo look up
  // views in that layout. The verify dialog opens at once only when there is no GTalk account and
  // the XMPP phone is not connecting.
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.profile_main);
    initView();
    if ((this.provMgr.getGTalkAccount() == null) && (this.phoneMgr.getOnlineStatus(IPhoneMgr.PhoneType.XMPP_PHONE) != IPhoneMgr.OnlineStatus.CONNECTING))
      showDialog(DIALOG_VERIFY_GMAIL_ACCOUNT);
    // Both registrations are undone in onDestroy.
    this.phoneMgr.addStatusObserver(IPhoneMgr.PhoneType.XMPP_PHONE, this);
    this.provMgr.addGtalkAccountListener(this);
  }

  // showDialog calls this once per id and caches the result until removeDialog; ids without a case
  // go to the base class.
  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    Dialog dialog;
    switch (dialogId)
    {
    case DIALOG_STATUS_PANEL:
    {
      GmailAccountActivity.StatusPanelDialog statusPanel = new GmailAccountActivity.StatusPanelDialog(this, this);
      dialog = statusPanel;
      // FEATURE_NO_TITLE must be requested before the dialog's onCreate
      // calls setContentView, which happens here before the first show.
      statusPanel.requestWindowFeature(Window.FEATURE_NO_TITLE);
      break;
    }
    case DIALOG_CONFIRM_LOGOUT:
    {
      AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(this);
      AlertDialog.Builder logoutWithMessage = logoutBuilder.setMessage(R.string.setting_gmail_logout_alert_body);
      // Cancel sits on the positive button with a null listener, so it only dismisses; the logout
      // action is on the negative button.
      AlertDialog.Builder logoutWithCancel = logoutWithMessage.setPositiveButton(R.string.Cancel, null);
      dialog = logoutWithCancel.setNegativeButton(R.string.setting_alert_logout, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialogInterface, int which)
        {
          dialogInterface.dismiss();
          GmailAccountActivity.this.disableBackKey();
          GmailAccountActivity.this.displayProgress(R.string.dialog_sending_request);
          
          // The listener is added before the request is sent, so onAccountUpdated(lion, result)
          // cannot miss the result; it is removed again there.
          GmailAccountActivity.this.provMgr.addListener(GmailAccountActivity.this);
          HSLionAccount lionAccount = GmailAccountActivity.this.provMgr.getLionAccount();
          // Only unbind Google when a phone account remains; otherwise sign out completely
          if ((lionAccount != null) && (lionAccount.hasSubAccount(HSLionAccount.SubAccountType.GOOGLE)))
          {
            if (lionAccount.hasSubAccount(HSLionAccount.SubAccountType.TEL))
            {
              // The first Google sub-account is the one unbound; this branch is reached only after
              // hasSubAccount(GOOGLE) returned true.
              String accountName = GmailAccountActivity.this.provMgr.getLionAccount().getSubAccounts(HSLionAccount.SubAccountType.GOOGLE).get(0).getAccountName();
              GmailAccountActivity.this.provMgr.unbind(HSLionAccount.SubAccountType.GOOGLE, accountName);
            }
            else
            {
              GmailAccountActivity.this.provMgr.signOut();
            }
          }
          else
          {
            GmailAccountActivity.this.provMgr.signOut();
          }
        }
      }).create();
      break;
    }
    case DIALOG_GMAIL_SIGNATURE:
    {
      LayoutInflater inflater = LayoutInflater.from(this);
      View signatureView = inflater.inflate(R.layout.account_gmail_signature_dialog, null);
      // Declared final so the OK handler below can read the text the user typed.
      final EditText signatureEdit = (EditText)signatureView.findViewById(R.id.et_gmail_sign_content);
      AlertDialog.Builder signatureBuilder = new AlertDialog.Builder(this);
      AlertDialog.Builder signatureWithTitle = signatureBuilder.setTitle(R.string.setting_dialog_signature_title);
      AlertDialog.Builder signatureWithView = signatureWithTitle.setView(signatureView);
      AlertDialog.Builder signatureWithCancel = signatureWithView.setPositiveButton(R.string.Cancel, null);
      dialog = signatureWithCancel.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialogInterface, int which)
        {
          String signatureText = signatureEdit.getText().toString();
          // Empty input is ignored: the dialog closes and the current signature stays.
          if (!TextUtils.isEmpty(signatureText))
          {
            if (GmailAccountActivity.this.isFirstModifySignature())
            {
              AnalyticsTracker.logEvent("Settings_GoogleAccount_Signature_Modified");
              GmailAccountActivity.this.setFirstModifySignature();
            }
            GmailAccountActivity.this.tv_gmail_signature.setText(signatureText);
            // The label is updated before the account is, and getGTalkAccount is not checked here;
            // the row is clickable only when an account existed at the last refresh.
            GmailAccountActivity.this.provMgr.getGTalkAccount().setStatusMessage(signatureText);
            // Records that a signature has been set, using a file and a key both named
            // "signature"; it writes only when the flag is not already true.
            if (!GmailAccountActivity.this.getSharedPreferences("signature", Context.MODE_PRIVATE).getBoolean("signature", false))
            {
              SharedPreferences signaturePrefs = GmailAccountActivity.this.getSharedPreferences("signature", Context.MODE_PRIVATE);
              signaturePrefs.edit().putBoolean("signature", true).commit();
            }
          }
        }
      }).create();
      break;
    }
    default:
      dialog = super.onCreateDialog(dialogId);
      break;
    }
    return dialog;
  }

  // Unregisters the observer and listener added in onCreate, then removes all four cached dialogs
  // so none of them outlive the activity.
  @SuppressWarnings("deprecation")
  @Override
  protected void onDestroy()
  {
    this.phoneMgr.removeStatusObserver(IPhoneMgr.PhoneType.XMPP_PHONE, this);
    this.provMgr.removeGtalkAccountListener(this);
    super.onDestroy();
    removeDialog(DIALOG_STATUS_PANEL);
    removeDialog(DIALOG_GMAIL_SIGNATURE);
    removeDialog(DIALOG_VERIFY_GMAIL_ACCOUNT);
    removeDialog(DIALOG_CONFIRM_LOGOUT);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // The parent activity is brought up and the event still goes to super.
    if (keyCode == KeyEvent.KEYCODE_BACK)
      ActivityTreeManager.backSuperActivity(this);
    return super.onKeyUp(keyCode, event);
  }

  // Performs a logout relaunch that was put off while the app was in the background (see
  // onAccountUpdated).
  @Override
  protected void onResume()
  {
    super.onResume();
    if (this.shouldRelaunch)
      relaunch();
  }

  // Performs the navigation to settings that was put off after an unbind in the background.
  @Override
  protected void onStart()
  {
    super.onStart();
    if (this.shouldGo2Setting)
    {
      startActivity(new Intent(this, SettingActivity.class));
      finish();
    }
  }

  // XMPP status observer callback; the work is posted to handler so the views are changed on the
  // UI thread.
  @Override
  public void onStatusChanged(final IPhoneMgr.OnlineStatus oldStatus, final IPhoneMgr.OnlineStatus newStatus, final int reason)
  {
    super.onStatusChanged(oldStatus, newStatus, reason);
    this.handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // When leaving ONLINE for any other status, the lion account's display name is set from
        // the first word of the GTalk formatted name, unless the is_set_displayname flag is
        // already true.
        if ((oldStatus == IPhoneMgr.OnlineStatus.ONLINE) && (newStatus != IPhoneMgr.OnlineStatus.ONLINE))
        {
          String prefKey = "sharepref_key_is_set_displayname";
          boolean displayNameSet = GmailAccountActivity.this.getSharedPreferences(GmailAccountActivity.this.getPackageName(), Context.MODE_PRIVATE).getBoolean(prefKey, false);
          if (!displayNameSet)
          {
            IGTalkAccount gtalkAccount = HSEngineTiger.getInstance().getProvMgr().getGTalkAccount();
            if ((HSEngineTiger.getInstance().getProvMgr().getLionAccount() != null) && (gtalkAccount != null))
            {
              String displayName = null;
              if (gtalkAccount.getFormattedName() != null)
              {
                String[] nameWords = gtalkAccount.getFormattedName().split(" ");
                displayName = nameWords[0];
              }
              HSEngineTiger.getInstance().getProvMgr().getLionAccount().setDisplayName(displayName);
            }
          }
        }
        // Runs for every transition, so the status label and icon follow newStatus.
        GmailAccountActivity.this.setAccountStatus();
      }
    });
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }

  // Status picker listing Available, Busy and Offline. A tap calls changeOnlineStatus on the
  // owner's phoneMgr and closes the dialog; the status text on the screen is not changed here,
  // since setAccountStatus runs from onStatusChanged.
  public class StatusPanelDialog extends Dialog
  {
    private static final String KEY_IMG = "list_img";
    private static final String KEY_TEXT = "list_value";
    /**
     * Used to read strings and reach phoneMgr; context feeds the Dialog constructor and the
     * adapter, and onCreateDialog passes the same activity for both.
     */
    final GmailAccountActivity owner;
    private ListView status_list = null;
    private Context context;

    public StatusPanelDialog(GmailAccountActivity ownerActivity, Context activityContext)
    {
      super(activityContext);
      this.owner = ownerActivity;
      this.context = activityContext;
    }

    /**
     * Builds one map per row, keyed "list_img" for the drawable id and "list_value" for the label.
     * The row order (available, busy, offline) sets the positions that onItemClick switches on.
     */
    private List getList()
    {
      ArrayList rows = new ArrayList();
      HashMap availableRow = new HashMap();
      availableRow.put("list_img", Integer.valueOf(R.drawable.dot_panel_gtalk_available));
      String availableText = this.owner.getString(R.string.Available);
      availableRow.put("list_value", availableText);
      rows.add(availableRow);
      HashMap busyRow = new HashMap();
      busyRow.put("list_img", Integer.valueOf(R.drawable.dot_panel_gtalk_busy));
      String busyText = this.owner.getString(R.string.Busy);
      busyRow.put("list_value", busyText);
      rows.add(busyRow);
      HashMap offlineRow = new HashMap();
      offlineRow.put("list_img", Integer.valueOf(R.drawable.dot_panel_gtalk_offline));
      String offlineText = this.owner.getString(R.string.Offline);
      offlineRow.put("list_value", offlineText);
      rows.add(offlineRow);
      return rows;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.profile_gmail_panel);
      this.status_list = ((ListView)findViewById(R.id.statuslist));
      Context activityContext = this.context;
      List rows = getList();
      // from[i] is bound to to[i]: the image key goes to gmail_panel_img and the text key to
      // status_txt_value in each row layout.
      String[] from = new String[2];
      from[0] = "list_img";
      from[1] = "list_value";
      int[] to = new int[2];
      to[0] = R.id.gmail_panel_img;
      to[1] = R.id.status_txt_value;
      SimpleAdapter statusAdapter = new SimpleAdapter(activityContext, rows, R.layout.profile_gmail_panel_item, from, to);
      this.status_list.setAdapter(statusAdapter);
      this.status_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          // rows follow getList(): available, busy, offline
          switch (position)
          {
          case 0:
            owner.phoneMgr.changeOnlineStatus(IPhoneMgr.PhoneType.XMPP_PHONE, IPhoneMgr.OnlineStatus.ONLINE);
            dismiss();
            break;
          case 1:
            owner.phoneMgr.changeOnlineStatus(IPhoneMgr.PhoneType.XMPP_PHONE, IPhoneMgr.OnlineStatus.BUSY);
            dismiss();
            break;
          case 2:
            owner.phoneMgr.changeOnlineStatus(IPhoneMgr.PhoneType.XMPP_PHONE, IPhoneMgr.OnlineStatus.OFFLINE);
            dismiss();
            break;
          // Positions other than 0 to 2 cannot come from the three-row list; they are ignored and
          // the dialog stays open.
          default:
            break;
          }
        }
      });
    }
  }
}
