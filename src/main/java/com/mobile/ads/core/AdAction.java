/*
 * Base for an ad's view action: subclasses build the view, and performClick passes a freshly
 * created view to the registered click listener, doing nothing if none is set.
 */
package com.mobile.ads.core;

import android.view.View;

import com.torroza.ads.AdInfo;

public abstract class AdAction {
    private View.OnClickListener clickListener;
    private AdInfo adInfo;

    public abstract View createView();

    public void performClick() {
        if (clickListener != null) {
            clickListener.onClick(createView());
        }
    }

    public void setClickListener(View.OnClickListener listener, AdInfo i) {
        clickListener = listener;
        adInfo = i;
    }

    public void release() {

    }
}
