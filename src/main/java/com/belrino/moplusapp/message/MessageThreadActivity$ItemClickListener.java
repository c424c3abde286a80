package com.belrino.moplusapp.message;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.tormerio.sync.Logger;
import com.belrino.moplusapp.utils.NotificationMgr;
import com.belrino.tiger.api.IMessageMgr$HSMessageSummaryRecord;

final class MessageThreadActivity$ItemClickListener
  implements AdapterView.OnItemClickListener
{
  final MessageThreadActivity activity;
  
  MessageThreadActivity$ItemClickListener(MessageThreadActivity activity)
  {
    this.activity = activity;
  }
  
  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    IMessageMgr$HSMessageSummaryRecord smsSummaryRecord = (IMessageMgr$HSMessageSummaryRecord)this.activity.adapter.getItem(position);
    
    // Before the chat opens, the message notification is rebuilt from the unread threads other
    // than the clicked one.
    NotificationMgr.getInstance().updateMessageNotification(this.activity.getUnreadSummaryRecordList(position));
    
    Intent intent = new Intent(this.activity, MultiMediaChatActivity.class);
    // Tells the chat screen which activity opened it.
    intent.putExtra("father_activity", MessageThreadActivity.class.getSimpleName());
    // The contact may be absent. Without it, the chat is identified only by message_numbers.
    if (smsSummaryRecord.contact != null)
    {
      Logger.log(new StringBuilder()
        .append("onItemClick()，")
        .append(" start ReplySmsActivity, extra contact id = ")
        .append(smsSummaryRecord.contact.getContactId())
        .toString());
      intent.putExtra("contact", smsSummaryRecord.contact);
    }
    intent.putStringArrayListExtra("message_numbers", smsSummaryRecord.getThreadNumbers());
    this.activity.startActivity(intent);
  }
}
