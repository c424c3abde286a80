/*
 * Backs a ListView of message threads with a raw list of HSMessageSummaryRecord rows, which the
 * caller replaces through setListForAdapter to redraw the list. getView recycles row views through
 * a holder kept in the view's tag, then fills the name, snippet, time and unread badge from the
 * record and its representative thread. Every field is set on each call, so a recycled row never
 * keeps text from the thread it showed before.
 */
package com.belrino.moplusapp.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrino.moplusapp.R;
import com.belrino.moplusapp.utils.CommonUtils;
import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageMgr.HSMessageSummaryRecord;
import com.belrino.tiger.api.IMessageTextContent;
import com.belrino.tiger.dao.MessageThreadDao.MessageThread;

import java.util.List;

/**
 * Lists the conversations of MessageThreadActivity: contact name (or number), last message, its
 * time and the unread count. Rows are HSMessageSummaryRecord entries.
 */
public class MessageThreadListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Elements are cast to HSMessageSummaryRecord in getView; a null list counts as zero rows.
     */
    private List summaryRecordList;

    /**
     * Caches a row's four text views so recycled rows skip the findViewById lookups.
     */
    private final class ThreadHolder {
        public TextView nameView;
        public TextView snippetView;
        public TextView timeView;
        public TextView unreadView;
    }

    public MessageThreadListAdapter(Context context, List summaryRecordList) {
        this.context = context;
        this.summaryRecordList = summaryRecordList;
    }

    /**
     * Keeps the passed reference instead of copying it, then asks the list view to redraw.
     */
    public void setListForAdapter(List summaryRecordList) {
        this.summaryRecordList = summaryRecordList;
        notifyDataSetChanged();
    }

    public List getSummaryRecordList() {
        return summaryRecordList;
    }

    public int getCount() {
        return summaryRecordList == null ? 0 : summaryRecordList.size();
    }

    public Object getItem(int position) {
        return summaryRecordList.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a thread when the list is replaced
        // or reordered.
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ThreadHolder holder;
        if (convertView != null) {
            // A recycled view already carries the holder that was attached to it when it was first
            // inflated.
            holder = (ThreadHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.message_thread_list_item, null);
            holder = new ThreadHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_sms_name);
            holder.snippetView = (TextView) convertView.findViewById(R.id.tv_sms_snippet);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_sms_time);
            holder.unreadView = (TextView) convertView.findViewById(R.id.tv_sms_unread);
            convertView.setTag(holder);
        }
        HSMessageSummaryRecord record = (HSMessageSummaryRecord) summaryRecordList.get(position);
        MessageThread thread = record.representThread;
        // A known contact shows its display name; otherwise the thread's raw number is shown, or
        // an empty name when the record has no thread.
        if (record.contact != null) {
            holder.nameView.setText(record.contact.getDisplayName());
        } else {
            holder.nameView.setText(thread != null ? thread.number : "");
        }
        if (thread != null && thread.content != null) {
            // Image and audio messages show a fixed string instead of their content, text shows
            // its body, and any other type shows nothing.
            IMessage.ContentType type = thread.content.getContentType();
            if (type == IMessage.ContentType.IMAGE) {
                holder.snippetView.setText(R.string.receive_image_message_body);
            } else if (type == IMessage.ContentType.AUDIO) {
                holder.snippetView.setText(R.string.receive_audio_message_body);
            } else if (type == IMessage.ContentType.TEXT) {
                // The cast relies on TEXT content implementing IMessageTextContent.
                holder.snippetView.setText(((IMessageTextContent) thread.content).getText());
            } else {
                holder.snippetView.setText("");
            }
            holder.timeView.setText(CommonUtils.showDate(thread.clientDate));
        } else {
            // Cleared explicitly because a recycled row may still hold another thread's snippet
            // and time.
            holder.snippetView.setText("");
            holder.timeView.setText("");
        }
        // The badge is hidden for a count of zero or less, but its text is still set; for example,
        // 3 shows a visible badge reading 3.
        holder.unreadView.setVisibility(record.unreadCount > 0 ? View.VISIBLE : View.GONE);
        holder.unreadView.setText(String.valueOf(record.unreadCount));
        return convertView;
    }
}
