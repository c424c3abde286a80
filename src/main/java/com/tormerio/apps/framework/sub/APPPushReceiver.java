/*
 * Push receiver for this package. APlusService starts it by class name when it forwards a token.
 */
package com.tormerio.apps.framework.sub;

import com.tormerio.h.a.BasePushReceiver;

public class APPPushReceiver extends BasePushReceiver
{

    public APPPushReceiver()
    {
        super("");
    }
    
    public APPPushReceiver(String name)
    {
        super(name);
    }
}
