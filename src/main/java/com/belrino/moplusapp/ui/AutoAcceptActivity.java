/*
 * Runs the automatic Google Voice setup screen. The screen first shows the service terms with
 * clickable links. Accepting switches to a progress view, starts a one-second timer that feeds
 * fake progress ticks through a main-thread Handler, and gives the credentials, handler and
 * WebView to the AutoSetupManager singleton. The manager and the timer both report through that
 * handler using stage codes in arg1: 0 resets, 1 is a tick, 4 is near done, 5 is done, 7 is a
 * failure and 8 hands over to CapabilityActivity. A failure shows a retry dialog or opens the
 * capability screen. Setup is cancelled in onStop, and the timer, dialog and WebView are released
 * in onDestroy.
 */
package com.belrino.moplusapp.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormerio.analytics.Analytics;
import com.tormerio.util.DebugLog;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.autosetup.AutoSetupManager;
import com.belrino.moplusapp.common.AppConfig;
import com.belrino.moplusapp.common.PreviousFunction;
import com.belrino.moplusapp.prov.CapabilityActivity;
import com.belrino.tiger.api.TigerApi;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class AutoAcceptActivity extends BaseActivity {
    /**
     * Starts as true and is recomputed in onCreate. Back is blocked only while it is true, and it
     * selects the analytics prefix.
     */
    private boolean provisionFlow = true;
    String username;
    String password;
    Handler handler;
    /**
     * Holds the "testaccept" preferences, where the accept click is recorded under
     * "userclickacceptbtn". The object is also passed to AutoSetupManager.
     */
    SharedPreferences preferences;
    WebView webView;

    private Dialog dialog;
    Timer timer;
    /**
     * Highest stage code shown so far. Each case only updates the UI when its code is at least
     * this value, so a late tick (code 1) arriving after stage 4 or 5 cannot roll the bar back.
     */
    int progress = 0;
    ImageView setupImage;
    ProgressBar progressBar;
    TextView stepTipsView;

    View firstShowView;
    View secondShowView;

    /**
     * When true, a failure (code 7) opens CapabilityActivity instead of the retry dialog.
     */
    boolean capabilityPending = false;
    /**
     * Prepended to the "AutoFreeCallSetup_Viewed" event name. It switches to "Settings_" when the
     * screen was not opened from provisioning.
     */
    private String prefix = "Login_";

    /**
     * Used for the first run from the accept button. The retry dialog re-initialises the manager
     * and calls start() instead of continueOrRestart().
     */
    final void startAutoSetup() {
        AutoSetupManager.getInstance().initWithUsername(username, password, this, preferences, handler, webView);
        AutoSetupManager.getInstance().continueOrRestart();
    }

    /**
     * Maps a timer tick value (0 to 80) to one of five tip/image pairs in bands of 16. For
     * example, 40 falls in the 33–48 band and shows tips3 with image 3, while anything from 65 to
     * 80 shows tips5 with image 5. The bar itself is always set to the raw value.
     */
    private void updateProgress(int progressValue) {
        if (progressValue <= 16) {
            stepTipsView.setText(R.string.autoaccept_tips1);
            setupImage.setImageResource(R.drawable.monkey_android_autosetup_1);
        } else if (progressValue <= 32) {
            stepTipsView.setText(R.string.autoaccept_tips2);
            setupImage.setImageResource(R.drawable.monkey_android_autosetup_2);
        } else if (progressValue <= 48) {
            stepTipsView.setText(R.string.autoaccept_tips3);
            setupImage.setImageResource(R.drawable.monkey_android_autosetup_3);
        } else if (progressValue <= 64) {
            stepTipsView.setText(R.string.autoaccept_tips4);
            setupImage.setImageResource(R.drawable.monkey_android_autosetup_4);
        }else{
            stepTipsView.setText(R.string.autoaccept_tips5);
            setupImage.setImageResource(R.drawable.monkey_android_autosetup_5);
        }
        progressBar.setProgress(progressValue);
    }

    /**
     * Builds the terms text by appending pieces in order while tracking where each piece starts
     * and ends. Links and bold headers can then be attached by character range.
     */
    private void showTermsText(TextView accpetText) {
        SpannableStringBuilder acceptStr = new SpannableStringBuilder();
        String rrom = "Mo+ integrates with Google Voice to provide calls & text service. By using Google Voice, you agree to the ";
        acceptStr.append(rrom);
        // The first link begins right after the intro sentence. The term text is 24 characters
        // long, so its span covers [start, start+24).
        int startIndex = rrom.length();
        String term = "Google Terms of Service ";
        acceptStr.append(term);
        int endIndex = startIndex + term.length();
        // The link target is read from AppConfig. EXCLUSIVE_EXCLUSIVE stops text appended right
        // after the span from becoming part of the link.
        acceptStr.setSpan(new URLSpan(AppConfig.getInstance().getString("Application", "AutoAcceptTerms", "GoogleTermsURL")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String program = ",the ";
        acceptStr.append(program);
        // The next span starts after the 5-character ",the " separator that was just appended,
        // which is why endIndex plus the separator length gives the new start.
        startIndex = endIndex + program.length();
        String powiertset = "Google Voice Program Policies";
        acceptStr.append(powiertset);
        endIndex = startIndex + powiertset.length();
        acceptStr.setSpan(new URLSpan(AppConfig.getInstance().getString("Application", "AutoAcceptTerms", "ProgramPoliciesURL")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String policy = ",the ";
        acceptStr.append(policy);
        startIndex = endIndex + policy.length();
        String privacy = "Google Privacy Policy";
        acceptStr.append(privacy);
        endIndex = startIndex + privacy.length();
        acceptStr.setSpan(new URLSpan(AppConfig.getInstance().getString("Application", "AutoAcceptTerms", "PrivacyPolicyURL")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String sixe = ",as well as these additional terms and conditions (collectively the \"Terms of Service\"). It is important for you to read each of these documents, as they form a legal agreement between you and Google regarding your use of the Service.\n\n";
        acceptStr.append(sixe);
        startIndex = endIndex + sixe.length();
        String annuyer = "Emergency Calls ";
        acceptStr.append(annuyer);
        endIndex = startIndex + annuyer.length();
        // Section headers get a bold StyleSpan instead of a link, using the same start/end
        // bookkeeping.
        acceptStr.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String string8 = "\nYou understand and agree that Google Voice is an enhanced call management application and that Google Voice is not capable of placing or receiving emergency services calls.\n\n";
        acceptStr.append(string8);
        startIndex = endIndex + string8.length();
        String medicine = "Your Intellectual Property Rights ";
        acceptStr.append(medicine);
        endIndex = startIndex + medicine.length();
        acceptStr.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String w3 = "\nGoogle does not claim any ownership in any of the content that you or your callers upload, transmit or store in your Google Voice account. We will not use any of your content for any purpose except to provide you with the Service.\n\n";
        acceptStr.append(w3);
        startIndex = endIndex + w3.length();
        String blackListheader = "Google's Proprietary Rights ";
        acceptStr.append(blackListheader);
        endIndex = startIndex + blackListheader.length();
        acceptStr.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String privacy2 = "\nGoogle has the right to restrict calls or connections to any telephone numbers in its sole discretion. These may include, but are not limited to certain geographic locations, special services numbers, satellite telephony services, and other call forwarding services.\n\n";
        acceptStr.append(privacy2);
        startIndex = endIndex + privacy2.length();
        String recording = "Recording Conversations ";
        acceptStr.append(recording);
        endIndex = startIndex + recording.length();
        acceptStr.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String policy2 = "\nGoogle Voice provides a function that allows you to record individual telephone conversations. The laws regarding the notice and notification requirements of such recorded conversations vary by state to state. You are responsible for applying the local laws in the relevant jurisdiction when using this feature.";
        acceptStr.append(policy2);
        startIndex = endIndex + policy2.length();
        accpetText.setText(acceptStr);
        // 设置超链接可见，并不设置焦点
        accpetText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The dialog is kept in a field so onDestroy can dismiss it. It cannot be cancelled, so the
     * user must choose between manual setup and retrying.
     */
    final void showRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.autoaccept_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.autoaccept_byhand, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Manual setup goes to GuideActivity. It forwards the caller's previous_function
                // and the current account's guide type, then finishes this screen.
                Intent intent = new Intent(AutoAcceptActivity.this, GuideActivity.class);
                intent.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
                intent.putExtra("guide_type", TigerApi.getInstance().getAccountManager().getCurrentAccount().getGuideType());
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(R.string.autoaccept_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Retry sets the manager's static flag and re-initialises it with this activity's
                // handler and WebView before calling start().
                AutoSetupManager._userClickedSetup = true;
                AutoSetupManager.getInstance().initWithUsername(username, password,
                        AutoAcceptActivity.this, preferences, handler, webView);
                AutoSetupManager.getInstance().start();
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autoaccept);
        webView = (WebView) findViewById(R.id.google_accept);

        firstShowView = findViewById(R.id.iv_first_show);
        secondShowView = findViewById(R.id.iv_second_show);
        // The terms view is made scrollable here, and showTermsText then swaps in link handling.
        TextView googleAccept = (TextView) findViewById(R.id.iv_accept_center_show);
        googleAccept.setMovementMethod(ScrollingMovementMethod.getInstance());
        showTermsText(googleAccept);

        setupImage = (ImageView) findViewById(R.id.iv_setup_center_show);
        stepTipsView = (TextView) findViewById(R.id.iv_setup_steptips);
        progressBar = (ProgressBar) findViewById(R.id.iv_setup_progress);

        Button acceptButton = (Button) findViewById(R.id.auto_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Records the acceptance both in preferences and in the manager's static flag
                // before the view switches to the progress layout.
                preferences.edit().putBoolean("userclickacceptbtn", true).apply();
                AutoSetupManager.userClickedAccept = true;
                firstShowView.setVisibility(View.INVISIBLE);
                secondShowView.setVisibility(View.VISIBLE);
                HashMap<String, String> hashMapCached = new HashMap<String, String>();
                PreviousFunction function = (PreviousFunction) getIntent().getSerializableExtra("previous_function");
                // The "From" value is "Login" only when the caller passed PROVISION. A missing
                // extra counts as "Bind".
                if(function != null && function == PreviousFunction.PROVISION){
                    hashMapCached.put("From", "Login");
                }else{
                    hashMapCached.put("From", "Bind");
                }
                Analytics.getInstance().logEvent("Login_AutoFreeCallSetup_Setup_Clicked", hashMapCached);

                // Runs at once and then every second on the timer thread. Runs with i from 0 to 80
                // post 81 ticks, and the next run cancels the timer. Ticks are posted through the
                // handler so the views are only touched on the main thread.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    int i = 0;

                    @Override
                    public void run() {
                        if (i <= 80) {
                            if (handler != null) {
                                Message m = handler.obtainMessage();
                                m.arg1 = 1;
                                m.arg2 = i++;
                                handler.sendMessage(m);
                            }
                        } else {
                            // The timer clears its own field once done, and onDestroy reads the
                            // field into a local copy for that reason.
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    }
                }, 0, 1000);

                // Setup starts alongside the fake progress. Real stage messages (4, 5, 7, 8) then
                // override the ticks through the progress guard.
                startAutoSetup();
            }
        });

        Intent intent = getIntent();
        username = intent.getStringExtra("avatar");
        password = intent.getStringExtra("passwd");
        // Calling equals on a null extra returns false, so an absent previous_function is treated
        // as the non-provision flow.
        provisionFlow = PreviousFunction.PROVISION.equals((PreviousFunction) getIntent().getSerializableExtra("previous_function"));
        if(!provisionFlow){
            prefix = "Settings_";
        }

        DebugLog.log("testweb", "user is " + username);
        // preferences and handler are assigned after the click listener is registered. This still
        // works because a click can only be delivered after onCreate returns.
        preferences = getSharedPreferences("testaccept", 0);

        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread. That is what lets the timer thread and the manager update views through it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                HashMap<String, String> map = new HashMap<String, String>();
                // The finish events are logged before the switch, so they fire even when the stage
                // guard skips the UI update.
                if (msg.arg1 == 5){
                    map.put("Result", "Succeed");
                    Analytics.getInstance().logEvent("Login_GoogleLogIn_AutoFreeCallSetup_Finish", map);
                }else if (msg.arg1 == 7){
                    map.put("Result", "Failed");
                    Analytics.getInstance().logEvent("Login_GoogleLogIn_AutoFreeCallSetup_Finish", map);
                }

                switch (msg.arg1) {
                case 0:
                    // Resets the view only if no stage has been reached yet.
                    if (progress <= 0) {
                        progress = 0;
                        setupImage.setImageResource(R.drawable.monkey_android_autosetup_1);
                        stepTipsView.setText(R.string.autoaccept_tips1);
                        progressBar.setProgress(0);
                    }
                    break;
                case 1:
                    // Ticks are applied only while no later stage has been shown.
                    if (progress <= 1) {
                        progress = 1;
                        updateProgress(msg.arg2);
                    }
                    break;
                case 4:
                    if (progress <= 4) {
                        progress = 4;
                        setupImage.setImageResource(R.drawable.monkey_android_autosetup_5);
                        stepTipsView.setText(R.string.autoaccept_tips5);
                        // 80 matches the timer's final tick value, so reaching this stage looks
                        // like the end of the fake progress.
                        progressBar.setProgress(80);
                    }
                    break;
                case 5:
                    if (progress <= 5) {
                        progress = 5;
                        setupImage.setImageResource(R.drawable.monkey_android_autosetup_6);
                        progressBar.setProgress(100);
                    }
                    break;
                case 7:
                    if (capabilityPending) {
                        Intent captureIntent = new Intent(AutoAcceptActivity.this, CapabilityActivity.class);
                        captureIntent.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
                        startActivity(captureIntent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    } else {
                        // Exceptions from building or showing the dialog are printed and otherwise
                        // ignored.
                        try {
                            showRetryDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 8:
                    // Code 8 always leaves for CapabilityActivity with a fade and forwards
                    // previous_function, whatever stage was reached.
                    Intent intent1 = new Intent(AutoAcceptActivity.this, CapabilityActivity.class);
                    intent1.putExtra("previous_function", getIntent().getSerializableExtra("previous_function"));
                    startActivity(intent1);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                    break;
                }
            }
        };
        HashMap<String, String> hashMapCached = new HashMap<String, String>();
        PreviousFunction function = (PreviousFunction) getIntent().getSerializableExtra("previous_function");
        if(function != null && function == PreviousFunction.PROVISION){
            hashMapCached.put("From", "Login");
        }else{
            hashMapCached.put("From", "Bind");
        }
        Analytics.getInstance().logEvent(prefix + "AutoFreeCallSetup_Viewed", hashMapCached);
    }

    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed and dropped so it is not reused after the activity is gone.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        // Dismisses a retry dialog that is still open so its window does not outlive the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Stop the progress ticks and drop queued messages so nothing reaches this activity.
        Timer t = timer;
        // The field is read only once, so the null check and cancel() act on the same Timer even
        // if the timer thread clears the field in between.
        if (t != null) {
            t.cancel();
        }
        if (handler != null) {
            // A null token removes every pending message and callback, including ticks queued
            // before the timer stopped.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // In the provisioning flow the back key is consumed, so the user cannot leave this screen
        // with it. Other flows get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && provisionFlow) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
    protected void onResume() {
        // Does nothing beyond the superclass. Setup is not restarted here after onStop cancels it.
        super.onResume();
    }

    protected void onStop() {
        super.onStop();

        // Any time the screen stops being visible, the running setup is cancelled through the
        // singleton.
        AutoSetupManager.getInstance().cancel();
    }
}
