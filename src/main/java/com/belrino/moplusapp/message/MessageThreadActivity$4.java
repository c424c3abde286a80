package com.belrino.moplusapp.message;

class MessageThreadActivity$4
  implements Runnable
{
  final MessageThreadActivity activity;
  
  MessageThreadActivity$4(MessageThreadActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Loads the summaries off the UI thread. The 10 must equal REFRESH_UI. One loader at a time, so
   * the list stored last is the one read last.
   */
  public void run()
  {
    synchronized (MessageThreadActivity.class)
    {
      MessageThreadActivity.messageSummaryList = this.activity.messageMgr.getMessageSummaries(false);
      this.activity.handler.sendEmptyMessage(10);
    }
  }
}
