/*
 * Receives the result of the billing service binding started by GoogleIap.setup and finishes setup
 * on the owner. It stores the service interface, then checks in-app and subscription support at
 * API version 3. Only when in-app billing is supported does it set setupDone and start a restore.
 * Disconnection clears the owner's service reference.
 */
package com.tormerio.iap.googleplay;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.tormerio.iap.util.L;
import com.vending.billing.service.BillingServiceStub;

class GoogleIap$1 implements ServiceConnection
{
    final GoogleIap owner;

    GoogleIap$1(GoogleIap googleiapservice)
    {
        owner = googleiapservice;
    }

    public void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // A connection that arrives after dispose() is ignored, so a disposed helper never gets a
        // service.
        if(owner.disposed)
        	return;
        L.l("Billing service connected.");
        owner.billingService = BillingServiceStub.asInterface(ibinder);
        String s = owner.context.getPackageName();
        L.l((new StringBuilder("packageName:")).append(s).toString());
        try
        {
            L.l("Checking for in-app billing 3 support.");
            int i = owner.billingService.isBillingSupported(3, s, "inapp");
            if(i != 0)
            {
                L.l((new StringBuilder("Billing unavailable for this package and user. response:")).append(i).toString());
                // setupDone stays false here, so ensureAvailable rejects later purchase and
                // restore calls with code 3.
                owner.subscriptionsSupported = false;
            } else
            {
                L.l((new StringBuilder("In-app billing version 3 supported for ")).append(s).toString());
                int j = owner.billingService.isBillingSupported(3, s, "subs");
                if(j == 0)
                {
                    L.l("Subscriptions AVAILABLE.");
                    owner.subscriptionsSupported = true;
                } else
                {
                    L.l((new StringBuilder("Subscriptions NOT AVAILABLE. Response: ")).append(j).toString());
                }
                // This must come before restore(): restore() goes through ensureAvailable and
                // would otherwise report unavailable instead of starting its thread.
                owner.setupDone = true;
                L.l("Start restore ");
                owner.restore();
            }
        }
        catch(RemoteException remoteexception)
        {
            remoteexception.printStackTrace();
        }
    }

    public void onServiceDisconnected(ComponentName componentname)
    {
        L.l("Billing service disconnected.");
        // setupDone is left untouched; calls that use the service need a new connection.
        owner.billingService = null;
    }
}
