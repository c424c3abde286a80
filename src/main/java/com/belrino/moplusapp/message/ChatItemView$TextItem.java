package com.belrino.moplusapp.message;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a text chat row; only the sent side has a state icon.
 */
public class ChatItemView$TextItem {
    public View chat_text_item;
    public TextView tv_receive_text_body, tv_send_text_body;
    public ImageView iv_send_text_state;
}
