/*
 * Contract shared by account providers: each is configured with a handler, a view container and a
 * listener, can be reset or cancelled, and can export its account as JSON.
 */
package com.tormerio.account.model;

import android.os.Handler;
import android.view.ViewGroup;

import org.json.JSONObject;

public interface AccountProvider {

	public void setHandler(Handler handler);

	public void setContainer(ViewGroup container);

	public void setListener(AccountListener listener);

	public void reset();

	public void cancel();

	public AccountType getType();

	public JSONObject toJson();
}
