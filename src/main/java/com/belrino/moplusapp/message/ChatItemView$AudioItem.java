package com.belrino.moplusapp.message;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of an audio chat row, with separate receive and send versions of each element.
 */
public class ChatItemView$AudioItem {
    public View chat_audio_item;
    public ImageView iv_receive_audio_default, iv_receive_audio_progress, iv_send_audio_default,
            iv_send_audio_progress, iv_receive_audio_read, iv_send_audio_state;
    public TextView tv_receive_audio_time, tv_send_audio_time;
    public View ll_chat_receive_audio, ll_chat_send_audio;
}
