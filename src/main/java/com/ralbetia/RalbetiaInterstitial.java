/*
 * Keeps one shared interstitial ad in static fields. fetch requests media.json with the placement,
 * platform, format, optional action, SDK version, common and user parameters. A reply of
 * "available" stores the ad URL and an expiry ten minutes ahead. isAvailable checks both, show
 * launches the stored URL, and reset clears the cache, so fetch must succeed before show can
 * display anything.
 */
package com.ralbetia;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

final class RalbetiaInterstitial {

	static Boolean available;
	static String currentUrl;
	static Date expiryDate;
	static private String pendingPlacement;

	public static Boolean isAvailable() {
		if (expiryDate != null) {
			// expiryDate is only set together with available = true, and reset clears both, so
			// available is non-null whenever it is unboxed here.
			if (new Date().before(expiryDate) && available) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	public static void show(Activity activity) {
		String logStr = "showInterstitialAd: " + currentUrl;
		// currentUrl is null before any successful fetch or after reset, so show then ends through
		// finishWithStatus, which also resets state and notifies Ralbetia's shared listener.
		if (pendingPlacement != null && currentUrl != null) {
			RalbetiaActivity.launch(activity, pendingPlacement, true, currentUrl);
		}
		else {
			Ralbetia.finishWithStatus(Ralbetia.Status.NotAvailable);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void fetch(String placement, String action, Map userOptions, final RalbetiaInterstitial.Listener listener) {
		RalbetiaDeviceInfo.getInstance();
		// Stored before the request is sent, so show uses the latest fetch's placement even if
		// that fetch fails or is still running.
		RalbetiaInterstitial.pendingPlacement = placement;
		List nvps = new ArrayList();
		nvps.add(new BasicNameValuePair("src", placement));
		nvps.add(new BasicNameValuePair("device_platform", RalbetiaDeviceInfo.getDevicePlatform()));
		nvps.add(new BasicNameValuePair("format", "interstitial"));
		if (action != null) {
			nvps.add(new BasicNameValuePair("action", action));
		}
		nvps.add(new BasicNameValuePair("sdk_version", "3.0"));
		AppInstance.addCommonParams(nvps);
		if (userOptions != null) {
			String logStr = "Additiona user options: " + userOptions;
			Iterator itr = userOptions.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry) itr.next();
				// Keys and values are cast to String, so a non-String entry throws
				// ClassCastException before any request is sent.
				nvps.add(new BasicNameValuePair((String) entry.getKey(), (String) entry.getValue()));
			}
		}
		List nvps2 = new ArrayList();
		nvps2.add(new BasicNameValuePair("sdk_version", "3.0"));
		final String tag = "checkInterstitial: " + placement;
		String url = "https://hs.ralbetia.net/adpick";
		new ApiRequest(tag).send(ApiRequest.buildUrl(url + "/media.json", nvps), nvps2, new ApiRequest.Listener() {

			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					Date d;
					String url;
					// A reply without status throws JSONException, and any status other than
					// "available" counts as NotAvailable.
					String status_str = jsonObject.getString("status");
					Ralbetia.Status status2 = null;
					if (status_str.equals("available")) {
						status2 = Ralbetia.Status.OK;
						RalbetiaInterstitial.currentUrl = jsonObject.getString("url");
					   	url = "Interstitial URL: " + RalbetiaInterstitial.currentUrl;
						d = new Date();
						// cached ad expires after 10 minutes
						d = new Date(d.getTime() + 600000);
						RalbetiaInterstitial.expiryDate = d;
						RalbetiaInterstitial.available = true;
					}
					else {
						status2 = Ralbetia.Status.NotAvailable;
						RalbetiaInterstitial.available = false;
					}
					if (listener != null) {
						listener.onFinished(status2);
					}
				}
				catch (JSONException e) {
					// Only available is cleared, so isAvailable returns false whatever expiryDate
					// holds.
					available = false;
					if (listener != null) {
						listener.onFinished(Ralbetia.Status.NotAvailable);
					}
				}
			}

			@Override
			public void onError(int code) {
				String logStr = "Unable to process " + tag;
				// The listener runs before available is cleared, so a callback that reads
				// isAvailable still sees the earlier cached state.
				if (listener != null) {
					listener.onFinished(Ralbetia.Status.NotAvailable);
				}
				available = false;
			}
		});
	}

	/**
	 * Called from Ralbetia.finishWithStatus, so after an ad finishes a new fetch is needed before
	 * isAvailable returns true.
	 */
	public static void reset() {
		expiryDate = null;
		available = false;
		currentUrl = null;
	}

	/**
	 * fetch reports only OK or NotAvailable through this callback.
	 */
	public interface Listener {
	    public void onFinished(Ralbetia.Status status);
	}
}
