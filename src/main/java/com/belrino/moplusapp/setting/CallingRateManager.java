/*
 * Keeps an in-memory table of calling rates, each parsed from one semicolon-separated line of a
 * file in the app's private storage. On first construction the bundled compressed asset is
 * inflated into that file if the file is absent. A background HTTP download starts if the
 * configured rate file name differs from the name recorded in shared preferences. The file is then
 * parsed into the list. A successful download overwrites the file, records the new name and
 * reloads the list, so lookups may see the asset rates first and the downloaded ones later. A
 * lookup picks the entry whose code is the longest prefix of a number written with a leading plus.
 */
package com.belrino.moplusapp.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;

import com.tormerio.commons.config.ConfigReader;
import com.tormerio.sync.Logger;

import com.belrino.moplusapp.utils.UIConstant;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class CallingRateManager {
    /**
     * The first caller's context is kept for the life of the singleton and used for every file,
     * asset and preference access.
     */
    Context context=null;
    private static CallingRateManager instance = null;
    /**
     * Both the asset copy and the download write this private file, and loadData reads it.
     */
    private final static String CallRateFileName = "rate.data";
    /**
     * The asset is read through InflaterInputStream, so it holds deflate-compressed data; its name
     * is also the first value stored under "RateFileName".
     */
    private final static String CallRateAssetName = "rate20121220.in";
    /**
     * Raw list of CallingRate objects, refilled in place by loadData and scanned by
     * getRateFromFormattedNumber; both methods lock this object, so a reload never interleaves
     * with a lookup.
     */
    private List rateDataList;
    
    /**
     * Order matters: the copy records the asset name before the update check compares against it.
     * loadData here reads whatever is on disk now, while a started download reloads the list later
     * from its own thread.
     */
    private CallingRateManager( Context context ){
        this.context = context;
        rateDataList = new ArrayList();
        tryCopyAssetRateFileToDisk();
        checkAnyUpdateRateFile();
        loadData();
    }
    
    /**
     * Static synchronization ensures only one instance is built; the context passed on later calls
     * is ignored.
     */
    synchronized public static CallingRateManager getInstance(Context context){
        if( instance == null )
            instance = new CallingRateManager( context );
        return instance;
    }
    
    /**
     * Lines must split into exactly three fields. Because split drops trailing empty strings,
     * "44;name;" yields two tokens and is skipped.
     */
    synchronized final void loadData() {        
        BufferedReader buff = null;
        try {
            // Clearing first means a failed open leaves an empty table rather than the previous
            // entries.
            rateDataList.clear();
            // If neither the copy nor a download has produced the file, this throws
            // FileNotFoundException, which is caught below and leaves the list empty.
            FileInputStream fIn = context.openFileInput(CallRateFileName);
            buff = new BufferedReader( new InputStreamReader( fIn ) );
            String line = "";
            while ( (line = buff.readLine()) != null) {
               String[] tokens = line.split(";");
               if ( tokens.length == 3 ) {
                   CallingRate rate = new CallingRate(tokens[0],tokens[1],tokens[2]);
                   rateDataList.add(rate);
               }
            } 
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if ( buff != null ) {
                try {
                    buff.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void tryCopyAssetRateFileToDisk(){
        try {
            String filePath = context.getFilesDir()+File.separator+CallRateFileName;
            File file = new File(filePath);
            // Returning when the file exists means a downloaded file is never replaced by the
            // asset on later starts.
            if(file.exists())   return;
            
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open(CallRateAssetName);
            // Mode 0 is MODE_PRIVATE and overwrites any existing file.
            OutputStream os = context.openFileOutput( CallRateFileName, 0);
            InflaterInputStream zipIn = new InflaterInputStream(inputStream);
            byte[] buffer=new byte[256];  
            int c; 
            // read returns -1 at end of stream; a zero-length read just loops again.
            while((c =zipIn.read(buffer))>= 0){  
                os.write(buffer,0,c);  
            }  
            
            os.close();  
            inputStream.close();
            // The asset name is stored only after a complete copy; any IOException skips this and
            // leaves "RateFileName" unset.
            SharedPreferences shardPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            Editor editor = shardPreferences.edit();
            editor.putString("RateFileName", CallRateAssetName);        
            editor.commit();
        }catch( IOException e ){
            Logger.log( e.getMessage() );
        }
    }
    
    /**
     * Non-null while a download is running, so a second call does not start another one.
     */
    Thread fetchRateFileThread;
    /**
     * A fetch starts when no name is stored, or when the stored name differs from a non-empty
     * configured name. For example, stored asset name vs configured "rate2.in" fetches; equal
     * names or an empty configured name do nothing.
     */
    public void checkAnyUpdateRateFile(){
        SharedPreferences shardPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String oldCallRateFileName = shardPreferences.getString("RateFileName", null);
        final String newCallRateFileName = ConfigReader.read("Application", "RateFiles", "CallRateFileName");

        // Mended: with no "RateFileName" stored (the bundled asset could not be copied) this threw
        // a NullPointerException; like SmsRateManager, a missing name now means "fetch".
        if ( (oldCallRateFileName == null || !(oldCallRateFileName.equals(newCallRateFileName))) && newCallRateFileName.length()>0) {
            if ( fetchRateFileThread != null ) {
                return;
            }else{
                fetchRateFileThread = new Thread(new Runnable() {                
                    @Override
                    public void run() {
                        try {         
                            HttpParams param = new BasicHttpParams();  
                            // Both the connect and read timeouts are 30 seconds.
                            int timeoutConnection = 30000;  
                            HttpConnectionParams.setConnectionTimeout( param, timeoutConnection);  
                            int timeoutSocket = 30000;  
                            HttpConnectionParams.setSoTimeout(param, timeoutSocket);
                                
                            // The file name is appended directly to the "Rates" server base with
                            // no separator added.
                            HttpGet httpGet = new HttpGet( UIConstant.getServerURL( "Rates" ) + newCallRateFileName );
                            HttpClient client = new DefaultHttpClient(param);
                            HttpResponse httpResponse = client.execute(httpGet);                    
                            Logger.log("code:"+httpResponse.getStatusLine().getStatusCode());
                            // Only status 200 is accepted; any other code leaves the file and the
                            // stored name untouched.
                            if ( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
                                byte[] result = EntityUtils.toByteArray( httpResponse.getEntity() );
                                if ( result.length > 0 ) {
                                    // The body is inflated fully into memory first, so a corrupt
                                    // download throws before the existing rate file is
                                    // overwritten.
                                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                                    InflaterInputStream zipIn = new InflaterInputStream( new ByteArrayInputStream(result) );
                                    byte[] buffer=new byte[256];  
                                    int c; 
                                    while((c =zipIn.read(buffer))>= 0){  
                                        os.write(buffer,0,c);  
                                    }
                                    os.close();
                                    OutputStream fileOs = context.openFileOutput(CallRateFileName, 0);
                                    fileOs.write(os.toByteArray());
                                    fileOs.close();
                                    SharedPreferences shardPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                                    Editor editor = shardPreferences.edit();
                                    // The new name is recorded only after the file is written, so
                                    // later checks skip this name.
                                    editor.putString("RateFileName", newCallRateFileName);        
                                    editor.commit();
                                    // The reload runs on the worker thread; loadData's lock keeps
                                    // it from overlapping a lookup.
                                    loadData();
                                }
                            }
                        } catch( Exception e) {                    
                            // On any failure the old file and stored name remain, so the next
                            // check tries again.
                            Logger.error("response error!" + e.getMessage());
                        } finally {
                            // Cleared in finally so a later call can start a new fetch even after
                            // a failure.
                            fetchRateFileThread = null;
                        }
                    }
                });
                fetchRateFileThread.start();    
            }
        }
    }
    
    /**
     * Returns null if the number lacks a leading plus or no code matches. Example for
     * "+8613812345678": code "1" mismatches at i=0 and is skipped; "86" matches with i=2; "861"
     * then matches with i=3 and replaces it.
     */
    public synchronized CallingRate getRateFromFormattedNumber(String formateNumber){
        CallingRate callingRate = null;
        Logger.log("formateNumber :" + formateNumber);
        if (!formateNumber.startsWith("+")) {
            Logger.log("illegal PhoneNumber");
        }else{
            formateNumber = formateNumber.substring(1);
            int iMatch = 0;
            // pick the rate whose full code is the longest prefix of the number
            Iterator it = rateDataList.iterator();
            while(it.hasNext()){
                CallingRate rate = (CallingRate)it.next();
                int i = 0;
                // i ends as the length of the common prefix of the number and the code.
                for(i = 0; i < Math.min(formateNumber.length(),rate.getCode().length()); i++){
                    if(formateNumber.charAt(i) != rate.getCode().charAt(i)){
                        break;
                    }
                }
                // A code must match in full (i equals its length) and be at least as long as the
                // best so far; on equal length the later list entry wins.
                if (i < iMatch || i != rate.getCode().length()) {
                    continue;
                }else{
                    iMatch = i;
                    callingRate = rate;
                }
            }
        }
        return callingRate;
    }
}
