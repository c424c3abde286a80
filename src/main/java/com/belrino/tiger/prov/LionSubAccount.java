/*
 * Holds one sub-account of a connected main account, together with the SIP credentials derived
 * from it. The constructor maps the library's account type to a SubAccountType string and formats
 * the SIP ids with the configured app id. No setters exist, so the values stay fixed once it is
 * built.
 */
package com.belrino.tiger.prov;

import com.tormerio.account.api.AccountBase;
import com.tormerio.account.api.SubAccountBase;
import com.belrino.tiger.api.HSLionAccount.ILionSubAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.utils.Utils;

/**
 * 
 * 客户端底层taccount子账号数据模型
 *
 */
public class LionSubAccount implements ILionSubAccount {
    private String subId;
    private String type;
    private String accountName;
    private String sipId;
    private String sipPwd;
    private String sipName;
    private boolean isVerified;
    private String oldSipId;


    /**
     * Leaves every field null and isVerified false; the constructor is protected, so it is
     * available only to subclasses and this package.
     */
    protected LionSubAccount() {

    }
    
    public LionSubAccount(AccountBase connectResult, SubAccountBase subAccount) {
        subId = subAccount.getSid();

        // PHONE maps to the TEL string and GOOGLE to the GOOGLE string; any other type becomes "",
        // which matches no SubAccountType in LionAccount's type lookups.
        switch (subAccount.getAccountType()) {
        case PHONE:
            type = SubAccountType.TEL.getString();

            break;
        case GOOGLE:
            type = SubAccountType.GOOGLE.getString();

            break;
        default:
            type = "";

            break;
        }

        // The sid serves as both subId and accountName, so lookups by name compare against the
        // sid.
        accountName = subAccount.getSid();
        // The SIP private id comes from the main id, so all sub-accounts of one connect result
        // share it; the SIP password is the session id, and only sipName is formatted from this
        // sub-account's sid.
        sipId = Utils.getFormattedPrivateId(EngineTigerImpl.getInstance().getConfig().getAppId().get(), connectResult.getMid());
        sipPwd = connectResult.getSessionId();
        sipName = Utils.getFormattedPublicId(EngineTigerImpl.getInstance().getConfig().getAppId().get(), subAccount.getSid());
        // Counts as verified when either the client or the server flag is set.
        isVerified = subAccount.isClientVerified() || subAccount.isServerVerified();
        // Uses the private-id format like sipId, but applies it to this sub-account's name instead
        // of the main id.
        oldSipId = Utils.getFormattedPrivateId(EngineTigerImpl.getInstance().getConfig().getAppId().get(), accountName);
    }

    /**
     * Returns account name(email or phone).
     * 
     * @return String
     */
    @Override
    public String getAccountName() {
        return accountName;
    }

    @Override
    public String getOldSipId() {
        return oldSipId;
    }

    @Override
    public String getSipId() {
        return sipId;
    }

    @Override
    public String getSipName() {
        return sipName;
    }

    @Override
    public String getSipPwd() {
        return sipPwd;
    }

    /**
     * Returns the unique ID of the sub account.
     * 
     * @return String
     */
    @Override
    public String getSubId() {
        return subId;
    }

    /**
     * Returns the type of the sub account.
     * 
     * @return String
     */
    public String getType() {
        return type;
    }

    /**
     * Returns whether this sub account has been verified
     * 
     * @return true or false
     */
    public boolean isVerified() {
        return isVerified;
    }

    /**
     * Renders every field on its own line, framed by dashed separator lines.
     */
    @Override
    public String toString() {
        String nextLine = "\n";
        String splitLine = "\n-----------------------------------------------";
        StringBuilder sb = new StringBuilder();

        sb.append(splitLine);
        sb.append(nextLine + " sub id = " + subId);
        sb.append(nextLine + " type = " + type);
        sb.append(nextLine + " account name = " + accountName);
        sb.append(nextLine + " sip id = " + sipId);
        sb.append(nextLine + " sip pwd = " + sipPwd);
        sb.append(nextLine + " sip name = " + sipName);
        sb.append(nextLine + " is verified = " + isVerified);
        sb.append(nextLine + " old sip id = " + oldSipId);
        sb.append(splitLine);

        sb.append(nextLine);

        return "LionSubAccount = " + sb.toString();
    }


}
