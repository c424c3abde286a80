/*
 * Builds analytics events through FlurryRecorder for account sign-up, bind and unbind results and
 * for verify-code outcomes. Each static method makes its own recorder, adds parameters and commits
 * at once. The instance methods share one buffered recorder and an authentication type.
 * setVerifyType must come first, because the two add methods record nothing while the type is
 * null. Results then accumulate until commit sends them, resets the type and empties the buffer.
 */
package com.belrino.tiger.prov;

import android.text.TextUtils;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IProvMgr;
import com.belrino.tiger.utils.FlurryRecorder;

public class ProvFlurryRecorder {
	/**
	 * Buffer shared by the instance methods; entries stay here until commit or clear discards
	 * them.
	 */
	private FlurryRecorder flurryRecorder = new FlurryRecorder();
	/**
	 * Chooses which event names the instance methods use; null means they record nothing, and
	 * commit sets it back to null.
	 */
	private IProvMgr.AuthenticationType authType;

	/**
	 * Each call uses a fresh recorder, so nothing is buffered across calls; the value goes under
	 * the "Type" parameter of the given event.
	 */
	public static void recordAccountOperationFlurry(String event, String value) {
		FlurryRecorder flurryRecorder = new FlurryRecorder();
		flurryRecorder.addFlurry(event, "Type", value);
		flurryRecorder.commit();
	}

	/**
	 * Each success adds only "Result"; each failure also adds "FailedReason". Results not listed,
	 * such as the verification errors, fall to default, and commit is still called with nothing
	 * added.
	 */
	public static void recordAccountResultFlurry(IProvMgr.AccountUpdateResult updateResult) {
		FlurryRecorder flurryRecorder = new FlurryRecorder();
		switch (updateResult) {
		case CREATE_SUCCESS:
			flurryRecorder.addFlurry("Account_SignUpResult", "Result", "Succeed");
			break;
		case CREATE_FAILED:
			flurryRecorder.addFlurry("Account_SignUpResult", "Result", "Failed");
			flurryRecorder.addFlurry("Account_SignUpResult", "FailedReason", "Other");
			break;
		case CREATE_ACCOUNT_ALREADY_USED:
			flurryRecorder.addFlurry("Account_SignUpResult", "Result", "Failed");
			flurryRecorder.addFlurry("Account_SignUpResult", "FailedReason", "AccountAlreadyUsed");
			break;
		case CREATE_NETWORK_ERROR:
			flurryRecorder.addFlurry("Account_SignUpResult", "Result", "Failed");
			flurryRecorder.addFlurry("Account_SignUpResult", "FailedReason", "NetworkError");
			break;
		case BIND_SUCCESS:
			flurryRecorder.addFlurry("Account_bindResult", "Result", "Succeed");
			break;
		case BIND_FAILED:
			flurryRecorder.addFlurry("Account_bindResult", "Result", "Failed");
			flurryRecorder.addFlurry("Account_bindResult", "FailedReason", "Other");
			break;
			
		case BIND_GOOGLE_ACCOUNT_HAS_MONEY:
			flurryRecorder.addFlurry("Account_bindResult", "Result", "Failed");
			flurryRecorder.addFlurry("Account_bindResult", "FailedReason", "GoogleAccountHasMoney");
			break;
			
		case BIND_FAIL_TEL_EXISTS_IN_OTHER_ACCOUNT:
			flurryRecorder.addFlurry("Account_bindResult", "Result", "Failed");
			flurryRecorder.addFlurry("Account_bindResult", "FailedReason", "TelExistInOtherAccount");
			break;
		case BIND_NETWORK_ERROR:
			flurryRecorder.addFlurry("Account_bindResult", "Result", "Failed");
			flurryRecorder.addFlurry("Account_bindResult", "FailedReason", "NetworkError");
			break;
		case UNBIND_SUCCESS:
			flurryRecorder.addFlurry("Account_UnbindResult", "Result", "Succeed");
			break;
		case UNBIND_FAIL:
			flurryRecorder.addFlurry("Account_UnbindResult", "Result", "Failed");
			flurryRecorder.addFlurry("Account_UnbindResult", "FailedReason", "Other");
			break;
		case UNBIND_NETWORK_ERROR:
			flurryRecorder.addFlurry("Account_UnbindResult", "Result", "Failed");
			flurryRecorder.addFlurry("Account_UnbindResult", "FailedReason", "NetworkError");
			break;
		default:
			break;
		}

		flurryRecorder.commit();
	}

	/**
	 * Both arguments must be non-null, since switching on a null enum throws NullPointerException.
	 */
	public static void recordGetVerifyCodeResultFailedFlurry(IProvMgr.AuthenticationType authType, IProvMgr.VerifyCodeError error) {
		String event = null;
		String reason = null;

		FlurryRecorder flurryRecorder = new FlurryRecorder();

		// The event name comes from the auth type and the reason from the error; for example,
		// UP_SMS with TOO_OFTEN sends Login_Failed_UpSMSVerify with Reason=TooOften.
		switch (authType) {
		case SMS:
			event = "Login_Failed_DownVerify";
			break;
		case UP_SMS:
			event = "Login_Failed_UpSMSVerify";
			break;
		case UP_MMS:
			event = "Login_Failed_UpMMSVerify";
			break;
		default:
			break;
		}

		switch (error) {
		case TOO_OFTEN:
			reason = "TooOften";
			break;
		case NETWORK_ERROR:
			reason = "NetworkProblem";
			break;
		case FAILED:
			reason = "Other";
			break;
		default:
			break;
		}

                // TextUtils.isEmpty treats null as empty, so an auth type or error that no case
                // handles sends nothing.
                if (!TextUtils.isEmpty(event) && !TextUtils.isEmpty(reason)) {
			flurryRecorder.addFlurry(event, "Reason", reason);
			flurryRecorder.commit();
		}
	}

	/**
	 * Add verify result flurry.
	 * Flurry Key:
	 * Login_Failed_DownVerify / Login_Failed_UpSMSVerify / Login_Failed_UpMMSVerify:
	 * 		From: Login / Bind
	 * 		Reason: Timeout / Other / NetworkProblem / WrongCode / WrongNumber
	 * 
	 * Login_Succeed_DownVerify / Login_Succeed_UpVerify:
	 * 		From: Login / Bind
	 */
	public void addVerifyResultFlurry(IProvMgr.AccountUpdateResult updateResult) {
		Logger.debug("addVerifyResultFlurry(), auth type = " + authType + ", result = " + updateResult);
		if (authType != null) {
			String failFlurryKey = null;
			switch (authType) {
			case SMS:
				failFlurryKey = "Login_Failed_DownVerify";
				break;
			case UP_SMS:
				failFlurryKey = "Login_Failed_UpSMSVerify";
				break;
			case UP_MMS:
				failFlurryKey = "Login_Failed_UpMMSVerify";
				break;
			// An auth type outside these three discards everything buffered so far.
			default:
				clear();
				break;
			}

			// Every auth type other than SMS shares the up-verify success event.
			String succeedFlurryKey = authType == IProvMgr.AuthenticationType.SMS ? "Login_Succeed_DownVerify" : "Login_Succeed_UpVerify";
			switch (updateResult) {
			case CREATE_SUCCESS:
				flurryRecorder.addFlurry(succeedFlurryKey, "From", "Login");
				break;
			case CREATE_FAILED:
				// if user has login success, don't add fail flurry
				if (!flurryRecorder.isFlurryExist(succeedFlurryKey, "From")) {
					flurryRecorder.addFlurry(failFlurryKey, "From", "Login");
					flurryRecorder.addFlurry(failFlurryKey, "Reason", "Other");
				}
				
				break;
			case CREATE_NETWORK_ERROR:
				// if user has login success, don't add fail flurry
				if (!flurryRecorder.isFlurryExist(succeedFlurryKey, "From")) {
					flurryRecorder.addFlurry(failFlurryKey, "From", "Login");
					flurryRecorder.addFlurry(failFlurryKey, "Reason", "NetworkProblem");
				}
				
				break;
			// Hard verification failures win over an earlier success: the buffered success event
			// is removed before the failure is added. A login that first reported success and then
			// WrongCode therefore sends only Login_Failed_* with Reason=WrongCode.
			case CREATE_VERIFICATION_ERROR:
				flurryRecorder.remove(succeedFlurryKey);
				flurryRecorder.addFlurry(failFlurryKey, "From", "Login");
				flurryRecorder.addFlurry(failFlurryKey, "Reason", "WrongCode");
				break;
			case CREATE_VERIFICATION_TIMEOUT:
				flurryRecorder.remove(succeedFlurryKey);
				flurryRecorder.addFlurry(failFlurryKey, "From", "Login");
				flurryRecorder.addFlurry(failFlurryKey, "Reason", "Timeout");
				break;
			// A code that never arrives is reported with the same Timeout reason as an expired
			// one.
			case CREATE_VERIFY_CODE_NOT_RECEIVED:
				flurryRecorder.remove(succeedFlurryKey);
				flurryRecorder.addFlurry(failFlurryKey, "From", "Login");
				flurryRecorder.addFlurry(failFlurryKey, "Reason", "Timeout");
				break;
			case CREATE_WRONG_NUMBER:
				flurryRecorder.remove(succeedFlurryKey);
				flurryRecorder.addFlurry(failFlurryKey, "From", "Login");
				flurryRecorder.addFlurry(failFlurryKey, "Reason", "WrongNumber");
				break;
			// This entry is what the isFlurryExist checks in the soft-failure cases look for.
			case BIND_SUCCESS:
				flurryRecorder.addFlurry(succeedFlurryKey, "From", "Bind");
				break;
			case BIND_FAILED:
				// if user has bound success, don't add fail flurry
				if (!flurryRecorder.isFlurryExist(succeedFlurryKey, "From")) {
					flurryRecorder.addFlurry(failFlurryKey, "From", "Bind");
					flurryRecorder.addFlurry(failFlurryKey, "Reason", "Other");
				}
				
				break;
			case BIND_FAIL_TEL_EXISTS_IN_OTHER_ACCOUNT:
			// This case shares the success entry with the case above.
			case BIND_GOOGLE_ACCOUNT_HAS_MONEY:
				// still add succeed flurry
				flurryRecorder.addFlurry(succeedFlurryKey, "From", "Bind");
				
				break;
			case BIND_NETWORK_ERROR:
				// if user has bound success, don't add fail flurry
				if (!flurryRecorder.isFlurryExist(succeedFlurryKey, "From")) {
					flurryRecorder.addFlurry(failFlurryKey, "From", "Bind");
					flurryRecorder.addFlurry(failFlurryKey, "Reason", "NetworkProblem");
				}
				
				break;
			case BIND_VERIFICATION_ERROR:
				flurryRecorder.remove(succeedFlurryKey);
				flurryRecorder.addFlurry(failFlurryKey, "From", "Bind");
				flurryRecorder.addFlurry(failFlurryKey, "Reason", "WrongCode");
				break;
			case BIND_VERIFICATION_TIMEOUT:
				flurryRecorder.remove(succeedFlurryKey);
				flurryRecorder.addFlurry(failFlurryKey, "From", "Bind");
				flurryRecorder.addFlurry(failFlurryKey, "Reason", "Timeout");
				break;
			case BIND_VERIFY_CODE_NOT_RECEIVED:
				flurryRecorder.remove(succeedFlurryKey);
				flurryRecorder.addFlurry(failFlurryKey, "From", "Bind");
				flurryRecorder.addFlurry(failFlurryKey, "Reason", "Timeout");
				break;
			case BIND_WRONG_NUMBER:
				flurryRecorder.remove(succeedFlurryKey);
				flurryRecorder.addFlurry(failFlurryKey, "From", "Bind");
				flurryRecorder.addFlurry(failFlurryKey, "Reason", "WrongNumber");
				
				break;
			// Any other result, including the unbind results, discards the whole buffer.
			default:
				clear();
				break;
			}
			
		}
	}
	
	/**
	 * @param createOrBind
	 * true: create account, add succeed flurry 
	 * false: bind account, add succeed flurry
	 */
	public void addVerifySuccessFlurry(boolean createOrBind) {
		Logger.debug("addVerifySuccessFlurry(), auth type = " + authType + ", is create or bind = " + createOrBind);
		
		if (authType != null) {
			// The key choice matches addVerifyResultFlurry, so its isFlurryExist and remove calls
			// see the entry added here.
			String succeedFlurryKey = null;
			
			succeedFlurryKey = authType == IProvMgr.AuthenticationType.SMS ?
					"Login_Succeed_DownVerify" : "Login_Succeed_UpVerify";

			// true gives From=Login and false gives From=Bind, the same values the result cases
			// use.
			flurryRecorder.addFlurry(succeedFlurryKey, "From", createOrBind ? "Login" : "Bind");
		}
	}

	/**
	 * Drops buffered entries without sending them; the auth type is kept.
	 */
	public void clear() {
		flurryRecorder.clear();
	}

	public void commit() {
		// Avoids committing an empty batch.
		if (!flurryRecorder.isEmpty()) {
			flurryRecorder.commit();
		}
		
		// The type is reset, so the next flow must call setVerifyType again before the add methods
		// record anything.
		authType = null;
		
		// Empties the buffer after sending, so a later commit does not resend the same entries.
		clear();
	}

	/**
	 * Call this before addVerifyResultFlurry or addVerifySuccessFlurry; a null type turns both
	 * off.
	 */
	public void setVerifyType(IProvMgr.AuthenticationType type) {
		authType = type;
	}

}
