package com.tormerio.asset2;

import com.tormerio.asset.AssetItem;
import com.tormerio.asset.ItemGroup;

/**
 * Receives results of AssetManager refreshes; the item or group passed with a failure may be null.
 */
public interface AssetCallback {



	/**
	 * 刷新 Asset group 成功
	 */
	void onGroupRefreshed(ItemGroup item);



	/**
	 * 刷新 Asset group 失败
	 */
	void onGroupRefreshFailed(ItemGroup item, int error);



	/**
	 * 刷新 Asset item 成功
	 */
	void onItemRefreshed(AssetItem item);



	/**
	 * 刷新 Asset item 失败
	 */
	void onItemRefreshFailed(AssetItem group, int error);

}
