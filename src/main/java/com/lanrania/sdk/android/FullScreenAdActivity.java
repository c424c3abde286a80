/*
 * Shows a full-screen interstitial ad in its own activity, with offer and config taken from the
 * launching intent's extras. onCreate reads those extras, sizes the ad view and builds a dimmed
 * root layout, then installs a one-shot orientation callback. The accelerometer registered in
 * onResume drives onSensorChanged, whose first recognized tilt runs that callback once: it picks a
 * bitmap rotation and a close-button corner, attaches the views and requests the ad image. The
 * image response starts the optional auto-close timer, sets the rotated bitmap, reports an
 * impression and fades the ad in, after which the close-button image is loaded. Tapping the ad,
 * the close button, the timer or onStop finishes the activity, and onDestroy cancels pending work,
 * notifies the static listener and recycles bitmaps.
 */
package com.lanrania.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.lanrania.sdk.android.precache.SSAImageLoader;
import com.lanrania.sdk.data.Config;
import com.lanrania.sdk.data.ISRequestQueue;
import com.lanrania.sdk.data.Interstitial;
import com.lanrania.sdk.data.Offer;
import com.lanrania.sdk.volley.Request;
import com.lanrania.sdk.volley.RequestQueue;
import com.lanrania.sdk.volley.Response;
import com.lanrania.sdk.volley.VolleyError;
import com.lanrania.sdk.volley.VolleyErrorHelper;
import com.lanrania.sdk.volley.toolbox.ImageLoader;
import com.lanrania.sdk.volley.toolbox.ImageLoader.ImageContainer;
import com.lanrania.sdk.volley.toolbox.ImageLoader.ImageListener;
import com.lanrania.sdk.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Implements SensorEventListener so the activity itself receives the accelerometer events that
 * trigger the layout.
 */
public class FullScreenAdActivity extends Activity implements SensorEventListener {

    private final String TAG = "FullScreenAdActivity";
    /**
     * Keys of the launching intent's extras read by getBundleParameters; ORIENTATION holds an
     * Integer compared with ActivityInfo constants, and ROTATION holds an int compared with
     * Surface rotation constants.
     */
    public static final String LANDING_PAGE_URL = "landing_page_url";
    public static final String AD_IMAGE_URL = "ad_image_url";
    public static final String CLOSE_BUTTON_URL = "close_button_url";
    public static final String ORIENTATION = "orientation";
    public static final String ROTATION = "rotation";
    public static final String SERIALIZABLE_LISTENER = "serializable_listener";
    public static final String PARCEL_CONFIG = "parcel_config";
    public static final String PARCEL_OFFER = "parcel_offer";
    public static final String CLOSING_TIME = "closing_time";
    /**
     * Compared case-insensitively with the config orientation to decide whether the ad artwork is
     * landscape.
     */
    private static final String LANDSCAPE = "landscape";
    /**
     * One-shot callback: set in onCreate and cleared by onSensorChanged right after its first
     * call, so views are added and the image is requested only once.
     */
    private OnOrientationSetListener mOrientationListener;

    /**
     * Empty by default, so when an extra is missing reportImpression skips the request.
     */
    String mAdImageUrl = "";
    String mCloseButtonUrl = "";
    String mLandingPageUrl = "";
    String mImpressionUrl = "";

    private Offer mOffer;
    private Config mConfig;

    /**
     * Auto-close delay in milliseconds from the config; zero or less means no timer is started.
     */
    long mClosingTime;
    Activity mActivity;

    /**
     * Set on the first tap so repeated taps cannot open the landing page more than once.
     */
    boolean isImageClicked;

    RelativeLayout mImageRelativeLayout;
    RelativeLayout mRelativeLayout;
    ImageView mAdImageView;
    ImageView mCloseButton;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Code of the last tilt branch taken in onSensorChanged; it starts at 0, so the first
     * recognized tilt always differs and passes.
     */
    private int mOrientation;
    private int mDeviceWidht;
    private int mDeviceHight;
    /**
     * Display density, read in onCreate before initViews multiplies the ad size by it.
     */
    private float mDensity;
    /**
     * Ad size in dp from the interstitial; with density 2, a 320 by 480 ad becomes a 640 by 960 px
     * view.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Close button size in dp from the config, converted to buttonWidthPx and buttonHeightPx in
     * onCreate.
     */
    private int mCloseButtonWidth;
    private int mCloseButtonHeight;
    private RequestQueue mISQueue;
    /**
     * Created lazily on the first ad image response; null means no timer has started yet.
     */
    AdCountDownTimer mAdCountDownTimer;
    /**
     * Bitmaps held so that onDestroy can recycle them.
     */
    Bitmap responseBM;
    Bitmap rotatedBitmap;
    Bitmap scaledBitmap;
    int buttonWidthPx, buttonHeightPx;
    boolean mShowClosingButton = false;
    boolean isLandscape = false;
    private boolean isPreCahce = false;
    ImageLoader imageLoader;
    /**
     * Rotation applied to the ad bitmap; the orientation callback sets it before requesting the
     * image, so the response reads the chosen value.
     */
    int mDegrees = 0;

    // Preparing the listener to be able to notify the parent activity when the interstitial was ended.
    public interface OnInterstitialActionListener {
        /**
         * Called with a readable message when the ad image fails to load; the activity itself
         * stays open.
         */
        void onInterstitialFailed(String errMsg);
        /**
         * Called from onDestroy, so it fires on every close path, including after a failure.
         */
        void onInterstitialEnd();
    }
    /**
     * Static, so it is shared by all instances; a listener in the intent extras replaces one set
     * through the setter.
     */
    static OnInterstitialActionListener mListener;

    public enum Orientation {
        Up, UpSideDown, Left, Right
    }

    public interface OnOrientationSetListener {
        void onOrientationSet(Orientation orientation, SensorEvent event);
    }

    /**
     * Fills fields from the intent extras; any missing key leaves its field at the default. The
     * offer is expected to carry an interstitial, because its fields are read right away.
     */
    private void getBundleParameters(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {

            if (bundle.containsKey(SERIALIZABLE_LISTENER)) {

                // The serialized object must implement OnInterstitialActionListener, or the cast
                // throws.
                mListener = (OnInterstitialActionListener) bundle
                        .getSerializable(SERIALIZABLE_LISTENER);
            }
            if (bundle.containsKey(PARCEL_OFFER)) {
                mOffer = bundle.getParcelable(PARCEL_OFFER);

                // mOffer parameters
                mLandingPageUrl = mOffer.getClickUrl(); // landing page
                Interstitial interstitial = mOffer.getInterstitial(); // interstitial
                // Interstitial parameters
                mAdImageUrl = interstitial.getUrl();
                mImpressionUrl = interstitial.getCountImpression();
                mWidth = interstitial.getWidth();
                mHeight = interstitial.getHeight();
            }
            if (bundle.containsKey(PARCEL_CONFIG)) {
                mConfig = bundle.getParcelable(PARCEL_CONFIG);

                // config parameters
                mClosingTime = mConfig.getTimerMilliseconds(); // timer
                mShowClosingButton = mConfig.isShowX();
                mCloseButtonUrl = mConfig.getCloseButtonUrl();
                // Calling equalsIgnoreCase on the constant makes a null config orientation count
                // as not landscape instead of throwing.
                if (LANDSCAPE.equalsIgnoreCase(mConfig.getOrientation())) {
                    isLandscape = true;
                }
                isPreCahce = mConfig.isPreCache();
                mCloseButtonUrl = mConfig.getCloseButtonUrl();
                mCloseButtonWidth = mConfig.getCloseButtonWidth();
                mCloseButtonHeight = mConfig.getCloseButtonHeight();

            }
            if (bundle.containsKey(ORIENTATION)) {
                // A portrait value locks portrait; any other value picks a landscape variant from
                // ROTATION. For example, ROTATION_270 gives reverse landscape, while 0, 90 or 180
                // give plain landscape, as does a missing ROTATION.
                if (((Integer) bundle.get(ORIENTATION) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                } else if (bundle.containsKey(ROTATION)) {

                    int rotation = bundle.getInt(ROTATION);
                    if (rotation == Surface.ROTATION_90) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (rotation == Surface.ROTATION_270) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }

                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }
    }



    /**
     * Builds the root layout, the centered image container, the ad view and the hidden close
     * button. The ad view and button are not attached here; the orientation callback adds them
     * once a tilt is recognized.
     */
    private void initViews() {

        // Half the close-button width in dp, converted to px; the integer division truncates, so
        // 31 dp gives 15 dp. The padding leaves room around the image for the button overlapping a
        // corner.
        int closeButtonPadding = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (float) (mCloseButtonWidth / 2),
                getResources().getDisplayMetrics()));

        // root layout
        mRelativeLayout = new RelativeLayout(this);
        // Semi-transparent black, so the screen behind shows dimmed.
        mRelativeLayout.setBackgroundColor(Color.parseColor("#AA000000"));
        RelativeLayout.LayoutParams paramsRelAd = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mRelativeLayout.setLayoutParams(paramsRelAd);

        // Image view layout
        mImageRelativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams paParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mImageRelativeLayout.setLayoutParams(paParams);
        mImageRelativeLayout.setVisibility(View.VISIBLE);

        // Ad image view
        mAdImageView = new ImageView(this);
        // Id 1 is the anchor that the close button's ALIGN_* rules refer to.
        mAdImageView.setId(1);
        mAdImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isImageClicked){
                    isImageClicked = true;
                    Logger.i(TAG, "onClick");
                    Uri adUri = Uri.parse(mLandingPageUrl);
                    Intent i = new Intent(Intent.ACTION_VIEW, adUri);
                    startActivity(i);
                    finish();
                }
            }
        });
        // FIT_XY stretches the bitmap to the computed view size without keeping its aspect ratio.
        mAdImageView.setScaleType(ScaleType.FIT_XY);

        // Change width and height according to the current device orientation:
        float width = mDensity * mWidth;
        float height = mDensity * mHeight;

        // swap width and height when the ad orientation doesn't match the activity orientation
        if ((isLandscape && (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
                || (!isLandscape && (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE))
                || (!isLandscape && (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))) {
            // Example: portrait artwork of 320 by 480 dp at density 2 under a landscape request
            // becomes a 960 by 640 px view.
            width = mDensity * mHeight;
            height = mDensity * mWidth;
        }

        RelativeLayout.LayoutParams paramsIV = new RelativeLayout.LayoutParams(
                (int) width, (int) height);
        mAdImageView.setPadding(closeButtonPadding, closeButtonPadding, closeButtonPadding, closeButtonPadding);
        mAdImageView.setLayoutParams(paramsIV);

        // close button
        mCloseButton = new ImageView(this);
        // Hidden and disabled until the fade-in ends, so the ad cannot be dismissed before it
        // appears.
        mCloseButton.setVisibility(View.INVISIBLE);
        mCloseButton.setEnabled(false);

        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish leads to onDestroy, which notifies the listener.
                finish();
            }
        });

        //set root layout
        setContentView(mRelativeLayout, paramsRelAd);
    }

    /**
     * Sends a GET to the impression URL and ignores both the response and any error; a null or
     * empty URL sends nothing. It needs mISQueue, which onCreate sets first.
     */
    final void reportImpression(String url) {
        if (!TextUtils.isEmpty(url)) {
            JsonObjectRequest srvReq = new JsonObjectRequest(
                    Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            mISQueue.add(srvReq);
        }
    }

    /**
     * Sets the static listener; an extra under SERIALIZABLE_LISTENER read later in onCreate
     * overrides it.
     */
    public static void setOnInterstitialActionListener(OnInterstitialActionListener listener) {
        mListener = listener;
    }

    // Not in use
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "onCreate()");

        // Taken first because reportImpression and onDestroy both use the queue.
        mISQueue = ISRequestQueue.getInstance(this).getQueue();
        // hide title and status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mActivity = this;

        // Density must be known before initViews scales the ad size.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensity = dm.density;
        mDeviceWidht = (int) (dm.widthPixels);
        mDeviceHight = (int) (dm.heightPixels);

        // get bundle parameters
        Intent intent = getIntent();
        // Must run before the dp conversions and initViews, which read the sizes, flags and
        // requested orientation it sets.
        getBundleParameters(intent);

        // Converts dp to px; 30 dp at density 2 gives 60 px.
        buttonWidthPx = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (float) mCloseButtonWidth,
                getResources().getDisplayMetrics()));

        buttonHeightPx = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (float) mCloseButtonHeight,
                getResources().getDisplayMetrics()));

        // initialize all views
        initViews();

        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

        // Add the close button and then load and add the image:
        setOnOrientationSetListener(new OnOrientationSetListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onOrientationSet(Orientation orientation, SensorEvent event) {

                // Layout for the close button: the branches below choose both the bitmap rotation
                // and which corner of the ad view the button sits on.
                RelativeLayout.LayoutParams paramsIV = new RelativeLayout.LayoutParams(
                        buttonWidthPx, buttonHeightPx);

                // the close button is aligned to a corner of the ad image view (id 1)
                if (isLandscape) {
                    if (orientation == Orientation.Left) {
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            mDegrees = 90;
                            paramsIV.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                        } else {
                            mDegrees = 0;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                        }
                    } else if (orientation == Orientation.Right) {
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            mDegrees = -90;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_LEFT, 1);
                        } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                            mDegrees = 180;
                            paramsIV.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_LEFT, 1);
                        } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                            mDegrees = 0;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                        } else {
                            // Any other requested orientation, such as unspecified, gets the same
                            // result as plain landscape.
                            mDegrees = 180;
                            paramsIV.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_LEFT, 1);
                        }
                    } else if (orientation == Orientation.UpSideDown) {
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            mDegrees = -90;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_LEFT, 1);
                        } else {
                            mDegrees = 0;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                        }
                    } else { // Up
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            mDegrees = -90;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_LEFT, 1);
                        } else {
                            mDegrees = 270;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_LEFT, 1);
                        }
                    }
                } else {
                    // Portrait artwork: under a portrait request the bitmap is usually left
                    // unrotated, with the button at the top-right.
                    if(orientation == Orientation.Left){
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            mDegrees = 0;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                        } else {
                            mDegrees = -90;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_LEFT, 1);
                        }
                    } else if (orientation == Orientation.Right) {
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            mDegrees = 0;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                        } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            mDegrees = -90;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_LEFT, 1);
                        } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                            mDegrees = +90;
                            paramsIV.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                        } else {
                            mDegrees = -90;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_LEFT, 1);
                        }
                    } else if (orientation == Orientation.UpSideDown) {
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            mDegrees = 0;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_RIGHT, 1);
                        } else {
                            mDegrees = -90;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_LEFT, 1);
                        }
                    } else { // Up
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            mDegrees = -90;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_LEFT, 1);
                        } else {
                            mDegrees = 270;
                            paramsIV.addRule(RelativeLayout.ALIGN_TOP, 1);
                            paramsIV.addRule(RelativeLayout.ALIGN_LEFT, 1);
                        }
                    }
                }

                Logger.i(TAG, "onOrientationSet() Degrees = " + mDegrees);
                // The container is added to the root first; the ad view goes in before the button,
                // so the button draws above the image.
                mCloseButton.setLayoutParams(paramsIV);
                mRelativeLayout.addView(mImageRelativeLayout);
                mImageRelativeLayout.addView(mAdImageView); // Image view is on the bottom
                mImageRelativeLayout.addView(mCloseButton); // Close button is on top of the
                // image
                // get ad image

                imageLoader = SSAImageLoader.getImageLoader(mActivity);
                // The ad image request; its listener drives the timer, the bitmap, the impression
                // and the fade-in.
                imageLoader.get(mAdImageUrl, new ImageListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.i(TAG, "AdImageLoaderListener: onErrorResponse(" + error.getMessage() + ")");

                        //notify developer on error
                        if (mListener != null){
                            // The listener gets a readable message; no timer starts and the
                            // activity stays open.
                            mListener.onInterstitialFailed(VolleyErrorHelper.getMessage(error));
                        }
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer imageResponse, boolean isImmediate) {
                        Logger.i(TAG, "Ad Image: " + isImmediate);

                        // A closing time of zero or less disables the auto-close. The timer counts
                        // from the first response, not from onCreate.
                        if (mClosingTime > 0 && mAdCountDownTimer == null) {
                            mAdCountDownTimer = new AdCountDownTimer(mClosingTime, 1000);
                            mAdCountDownTimer.start();
                        }

                        // If the immediate parameter is true, the image is already in the cache.
                        float alphaStart = 0;
                        // With a null bitmap no image or impression is set, but the fade still
                        // runs and the close button still appears afterwards.
                        if (imageResponse.getBitmap() == null){
                            Logger.i(TAG, "Response Bitmap is null");
                        } else {
                            try {
                                responseBM = imageResponse.getBitmap();

                                    //matrix used for rotation
                                    if (mDegrees != 0) {
                                        Matrix matrix = new Matrix();
                                        // Rotating by 90, -90 or 270 degrees swaps the bitmap's
                                        // dimensions, so a 480 by 320 image becomes 320 by 480;
                                        // FIT_XY then stretches it to the view.
                                        matrix.postRotate(mDegrees);

                                        rotatedBitmap = Bitmap.createBitmap(responseBM, 0, 0,
                                                responseBM.getWidth(), responseBM.getHeight(),
                                                matrix, true);

                                        mAdImageView.setImageBitmap(rotatedBitmap);

                                    } else {
                                        // Uses the source's own width and height, so no resizing
                                        // takes place.
                                        scaledBitmap = Bitmap.createScaledBitmap(responseBM,
                                                responseBM.getWidth(), responseBM.getHeight(), true);
                                        mAdImageView.setImageBitmap(scaledBitmap);
                                    }
                                // Reached only after a bitmap is set without an exception, so a
                                // failed decode or rotation reports no impression.
                                reportImpression(mImpressionUrl);
                            } catch (Exception e) {
                                if (e != null){
                                    Logger.i(TAG, e.getMessage());
                                }
                            }
                        }

                        // Fades from fully transparent to opaque over 1000 ms.
                        AlphaAnimation aa = new AlphaAnimation(alphaStart, 1);

                        aa.setDuration(1000);

                        aa.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The button becomes visible on every path, but it is enabled and
                                // given an image only when the config asks for it.
                                mAdImageView.setVisibility(View.VISIBLE);
                                mCloseButton.setVisibility(View.VISIBLE);
                                if (mShowClosingButton) {
                                    mCloseButton.setEnabled(true);
                                    // Loads the button image with the same loader; on error the
                                    // button stays visible without an image.
                                    imageLoader.get(mCloseButtonUrl, new ImageListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Logger.i(TAG, "CloseImageLoaderListener: onErrorResponse(" + error.getMessage() + ")");
                                        }

                                        @Override
                                        public void onResponse(ImageContainer imageResponse,boolean isImmediate) {
                                            Logger.i(TAG, "Button Image: " + isImmediate);

                                            // If the immediate parameter is true, the image is already in the cache,
                                            // Otherwise it is taken from url.
                                            mCloseButton.setImageBitmap(imageResponse.getBitmap());
                                        }
                                    });
                                }
                            }
                        });
                        mAdImageView.startAnimation(aa);
                    }
                });

            }
        });


        // Set here, before onResume registers the accelerometer listener with it.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }


    @Override
    protected void onDestroy() {
        Logger.i(TAG, "onDestroy()");
        // release all bitmaps
        SSAImageLoader.removeCacheKey(mAdImageUrl);
        SSAImageLoader.removeCacheKey(mCloseButtonUrl);
        SSAImageLoader.cancelAll();
        // Cancels the requests in the shared queue that are tagged with this activity.
        mISQueue.cancelAll(this);
        if (mAdCountDownTimer != null){
            mAdCountDownTimer.cancel();
        }
        if (mListener != null){
            mListener.onInterstitialEnd();
        }

        //release images
        if(rotatedBitmap != null){
            rotatedBitmap.recycle();
            rotatedBitmap = null;
        }

        if(scaledBitmap != null){
            scaledBitmap.recycle();
            scaledBitmap = null;
        }

        if(responseBM != null){
            responseBM.recycle();
            responseBM = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops accelerometer events while the activity is not in the foreground; onResume
        // registers again.
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Classifies the tilt from gravity: x within ±4 makes the y sign decide the branch,
        // otherwise y within ±4 makes the x sign decide. Example: x=1, y=9.8 takes the first
        // branch, stores 6 and passes UpSideDown. Readings with both axes outside ±4 are ignored.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (event.values[0] < 4 && event.values[0] > -4) {
                // The mOrientation check makes repeated readings in the same pose fall through to
                // the else branch and return.
                if (event.values[1] > 0 && mOrientation != 6) {
                    // UP
                    mOrientation = 6;
                    Logger.i(TAG, "UP");
                    if (mOrientationListener != null) {
                        mOrientationListener.onOrientationSet(Orientation.UpSideDown, event);
                        // Clearing the field makes the layout callback one-shot; later tilts only
                        // update mOrientation.
                        mOrientationListener = null;
                    } else {
                        Logger.i(TAG, "1");
                    }
                } else if (event.values[1] < 0 && mOrientation != 3) {
                    // UP SIDE DOWN
                    mOrientation = 3;
                    Logger.i(TAG, "UP SIDE DOWN - UN-CLOCKWISE");
                    if (mOrientationListener != null) {
                        mOrientationListener.onOrientationSet(Orientation.UpSideDown, event);
                        mOrientationListener = null;
                    } else {
                        Logger.i(TAG, "2");
                    }
                } else {
                    Logger.i(TAG, "3");
                    return;
                }
            } else if (event.values[1] < 4 && event.values[1] > -4) {
                if (event.values[0] > 0 && mOrientation != 1) {
                    // Left
                    mOrientation = 1;
                    Logger.i(TAG, "LEFT");
                    if (mOrientationListener != null) {
                        mOrientationListener.onOrientationSet(Orientation.Left, event);
                        mOrientationListener = null;
                    } else {
                        Logger.i(TAG, "4");
                    }
                } else if (event.values[0] < 0 && mOrientation != 8) {
                    // Right
                    mOrientation = 8;
                    Logger.i(TAG, "RIGHT");
                    if (mOrientationListener != null) {
                        mOrientationListener.onOrientationSet(Orientation.Right, event);
                        mOrientationListener = null;
                    } else {
                        Logger.i(TAG, "5");
                    }
                } else {
                    Logger.i(TAG, "6");
                    return;
                }
            }
        } else {
            Logger.i(TAG, "SENSOR NO TYPE ACCELEROMETER");
            return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen, for example after the landing page opens, ends the ad, which leads
        // to onDestroy.
        finish();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Auto-close timer: ticks every 1000 ms do nothing and onFinish closes the activity, so a 5000
     * ms closing time closes it about five seconds after the first image response.
     */
    class AdCountDownTimer extends CountDownTimer {

        public AdCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            Logger.i(TAG, "Time's Up -> closing Interstitial Ad");
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Replaces the one-shot layout callback; onCreate installs it before the sensor is registered
     * in onResume.
     */
    public void setOnOrientationSetListener(OnOrientationSetListener orientationListener) {
        this.mOrientationListener = orientationListener;
    }
}
