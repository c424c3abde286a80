/*
 * Sends email invitations to a proxy server over HTTP, in batches whose size comes from the engine
 * config, with a fallback of 1000. Each batch becomes a JSON object that describes the inviter
 * from the current GTalk account and lists every invitee, with text fields URL-encoded. The JSON
 * is AES-encrypted with the key from getAESKey, Base64-encoded, URL-encoded again and sent as the
 * data query parameter of a GET request to the configured proxy URL. A batch succeeds only when
 * the server answers HTTP 200 and the first line of the body is JSON whose result object holds
 * statusCode 200 and desc OK.
 */
package com.belrino.tiger.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.prov.ProvMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailInviteSender {
	/**
	 * Connect timeout in milliseconds, 20 seconds.
	 */
	private static final int CONNECTING_SERVER_TIMEOUT = 20 * 1000;
	/**
	 * Fallback passed to the config lookup of EMAIL_INVITATION_BATCH_LIMIT.
	 */
	private static final int DEFAULT_INVITE_EMAIL_PER_BATCH_COUNT = 1000;

	public EmailInviteSender(Context context) {
	}

	/**
	 * A null input throws NullPointerException and an empty input stays empty; "user" becomes
	 * "User".
	 */
	private String capitalizeFirstLetter(String str) {
		if (str == null) {
			throw new NullPointerException();
		} else if (str.length() == 0) {
			return "";
		} else {
			return str.substring(0, 1).toUpperCase() + str.substring(1);
		}
    }
	
	/**
	 * URLEncoder turns spaces into +, and this line changes them to %20, so "a b" becomes "a%20b".
	 * A literal plus is already %2B, so only spaces are affected. The method returns null if UTF-8
	 * is unsupported.
	 */
	private String encodeURIPathParams(String str) {
		String retStr = null;
		try {		
			retStr = URLEncoder.encode(str, "UTF-8");
		    retStr = retStr.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return retStr;
	}
	
	/**
	 * Builds, encrypts and sends one batch. It returns false if there is no account, building the
	 * JSON fails, encryption yields nothing, the URL is malformed, or the reply is not an OK
	 * result. The method number comes from the first message only, so the whole batch is sent as
	 * one invite type.
	 */
	private boolean sendOneBatchEmailInvitation(List<IContactMgr.HSInviteMessage> invitationList) {
		Logger.log("sendOneBatchEmailInvitation(), list = " + invitationList);
		
		IGTalkAccount account = ProvMgr.getInstance().getGTalkAccount();
		if (null == account) {
			Logger.log("sendOneBatchEmailInvitation(), account is null");
			return false;
		}
		
		String jsonData = null;
		JSONObject jsonObject = new JSONObject();
		try {
            jsonObject.put("action", "add");
            jsonObject.put("bundleId", EngineTigerImpl.getInstance().getConfig().getString(HSConfigContainer.HSConfigKey.PACAKGE_NAME));
			jsonObject.put("platform", "Android");
			
			String nameStr = null;
			if (! TextUtils.isEmpty(account.getFormattedName())) {
				nameStr = account.getFormattedName();
			} else {
				nameStr = account.getGmail().split("\\@")[0];
			}
			
			String preStr = nameStr.substring(0 ,1);
			nameStr = preStr.toUpperCase() + nameStr.substring(1);
			jsonObject.put("inviterName", encodeURIPathParams(nameStr));
			
			// The ordinal of the first message's invite type is sent as the method number.
			int method = invitationList.get(0).type.ordinal();
			// method 1 is reported as 2 for accounts with GTalk and Google Voice calling
			if ((1 == method) && (IGTalkAccount.UserLevel.GTALK_AND_GVOICE_CALL_MSG == account.getUserLevel())) {
				method = 2;
			}
			jsonObject.put("method", method);
			
			if (! TextUtils.isEmpty(account.getGmail())) {
			    jsonObject.put("inviterEmail", encodeURIPathParams(account.getGmail()));
			}
			
			if (! TextUtils.isEmpty(account.getGvoiceNumber())) {
			    // The phone number is trimmed but not URL-encoded, unlike the name and the email.
			    jsonObject.put("inviterTel", account.getGvoiceNumber().trim());
			}

			JSONArray arr = new JSONArray();
			for (IContactMgr.HSInviteMessage message : invitationList) {
				JSONObject inviteeObj = new JSONObject();
				// Each invitee's email and name are trimmed, the name is capitalised, and both are
				// URL-encoded before going into the JSON.
				inviteeObj.put("email", encodeURIPathParams(message.invitee.trim()));
				inviteeObj.put("name", encodeURIPathParams(capitalizeFirstLetter(message.inviteeName.trim())));
				arr.put(inviteeObj);
			}
			jsonObject.put("invitees", arr);				
			
			jsonData = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		Logger.log("sendOneBatchEmailInvitation(), json string = " + jsonData);
		// A null or empty result skips the request, and the method reaches the final return false.
		String encryptedJsonData = encrypt(jsonData, getAESKey());		
					
		if (! TextUtils.isEmpty(encryptedJsonData)) {
			// The Base64 text is URL-encoded because it can hold +, / and =, and with
			// Base64.DEFAULT also line breaks.
			String urlStr = EngineTigerImpl.getInstance().getConfig().getString(HSConfigContainer.HSConfigKey.URL_INVITE_PROXY_SERVER) + "?data=" + encodeURIPathParams(encryptedJsonData);
			Logger.log("sendOneBatchEmailInvitation(), url = " + urlStr);
			
			URL mUrl;
			try {
				mUrl = new URL(urlStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return false;
			}
			
			HttpURLConnection conn = null;
			try {
			    conn = (HttpURLConnection) mUrl.openConnection();
				conn.setConnectTimeout(CONNECTING_SERVER_TIMEOUT);
				conn.connect();
				Logger.log("sendOneBatchEmailInvitation(), response code = " + conn.getResponseCode() + ", response message = " + conn.getResponseMessage());
				
				// Any status other than 200 falls through to the final return false.
				if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
					InputStream is = conn.getInputStream();
					if (null == is) {
						Logger.log("inviteBelriNoFriendPerBatch(), input stream is null");
						return false;
					}
					
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new InputStreamReader(is));
						// Only the first line of the body is read and parsed.
						String line = reader.readLine();
						if (TextUtils.isEmpty(line)) {
							Logger.log("inviteBelriNoFriendPerBatch(), line is null or empty");
							return false;
						} else {
							Logger.log("inviteBelriNoFriendPerBatch(), line = " + line);
							
							JSONObject result = new JSONObject(line);
							// The expected shape is {"result":{"statusCode":200,"desc":"OK"}}; a
							// missing key throws JSONException, which is caught below and counts
							// as failure.
							JSONObject progressJsonObject = (JSONObject) result.get("result");
							int statusCode = progressJsonObject.getInt("statusCode");
							String desc = progressJsonObject.getString("desc");
							if ((200 == statusCode) && "OK".equals(desc)) {
								return true;
							} else {
								return false;
							}							
						}
					} finally {
						// This runs before the returns inside the try take effect; closing the
						// reader also closes the connection's input stream.
						if (null != reader) {
							reader.close();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if (null != conn) {
				    // This runs on every exit from the try, the early returns included.
				    conn.disconnect();
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Splits the list into full batches plus one partial batch. With 2500 messages and a limit of
	 * 1000, group is 2 and remainder is 500, so the sublists are [0,1000), [1000,2000) and
	 * [2000,2500). Every batch is tried even after one fails, and the result is true only if all
	 * of them succeed. An empty list sends nothing and returns true. The limit is looked up again
	 * at each use and must be above zero.
	 */
	public boolean sendEmailInvitation(List<IContactMgr.HSInviteMessage> messageList) {
		int group = messageList.size() / EngineTigerImpl.getInstance().getConfig().getInt(HSConfigContainer.HSConfigKey.EMAIL_INVITATION_BATCH_LIMIT, DEFAULT_INVITE_EMAIL_PER_BATCH_COUNT);
		int remainder = messageList.size() % EngineTigerImpl.getInstance().getConfig().getInt(HSConfigContainer.HSConfigKey.EMAIL_INVITATION_BATCH_LIMIT, DEFAULT_INVITE_EMAIL_PER_BATCH_COUNT);
		Logger.log("sendEmailInvitationz(), message list size = " + messageList.size() + ", group = " + group + ", remainder = " + remainder);
		
		boolean successFlag = true;
		for (int index = 0; index < group; index++) {
			int start = EngineTigerImpl.getInstance().getConfig().getInt(HSConfigContainer.HSConfigKey.EMAIL_INVITATION_BATCH_LIMIT, DEFAULT_INVITE_EMAIL_PER_BATCH_COUNT) * index;
			int end = EngineTigerImpl.getInstance().getConfig().getInt(HSConfigContainer.HSConfigKey.EMAIL_INVITATION_BATCH_LIMIT, DEFAULT_INVITE_EMAIL_PER_BATCH_COUNT) + start;
			List<IContactMgr.HSInviteMessage> subList = messageList.subList(start, end);			
			if (! sendOneBatchEmailInvitation(subList)) {
				successFlag = false;
			}
		}
		
		if (remainder > 0) {
			List<IContactMgr.HSInviteMessage> subList = messageList.subList(EngineTigerImpl.getInstance().getConfig().getInt(HSConfigContainer.HSConfigKey.EMAIL_INVITATION_BATCH_LIMIT, DEFAULT_INVITE_EMAIL_PER_BATCH_COUNT) * group, messageList.size());			
			if (! sendOneBatchEmailInvitation(subList)) {
				successFlag = false;
			}
		}
		
		return successFlag;
	}
	
	/**
	 * Returns null unless the key is exactly 16 characters. The key bytes come from the default
	 * charset, and a 16-byte key means AES-128. Cipher.getInstance("AES") uses the provider's
	 * default mode and padding. Any crypto exception is logged and yields null; otherwise the
	 * result is the ciphertext in Base64.DEFAULT form.
	 */
	private String encrypt(String str, String key) {
		String result = null;

		if (! TextUtils.isEmpty(key) && (key.length() == 16)) {
			byte[] rawKey = key.getBytes();
			SecretKeySpec skey = new SecretKeySpec(rawKey, "AES");
			Cipher cipher;
		
			try {
				cipher = Cipher.getInstance("AES");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				Logger.log("encrypt(), NoSuchAlgorithmException happens");
				return result;
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
				Logger.log("encrypt(), NoSuchPaddingException happens");
				return result;
			}
		
			try {
				cipher.init(Cipher.ENCRYPT_MODE, skey);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				Logger.log("encrypt(), InvalidKeyException happens");
				return result;
			}
			
			byte[] encrypted;
			try {
				encrypted = cipher.doFinal(str.getBytes());
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				Logger.log("encrypt(), IllegalBlockSizeException happens");
				return result;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				Logger.log("encrypt(), BadPaddingException happens");
				return result;
			}
		
			result = Base64.encodeToString(encrypted, Base64.DEFAULT);
		}
		
		return result;
	}

	// the key is stored with its four-character blocks swapped in pairs
	private String getAESKey() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Iu[KTZp]pri/i}96".subSequence(4, 8)).append("Iu[KTZp]pri/i}96".subSequence(0, 4)).append("Iu[KTZp]pri/i}96".subSequence(12, 16)).append("Iu[KTZp]pri/i}96".subSequence(8, 12));
		return buffer.toString();
	}
}
