/*
 * Runs a phone dial pad screen in which each key tap appends a character to the raw buffer
 * stringBuilder, shows it formatted in dial_number, plays a key tone and mirrors the buffer into
 * currentInputNumber. The call and message buttons act on that buffer. When it is empty or just
 * "+1" (and PhoneNumberFormatter.isNum1EqualNum2() is false), they instead load the number last
 * saved under the current "avatar" key into the pad. A long press on zero types "+", and a long
 * press on delete starts a thread that feeds repeated deletions to the main-thread handler.
 * onCreate registers the wallpaper observer and the credit listener and onDestroy removes them,
 * while onRestart and onResume rebuild the pad from currentInputNumber.
 */
package com.belrino.moplusapp.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerio.app.analytics.AnalyticsTracker;
import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.IContactBase;
import com.belrino.moplusapp.ActivityTreeManager;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.setting.VirtualCurrencyMgr;
import com.belrino.moplusapp.setting.VirtualCurrencyMgr.IVirtualCurrencyListener;
import com.belrino.moplusapp.ui.BaseActivity;
import com.belrino.moplusapp.utils.MediaOptionHandler;
import com.belrino.moplusapp.utils.MediaSoundManager;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;
import com.belrino.moplusapp.utils.ShareManager;
import com.belrino.moplusapp.utils.WallPaperHolder;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IPhoneMgr.RouteType;

import java.util.HashMap;
import java.util.Map;

/**
 * 拨号盘页面
 *
 */
@SuppressLint("HandlerLeak")
public class KeypadDialerActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener,
        IVirtualCurrencyListener, WallPaperHolder.IWallPaperObserver {

    /**
     * Message code posted to handler once per repeat step while the delete key is held down.
     */
    private static final int LONG_CLICK_STATED = 1;
    /**
     * dial_number shows the formatted buffer; contact_name is hidden as soon as the views are
     * bound.
     */
    private TextView dial_number, contact_name;

    private View iv_back;
    /**
     * Written by the background lookup thread in sendMessage and read later on the UI thread.
     */
    IContactBase contact;
    String number;
    private ShareManager shareManager;
    private LinearLayout keypadBackground;
    TextView tv_credit;
    private SharedPreferences sharedPref;
    /**
     * Raw typed characters and the source of truth for the number; the display only ever shows a
     * formatted copy of it.
     */
    StringBuilder stringBuilder;
    /**
     * Copy of the buffer that onResume uses to restore the pad; set to null after a valid call or
     * any sent message, so coming back shows an empty pad.
     */
    String currentInputNumber;
    MediaOptionHandler mediaOptionHandler;

    /**
     * Created during field initialisation on the thread constructing the activity, so messages are
     * handled on the main looper, where touching the views is allowed.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case LONG_CLICK_STATED:
                    Logger.log("ihskeypad", "(msg)delete number.....");
                    // The repeat thread keeps posting until the key is released, so messages can
                    // arrive after the buffer is empty; the guard turns those into no-ops.
                    if (stringBuilder.length() >= 1) {
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    }
                    setDialNumber(stringBuilder.toString());
                    currentInputNumber = stringBuilder.toString();
                    break;
                default:
                    break;
            }
        }
    };

    /*
     * Get the handles of UI controls.
     */
    protected void findViewById() {

        // Must run after setContentView in onCreate, otherwise every lookup returns null.
        keypadBackground = (LinearLayout) findViewById(R.id.keypad_bg);
        dial_number = (TextView) findViewById(R.id.dial_number);
        contact_name = (TextView) findViewById(R.id.contact_name);

        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(getResources().getString(R.string.keypad));
        title.setVisibility(View.VISIBLE);

        ((ImageView) findViewById(R.id.iv_setting)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.collapsed_icon)).setVisibility(View.GONE);

        iv_back = findViewById(R.id.iv_back);
        contact_name.setVisibility(View.GONE);

        tv_credit = (TextView) findViewById(R.id.credit_value);
        findViewById(R.id.credit_btn).setOnClickListener(this);

		/*
         * Bind keypad buttons' handler, since the keypad is a views set.
		 */
        setupKeypad();

    }

    private void setupKeypad() {
        // Every id here has to be an ImageView in activity_keypad, or the cast or
        // setOnClickListener below throws.
        int[] buttonIds = new int[]{R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
                R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine,
                R.id.pound, R.id.star, R.id.call, R.id.message, R.id.delete};
        for (int id : buttonIds) {
            ImageView button = (ImageView) findViewById(id);
            button.setOnClickListener(this);
        }

        // 加号键的长按事件
        ImageView tv_zero = (ImageView) findViewById(R.id.zero);
        // Long-pressing zero is handled in onLongClick, which types "+" instead of "0".
        tv_zero.setOnLongClickListener(this);

        // 退格键的长按事件
        final ImageView delete_num = (ImageView) findViewById(R.id.delete);
        // Long-pressing delete starts the repeating delete thread in onLongClick.
        delete_num.setOnLongClickListener(this);

        final TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Watches the display rather than the buffer, so the delete key hides whenever the
                // shown text becomes empty, e.g. after the last character is deleted or onRestart
                // clears the text.
                if (TextUtils.isEmpty(s)) {
                    delete_num.setVisibility(View.GONE);
                } else {
                    delete_num.setVisibility(View.VISIBLE);
                }
            }
        };
        dial_number.addTextChangedListener(textWatcher);
    }

    /*
     * Handle button click events in this method. (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {

        final int id = view.getId();

        // The same event is logged from onKeyUp with "From" set to "Hardware", so the two back
        // paths can be told apart.
        if (id == R.id.iv_back) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("From", "UI");
            AnalyticsTracker.logEvent("Keypad_BackButton_Clicked", params);
            ActivityTreeManager.backSuperActivity(this);
        }

        else if (id == R.id.zero) {
            // Each key branch below follows the same order: append, reformat the display, play its
            // DTMF tone, then copy the buffer into currentInputNumber.
            stringBuilder.append("0");
            setDialNumber(stringBuilder.toString());
            MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.DTMF_0);
            currentInputNumber = stringBuilder.toString();
        } else if (id == R.id.one) {
            stringBuilder.append("1");
            setDialNumber(stringBuilder.toString());
            MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.DTMF_1);
            currentInputNumber = stringBuilder.toString();
        } else if (id == R.id.two) {
            stringBuilder.append("2");
            setDialNumber(stringBuilder.toString());
            MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.DTMF_2);
            currentInputNumber = stringBuilder.toString();
        } else if (id == R.id.three) {
            stringBuilder.append("3");
            setDialNumber(stringBuilder.toString());
            MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.DTMF_3);
            currentInputNumber = stringBuilder.toString();
        } else if (id == R.id.four) {
            stringBuilder.append("4");
            setDialNumber(stringBuilder.toString());
            MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.DTMF_4);
            currentInputNumber = stringBuilder.toString();
        } else if (id == R.id.five) {
            stringBuilder.append("5");
            setDialNumber(stringBuilder.toString());
            MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.DTMF_5);
            currentInputNumber = stringBuilder.toString();
        } else if (id == R.id.six) {
            stringBuilder.append("6");
            setDialNumber(stringBuilder.toString());
            MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.DTMF_6);
            currentInputNumber = stringBuilder.toString();
        } else if (id == R.id.seven) {
            stringBuilder.append("7");
            setDialNumber(stringBuilder.toString());
            MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.DTMF_7);
            currentInputNumber = stringBuilder.toString();
        } else if (id == R.id.eight) {
            stringBuilder.append("8");
            setDialNumber(stringBuilder.toString());
            MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.DTMF_8);
            currentInputNumber = stringBuilder.toString();
        } else if (id == R.id.nine) {
            stringBuilder.append("9");
            setDialNumber(stringBuilder.toString());
            MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.DTMF_9);
            currentInputNumber = stringBuilder.toString();
        } else if (id == R.id.pound) {
            stringBuilder.append("#");
            setDialNumber(stringBuilder.toString());
            MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.DTMF_POUND);
            currentInputNumber = stringBuilder.toString();
        } else if (id == R.id.star) {
            stringBuilder.append("*");
            setDialNumber(stringBuilder.toString());
            MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.DTMF_STAR);
            currentInputNumber = stringBuilder.toString();
        } else if (id == R.id.call) {
            // The analytics event is logged before dialing, so it is recorded even when dialCall
            // only fills the pad with a saved number.
            AnalyticsTracker.logEvent("Keypad_CallButton_Clicked");

            dialCall();

        } else if (id == R.id.delete) { // 删除按键事件
            // Logs the buffer before deletion, which can help when comparing with the long-press
            // path.
            Logger.log("ihskeypad", "(btn click)delete number....., sb = " + stringBuilder.toString());
            // Deleting on an empty buffer leaves it empty and just redraws.
            if (stringBuilder.length() >= 1) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            setDialNumber(stringBuilder.toString());
            currentInputNumber = stringBuilder.toString();

        } else if (id == R.id.message) {
            AnalyticsTracker.logEvent("Keypad_MessageButton_Clicked");
            sendMessage();
        } else if(id == R.id.credit_btn) {
            // The extra tells EarnCreditActivity that it was opened from the keypad.
            startActivity(new Intent(this, EarnCreditActivity.class).putExtra("fromWhere", EarnCreditActivity.FromWhere.kFrom_Keypad));
        }
    }

    /**
     * With an empty or "+1" buffer, the first press only recalls the saved number into the pad and
     * a second press places the call; any other buffer is dialed at once.
     */
    private void dialCall() {

        // Always plays the "1" tone as press feedback, whatever the number.
        MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.DTMF_1);

        // The raw buffer is used, not the formatted display text.
        String phoneNumer = stringBuilder.toString();

        // 取出SharePere中保存的上次打出的电话号码
        if (TextUtils.isEmpty(phoneNumer) || ("+1".equals(phoneNumer) && !PhoneNumberFormatter.isNum1EqualNum2())) {
            // The saved number is keyed by the stored avatar string plus "saved_num", e.g. avatar
            // "abc" gives key "abcsaved_num", so each avatar value keeps its own redial number.
            String avatar = shareManager.getSharedString("avatar");
            String previousNumber = shareManager.getSharedString(avatar + "saved_num");

            // If nothing is saved, the press does nothing visible.
            if (!TextUtils.isEmpty(previousNumber)) {
                currentInputNumber = previousNumber;
                String num = currentInputNumber;
                setDialNumber(num);
                stringBuilder.delete(0, stringBuilder.length());
                stringBuilder.append(num);
            }

        }
        // 当用户输入的电话号码合法时，才可以保存到SharePere中
        else {
            // Only numbers that pass checkPhoneNumber become the redial number and clear
            // currentInputNumber; a failing number is still written below and dialed.
            if (PhoneNumberFormatter.checkPhoneNumber(phoneNumer)) {
                String avatar = shareManager.getSharedString("avatar");
                shareManager.saveSharedString(avatar + "saved_num", phoneNumer);
                currentInputNumber = null;
            }
            // 将输入的电话号码保存到SharePere
            sharedPref = this.getSharedPreferences("DialNumber", Context.MODE_PRIVATE);
            // Writes the dialed buffer to the "DialNumber" preferences under "number" for every
            // dial; commit() writes synchronously on the UI thread.
            Editor editor = sharedPref.edit();
            editor.putString("number", phoneNumer);
            editor.commit();

            if (phoneNumer.length() >= 1) {
                // The second argument is passed as null here.
                mediaOptionHandler.makeCall(phoneNumer, null);
            }
        }
    }

    private void sendMessage() {
        // Stored in a field because the lookup thread and the UI runnable below read it after this
        // method returns.
        number = stringBuilder.toString();
        // 当用户输入的是+1或者为空，取avatar里的前一次号码
        if (TextUtils.isEmpty(number) || ("+1".equals(number) && !PhoneNumberFormatter.isNum1EqualNum2())) {
            // Same avatar + "saved_num" key as dialCall, so calls and messages share one
            // remembered number.
            String avatar = shareManager.getSharedString("avatar");
            String previousNumber = shareManager.getSharedString(avatar + "saved_num");

            // This branch tests only for null, unlike dialCall, so a saved empty string still
            // replaces the buffer.
            if (previousNumber != null) {
                currentInputNumber = previousNumber;
                number = currentInputNumber;
                stringBuilder.delete(0, stringBuilder.length());
                stringBuilder.append(number);
                setDialNumber(number);
            }
        }
        // 保存当前用户所输入的号码
        else {
            // Unlike dialCall, the number is saved without checkPhoneNumber, so any non-empty
            // input becomes the redial number.
            String avatar = shareManager.getSharedString("avatar");
            shareManager.saveSharedString(avatar + "saved_num", number);
            currentInputNumber = null;

            // The contact search runs on a worker thread; the message screen is then opened on the
            // UI thread with the result, which may be null.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    contact = HSEngineTiger.getInstance().getContactMgr()
                            .searchContact(number, IContactMgr.SearchType.BY_NUMBER);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mediaOptionHandler.startActivityToSendMessage(number, RouteType.SIP_TO_NUMBER, contact);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Formatting affects only the display; callers keep the raw characters in stringBuilder.
     */
    final void setDialNumber(String number) {
        dial_number.setText(PhoneNumberFormatter.formatAsYouType(number));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API levels above 9, network access on the main thread is detected; the builder sets
        // no penalty.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .detectNetwork().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Created first because dialCall and sendMessage read the saved avatar and redial number
        // through it.
        shareManager = new ShareManager(KeypadDialerActivity.this);
        setContentView(R.layout.activity_keypad);
        findViewById();
        iv_back.setOnClickListener(this);
        // Created after the views are bound but before any input can be handled, since clicks only
        // arrive once onCreate has returned.
        stringBuilder = new StringBuilder();
        mediaOptionHandler = new MediaOptionHandler(this, "Keypad");

        // Applies the current wallpaper now; later changes come through onWallPaperChanged after
        // addObserver.
        keypadBackground.setBackgroundDrawable(WallPaperHolder.getInstance().getWallPaperDrawable());
        WallPaperHolder.getInstance().addObserver(this);
        VirtualCurrencyMgr.getInstance().addListener(this);
    }

    @Override
    public void onPurchaseResult(boolean successed, final String productId, double value, int reason) {
    }

    @Override
    public void onCreditUpdated(final float credit) {
        // Posted to the UI thread because the callback thread is not guaranteed; "%.2f" turns 3.5
        // into "3.50", using the default locale's decimal separator.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_credit.setText(String.format("%.2f", credit));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the wallpaper drawable from the view and unregisters both singletons so they no
        // longer keep this activity.
        keypadBackground.setBackgroundDrawable(null);
        WallPaperHolder.getInstance().removeObserver(this);
        VirtualCurrencyMgr.getInstance().removeListener(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware back key is caught on key-up; super.onKeyUp still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("From", "Hardware");
            AnalyticsTracker.logEvent("Keypad_BackButton_Clicked", params);
            ActivityTreeManager.backSuperActivity(this);
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onLongClick(final View view) {
        int id = view.getId();
        if (id == R.id.zero) {
            // 拨号盘上的0键，在长按事件中键入的是 + 号
            stringBuilder.append("+");
            setDialNumber(stringBuilder.toString());
            MediaSoundManager.getInstance().playSound(MediaSoundManager.SoundType.DTMF_POUND);
            currentInputNumber = stringBuilder.toString();
            return true;
        }
        // 退格键的长按事件
        else if (id == R.id.delete) {

            // While the key stays pressed, posts one delete every 100 ms, e.g. a one-second hold
            // removes about ten characters; returning false leaves the gesture unconsumed, so the
            // normal click may also fire on release.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.log("ihskeypad", "long clicked.....");
                    while (view.isPressed()) {
                        Message msg = handler.obtainMessage();
                        msg.what = LONG_CLICK_STATED;
                        handler.sendMessage(msg);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }).start();
        }
        return false;
    }

    @Override
    protected void onPause() {
        // No state is saved here; the typed number persists through currentInputNumber.
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Clears the display and buffer on return to the screen; onResume then refills both from
        // currentInputNumber.
        dial_number.setText("");
        stringBuilder.delete(0, stringBuilder.length());
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.log("ihskeypad", "onresume.....");

        // While this screen is shown, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //从别的页面切换过来，该显示切页面的状态
        if (TextUtils.isEmpty(currentInputNumber)) {
            // Both branches rebuild the buffer from scratch, so an empty or null
            // currentInputNumber means an empty pad.
            stringBuilder.delete(0, stringBuilder.length());
            setDialNumber(stringBuilder.toString());
        } else {
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(currentInputNumber);
            setDialNumber(stringBuilder.toString());
        }

        // Shows the current credit on every resume, since listener updates are not retained
        // between visits.
        tv_credit.setText(String.format("%.2f",VirtualCurrencyMgr.getInstance().getCredit()));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passes the stop on to mediaOptionHandler, which was created with this activity in
        // onCreate.
        mediaOptionHandler.onStop();
    }

    @Override
    public void onWallPaperChanged() {
        // Called by WallPaperHolder after registration in onCreate to reapply the new drawable.
        keypadBackground.setBackgroundDrawable(WallPaperHolder.getInstance().getWallPaperDrawable());
    }
}
