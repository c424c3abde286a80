package com.belrino.moplusapp.message;

import android.content.DialogInterface;

import com.belrino.tiger.api.IMessage;
import com.belrino.tiger.api.IMessageMgr;

class MessageThreadActivity$2$1
  implements Runnable
{
  final MessageThreadActivity$2 listener;
  final DialogInterface dialog;
  
  MessageThreadActivity$2$1(MessageThreadActivity$2 listener, DialogInterface dialog)
  {
    this.listener = listener;
    this.dialog = dialog;
  }
  
  /**
   * Runs off the UI thread. It passes the row's contact to messageMgr.delete, or without a contact
   * deletes the messages of the row's numbers one by one, and reloads the list.
   */
  public void run()
  {
    IMessageMgr.HSMessageSummaryRecord smsSummaryRecord = (IMessageMgr.HSMessageSummaryRecord)this.listener.activity.adapter.getItem(this.listener.menuInfo.position);
    if (smsSummaryRecord.contact != null) {
      this.listener.activity.messageMgr.delete(smsSummaryRecord.contact);
    } else {
      for (IMessage message : this.listener.activity.messageMgr.getMessages(smsSummaryRecord.getThreadNumbers(), -1, -1)) {
        this.listener.activity.messageMgr.delete(message);
      }
    }
    this.listener.activity.getMessageThread();
    // The dialog must be dismissed on the UI thread, so this is posted there.
    this.listener.activity.runOnUiThread(new MessageThreadActivity$2$1$1(this));
  }
}
