/*
 * Negative button of the delete dialog: it only dismisses the dialog and leaves the thread
 * untouched.
 */
package com.belrino.moplusapp.message;

import android.content.DialogInterface;

class MessageThreadActivity$3
  implements DialogInterface.OnClickListener
{
  final MessageThreadActivity activity;
  
  MessageThreadActivity$3(MessageThreadActivity activity)
  {
    this.activity = activity;
  }
  
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }
}
