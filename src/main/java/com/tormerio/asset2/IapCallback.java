/*
 * Callbacks for the purchase flow: the store purchase outcome, the server verification outcome,
 * restore completion and general errors.
 */
package com.tormerio.asset2;

import org.json.JSONObject;

public interface IapCallback {



	/**
	 * 第三方充值成功，并且验证发票成功接口
	 *
	 * @param extraInfo
	 *            扩展信息
	 */
	public void onVerifySucceeded(String sku, JSONObject extraInfo);



	/**
	 * 第三方充值成功，发票验证失败接口
	 */
	public void onVerifyError(String sku, int errorType);



	/**
	 * 第三方充值成功接口
	 */
	public void onPurchaseSucceeded(String sku);



	/**
	 * 第三方充值失败接口
	 */
	public void onPurchaseError(String sku, int errorType);



	public void onError(int errorType);



	public void onRestoreFinished();
}
