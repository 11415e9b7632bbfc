package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    public static boolean NEED_SEND_ERROR = true;

    private boolean sendToBitrix24(Context context, String webHookName, String keyWebHook) throws Exception {
        final String TAG = "CardData";

        if (!TextUtils.isEmpty(webHookName)) {
            String message = context.getString(R.string.dlg_bitrix_refresh_connect);
            Crm.saveCrmAccountInfo(context, "http://", "", "", "",
                    "", true);
            ErrorLog.set(0, message, "", false, ErrorLog.TypeTask.SAVE);
            if (!CrmData.isMultiMode()) {
                context.startActivity(new Intent(context, CrmPreferencesActivity.class));
            }
            return false;
        }

        String[] keys = {"FirstName", "LastName", "MiddleName", "Work", "Mobile", "Fax", "Company", "JobPosition",
                "Skype", "Web", "Twitter", "Facebook", "Linkedin", "Email", "StreetAddress", "City", "Region",
                "ZipCode", "Country", "DescrWithoutUrls"};

        String[] fields = {"NAME", "LAST_NAME", "SECOND_NAME", "PHONE",
                "PHONE", "PHONE", "COMPANY_TITLE", "POST",
                "IM", "WEB", "WEB", "WEB",
                "LINKEDIN", "EMAIL", "ADDRESS", "ADDRESS_CITY",
                "ADDRESS_REGION", "ADDRESS_POSTAL_CODE", "ADDRESS_COUNTRY",
                "COMMENTS"};

        String serverUrl = Crm.bitrixGetUrlWithWebhook(keyWebHook, false);
        if (TextUtils.isEmpty(serverUrl)) {
            NEED_SEND_ERROR = false;
            ErrorLog.set(0, context.getString(R.string.bitrix_webhook_error), "", true, ErrorLog.TypeTask.SAVE);
            return false;
        }
        boolean leadNeedSave = Crm.isLeadNeedSave(context);
        String partUrl = (leadNeedSave) ? "/crm.lead.add/" : "/crm.contact.add/";
        RestClient client = new RestClient(serverUrl + partUrl);

        String fullUrl = Crm.bitrixGetUrlWithWebhook(keyWebHook, true);
        fullUrl += partUrl;
        Log.d(TAG, "sendToBitrix24 url = " + fullUrl, 5);

        int phones = 0;
        int web = 0;

        String noteText = ""; // put into notes text without urls
        for (int i = 0; i < keys.length; i++) {
            String key = getField(keys[i], 0);
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            if (fields[i].equalsIgnoreCase("phone")) {
                client.addParam(String.format("fields[%s][%d][%s]", fields[i], phones, "VALUE"), key);
                client.addParam(String.format("fields[%s][%d][%s]", fields[i], phones, "VALUE_TYPE"), keys[i]);
                phones++;
            } else
            if (fields[i].equalsIgnoreCase("web")) {
                client.addParam(String.format("fields[%s][%d][%s]", fields[i], web, "VALUE"), key);
                if (!TextUtils.isEmpty(keys[i])) client.addParam(String.format("fields[%s][%d][%s]", fields[i], web, "VALUE_TYPE"), keys[i]);
                web++;
            } else
            if (fields[i].equalsIgnoreCase("LINKEDIN")) {
                client.addParam(String.format("fields[WEB][%d][%s]", web, "VALUE"), key);
                client.addParam(String.format("fields[WEB][%d][%s]", web, "VALUE_TYPE"),"WEB");
                web++;
            } else
            if (fields[i].equalsIgnoreCase("im")) {
                client.addParam(String.format("fields[%s][%d][%s]", fields[i], 0, "VALUE"), key);
                client.addParam(String.format("fields[%s][%d][%s]", fields[i], 0, "VALUE_TYPE"), keys[i]);
            } else
            if (fields[i].equalsIgnoreCase("email")) {
                if (key.contains(" ")) {
                    String[] emailsList = key.split(" ");
                    boolean isEmailInvalid = true;
                    for (int em = 0; em < emailsList.length; em++) {
                        if (Utils.isEmailValid(emailsList[em])) {
                            client.addParam(String.format("fields[%s][%d][%s]", "EMAIL", em, "VALUE"), emailsList[em]);
                            isEmailInvalid = false;
                        }
                    }
                    if (isEmailInvalid) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + key, "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                } else {
                    if (Utils.isEmailValid(key)) {
                        client.addParam(String.format("fields[%s][%d][%s]", "EMAIL", 0, "VALUE"), key);
                    } else {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + key, "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                }
            } else
            if ( !leadNeedSave && keys[i].equalsIgnoreCase("company") ) {
                String companyId = bitrixGetCompanyId(context, key.trim());
                if (!TextUtils.isEmpty(companyId)) {
                    client.addParam("fields[COMPANY_ID]", companyId);
                }
            } else {
                if (keys[i].equalsIgnoreCase("DescrWithoutUrls")) noteText = key;
                client.addParam(String.format("fields[%s]", fields[i]), key);
            }
        }
        String name = String.format("%s %s", getField("FirstName", 0), getField("MiddleName", 0)).trim();
        name = String.format("%s %s", name, getField("LastName", 0)).trim();
        client.addParam("fields[TITLE]", name);
        client.addParam("fields[STATUS_ID]", "NEW");

        String sourceId = Crm.getTmp2Value(context, "campaign_id");
        client.addParam("fields[SOURCE_ID]", (CrmData.isMultiMode() || TextUtils.isEmpty(sourceId)) ? "OTHER" : sourceId);
        client.addParam("fields[OPENED]", "Y");
        client.addParam("fields[SOURCE_DESCRIPTION]", "Business Card Reader");

        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        String params = "";
        for (NameValuePair nameValuePair : client.getParams()) {
            String currentItem = nameValuePair.getName() + "=" + URLEncoder.encode(nameValuePair.getValue(), "UTF-8");
            if (params.length() > 1) params += "&" + currentItem; else params += currentItem;
        }
        Log.d(TAG, "sendToBitrix24 ;params: " + params, 5);

        try {
            client.execute(2);
        } catch (Exception e) {
            Log.e(TAG, "sendToBitrix24; E: " + e.getMessage());
            ErrorLog.set(0, e.getMessage(), "", false, ErrorLog.TypeTask.SAVE);
            return false;
        }
        String response = client.getResponse();
        Log.d(TAG, "sendToBitrix24; response = " + response, 5);
        if (client.getResponseCode() == 200) {
            try {
                JSONObject json = new JSONObject(response);
                int idContactCrm = json.getInt("result");
                // add attaching file
                String jsonAttachFiles = getField("Attach", 0);
                if (TextUtils.isEmpty(jsonAttachFiles)) return (idContactCrm > 0);

                int folderId = GlobalVariables.bitrix24FolderIdNumber;
                if (folderId == -1) folderId = bitrixGetFolderIdForAttachFile(keyWebHook);
                if (folderId == -1) {
                    showToastAttachError(context);
                    if (Crm.getBoolPrefsByKey(context, "btrnsdpaf")) {
                        Crm.savePrefsByKey(context, "btrnoaer", false);
                    }
                    return (idContactCrm > 0);
                }

                boolean isHaveAttachedFile = false;
                JSONArray jMain = new JSONArray(jsonAttachFiles); // items like {"filePath":"...","crm_path":""}
                if (jMain.length() > 0) {
                    for (int j = 0; j < jMain.length(); j++) {
                        JSONObject jSub = jMain.getJSONObject(j);
                        if (jSub == null) {
                            Log.e(TAG, "sendToBitrix24; attach file null json: item " + j);
                            continue;
                        }
                        String rootUrlCrm = bitrixAttachFile(context, keyWebHook, jSub.optString("filePath"), folderId);
                        if (!TextUtils.isEmpty(rootUrlCrm)) {
                            jSub.put("crm_path", rootUrlCrm);
                            isHaveAttachedFile = true;
                        } else {
                            Log.e(TAG, "sendToBitrix24; attach file Error item " + j);
                            jSub.put("crm_path", "");
                            showToastAttachError(context);
                        }
                    }
                }

                if (isHaveAttachedFile) {
                    partUrl = (leadNeedSave) ? "/crm.lead.update/" : "/crm.contact.update/";
                    String listFilesAndUrlForCrm = getPartDescrAboutAttach(jMain);
                    client = new RestClient(Crm.bitrixGetUrlWithWebhook(keyWebHook, false) + partUrl);
                    client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    client.addParam("id", "" + idContactCrm);
                    client.addParam("fields[COMMENTS]", noteText + listFilesAndUrlForCrm);
                    try {
                        client.execute(1);
                        response = client.getResponse();
                        Log.d(TAG, String.format("sendToBitrix24; upd note code - %d response - %s ",
                                client.getResponseCode(), response), 5);
                    } catch (Exception e) {
                        Log.e(TAG, "sendToBitrix24; E745: " + e.getMessage());
                        return (idContactCrm > 0);
                    }
                } else GlobalVariables.bitrix24FolderIdNumber = -1;
                return (idContactCrm > 0);
            } catch (Exception e) {
                Log.e(TAG, "sendToBitrix24; E1: " + e.getMessage());
            }
        }
        int errCode = client.getResponseCode();
        String errText = "";
        if (errCode == 401) {
            errText = context.getString(R.string.bitrix_webhook_error);
            NEED_SEND_ERROR = false;
        } else if (errCode == 403) {
            errText = context.getString(R.string.http_error_404) + keyWebHook;
            NEED_SEND_ERROR = false;
        }
        if (TextUtils.isEmpty(errText)) {
            try {
                JSONObject json = new JSONObject(response);
                errText = json.optString("error_description");
            } catch (Exception e) {
                Log.e(TAG, "sendToBitrix24; Er: " + e.getMessage());
            }
        }
        if (!TextUtils.isEmpty(errText)) {
            ErrorLog.set(client.getResponseCode(), errText, "", true, ErrorLog.TypeTask.SAVE);
        } else {
            ErrorLog.set(client.getResponseCode(), response.trim(), "", false, ErrorLog.TypeTask.SAVE);
        }
        return false;
    }

    private void showToastAttachError(Context context) {
        String typeOfCrm = (CrmData.isMultiMode()) ? String.format("(%s)", Crm.getTypeOfCrm(context)) : "";
        Utils.showToastOnUiThread(context, String.format(context.getString(R.string.toastErrorAttachFile), typeOfCrm));
    }

    private String bitrixAttachFile(Context context, String keyWebHook, String localFilePath, int folderId) {
        final String TAG = "CardData";

        String file_base64 = "";
        try {
            String folder = (folderId > 0) ? (folderId + "") : "1";
            file_base64 = Utils.fileToBase64(localFilePath);
            if (TextUtils.isEmpty(file_base64)) return "";

            Uri fileName = Uri.parse(localFilePath);
            Log.d(TAG, "bitrixAttachFile; " + fileName.getLastPathSegment());
            RestClient client = new RestClient(Crm.bitrixGetUrlWithWebhook(keyWebHook, false) + "/disk.folder.uploadfile");
            client.addParam("id", folder);
            client.addParam("fileContent[0]", "BCR");
            client.addParam("fileContent[1]", file_base64);
            client.addParam("data[NAME]", fileName.getLastPathSegment());
            client.execute(2);
            String response = client.getResponse();
            Log.d(TAG, String.format("bitrixAttachFile; code - %d response - %s ",
                    client.getResponseCode(), response), 5);
            if (client.getResponseCode() == 200) {
                JSONObject json = new JSONObject(client.getResponse());
                JSONObject jResult = json.getJSONObject("result");
                return jResult.optString("DETAIL_URL");
            }
        } catch (Exception e) {
            Log.e(TAG, "bitrixAttachFile; E: " + e.getMessage());
            return null;
        }
        return null;
    }

    private String bitrixGetUserStorageId(String keyWebHook) {
        final String TAG = "CardData";
        String serverUrl = Crm.bitrixGetUrlWithWebhook(keyWebHook, false);
        RestClient client;
        String response = "";
        try {
            String partUrl;
            partUrl = "/disk.storage.getlist";
            client = new RestClient(serverUrl + partUrl);
            Log.d(TAG, "bitrixGetUserStorageId; parthUrl  " + partUrl);
            client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            client.execute(1);
            response = client.getResponse();
            Log.d(TAG, String.format("bitrixGetUserStorageId; code - %s response - %s ",
                    client.getResponseCode(), response), 5);
            if (client.getResponseCode() == 200) {
                JSONObject json = new JSONObject(response);
                int count = json.optInt("total", 0);
                if (count > 0) {
                    JSONArray jSub = json.optJSONArray("result");
                    if (jSub != null) {
                        String userId = Crm.bitrixGetUserIdFromWebhook(keyWebHook);
                        for (int i = 0; i < count; i++) {
                            JSONObject item = jSub.getJSONObject(i);
                            if (item.getString("ENTITY_ID").equalsIgnoreCase(userId)) {
                                String id = item.optString("ROOT_OBJECT_ID");
                                if (!TextUtils.isEmpty(id)) {
                                    Log.d(TAG, String.format("bitrixGetUserStorageId;" + "id -  %s ",
                                            id), 5);
                                    return id;
                                }
                                return "";
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "bitrixGetUserStorageId; E: " + e.getMessage());
        }
        return "";
    }

    private int bitrixGetFolderIdForAttachFile(String keyWebHook) {
        final String TAG = "CardData";
        String storageId = "";

        String serverUrl = Crm.bitrixGetUrlWithWebhook(keyWebHook, false);
        Crm.bitrixGetUserIdFromWebhook(keyWebHook);
        RestClient client;
        String response = "";

        try {
            if (TextUtils.isEmpty(storageId)) {
                storageId = bitrixGetUserStorageId(keyWebHook);
            }

            if (TextUtils.isEmpty(storageId)) {
                Log.e(TAG, "bitrixGetFolderIdForAttachFile; dont find user storage!");
                GlobalVariables.bitrix24FolderIdNumber = -1;
                return GlobalVariables.bitrix24FolderIdNumber;
            }
            String partUrl;
            // look for an existing "BCR" folder in the user storage
            partUrl = "/disk.folder.getchildren";
            client = new RestClient(serverUrl + partUrl);
            Log.d(TAG, "bitrixGetFolderIdForAttachFile; url  " + serverUrl + partUrl);
            client.addParam("id", storageId);
            client.addParam("filter[TYPE]", "folder");
            client.addParam("filter[NAME]", "BCR");
            client.execute(1);
            response = client.getResponse();
            Log.d(TAG, String.format("bitrixGetFolderIdForAttachFile; code - %d response - %s ",
                    client.getResponseCode(), response), 5);
            if (client.getResponseCode() == 200) {
                JSONObject json = new JSONObject(response);
                int count = json.optInt("total", 0);
                if (count > 0) {
                    JSONArray jSub = json.optJSONArray("result");
                    if (jSub != null) {
                        JSONObject item = jSub.getJSONObject(0);
                        String id = item.optString("ID");
                        if (!TextUtils.isEmpty(id)) {
                            GlobalVariables.bitrix24FolderIdNumber = Utils.strToInt(id, -1);
                            return GlobalVariables.bitrix24FolderIdNumber;
                        }
                    }
                }
            } else {
                if (client.getResponseCode() == 401) { // webhook credentials rejected
                    if (response.contains("INVALID_CREDENTIALS")) {
                        GlobalVariables.bitrix24FolderIdNumber = -1;
                        return GlobalVariables.bitrix24FolderIdNumber;
                    }
                }
            }

            // no folder found: create "BCR" in the user storage
            partUrl = "/disk.folder.addsubfolder";

            client = new RestClient(serverUrl + partUrl);
            Log.d(TAG, "bitrixGetFolderIdForAttachFile; url add  " + serverUrl + partUrl);
            client.addParam("id", storageId);
            client.addParam("data[NAME]", "BCR");
            client.execute(1);
            response = client.getResponse();
            Log.d(TAG, String.format("bitrixGetFolderIdForAttachFile;" + "code - %d resp - %s ",
                    client.getResponseCode(), response), 5);

            if (client.getResponseCode() == 200) {
                JSONObject json = new JSONObject(response);
                JSONObject jResult = json.getJSONObject("result");
                GlobalVariables.bitrix24FolderIdNumber = jResult.optInt("ID", 0);
                return GlobalVariables.bitrix24FolderIdNumber;
            }
        } catch (Exception e) {
            Log.e(TAG, "bitrixGetFolderIdForAttachFile; E: " + e.getMessage());
        }
        GlobalVariables.bitrix24FolderIdNumber = -1;
        return GlobalVariables.bitrix24FolderIdNumber;
    }
}
