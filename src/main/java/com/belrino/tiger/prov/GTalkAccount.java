/*
 * Holds one stored chat account (address, password, profile, voice number, credit, status message
 * and forward numbers) and keeps it in a private SharedPreferences file plus two DAOs. The static
 * load() rebuilds an instance from preferences, falling back to older key names, and decrypts the
 * password with the saved first-login time. The constructor then fills profile fields through
 * GmailAccountInfoDao, and status, credit and forward numbers from preferences. commit() writes it
 * all back and hands the instance to ProvMgr. Status, credit and voice-info refreshes go through
 * the XMPP phone's register, and forward numbers arrive as JSON that is filtered and sorted with
 * mobile numbers first.
 */
package com.belrino.tiger.prov;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;

import com.tormerio.sync.Logger;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.api.IGTalkAccount.IGvoiceForwardNumber;
import com.belrino.tiger.api.IGTalkAccount.UserLevel;
import com.belrino.tiger.api.IPhoneMgr.PhoneType;
import com.belrino.tiger.contacts.ContactPhotoMgr;
import com.belrino.tiger.dao.AccountDao;
import com.belrino.tiger.dao.DBHelper;
import com.belrino.tiger.dao.GmailAccountInfoDao;
import com.belrino.tiger.phone.PhoneMgr;
import com.belrino.tiger.utils.EncryptionHelper;
import com.belrino.tiger.xmpp.XMPPPhone;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GTalkAccount implements IGTalkAccount {

    private static final String GTALK_PASSWORD_KEY_OLD = "ralraria";
    private static final String GTALK_ACCOUNT_KEY_OLD = "avatar";
    /**
     * Database row id looked up by address in the constructor; setId lets a DAO replace it.
     */
    private long _id;
    private String gmail;
    private String passwd;

    private String formattedName;
    //<editor-fold desc="用于判断头像是否变化">
    private String photoHashCode;
    private byte[] photo;
    private IGTalkAccount.UserLevel userLevel;
    private String smsToken;
    private String gvoiceToken;
    private String gvoiceNumber;
    private String statusMessage;
    private float credit;
    //</editor-fold>

    private JSONObject forwardPhonesObject;
    /**
     * Raw list holding only GvoiceForwardNumber items, sorted, rebuilt on each
     * setGVoiceForwardNumbers call; null until JSON has been applied.
     */
    private ArrayList forwardPhoneList;
    /**
     * Single preferences file shared by every static and instance method here, so all keys below
     * live side by side.
     */
    private static final String SHAREDPREFERENCE_FILE = "belrino_share_pref";
    private static final String GVOICE_CREDIT = "gvoice_credit";
    private static final String GTALK_ACCOUNT_KEY = "account";
    private static final String GTALK_PASSWORD_KEY = "pass";
    private static final String GTALK_STATUS_MESSAGE = "gtalk_status_message";
    private static final String GTALK_FIRST_LOGIN_TIME = "current_time";
    private static final String GTALK_FORWARDNUMBERS = "gtalk_forward_numbers";

    public GTalkAccount(String user, String passwd) {
        this.gmail = user;
        this.passwd = passwd;
        // Fields are reset before GmailAccountInfoDao.load(this) so values filled in by that load
        // are not overwritten afterwards.
        _id = AccountDao.getInstance().getAccountId(user);
        formattedName = null;
        photoHashCode = null;
        photo = null;
        userLevel = IGTalkAccount.UserLevel.UNKNOWN_LEVEL;
        smsToken = null;
        gvoiceNumber = null;
        GmailAccountInfoDao.getInstance().load(this);
        Context context = DBHelper.getInstance().getContext();
        SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCE_FILE,
                context.MODE_PRIVATE);
        statusMessage = preferences.getString(GTALK_STATUS_MESSAGE, "");
        credit = preferences.getFloat(GVOICE_CREDIT, 0.0f);
        // An empty string means no saved forward numbers; malformed JSON is only logged and leaves
        // the list null.
        String forwardPhones = preferences.getString(GTALK_FORWARDNUMBERS, "");
        Logger.debug("forwardPhones = " + forwardPhones);
        if (forwardPhones.length() > 0) {
            try {
                JSONObject rootObject = new JSONObject(forwardPhones);
                setGVoiceForwardNumbers(rootObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public void clearPassword() {
        passwd = null;

        Context context = DBHelper.getInstance().getContext();
        SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCE_FILE,
                context.MODE_PRIVATE);
        // Only the password entry is removed; the account, first-login time and the rest stay, so
        // hasStoredGTalkAccount still reports true.
        preferences.edit().remove(GTALK_PASSWORD_KEY).commit();

    }

    /**
     * Removes account, password, status, first-login time and forward numbers, but leaves the
     * saved credit and any old-format keys in place.
     */
    public static void clear(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREDPREFERENCE_FILE, Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(GTALK_ACCOUNT_KEY).commit();
        sharedPreferences.edit().remove(GTALK_PASSWORD_KEY).commit();
        sharedPreferences.edit().remove(GTALK_STATUS_MESSAGE).commit();
        sharedPreferences.edit().remove(GTALK_FIRST_LOGIN_TIME).commit();
        sharedPreferences.edit().remove(GTALK_FORWARDNUMBERS).commit();
    }

    public static boolean hasStoredGTalkAccount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREDPREFERENCE_FILE, context.MODE_PRIVATE);
        // Checks only the current account key; a missing password or entries under the older keys
        // do not count.
        String users = sharedPreferences.getString(GTALK_ACCOUNT_KEY, "");
        return !TextUtils.isEmpty(users);
    }

    /**
     * Restores the saved account, or returns null when neither the current keys nor the older
     * "avatar" and "ralraria" keys hold both an account and a password.
     */
    public static GTalkAccount load(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREDPREFERENCE_FILE, context.MODE_PRIVATE);
        String gmail = sharedPreferences.getString(GTALK_ACCOUNT_KEY, "");
        String password = sharedPreferences.getString(GTALK_PASSWORD_KEY, "");
        if (TextUtils.isEmpty(gmail) || TextUtils.isEmpty(password)) {
            gmail = sharedPreferences.getString(GTALK_ACCOUNT_KEY_OLD, "");
            password = sharedPreferences.getString(GTALK_PASSWORD_KEY_OLD, "");
            // Whatever the older keys held is copied into the current keys before the emptiness
            // check, so an empty pair is also written back as empty strings.
            sharedPreferences.edit().putString(GTALK_ACCOUNT_KEY, gmail).commit();
            sharedPreferences.edit().putString(GTALK_PASSWORD_KEY, password).commit();
            if (TextUtils.isEmpty(gmail) || TextUtils.isEmpty(password)) {
                return null;
            }
        }
        // The first-login time written by commit() serves as the decryption key, so it must still
        // hold the value used when the password was encrypted.
        String firstLoginTime = sharedPreferences.getString(GTALK_FIRST_LOGIN_TIME, "");
        try {

            password = EncryptionHelper.decrypt(firstLoginTime, password);
            // Reverses the URL encoding applied in commit() before encryption.
            password = URLDecoder.decode(password, "UTF-8");
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The constructor does the remaining loading from the DAOs and preferences.
        GTalkAccount gTalkAccount = new GTalkAccount(gmail, password);
        Logger.debug("gtalkAccount has loaded");
        return gTalkAccount;
    }

    /**
     * Moves an old-format account to the current keys and deletes the old ones, but only when both
     * old values are non-empty; otherwise nothing changes.
     */
    public static void onVersionUpgrade(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREDPREFERENCE_FILE, context.MODE_PRIVATE);
        String gmail = sharedPreferences.getString(GTALK_ACCOUNT_KEY_OLD, "");
        String password = sharedPreferences.getString(GTALK_PASSWORD_KEY_OLD, "");
        if (TextUtils.isEmpty(gmail) || TextUtils.isEmpty(password)) {

        } else {
            sharedPreferences.edit().putString(GTALK_ACCOUNT_KEY, gmail).commit();
            sharedPreferences.edit().putString(GTALK_PASSWORD_KEY, password).commit();
            sharedPreferences.edit().remove(GTALK_ACCOUNT_KEY_OLD).commit();
            sharedPreferences.edit().remove(GTALK_PASSWORD_KEY_OLD).commit();

        }
    }

    public void commit(Context context) {
        AccountDao.getInstance().save(this);
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREDPREFERENCE_FILE, context.MODE_PRIVATE);
        // Reuses the existing first-login time so the key stays stable across commits; only the
        // first commit creates one from the current clock.
        String firstLoginTime = sharedPreferences.getString(GTALK_FIRST_LOGIN_TIME, "");
        if (TextUtils.isEmpty(firstLoginTime)) {
            firstLoginTime = String.valueOf(System.currentTimeMillis());
        }
        String endcryptPassword = null;
        if (!TextUtils.isEmpty(passwd)) {
            try {
                // Password is URL-encoded first, then encrypted with the first-login time; load()
                // undoes both steps in reverse order.
                endcryptPassword = EncryptionHelper.encrypt(firstLoginTime, URLEncoder.encode(passwd, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        }
        // Written before the password so the stored ciphertext always has its matching key in the
        // file.
        sharedPreferences.edit().putString(GTALK_FIRST_LOGIN_TIME, firstLoginTime).commit();
        // With a cleared password or a failed encryption the previous stored password entry is
        // left untouched.
        if (!TextUtils.isEmpty(endcryptPassword)) {
            sharedPreferences.edit().putString(GTALK_PASSWORD_KEY, endcryptPassword).commit();
        }
        sharedPreferences.edit().putString(GTALK_ACCOUNT_KEY, gmail).commit();
        // Forward numbers are saved only when JSON has been set; a null object does not clear the
        // stored value.
        if (forwardPhonesObject != null) {
            sharedPreferences.edit().putString(GTALK_FORWARDNUMBERS, forwardPhonesObject.toString()).commit();
        }
        GmailAccountInfoDao.getInstance().save(this);
        // Last step, after every store has been written, makes this instance the current account
        // in ProvMgr.
        ProvMgr.getInstance().setGtalkAccount(this);
    }

    public long getFirstLoginTime() {

        Context context = DBHelper.getInstance().getContext();
        SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCE_FILE,
                context.MODE_PRIVATE);

        // Returns -1 when no commit has stored a time yet; otherwise the epoch milliseconds
        // recorded by the first commit.
        String firstLoginTime = preferences.getString(GTALK_FIRST_LOGIN_TIME, "");
        if (TextUtils.isEmpty(firstLoginTime))
            return -1;
        else
            return Long.valueOf(firstLoginTime);
    }


    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

    public String getGmail() {
        return gmail;
    }

    public String getPasswd() {
        return passwd;
    }

    public String getFormattedName() {
        return formattedName;
    }

    public void setFormattedName(String formattedName) {
        this.formattedName = formattedName;
    }

    public String getPhotoHashCode() {
        return photoHashCode;
    }

    public void setPhotoHashCode(String photoHashCode) {
        this.photoHashCode = photoHashCode;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    // The possible user level of a Google Voice user.
    public UserLevel getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(UserLevel userLevel) {
        this.userLevel = userLevel;
    }

    public String getSmsToken() {
        return smsToken;
    }

    public void setSmsToken(String smsToken) {
        this.smsToken = smsToken;
    }

    public String getGvoiceToken() {
        return gvoiceToken;
    }

    public void setGvoiceToken(String gvoiceToken) {
        this.gvoiceToken = gvoiceToken;
    }

    // 绑定的号码
    public String getGvoiceNumber() {
        return gvoiceNumber;
    }

    public void setGvoiceNumber(String gvoiceNumber) {
        this.gvoiceNumber = gvoiceNumber;
    }

    public float getCredit() {
        // Value comes from preferences at construction or from the last setCredit with a different
        // amount.
        Logger.info("getCredit, credit = " + credit);
        return credit;
    }

    /**
     * Accepts the credit as text; for example "2.5" replaces a held 0.0 and is stored, while "2.5"
     * again does nothing, and non-numeric text is logged and ignored.
     */
    public void setCredit(String credit) {
        Logger.info("setCredit, credit = " + credit);
        try {
            float creditFloat = 0f;
            float lastCredit = this.credit;
            if (lastCredit != Float.parseFloat(credit)) {
                creditFloat = Float.parseFloat(credit);
                this.credit = creditFloat;
                Context context = DBHelper.getInstance().getContext();
                SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCE_FILE,
                        context.MODE_PRIVATE);
                preferences.edit().putFloat(GVOICE_CREDIT, creditFloat).commit();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous: the returned credit presumably arrives later through setCredit; this call only
     * starts the request.
     */
    public void refreshCredit() {
        Logger.info("refreshCredit()" + credit);
        XMPPPhone xmppPhone = (XMPPPhone) PhoneMgr.getInstance().getPhone(PhoneType.XMPP_PHONE);
        xmppPhone.getRegister().refreshGvoiceCreditAsync();
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Pushes the message to the XMPP register first, then persists it so the next constructor
     * reads it back.
     */
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
        XMPPPhone xmppPhone = (XMPPPhone) PhoneMgr.getInstance().getPhone(PhoneType.XMPP_PHONE);
        xmppPhone.getRegister().setStatusMessage(statusMessage);
        Context context = DBHelper.getInstance().getContext();
        SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCE_FILE,
                context.MODE_PRIVATE);
        preferences.edit().putString(GTALK_STATUS_MESSAGE, this.statusMessage).commit();
    }

    public void loadPhoto(ImageView view) {
        ContactPhotoMgr.getInstance().loadThumbnail(view, gmail);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append("gmail=").append(gmail).append(',');
        sb.append("formatName=").append(formattedName).append(',');
        sb.append("userLevel=").append(userLevel).append(',');
        sb.append("gvoiceNumber=").append(gvoiceNumber).append(',');
        sb.append("statusMessage=").append(statusMessage);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Starts an asynchronous refresh; results reach the caller through the listener.
     */
    public void refreshGVoiceInfo(IGTalkAccount.IGvoiceInfoListener listener) {
        XMPPPhone xmppPhone = (XMPPPhone) PhoneMgr.getInstance().getPhone(PhoneType.XMPP_PHONE);
        xmppPhone.getRegister().refreshGvoiceInfoAsync(listener);
    }

    public JSONObject getGVoiceForwardNumbers() {
        return forwardPhonesObject;
    }

    /**
     * A null argument is ignored and keeps the previous object and list; otherwise both are
     * replaced.
     */
    public void setGVoiceForwardNumbers(JSONObject forwardPhones) {
        if (forwardPhones != null) {
            Logger.debug("setGVoiceForwardNumbers" + forwardPhones);
            this.forwardPhonesObject = forwardPhones;
            ArrayList<GvoiceForwardNumber> rawPhoneList = new ArrayList<GvoiceForwardNumber>();
            Iterator<String> iterator = this.forwardPhonesObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    JSONObject forwardPhoneObject = this.forwardPhonesObject.getJSONObject(key);
                    boolean verified = forwardPhoneObject.getBoolean("verified");
                    // Only entries that are verified and do not need reverifying are kept; entries
                    // lacking any required field throw and are skipped alone.
                    if (verified && !forwardPhoneObject.getBoolean("reverifyNeeded")) {
                        String number = forwardPhoneObject.getString("phoneNumber");
                        // Entries whose number contains "@" are skipped, so only phone-style
                        // numbers reach the list.
                        if (number.contains("@")) {
                            Logger.debug("ignore " + number);
                            continue;
                        }
                        String name = forwardPhoneObject.getString("name");
                        int type = forwardPhoneObject.getInt("type");
                        Logger.debug("name:" + name + " type:" + type + " number:" + number);
                        GvoiceForwardNumber forwardNumber = new GvoiceForwardNumber(type, name, number);
                        rawPhoneList.add(forwardNumber);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Sort is stable, so numbers of the same type keep the order the JSON keys were
            // iterated.
            Collections.sort(rawPhoneList);
            forwardPhoneList = new ArrayList();
            for (GvoiceForwardNumber n : rawPhoneList) {
                forwardPhoneList.add(n);
            }
            Logger.debug("final phoneList = " + forwardPhoneList);
        }
    }

    public ArrayList getGvoiceForwardNumbers() {
        return forwardPhoneList;
    }

    /**
     * One forward target with a type, name and number; compareTo orders higher sort priority
     * first.
     */
    static class GvoiceForwardNumber implements IGvoiceForwardNumber,Comparable{
        static enum ForwardType {
            /**
             * Numeric values match the "type" field in the forward-number JSON.
             */
            Unknown(0), Home(1), Mobile(2), Work(3); //首先手机，其次家庭，最后是工作

            /**
             * Built once by the static block from every constant, keyed by its numeric value.
             */
            private static final SparseArray<ForwardType> map = new SparseArray();

            static {
                for (ForwardType type : ForwardType.values())
                    map.put(type.value(), type);
            }

            private int value;

            ForwardType(int val) {
                this.value = val;
            }

            /**
             * Any value not in the map maps to Unknown; for example 7 gives Unknown, 2 gives
             * Mobile.
             */
            public static ForwardType getType(int i) {
                ForwardType f = map.get(Integer.valueOf(i));
                return f == null ? Unknown : f;
            }

            /**
             * Order used for sorting: Mobile 3, Home 2, Work 1, Unknown 0, independent of the JSON
             * values.
             */
            public int getSortPriority() {
                if (this == Mobile) {
                    return 3;
                } else if (this == Home) {
                    return 2;
                } else if (this == Work) {
                    return 1;
                } else
                    return 0;
            }

            public int value() {
                return value;
            }
        }

        private ForwardType type;
        private String name;
        private String phoneNumber;

        public GvoiceForwardNumber(int type_i, String name, String phoneNumber) {
            this.type = ForwardType.getType(type_i);
            this.name = name;
            this.phoneNumber = phoneNumber;
        }

        @Override
        public String getNumber() {
            return phoneNumber;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getType() {
            // Returns the constant name such as "Mobile", not the numeric type.
            return type.name();
        }

        public String toString() {
            return "type:" + type + " name:" + name + " number:" + phoneNumber;
        }

        @Override
        public int compareTo(Object another) {
            // Bridges the raw Comparable to the typed overload; comparing with a
            // non-GvoiceForwardNumber throws ClassCastException.
            return compareTo((GvoiceForwardNumber) another);
        }

        public int compareTo(GvoiceForwardNumber another) {
            // Subtracts this priority from the other's for descending order; for example this
            // Mobile (3) against Work (1) gives 1 - 3 = -2, so Mobile sorts first, and equal types
            // give 0.
            return another.type.getSortPriority() - this.type.getSortPriority();
        }
    }



}
