package com.belrino.moplusapp.message;

import android.view.View;
import android.widget.TextView;

/**
 * Holds the views of one chat row, grouped by message kind.
 */
public class ChatItemView {
    public TextView tv_timestamp, tv_route_type;
    public View chat_message_type;

    public ChatItemView$TextItem chatItemText;
    public ChatItemView$ImageItem chatItemImage;
    public ChatItemView$AudioItem chatItemAudio;

}
