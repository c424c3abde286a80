/*
 * Static helpers for image files, SIP identity strings and phone regions, plus small time, network
 * and gzip conversions. getBitmap needs the source width and height, which
 * getBitmapFileWidthAndLength can read from the image header. getBitmap then decodes at a
 * power-of-two sample from calculateInSampleSize, scales the result to fit and turns it upright
 * through rotateImage, and getBitmapFile writes that result as JPEG via createNewBitmapFile. SIP
 * ids are built as name.accountId@domain strings and parsed back by splitSipIdString and the
 * getNameBy methods. The libphonenumber-based helpers take their default region from
 * getVirtualOperatorCountryCode, which reads the provisioned account through ProvMgr and falls
 * back to the device locale or US.
 */
package com.belrino.tiger.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.tormerio.sync.Logger;
import com.tormerio.contacts.util.PhoneNumberFormatter2;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IGTalkAccount;
import com.belrino.tiger.prov.LionAccount;
import com.belrino.tiger.prov.ProvMgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Utils {

    /**
     * Shared by getGMTDateFromUTC and getUTCTimeFromGMT so a formatted string parses back to the
     * same instant; the trailing z prints and reads a zone name such as GMT.
     */
    private static final String GMT_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

    /**
     * Creates the directory and any missing parents; any existing path counts as success, whether
     * it is a directory or a plain file, since its type is not checked.
     */
    public static boolean createFolder(String outPath) {
        File file = new File(outPath);
        if (!file.exists()) {
            return file.mkdirs();
        }
        return true;
    }

    /**
     * Encodes the bitmap as JPEG at destQuality (0 to 100, per Bitmap.compress) into outPath,
     * replacing any file there. The result reflects only I/O exceptions: when compress returns
     * false the flush is skipped but true is still returned. Opening the stream fails if the
     * parent folder is missing, which createFolder can create beforehand.
     */
    public static boolean createNewBitmapFile(Bitmap bitmap, String outPath,
            int destQuality) {
        Logger.debug("createNewBitmapFile(), bitmap = " + bitmap
                + ", file path = " + outPath + ", image quality = "
                + destQuality);
        boolean isSuccess = true;
        File destFile = new File(outPath);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(destFile);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, destQuality,
                    fileOutputStream)) {
                fileOutputStream.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            isSuccess = false;
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            // Closed in finally so the file handle is released on success and failure alike; a
            // close error is only printed and does not change the result.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return isSuccess;
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest for non-negative input, e.g. 3 dp at
     * density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    public static int dip2px(Context context, float dcpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dcpValue * scale + 0.5f);
    }

    /**
     * Produces a resized, upright JPEG at outUri from srcUri by chaining getBitmap and
     * createNewBitmapFile; srcWidth and srcHeight must be the real source size, because getBitmap
     * uses them both for sampling and for the fitted size. Returns false if either decoding or
     * writing fails.
     */
    public static boolean getBitmapFile(Context context, Uri srcUri,
            String outUri, int srcWidth, int srcHeight, int destWidth,
            int destHeight, int destQuality) {

        Logger.debug("getBitmapFile(), origin file path = " + srcUri
                + ", new file path = " + outUri + ", origin width = "
                + srcWidth + ", origin height = " + srcHeight
                + ", req width = " + destWidth + ", req height = " + destHeight
                + ", image quality = " + destQuality);
        Bitmap destBitmap = null;
        try {
            destBitmap = getBitmap(context, srcUri, srcWidth, srcHeight,
                    destWidth, destHeight);
            if (destBitmap == null) {
                Logger.debug("getBitmapFile(), Bitmap.createScaledBitmap() failed");
                return false;
            }

            Logger.debug("getBitmapFile(), created image width = "
                    + destBitmap.getWidth() + ", height = "
                    + destBitmap.getHeight());

            if (createNewBitmapFile(destBitmap, outUri, destQuality)) {
                return true;
            } else {
                Logger.debug("getBitmapFile(), createNewBitmapFile() failed");
                return false;
            }

        } finally {
            // The bitmap exists only to be written, so it is recycled on every exit path,
            // including the early returns, and never reaches the caller.
            if (destBitmap != null) {
                if (!destBitmap.isRecycled()) {
                    destBitmap.recycle();
                }
            }

            System.gc();
        }

    }

    /**
     * Numbers without a leading + are read as national numbers of the virtual operator's region
     * when formatted to E.164.
     */
    public static String getCompletedNumber(String number) {

        PhoneNumberFormatter2 phoneNumberFormatter2 = PhoneNumberFormatter2.getInstance(getVirtualOperatorCountryCode());
        return phoneNumberFormatter2.formatToE164(number);
    }

    /**
     * Returns "+" and the calling code the number resolves to, e.g. "+44" for a number parsed as
     * UK; numbers without + take the virtual operator region's code. A parse failure yields the
     * empty string rather than null.
     */
    public static String getCountryPrefix(String number, Context context) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String OtherCountryPrefix = "";
        try {
            PhoneNumber p = phoneUtil.parse(number,
                    getVirtualOperatorCountryCode());

            OtherCountryPrefix = "+" + p.getCountryCode();
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return OtherCountryPrefix;
    }

    /**
     * Returns "" when the virtual operator region equals the phone's region (case-insensitively),
     * so no prefix is added; otherwise the operator region's calling code, e.g. operator US and
     * phone FR give "+1".
     */
    public static String getCountyPrefix(Context context) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String defultCountryPrefix = "";
        String userPhoneCountryCode = getVirtualOperatorCountryCode();
        String phoneCountryCode = getPhoneCountryCode(context);
        if (userPhoneCountryCode.equalsIgnoreCase(phoneCountryCode)) {
            return defultCountryPrefix;
        }
        defultCountryPrefix = "+"
                + phoneUtil.getCountryCodeForRegion(getVirtualOperatorCountryCode());
        return defultCountryPrefix;
    }

    /**
     * Builds subID.accountSId@ plus the fixed domain, e.g. subID "alice" with 42 gives alice.42@
     * and that domain; getNameByPrivateId splits it back. A null subID gives null.
     */
    public static String getFormattedPrivateId(int accountSId, String subID) {
        return subID == null ? null : String.format("%s.%s@%s", subID,
                accountSId, "voip.example");
    }

    public static String getFormattedPublicId(int accountSId, String subName) {

        if (subName == null) {
            return null;
        }

        if (subName.contains("@")) {
            try {
                subName = URLEncoder.encode(subName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return String.format("sip:%s.%s@%s", subName, accountSId,
                "voip.example");
    }

    /**
     * Formats epoch milliseconds as an English RFC 1123 style string in GMT, regardless of the
     * device zone. A new formatter per call avoids sharing SimpleDateFormat, which is not
     * thread-safe.
     */
    public static String getGMTDateFromUTC(long milliseconds) {
        Logger.debug("getGMTDateFromUTC(), time = " + milliseconds);

        Date date = new Date(milliseconds);
        SimpleDateFormat sdf = new SimpleDateFormat(GMT_DATE_FORMAT,
                Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        return (sdf.format(date));
    }

    /**
     * Puts the last six characters of localNumber between the name and the account id: subName
     * "bob", localNumber "0123456789" and 42 give sip:bob.456789.42@ plus the domain. Returns null
     * for a null name, a null number or a number shorter than six characters; unlike
     * getFormattedPublicId, the name is not URL-encoded.
     */
    public static String getHitalkFormattedPublicId(int accountSId,
            String localNumber, String subName) {

        if (subName == null || localNumber == null || localNumber.length() < 6) {
            return null;
        }

        return String.format("sip:%s.%s.%s@%s", subName,
                localNumber.substring(localNumber.length() - 6), accountSId,
                "voip.example");
    }

    /**
     * Returns the SIP name of the provisioned account's sub-account with this name; null when no
     * account is provisioned or no sub-account matches.
     */
    public static String getLocalPublicId(String accName) {
        LionAccount lionAcc = (LionAccount) ProvMgr.getInstance()
                .getLionAccount();
        if (lionAcc == null)
            return null;
        HSLionAccount.ILionSubAccount subAcc = lionAcc.getSipAccount(accName);
        if (subAcc == null)
            return null;
        return subAcc.getSipName();
    }

    /**
     * The part before '@' must split into exactly two dot-separated pieces, and the first is the
     * name: "alice.42@d" gives "alice", while "a.b.42@d" or a string without '@' gives null.
     */
    public static String getNameByPrivateId(String privateId) {
        String name = null;

        if (privateId != null) {
            String[] sipIdParts = splitSipIdString(privateId);

            if (sipIdParts != null && sipIdParts.length == 2) {
                name = sipIdParts[0];
            }
        }

        return name;
    }

    /**
     * Reads the name back from ids in the getFormattedPublicId or getHitalkFormattedPublicId
     * forms; at least two dot parts before '@' are required.
     */
    public static String getNameByPublicId(String publicId) {

        if (publicId == null) {
            return null;
        }

        String[] sipIdParts = splitSipIdString(publicId);

        if (sipIdParts == null || sipIdParts.length <= 1) {
            return null;
        }

        String sipName = null;

        if (publicId.contains("%40")) {
            String encodedSipName = "";

            for (int i = 0; i < sipIdParts.length - 1; i++) {
                if (i > 0) {
                    encodedSipName += ".";
                }
                encodedSipName += sipIdParts[i];
            }

            sipName = Uri.decode(encodedSipName);
        } else {
            // Two parts match name.id and three match name.digits.id, and in both the name is the
            // first part; four or more unencoded parts give null.
            if (sipIdParts.length == 3 || sipIdParts.length == 2) {
                sipName = sipIdParts[0];
            }
        }

        return sipName;
    }

    /**
     * Resolves a region code in priority order: the SIM country when the SIM is ready and reports
     * one, then the provisioned account's country code, then the device locale country. The locale
     * value read on the first line is overwritten on every path.
     */
    public static String getPhoneCountryCode(Context context) {
        String countryCode = Locale.getDefault().getCountry();

        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        switch (telManager.getSimState()) {
        case TelephonyManager.SIM_STATE_READY: {
            String simCountry = telManager.getSimCountryIso();
            if (!TextUtils.isEmpty(simCountry)) {
                // SIM ISO codes come in lower case; upper case matches the region codes used
                // elsewhere.
                countryCode = simCountry.toUpperCase(Locale.ENGLISH);
                // The break sits inside the if, so a ready SIM with an empty country falls through
                // into default and uses the account or locale value instead.
                break;
            }
        }
        default: {
            LionAccount myAcc = (LionAccount) ProvMgr.getInstance()
                    .getLionAccount();
            if (myAcc != null) {
                countryCode = myAcc.getAccountCountryCode();
                if (!TextUtils.isEmpty(countryCode)) {
                    break;
                }
            }
            countryCode = Locale.getDefault().getCountry();
        }
        }

        return countryCode;
    }

    /**
     * Drops the part below a whole minute: 125000 ms leaves remainder 5000 and returns 120000.
     * Java's % keeps the sign of the dividend, so for negative times the result moves toward zero,
     * e.g. -5000 gives 0.
     */
    public static long ceilMinute(long times) {
        long kimimaru = times;
        kimimaru %= (60 * 1000);
        kimimaru = times - kimimaru;
        return kimimaru;
    }

    // Used to generate a 16-character string for RelayServer Path
    public static String getRelayServerPath() {

        // set the character IDs to be used
        final String idChars = "abcdefghijklmnopqrstuvwxyz0123456789";

        // (optional) set string length to something specific. Default = 16
        final int StringLength = 16;

        // determine the length of our ID characters
        final int idSize = idChars.length();

        // create a StringBuilder to efficiently build our ID string
        final StringBuilder sb = new StringBuilder(StringLength);

        // initialize a random index value
        Random rnd = new SecureRandom();
        // nextInt(idSize) yields 0 to 35, always a valid index into idChars, and SecureRandom
        // makes each of the 16 characters uniform over those 36 symbols.
        int pos = 0;

        // randomly pick characters from our id
        for (int i = 0; i < StringLength; i++) {
            // get the next random index (from our index character list)
            pos = rnd.nextInt(idSize);

            // append each character to a String Builder
            sb.append(idChars.charAt(pos));
        }

        final String relayServerPath = sb.toString();

        return relayServerPath;
    }

    /**
     * Parses strings in GMT_DATE_FORMAT back to epoch milliseconds, using the zone named in the
     * text rather than the device zone; -1 is returned on a parse failure.
     */
    public static long getUTCTimeFromGMT(String gmtDate) {
        SimpleDateFormat sdf = new SimpleDateFormat(GMT_DATE_FORMAT,
                Locale.ENGLISH);

        long milliseconds = -1;

        try {
            Date date = sdf.parse(gmtDate);
            milliseconds = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.debug("getUTCTimeFromGMT(), parse date failed, ParseException happens");
        }

        return milliseconds;
    }

    /**
     * Picks the default region for phone parsing: the provisioned account's country code if set;
     * else US when the account has a GOOGLE sub-account whose GTalk account has level
     * GTALK_AND_GVOICE_CALL_MSG; else the device locale country, or US when that is empty. With no
     * ProvMgr or no account only the locale-then-US fallback applies, so each path ends with a
     * non-empty code.
     */
    public static String getVirtualOperatorCountryCode() {
        String countryCode = "";
        if (ProvMgr.getInstance() == null) {
            countryCode = Locale.getDefault().getCountry();
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = Locale.US.getCountry();
            }
        } else {
            LionAccount myAcc = (LionAccount) ProvMgr.getInstance()
                    .getLionAccount();
            if (myAcc != null) {
                countryCode = myAcc.getAccountCountryCode();
                if (countryCode.length() == 0) {
                    if (myAcc.hasSubAccount(SubAccountType.GOOGLE)) {
                        IGTalkAccount gtalkAcc = ProvMgr.getInstance()
                                .getGTalkAccount();
                        if ((gtalkAcc != null)
                                && (gtalkAcc.getUserLevel() == IGTalkAccount.UserLevel.GTALK_AND_GVOICE_CALL_MSG)) {
                            countryCode = Locale.US.getCountry();
                        } else {
                            countryCode = Locale.getDefault().getCountry();
                            if (TextUtils.isEmpty(countryCode)) {
                                countryCode = Locale.US.getCountry();
                            }
                        }
                    } else {
                        countryCode = Locale.getDefault().getCountry();
                        if (TextUtils.isEmpty(countryCode)) {
                            countryCode = Locale.US.getCountry();
                        }
                    }
                }
            } else {
                countryCode = Locale.getDefault().getCountry();
                if (TextUtils.isEmpty(countryCode)) {
                    countryCode = Locale.US.getCountry();
                }
            }
        }

        return countryCode;
    }

    public static String getVirtualOperatorCountryPrefix() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Gives the calling code with a leading +, e.g. "+1" for US; libphonenumber returns 0 for
        // a region it does not know, which gives "+0".
        return "+" + phoneUtil.getCountryCodeForRegion(getVirtualOperatorCountryCode());
    }

    // Used to check if any type is internet connection exists
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means none is active and counts as offline; a present network must
        // also report connected, not merely connecting.
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the name taken from a public SIP id maps to a non-empty sub-account id in the
     * provisioned account; false when no account is provisioned.
     */
    public static boolean isSipAccountNameValid(String sipName) {
        boolean isValidSipAcc = false;
        LionAccount lionAcc = (LionAccount) ProvMgr.getInstance()
                .getLionAccount();

        if (lionAcc != null) {
            String accName = getNameByPublicId(sipName);
            Logger.debug("sipName = " + sipName + ", accountName = " + accName);
            String accId = lionAcc.getSubId(accName);
            isValidSipAcc = !TextUtils.isEmpty(accId);
        }

        return isValidSipAcc;
    }

    /**
     * Compares year, month and day of month in the default time zone, so two instants a minute
     * apart across local midnight return false, while the same pair may match in another zone.
     */
    public static boolean isTheSameDay(long time1, long time2) {
        Calendar cal1 = Calendar.getInstance();
        Date date1 = new Date(time1);
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        Date date2 = new Date(time2);
        cal2.setTime(date2);

        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isValidPhoneNumber(String number) {
        // Validity is judged with the virtual operator's region as the default for numbers without
        // a + prefix.
        PhoneNumberFormatter2 phoneNumberFormatter2 = PhoneNumberFormatter2.getInstance(getVirtualOperatorCountryCode());

        return phoneNumberFormatter2.isValidNumber(number);
    }

    /**
     * True only for EXIF ROTATE_90; ROTATE_180, ROTATE_270, an undefined or missing tag (read as
     * -1), any other value and an unreadable file all give false.
     */
    public static boolean needRotateImage(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: {
                return true;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                return false;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                return false;
            }
            case ExifInterface.ORIENTATION_UNDEFINED:
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Inverse of dip2px with the same round-to-nearest step: 5 px at density 2 gives 2.5 + 0.5 = 3
     * dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * @return the String decompressed
     */
    public static String unCompress(String str) {

        // Null and empty input are returned unchanged.
        if (str == null || str.length() <= 0) {
            return str;
        }

        // create a byte outputStream for the decompressed data
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in;

        try {
            // create a ByteArrayInputStream from string converted to bytes, one char per byte
            // (ISO-8859-1), since only that keeps the binary gzip bytes as they were
            in = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));
            // create a ByteArrayInputStream wrapped in a GZIPInputStream
            GZIPInputStream inStream = new GZIPInputStream(in);

            // allocate to a buffer of size
            byte[] buffer = new byte[256];
            // read returns -1 at end of stream; the >= 0 test writes nothing for a zero-length
            // read and keeps looping.
            int len;
            // as long as there is more data to decompress
            while ((len = inStream.read(buffer)) >= 0) {
                // write the data to the output stream
                out.write(buffer, 0, len);
            }

            // set the returned string to the decompressed bytes
            str = out.toString("UTF-8");
        } catch (IOException e) {
            // str is reassigned only after the whole stream decodes, so on a gzip or charset error
            // the caller gets the input string back.
            Logger.error("IOException : " + str);
        }
        return str;
    }

    /**
     * Returns null for null or empty input, unlike unCompress, which hands such input back.
     */
    public static byte[] compress(String str) {
        // check not null and at least one character
        if (str == null || str.length() <= 0) {
            return null;
        }

        // create in and out streams accordingly
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        GZIPOutputStream inStream;
        try {
            // getBytes uses the platform default charset, which is UTF-8 on Android and matches
            // the UTF-8 decode in unCompress. The result is raw gzip; to pass it to unCompress it
            // must first become a String with one char per byte, as ISO-8859-1 gives.
            inStream = new GZIPOutputStream(outStream);
            // write the input string as bytes into the input stream
            inStream.write(str.getBytes());

            // close the stream so the compressed data is fully written
            inStream.close();

        } catch (IOException e) {
            // On an exception the stream is left open and whatever bytes were already written are
            // returned, which may not form a complete gzip stream.
            Logger.error("IOException : " + str);
        }
        Logger.verbose("outbyteArray:" + outStream.toByteArray().length);

        // return the compressed byte array
        return outStream.toByteArray();
    }

    /**
     * Encodes into memory in any format; the boolean from compress is not checked, so the array
     * holds whatever bytes were written.
     */
    public static byte[] Bitmap2Bytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();

        bitmap.compress(format, quality, baos);

        return baos.toByteArray();
    }

    /**
     * Throws only when debug logging is on and the caller is on the main looper; otherwise it does
     * nothing, so this check depends on the logger's debug setting.
     */
    public static void checkNotRunOnMainThread() {
        if (Logger.isDebugEnabled()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new RuntimeException("should not run in main thread");
            }
        }
    }

    /**
     * Returns the largest power-of-two decode sample that keeps the decoded image at least as big
     * as requested. Example: source 4000x3000, target 800x600: the halves are 2000x1500; 1500 >
     * 600 doubles to 2, 750 > 600 doubles to 4, then 375 and 500 fit, so 4, decoding to 1000x750.
     * A source already within the target keeps 1.
     */
    public static int calculateInSampleSize(int srcWidth, int srcHeight,
            int destWidth, int destHeight) {
        int inSampleSize = 1;

        if (srcHeight > destHeight || srcWidth > destWidth) {

            final int halfHeight = srcHeight / 2;
            final int halfWidth = srcWidth / 2;

            // Double the sample size until the halved dimensions fit within
            // the requested width and height.
            while ((halfHeight / inSampleSize) > destHeight
                    || (halfWidth / inSampleSize) > destWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // For creating a new sized bitmap:
    public static Bitmap getBitmap(Context context, Uri srcUri, int srcWidth,
            int srcHeight, int destWidth, int destHeight) {

        // Decodes srcUri (file or content scheme), scales it to fit the target and turns it
        // upright by EXIF orientation, returning a new bitmap or null. Each intermediate bitmap is
        // recycled once a newer one replaces it, so only the returned one stays live.
        Logger.debug("getBitmap(), image uri = " + srcUri + ", origin width = "
                + srcWidth + ", origin height = " + srcHeight
                + ", req width = " + destWidth + ", req height = " + destHeight);

        BitmapFactory.Options bitmapFactoryOpts = new BitmapFactory.Options();
        int orientation = 0;
        // EXIF orientation is read only for file URIs; content URIs keep orientation 0 and are
        // never rotated. A sideways image (90 or 270) has its target width and height swapped, so
        // sampling and scaling happen in the stored orientation and the later rotation lands on
        // the requested shape.
        if ("file".equals(srcUri.getScheme())) {
            try {
                ExifInterface exif = new ExifInterface(srcUri.getPath());
                orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, 0);
                if (ExifInterface.ORIENTATION_ROTATE_90 == orientation
                        || ExifInterface.ORIENTATION_ROTATE_270 == orientation) {
                    int swapTemp = destWidth;
                    destWidth = destHeight;
                    destHeight = swapTemp;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        bitmapFactoryOpts.inSampleSize = calculateInSampleSize(srcWidth,
                srcHeight, destWidth, destHeight);
        Logger.debug("getBitmap(), inSampleSize = "
                + bitmapFactoryOpts.inSampleSize + "degree = " + orientation);
        bitmapFactoryOpts.inJustDecodeBounds = false;
        bitmapFactoryOpts.inPurgeable = true;
        // RGB_565 stores two bytes per pixel with no alpha, half the memory of ARGB_8888;
        // inPurgeable lets older platforms reclaim pixel memory and is ignored on newer ones.
        bitmapFactoryOpts.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap destBitmap = null;

        Bitmap swapBitmap = null;
        // Any scheme other than file or content decodes nothing, leaving destBitmap null, so the
        // method returns null below.
        if ("file".equals(srcUri.getScheme())) {
            destBitmap = BitmapFactory.decodeFile(srcUri.getPath(),
                    bitmapFactoryOpts);

        } else if ("content".equals(srcUri.getScheme())) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(srcUri);
                destBitmap = BitmapFactory.decodeStream(in, null,
                        bitmapFactoryOpts);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Logger.debug("getBitmap(), openInputStream() failed, file not found");
                // destBitmap is still null at these returns, so an unopenable or forbidden content
                // URI gives null; the finally closes the stream whenever it was opened.
                return destBitmap;
            } catch (SecurityException e) {
                e.printStackTrace();
                Logger.debug("getBitmap(), openInputStream() failed, security exception happen");
                return destBitmap;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Logger.debug("getBitmap(), degree = " + orientation);

        if (destBitmap != null) {
            // Scaling uses the srcWidth and srcHeight passed in, not the sampled bitmap's size,
            // and fits only one side: landscape 4000x3000 into 800x600 fixes width 800 and height
            // 3000*800/4000 = 600, while portrait or square fixes the height, so 3000x4000 into
            // 600x800 gives width 3000*800/4000 = 600. A source already inside the target keeps
            // its size.
            if (srcWidth > destWidth || srcHeight > destHeight) {
                if (srcWidth > srcHeight) {
                    int swapSrcHeight = srcHeight;

                    srcHeight = (swapSrcHeight * destWidth) / srcWidth;
                    srcWidth = destWidth;
                } else {
                    int swapSrcWidth = srcWidth;

                    srcWidth = (swapSrcWidth * destHeight) / srcHeight;
                    srcHeight = destHeight;
                }
            }

            Logger.debug("getBitmap(), new file width = " + srcWidth
                    + ", new file height = " + srcHeight);

            try {
                swapBitmap = Bitmap.createScaledBitmap(destBitmap, srcWidth,
                        srcHeight, true);
                if (swapBitmap == null) {
                    Logger.debug("getBitmap(), Bitmap.createScaledBitmap() failed");
                } else {
                    Logger.debug("getBitmap(), created image width = "
                            + swapBitmap.getWidth() + ", height = "
                            + swapBitmap.getHeight());
                }
            } finally {
                // createScaledBitmap can hand back the same object when no resize is needed, so
                // the decoded bitmap is recycled only when a distinct scaled copy exists; this
                // also frees it if scaling throws.
                if (destBitmap != swapBitmap && destBitmap != null) {
                    if (!destBitmap.isRecycled()) {
                        destBitmap.recycle();
                    }
                }

                destBitmap = swapBitmap;
            }
        } else {
            Logger.debug("getBitmap(), BitmapFactory.decodeFile() failed");

            return null;
        }

        // A null from createScaledBitmap ends here with null.
        if (destBitmap == null) {
            return null;
        }

        // cleared so that a failed rotation still recycles the scaled bitmap
        swapBitmap = null;
        try {
            // Rotation by 90 or 270 swaps the bitmap's width and height; other orientation codes,
            // including flips, pass the scaled bitmap through unchanged.
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                swapBitmap = rotateImage(destBitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                swapBitmap = rotateImage(destBitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                swapBitmap = rotateImage(destBitmap, 270);
                break;
            default:
                swapBitmap = destBitmap;
            }

        } finally {
            // Same identity check as above: the scaled bitmap is freed only when rotation produced
            // a new one.
            if (swapBitmap != destBitmap && destBitmap != null) {
                if (!destBitmap.isRecycled()) {
                    destBitmap.recycle();
                }
            }
            destBitmap = swapBitmap;

            // Requests a collection so the freed pixel buffers can be reclaimed before the caller
            // allocates more.
            System.gc();
        }

        return destBitmap;
    }

    // Returns the width and length of a file, or null if it cannot be resolved
    public static int[] getBitmapFileWidthAndLength(Context context, Uri fileUri) {
        // inJustDecodeBounds reads only the header, so no pixel memory is allocated; the result is
        // {width, height}, with -1 values when the header can't be decoded, and null for a null
        // URI, a scheme other than file or content, or a content stream that can't be opened.
        int[] widthAndLength = null;

        if (fileUri != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            Logger.debug("getBitmapFileWidthAndLength(), file uri = " + fileUri
                    + ", scheme = " + fileUri.getScheme());
            if ("file".equals(fileUri.getScheme())) {
                BitmapFactory.decodeFile(fileUri.getPath(), options);
            } else if ("content".equals(fileUri.getScheme())) {
                InputStream in = null;
                try {
                    in = context.getContentResolver()
                            .openInputStream(fileUri);
                    BitmapFactory.decodeStream(in, null, options);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Logger.debug("getBitmapFileWidthAndLength(), openInputStream() failed, file not found");
                    return widthAndLength;
                } catch (SecurityException e) {
                    e.printStackTrace();
                    Logger.debug("getBitmapFileWidthAndLength(), openInputStream() failed, security exception happen");
                    return widthAndLength;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                return widthAndLength;
            }

            widthAndLength = new int[] { options.outWidth, options.outHeight };
        }

        return widthAndLength;
    }

    /**
     * filter false keeps nearest-neighbor sampling, which loses nothing for the right-angle
     * rotations getBitmap asks for.
     */
    public static Bitmap rotateImage(Bitmap srcImg, int degree) {
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 执行图片的旋转动作
        matrix.postRotate(degree);
        // 创建并返回旋转后的位图对象
        return Bitmap.createBitmap(srcImg, 0, 0, srcImg.getWidth(),
                srcImg.getHeight(), matrix, false);
    }

    // Splits the user part of a SIP id (the text before '@', after any ':')
    // on the '.' separator
    public static String[] splitSipIdString(String publicId) {
        String username = null;

        // A greedy run of non-colon characters ending just before an '@': "sip:bob.42@d" yields
        // "bob.42", split to [bob, 42], and a string without '@' gives null. With several '@' and
        // no ':' between them, the match runs up to the last one.
        Pattern p = Pattern.compile("[^:]*(?=@)");
        Matcher m = p.matcher(publicId);
        if (m.find())
            username = m.group();
        else
            return null;

        // split the username using the '.' separator
        String[] sipnameElements = username.split("\\.");

        // String.split drops trailing empty pieces, so "bob.@d" gives the single part [bob].
        return sipnameElements;
    }
}
