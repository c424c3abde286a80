/*
 * Checks on each create and on each new intent whether any account exists; if one does, it builds
 * the dashboard: tiles that start other screens, an XMPP presence panel, the credit and a bulletin
 * board. It registers with phoneMgr for status changes and with VirtualCurrencyMgr for credit in
 * onCreate and unregisters both in onDestroy. Both callbacks hop to the UI thread before touching
 * views. onResume refreshes the status, the credit and the board every time the screen comes back,
 * since any of them may have changed meanwhile.
 */
package com.belrino.moplusapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.BelrinoApplication;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.call.KeypadDialerActivity;
import com.belrino.moplusapp.calllog.CallLogActivity;
import com.belrino.moplusapp.contact.ContactListActivity;
import com.belrino.moplusapp.favorite.FavoritesActivity;
import com.belrino.moplusapp.invite.AddFriendActivity;
import com.belrino.moplusapp.message.MessageThreadActivity;
import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.moplusapp.setting.VirtualCurrencyMgr;
import com.belrino.moplusapp.setting.VirtualCurrencyMgr.IVirtualCurrencyListener;
import com.belrino.moplusapp.utils.UIConstant.PreviousFunction;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IPhoneMgr.IOnlineStatusObserver;
import com.belrino.tiger.api.IPhoneMgr.OnlineStatus;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.api.IProvMgr;

/**
 * The launcher and dashboard. Without a Lion and a GTalk account it hands over to
 * WelcomeActivity. Otherwise it opens Favorites, Call logs, Messages, Keypad, Contacts, Settings
 * and Add friend (ActivityTreeManager makes it their parent), shows and changes the own GTalk
 * status, shows the credit and the bulletin board of the day.
 */
public class MainActivity extends BaseActivity implements BulletinBoardController.OnBulletinBoardClickedListener,
        IOnlineStatusObserver, IVirtualCurrencyListener {

    /**
     * Container that the bulletin board is drawn into.
     */
    private ViewGroup rl_main_center;
    /**
     * The status choice panel, toggled by set_status and hidden again once a status is picked.
     */
    private View rl_status_panel;
    private ImageView iv_status_icon;
    private TextView tv_online_status;
    private TextView tv_credits;
    private IProvMgr provMgr;
    private IPhoneMgr phoneMgr;
    /**
     * Created with the activity and released in onDestroy.
     */
    private final BulletinBoardController bulletinBoardController = new BulletinBoardController();

    /**
     * The rule PreparedCallActivity shows: with neither account the user signs up first.
     */
    private boolean goWelcomeWithoutAccount() {
        // Redirects only when both accounts are missing; either one alone keeps the dashboard.
        if (provMgr.getGTalkAccount() == null && provMgr.getLionAccount() == null) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            // SINGLE_TOP with CLEAR_TOP reuses an existing WelcomeActivity and removes the
            // activities above it instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            // True tells the caller to skip all further setup, so views and phoneMgr stay unset on
            // this path.
            return true;
        }
        return false;
    }

    private void initView() {
        rl_main_center = (ViewGroup) findViewById(R.id.rl_main_center);
        rl_status_panel = findViewById(R.id.rl_status_panel);
        iv_status_icon = (ImageView) findViewById(R.id.iv_status_icon);
        tv_online_status = (TextView) findViewById(R.id.tv_online_status);
        tv_credits = (TextView) findViewById(R.id.tv_credits);

        // Every listed view sends its click to onClick(View); each id must exist in activity_main,
        // or findViewById returns null here.
        int[] clickIds = new int[]{R.id.iv_Favorites, R.id.iv_Calllogs, R.id.iv_Messages, R.id.iv_Keypad,
                R.id.iv_Contacts, R.id.iv_setting, R.id.iv_invite, R.id.rl_credits, R.id.set_status,
                R.id.lv_status_available, R.id.lv_status_busy, R.id.lv_status_offline};
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }
        // The own status is the GTalk (XMPP) presence, so it is shown only with a GTalk account.
        findViewById(R.id.set_status).setVisibility(provMgr.getGTalkAccount() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Extras: "AppFrom" ("AndroidDial" from PreparedCallActivity opens the keypad),
     * "previous_function" (PROVISION after a sign-up picks the bulletin board again) and
     * "from_notification" (logged).
     */
    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("from_notification", false)) {
            AnalyticsTracker.logEvent("Main_FromNotification_Viewed");
        }
        // equals is called on the constant, so a missing extra simply fails the test.
        if (PreviousFunction.PROVISION.equals(intent.getSerializableExtra("previous_function"))) {
            BulletinBoardProvider.getInstance(this).reCalculateTodayBoard();
            BulletinBoardProvider.getInstance(this).saveBoardDisplayStatus(true);
        }
        if ("AndroidDial".equals(intent.getStringExtra("AppFrom"))) {
            // The keypad opens on top of the dashboard, which stays below it in the back stack.
            startActivity(new Intent(this, KeypadDialerActivity.class));
        }
    }

    private void showOnlineStatus(OnlineStatus status) {
        // CONNECTING shares the offline icon but has its own text; any other value, including
        // null, shows as offline.
        if (status == OnlineStatus.ONLINE) {
            iv_status_icon.setImageResource(R.drawable.monkey_android_main_status_online);
            tv_online_status.setText(R.string.text_online);
        } else if (status == OnlineStatus.BUSY) {
            iv_status_icon.setImageResource(R.drawable.monkey_android_main_status_donotdisturb);
            tv_online_status.setText(R.string.text_busy);
        } else if (status == OnlineStatus.CONNECTING) {
            iv_status_icon.setImageResource(R.drawable.monkey_android_main_status_offline);
            tv_online_status.setText(R.string.text_connecting);
        } else {
            iv_status_icon.setImageResource(R.drawable.monkey_android_main_status_offline);
            tv_online_status.setText(R.string.text_offline);
        }
    }

    private void changeOnlineStatus(OnlineStatus status) {
        // The panel closes right away; the shown status changes only when phoneMgr reports back
        // through onStatusChanged.
        rl_status_panel.setVisibility(View.GONE);
        phoneMgr.changeOnlineStatus(PhoneType.XMPP_PHONE, status);
    }

    private void showBulletinBoard() {
        BulletinBoardProvider provider = BulletinBoardProvider.getInstance(this);
        // Nothing is drawn when board display is turned off or no board was picked for today.
        if (provider.getBoardDisplayStatus()) {
            BulletinBoard board = provider.getTodayBoard();
            if (board != null) {
                bulletinBoardController.display(rl_main_center, board, this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // provMgr is needed for the account check, so it is fetched before it; phoneMgr is fetched
        // only after the check passes.
        provMgr = HSEngineTiger.getInstance().getProvMgr();
        if (goWelcomeWithoutAccount()) {
            return;
        }
        setContentView(R.layout.activity_main);
        initView();
        phoneMgr = HSEngineTiger.getInstance().getPhoneMgr();
        // Paired with the removal in onDestroy, which is guarded by phoneMgr being non-null for
        // the same reason.
        phoneMgr.addStatusObserver(PhoneType.XMPP_PHONE, this);
        VirtualCurrencyMgr.getInstance().addListener(this);

        // A new start picks today's board again; boards deleted today stay hidden.
        BulletinBoardProvider.getInstance(this).reCalculateTodayBoard();
        BulletinBoardProvider.getInstance(this).saveBoardDisplayStatus(true);
        if (BelrinoApplication.getAppInstance().shouldCheckGoogleNotFree()) {
            GoogleNotFreeMgr.getInstance().check();
        }
        // The starting intent goes through the same extras handling as later intents do in
        // onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent from now on.
        setIntent(intent);
        // Callers come back with CLEAR_TOP|SINGLE_TOP, e.g. after a sign-out.
        if (goWelcomeWithoutAccount()) {
            return;
        }
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the account check has finished the activity, the views and phoneMgr were never set,
        // so nothing is refreshed.
        if (isFinishing()) {
            return;
        }
        showOnlineStatus(phoneMgr.getOnlineStatus(PhoneType.XMPP_PHONE));
        // Shown with two decimals in the default locale; for example, a credit of 3.5 reads
        // "3.50".
        tv_credits.setText(String.format("%.2f", VirtualCurrencyMgr.getInstance().getCredit()));
        showBulletinBoard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // phoneMgr is set only when onCreate went past the account check.
        if (phoneMgr != null) {
            phoneMgr.removeStatusObserver(PhoneType.XMPP_PHONE, this);
            VirtualCurrencyMgr.getInstance().removeListener(this);
            bulletinBoardController.release();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Logger.debug("MainActivity onClick(), id = " + id);
        if (id == R.id.iv_Favorites) {
            startActivity(new Intent(this, FavoritesActivity.class));
        } else if (id == R.id.iv_Calllogs) {
            startActivity(new Intent(this, CallLogActivity.class));
        } else if (id == R.id.iv_Messages) {
            startActivity(new Intent(this, MessageThreadActivity.class));
        } else if (id == R.id.iv_Keypad) {
            startActivity(new Intent(this, KeypadDialerActivity.class));
        } else if (id == R.id.iv_Contacts) {
            startActivity(new Intent(this, ContactListActivity.class)
                    .putExtra("father_activity", MainActivity.class.getSimpleName()));
        } else if (id == R.id.iv_setting) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (id == R.id.iv_invite) {
            startActivity(new Intent(this, AddFriendActivity.class)
                    .putExtra("father_activity", MainActivity.class.getSimpleName()));
        } else if (id == R.id.rl_credits) {
            startActivity(new Intent(this, EarnCreditActivity.class)
                    .putExtra(EarnCreditActivity.FromWhereKey, EarnCreditActivity.FromWhere.kFrom_Main));
        } else if (id == R.id.set_status) {
            // Toggles the panel: a visible panel is hidden and a hidden one is shown.
            rl_status_panel.setVisibility(rl_status_panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.lv_status_available) {
            changeOnlineStatus(OnlineStatus.ONLINE);
        } else if (id == R.id.lv_status_busy) {
            changeOnlineStatus(OnlineStatus.BUSY);
        } else if (id == R.id.lv_status_offline) {
            changeOnlineStatus(OnlineStatus.OFFLINE);
        }
    }

    /**
     * DELETE hides the board for today. PRESS opens what the board offers: the invitation, the
     * settings where a Google account (text) or a phone number (call) is bound, or the
     * buy-one-get-one page.
     */
    @Override
    public void onClick(int id, int actionType) {
        // A deleted board closes without opening anything.
        if (actionType == BulletinBoardController.ACTION_TYPE_DELETE) {
            BulletinBoardProvider.getInstance(this).delete(id);
            return;
        }
        switch (id) {
            case BulletinBoardController.ID_INVITE_1:
            case BulletinBoardController.ID_INVITE_2:
                startActivity(new Intent(this, AddFriendActivity.class)
                        .putExtra("father_activity", MainActivity.class.getSimpleName()));
                break;
            case BulletinBoardController.ID_TEXT:
            case BulletinBoardController.ID_CALL:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case BulletinBoardController.ID_PROMOTION_BUY_ONE_GET_ONE:
                // The click is recorded before the page opens.
                BuyOneGetOneFlurryRecorder.recordBuy1Get1_Bind6_Clicked();
                BuyOneGetOne.getInstance().showPage(this, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStatusChanged(OnlineStatus oldStatus, final OnlineStatus newStatus, int reason) {
        // Status changes may arrive on any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showOnlineStatus(newStatus);
            }
        });
    }

    @Override
    public void onCreditUpdated(final float credit) {
        // As with the status, the credit callback is moved to the UI thread before the text view
        // is changed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_credits.setText(String.format("%.2f", credit));
            }
        });
    }

    /**
     * Ignored; the dashboard only reacts to credit changes through onCreditUpdated.
     */
    @Override
    public void onPurchaseResult(boolean success, String productId, double rewardMoney, int errorCode) {
    }
}
