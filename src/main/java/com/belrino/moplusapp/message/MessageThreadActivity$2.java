/*
 * Positive button of the delete dialog; it keeps the long-pressed row's menu info for the delete
 * task.
 */
package com.belrino.moplusapp.message;

import android.content.DialogInterface;
import android.widget.AdapterView;

class MessageThreadActivity$2
  implements DialogInterface.OnClickListener
{
  final MessageThreadActivity activity;
  final AdapterView.AdapterContextMenuInfo menuInfo;
  
  MessageThreadActivity$2(MessageThreadActivity activity, AdapterView.AdapterContextMenuInfo menuInfo)
  {
    this.activity = activity;
    this.menuInfo = menuInfo;
  }
  
  public void onClick(DialogInterface dialog, int whichButton)
  {
    // The deletion runs on a new thread, so the click returns at once.
    new Thread(new MessageThreadActivity$2$1(this, dialog)).start();
  }
}
