/*
 * Computes the difference between the Gmail contact names stored locally and the record of names
 * already uploaded, encodes it as JSON, and posts it to a configured server. On success it updates
 * the uploaded record. execute drives everything: it builds diffs with getContactDiffs and
 * getContactsDiff, groups them with getDiffJSONContent, chooses a plain JSON post or a compressed
 * file part by diff count, and maps the server status to 13 or 22. Both senders make up to three
 * attempts while the request fails to finish or the server reports 500. The server URL is read
 * once, at construction.
 */
package com.belrino.tiger.contacts;

import com.tormerio.account.api.AccountApi;
import com.tormerio.account.api.AccountBase;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.request.RequestTask;
import com.tormerio.commons.connection.request.SignedRequest;
import com.tormerio.commons.connection.request.Part;
import com.tormerio.commons.connection.request.TaskState;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.contacts.util.ContactHelper;
import com.tormerio.sync.Logger;
import com.belrino.tiger.dao.GmailContactDao;
import com.belrino.tiger.dao.UploadedGmailDao;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Class GmailContactSynchronizer
 *
 *         Gamil联系人上传类
 */

public class GmailContactSynchronizer
{
    /**
     * Paths appended to the configured server URL; upload and clear both post to the upload path,
     * and update posts to the update path.
     */
    private static final String UPLOAD_URI = "/upload";
    private static final String UPDATE_URI = "/update";

    private String serverURL;

    private static final String KEY_MID = "mid";
    private static final String KEY_GMAIL = "gmail";
    private static final String KEY_NAME = "name";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_SESSION_ID = "sesn_id";

    /**
     * Group names under which getDiffJSONContent files additions, deletions and name changes.
     */
    private static final String KEY_ADDED = "added";
    private static final String KEY_DELETED = "deleted";
    private static final String KEY_UPDATED = "updated";

    /**
     * 200, 400 and 500 are compared with the "meta.code" value in the server's reply; 1001 and
     * 1002 are produced locally, for an unfinished request and a missing account.
     */
    private static final int STATUS_CODE_OK = 200;
    private static final int STATUS_CODE_BAD_REQUEST = 400;
    private static final int STATUS_CODE_SERVER_EXCEPTION = 500;
    private static final int STATUS_CODE_NETWORK_ERROR = 1001;
    private static final int STATUS_CODE_NO_MAIN_ACCOUNT = 1002;

    /**
     * Sync types for execute: upload resends every local contact, update sends only changes since
     * the last recorded upload, and clear posts an empty contact set.
     */
    public static final int SYNC_TYPE_UPLOAD = 0;

    public static final int SYNC_TYPE_UPDATE = 1;

    public static final int SYNC_TYPE_CLEAR = 2;

    private UploadedGmailDao gmailUploadDao;

    public GmailContactSynchronizer()
    {
        gmailUploadDao = UploadedGmailDao.getInstance();
        // Read from the "gmailContacts" configuration section; execute appends the upload or
        // update path to it.
        serverURL = ConfigReader.getString("gmailContacts", "ServerURL");
    }

    // returns 13 when the sync succeeded, 22 otherwise
    public int execute(int theSyncType)
    {
        Logger.debug("updateContacts");
        int statusCode = STATUS_CODE_OK;
        if (theSyncType == SYNC_TYPE_UPLOAD)
        {
            // Emptying the uploaded record first means getContactDiffs sees nothing uploaded and
            // marks every local contact as added.
            gmailUploadDao.truncateTable();
        }
        // This list stays empty, so jsonDeleted built from it is always an empty object, and a
        // clear sends {"gmail":{}}.
        ArrayList<ContactDiffInfo> difflist = new ArrayList<ContactDiffInfo>();
        // Despite its name, this list also holds DELETE entries for names that were uploaded but
        // no longer exist locally.
        ArrayList<ContactDiffInfo> difflistAddedOrUpdated = getContactDiffs();
        JSONObject jsonAddedOrUpdated = getDiffJSONContent(difflistAddedOrUpdated);
        JSONObject jsonDeleted = getDiffJSONContent(difflist);
        try
        {

            JSONObject jsonContacts = new JSONObject();
            switch (theSyncType)
            {

                case SYNC_TYPE_UPLOAD:
                    // Upload sends only the "added" group; with no additions it sends an empty one,
                    // so the server keeps no Gmail contacts for this account.
                    jsonContacts.put(KEY_GMAIL, jsonAddedOrUpdated.has(KEY_ADDED)
                            ? jsonAddedOrUpdated.getJSONObject(KEY_ADDED)
                            : new JSONObject());
                    break;
                case SYNC_TYPE_UPDATE:
                    // Update sends every group that is present, for example
                    // {"added":{...},"deleted":{...}}, so additions, name changes and deletions go
                    // together.
                    jsonContacts.put(KEY_GMAIL, jsonAddedOrUpdated);
                    break;
                case SYNC_TYPE_CLEAR:
                    jsonContacts.put(KEY_GMAIL, jsonDeleted);
                    break;
            }

            Logger.debug("jsonContacts: " + jsonContacts.toString());
            // Each of the three sync types puts a "gmail" key, so this matches only when
            // theSyncType is none of them; the result is then 22 and no request is made.
            if (jsonContacts.toString().equals("{}"))
            {
                Logger.debug("updateContacts() end, jsonContacts is empty");
                return 22;
            }
            // Clear shares the upload path with upload; only update uses the update path.
            URI theUri = new URI(serverURL
                    + (theSyncType == SYNC_TYPE_UPDATE
                            ? UPDATE_URI
                            : UPLOAD_URI));
            // fewer than 100 diffs use string post
            if (difflistAddedOrUpdated.size() < 100)
            {
                statusCode = sendSyncPost(jsonContacts, theUri);
            }
            // else use file post
            else
            {
                // The file post serializes and compresses the same JSON and sends it as a
                // multipart part instead of a request body.
                statusCode = uploadContactFile(jsonContacts, theUri);
            }
        }
        catch (JSONException e)
        {
            // Here a JSONException comes from building the body or reading "meta.code" in
            // sendSyncPost; it is treated as 400, so execute returns 22.
            statusCode = STATUS_CODE_BAD_REQUEST;
            e.printStackTrace();
        }
        catch (URISyntaxException e)
        {
            statusCode = STATUS_CODE_BAD_REQUEST;
            e.printStackTrace();
        }
        if (statusCode == STATUS_CODE_OK)
        {
            // The diffs are recorded as uploaded only after a 200, so after a failure the same
            // changes are diffed again next time. A clear leaves the server with no Gmail
            // contacts, so the uploaded record is emptied instead.
            if (theSyncType == SYNC_TYPE_CLEAR)
            {
                gmailUploadDao.truncateTable();
            }
            else
            {
                // After an upload or update, the whole diff list, DELETE entries included, is
                // passed to the uploaded-record DAO.
                gmailUploadDao.save(difflistAddedOrUpdated);
            }
        }

        difflistAddedOrUpdated.clear();
        Logger.debug("updateContacts() end.");
        // Any status other than 200 gives 22, whether it is a server code such as 400 or a local
        // 1001 or 1002.
        return statusCode == STATUS_CODE_OK
                ? 13
                : 22;
    }

    private ArrayList<ContactDiffInfo> getContactDiffs()
    {
        Logger.debug("getContactDiffs()");
        ArrayList<ContactDiffInfo> difflist;
        // Both maps are keyed by the value that becomes diffInfo.value, with the contact name as
        // the map value.
        HashMap<String, String> uploadedGmailMap = gmailUploadDao.getUploadedGmailNames();

        HashMap<String, String> gmailMap = GmailContactDao.getInstance().getGmailNames();
        Logger.info("gmail size:" + gmailMap.size());
        // Both maps are emptied after diffing; getContactsDiff has already removed the matched
        // keys from the uploaded map.
        difflist = getContactsDiff(gmailMap, uploadedGmailMap);
        uploadedGmailMap.clear();
        gmailMap.clear();
        Logger.debug("getContactDiffs() end. difflist.size() = "
                + (difflist == null
                        ? null
                        : difflist.size()));
        return difflist;
    }

    /**
     * Compares two key-to-name maps. Example: local {a:"Ann", b:"Bob2"} and uploaded {b:"Bob",
     * c:"Cy"} give a ADD "Ann", b UPDATE "Bob2" and c DELETE "Cy". An empty local map yields no
     * diffs even when names were uploaded before.
     */
    private ArrayList<ContactDiffInfo> getContactsDiff(HashMap<String, String> theLocalContacts,
            HashMap<String, String> theUploadedContacts)
    {
        Logger.info("getContactsDiff(), localContacts.size = " + theLocalContacts.size()
                + ", uploadedContacts.size = " + theUploadedContacts.size());

        ArrayList<ContactDiffInfo> diffs = new ArrayList<ContactDiffInfo>();
        if (theLocalContacts.size() != 0)
        {
            // With nothing uploaded, every local entry is an addition, and the per-key lookups
            // below are skipped.
            if (theUploadedContacts.size() == 0)
            {
                Set<String> keys = theLocalContacts.keySet();
                Iterator<String> iter = keys.iterator();
                while (iter.hasNext())
                {
                    String elKey = iter.next();
                    ContactDiffInfo diffInfo = new ContactDiffInfo();
                    diffInfo.value = elKey;
                    diffInfo.name = theLocalContacts.get(elKey);
                    diffInfo.diffType = ContactDiffInfo.DiffType.ADD;
                    diffs.add(diffInfo);
                }
            }
            else
            {
                Set<String> keys = theLocalContacts.keySet();
                Iterator<String> iter = keys.iterator();
                while (iter.hasNext())
                {
                    String elKey = iter.next();
                    if (!theUploadedContacts.containsKey(elKey))
                    {
                        ContactDiffInfo diffInfo = new ContactDiffInfo();
                        diffInfo.value = elKey;
                        diffInfo.name = theLocalContacts.get(elKey);
                        diffInfo.diffType = ContactDiffInfo.DiffType.ADD;
                        diffs.add(diffInfo);
                    }
                    else
                    {
                        // The same key with a different name is an update carrying the local name;
                        // an unchanged name adds nothing.
                        if (!theLocalContacts.get(elKey).equals(theUploadedContacts.get(elKey)))
                        {
                            ContactDiffInfo diffInfo = new ContactDiffInfo();
                            diffInfo.value = elKey;
                            diffInfo.name = theLocalContacts.get(elKey);
                            diffInfo.diffType = ContactDiffInfo.DiffType.UPDATE;
                            diffs.add(diffInfo);
                        }
                        // Removing matched keys changes the caller's map, so what remains
                        // afterwards is exactly the uploaded names that no longer exist locally.
                        theUploadedContacts.remove(elKey);
                    }
                }

                keys = theUploadedContacts.keySet();
                iter = keys.iterator();
                while (iter.hasNext())
                {
                    String elKey = iter.next();
                    ContactDiffInfo diffInfo = new ContactDiffInfo();
                    diffInfo.value = elKey;
                    diffInfo.name = theUploadedContacts.get(elKey);
                    diffInfo.diffType = ContactDiffInfo.DiffType.DELETE;
                    diffs.add(diffInfo);
                }
                Logger.info("getContactsDiff() end. diffs.size = " + diffs.size());
            }
        }
        return diffs;
    }

    /**
     * Builds {"added":{key:{"name":...}},"updated":{...},"deleted":{...}} and leaves out empty
     * groups, so an empty diff list yields {}. A key repeated within one group keeps its last
     * entry.
     */
    private JSONObject getDiffJSONContent(ArrayList<ContactDiffInfo> theDifferentContacts)
    {
        JSONObject result = new JSONObject();
        JSONObject jsonAdded = new JSONObject();
        JSONObject jsonUpdated = new JSONObject();
        JSONObject jsonDeleted = new JSONObject();
        try
        {
            for (ContactDiffInfo diffInfo : theDifferentContacts)
            {
                JSONObject jsonDiff = new JSONObject();
                jsonDiff.put(KEY_NAME, diffInfo.name);

                switch (diffInfo.diffType)
                {
                    case ADD:
                        jsonAdded.put(diffInfo.value, jsonDiff);
                        break;
                    case UPDATE:
                        jsonUpdated.put(diffInfo.value, jsonDiff);
                        break;
                    case DELETE:
                        jsonDeleted.put(diffInfo.value, jsonDiff);
                        break;
                }
            }

            if (jsonAdded.length() > 0)
            {
                result.put(KEY_ADDED, jsonAdded);
            }

            if (jsonUpdated.length() > 0)
            {
                result.put(KEY_UPDATED, jsonUpdated);
            }

            if (jsonDeleted.length() > 0)
            {
                result.put(KEY_DELETED, jsonDeleted);
            }
        }
        catch (JSONException e)
        {
            // An exception inside the loop happens before any group is put, so the caller then
            // receives {}.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Posts {app_id, mid, sesn_id, contacts} as a signed JSON body. It returns meta.code from the
     * reply, 1002 when there is no account, or 1001 when the last attempt did not finish.
     */
    private int sendSyncPost(JSONObject jsonContacts, URI theUri) throws JSONException
    {
        int statusCode = STATUS_CODE_OK;
        AccountBase account = AccountApi.getInstance().getAccount();
        if (null == account)
        {
            statusCode = STATUS_CODE_NO_MAIN_ACCOUNT;
        }
        else
        {
            Logger.debug("sendUploadPost()");
            Logger.debug(theUri.toString());

            JSONObject jsonObj = new JSONObject();
            jsonObj.put(KEY_APP_ID, AccountApi.getInstance().getAppId());
            jsonObj.put(KEY_MID, account.getMid());
            jsonObj.put(KEY_SESSION_ID, account.getSessionId());
            jsonObj.put("contacts", jsonContacts);
            Logger.debug(jsonObj.toString());

            SignedRequest signedRequest = new SignedRequest(theUri.toString(), HttpMethod.POST, jsonObj);
            RequestTask task = new RequestTask(signedRequest);

            task.setTag("HSURLConnection Synchronous");

            // Up to three attempts: a finished reply with any code other than 500 returns at once,
            // while a 500 or an unfinished task tries again. After three failures the last status,
            // 500 or 1001, is returned.
            for (int i = 0; i < 3; i++)
            {
                task.execute();
                if (task.getState() == TaskState.FINISHED)
                {
                    Logger.info("HSURLConnection Synchronous", task.getResult().toString());
                    // A reply without "meta" or "code" throws JSONException, which reaches execute
                    // and becomes 400.
                    statusCode = task.getResult().getJSONObject("meta").getInt("code");
                    if (statusCode != STATUS_CODE_SERVER_EXCEPTION)
                    {
                        return statusCode;
                    }
                }
                else
                {
                    Logger.info("HSURLConnection Synchronous", "Post Failed : " + task.getState());
                    statusCode = STATUS_CODE_NETWORK_ERROR;
                }
            }
            Logger.info("sendUploadPost() end. statusCode : " + statusCode);
        }
        return statusCode;
    }

    /**
     * Sends the same account fields as sendSyncPost, but as form parameters, with the contacts
     * JSON compressed into a multipart part named "contacts".
     */
    private int uploadContactFile(JSONObject jsonContacts, URI theUri)
    {
        Logger.debug("Upload contact file");
        AccountBase account = AccountApi.getInstance().getAccount();
        if (null == account)
        {
            return STATUS_CODE_NO_MAIN_ACCOUNT;
        }

        Logger.debug(theUri.toString());

        JSONObject parameters = new JSONObject();
        List<Part> attachments = new ArrayList<Part>();
        int statusCode = STATUS_CODE_OK;
        InputStream is = null;
        try
        {
            // The whole JSON is serialized and compressed in memory before the request is built.
            byte[] compressedContent = getCompressedDataOfUpload(jsonContacts);
            is = new ByteArrayInputStream(compressedContent);
            parameters.put(KEY_APP_ID, AccountApi.getInstance().getAppId());
            parameters.put(KEY_MID, account.getMid());
            parameters.put(KEY_SESSION_ID, account.getSessionId());

            Part part = new Part("contacts", "contacts", "application/json", is);
            attachments.add(part);
            SignedRequest signedPostRequest = SignedRequest.create(theUri.toString(), parameters, attachments);
            RequestTask signedPostTask = new RequestTask(signedPostRequest);
            // Same retry rule as sendSyncPost: three attempts, repeating only on 500 or an
            // unfinished task.
            for (int i = 0; i < 3; i++)
            {
                signedPostTask.execute();

                if (signedPostTask.getState() == TaskState.FINISHED)
                {
                    String taskResult = signedPostTask.getResult().toString();
                    Logger.info(taskResult);
                    statusCode = signedPostTask.getResult().getJSONObject("meta").getInt("code");
                    if (statusCode != STATUS_CODE_SERVER_EXCEPTION)
                    {
                        return statusCode;
                    }
                }
                else
                {
                    Logger.info("Post Failed : " + signedPostTask.getState());
                    statusCode = STATUS_CODE_NETWORK_ERROR;

                }
            }
        }
        catch (JSONException e)
        {
            // This JSONException is caught here rather than in execute, so execute gets 400 and
            // returns 22.
            statusCode = STATUS_CODE_BAD_REQUEST;
            e.printStackTrace();
        }
        finally
        {
            // The stream is closed on every path, including the early returns from inside the
            // loop.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    Logger.error("Close InputStream Error : " + e.getMessage());
                }
            }
        }
        Logger.info("Upload contact file end. statusCode : " + statusCode);
        return statusCode;
    }

    private byte[] getCompressedDataOfUpload(JSONObject jsonContacts)
    {
        Logger.debug("getCompressedStringOfUpload()");
        String jsonDataForUpload = jsonContacts.toString();
        return ContactHelper.compressString(jsonDataForUpload);
    }
}
