/*
 * Binds a list of chat messages to rows that all share one layout, and shows each message as text,
 * audio or image in an outgoing or an incoming bubble. For each row, getView reuses or builds a
 * cached holder of views. setTimeAndMessageTypeItem then compares the message with the one before
 * it to decide whether a timestamp and a route divider appear. After that, a per-type binder picks
 * the status icon from the message state, and setListener wires the taps. Audio taps play through
 * the shared HSAudioManager. Failed messages offer a resend or a new download, image taps go to
 * the registered listener, and a long press offers deletion. The audio manager reports back
 * through the start and stop callbacks, which track the playing message, chain unread incoming
 * audio and refresh the list.
 */
package com.belrino.moplusapp.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.sync.Logger;
import com.tormerio.contacts.api.IContactBase;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.api.IPhoneContact.HSContactContent;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.utils.AudioContext;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.moplusapp.utils.HSAudioManager;
import com.belrino.moplusapp.utils.PhoneNumberFormatter;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageAudioContent;
import com.belrino.tiger.api.IMessageImageContent;
import com.belrino.tiger.api.IMessageTextContent;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.message.MessageMgr;
import com.belrino.tiger.utils.Utils;

import java.io.File;
import java.util.List;

/**
 * 功能:用来展示查看聊天信息,并实现了点击播放音频,点击长按显示对话框提示,状态显示,点击图片显示大图
 */
public class MultiMediaChatAdapter extends BaseAdapter implements AudioContext.AudioRecordCallback {
    /**
     * The rows' backing list, holding IMessage objects in display order. getView,
     * setTimeAndMessageTypeItem and stop index into it directly, and setMessageList replaces the
     * reference without copying it.
     */
    List messageList;
    /**
     * Shared player from HSAudioManager.getInstance(). Taps start and stop playback through it,
     * and it reports back through this adapter's start and stop callbacks.
     */
    HSAudioManager audioManager;
    /**
     * Id of the message whose audio is playing. setAudioItem animates only the row whose id equals
     * this value, and 0 means nothing is playing, since stop resets it to 0.
     */
    private long currentPlayAudioMessageId = 0;
    Context context;
    Vibrator myVib;
    /**
     * Pixels per dp, read from the display metrics in the constructor and used to scale audio
     * bubble widths. For example, 2.0 doubles every width.
     */
    private float density = 1.0f;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * adapter. setLoadingStatusView uses it to start animations later.
     */
    private Handler handler = new Handler();
    // 联系人
    private IContactBase contact;
    /**
     * Receives image taps in the SUCCESS, SENDING and DOWNLOADING states. It is dereferenced
     * without a null check, so setOnImageItemClickListener must be called before such a tap can
     * happen.
     */
    OnImageItemSelectedListener listener;

    /**
     * Position in messageList from which automatic playback of unread incoming audio continues, or
     * -1 when no chain is active. A tap on unread audio sets it, and stop advances or clears it.
     */
    int currentPlayUnReadAudioMessageIndex = 0 - 1;
    /**
     * The single dialog this adapter keeps open. showLongClickDialog and showTryAgain dismiss it
     * before replacing it, and dismissDialog closes it on request.
     */
    private Dialog dialog;

    /**
     * 消息图片条目选择监听器
     */
    public interface OnImageItemSelectedListener {

        /**
         * 图片被选择时回调
         *
         * @param message
         *            被选条目对应的聊天数据
         */
        void onImageItemSelected(IMessage message);

    }

    /**
     * 获取消息的类型，做成字符串返回
     *
     * @param msg 消息
     * @return 对应消息类型的字符串
     */
    private String getDialogTitleByMsgType(IMessage msg) {
        // The empty title stays for any content type other than the three handled below.
        String title = "";
        switch (msg.getContent().getContentType()) {
        case TEXT:
            title = context.getResources().getString(R.string.message_text_title);
            break;
        case AUDIO:
            title = context.getResources().getString(R.string.message_audio_title);
            break;
        case IMAGE:
            title = context.getResources().getString(R.string.message_image_title);
            break;
        }
        return title;
    }

    /**
     * 当聊天的View不存在或者销毁的时候，初始化View
     *
     * @param view 聊天的View
     * @return 联系人聊天消息的类,包含所有 信息的View
     */
    private ChatItemView initItemView(View view) {
        // Looks up the views of all three content sections once per inflated row, so later binds
        // of a recycled row skip findViewById. getView stores the returned holder as the row's
        // tag.
        ChatItemView holderView = new ChatItemView();
        holderView.chatItemText = new ChatItemView.TextItem();
        holderView.chatItemText.chat_text_item = view.findViewById(R.id.chat_text_item);
        holderView.chatItemText.tv_send_text_body = (TextView) view.findViewById(R.id.tv_send_text_body);
        holderView.chatItemText.tv_receive_text_body = (TextView) view.findViewById(R.id.tv_receive_text_body);
        holderView.chatItemText.iv_send_text_state = (ImageView) view.findViewById(R.id.iv_send_text_state);

        holderView.chatItemImage = new ChatItemView.ImageItem();
        holderView.chatItemImage.chat_image_item = view.findViewById(R.id.chat_image_item);
        holderView.chatItemImage.ll_send_image = view.findViewById(R.id.ll_send_image);
        holderView.chatItemImage.ll_receive_image = view.findViewById(R.id.ll_receive_image);
        holderView.chatItemImage.iv_send_image_body = (ImageView) view.findViewById(R.id.iv_send_image_body);
        holderView.chatItemImage.iv_receive_image_body = (ImageView) view.findViewById(R.id.iv_receive_image_body);

        holderView.chatItemImage.iv_send_image_state = (ImageView) view.findViewById(R.id.iv_send_image_state);
        holderView.chatItemImage.iv_receive_image_state = (ImageView) view.findViewById(R.id.iv_receive_image_state);

        holderView.chatItemAudio = new ChatItemView.AudioItem();
        holderView.chatItemAudio.chat_audio_item = view.findViewById(R.id.chat_audio_item);
        holderView.chatItemAudio.iv_send_audio_default = (ImageView) view.findViewById(R.id.iv_send_audio_default);
        holderView.chatItemAudio.iv_receive_audio_default = (ImageView) view.findViewById(R.id.iv_receive_audio_default);
        holderView.chatItemAudio.ll_chat_send_audio = view.findViewById(R.id.ll_chat_send_audio);
        holderView.chatItemAudio.ll_chat_receive_audio = view.findViewById(R.id.ll_chat_receive_audio);
        holderView.chatItemAudio.iv_receive_audio_read = (ImageView) view.findViewById(R.id.iv_receive_audio_read);
        holderView.chatItemAudio.iv_receive_audio_progress = (ImageView) view.findViewById(R.id.iv_receive_audio_progress);
        holderView.chatItemAudio.iv_send_audio_progress = (ImageView) view.findViewById(R.id.iv_send_audio_progress);
        holderView.chatItemAudio.tv_receive_audio_time = (TextView) view.findViewById(R.id.tv_receive_audio_time);
        holderView.chatItemAudio.tv_send_audio_time = (TextView) view.findViewById(R.id.tv_send_audio_time);
        holderView.chatItemAudio.iv_send_audio_state = (ImageView) view.findViewById(R.id.iv_send_audio_state);

        // The route divider view, which setTimeAndMessageTypeItem shows or hides. Its text goes
        // into tv_route_type through setRouteTypeDivider.
        holderView.chat_message_type = view.findViewById(R.id.chat_message_type);
        holderView.tv_route_type = (TextView) view.findViewById(R.id.tv_route_type);
        holderView.tv_timestamp = (TextView) view.findViewById(R.id.tv_timestamp);
        return holderView;
    }

    /**
     * 判断sd卡是否挂载。
     *
     * @return sd卡挂载 true,否则为false
     */
    final boolean isSdcardMounted() {
        // Only MEDIA_MOUNTED counts. Any other state, including a read-only mount, returns false.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 音频聊天内容展示.
     *
     * @param message
     *            表示聊天的内容信息,包含实体，时间等
     * @param view
     *            聊天内容的View
     * @param isSdcardMounted
     *            sdcard是否挂载,true表示挂载,false表示没挂载
     */
    private void setAudioItem(IMessage message, ChatItemView view, boolean isSdcardMounted) {

        // The adapter reports a single view type, so a recycled row may have shown any content
        // type. Each binder therefore hides the other two sections before showing its own.
        view.chatItemText.chat_text_item.setVisibility(View.GONE);
        view.chatItemImage.chat_image_item.setVisibility(View.GONE);
        view.chatItemAudio.chat_audio_item.setVisibility(View.VISIBLE);

        // Outgoing and incoming audio use separate bubble and status views. The unused side is
        // hidden so leftovers from a recycled row stay out of sight.
        if (message.isOutgoing()) {
            // 表示收到的音频聊天内容采用左边，未读表示红色圆点

            // 表示发送的音频聊天内容采用右边，发送状体表示圆点；失败红色叹号，未送达：空心圆点,已送达：灰色圆点，已阅读灰色圆点，最后两种相同
            view.chatItemAudio.ll_chat_send_audio.setVisibility(View.VISIBLE);
            view.chatItemAudio.iv_send_audio_state.setVisibility(View.VISIBLE);

            view.chatItemAudio.ll_chat_receive_audio.setVisibility(View.GONE);
            view.chatItemAudio.iv_receive_audio_read.setVisibility(View.GONE);
        } else {
            view.chatItemAudio.ll_chat_receive_audio.setVisibility(View.VISIBLE);
            view.chatItemAudio.iv_receive_audio_read.setVisibility(View.VISIBLE);

            view.chatItemAudio.ll_chat_send_audio.setVisibility(View.GONE);
            view.chatItemAudio.iv_send_audio_state.setVisibility(View.GONE);
        }

        switch (message.getMessageState()) {
        case SUCCESS:
            // Status icons appear only when the message is neither on an XMPP phone nor routed SIP
            // to number. Otherwise both audio status views are hidden.
            if (!((message.getPhoneType() == IPhoneMgr.PhoneType.XMPP_PHONE || message
                    .getRouteType() == IPhoneMgr.RouteType.SIP_TO_NUMBER))) {
                if (message.isOutgoing()) {
                    // For outgoing audio, read state 1 selects chat_sent and any other value
                    // selects chat_deliver.
                    if (1 == message.getReadState()) {
                        view.chatItemAudio.iv_send_audio_state.setImageDrawable(context.getResources().getDrawable(
                                R.drawable.chat_sent));
                    } else {
                        view.chatItemAudio.iv_send_audio_state.setImageDrawable(context.getResources()
                                .getDrawable(R.drawable.chat_deliver));
                    }
                } else {
                    // For incoming audio, read state 2 hides the unread dot; the tap handler and
                    // stop both write 2 after playback. Any other value shows chat_receive_dot.
                    if (2 == message.getReadState()) {
                        view.chatItemAudio.iv_receive_audio_read.setVisibility(View.GONE);
                    } else {
                        view.chatItemAudio.iv_receive_audio_read.setVisibility(View.VISIBLE);
                        view.chatItemAudio.iv_receive_audio_read.setImageResource(R.drawable.chat_receive_dot);
                    }
                }
            } else {
                view.chatItemAudio.iv_send_audio_state.setVisibility(View.GONE);
                view.chatItemAudio.iv_receive_audio_read.setVisibility(View.GONE);
            }
            break;
        case RECEIVING:
            // RECEIVING and SENDING replace the status view of the matching side with the looping
            // loading animation.
            setLoadingStatusView(view.chatItemAudio.iv_receive_audio_read);

            break;
        case SENDING:
            setLoadingStatusView(view.chatItemAudio.iv_send_audio_state);
            break;
        case FAIL:
        case FAIL_LOCAL_USER_OFFLINE:
        case FAIL_NO_NETWORK:
        case FAIL_REMOTE_USER_INVALID:
        case TIMEOUT:
        case FAIL_STORAGE_PROBLEM:
        case FAIL_INVALID_REMOTE_NUMBER:
        case FAIL_NOT_SUPPORT_COUNTRY:
        case FAIL_NOT_ENOUGH_CREDIT:
            // Every failure state listed shows chat_failed on the status view of the message's own
            // side.
            if (message.isOutgoing()) {
                view.chatItemAudio.iv_send_audio_state.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.chat_failed));
            } else {
                view.chatItemAudio.iv_receive_audio_read.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.chat_failed));
            }
            break;
        default:
            break;
        }
        // 获取音频的时长（秒）
        IMessageAudioContent content = (IMessageAudioContent) message.getContent();
        // Duration is rounded to whole seconds, so 2.4 becomes 2 and 2.5 becomes 3. That value
        // drives both the label and the bubble width.
        int time = Math.round(content.getDuration());

        // Width in dp for rounded seconds t: up to 2 gives 1; 3 to 10 gives 9t-17 (3 gives 10, 10
        // gives 73); 11 to 60 gives t+63 (11 gives 74, 60 gives 123); above 60 falls back to 1.
        // The dp value is then multiplied by density, so t=5 at density 2 gives 28 × 2 = 56 px.
        LinearLayout.LayoutParams mParams = null;
        // 根据音频时长设置条目宽度
        if (time <= 2) {
            mParams = new LinearLayout.LayoutParams((int) (1.0f * density), LinearLayout.LayoutParams.WRAP_CONTENT);

        } else if (time > 2 && time <= 10) {

            mParams = new LinearLayout.LayoutParams((int) ((time * 9 - 17) * density), LinearLayout.LayoutParams.WRAP_CONTENT);
        } else if (10 < time && time <= 60) {
            mParams = new LinearLayout.LayoutParams((int) ((time + 63) * density), LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            mParams = new LinearLayout.LayoutParams((int) (1.0f * density), LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        // The label and width go only on the side that matches isOutgoing. The other side's views
        // may keep values from a recycled row, but that side was hidden above.
        if (message.isOutgoing()) {
            view.chatItemAudio.tv_send_audio_time.setText(time + "s");
            view.chatItemAudio.iv_send_audio_default.setLayoutParams(mParams);

            // The progress drawable is cast to AnimationDrawable, so the layout must give it an
            // animation-list. Only the row that is playing runs the animation. Other rows stop and
            // reset to frame 0 so a recycled row does not keep animating.
            Drawable mDrawable = view.chatItemAudio.iv_send_audio_progress.getDrawable();
            AnimationDrawable mAnimation = (AnimationDrawable) mDrawable;
            if (message.getId() == currentPlayAudioMessageId) {
                mAnimation.start();
            } else {
                mAnimation.stop();
                mAnimation.selectDrawable(0);
            }
        } else {

            view.chatItemAudio.tv_receive_audio_time.setText(time + "s");
            view.chatItemAudio.iv_receive_audio_default.setLayoutParams(mParams);

            Drawable mDrawable = view.chatItemAudio.iv_receive_audio_progress.getDrawable();
            AnimationDrawable mAnimation = (AnimationDrawable) mDrawable;
            if (message.getId() == currentPlayAudioMessageId) {
                mAnimation.start();
            } else {
                mAnimation.stop();
                mAnimation.selectDrawable(0);
            }
        }
    }

    /**
     * 图片聊天内容展示.
     *
     * @param message
     *            聊天内容等
     * @param view
     *            聊天的View
     * @param isSdcardMounted
     *            sdcard是否挂载,true表示挂载,false表示没挂载
     */
    private void setImageItem(IMessage message, ChatItemView view, boolean isSdcardMounted) {
        view.chatItemImage.chat_image_item.setVisibility(View.VISIBLE);
        view.chatItemText.chat_text_item.setVisibility(View.GONE);
        view.chatItemAudio.chat_audio_item.setVisibility(View.GONE);

        // Same side rule as for audio: the bubble and status view of the message's own side are
        // shown and the other side's are hidden.
        if (message.isOutgoing()) {
            // 收到的图片聊天采用左边，未读表示红色圆点
            view.chatItemImage.ll_send_image.setVisibility(View.VISIBLE);
            view.chatItemImage.iv_send_image_state.setVisibility(View.VISIBLE);
            // 发送的图片聊天内容采用 右边，发送状态小圆点， 发送失败红色叹号,未送达：空心圆点，
            view.chatItemImage.ll_receive_image.setVisibility(View.GONE);
            view.chatItemImage.iv_receive_image_state.setVisibility(View.GONE);
        } else {
            view.chatItemImage.iv_receive_image_state.setVisibility(View.VISIBLE);
            view.chatItemImage.ll_receive_image.setVisibility(View.VISIBLE);
            view.chatItemImage.ll_send_image.setVisibility(View.GONE);
            view.chatItemImage.iv_send_image_state.setVisibility(View.GONE);
        }

        switch (message.getMessageState()) {
        case SUCCESS:
            // Same status rule as audio: icons are hidden on an XMPP phone or a SIP-to-number
            // route. Otherwise outgoing images show chat_sent for read state 1 or chat_deliver for
            // anything else, and incoming images hide their status view.
            if (!(message.getPhoneType() == IPhoneMgr.PhoneType.XMPP_PHONE || message.getRouteType() == IPhoneMgr.RouteType.SIP_TO_NUMBER)) {
                if (message.isOutgoing()) {
                    // 发送图片状态

                    view.chatItemImage.iv_send_image_state.setVisibility(View.VISIBLE);
                    if (1 == message.getReadState()) {
                        view.chatItemImage.iv_send_image_state.setImageDrawable(context.getResources().getDrawable(
                                R.drawable.chat_sent));
                    } else {
                        view.chatItemImage.iv_send_image_state.setImageDrawable(context.getResources().getDrawable(
                                R.drawable.chat_deliver));
                    }

                } else {
                    view.chatItemImage.iv_receive_image_state.setVisibility(View.GONE);
                }
            } else {
                view.chatItemImage.iv_receive_image_state.setVisibility(View.GONE);
                view.chatItemImage.iv_send_image_state.setVisibility(View.GONE);
            }
            break;
        case RECEIVING:
            setLoadingStatusView(view.chatItemImage.iv_receive_image_state);
            break;
        // DOWNLOADING hides the incoming status view, while RECEIVING animates it.
        case DOWNLOADING:
            view.chatItemImage.iv_receive_image_state.setVisibility(View.GONE);
            break;
        case SENDING:
            setLoadingStatusView(view.chatItemImage.iv_send_image_state);
            break;
        case FAIL:
        case FAIL_LOCAL_USER_OFFLINE:
        case FAIL_NO_NETWORK:
        case FAIL_REMOTE_USER_INVALID:
        case TIMEOUT:
        case FAIL_STORAGE_PROBLEM:
        case FAIL_INVALID_REMOTE_NUMBER:
        case FAIL_NOT_SUPPORT_COUNTRY:
        case FAIL_NOT_ENOUGH_CREDIT:
            if (message.isOutgoing()) {
                view.chatItemImage.iv_send_image_state.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.chat_failed));
            } else {
                view.chatItemImage.iv_receive_image_state.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.chat_failed));
            }

            break;
        default:
            break;
        }

        // 图片聊天展示加载图片
        String url = ((IMessageImageContent) message.getContent()).getThumbnailFilePath();

        // The thumbnail loads through the message manager only when a path exists, storage is
        // mounted and the file is on disk. Otherwise a placeholder for that side is set, which
        // also replaces any image a recycled row still held.
        if (message.isOutgoing()) {
            if (!TextUtils.isEmpty(url) && isSdcardMounted && new File(url).exists()) {
                HSEngineTiger.getInstance().getMessageMgr()
                        .loadThumbnail(view.chatItemImage.iv_send_image_body, url, -1);

            } else {
                view.chatItemImage.iv_send_image_body.setImageResource(R.drawable.chat_image_send_default);
            }

        } else {

            if (!TextUtils.isEmpty(url) && isSdcardMounted && new File(url).exists()) {
                HSEngineTiger.getInstance().getMessageMgr()
                        .loadThumbnail(view.chatItemImage.iv_receive_image_body, url, -1);

            } else {
                view.chatItemImage.iv_receive_image_body.setImageResource(R.drawable.chat_image_receive_default);
            }
        }
    }

    /**
     * 点击长按图片或音频聊天,删除会话的记录. 点击消息中的音频,开始播放,或者是消息发送失败,点击重新发送；
     * 点击图片,开始加载大图,当图片状体为失败的，点击会重新发送
     *
     * @param message
     *            当前聊天消息的实体
     * @param view
     *            聊天消息的View
     */
    private void setListener(final IMessage message, ChatItemView view) {
        // Shared by the audio, image and text bubbles. It vibrates for 50 ms and then opens the
        // delete dialog for this row's message.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the view's click listener does not
                // also run when the finger lifts.
                myVib.vibrate(50);
                showLongClickDialog(context, message);
                return true;
            }
        };
        // 设置点击播放音频长按删除音频
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The content is cast to audio without a type check. This listener is attached
                // only to the two audio bubbles below.
                IMessageAudioContent content = (IMessageAudioContent) message.getContent();
                String path = content.getFilePath();
                switch (message.getMessageState()) {
                case SUCCESS:
                case SENDING:
                    Logger.debug("onClick(), play audio path = " + message.getContent() + ", View = " + v);

                    // Playback needs a non-empty path, mounted storage and the file on disk. If
                    // any of these fails, a toast is shown and nothing plays.
                    if (TextUtils.isEmpty(path) || !isSdcardMounted() || !new File(path).exists()) {
                        Toast.makeText(context, R.string.audio_is_not_exist, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // 更改未读消息已读状态
                    if (message.isOutgoing() || 2 == message.getReadState()) {
                        currentPlayUnReadAudioMessageIndex = 0 - 1;
                    } else {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                HSEngineTiger.getInstance().getMessageMgr().markReceivedMessagePlayed(message);
                            }

                        }).start();
                        message.setReadState(2);
                        currentPlayUnReadAudioMessageIndex = messageList.indexOf(message);
                    }
                    // 播放音频
                    if (audioManager.getCurrentStatus() == AudioContext.RecordStatus.PLAYING) {
                        audioManager.stopPlay();
                        if (!audioManager.getCurrentFilePath().equals(content.getFilePath())) {
                            audioManager.playRecord(content.getFilePath(), message.getId(), MultiMediaChatAdapter.this);
                        }
                    } else {
                        audioManager.playRecord(content.getFilePath(), message.getId(), MultiMediaChatAdapter.this);
                    }
                    // Redraws the rows so the changed read state shows. The playing animation
                    // itself follows the start and stop callbacks.
                    notifyDataSetChanged();
                    break;
                case FAIL:
                case FAIL_LOCAL_USER_OFFLINE:
                case FAIL_NO_NETWORK:
                case FAIL_REMOTE_USER_INVALID:
                case TIMEOUT:
                case FAIL_STORAGE_PROBLEM:
                    // Failed outgoing audio offers a resend. Failed incoming audio asks the
                    // message manager to download it again after checking storage. The file check
                    // toasts only when a non-empty path points to a missing file, so an empty path
                    // goes on to the download.
                    if (message.isOutgoing()) {
                        showTryAgain(context, message);
                    } else {
                        if (!isSdcardMounted()) {
                            Toast.makeText(context, R.string.sdcard_not_existe, Toast.LENGTH_SHORT).show();
                            break;
                        }

                        if (!TextUtils.isEmpty(path) && !new File(path).exists()) {
                            Toast.makeText(context, R.string.audio_is_not_exist, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        HSEngineTiger.getInstance().getMessageMgr().download(message);

                    }
                    break;
                case DOWNLOADING:
                case RECEIVING:
                default:
                    break;
                }

            }
        };

        view.chatItemAudio.ll_chat_receive_audio.setOnClickListener(clickListener);
        view.chatItemAudio.ll_chat_send_audio.setOnClickListener(clickListener);

        view.chatItemAudio.ll_chat_receive_audio.setOnLongClickListener(longClickListener);
        view.chatItemAudio.ll_chat_send_audio.setOnLongClickListener(longClickListener);

        // 点击加载大图
        View.OnClickListener imageClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Storage must be mounted before any image action. Otherwise a toast is shown and
                // the state switch is skipped.
                if (!isSdcardMounted()) {
                    Toast.makeText(context, R.string.sdcard_not_existe, Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (message.getMessageState()) {
                case SUCCESS:
                case SENDING:
                case DOWNLOADING:
                    // In these states the listener is told first, and then a download is requested
                    // for the same message.
                    listener.onImageItemSelected(message);
                    HSEngineTiger.getInstance().getMessageMgr().download(message);
                    break;
                case FAIL:
                case FAIL_LOCAL_USER_OFFLINE:
                case FAIL_NO_NETWORK:
                case FAIL_REMOTE_USER_INVALID:
                case TIMEOUT:
                case FAIL_STORAGE_PROBLEM:
                    // Failed outgoing images offer a resend, and failed incoming images retry the
                    // download without a dialog.
                    if (message.isOutgoing()) {
                        showTryAgain(context, message);
                    } else {
                        HSEngineTiger.getInstance().getMessageMgr().download(message);
                    }
                    break;
                case RECEIVING:
                default:
                    break;
                }

            }
        };

        view.chatItemImage.ll_receive_image.setOnClickListener(imageClickListener);
        view.chatItemImage.ll_send_image.setOnClickListener(imageClickListener);
        view.chatItemImage.ll_receive_image.setOnLongClickListener(longClickListener);
        view.chatItemImage.ll_send_image.setOnLongClickListener(longClickListener);

        // 点击重新发送消息
        View.OnClickListener textClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the outgoing text bubble gets this listener. The failure states listed open
                // the resend dialog, and every other state does nothing.
                switch (message.getMessageState()) {
                case SUCCESS:
                case SENDING:
                    break;
                case FAIL:
                case FAIL_LOCAL_USER_OFFLINE:
                case FAIL_NO_NETWORK:
                case FAIL_REMOTE_USER_INVALID:
                case TIMEOUT:
                case FAIL_STORAGE_PROBLEM:
                    showTryAgain(context, message);
                    break;
                default:

                }
            }
        };

        // Incoming text gets only the long press, so tapping received text has no effect.
        view.chatItemText.tv_send_text_body.setOnClickListener(textClickListener);
        view.chatItemText.tv_send_text_body.setOnLongClickListener(longClickListener);
        view.chatItemText.tv_receive_text_body.setOnLongClickListener(longClickListener);
    }

    /**
     * 聊天过程中图片和音频发送接收的进度
     *
     * @param v
     *            聊天状态的View
     */
    private void setLoadingStatusView(final ImageView v) {
        // The view is hidden now and shown again in the posted runnable, which runs on a later
        // turn of the handler's queue after this bind returns. There it loads loading_anim, casts
        // it to AnimationDrawable, sets it and starts it.
        v.setVisibility(View.INVISIBLE);
        handler.post(new Runnable() {

            @Override
            public void run() {
                AnimationDrawable mDrawable = (AnimationDrawable) context.getResources().getDrawable(
                        R.drawable.loading_anim);

                v.setVisibility(View.VISIBLE);
                v.setImageDrawable(mDrawable);
                mDrawable.start();
            }
        });
    }

    /**
     * 通讯消息的类型，包括走SIP,xmpp,聊天过程中
     *
     * @param message
     *            通讯消息实体
     * @param view
     *            通讯的View
     */
    private void setRouteTypeDivider(IMessage message, ChatItemView view) {
        // real_internet is the starting label and stays for any route type not listed.
        String type = context.getResources().getString(R.string.real_internet);
        switch (message.getRouteType()) {
        case SIP_TO_NUMBER:
            type = context.getResources().getString(R.string.real_number);
            break;
        case XMPP_TO_NUMBER:
            type = context.getResources().getString(R.string.real_internet);
            break;
        case SIP_TO_SIP:
            type = context.getResources().getString(R.string.real_gateway);
            break;
        case XMPP_TO_XMPP:
            type = context.getResources().getString(R.string.real_mochat);
            break;
        default:
        }
        view.tv_route_type.setText(type);
        // 发送到号码时，附加联系人中匹配号码的信息
        if (contact != null
                && (message.getRouteType() == IPhoneMgr.RouteType.SIP_TO_NUMBER || message.getRouteType() == IPhoneMgr.RouteType.XMPP_TO_NUMBER)) {
            // For a phone contact on a number route, each stored number is compared with the
            // remote name after both go through Utils.getCompletedNumber. The first match appends
            // its label, turning type T with label L into "T ( L )", and returns. With no match,
            // the base text stays.
            if (contact instanceof IPhoneContact) {
                List<HSContactContent> numbers = ((IPhoneContact) contact).getPhoneNumbers();

                for (HSContactContent number : numbers) {
                    if (Utils.getCompletedNumber(number.getNumber()).equals(Utils.getCompletedNumber(message.getRemoteName()))) {
                        type += " ( " + number.getLabel() + " )";
                        view.tv_route_type.setText(type);
                        return;
                    }
                }
            } else {
                // Any other kind of contact keeps the base text already set above.
                view.tv_route_type.setText(type);
            }
        }
    }

    /**
     * 设置消息发送失败的聊天状态
     */
    private void setSendFailStatus(IMessage message, ImageView stateImageview) {
        // Shows chat_failed and forces the view visible; the message argument is not read.
        stateImageview.setImageDrawable(context.getResources().getDrawable(R.drawable.chat_failed));
        stateImageview.setVisibility(View.VISIBLE);
    }

    /**
     * 文本聊天内容展示.
     *
     * @param message
     *            消息信息
     * @param view
     *            消息展示的View
     */
    private void setTextItem(IMessage message, ChatItemView view) {

        view.chatItemText.chat_text_item.setVisibility(View.VISIBLE);
        view.chatItemImage.chat_image_item.setVisibility(View.GONE);
        view.chatItemAudio.chat_audio_item.setVisibility(View.GONE);

        String content = ((IMessageTextContent) message.getContent()).getText();

        // Outgoing text shows its body and status view. Incoming text shows its body and hides the
        // outgoing body and status view.
        if (message.isOutgoing()) {
            // 发送的文本聊天采用右边,发送状态,发送失败红色叹号，未送达刚发送的空心圆, 已送达圆点，阅读 小圆点
            view.chatItemText.tv_send_text_body.setText(content);
            view.chatItemText.tv_send_text_body.setVisibility(View.VISIBLE);
            view.chatItemText.iv_send_text_state.setVisibility(View.VISIBLE);

            // 收到的文本聊天采用是左边
            view.chatItemText.tv_receive_text_body.setVisibility(View.GONE);
        } else {

            view.chatItemText.tv_receive_text_body.setText(content);
            view.chatItemText.tv_receive_text_body.setVisibility(View.VISIBLE);

            view.chatItemText.iv_send_text_state.setVisibility(View.GONE);
            view.chatItemText.tv_send_text_body.setVisibility(View.GONE);

        }

        // Only iv_send_text_state is changed by the states below. It is hidden for incoming rows,
        // so incoming text never shows a status icon.
        switch (message.getMessageState()) {
        case SUCCESS:
            // 发送成功后的状体情况
            if (!((message.getPhoneType() == IPhoneMgr.PhoneType.XMPP_PHONE || message
                    .getRouteType() == IPhoneMgr.RouteType.SIP_TO_NUMBER))) {
                // Read state 1 gives chat_sent and any other value gives chat_deliver. An XMPP
                // phone or a SIP-to-number route hides the icon instead.
                if (1 == message.getReadState()) {
                    view.chatItemText.iv_send_text_state.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.chat_sent));
                } else {
                    view.chatItemText.iv_send_text_state.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.chat_deliver));
                }
            } else {
                view.chatItemText.iv_send_text_state.setVisibility(View.GONE);
            }
            break;
        case SENDING:
            // 文本消息的发送状态
            setLoadingStatusView(view.chatItemText.iv_send_text_state);
            break;
        case FAIL:

        case FAIL_LOCAL_USER_OFFLINE:
        case FAIL_NO_NETWORK:
        case FAIL_REMOTE_USER_INVALID:
        case TIMEOUT:
        case FAIL_STORAGE_PROBLEM:
        case FAIL_INVALID_REMOTE_NUMBER:
        case FAIL_NOT_ENOUGH_CREDIT:
        case FAIL_NOT_SUPPORT_COUNTRY:

            setSendFailStatus(message, view.chatItemText.iv_send_text_state);

            break;
        // Any state not listed above, such as RECEIVING, hides the status view.
        default:
            view.chatItemText.iv_send_text_state.setVisibility(View.GONE);

            break;
        }

    }

    /**
     * 聊天消息类型的分布情况
     *
     * @param position
     *            当前消息在聊天消息集合中的位置
     * @param message
     *            消息信息
     * @param view
     *            聊天记录的View
     */
    private void setTimeAndMessageTypeItem(int position, IMessage message, ChatItemView view) {
        // Each row is compared only with the row just before it in messageList, so the result
        // depends on list order.
        IPhoneMgr.RouteType currentRouteType = message.getRouteType();
        long currentDate = message.getServerDate();
        String currentRemoteName = message.getRemoteName();
        if (position > 0) {
            IMessage previousMessage = (IMessage) messageList.get(position - 1);
            IPhoneMgr.RouteType previousRouteType = previousMessage.getRouteType();

            long previousDate = ((IMessage) messageList.get(position - 1)).getServerDate();
            // The threshold is 20 × 60 × 1000 = 1,200,000 ms, compared against the absolute
            // difference of server dates. A 25-minute gap in either direction shows a timestamp,
            // and a 19-minute gap does not.
            if (Math.abs(currentDate - previousDate) >= 20 * 60 * 1000/* 消息间隔20分钟以上展示时间线 */) {
                view.tv_timestamp.setVisibility(View.VISIBLE);
                String dateString = CommonUtils.showDate(currentDate);
                view.tv_timestamp.setText(dateString);
            } else {
                view.tv_timestamp.setVisibility(View.GONE);
            }

            /* 通讯类型分割线 */
            if (previousRouteType != currentRouteType) {
                setRouteTypeDivider(message, view);
                view.chat_message_type.setVisibility(View.VISIBLE);
            } else {
                if (currentRouteType == IPhoneMgr.RouteType.SIP_TO_NUMBER
                        || currentRouteType == IPhoneMgr.RouteType.XMPP_TO_NUMBER) {
                    String previousFormattedRemoteName = PhoneNumberFormatter.getFormattedByRegion(previousMessage
                            .getRemoteName());
                    String currentFormattedRemoteName = PhoneNumberFormatter.getFormattedByRegion(currentRemoteName);
                    if (!previousFormattedRemoteName.equals(currentFormattedRemoteName)) {
                        setRouteTypeDivider(message, view);
                        view.chat_message_type.setVisibility(View.VISIBLE);
                    } else {
                        view.chat_message_type.setVisibility(View.GONE);
                    }
                } else {
                    view.chat_message_type.setVisibility(View.GONE);
                }
            }
        } else {
            // The first row always shows its timestamp and a route divider.
            view.tv_timestamp.setVisibility(View.VISIBLE);
            String dateString = CommonUtils.showDate(currentDate);
            view.tv_timestamp.setText(dateString);
            view.chat_message_type.setVisibility(View.VISIBLE);
            setRouteTypeDivider(message, view);
        }
    }

    final void showLongClickDialog(final Context context, final IMessage message) {
        // Items come from chat_long_click_menu_ids, but the handler ignores which item was chosen.
        // Any choice deletes the message on a worker thread.
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(getDialogTitleByMsgType(message));

        alert.setItems(R.array.chat_long_click_menu_ids, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        MessageMgr.getInstance(context).delete(message);
                    }

                }).start();

            }
        });
        // Dismissing the previous dialog first keeps only one of this adapter's dialogs on screen,
        // and the field then points at the new one.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = alert.create();
        dialog.show();

    }

    final void showTryAgain(final Context context, final IMessage message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.try_again);
        alert.setMessage(R.string.does_try_again);

        // The negative button carries the try_again label and resends. The positive button carries
        // cancel and only dismisses.
        alert.setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // XMPP_TO_NUMBER messages are switched to SIP_TO_NUMBER on the message object
                // itself before being sent again through the phone manager.
                if (message.getRouteType() == IPhoneMgr.RouteType.XMPP_TO_NUMBER) {
                    message.setRouteType(IPhoneMgr.RouteType.SIP_TO_NUMBER);
                }

                HSEngineTiger.getInstance().getPhoneMgr().sendMessage(message);
            }
        });
        alert.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = alert.create();
        dialog.show();

    }

    /**
     * 构造函数.
     *
     * @param context
     *            上下文
     * @param messages
     *            消息的集合
     * @param contact
     *            表示联系人
     */
    public MultiMediaChatAdapter(Context context, List messages, IContactBase contact) {

        this.contact = contact;

        // The Vibrator and density come from the given context. The same context later supplies
        // every resource and toast and builds the alert dialogs.
        audioManager = HSAudioManager.getInstance();
        this.messageList = messages;
        density = context.getResources().getDisplayMetrics().density;
        Logger.verbose("MultiMediaMessagesAdapter(), density =" + density);
        this.context = context;
        myVib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    }

    @Override
    public int getCount() {

        // A null list counts as empty. getItem and getView have no null check and rely on getCount
        // returning 0.
        return null == messageList ? 0 : messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // This and getViewTypeCount keep BaseAdapter's defaults of a single type, so any recycled
        // row can arrive for any content type.
        return super.getItemViewType(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final IMessage message = (IMessage) messageList.get(position);
        Logger.verbose("getView(position = " + position + ", message.state = " + message.getMessageState() + ", convertView = "
                + convertView + ")");
        ChatItemView holderView = null;
        // Holder pattern: a new row is inflated, its holder is built once and cached as the tag,
        // and a recycled row reuses the holder from its tag.
        if (convertView == null) {
            LayoutInflater inflator = LayoutInflater.from(context);
            // Inflated with a null root and attachToRoot false; the list attaches the row itself.
            convertView = inflator.inflate(R.layout.mp_chat_item, null, false);
            holderView = initItemView(convertView);
            convertView.setTag(holderView);
        } else {
            holderView = (ChatItemView) convertView.getTag();
        }

        // The timestamp and divider are updated on every bind, since a recycled row may carry
        // another message's header.
        setTimeAndMessageTypeItem(position, message, holderView);

        switch (message.getContent().getContentType()) {
        case TEXT:
            setTextItem(message, holderView);
            break;
        case AUDIO:
            // Storage state is queried on every audio or image bind and passed into the binder.
            setAudioItem(message, holderView, isSdcardMounted());
            break;
        case IMAGE:
            setImageItem(message, holderView, isSdcardMounted());
        default:
            break;
        }
        // Listeners are rebuilt on every bind because they capture this row's message. Old
        // listeners would act on the message a recycled row showed before.
        setListener(message, holderView);
        Logger.verbose("getView() end!!!");
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    /**
     * The recording-time callback is left empty; the adapter reacts only to playback start and
     * stop.
     */
    @Override
    public void recordTime(float recordTime) {

    }

    /**
     * 更新修改了联系人信息之后，去更新当前View
     *
     * @param contact
     *            发生改变后的联系人实体
     */
    public void setContact(IContactBase contact) {
        // setRouteTypeDivider reads the contact, so the refresh redraws route labels against the
        // new contact's numbers.
        this.contact = contact;
        notifyDataSetChanged();
    }

    /**
     * 更新消息列表之后，去更新当前View
     *
     * @param messageList
     *            更新之后的消息列表
     */
    public void setMessageList(List messageList) {
        // The given list is kept by reference and becomes what positions index into. The unread
        // chain index is left unchanged.
        this.messageList = messageList;
        notifyDataSetChanged();

    }

    /**
     * Must be set before an image in a SUCCESS, SENDING or DOWNLOADING state is tapped.
     */
    public void setOnImageItemClickListener(OnImageItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 开始播放音频时，记录当前播放的消息并刷新界面.
     */
    @Override
    public void start(long messageId) {
        // Called when the audio manager begins a file. The refresh lets setAudioItem start the
        // animation on the row whose id matches.
        Logger.debug("start(long messageID),messageID=" + messageId);
        currentPlayAudioMessageId = messageId;

        notifyDataSetChanged();

    }

    /**
     * 播放结束，改变界面中音频的状体,同时置未读为已读
     */
    @Override
    public void stop(long messageId) {
        Logger.debug("stop(long messageID),messageID=" + messageId);
        // Clearing the id first means the refresh stops every row's animation unless a chained
        // file starts again.
        currentPlayAudioMessageId = 0;
        // 续播下一条未读的接收音频
        if (currentPlayUnReadAudioMessageIndex > -1 && currentPlayUnReadAudioMessageIndex < messageList.size()) {
            int tempIndex = currentPlayUnReadAudioMessageIndex;
            for (; tempIndex < messageList.size(); tempIndex++) {
                final IMessage unReadMessage = (IMessage) messageList.get(tempIndex);
                if (unReadMessage.getContent().getContentType() == IMessage.ContentType.AUDIO
                        && !unReadMessage.isOutgoing() && 2 != unReadMessage.getReadState()) {
                    unReadMessage.setReadState(2);
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            HSEngineTiger.getInstance().getMessageMgr().markReceivedMessagePlayed(unReadMessage);
                        }

                    }).start();
                    currentPlayUnReadAudioMessageIndex = tempIndex;
                    String filePath = ((IMessageAudioContent) unReadMessage.getContent()).getFilePath();
                    // The found file plays only if its path differs from the audio manager's
                    // current path.
                    if (!audioManager.getCurrentFilePath().equals(filePath)) {
                        audioManager.playRecord(filePath, unReadMessage.getId(), MultiMediaChatAdapter.this);
                    }
                    break;
                }
            }
            // tempIndex reaches the list size only when no unread incoming audio remained, which
            // ends the chain.
            if (tempIndex == messageList.size()) {
                currentPlayUnReadAudioMessageIndex = 0 - 1;
            }
        }

        notifyDataSetChanged();

    }

    /**
     * 停止播放音频
     */
    public void stopAudioPlay() {
        // 已经停止音频播放的时候，直接返回
        if (audioManager.getCurrentStatus() != AudioContext.RecordStatus.PLAYING) {
            return;
        }
        audioManager.stopPlay();

    }

    /**
     * Like completed below, this callback is left empty; only start and stop change what the rows
     * show.
     */
    @Override
    public void updateView(long messageID, float duration) {
    }

    @Override
    public void completed(String filePath) {

    }

    public void dismissDialog() {
        // Lets the owner close whichever dialog is showing; it does nothing when none is open.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
