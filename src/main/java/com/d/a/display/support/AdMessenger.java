/*
 * Base for ad helpers; notifyHandler posts a display, as message 100006, to that display's own
 * handler.
 */
package com.d.a.display.support;

import android.os.Message;

import com.d.a.display.AdDisplay;

public abstract class AdMessenger
{

  public static void notifyHandler (AdDisplay display)
  {
    if (display != null)
    {
      Message msg = new Message();
      msg.what = 100006;
      msg.obj = display;
      display.handler.sendMessage(msg);
    }
  }
}
