/*
 * A contact from a Gmail account, identified by its Gmail address: getContactId, equals and
 * hashCode all use the address, and a null address hashes to 0. The display name is recomputed
 * from the formatted name, then the nickname, then the address whenever either name setter runs,
 * and the sort key is the display name. Most setters change only memory, while markFavorite and
 * commit also write through GmailContactDao. The object crosses a Parcel in a fixed field order
 * that GmailContactCreator reads back.
 */
package com.belrino.tiger.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrino.tiger.api.IGmailContact;
import com.belrino.tiger.dao.GmailContactDao;

public class GmailContact implements IGmailContact {

    private String appTag;
    /**
     * Package-visible so GmailContactCreator can restore it; it starts equal to the address, and
     * setGmail does not update it.
     */
    String _id;
    private long accountId;
    private String gmail;
    private String displayName;
    private boolean isFriend;
    private boolean isFavorite;
    String statusMessage;
    String nickName;
    boolean isInvitePending;
    private String formattedName;
    IGmailContact.XMPPStatus status;
    private String photoHash;
    private byte[] photoData;
    private boolean isCallable;

    public GmailContact(long accountId, String gmail) {
        _id = gmail;
        this.accountId = accountId;
        this.gmail = gmail;
        // The formatted name and nickname are still null here, so the display name starts as the
        // address.
        setDisplayName();
    }

    public GmailContact(long accountId, String gmail, String displayName) {
        this(accountId, gmail);
        // An explicit display name overrides the derived one and the status starts as OFFLINE; the
        // two-argument constructor leaves the status null.
        this.displayName = displayName;
        this.status = IGmailContact.XMPPStatus.OFFLINE;
    }

    public GmailContact(long accountId, String gmail, String displayName,
                        boolean isFriend) {
        this(accountId, gmail, displayName);
        this.isFriend = isFriend;
    }

    public GmailContact(long accountId, String gmail, String displayName,
                        boolean isFriend, boolean isFavorite) {
        this(accountId, gmail, displayName, isFriend);
        this.isFavorite = isFavorite;
    }

    /**
     * Picks the first non-empty of formatted name, nickname and address; with an empty formatted
     * name and the nickname "nick", the display name becomes "nick".
     */
    private void setDisplayName() {
        if (!TextUtils.isEmpty(formattedName)) {
            displayName = formattedName;
        } else if (!TextUtils.isEmpty(nickName)) {
            displayName = nickName;
        } else {
            displayName = gmail;
        }
    }

    public void setSortKey(String sortKey) {
    }

    @Override
    public String getContactId() {
        return gmail;
    }

    @Override
    public String getAppTag() {
        return appTag;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public boolean isFavorite() {
        return isFavorite;
    }

    @Override
    public boolean isFriend() {
        return isFriend;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public void markFavorite(boolean isFavorite) {
        // Unlike setFavorite, this also stores the flag through GmailContactDao, keyed by the
        // address.
        this.isFavorite = isFavorite;
        final GmailContactDao gmailContactDao = GmailContactDao.getInstance();
        gmailContactDao.markFavorite(gmail, this.isFavorite);
    }

    @Override
    public boolean isInvitePending() {
        return isInvitePending;
    }

    @Override
    public IGmailContact.XMPPStatus getStatus() {
        return status;
    }

    @Override
    public String getSortKey() {
        return displayName;
    }

    public void setFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setGmail(String gmail) {
        this.gmail = gmail;
    }

    public String getGmail() {
        return gmail;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * This recomputes the display name and so replaces any display name given to a constructor;
     * setNickName does the same.
     */
    public void setFormattedName(String formattedName) {
        this.formattedName = formattedName;
        setDisplayName();
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
        setDisplayName();
    }

    public void setPhoto(byte[] photoData) {
        this.photoData = photoData;
    }

    public byte[] getPhoto() {
        return this.photoData;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public String getFormattedName() {
        return formattedName;
    }

    public void setInvitePending(boolean isInvitePending) {
        this.isInvitePending = isInvitePending;
    }

    public void setStatus(IGmailContact.XMPPStatus status) {
        this.status = status;
    }

    public void setAppTag(String appTag) {
        this.appTag = appTag;
    }

    public void commit() {
        // Setters other than markFavorite change only memory; this passes the whole object to
        // GmailContactDao.save.
        GmailContactDao.getInstance().save(this);
    }

    public void setCallable(boolean isCallable) {
        this.isCallable = isCallable;
    }

    public boolean isCallable() {
        return this.isCallable;
    }

    public String getPhotoHash() {
        return photoHash;
    }

    public void setPhotoHash(String photoHash) {
        this.photoHash = photoHash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match GmailContactCreator.createFromParcel exactly. Booleans go as 0 or 1
        // ints, and a null status is written as OFFLINE. The photo goes as a length followed by
        // the bytes, or only the length 0 when there is no photo. formattedName, appTag and
        // isCallable are not written.
        dest.writeLong(accountId);
        dest.writeString(gmail);
        dest.writeString(this._id);
        dest.writeString(displayName);
        dest.writeInt(isFriend ? 1 : 0);
        dest.writeInt(isFavorite ? 1 : 0);
        dest.writeString(nickName);
        dest.writeInt(isInvitePending ? 1 : 0);
        dest.writeInt((status != null ? status : IGmailContact.XMPPStatus.OFFLINE).value());
        dest.writeString(statusMessage);
        dest.writeString(photoHash);
        dest.writeInt(photoData != null ? photoData.length : 0);
        if (photoData != null && photoData.length > 0) {
            dest.writeByteArray(photoData);
        }
    }

    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new GmailContactCreator();

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GmailContact) {
            GmailContact lhs = (GmailContact) obj;
            return TextUtils.equals(getContactId(), lhs.getContactId());
        }

        return false;

    }

    @Override
    public int hashCode() {
        String contactId = getContactId();
        return contactId != null ? contactId.hashCode() : 0;
    }

}
