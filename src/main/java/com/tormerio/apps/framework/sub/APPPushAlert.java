/*
 * Push alert type for this package; its base gets an empty name.
 */
package com.tormerio.apps.framework.sub;

import com.tormerio.c.BasePushAlert;

public class APPPushAlert extends BasePushAlert
{
    public APPPushAlert()
    {
        super("");
    }
}
