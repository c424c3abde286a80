/*
 * Nothing on the bar reacts until setListeners hands over the host activity. That activity
 * launches the gallery and camera intents and must pass its own onActivityResult back here,
 * together with the preview view and send listener. The request code tells the two results apart,
 * and cameraFile carries the output file from the click to the result. Visibility is switched in
 * pairs: the extension buttons take the place of the ad area, and voice input takes the place of
 * the text box and send button. After release drops the activity, the picker buttons need
 * setListeners again before use.
 */
package com.belrino.moplusapp.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belrino.moplusapp.R;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.api.HSConfigContainer.HSConfigKey;
import com.tormerio.sync.Logger;

import java.io.File;

/**
 * Bottom bar of the chat screens (MultiMediaChatActivity, SendMessageActivity): the text input
 * with its send button, the hold-to-talk button, the extension buttons (albums, camera, audio) and
 * the ad area. A picked or taken photo comes back through onActivityResult and is shown in the
 * preview, whose send button hands it to the listener.
 */
public class MessageButtonMenuView extends LinearLayout implements View.OnClickListener {
    /**
     * onActivityResult compares the returned request code with these two values to tell a gallery
     * pick from a camera shot.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_TAKE_PHOTO = 2;

    private EditText et_sms_content;
    private Button bt_sms_send;
    private ImageView iv_send_voice;
    private ImageView iv_select_voice;
    private ChatExtendsButtonsView multiButtons;
    private RelativeLayout rl_ad_area;
    private Activity activity;
    /**
     * Where the camera writes the photo asked for last.
     */
    private File cameraFile;

    public MessageButtonMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The layout is attached to this view as its root, so every findViewById below must come
        // after this inflate to find its children.
        LayoutInflater.from(context).inflate(R.layout.message_button_menu_view, this);
        et_sms_content = (EditText) findViewById(R.id.et_sms_content);
        bt_sms_send = (Button) findViewById(R.id.bt_sms_send);
        iv_send_voice = (ImageView) findViewById(R.id.iv_send_voice);
        iv_select_voice = (ImageView) findViewById(R.id.iv_select_voice);
        multiButtons = (ChatExtendsButtonsView) findViewById(R.id.rl_multimedia_buttons);
        rl_ad_area = (RelativeLayout) findViewById(R.id.rl_ad_area);
    }

    /**
     * The activity starts the image pickers and receives their results.
     */
    public void setListeners(Activity activity) {
        // The activity is kept because startActivityForResult must be called on it, and the
        // results come back through it.
        this.activity = activity;
        iv_select_voice.setOnClickListener(this);
        findViewById(R.id.iv_show_multimedia).setOnClickListener(this);
        multiButtons.getBtAlbums().setOnClickListener(this);
        multiButtons.getBtCamera().setOnClickListener(this);
        multiButtons.getBtAudio().setOnClickListener(this);
        // Location and more are hidden rather than wired, since onClick has no branch for either
        // of them.
        multiButtons.getBtLocation().setVisibility(View.GONE);
        multiButtons.getBtMore().setVisibility(View.GONE);
    }

    /**
     * Switches between typing (text and send button) and holding to talk.
     */
    private void showVoiceInput(boolean voice) {
        // The voice button is always shown opposite the text box and its send button, so exactly
        // one input mode is visible at a time.
        iv_send_voice.setVisibility(voice ? View.VISIBLE : View.GONE);
        et_sms_content.setVisibility(voice ? View.GONE : View.VISIBLE);
        bt_sms_send.setVisibility(voice ? View.GONE : View.VISIBLE);
        iv_select_voice.setImageResource(voice ? R.drawable.chat_select_send_text_bt : R.drawable.chat_select_send_audio_bt);
        if (voice) {
            // The keyboard is hidden only on entering voice mode; going back to text does not open
            // it.
            getInputMethodManager().hideSoftInputFromWindow(et_sms_content.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_select_voice) {
            // The current mode is read from the voice button's visibility, so a tap toggles: a
            // visible voice button switches to text, otherwise to voice.
            showVoiceInput(iv_send_voice.getVisibility() != View.VISIBLE);
        } else if (id == R.id.iv_show_multimedia) {
            // Opening the extension buttons hides the ad area and closing them brings it back, so
            // the two share one space.
            boolean show = multiButtons.getVisibility() != View.VISIBLE;
            multiButtons.setVisibility(show ? View.VISIBLE : View.GONE);
            rl_ad_area.setVisibility(show ? View.GONE : View.VISIBLE);
        } else if (id == R.id.btAlbums) {
            hideMultiButtons();
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } else if (id == R.id.btCamera) {
            hideMultiButtons();
            String folderPath = EngineTigerImpl.getInstance().getConfig().getString(HSConfigKey.MESSAGE_CAMERA_FOLDER_PATH);
            new File(folderPath).mkdirs();
            // The file is kept in a field because the result for REQUEST_TAKE_PHOTO reads it back,
            // not from the returned intent. A second camera tap before the result arrives replaces
            // it.
            cameraFile = new File(folderPath, System.currentTimeMillis() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } else if (id == R.id.btAudio) {
            hideMultiButtons();
            // Unlike the selector, the audio button forces voice mode instead of toggling.
            showVoiceInput(true);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, PreViewPhotoView preViewPhotoView,
            PreViewPhotoView.OnSendClickListener listener) {
        Logger.debug("MessageButtonMenuView onActivityResult(), requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Cancelled or failed results are dropped before the request code is even checked.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // A gallery pick carries the image Uri in data; a camera shot ignores data and shows the
        // file that was passed as EXTRA_OUTPUT.
        if (requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null) {
            preViewPhotoView.displayFilePhoto(data.getData(), listener);
        } else if (requestCode == REQUEST_TAKE_PHOTO && cameraFile != null) {
            preViewPhotoView.displayFilePhoto(Uri.fromFile(cameraFile), listener);
        }
    }

    public void hideMultiButtons() {
        // The ad area is restored only if the panel was open, so calling this while the panel is
        // closed leaves an ad area hidden by a caller untouched.
        if (multiButtons.getVisibility() == View.VISIBLE) {
            rl_ad_area.setVisibility(View.VISIBLE);
        }
        multiButtons.setVisibility(View.GONE);
    }

    public void setIvSendVoiceBackground(int resId) {
        iv_send_voice.setBackgroundResource(resId);
    }

    public InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public EditText getEt_sms_content() {
        return et_sms_content;
    }

    public Button getBt_sms_send() {
        return bt_sms_send;
    }

    public ImageView getIv_send_voice() {
        return iv_send_voice;
    }

    public RelativeLayout getRl_ad_area() {
        return rl_ad_area;
    }

    /**
     * Only the activity reference is cleared; the views and cameraFile stay as they are.
     */
    public void release() {
        activity = null;
    }
}
