/*
 * Uploads the changes in the device's phone numbers and e-mail addresses to a contacts server and
 * records what was sent. updateContacts diffs each source's local name-to-value map against that
 * source's store of previously uploaded entries and groups the changes into added, updated and
 * deleted JSON. It sends them inline in a signed POST, or as a compressed file part when there are
 * 100 or more changes. The two diff lists are kept in fields, so updateContacts must run before
 * the request callbacks; on server code 200 those callbacks write the lists into the stores, so
 * the next run diffs against them. Results are reported as messages posted to the Handler given at
 * construction.
 */
package com.tormerio.contacts;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tormerio.account.api.AccountApi;
import com.tormerio.account.api.AccountBase;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.commons.connection.request.Part;
import com.tormerio.commons.connection.request.RequestTask;
import com.tormerio.commons.connection.request.SignedRequest;
import com.tormerio.commons.connection.request.TaskListener;
import com.tormerio.sync.Logger;
import com.tormerio.contacts.database.LocalContactDao;
import com.tormerio.contacts.database.UploadedEmailsStore;
import com.tormerio.contacts.database.UploadedTelsStore;
import com.tormerio.contacts.util.ContactHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUploader {

    /**
     * Attempt budget shared by both upload paths and by later calls on this instance. Each
     * completed or failed request decrements it, and a retry happens only while it stays above 0,
     * so a fresh instance sends at most three requests.
     */
    int retriesLeft = 3;
    private Handler handler;
    private UploadedTelsStore telStore = UploadedTelsStore.getInstance();
    private UploadedEmailsStore emailStore = UploadedEmailsStore.getInstance();

    /**
     * Read once at construction; an empty value makes updateContacts report 400 without uploading.
     */
    private String serverUrl = ConfigReader.getString("libContacts", "ServerURL");

    /**
     * Change lists of the current run, set by updateContacts and saved into the stores only after
     * a 200 response.
     */
    ArrayList telDiffs;
    ArrayList emailDiffs;

    public ContactUploader(Handler h) {
        handler = h;
    }
    /**
     * @param sourceType DEVICE_TEL or DEVICE_EMAIL
     * @return the differences between the local contacts and the uploaded ones of this source
     */
    private ArrayList getContactDiffs(ContactSource sourceType) {
        Logger.debug("getContactDiffs()");
        ArrayList diffs = null;
        switch (sourceType) {
            case DEVICE_TEL:
                HashMap serverTelContacts = telStore.getTelMap();
                // 0: phone numbers
                HashMap diffNameContactMapTel = LocalContactDao.getInstance().getDiffNameContactMap(0);
                // getContactsDiff removes matched keys from the server map, and both maps are
                // cleared right after because only the change list is kept.
                diffs = getContactsDiff(diffNameContactMapTel, serverTelContacts);
                serverTelContacts.clear();
                diffNameContactMapTel.clear();
                break;

            case DEVICE_EMAIL:
                HashMap serverEmailContacts = emailStore.getEmailMap();
                // 1: e-mail addresses
                HashMap diffNameContactMapEmail = LocalContactDao.getInstance().getDiffNameContactMap(1);
                Logger.info("email size:"
                        + diffNameContactMapEmail.size());
                diffs = getContactsDiff(diffNameContactMapEmail, serverEmailContacts);
                serverEmailContacts.clear();
                diffNameContactMapEmail.clear();
                break;
        }
        Logger.debug("getContactDiffs() end. difflist.size() = " + ((diffs != null) ? diffs.size() : null));
        return diffs;
    }

    /**
     * Builds the change list by key. A local key missing from the uploaded map is an ADD, a key in
     * both with unequal values is an UPDATE, and an uploaded key left unmatched is a DELETE. Each
     * change carries the key as displayName and the map value as contactId, and the uploaded map
     * is modified. Example: local {A: 1, B: 2} and uploaded {B: 3, C: 4} give ADD A with 1, UPDATE
     * B with 2 and DELETE C with 4.
     */
    private ArrayList getContactsDiff(HashMap localContacts, HashMap uploadedContacts) {
        Logger.info("getContactsDiff(), localContacts.size = " + localContacts.size()
                + ", uploadedContacts.size = " + uploadedContacts.size());
        ArrayList<ContactChange> diffs = new ArrayList<>();

        // An empty local map yields an empty list, whatever was uploaded before.
        if (localContacts.size() == 0) {
        } else if (uploadedContacts.size() == 0) {
            // Nothing uploaded yet, as after the init reset: every local entry is an ADD.
            Set<String> keys = localContacts.keySet();
            for (String key : keys) {
                ContactChange change = new ContactChange();
                change.displayName = key;
                change.contactId = (String) localContacts.get(key);
                change.changeType = ChangeType.ADD;
                diffs.add(change);
            }
        } else {
            Set<String> keys = localContacts.keySet();

            // Start comparing.
            for (String key : keys) {
                if (!uploadedContacts.containsKey(key)) {
                    ContactChange change = new ContactChange();
                    change.displayName = key;
                    change.contactId = (String) localContacts.get(key);
                    change.changeType = ChangeType.ADD;
                    diffs.add(change);
                } else {
                    // Equal values produce no change at all.
                    if (!localContacts.get(key).equals(uploadedContacts.get(key))) {
                        ContactChange change = new ContactChange();
                        change.displayName = key;
                        change.contactId = (String) localContacts.get(key);
                        change.changeType = ChangeType.UPDATE;
                        diffs.add(change);
                    }
                    // Removing each matched key leaves in the uploaded map only entries absent
                    // locally.
                    uploadedContacts.remove(key);
                }
            }

            // whatever is left was uploaded before but no longer exists locally
            keys = uploadedContacts.keySet();
            for (String key : keys) {
                ContactChange change = new ContactChange();
                change.displayName = key;
                change.contactId = (String) uploadedContacts.get(key);
                change.changeType = ChangeType.DELETE;
                diffs.add(change);
            }

            Logger.info("getContactsDiff() end. diffs.size = " + diffs.size());
        }

        return diffs;
    }

    /**
     * @return json of the contact diffs for uploading, grouped into added, updated and deleted
     */
    private JSONObject buildDiffJson(ArrayList diffs) {
        JSONObject json = new JSONObject();
        JSONObject addJson = new JSONObject();
        JSONObject updateJson = new JSONObject();
        JSONObject deleteJson = new JSONObject();
        try {
            Iterator i = diffs.iterator();
            while (i.hasNext()) {
                ContactChange change = (ContactChange) i.next();
                // Each change becomes {"name": contactId} under its displayName, so the key is the
                // display name and the "name" field carries the contact value. Example: UPDATE B
                // with 2 lands as updated: {"B": {"name": "2"}}.
                JSONObject contactJson = new JSONObject();
                contactJson.put("name", change.contactId);
                switch (change.changeType) {
                    case ADD:
                        addJson.put(change.displayName, contactJson);
                        break;

                    case UPDATE:
                        updateJson.put(change.displayName, contactJson);
                        break;

                    case DELETE:
                        deleteJson.put(change.displayName, contactJson);
                        break;
                }                            }
            // The three groups are put even when empty, so the init path can read "added" whenever
            // a diff list is non-empty.
            json.put("added", addJson);
            json.put("updated", updateJson);
            json.put("deleted", deleteJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Applies a source's changes to its uploaded-contact store; called only after the server
     * answered 200.
     */
    private void saveDiffs(ContactSource sourceType, ArrayList diffs) {
        switch (sourceType) {
            case DEVICE_TEL:
                telStore.applyChanges(diffs);
                break;

            case DEVICE_EMAIL:
                emailStore.applyChanges(diffs);
                break;
        }
    }

    /**
     * Large-diff path: the JSON is compressed and sent as a multipart file part named contacts,
     * with the app id, member id and session id as signed parameters. The callbacks mirror
     * sendUploadPost and retry with the same JSON and path.
     */
    private void uploadContactFile(final JSONObject json, final URI path) {
        Logger.debug("Upload contact file");

        AccountBase user = AccountApi.getInstance().getAccount();
        // Without a signed-in account no request is made and code 1003 is reported, which the
        // handler receives as a failed upload.
        if (user == null) {
            sendResultMessage(1003);
            return;
        }
        Logger.debug(path.toString());

        JSONObject params = new JSONObject();
        ArrayList<Part> postfiles = new ArrayList<>();

        InputStream inputStream = null;
        try {
            byte[] data = compressJson(json);
            inputStream = new ByteArrayInputStream(data);
            params.put("app_id", AccountApi.getInstance().getAppId());
            params.put("mid", user.getMid());
            params.put("sesn_id", user.getSessionId());

            Part postFile = new Part("contacts", "contacts", "application/json", inputStream);
            postfiles.add(postFile);
            SignedRequest request = SignedRequest.create(path.toString(), params, postfiles);
            RequestTask task = new RequestTask(request, null, new TaskListener() {
                @Override
                public void onComplete(RequestTask task) {
                    // Every response uses up one attempt, successful or not.
                    retriesLeft--;
                    JSONObject jsonResult = task.getResult();
                    try {
                        int code = jsonResult.getJSONObject("meta").getInt("code");
                        // Only 200 commits the diffs of both sources; the server's code is
                        // forwarded so the handler gets the matching success or failure message.
                        if (code == 200) {
                            Logger.debug("uploading contacts finished, now save to uploaded contacts db");
                            saveDiffs(ContactSource.DEVICE_TEL, telDiffs);
                            saveDiffs(ContactSource.DEVICE_EMAIL, emailDiffs);
                            sendResultMessage(code);
                        } else if (code == 500 && retriesLeft > 0) {
                            uploadContactFile(json, path);
                        } else {
                            sendResultMessage(code);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A response without meta.code is reported as 1001.
                        sendResultMessage(1001);
                    }

                }

                @Override
                public void onError(RequestTask task, Exception e) {
                    Logger.info("Post Failed : " + task.getState());
                    retriesLeft--;
                    if (retriesLeft > 0) {
                        uploadContactFile(json, path);
                    } else {
                        sendResultMessage(1001);
                    }
                }
            });
            task.start();

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Logger.error("Close InputStream Error : " + ex.getMessage());
                }
            }
        }
    }

    /**
     * The compressed bytes of the JSON text become the body of the file part.
     */
    private byte[] compressJson(JSONObject json) {
        Logger.debug("getCompressedStringOfUpload()");
        return ContactHelper.compressString(json.toString());
    }

    /**
     * Only 200 counts as success; 400, 500, 1001, 1003 and any other code all become the failure
     * message.
     */
    final void sendResultMessage(int code) {
        Message msg = handler.obtainMessage();
        // 3: sync result; arg1 13: upload succeeded, 22: upload failed
        msg.what = 3;
        if (code == 200) {
            msg.arg1 = 13;
            Logger.debug("send message SYNC_RESULT_UPLOAD_SUCCESS");
            handler.sendMessage(msg);
        } else {
            Logger.debug("send message SYNC_RESULT_UPLOAD_FAILED");
            msg.arg1 = 22;
            handler.sendMessage(msg);
        }
    }

    /**
     * Sends the diff json to the server and handles the result message accordingly.
     */
    final void sendUploadPost(final JSONObject json, final URI path) throws JSONException {
        AccountBase user = AccountApi.getInstance().getAccount();
        if (user == null) {
            sendResultMessage(1003);
            return;
        }
        Logger.debug("sendUploadPost()");
        Logger.debug(path.toString());

        // The diff JSON travels inline as the contacts field of the signed POST body, next to the
        // account parameters.
        JSONObject postData = new JSONObject();
        postData.put("app_id", AccountApi.getInstance().getAppId());
        postData.put("mid", user.getMid());
        postData.put("sesn_id", user.getSessionId());
        postData.put("contacts", json);
        Logger.debug(json.toString());

        SignedRequest request = new SignedRequest(path.toString(), HttpMethod.POST, postData);
        RequestTask task = new RequestTask(request, null, new TaskListener() {
            @Override
            public void onComplete(RequestTask task) {
                retriesLeft--;
                JSONObject jsonResult = task.getResult();
                int code;
                try {
                    code = jsonResult.getJSONObject("meta").getInt("code");
                    if (code == 200) {
                        Logger.debug("uploading contacts finished, now save to uploaded contacts db");
                        saveDiffs(ContactSource.DEVICE_TEL, telDiffs);
                        saveDiffs(ContactSource.DEVICE_EMAIL, emailDiffs);
                        sendResultMessage(code);
                    } else if (code == 500 && retriesLeft > 0) {
                        // A retry resends the same JSON to the same path, and the new request's
                        // callbacks draw on the same retriesLeft.
                        sendUploadPost(json, path);
                    } else {
                        sendResultMessage(code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendResultMessage(1001);
                }

            }

            @Override
            public void onError(RequestTask task, Exception e) {
                Logger.info("Post Failed : " + task.getState());
                retriesLeft--;
                if (retriesLeft > 0) {
                    try {
                        sendUploadPost(json, path);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    sendResultMessage(1001);
                }
            }
        });
        task.start();
    }

    /**
     * @param sync 0 - init; 1- sync
     */
    public void updateContacts(int sync) {

        Logger.debug("start executing upload procedure");
        long startTime = System.currentTimeMillis();

        // check if server url is empty
        if (TextUtils.isEmpty(serverUrl)) {
            Logger.debug("server URL is empty, will not upload");
            sendResultMessage(400);
            return;
        }

        URI path = null;
        try {
            // differentiate sync and init
            String suffix;
            // sync 1 posts to /update; any other value, init included, posts to /upload.
            if (sync == 1) {
                suffix = "/update";
            } else {
                suffix = "/upload";
            }
            path = new URI(serverUrl + suffix);
        } catch (URISyntaxException e1) {
            Logger.debug("URL is not valid, will not upload");
            sendResultMessage(400);
            return;
        }

        Logger.debug("updateContacts");
        // on init, forget what was uploaded before so that every contact is sent again
        if (sync == 0) {
            // With the stores empty, getContactsDiff takes its nothing-uploaded branch and marks
            // each local entry ADD.
            telStore.deleteAll();
            emailStore.deleteAll();
        }

        // Kept in fields for the response callbacks, which save them only on success.
        telDiffs = getContactDiffs(ContactSource.DEVICE_TEL);
        emailDiffs = getContactDiffs(ContactSource.DEVICE_EMAIL);

        // build json for diffs
        JSONObject telDiffsJson = buildDiffJson(telDiffs);
        JSONObject emailDiffsJson = buildDiffJson(emailDiffs);

        try {
            // init sends only the added contacts, sync sends all diffs
            JSONObject jsonContacts = new JSONObject();
            // Init sends each source's added group alone, while sync sends the full grouped
            // object, and a source with no changes is omitted. A sync value other than 0 or 1
            // matches neither case and leaves the object empty.
            switch (sync) {
                //init
                case 0:
                    if (telDiffs.size() > 0) {
                        jsonContacts.put("tel", telDiffsJson.getJSONObject("added"));
                    }
                    if (emailDiffs.size() > 0) {
                        jsonContacts.put("email", emailDiffsJson.getJSONObject("added"));
                    }
                    break;
                //sync
                case 1:
                    if (telDiffs.size() > 0) {
                        jsonContacts.put("tel", telDiffsJson);
                    }
                    if (emailDiffs.size() > 0) {
                        jsonContacts.put("email", emailDiffsJson);
                    }
                    break;
            }

            Logger.debugWithTag("Performance", "finished preparing contact data to upload, time used: " +
                    (System.currentTimeMillis() - startTime));
            Logger.debug("jsonContacts: " + jsonContacts);

            // No changes in either source, or an unrecognized sync value, leaves {} here, which is
            // reported as 400 without a request.
            if (jsonContacts.toString().equals("{}")) {
                Logger.debug("updateContacts() end, jsonContacts is empty");
                sendResultMessage(400);
                return;
            }

            // send the diff to Server
            int maxUploadToPostSize = 100;
            //diff < maxUploadToPostSize, send as post
            if (telDiffs.size() + emailDiffs.size() < maxUploadToPostSize) {
                // The threshold counts changes, not bytes. Example: 60 phone and 39 e-mail changes
                // total 99 and are posted inline; 60 and 40 total 100 and take the compressed file
                // upload.
                sendUploadPost(jsonContacts, path);
                //diff >= maxUploadToPostSize, uppload as contact file
            } else {
                uploadContactFile(jsonContacts, path);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug("updateContacts() end.");
    }


}
