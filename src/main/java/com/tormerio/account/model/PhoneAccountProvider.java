/*
 * Provider contract for phone-number accounts that are verified by a code sent over a chosen SMS
 * or MMS channel, exposing the code, the target address and the channel choice.
 */
package com.tormerio.account.model;

public interface PhoneAccountProvider extends AccountProvider {

	public void setVerifyChannel(VerifyChannel verifyChannel);

	public void setBundleId(String bundleId);

	public void setClientVerified(boolean waitingForClientVerify);

	public void setAccountName(String account);

	public void setNeedVerify(boolean needVerify);

	public VerifyChannel getVerifyChannel();

	public String getVerifyCode();

	public boolean hasAuthUrl(VerifyChannel channel);

	public void verify(String verifyCode);

	public String getTargetAddr();

}
