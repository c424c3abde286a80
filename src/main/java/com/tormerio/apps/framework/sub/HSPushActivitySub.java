/*
 * Registers the shared push action observer on creation and finishes as soon as it resumes, so it
 * never stays on screen.
 */
package com.tormerio.apps.framework.sub;

import android.os.Bundle;

import com.tormerio.j.BaseActivity;
import com.tormerio.j.EventCenter;

public class HSPushActivitySub extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		EventCenter.getInstance().addObserver(PushActionObserver.getInstance());
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		finish();
	}
	
}
