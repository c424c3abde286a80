/*
 * Holds the view references for one chat row: a timestamp, a route type label and a message-type
 * view, plus one nested group each for text, image and audio bodies. Each group has separate
 * receive-side and send-side views for its message kind.
 */
package com.belrino.moplusapp.message;

import android.view.View;
import android.widget.TextView;
import android.widget.ImageView;

public class ChatItemView {
    public TextView tv_timestamp, tv_route_type;
    public View chat_message_type;

    public ChatItemView.TextItem chatItemText;
    public ChatItemView.ImageItem chatItemImage;
    public ChatItemView.AudioItem chatItemAudio;

    public static class TextItem {
        public View chat_text_item;
        public TextView tv_receive_text_body, tv_send_text_body;
        public ImageView iv_send_text_state;
    }

    public static class ImageItem {
        public View chat_image_item;
        public View ll_receive_image;
        public View ll_send_image;
        public ImageView iv_receive_image_body, iv_send_image_body, iv_receive_image_state,
                iv_send_image_state;
    }

    public static class AudioItem {
        public View chat_audio_item;
        /**
         * Each side of an audio row has a default image and a progress image; the receive side
         * also has a read marker, and the send side has a state image.
         */
        public ImageView iv_receive_audio_default, iv_receive_audio_progress, iv_send_audio_default,
                iv_send_audio_progress, iv_receive_audio_read, iv_send_audio_state;
        public TextView tv_receive_audio_time, tv_send_audio_time;
        public View ll_chat_receive_audio, ll_chat_send_audio;
    }
}
