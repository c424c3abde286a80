/*
 * Moves multimedia message files to and from a file proxy server whose base URL comes from the
 * engine config, with "get" or "put" appended as the action. Both static calls build a JSON
 * parameter object from the app, message, session and sid values. They send it as a SignedRequest
 * with 10 second connect and read timeouts, and report the outcome in a small result object. That
 * object's Result starts as OTHER_FAILED and becomes SUCCESS only at the end of the success path.
 * Download hands a local File to the request after it executes, while upload sends each local file
 * as a multipart Part and reads back a remote URI for each file name.
 */
package com.belrino.tiger.message;

import com.github.kevinsawicki.http.HttpRequest.HttpRequestException;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.commons.connection.request.Part;
import com.tormerio.commons.connection.request.RequestTask;
import com.tormerio.commons.connection.request.SignedRequest;
import com.tormerio.commons.connection.request.TaskState;
import com.tormerio.sync.Logger;
import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.phone.EngineTigerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiMediaFileLoader {
    /**
     * Action names appended directly, with no separator, to the configured file proxy base URL.
     */
    private final static String URL_ACTION_PUT = "put";
    private final static String URL_ACTION_GET = "get";

    /**
     * JSON keys of the proxy protocol: sesn_id, app_id, mid, sid and to_sid go at the top level,
     * uri sits inside content on download, and meta, code, data and uri are read from the upload
     * response.
     */
    private final static String KEY_SESSION_ID = "sesn_id";
    private final static String KEY_APP_ID = "app_id";
    private final static String KEY_MID = "mid";
    private final static String KEY_SID = "sid";
    private final static String KEY_TO_SID = "to_sid";
    private final static String KEY_TYPE = "type";
    private final static String KEY_DATA = "data";
    private final static String KEY_URI = "uri";
    private final static String KEY_CODE = "code";
    private final static String KEY_META = "meta";
    private final static String KEY_CONTENT = "content";

    /**
     * Connect and read timeouts in milliseconds, 10 * 1000 = 10000, applied to both download and
     * upload requests.
     */
    private static final int HTTP_CONNECTING_TIMEOUT = 10 * 1000;
    private static final int HTTP_READING_TIMEOUT = 10 * 1000;

    /**
     * Fetches remoteFilePath through the proxy's get action and hands localFilePath to the request
     * as the target file. Returns CONNECT_FAILED when execute() reports false or an
     * HttpRequestException is thrown. Returns OTHER_FAILED for any other exception or a
     * JSONException while building params, and SUCCESS only after attachFile returns without
     * throwing.
     */
    public static MultiMediaFileLoader.DownloadResultInfo download(int appId, String messageId, String sessionId, String sid, String remoteFilePath,
                                              String localFilePath) {
        Logger.debug("download(), app id = " + appId + ", mid = " + messageId + ", session id = " + sessionId + ", sid = " + sid
                + ", remote file path = " + remoteFilePath + ", local file path = " + localFilePath);

        MultiMediaFileLoader.DownloadResultInfo result = new MultiMediaFileLoader.DownloadResultInfo();
        // Default outcome: every early return below that sets no other value reports OTHER_FAILED.
        result.result = MultiMediaFileLoader.Result.OTHER_FAILED;

        try {
            //get protocol params
            JSONObject params = new JSONObject();
            params.put(KEY_APP_ID, appId);
            params.put(KEY_MID, messageId);
            params.put(KEY_SESSION_ID, sessionId);
            params.put(KEY_SID, sid);

            // The remote path is nested as content.uri, not placed at the top level, e.g.
            // {"app_id":1, ..., "content":{"uri":"/a/b.jpg"}}.
            JSONObject content = new JSONObject();
            content.put(KEY_URI, remoteFilePath);
            params.put(KEY_CONTENT, content);
            Logger.debug("download(), params = " + params);

            //send request
            String url = EngineTigerImpl.getInstance().getConfig().getString(HSConfigContainer.HSConfigKey.URL_FILE_PROXY_SERVER) + URL_ACTION_GET;
            SignedRequest request =
                    new SignedRequest(url,HttpMethod.GET, params);
            request.setFollowRedirects(true);
            request.setConnectTimeout(HTTP_CONNECTING_TIMEOUT);
            request.setReadTimeout(HTTP_READING_TIMEOUT);
            try {
                if (request.execute()) {
                    //download success, save content to local file path
                    File f = new File(localFilePath);
                    // Reached only when execute() returned true; an exception thrown here is
                    // caught below and counted as OTHER_FAILED, not CONNECT_FAILED.
                    request.attachFile(f);
                } else {
                    // The body is logged before returning so a refused server reply shows up in
                    // debug output.
                    Logger.debug("download(), request.body = " + request.getBody());

                    //connecting server failed
                    result.result = MultiMediaFileLoader.Result.CONNECT_FAILED;
                    return result;
                }
            } catch(HttpRequestException e) {
                e.printStackTrace();
                Logger.debug("download(), receiving file failed, HttpRequestException happens");
                // HttpRequestException is caught before the generic Exception so transport
                // failures are reported as CONNECT_FAILED.
                result.result = MultiMediaFileLoader.Result.CONNECT_FAILED;
                return result;
            }catch (Exception e) {
                e.printStackTrace();
                Logger.debug("download(), receiving file failed, Exception happens");
                // Result still holds OTHER_FAILED here.
                return result;
            }
            //download success
            result.result = MultiMediaFileLoader.Result.SUCCESS;
            Logger.debug("download(), finish with success");
            return result;
        } catch (JSONException e) {
            e.printStackTrace();

            //exception will return unknow exception.
            return result;
        }
    }

    /**
     * Sends every path in localFilePathes, paired with the content type at the same index, to the
     * proxy's put action and returns one remote URI or web URL per file in input order. The
     * response must carry meta.code 200 and a data object keyed by each file's bare name. For
     * example, uploading /sd/x/a.jpg reads data["a.jpg"].uri, so two paths that share a file name
     * read the same entry.
     */
    public static MultiMediaFileLoader.UploadResultInfo upload(int appId, String messageId, String sessionId, String type, String sid, String[] contentTypes, String[] localFilePathes) {
        Logger.debug("upload(), app id = " + appId + ", mid = " + messageId + ", session id = " + sessionId + ", type = " + type
                + ", target sid = " + sid + ", content types = " + Arrays.toString(contentTypes) + ", local file pathes = " + Arrays.toString(localFilePathes));
        // A length mismatch throws only when Logger is in debug mode; otherwise the method goes
        // on.
        if (localFilePathes.length != contentTypes.length) {
            if (Logger.isDebugMode())
                throw new RuntimeException("length of local file pathes is not equal to length of content types");
        }

        MultiMediaFileLoader.UploadResultInfo result = new MultiMediaFileLoader.UploadResultInfo();
        result.result = MultiMediaFileLoader.Result.OTHER_FAILED;

        List<Part> parts = new ArrayList<Part>();
        // File names are kept in input order because the response is looked up by name, not by
        // position.
        String fileNames[] = new String[localFilePathes.length];
        try {
            //get protocol params
            JSONObject params = new JSONObject();
            params.put(KEY_APP_ID, appId);
            params.put(KEY_MID, messageId);
            params.put(KEY_SESSION_ID, sessionId);
            params.put(KEY_TYPE, type);
            params.put(KEY_TO_SID, sid);

            //create part of every files
            for (int i = 0; i < localFilePathes.length; ++i) {
                File file = new File(localFilePathes[i]);
                fileNames[i] = file.getName();
                Part part;
                try {
                    // Both the part name and the file name are the bare file name, which is what
                    // the response is keyed on; the opened stream is closed in the finally block,
                    // not here.
                    part = new Part(file.getName(), file.getName(),
                            contentTypes[i], new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Logger.debug("upload(), file exception happens");
                    // Returning from inside the try still runs the finally block, which closes the
                    // streams of parts already added; the failing file never got a Part.
                    return result;
                }
                parts.add(part);
            }
            //send request
            String url = EngineTigerImpl.getInstance().getConfig().getString(HSConfigContainer.HSConfigKey.URL_FILE_PROXY_SERVER) + URL_ACTION_PUT;
            SignedRequest request = SignedRequest.create(url, params, parts);
            request.setConnectTimeout(HTTP_CONNECTING_TIMEOUT);
            request.setReadTimeout(HTTP_READING_TIMEOUT);

            // Only a FINISHED task state counts as a completed exchange with the server; any other
            // state gives CONNECT_FAILED.
            RequestTask requestTask = new RequestTask(request);
            requestTask.execute();
            if (requestTask.getState() != TaskState.FINISHED) {
                Logger.debug("upload(), connection status invalid = " + requestTask.getState());
                result.result = MultiMediaFileLoader.Result.CONNECT_FAILED;
                return result;
            }

            //parse response
            JSONObject resultJson = requestTask.getResult();
            Logger.debug("upload(), json response = " + requestTask.getResult());
            if (resultJson == null) {
                return result;
            }
            // With org.json, getJSONObject and getInt throw JSONException for a missing or
            // mistyped key, and the catch below turns that into OTHER_FAILED.
            JSONObject meta = resultJson.getJSONObject(KEY_META);
            if (meta == null) {
                return result;
            }
            int statusCode = meta.getInt(KEY_CODE);
            Logger.debug("upload(), status code = " + statusCode);
            if (STATUS_CODE_OK != statusCode) {
                return result;
            }

            //save result
            JSONObject data = resultJson.getJSONObject(KEY_DATA);
            // The array is assigned before the loop fills it, so if a later name is missing from
            // data the result can hold a partly filled array while reporting OTHER_FAILED.
            result.remoteFilePathesOrWebUrls = new String[fileNames.length];
            for (int i = 0; i < fileNames.length; ++i) {
                JSONObject json = data.getJSONObject(fileNames[i]);
                result.remoteFilePathesOrWebUrls[i] = json.getString(KEY_URI);
            }
            result.result = MultiMediaFileLoader.Result.SUCCESS;
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, early returns included, closing each Part's stream; close
            // failures are logged, not rethrown.
            if (parts != null) {
                try {
                    for (Part part : parts) {
                        InputStream is = part.getStream();
                        if (is != null) {
                            is.close();
                        }
                    }
                } catch (IOException e) {
                    Logger.error("Close InputStream Error : " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Value of meta.code that an upload response must carry to count as success.
     */
    private static final int STATUS_CODE_OK = 200;

    /**
     * CONNECT_FAILED means the request did not complete; OTHER_FAILED covers local file, JSON and
     * server status failures.
     */
    public enum Result {
        SUCCESS,
        CONNECT_FAILED,
        OTHER_FAILED,
    }

    public static class UploadResultInfo {
        public MultiMediaFileLoader.Result result;
        /**
         * Null unless the response's data object was reached; on SUCCESS it has one entry per
         * uploaded file, in input order.
         */
        public String[] remoteFilePathesOrWebUrls;

        /**
         * Multi-line dump between dashed rules for debug logging; a null array prints as null.
         */
        @Override
        public String toString() {
            String s = "";
            s += "\n result = " + result;
            s += "\n remote file pathes or web urls = " + (remoteFilePathesOrWebUrls == null ? null : Arrays.toString(remoteFilePathesOrWebUrls));
            StringBuilder sb = new StringBuilder();
            sb.append("UploadResult:");
            sb.append("\n-----------------------------------------------");
            sb.append(s);
            sb.append("\n-----------------------------------------------\n");
            return sb.toString();
        }
    }

    /**
     * Download outcome carries only the Result; no path or URL is returned.
     */
    public static class DownloadResultInfo {
        public MultiMediaFileLoader.Result result;

        @Override
        public String toString() {
            String s = "";
            s += "\n result = " + result;
            StringBuilder sb = new StringBuilder();
            sb.append("DownloadResult:");
            sb.append("\n-----------------------------------------------");
            sb.append(s);
            sb.append("\n-----------------------------------------------\n");
            return sb.toString();
        }
    }
}
