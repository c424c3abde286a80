/*
 * Shows a push's action alert each time the activity resumes with push data, runs the chosen
 * action, and closes. It registers the shared push action observer on creation and removes its
 * push tag extra on destroy.
 */
package com.tormerio.apps.framework.sub;

import android.os.Bundle;

import com.tormerio.j.ActionAlert;
import com.tormerio.j.ActionListener;
import com.tormerio.j.BaseActionActivity;
import com.tormerio.j.EventCenter;
import com.tormerio.m.DebugLog;

public class HSPushActionActivitySub extends BaseActionActivity implements ActionListener
{
    protected ActionAlert alert;
    
    @Override
    protected void onAlertClosed()
    {
        // The activity is finished before the base handles the close.
        finish();
        super.onAlertClosed();
    }

    @Override
    public void onActionSelected(int index)
    {
        // The action runs before finish, while the activity is still alive.
        performAction(index);
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EventCenter.getInstance().addObserver(PushActionObserver.getInstance());
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The key is the package name followed by "iHSPushTag", for example "pkgiHSPushTag".
        final String iHSPushTag = this.getPackageName() + "iHSPushTag";
        getIntent().removeExtra(iHSPushTag);
    }

    @Override
    protected void onResume()
    {   
        super.onResume();
        DebugLog.debug("ihssession", "HSPushActionActivitySub onresume entranced ");
        if(hasPushAlert())
        {
            DebugLog.debug("ihssession", "prepare to show alert");
            // A new alert is built on every resume while hasPushAlert holds; this activity is the
            // listener, so a choice arrives in onActionSelected.
            alert = new ActionAlert();
            alert.show(this, pushData, this);
        }
        
    }
    
    
}
