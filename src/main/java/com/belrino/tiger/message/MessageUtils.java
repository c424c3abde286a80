/*
 * Static helpers for message text. One appends a configured signature to outgoing text, and the
 * other fills placeholders in a web URL template with a value and the display name of the remote
 * party.
 */
package com.belrino.tiger.message;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.tormerio.contacts.api.IContactBase;
import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.contacts.ContactMgr;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.prov.ProvMgr;
import com.belrino.tiger.utils.Utils;

public class MessageUtils {
    
    /**
     * If the account has a display name, the signature comes from the with-name template, with
     * each $name replaced by that display name. Otherwise the plain template is used.
     */
    public static String addSipToNumberMessageSignature(String originText) {
        HSLionAccount account = ProvMgr.getInstance().getLionAccount();
        String msgSignature;
        if (account != null && !TextUtils.isEmpty(account.getDisplayName())) {
            msgSignature = EngineTigerImpl.getInstance().getConfig()
                    .getString(HSConfigContainer.HSConfigKey.SIP_TO_NUMBER_MESSAGE_SIGNATURE_CONTENT_WITH_NAME);
            if (!TextUtils.isEmpty(msgSignature)) {
                msgSignature = msgSignature.replace("$name", account.getDisplayName());
            }
        } else {
            msgSignature = EngineTigerImpl.getInstance().getConfig()
                    .getString(HSConfigContainer.HSConfigKey.SIP_TO_NUMBER_MESSAGE_SIGNATURE_CONTENT);
        }

        SpannableString spannableMsgSignature = new SpannableString(msgSignature);
        URLSpan urlSpan = new URLSpan("http://messenger.example");
        spannableMsgSignature.setSpan(urlSpan, 0, msgSignature.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String messageInfo = null;
        // A non-empty signature is appended with no separator. For example, the text Hi and the
        // signature Sig give HiSig, and an empty or null signature returns the text unchanged.
        if (!TextUtils.isEmpty(msgSignature)) {
            StringBuilder sb = new StringBuilder();            
            sb.append(originText).append(msgSignature);
            messageInfo = sb.toString();
        } else {
            messageInfo = originText;
        }
        return messageInfo;
    }    
    
    /**
     * Replaces each %@ in value with replace, then fills in the invitee name. For example, the
     * template Join %@ $InviteeName with replace set to now and a contact named Ann gives Join now
     * Ann. If the name is a valid phone number, the placeholder and its leading space are removed,
     * giving Join now.
     */
    public static String getMessageWebUrlContent(String value, String replace, MessageBase message) {
        String url = value.replace("%@", replace);

        String remoteName;
        remoteName = message.getRemoteName();
        IContactBase contact;
        // A remote name containing @ is looked up as a Google Talk address, and any other name as
        // a phone number. getRemoteName must not return null here.
        if (message.getRemoteName().contains("@")) {
            contact = ContactMgr.getInstance().searchContact(message.getRemoteName(), IContactMgr.SearchType.BY_GTALK);
        } else {
            contact = ContactMgr.getInstance().searchContact(message.getRemoteName(), IContactMgr.SearchType.BY_NUMBER);
        }
        if (contact != null) {
            // A matching contact's display name replaces the raw remote name. Without a match the
            // raw name is used, which is often the number itself.
            remoteName = contact.getDisplayName();
        }

        if (Utils.isValidPhoneNumber(remoteName)) {
            url = url.replace(" $InviteeName", "");
        } else {
            url = url.replace("$InviteeName", remoteName);
        }
        return url;
    }
}
