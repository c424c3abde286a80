/*
 * Background thread that runs a 60-second countdown for the no-code hint. After a 2-second pause
 * it posts one UpdateCountRunnable per second to the UI handler. When the counter runs out it
 * posts ShowResendLinkRunnable. stopCountDown ends the loop early without showing the link.
 */
package com.belrino.moplusapp.prov;

import android.os.Handler;
import android.widget.TextView;

class CountDownThread extends Thread{
	private boolean needStop;
    int counter;
    TextView textView;
    private Handler handler;
  final DownVerificationActivity activity;
  
    public CountDownThread(DownVerificationActivity activity,Handler handler, TextView textView) {
        super();
      this.activity = activity;
        this.handler = handler;
        this.textView = textView;
        counter = 60;
        needStop = false;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
       
        while (!needStop && counter > 0) {
            handler.post(new UpdateCountRunnable(this));
            counter--;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A stopped countdown leaves counter above zero, so the resend link appears only when the
        // full count runs out.
        if (counter <= 0) {
            handler.post(new ShowResendLinkRunnable(this));
        }
    }

    public void stopCountDown() {
        needStop = true;
    }
}
