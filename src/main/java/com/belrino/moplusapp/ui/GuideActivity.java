/*
 * Shows a four-page swipeable setup guide whose pictures depend on the UserLevel passed in the
 * "guide_type" extra, then checks whether the account's user level rose before moving on to
 * CapabilityActivity. onCreate sets the guide type and calls initViews, which builds the pager at
 * once from bundled drawables or stored pictures, or starts RemoteImage downloads. Each download
 * callback saves the picture to private storage and posts code 102 or 103 to the handler, which
 * counts saved pictures and builds the pager. Tapping Next on the last page shows a progress
 * dialog and asks AccountCenter to refresh the user level. onUserLevelUpdate compares the old and
 * new levels and posts code 1, and the handler then either shows a toast or continues to
 * CapabilityActivity; code 101 is the skip path.
 */
package com.belrino.moplusapp.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.analytics.AnalyticsLogger;
import com.tormerio.common.AppContextHolder;
import com.tormerio.common.ConfigStore;
import com.tormerio.common.DebugLog;
import com.tormerio.net.image.RemoteImage;
import com.tormerio.net.image.RemoteImageListener;
import com.belrino.moplusapp.ActivityNavigator;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.common.AppConfig;
import com.belrino.moplusapp.common.AppStateUtil;
import com.belrino.moplusapp.common.PreviousFunction;
import com.belrino.moplusapp.common.UrlProvider;
import com.belrino.moplusapp.prov.CapabilityActivity;
import com.belrino.moplusapp.prov.ProvBaseActivity;
import com.belrino.tiger.api.AccountStatusListener;
import com.belrino.tiger.api.UserLevel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The anonymous Handler assigned to the handler field is a non-static inner class that holds this
 * activity, and the annotation silences lint's warning about that.
 */
@android.annotation.SuppressLint("HandlerLeak")
public class GuideActivity extends ProvBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        RemoteImageListener, AccountStatusListener {

    /**
     * Read from the "guide_type" extra in onCreate. GTALK_CALL_MSG selects the "GTalk" config list
     * and call wording, GTALK_AND_GVOICE_CALL selects the "GVoice" list and message wording, and
     * several other branches treat any other value like the call guide.
     */
    private UserLevel guideType;
    private ViewPager guidePager;
    private ImageView backButton;
    private TextView nextButton;
    private TextView laterButton;
    private View buttonsLayout;
    /**
     * Shown while a user-level refresh is pending and dismissed by handler cases 1 and 2.
     */
    ProgressDialog accountProgressDialog;
    /**
     * Set when Finish starts an account check and cleared by handler cases 1 and 2, so repeated
     * Finish taps don't start a second check while one is pending.
     */
    boolean checkingAccount = false;

    /**
     * RemoteImage objects in the same order as the config file-name list; onPictureLoaded uses an
     * image's position here to look up its file name. Stays null unless a download is started.
     */
    private ArrayList pictures = null;

    /**
     * Created in initViews; onDestroy calls isShowing on it without a null check, so initViews
     * must have run first.
     */
    ProgressDialog loadingDialog = null;
    /**
     * True when the "previous_function" extra is PROVISION. It decides whether skipping opens
     * CapabilityActivity and whether the back key is swallowed.
     */
    boolean processAccount = false;
    private AlertDialog skipDialog;

    /**
     * Bitmaps handed to createPageViews; while empty, the pages show bundled drawables instead.
     * onDestroy recycles them and sets the field to null.
     */
    ArrayList pageBitmaps = new ArrayList();

    /**
     * Bundled fallback images, one per page. createPageViews indexes this by page number 0 to 3,
     * so it needs four entries.
     */
    private static int[] freeMessageImages = {
            R.drawable.monkey_android_freemessage_1_20140107,
            R.drawable.monkey_android_freemessage_2_20140107,
            R.drawable.monkey_android_freemessage_3_20140107,
            R.drawable.monkey_android_freemessage_4_20140107 };
    private static int[] freeCallImages = { R.drawable.monkey_android_freecall_1_20140107,
            R.drawable.monkey_android_freecall_2_20140611,
            R.drawable.monkey_android_freecall_3_20140611,
            R.drawable.monkey_android_freecall_4_20140611

    };

    /**
     * Incremented once per handler code 102; the pager is built from stored pictures when it
     * reaches exactly 4.
     */
    int loadedPictureCount = 0;

    /**
     * Returns four bitmaps decoded from bundled drawables in page order: the message set for
     * GTALK_AND_GVOICE_CALL and the call set for any other type. Callers use it when fewer than
     * four stored pictures can be loaded.
     */
    private ArrayList loadDefaultBitmaps(BitmapFactory.Options options) {
        ArrayList defaultBitmaps = new ArrayList();

        if (UserLevel.GTALK_AND_GVOICE_CALL == guideType) {
            defaultBitmaps.add(BitmapFactory.decodeResource(getResources(),
                    R.drawable.monkey_android_freemessage_1_20140107));
            defaultBitmaps.add(BitmapFactory.decodeResource(getResources(),
                    R.drawable.monkey_android_freemessage_2_20140107));
            defaultBitmaps.add(BitmapFactory.decodeResource(getResources(),
                    R.drawable.monkey_android_freemessage_3_20140107));
            defaultBitmaps.add(BitmapFactory.decodeResource(getResources(),
                    R.drawable.monkey_android_freemessage_4_20140107));
        } else {
            defaultBitmaps.add(BitmapFactory.decodeResource(getResources(),
                    R.drawable.monkey_android_freecall_1_20140107));
            defaultBitmaps.add(BitmapFactory.decodeResource(getResources(),
                    R.drawable.monkey_android_freecall_2_20140611));
            defaultBitmaps.add(BitmapFactory.decodeResource(getResources(),
                    R.drawable.monkey_android_freecall_3_20140611));
            defaultBitmaps.add(BitmapFactory.decodeResource(getResources(),
                    R.drawable.monkey_android_freecall_4_20140611));
        }
        return defaultBitmaps;
    }

    /**
     * Starts one download per configured file name, but only when no local pictures exist for this
     * type. Each RemoteImage gets this activity as its listener, so results come back through
     * onPictureLoaded or onPictureLoadFailed. For a guide type that matches neither branch,
     * pictures stays an empty list and no callback arrives.
     */
    private void loadGuidePictures(UserLevel guideType) {

        if (!AppStateUtil.hasLocalPictures(guideType)) {

            pictures = new ArrayList();
            // The checks use the field, not the parameter; initViews passes the field, so both
            // hold the same value.
            if (this.guideType == UserLevel.GTALK_CALL_MSG) {
                ArrayList googleSetupInstructionsGUrls = (ArrayList) AppConfig
                        .getInstance()
                        .getList("Application", "GoogleSetupInstructions",
                                "GTalk");
                int len = googleSetupInstructionsGUrls.size();

                for (int i = 0; i < len; i++) {
                    String fileName = (String) googleSetupInstructionsGUrls.get(i);
                    DebugLog.log("ihsguide", "file name is " + fileName);
                    RemoteImage picture = new RemoteImage(this);
                    String url = "" + ConfigStore.getInstance().getString("ProjectConfig", "ServerURL", "GuidePicture")
                            + fileName;
                    picture.load(url);
                    pictures.add(picture);
                }
            } else if (UserLevel.GTALK_AND_GVOICE_CALL == this.guideType) {
                ArrayList googleSetupInstructionsGUrls = (ArrayList) AppConfig
                        .getInstance()
                        .getList("Application", "GoogleSetupInstructions",
                                "GVoice");

                int len = googleSetupInstructionsGUrls.size();
                for (int i = 0; i < len; i++) {
                    String fileName = (String) googleSetupInstructionsGUrls.get(i);
                    DebugLog.log("ihsguide", "file name is " + fileName);
                    RemoteImage picture = new RemoteImage(this);
                    // The GVoice branch gets its base URL from UrlProvider instead of reading
                    // ConfigStore directly.
                    String url = UrlProvider.getUrl("GuidePicture") + fileName;
                    picture.load(url);
                    pictures.add(picture);
                }
            }
        }

    }

    /**
     * 显示是否跳过设置的对话框
     * 
     * @param msg
     */
    private void showSkipDialog(String msg) {
        // Viewing the dialog is logged only for the message guide.
        if (guideType == UserLevel.GTALK_AND_GVOICE_CALL) {
            AnalyticsLogger.getInstance().logEvent("Login_Alerts_SkipFreeMessage_Viewed");
        }

        // Not cancelable, so the dialog closes only through one of its two buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(GuideActivity.this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setNeutralButton(R.string.no_skip,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (guideType == UserLevel.GTALK_AND_GVOICE_CALL) {
                                    HashMap<String, String> paras = new HashMap<String, String>();
                                    paras.put("Button", "DoNotSkip");
                                    AnalyticsLogger.getInstance().logEvent("Login_Alerts_SkipFreeMessage_ButtonClicked", paras);
                                }

                                // 不跳过，继续显示引导页
                                dialog.dismiss();
                            }
                        });
        // Skip delivers code 101 with dispatchMessage, which runs handleMessage right away on this
        // thread instead of queuing it. The activity is therefore already finishing, and possibly
        // CapabilityActivity started, before the analytics event below is logged.
        builder.setPositiveButton(R.string.skip,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Message msg = handler.obtainMessage();
                        msg.what = 101;
                        handler.dispatchMessage(msg);
                        if (guideType == UserLevel.GTALK_CALL_MSG) {
                            AnalyticsLogger.getInstance().logEvent("Login_FreeCallSetup_Skiped");

                        } else {
                            HashMap<String, String> paras = new HashMap<String, String>();
                            paras.put("Button", "Skip");
                            AnalyticsLogger.getInstance().logEvent("Login_Alerts_SkipFreeMessage_ButtonClicked", paras);
                        }
                    }
                });
        skipDialog = builder.create();
        skipDialog.setIcon(android.R.drawable.ic_dialog_info);
        skipDialog.show();
    }

    /**
     * Always builds exactly four pages, each inflated from the same item layout; only the image
     * source differs by guide type. A non-empty bitmap list is indexed 0 to 3, so it must hold at
     * least four entries. Callers keep that by swapping in loadDefaultBitmaps whenever fewer than
     * four stored pictures load.
     */
    private View[] createPageViews(ArrayList bitmaps) {

        LayoutInflater inflator = getLayoutInflater();

        View[] pageViews = new View[4];
        for (int i = 0; i < 4; i++) {
            ImageView imageView = null;

            if (UserLevel.GTALK_AND_GVOICE_CALL == guideType) {
                pageViews[i] = inflator.inflate(R.layout.guide_freemsg_item01,
                        null);

                imageView = (ImageView) pageViews[i]
                        .findViewById(R.id.iv_setup_pic);

                // An empty or null list means no pictures were prepared, so the bundled drawable
                // for this page is shown.
                if (bitmaps == null || bitmaps.size() == 0) {

                    imageView.setImageResource(freeMessageImages[i]);
                } else {
                    imageView.setImageBitmap((Bitmap) bitmaps.get(i));
                }

            } else {
                pageViews[i] = inflator.inflate(R.layout.guide_freemsg_item01,
                        null);

                imageView = (ImageView) pageViews[i]
                        .findViewById(R.id.iv_setup_pic);
                if (bitmaps == null || bitmaps.size() == 0) {
                    imageView.setImageResource(freeCallImages[i]);
                } else {
                    imageView.setImageBitmap((Bitmap) bitmaps.get(i));
                }
            }
        }
        return pageViews;
    }

    /**
     * Creates a fresh adapter from pageBitmaps as it stands, so each call replaces the pages
     * shown. It is called from initViews and from handler cases 102 and 103.
     */
    final void setupPager() {
        guidePager.setAdapter(new GuidePagerAdapter(this, createPageViews(pageBitmaps)));
        // Registers this activity so that onPageSelected keeps the buttons and dot indicator in
        // step with the current page.
        guidePager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /**
     * Sets the back button, the Next or Finish label, the later button, the buttons layout and the
     * dots for the selected page; the black dot marks the current page. Only positions 0 to 3 are
     * handled, matching the four pages createPageViews builds.
     */
    @Override
    public void onPageSelected(int position) {

        View dot1 = findViewById(R.id.iv_gtalk_dot_on);
        View dot2 = findViewById(R.id.iv_gtalk_dot_on1);
        View dot3 = findViewById(R.id.iv_gtalk_dot_on2);
        View dot4 = findViewById(R.id.iv_gtalk_dot_on3);

        // The first page hides the back button because there is no earlier page.
        if (position == 0) {
            backButton.setVisibility(View.INVISIBLE);
            nextButton.setText(R.string.Next);
            laterButton.setVisibility(View.INVISIBLE);
            buttonsLayout.setVisibility(View.INVISIBLE);

            dot1.setBackgroundResource(R.drawable.monkey_android_help_dot_black);
            dot2.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dot3.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dot4.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
        } else if (position == 1) {
            backButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.Next);
            laterButton.setVisibility(View.INVISIBLE);
            buttonsLayout.setVisibility(View.INVISIBLE);

            dot1.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dot2.setBackgroundResource(R.drawable.monkey_android_help_dot_black);
            dot3.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dot4.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
        } else if (position == 2) {

            backButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.Next);
            laterButton.setVisibility(View.INVISIBLE);
            buttonsLayout.setVisibility(View.INVISIBLE);

            dot1.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dot2.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dot3.setBackgroundResource(R.drawable.monkey_android_help_dot_black);
            dot4.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
        } else if (position == 3) {
            backButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.Finish);
            laterButton.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.VISIBLE);

            dot1.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dot2.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dot3.setBackgroundResource(R.drawable.monkey_android_help_dot_white);
            dot4.setBackgroundResource(R.drawable.monkey_android_help_dot_black);

        }

    }

    /**
     * Called for each finished download. It finds the image's position in pictures to recover its
     * file name from the same config list, decodes it, and writes it under that name to private
     * app storage as a quality-100 JPEG. It then posts 102, or 103 if decoding or writing fails.
     * With inDensity 320 and a 480 dpi screen, a 640-pixel-wide picture decodes 960 pixels wide.
     */
    @Override
    public void onPictureLoaded(RemoteImage pf) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTargetDensity = dm.densityDpi;
        options.inDensity = 320; // xhdpi
        options.inScaled = true;
        Rect rect = new Rect(-1, -1, -1, -1);
        FileOutputStream fileOutputStream = null;
        String imageFileName = null;

        DebugLog.log("ihsguide", "read picture sucessfully ");
        // A null image returns without posting anything, so the loading dialog stays up until some
        // other message arrives.
        if (pf == null) {
            return;
        }

        int len = pictures.size();
        for (int i = 0; i < len; i++) {
            RemoteImage sourcePicture = (RemoteImage) pictures.get(i);
            // Only the entry equal to pf is handled; its index i also selects the file name from
            // the config list.
            if (pf.equals(sourcePicture)) {

                if (guideType == UserLevel.GTALK_CALL_MSG) {
                    ArrayList googleSetupInstructionsGUrls = (ArrayList) AppConfig
                            .getInstance()
                            .getList("Application", "GoogleSetupInstructions",
                                    "GTalk");

                    imageFileName = (String) googleSetupInstructionsGUrls.get(i);

                } else if (UserLevel.GTALK_AND_GVOICE_CALL == guideType) {
                    ArrayList googleSetupInstructionsGUrls = (ArrayList) AppConfig
                            .getInstance()
                            .getList("Application", "GoogleSetupInstructions",
                                    "GVoice");

                    imageFileName = (String) googleSetupInstructionsGUrls.get(i);

                } else {
                    // For any other guide type nothing is saved and no message is posted.
                    return;
                }
                Bitmap img = null;
                fileOutputStream = null;
                try {
                    DebugLog.log("ihsguide", "save file name is " + imageFileName);
                    img = BitmapFactory.decodeStream(pf.getInputStream(), rect, options);
                    // A failed decode is turned into an IOException so it follows the same 103
                    // path as a failed write.
                    if (img == null) {
                        throw new IOException("decode failed, name is " + imageFileName);
                    }
                    fileOutputStream = AppContextHolder.context.openFileOutput(imageFileName,
                            Context.MODE_PRIVATE);
                    img.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // The bitmap is only needed for writing; the pager later reads the stored file
                    // back through AppStateUtil.loadLocalPictures.
                    img.recycle();

                    // Posting instead of updating views here moves the work onto the handler's
                    // thread, the thread that created the activity and its field initialisers.
                    Message msg = handler.obtainMessage(102);
                    handler.sendMessage(msg);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    DebugLog.log("ihsguide", "save file failed,  name is " + imageFileName);
                    Message msg = handler.obtainMessage(103);
                    handler.sendMessage(msg);

                } catch (IOException e) {

                    e.printStackTrace();
                    DebugLog.log("ihsguide", "save file failed,  name is " + imageFileName);
                    Message msg = handler.obtainMessage(103);
                    handler.sendMessage(msg);
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();

                        }
                    }

                }
            }
        }
    }

    /**
     * Message codes: 1 is an account-check result (arg1 1 for success, 0 for failure), 2 ends an
     * account check without a result, 101 exits the guide, 102 reports one saved picture and 103
     * reports a failed download or save.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:

                    if (accountProgressDialog != null) {
                        accountProgressDialog.dismiss();
                    }

                    checkingAccount = false;
                    DebugLog.log("ihsguide", "check account sceessful");
                    // On failure the activity stays on the last page. Because checkingAccount is
                    // already cleared, the user can tap Finish again.
                    if (msg.arg1 == 0) {
                        if (guideType == UserLevel.GTALK_CALL_MSG) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.set_yet, Toast.LENGTH_LONG)
                                    .show();
                            HashMap<String, String> paras = new HashMap<String, String>();

                            paras.put("Result", "Failed");
                            AnalyticsLogger.getInstance().logEvent(
                                    "Login_FreeCallSetup_Finish",
                                    paras);
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    R.string.not_set, Toast.LENGTH_LONG)
                                    .show();
                            AnalyticsLogger.getInstance()
                                    .logEvent(
                                            "Login_Toast_FreeMessageSetup_Failed_Viewed");
                        }
                    } else {
                        if (guideType == UserLevel.GTALK_CALL_MSG) {
                            HashMap<String, String> paras = new HashMap<String, String>();

                            paras.put("Result", "Succeed");
                            AnalyticsLogger.getInstance().logEvent(
                                    "Login_FreeCallSetup_Finish",
                                    paras);
                        } else {
                            AnalyticsLogger.getInstance()
                                    .logEvent(
                                            "Login_Alerts_FreeMessageSetup_Succeed_Viewed");
                        }

                        // On success the original "previous_function" extra is forwarded unchanged
                        // to CapabilityActivity, and the guide finishes.
                        Intent intent = new Intent(GuideActivity.this, CapabilityActivity.class);
                        intent.putExtra("previous_function",
                                getIntent().getSerializableExtra("previous_function"));
                        startActivity(intent);
                        GuideActivity.this.finish();
                    }
                    break;
                // Only closes the progress dialog and clears the flag, so Finish can be tapped
                // again.
                case 2:
                    if (accountProgressDialog != null) {
                        accountProgressDialog.dismiss();
                    }
                    DebugLog.log("ihsguide", "check account failed");
                    checkingAccount = false;
                    break;
                case 101:// 退出
                    // In the provisioning flow, leaving the guide continues to CapabilityActivity;
                    // otherwise the activity just finishes and returns to its caller.
                    if (processAccount) {
                        Intent intent = new Intent(GuideActivity.this, CapabilityActivity.class);
                        intent.putExtra("previous_function",
                                getIntent().getSerializableExtra("previous_function"));
                        startActivity(intent);
                    }
                    GuideActivity.this.finish();
                    break;

                case 102:
                    // Each saved picture adds one. On the fourth, the stored pictures are loaded;
                    // if fewer than four come back, the whole list is replaced with bundled
                    // bitmaps so createPageViews can index pages 0 to 3. Counts above or below 4
                    // do nothing.
                    loadedPictureCount++;
                    if (loadedPictureCount == 4) {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        pageBitmaps.addAll(AppStateUtil.loadLocalPictures(guideType, options));
                        if (pageBitmaps.size() < 4) {
                            pageBitmaps.clear();
                            pageBitmaps.addAll(loadDefaultBitmaps(options));
                        }
                        setupPager();
                        // The loading dialog is dismissed only when AppStateUtil.isActive reports
                        // this activity as active.
                        if (AppStateUtil.isActive(GuideActivity.this)) {
                            loadingDialog.dismiss();
                        }
                    }

                    break;
                case 103:
                    // A failure builds the pager immediately from pageBitmaps. On the download
                    // path pageBitmaps is filled only at the fourth success, so before that the
                    // pages show bundled drawables.
                    setupPager();
                    if (AppStateUtil.isActive(GuideActivity.this)) {
                        loadingDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Each failed download posts 103, so each failure rebuilds the pager and tries to dismiss the
     * loading dialog.
     */
    @Override
    public void onPictureLoadFailed(RemoteImage pf, Exception e) {
        DebugLog.log("ihsguide", "read picture error, msg is " + e.getMessage());
        Message msg = handler.obtainMessage(103);
        handler.sendMessage(msg);
    }

    /**
     * initViews must run after guideType is set and the layout is inflated, which onCreate does in
     * that order. If the first entries of both the GTalk and GVoice config lists equal the bundled
     * file names, the pager is built at once from drawables and pageBitmaps stays empty. Otherwise
     * it downloads pictures when none are stored, or loads the stored ones with a bundled
     * fallback.
     */
    @SuppressLint("NewApi")
    protected void initViews() {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("loading ...");

        guidePager = (ViewPager) super.findViewById(R.id.guidePages);

        // Both comparisons ignore case, and both lists must match for the download path to be
        // skipped.
        if ("monkey_android_freecall_1_20140107.jpg"
                .equalsIgnoreCase((String) AppConfig
                        .getInstance()
                        .getList("Application", "GoogleSetupInstructions",
                                "GTalk").get(0))
                        && "monkey_android_freemessage_1_20140107.jpg".equalsIgnoreCase((String) AppConfig
                                .getInstance()
                                .getList("Application", "GoogleSetupInstructions",
                                        "GVoice").get(0))) {
            setupPager();
        } else {
            if (!AppStateUtil.hasLocalPictures(guideType)) {
                // The dialog stays up until handler case 102 reaches four saved pictures or case
                // 103 reports a failure.
                loadingDialog.show();
                loadGuidePictures(guideType);
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                BitmapFactory.Options options = new BitmapFactory.Options();
                pageBitmaps.addAll(AppStateUtil.loadLocalPictures(guideType, options));
                // Fewer than four stored pictures discards them all rather than mixing stored and
                // bundled images.
                if (pageBitmaps.size() < 4) {
                    pageBitmaps.clear();
                    pageBitmaps.addAll(loadDefaultBitmaps(options));
                }
                setupPager();
            }
        }

        backButton = (ImageView) findViewById(R.id.iv_guide_back);
        nextButton = (TextView) findViewById(R.id.tv_next);
        buttonsLayout = findViewById(R.id.rl_buttons);
        laterButton = (TextView) findViewById(R.id.tv_later);
        TextView titleTv = (TextView) findViewById(R.id.tv_gtalk_title);
        if (guideType == UserLevel.GTALK_CALL_MSG) {

            titleTv.setText(R.string.free_call_setup);
        } else {
            titleTv.setText(R.string.free_msg_setup);
        }

        laterButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Each click first works out the analytics "From" value: "Login" when "previous_function" is
     * PROVISION, otherwise "Bind". Next on the last page starts the account check and elsewhere
     * advances one page. Later opens the skip dialog, and back moves one page back.
     */
    @Override
    public void onClick(View view) {
        HashMap<String, String> paras = new HashMap<String, String>();
        PreviousFunction previousFunction = (PreviousFunction) getIntent()
                .getSerializableExtra(
                        "previous_function");
        if (previousFunction != null && previousFunction == PreviousFunction.PROVISION) {
            paras.put("From", "Login");
        } else {
            paras.put("From", "Bind");
        }

        int index = guidePager.getCurrentItem();

        if (view.getId() == R.id.tv_next) {
            // Ignored while a check is pending, which prevents a second progress dialog and a
            // second refresh request.
            if (checkingAccount) {
                return;
            }

            // Index 3 is the last of the four pages.
            if (3 == index) {
                laterButton.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.Finish);
                checkingAccount = true;

                accountProgressDialog = ProgressDialog.show(this, null,
                        "Checking Account Status\u2026", true, false);
                accountProgressDialog.setCanceledOnTouchOutside(false);

                // This activity is passed as the listener, so the result comes back through
                // onUserLevelUpdate, which posts handler code 1.
                if (AccountCenter.getInstance() != null) {
                    AccountCenter.getInstance().refreshUserLevel(GuideActivity.this);
                }
                DebugLog.log("begin to refresh user level");
                if (guideType == UserLevel.GTALK_AND_GVOICE_CALL) {
                    paras.put("Button", "Finish");
                    AnalyticsLogger.getInstance().logEvent("Login_FreeMessageSetup_ButtonClicked",
                            paras);
                }
            } else {

                // Changing the page fires onPageSelected, which updates the buttons and dots.
                guidePager.setCurrentItem(index + 1);
            }
        } else if (view.getId() == R.id.tv_later) {
            String msg = null;
            if (guideType == UserLevel.GTALK_CALL_MSG) {
                msg = getString(R.string.free_call_skip_tips);
            } else {
                msg = getString(R.string.free_msg_skip_tips);
                paras.put("Button", "Later");
                AnalyticsLogger.getInstance().logEvent("Login_FreeMessageSetup_ButtonClicked",
                        paras);
            }
            showSkipDialog(msg);
        } else if (view.getId() == R.id.iv_guide_back) {
            // On the first page there is nowhere to go back to, so the button is only hidden.
            if (index == 0) {
                backButton.setVisibility(View.INVISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
                guidePager.setCurrentItem(index - 1);
            }
        }
    }

    /**
     * guideType is read and initViews run before super.onCreate. processAccount is set only
     * afterwards, so initViews must not depend on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
            guideType = (UserLevel) getIntent().getSerializableExtra("guide_type");
            AppConfig.getInstance().setActive(false);
            setContentView(R.layout.activity_guide);
            initViews();

        super.onCreate(savedInstanceState);
        PreviousFunction previousFunction = (PreviousFunction) getIntent()
                .getSerializableExtra(
                        "previous_function");
        // Calling equals on the PROVISION constant makes a missing extra give false instead of
        // throwing.
        processAccount = PreviousFunction.PROVISION.equals(previousFunction);
        DebugLog.log("bProcessAccount:" + processAccount);
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed so they don't outlive the activity's window.
        if (skipDialog != null) {
            skipDialog.dismiss();
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
        System.gc();
        // Page bitmaps are recycled once the views that display them are being destroyed. The list
        // is then emptied and set to null, so any later use of pageBitmaps would fail.
        if (pageBitmaps != null && pageBitmaps.size() > 0) {
            for (Object pageBitmap : pageBitmaps) {
                Bitmap bitmap = (Bitmap) pageBitmap;
                bitmap.recycle();
            }
            pageBitmaps.clear();
            pageBitmaps = null;
        }
    }

    /**
     * Required by AccountStatusListener; forward-number changes need no action here.
     */
    @Override
    public void onForwardNumberUpdate() {
    }

    /**
     * Acts only on a tracked, uncancelled back-key release. In the provisioning flow the key is
     * consumed, so the user can't leave the guide that way. Otherwise
     * ActivityNavigator.navigateBack runs, and the event still falls through to super.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        DebugLog.log("ihsguide", "show cancel is " + processAccount);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            if (processAccount) {
                return true;
            } else {
                ActivityNavigator.navigateBack(this);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The stored intent is replaced only when the new one carries extras, so later reads of
        // "previous_function" in onClick and onResume see it. guideType is not read again.
        if (intent.getExtras() != null) {
            setIntent(intent);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Logs a view event each time the guide comes to the front. The call guide reports where it
     * came from; the other guide reports the account type mapped from the current user level, with
     * "Unknown" for levels not listed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        HashMap<String, String> paras = new HashMap<String, String>();

        if (guideType == UserLevel.GTALK_CALL_MSG) {
            PreviousFunction previousFunction = (PreviousFunction) getIntent()
                    .getSerializableExtra(
                            "previous_function");
            if (previousFunction != null && previousFunction == PreviousFunction.PROVISION) {
                paras.put("From", "Login");
            } else {
                paras.put("From", "Bind");
            }
            AnalyticsLogger.getInstance().logEvent(
                    "Login_FreeCallSetup_Viewed", paras);
        } else {
            UserLevel userLevel = AccountCenter
                    .getInstance().getUserLevel();
            switch (userLevel) {
                case GTALK_AND_GVOICE_CALL:
                    paras.put("AccountType", "FreeCall");
                    break;
                case GTALK_AND_GVOICE_CALL_MSG:
                    paras.put("AccountType", "FreeText");
                    break;
                case GTALK_CALL_MSG:
                    paras.put("AccountType", "GTalk");
                    break;
                default:
                    paras.put("AccountType", "Unknown");
            }
            AnalyticsLogger.getInstance()
                    .logEvent(
                            "Login_FreeMessageSetup_Viewed", paras);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Success means the new level's enum ordinal is greater than the old one's. For example,
     * ordinals 1 to 2 post arg1 1, while 2 to 2 or 2 to 1 post arg1 0. Posting with sendMessage
     * lets the handler run the UI work on its own thread whatever thread calls this.
     */
    @Override
    public void onUserLevelUpdate(UserLevel lastUserLevel, UserLevel currentUserLevel) {
        DebugLog.log("onUserLevelUpdate(" + lastUserLevel + "," + currentUserLevel
                + ")");

        if (currentUserLevel.ordinal() > lastUserLevel.ordinal()) {
            Message msg = Message.obtain();
            msg.what = 1;

            msg.arg1 = 1; // success
            handler.sendMessage(msg);
        } else {
            Message msg = Message.obtain();
            msg.what = 1;

            msg.arg1 = 0; // failed
            handler.sendMessage(msg);
        }
    }

}
