/*
 * Keeps an in-memory table of calling rates, loaded from a semicolon-separated file in app
 * storage, and finds the rate that applies to a phone number. The single instance first seeds that
 * file by inflating a bundled compressed asset. Next, if the configured rate-file name differs
 * from the one recorded in shared preferences, it downloads and inflates the newer file on a
 * background thread. Finally it loads the table. The download thread overwrites the file, records
 * the new name and reloads, so lookups see the asset data first and the downloaded data later.
 */
package com.belrino.moplusapp.setting;

import android.content.Context;

import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;
import com.belrino.moplusapp.utils.UIConstant;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

public class SmsRateManager {
    /**
     * Created once per process by getInstance, keeping the first caller's Context.
     */
    private static SmsRateManager instance;
    private static final String smsRateFileName = "smsrate.data";
    private static final String smsRateAssetName = "SMSRate20140313.in";
    Thread fetchRateFileThread;

    /**
     * loadData replaces this list as a whole rather than changing it in place, so a lookup on
     * another thread iterates a complete list, either the old one or the new one.
     */
    private volatile List rateDataList;

    Context context;

    public static synchronized SmsRateManager getInstance(Context context) {
        if (instance == null) {
            instance = new SmsRateManager(context);
        }
        return instance;
    }

    private SmsRateManager(Context context) {
        this.context = context;
        rateDataList = new ArrayList();
        tryCopyAssetRateFileToDisk();
        checkAnyUpdateRateFile();
        loadData();
    }

    /**
     * Lines with exactly three fields are passed in order to CallingRate; other lines are skipped.
     * If the file cannot be opened the table becomes empty, and if reading fails midway the lines
     * read so far are kept.
     */
    final void loadData() {
        List newList = new ArrayList();
        try {
            FileInputStream rateLines = context.openFileInput(smsRateFileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(rateLines));
            String line = null;
            while ((line = br.readLine()) != null) {
                String[] arrValues = line.split(";");
                if (arrValues.length == 3) {
                    CallingRate callingRate = new CallingRate(arrValues[0], arrValues[1], arrValues[2]);
                    newList.add(callingRate);
                }
            }
            br.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        rateDataList = newList;
    }

    /**
     * Runs only when the data file does not exist yet, so a file fetched earlier is never
     * overwritten by the bundled copy.
     */
    private void tryCopyAssetRateFileToDisk() {
        FileOutputStream fos;
        InputStream ins;
        try {
            File file = new File(context.getFilesDir(), smsRateFileName);
            if (!file.exists()) {
                ins = context.getAssets().open(smsRateAssetName);
                fos = context.openFileOutput(smsRateFileName, Context.MODE_PRIVATE);

                // The asset is zlib-compressed; inflation is streamed straight into the private
                // file 256 bytes at a time.
                InflaterInputStream inputStream = new InflaterInputStream(ins);
                byte[] buffer = new byte[256];
                int readLen = 0;
                while ((readLen = inputStream.read(buffer)) >= 0) {
                    fos.write(buffer, 0, readLen);
                }

                fos.close();
                ins.close();
                // Records the asset name as the current file, so checkAnyUpdateRateFile downloads
                // only when the configured name differs from it.
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                        .putString("SmsRateFileName", smsRateAssetName).commit();
            }
        }
        catch (IOException e) {
            Logger.debug(e.getMessage());
        }
    }

    /**
     * Starts a download only when the configured name is non-empty and differs from the recorded
     * one, and only if no fetch thread is already set. It returns at once without waiting for the
     * result.
     */
    public void checkAnyUpdateRateFile() {
        String currentFileName = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("SmsRateFileName", null);
        final String newFileNameFromConfig = ConfigReader.getString("Application", "RateFiles", "SMSRateFileName");
        if ((currentFileName == null || !currentFileName.equals(newFileNameFromConfig))
                && newFileNameFromConfig.length() > 0) {
            if (fetchRateFileThread == null) {
                // fetch remote smsrate.data
                fetchRateFileThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpParams requestParams = new BasicHttpParams();
                            HttpConnectionParams.setConnectionTimeout(requestParams, 30000);
                            HttpConnectionParams.setSoTimeout(requestParams, 30000);
                            String url = UIConstant.getServerURL("Rates") + newFileNameFromConfig;
                            HttpGet get = new HttpGet(url);
                            HttpClient client = new DefaultHttpClient(requestParams);
                            HttpResponse response = client.execute(get);
                            Logger.debug("code:" + response.getStatusLine().getStatusCode());
                            // Any status other than 200, or an empty body, leaves the existing
                            // file and the recorded name unchanged.
                            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                                byte[] entityData = EntityUtils.toByteArray(response.getEntity());
                                if (entityData.length > 0) {
                                    // The whole body is inflated into memory before the file is
                                    // opened, so a corrupt download throws before the existing
                                    // data file is truncated.
                                    ByteArrayOutputStream inflated = new ByteArrayOutputStream();
                                    InflaterInputStream inputStream = new InflaterInputStream(new ByteArrayInputStream(
                                            entityData));
                                    byte[] buffer = new byte[256];
                                    int readLen = 0;
                                    while ((readLen = inputStream.read(buffer)) >= 0) {
                                        inflated.write(buffer, 0, readLen);
                                    }
                                    FileOutputStream fos;
                                    fos = context.openFileOutput(smsRateFileName, Context.MODE_PRIVATE);
                                    try {
                                        inflated.writeTo(fos);
                                    }
                                    finally {
                                        fos.close();
                                    }
                                    // The new name is recorded only after the file is fully
                                    // written, so a failed download is tried again on a later
                                    // check.
                                    context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                                            .putString("SmsRateFileName",
                                                    newFileNameFromConfig).commit();
                                    loadData();
                                }
                            }
                        }
                        catch (Exception e) {
                            Logger.error("response error!" + e.getMessage());
                        }
                        finally {
                            // Cleared whatever the outcome, so a later call can start another
                            // fetch.
                            fetchRateFileThread = null;
                        }
                    }
                });
                fetchRateFileThread.start();
            }
        }
    }

    // picks the rate whose code is the longest prefix of the number
    public CallingRate getRateFromFormattedNumber(String formattedNumber) {
        Logger.debug("formateNumber :" + formattedNumber);
        CallingRate result = null;
        // Numbers without a leading "+" return null. After the "+" is stripped, each code is
        // compared character by character against the start of the number.
        if (!formattedNumber.startsWith("+")) {
            Logger.debug("illegal PhoneNumber");
        }
        else {
            formattedNumber = formattedNumber.substring(1);
            int length = 0;
            for (CallingRate rate : (List<CallingRate>) rateDataList) {
                int rateLength = 0;
                while (rateLength < Math.min(formattedNumber.length(), rate.getCode().length())) {
                    if (formattedNumber.charAt(rateLength) != rate.getCode().charAt(rateLength)) {
                        break;
                    }
                    ++rateLength;
                }
                // A rate that matches only part of its code, or matches fewer characters than the
                // best so far, keeps the previous result; on a tie the later rate wins. Example
                // with "+8613": "86" matches 2 of 2 characters and becomes the result. "861" then
                // matches 3 of 3, and since 3 ≥ 2 it replaces "86". "87" would match 1 of 2 and be
                // ignored.
                if (rateLength < length || rateLength != rate.getCode().length()) {
                    rate = result;
                }
                else {
                    length = rateLength;
                }
                result = rate;
            }
        }

        return result;
    }

}
