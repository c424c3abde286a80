/*
 * Keeps one shared manager that asks the asset server for a user's items and groups and caches the
 * answers in the local asset database. createInstance must run before getInstance returns anything
 * but null. start must set appId, mid and sessionId before a refresh, because both refresh methods
 * copy those fields into the POST body. A refresh sends a signed POST task, tracked in requests
 * until its callback fires; on a 200 reply data.assets goes to updateAssets, which saves
 * AssetItems, and the listener then receives the item or group read back from the database.
 * Replies that arrive after mid has changed are dropped.
 */
package com.tormerio.asset.internal;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.tormerio.asset.AssetDatabase;
import com.tormerio.asset.AssetItem;
import com.tormerio.asset.ItemGroup;
import com.tormerio.asset2.AssetCallback;
import com.tormerio.util.SharpLog;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.commons.connection.request.RequestTask;
import com.tormerio.commons.connection.request.SignedRequest;
import com.tormerio.commons.connection.request.TaskListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetDataManager {

	/**
	 * Set once by createInstance and not reset anywhere in this class.
	 */
	private static AssetDataManager instance;
	/**
	 * Every refresh outcome is reported here without a null check, so it must be set before any
	 * refresh runs.
	 */
	public AssetCallback			listener;
	private Integer					appId;						// 应用id
	/**
	 * Current user key, read at call time for database lookups and stamped onto every AssetItem
	 * that updateAssets builds.
	 */
	String							mid;						// 用户id
	private String					sessionId;					// 会话id

	/**
	 * Tasks started but not yet finished; every add and remove is synchronized on the list because
	 * callbacks remove tasks while callers add them.
	 */
	private final ArrayList<RequestTask> requests = new ArrayList<>();

	protected Context				context;
	private final AssetDatabase		dataStore;



	private AssetDataManager(Context context) {
		SharpLog.logLocation("init");
		this.context = context;
		this.dataStore = AssetDatabase.getInstance(context);
	}



	/**
	 * Returns null until createInstance has run.
	 */
	public synchronized static AssetDataManager getInstance() {
		return instance == null ? null : instance;
	}



	/**
	 * Builds the manager on the first call only; later calls ignore their context and return the
	 * existing one.
	 */
	public synchronized static AssetDataManager createInstance(Context context) {
		if (instance == null) {
			instance = new AssetDataManager(context);
		}
		return instance;
	}



	/**
	 * Reads the group for the current mid from the local database, with no network call.
	 */
	public ItemGroup getGroup(String group) {
		return dataStore.queryGroup(group, mid);
	}



	/**
	 * Only records the identifiers; nothing is sent until a refresh is requested.
	 */
	public void start(Integer appId, String mid, String sessionId) {
		SharpLog.logLocation("start appID:" + appId + " mid:" + mid + " sessionID:" + sessionId);
		this.appId = appId;
		this.mid = mid;
		this.sessionId = sessionId;
	}



	/**
	 * 按需刷新 Asset Item
	 */
	public void refreshAssetItem(final String group, final String item) {
		SharpLog.logLocation("refreshAssetItem group:" + group + " item: " + item);
		// For group "basic" and item "credits" the body becomes {app_id, sesn_id, mid,
		// assets:{basic:["credits"]}}.
		JSONObject assetsQuery = new JSONObject();
		JSONArray basic = new JSONArray();
		final JSONObject postData = new JSONObject();
		try {
			basic.put(item);
			assetsQuery.put(group, basic);

			postData.put("app_id", appId);
			postData.put("sesn_id", sessionId);
			postData.put("mid", mid);
			postData.put("assets", assetsQuery);
		} catch (JSONException e2) {
			// A failure while building the body reports code 400 with no item, and nothing is
			// sent.
			listener.onItemRefreshFailed(null, 400);
			return;
		}

		// Both refresh methods post to the configured AssetUrl plus this query path.
		final String urlString = ConfigReader.getString("libAsset", "AssetUrl") + "/asset/v1/query";
		SharpLog.logLocation("refreshAssetItem URL:" + urlString + " postData:" + postData.toString());
		// Captures mid at send time so onComplete can tell whether the user changed while the
		// request was in flight.
		final String mid = this.mid;

		SignedRequest token = new SignedRequest(urlString, HttpMethod.POST, postData);
		RequestTask task = new RequestTask(token, new TaskListener() {

			@Override
			public void onError(RequestTask task, Exception e) {
				synchronized (requests) {
					requests.remove(task);
				}
				SharpLog.logLocation("refreshAssetItem onConnectionFailed:" + e.getMessage());
				// On a transport error the listener gets the cached, possibly stale, item with
				// code 1000.
				final AssetItem group1 = AssetDataManager.this.getAssetItem(group, item);
				listener.onItemRefreshFailed(group1, 1000);
			}



			@Override
			public void onComplete(RequestTask task) {
				synchronized (requests) {
					requests.remove(task);
				}
				// TextUtils.equals treats two nulls as equal, so a request sent before start still
				// passes if start has not run since.
				if (!TextUtils.equals(mid, AssetDataManager.this.mid)) {
					// 已经登出，不处理回包
					return;
				}

				JSONObject response = task.getResult();
				if (response == null) {
					// A missing result reports 100 with no item.
					AssetDataManager.this.listener.onItemRefreshFailed(null, 100);
				} else {

					SharpLog.logLocation("refreshAssetItem onConnectionSucceeded recData:" + response.toString());
					Integer println = 0;
					// Read before parsing so each failure below can hand back the cached value.
					final AssetItem group2 = AssetDataManager.this.getAssetItem(group, item);
					Integer code = 0;
					try {
						code = response.getJSONObject("meta").getInt("code");
					} catch (JSONException e) {
						listener.onItemRefreshFailed(group2, 100);
						return;
					}
					// Only 200 stores data; any other meta.code is passed on as the error, e.g.
					// 403 reaches onItemRefreshFailed(item, 403).
					if (code == 200) {
						JSONObject assets = null;
						try {
							assets = response.getJSONObject("data").getJSONObject("assets");
						} catch (JSONException e) {
							listener.onItemRefreshFailed(group2, 100);
							return;
						}
						// write to data base
						updateAssets(assets);
						// Re-read after saving so the listener sees the database state rather than
						// the raw reply.
						final AssetItem group3 = AssetDataManager.this.getAssetItem(group, item);
						listener.onItemRefreshed(group3);
					} else if (code == 500) {
						listener.onItemRefreshFailed(group2, code);
					} else {
						listener.onItemRefreshFailed(group2, code);
					}
				}
			}

		});
		// Registered before start so a fast callback finds the task to remove.
		synchronized (requests) {
			requests.add(task);
		}
		task.start();

		SharpLog.logLocation("refreshAssetItem urlConnection start");

	}



	/**
	 * Hands the whole batch to the database in one call.
	 */
	public void saveAssets(ArrayList<AssetItem> assets) {
		dataStore.saveItems(assets);
	}



	/**
	 * Expects {group:[{name, amount, expire, unlimited, utime, par}, ...]}; null does nothing.
	 */
	public void updateAssets(JSONObject assets) {
		if (assets != null) {
			ArrayList<AssetItem> assetItems = new ArrayList();
			// Each key is a group name; a key whose value is not an array leaves pieces empty, so
			// that group adds nothing.
			for (Iterator<String> it = assets.keys(); it.hasNext();) {
				String group = it.next().toString();
				SharpLog.logLocation("group:" + group);
				JSONArray pieces = new JSONArray();
				try {
					pieces = assets.getJSONArray(group);
				} catch (JSONException e) {
				}
				SharpLog.logLocation("updateDB asset:" + pieces.toString());
				// The opt getters fill missing fields with defaults (empty string, 0, false, NaN
				// for par), so only a non-object element is skipped, through the JSONException.
				for (int i = 0; i < pieces.length(); i++) {
					ContentValues values = new ContentValues();
					JSONObject asset = null;
					try {
						asset = pieces.getJSONObject(i);
						SharpLog.logLocation("asset.optDouble(ASSETSERVER_PAR):" + asset.optDouble("par"));
						// Items take the current mid, not the one the request was sent with.
						AssetItem as = new AssetItem(group, mid,
								asset.optString("name"),
								asset.optString("amount"), asset.optLong("expire"),
								asset.optBoolean("unlimited"),
								asset.optLong("utime"), asset.optDouble("par"));
						assetItems.add(as);
						SharpLog.logLocation("assetItem:" + as.toString());
					} catch (JSONException e) {
						SharpLog.logLocation("JSONException:" + e.getMessage());
					}

				}
			}

			// Runs even when every group was empty, passing an empty list.
			saveAssets(assetItems);
		}
	}



	/**
	 * Only act "asset-credits", in any case, triggers a refresh of basic/credits; the return value
	 * says whether the action was handled.
	 */
	public boolean handleAction(Bundle params) {
		final String act = params.getString("act");
		if (!TextUtils.isEmpty(act) && act.equalsIgnoreCase("asset-credits")) {
			String group = "basic";
			String item = "credits";
			refreshAssetItem(group, item);
			return true;
		}
		return false;
	}



	/**
	 * Reads the cached item for the current mid, with no network call.
	 */
	public AssetItem getAssetItem(String groupId, String itemId) {
		return dataStore.queryItem(groupId, mid, itemId);
	}



	/**
	 * 按需刷新 Asset Group
	 */
	public void refreshAssetGroup(final String group) {
		SharpLog.logLocation("refreshAssetGroup");
		JSONObject assetsQuery = new JSONObject();
		// Unlike refreshAssetItem no item names are listed, e.g. {assets:{basic:[]}} for group
		// basic.
		JSONArray basic = new JSONArray();
		final JSONObject postData = new JSONObject();
		try {
			assetsQuery.put(group, basic);

			postData.put("app_id", appId);
			postData.put("sesn_id", sessionId);
			postData.put("mid", mid);
			postData.put("assets", assetsQuery);
		} catch (JSONException e2) {
			listener.onGroupRefreshFailed(null, 400);
			return;
		}

		final String urlString = ConfigReader.getString("libAsset", "AssetUrl") + "/asset/v1/query";
		SharpLog.logLocation("refreshAssetGroup URL:" + urlString + " postData:" + postData.toString());
		SignedRequest token = new SignedRequest(urlString, HttpMethod.POST, postData);
		final String mid = this.mid;
		RequestTask task = new RequestTask(token, new TaskListener() {

			@Override
			public void onError(RequestTask task, Exception e) {
				synchronized (requests) {
					requests.remove(task);
				}
				SharpLog.logLocation("refreshAssetItem onConnectionFailed:" + e.getMessage());
				// A transport failure reports the cached group with code 1000.
				final ItemGroup item = AssetDataManager.this.getGroup(group);
				listener.onGroupRefreshFailed(item, 1000);
			}



			@Override
			public void onComplete(RequestTask task) {
				synchronized (requests) {
					requests.remove(task);
				}
				JSONObject response = task.getResult();
				if (TextUtils.equals(mid, AssetDataManager.this.mid)) {
					// do nothing
				} else {
					// 已经登出，不处理回包
					return;
				}

				// A null result reports 100 with no group.
				if (response == null) {
					listener.onGroupRefreshFailed(null, 100);
					return;
				}
				SharpLog.logLocation("refreshAssetGroup onConnectionSucceeded recData:" + response.toString());
				Integer println = 0;
				// Cached group read before parsing, returned with each failure below.
				final ItemGroup item = AssetDataManager.this.getGroup(group);
				Integer code = 0;
				try {
					code = response.getJSONObject("meta").getInt("code");
				} catch (JSONException e) {
					listener.onGroupRefreshFailed(item, 100);
					return;
				}
				// As in refreshAssetItem, only 200 saves; other meta codes reach the listener
				// unchanged.
				if (code == 200) {
					JSONObject assets = null;
					try {
						assets = response.getJSONObject("data").getJSONObject("assets");
					} catch (JSONException e) {
						listener.onGroupRefreshFailed(item, 100);
						return;
					}
					// write to data base
					updateAssets(assets);
					final ItemGroup item1 = AssetDataManager.this.getGroup(group);
					listener.onGroupRefreshed(item1);
				} else if (code == 500) {
					listener.onGroupRefreshFailed(item, code);
				} else {
					listener.onGroupRefreshFailed(item, code);
				}
			}

		});
		// Registered before start so a fast callback finds the task to remove.
		synchronized (requests) {
			requests.add(task);
		}
		task.start();


		SharpLog.logLocation("refreshAssetGroup urlConnection start");
	}

}
