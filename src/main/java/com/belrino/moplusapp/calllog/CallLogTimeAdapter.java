/*
 * Lists the individual calls of one log entry as rows showing a date and time, a direction label,
 * an arrow icon and either a duration or a missed or unanswered note. The data comes from
 * HSCallLogRecord raw fields. It is supplied in the constructor and replaced through
 * setCalllogData, which also refreshes the list.
 */
package com.belrino.moplusapp.calllog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.moplusapp.R;
import com.belrino.tiger.api.ICallLogMgr.HSCallLogRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallLogTimeAdapter extends BaseAdapter {
    private List callLogData;
    private Context context;

    private final class CalllogHolder {
        public TextView calltypeView;
        public TextView durationView;
        public TextView timeView;
        public ImageView typeView;

        private CalllogHolder() {
        }
    }

    public CallLogTimeAdapter(Context context, List callLogData) {
        this.context = context;
        this.callLogData = callLogData;
    }

    public int getCount() {
        // A null list counts as empty, so getView and getItem are not reached until data is set.
        return this.callLogData == null ? 0 : this.callLogData.size();
    }

    public Object getItem(int position) {
        return this.callLogData.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        CalllogHolder holder;
        if (convertView != null) {
            holder = (CalllogHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.fragment_calllogtime_listview_item, null);
            holder = new CalllogHolder();
            holder.calltypeView = (TextView) convertView.findViewById(R.id.calllog_item_number);
            holder.durationView = (TextView) convertView.findViewById(R.id.calllogtime_item_duration);
            holder.timeView = (TextView) convertView.findViewById(R.id.calllogtime_item_time);
            holder.typeView = (ImageView) convertView.findViewById(R.id.calllogtime_item_type);
            convertView.setTag(holder);
        }
        // kk gives the hour as 1 to 24, and the English locale keeps day and month names in
        // English whatever the device language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("kk:mm, EEEE, MMMM dd, yyyy", Locale.ENGLISH);
        long time = ((HSCallLogRecord) this.callLogData.get(position)).rawData.startTime;
        holder.timeView.setText(simpleDateFormat.format(new Date(time)));
        StringBuffer callDurationClock = new StringBuffer();
        long duration = ((HSCallLogRecord) this.callLogData.get(position)).rawData.duration;
        // Durations are in milliseconds. The hour part appears only from 3,600,000 ms upward,
        // while minutes and seconds appear for any positive duration. For example, 3,725,000 ms
        // gives 1 hour, 125,000 % 3,600,000 / 60,000 = 2 minutes and 5 seconds. A duration of 0
        // gives an empty string.
        if (duration >= 3600000) {
            callDurationClock.append(duration / 3600000).append(this.context.getString(R.string.calllogtime_list_textview_hour));
        }
        if (duration > 0) {
            callDurationClock.append((duration % 3600000) / 60000).append(this.context.getString(R.string.calllogtime_list_textview_minute)).append((duration % 60000) / 1000).append(this.context.getString(R.string.calllogtime_list_textview_second));
        }
        String durationStr = callDurationClock.toString();
        // A disconnect state of 2 takes priority over direction and duration: the row is labeled
        // incoming with the missed arrow.
        if (2 == ((HSCallLogRecord) this.callLogData.get(position)).rawData.disconnectState) {
            holder.calltypeView.setText(this.context.getString(R.string.calllogtime_list_textview_incoming));
            holder.durationView.setText(this.context.getString(R.string.calllogtime_list_textview_missed));
            holder.typeView.setImageResource(R.drawable.arrow_miss);
        } else if (((HSCallLogRecord) this.callLogData.get(position)).rawData.isOutgoing) {
            holder.calltypeView.setText(this.context.getString(R.string.calllogtime_list_textview_outgoing));
            // An outgoing call with no positive duration is shown as unanswered rather than with
            // an empty duration.
            if (duration <= 0) {
                holder.durationView.setText(this.context.getString(R.string.calllogtime_list_textview_unanswered));
            } else {
                holder.durationView.setText(durationStr);
            }
            holder.typeView.setImageResource(R.drawable.arrow_out);
        } else {
            holder.calltypeView.setText(this.context.getString(R.string.calllogtime_list_textview_incoming));
            // An incoming call with no positive duration is treated as missed, matching the
            // disconnect-state case above.
            if (duration <= 0) {
                holder.durationView.setText(this.context.getString(R.string.calllogtime_list_textview_missed));
                holder.typeView.setImageResource(R.drawable.arrow_miss);
            } else {
                holder.typeView.setImageResource(R.drawable.arrow_in);
                holder.durationView.setText(durationStr);
            }
        }
        return convertView;
    }

    /**
     * A null argument is ignored, so the previous data stays on screen.
     */
    public void setCalllogData(List callLogData) {
        if (callLogData != null) {
            this.callLogData = callLogData;
            notifyDataSetChanged();
        }
    }
}
