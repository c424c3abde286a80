/*
 * Contract for contact handling across several sources: lookup and search by SearchType, friend
 * requests with listeners, invitation lists and sending, and image loading into ImageViews.
 * Searches return lists, a single contact or mixed items depending on the method. HSInviteMessage
 * carries one invitation.
 */
package com.belrino.tiger.api;

import android.widget.ImageView;

import com.tormerio.contacts.api.ContactItem;
import com.tormerio.contacts.api.IContactBase;

import java.util.List;

public interface IContactMgr {

    public static enum SearchType {
        BY_NAME,
        BY_NUMBER,
        BY_EMAIL,
        BY_GTALK,
        BY_EMAIL_GTALK,
        BY_NAME_NUMBER
    }

    public static interface IFriendRequestListener {
        public void onFriendRequest(String lionId);
    }

    /**
     * A plain mutable holder with public fields; one instance describes one invitation, and the
     * send methods take a list of them.
     */
    public static class HSInviteMessage {

        public static enum InviteType {
            INVITE, INFORM
        }

        public String     message;
        public InviteType type;
        public String     invitee;
        public String     inviteeName;

        /**
         * String concatenation prints any unset field as "null", so a partly filled message still
         * formats.
         */
        @Override
        public String toString() {
            return " invitee name = " + this.inviteeName + ", invitee = "
                    + this.invitee + ", message = " + this.message
                    + ", type = " + this.type;
        }
    }

    /**
     * pauseLoadImage and resumeLoadImage form a pair around image loading.
     */
    void pauseLoadImage();

    void resumeLoadImage();

    boolean addFriend(String lionId);

    boolean deleteContact(IContactBase contact);

    boolean acknowledgeFriendRequest(String lionId, boolean confirm);

    void addFriendRequestListener(IFriendRequestListener listener);

    void removeFriendRequestListener(IFriendRequestListener listener);

    void startSync();

    void setBulletinVersion(int version);

    IContactBase retrieveContact(String account);

    List<IContactBase> getLionContacts();

    List<IContactBase> getFavoriteContacts();

    List<IContactBase> getGmailContacts();

    List<IContactBase> getPhoneContacts();

    List<IContactBase> getAllContacts();

    List<IContactBase>searchContacts(String input, SearchType type);

    IContactBase searchContact(String input, SearchType type);

    List<Object> searchItem(String input, SearchType type);

    // 根据用户等级对联系人进行分类
    List<ContactItem> getInformList(IGTalkAccount.UserLevel maxUserLevel);

    List<ContactItem> getInvitationList(SearchType filterType);

    /**
     * Returns a boolean, while sendGVoiceInvitation with the same input returns nothing.
     */
    boolean sendEmailInvitation(List<HSInviteMessage> messageList);

    void sendGVoiceInvitation(List<HSInviteMessage> messageList);

    void loadThumbnail(ImageView imageView, IContactBase contact, int loadingDrawResId);

    /**
     * Takes a drawable for the loading state and another for failure, whereas loadThumbnail takes
     * only the loading one.
     */
    void loadPhoto(ImageView imageView, IContactBase contact, int loadingDrawResId, int failedDrawResId);

    // -----------------------------------------------------
    // for gmail friend
    IGmailContact retrieveGmailContact(IContactBase contact);

}
