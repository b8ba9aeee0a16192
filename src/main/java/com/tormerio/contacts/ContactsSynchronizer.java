package com.tormerio.contacts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.account.api.account.HSAccountManager;
import com.tormerio.commons.utils.HSLog;
import com.tormerio.contacts.api.IPhoneContact;
import com.tormerio.contacts.dao.ContactsDBHelper;
import com.tormerio.contacts.dao.LocalContactDao;
import com.tormerio.contacts.dao.UploadedEmailDao;
import com.tormerio.contacts.dao.UploadedNumberDao;
import com.tormerio.contacts.utils.ContactUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the local numbers and emails of the signed-in account to the app's server, on the
 * thread that calls execute, and answers the handler with MSG_UPLOAD_CONTACT_FINISHED and the
 * result in arg1. The server's address is the app's manifest meta-data
 * com.tormerio.contacts.UPLOAD_URL.
 */
public class ContactsSynchronizer {
    private static final String META_DATA_UPLOAD_URL = "com.tormerio.contacts.UPLOAD_URL";
    private static final int SYNC_TYPE_FULL = 0;

    private final Handler handler;

    public ContactsSynchronizer(Handler handler) {
        this.handler = handler;
    }

    /**
     * @param syncType 0: upload everything, replacing what the server holds; 1: only what changed
     *                 since the last upload
     */
    public void execute(int syncType) {
        int result = upload(syncType) ? PhoneContactMgr.SYNC_RESULT_UPLOAD_SUCCESS : PhoneContactMgr.SYNC_RESULT_UPLOAD_FAILED;
        handler.obtainMessage(PhoneContactMgr.MSG_UPLOAD_CONTACT_FINISHED, result, 0).sendToTarget();
    }

    private boolean upload(int syncType) {
        boolean isFullSync = syncType == SYNC_TYPE_FULL;
        HashMap<String, String> nothingUploaded = new HashMap<>();
        ArrayList<ContactDiffInfo> tels = getDiffInfos(LocalContactDao.getInstance().getLocalContentNamePairs(IPhoneContact.HSContactContent.TYPE_NUMBER),
                isFullSync ? nothingUploaded : UploadedNumberDao.getInstance().getUploadedNumberNames());
        ArrayList<ContactDiffInfo> emails = getDiffInfos(LocalContactDao.getInstance().getLocalContentNamePairs(IPhoneContact.HSContactContent.TYPE_EMAIL),
                isFullSync ? nothingUploaded : UploadedEmailDao.getInstance().getUploadedEmailNames());
        if (tels.isEmpty() && emails.isEmpty()) {
            HSLog.d("upload(), nothing to upload");
            return true;
        }
        if (!post(syncType, tels, emails)) {
            return false;
        }
        if (isFullSync) {
            UploadedNumberDao.getInstance().truncateTable();
            UploadedEmailDao.getInstance().truncateTable();
        }
        UploadedNumberDao.getInstance().save(tels);
        UploadedEmailDao.getInstance().save(emails);
        return true;
    }

    /**
     * ADD for a value not uploaded yet, UPDATE for a value whose name changed, DELETE for an
     * uploaded value that is gone.
     */
    private static ArrayList<ContactDiffInfo> getDiffInfos(Map<String, String> current, Map<String, String> uploaded) {
        ArrayList<ContactDiffInfo> diffInfos = new ArrayList<>();
        for (Map.Entry<String, String> entry : current.entrySet()) {
            String uploadedName = uploaded.get(entry.getKey());
            if (uploadedName == null) {
                diffInfos.add(newDiffInfo(ContactDiffInfo.DiffType.ADD, entry));
            } else if (!uploadedName.equals(entry.getValue())) {
                diffInfos.add(newDiffInfo(ContactDiffInfo.DiffType.UPDATE, entry));
            }
        }
        for (Map.Entry<String, String> entry : uploaded.entrySet()) {
            if (!current.containsKey(entry.getKey())) {
                diffInfos.add(newDiffInfo(ContactDiffInfo.DiffType.DELETE, entry));
            }
        }
        return diffInfos;
    }

    private static ContactDiffInfo newDiffInfo(ContactDiffInfo.DiffType diffType, Map.Entry<String, String> valueAndName) {
        ContactDiffInfo diffInfo = new ContactDiffInfo();
        diffInfo.diffType = diffType;
        diffInfo.value = valueAndName.getKey();
        diffInfo.name = valueAndName.getValue();
        return diffInfo;
    }

    /**
     * POSTs the gzipped upload; true when the server answers 200.
     */
    private boolean post(int syncType, ArrayList<ContactDiffInfo> tels, ArrayList<ContactDiffInfo> emails) {
        String uploadUrl = getUploadUrl();
        if (TextUtils.isEmpty(uploadUrl)) {
            HSLog.e("post(), no " + META_DATA_UPLOAD_URL + " in the app's manifest meta-data");
            return false;
        }
        HttpURLConnection connection = null;
        try {
            JSONObject upload = new JSONObject();
            upload.put("mid", HSAccountManager.getInstance().getMainAccount().getMID());
            upload.put("sync_type", syncType);
            upload.put("tels", toJsonArray(tels));
            upload.put("emails", toJsonArray(emails));
            byte[] body = ContactUtils.compress(upload.toString());

            connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int responseCode = connection.getResponseCode();
            HSLog.d("post(), sync type = " + syncType + ", response code = " + responseCode);
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (IOException | JSONException e) {
            HSLog.e("post() failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static JSONArray toJsonArray(ArrayList<ContactDiffInfo> diffInfos) {
        JSONArray array = new JSONArray();
        for (ContactDiffInfo diffInfo : diffInfos) {
            array.put(diffInfo.toJsonObject());
        }
        return array;
    }

    private static String getUploadUrl() {
        Context context = ContactsDBHelper.getInstance().getContext();
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(META_DATA_UPLOAD_URL);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
