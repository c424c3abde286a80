/*
 * Closes the delete dialog on the UI thread after the background deletion and reload request have
 * run.
 */
package com.belrino.moplusapp.message;

class MessageThreadActivity$2$1$1
  implements Runnable
{
  final MessageThreadActivity$2$1 task;
  
  MessageThreadActivity$2$1$1(MessageThreadActivity$2$1 task)
  {
    this.task = task;
  }
  
  public void run()
  {
    this.task.dialog.dismiss();
  }
}
