/*
 * Handles UI-thread messages for MessageThreadActivity. On the refresh code it hides the loading
 * dialog and pushes the shared summary list into the list view, creating the adapter the first
 * time.
 */
package com.belrino.moplusapp.message;

import android.os.Handler;
import android.os.Message;

class MessageThreadActivity$1
  extends Handler
{
  final MessageThreadActivity activity;
  
  MessageThreadActivity$1(MessageThreadActivity activity)
  {
    this.activity = activity;
  }
  
  public void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    // refresh request
    case 10: 
      // A refresh that arrives before any list has been loaded does nothing.
      if (MessageThreadActivity.messageSummaryList != null)
      {
        if ((this.activity.progressDlg != null) && (this.activity.progressDlg.isShowing())) {
          this.activity.progressDlg.dismiss();
        }
        if (this.activity.adapter != null)
        {
          this.activity.adapter.setListForAdapter(MessageThreadActivity.messageSummaryList);
          // The scroll position is restored only above 8 rows, the same condition under which
          // onPause saves it.
          if (this.activity.lv_sms_session.getCount() > 8) {
            this.activity.lv_sms_session.setSelection(this.activity.start_select);
          }
        }
        else
        {
          this.activity.adapter = new MessageThreadListAdapter(this.activity, MessageThreadActivity.messageSummaryList);
          this.activity.lv_sms_session.setAdapter(this.activity.adapter);
        }
      }
      break;
    default: 
      break;
    }
  }
}
