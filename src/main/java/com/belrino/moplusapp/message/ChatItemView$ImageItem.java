package com.belrino.moplusapp.message;

import android.view.View;
import android.widget.ImageView;

/**
 * Views of an image chat row, split into receive and send layouts.
 */
public class ChatItemView$ImageItem {
    public View chat_image_item;
    public View ll_receive_image;
    public View ll_send_image;
    public ImageView iv_receive_image_body, iv_send_image_body, iv_receive_image_state,
            iv_send_image_state;
}
