/*
 * Google provider whose account JSON is rebuilt from the stored access token every time
 * setAccessToken is called.
 */
package com.tormerio.auth.google;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tormerio.account.model.AccountType;
import com.tormerio.account.model.GoogleAccountProvider;
import com.tormerio.account.provider.BaseAccountProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleProviderImpl extends BaseAccountProvider implements GoogleAccountProvider {
	protected String accessToken;

	public GoogleProviderImpl(Context context) {
		super(context);
	}

	/**
	 * Returns null if any put fails, which leaves accountJson null after setAccessToken.
	 */
	@SuppressLint("DefaultLocale")
	private JSONObject buildJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("acnt_typ", "google");
			// Google accounts are always marked as client-verified.
			json.put("client_verified", 1);
			json.put("sid", accessToken);
			if (userName != null) {
				// When the userName field is set, it is sent under the lst_md_tm key.
				json.put("lst_md_tm", userName);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}

	@Override
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		this.accountJson = buildJson();
	}

    @Override
    public AccountType getType() {
        return AccountType.GOOGLE;
    }
}
