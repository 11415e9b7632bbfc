package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardData {

    public static boolean NEED_SEND_ERROR =true; //for print errors to errorLog

    //fields in server BCR are for send to SalesForce CRM
    private static final String[] bcrFieldsForSalesForceCrm = {
            "MiddleName", "FirstName",                 // middle, first
            "LastName", "Company",
            "Work", "Mobile", "Fax",                   // Phone, Mobile, Fax
            "JobDepartment", "JobPosition",            // Department, Title
            "Web", "Email",
            "StreetAddress", "City", "Region", "ZipCode", "Country",  // Street, City, State, PostalCode, Country
            "DescrWithoutUrls", "LeadStatus",
            "Latitude", "Longitude"};
    //names of fields in CRM data
    private static final String[] crmFieldsForSalesForceCrm = {
            "MiddleName", "FirstName",                 // middle, first
            "LastName", "Company",
            "Phone", "MobilePhone", "Fax",
            "Department", "Title",
            "Website", "Email",
            "Street", "City", "State", "PostalCode", "Country",   // address
            "Description", "Status",
            "Latitude", "Longitude"};
    private String[] arrExcludeSalesForceFld = null;
    private List<Object> cstmItemsList;
    private int cstmFieldItem = 0;

    private boolean suiteAttachFile(Context mContext, String SuiteCRM_key, String userId, String suiteCrmUrl, String procFile, String fileName,
            String recordId, String subject, boolean isLeadsModule) throws Exception {
        if (TextUtils.isEmpty(SuiteCRM_key)) {
            return false;
        }
        try {
            JSONObject jso;
            String fileStr;

            fileStr = Utils.fileToBase64(procFile);
            if (TextUtils.isEmpty(fileStr)) {
                return false;
            }

             jso = new JSONObject();
             jso.put("assigned_user_id", userId);
             if (isLeadsModule) {
                 jso.put("lead_id", recordId);
                 jso.put("parent_id", recordId);
                 jso.put("parent_type", "Leads");
             } else {
                 jso.put("contact_id", recordId);
             }
             jso.put("name", "BCR file");
             jso.put("description", subject);

             JSONObject jsOuter = new JSONObject();
             jsOuter.put("session", SuiteCRM_key);
             jsOuter.put("module_name", "Notes");
             jsOuter.put("name_value_list", jso);
             final String jsonData = jsOuter.toString();

             String suiteCrmApiUrl = Crm.getSuiteCrmApiUrl(suiteCrmUrl);

             Log.d("CardData", "suiteAttachFile; jso2 = " + jsOuter.toString(), 5);

             String[] res = Crm.suiteRequest(mContext, 3, suiteCrmApiUrl, "",
                    "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(jsonData, "UTF-8"));

             if ("200".equalsIgnoreCase(res[0])) {
                 JSONObject jso5 = new JSONObject(res[1]);
                 String noteId = jso5.getString("id");

                 // second request uploads the file content into the created note
                 jsOuter = new JSONObject();
                 jso = new JSONObject();
                 jso.put("id", noteId);
                 jso.put("filename", fileName + Utils.getFileExt(procFile));
                 jso.put("file", fileStr);
                 jsOuter.put("session", SuiteCRM_key);
                 jsOuter.put("note", jso);
                 final String fileData = jsOuter.toString();

                 Log.d("CardData", "suiteAttachFile; fileData = " + (fileData.length() > 140 ? fileData.substring(0, 140) : fileData), 5);

                 res = suiteRequestSendFile(mContext, suiteCrmApiUrl, fileData);
                 if (res[0].equals("200") && res[1] != null) {
                     return true;
                 }
             }
         } catch (Exception e) {
             Log.e("CardData", String.format("suiteAttachFile; E: %s", e.getMessage()));
         }
        return false;
    }

    private String getDescriptionFieldName() {
        String cstmValue, crmFld, cstmFld;

        cstmValue = "";
        try {
            for (int i = 0; i < cstmItemsList.size(); i++) {
                if (cstmItemsList.get(i) instanceof SettingItemView) {
                    cstmValue = ((SettingItemView) cstmItemsList.get(i)).getLayoutTag();
                    if (!TextUtils.isEmpty(cstmValue)) {
                        JSONObject customLayoutJSO = new JSONObject(cstmValue);

                        cstmFld   = customLayoutJSO.optString("field", "");
                        crmFld    = customLayoutJSO.optString("crm_field", "");

                        if (!TextUtils.isEmpty(crmFld)) {
                            if ("Description".equalsIgnoreCase(cstmFld)) {
                                return crmFld;
                            }
                        } else {
                            Log.e("CardData", "getDescriptionFieldName; Error empty CRM Field: " + cstmValue);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "getDescriptionFieldName; E: " + e.getMessage());
        }
        return "";
    }

    private boolean sendToSalesForceCrm(Context mContext, String login, String pass, String key) throws Exception {
        String descrFieldCrm, crmFld, descr, token, value, url, descrOnlyEmail = "";
        JSONObject jo, jsonItem, jsonServiceMap;
        String[] strArr;
        boolean isLeadModule;
        JSONArray jsonArray1;

        if (Utils.isSalesForceNewAuthorize(mContext)) {
            token = Crm.getCrmKey(mContext);
        } else {
            token = Crm.salesForceCrmGetToken(mContext, login, pass, key);
        }
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        Log.d("CardData", "sendToSalesForceCrm; token received", 5);
        isLeadModule = Crm.isLeadNeedSave(mContext);

        if (cstmItemsList != null) {
            isLeadModule = cstmFieldItem == 0;
            descrFieldCrm = getDescriptionFieldName();
            jsonServiceMap = getMapFieldValue(mContext, getField("DescrWithoutUrls", 0), ";");
            //jsonServiceMap may be null whith error
            if (!testCstmMandatoryField(mContext, jsonServiceMap, null)) {
                return false;
            }
            if (jsonServiceMap == null) {
                ErrorLog.set(0, "", mContext.getString(R.string.err_handle_cstm_field_value), true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            Log.d("CardData", "sendToSalesForceCrm; getMapFieldValue = " + jsonServiceMap.toString(), 5);

            jo = new JSONObject();

            descr = "";
            for (int i = 0; i < cstmItemsList.size(); i++) {
                if (cstmItemsList.get(i) instanceof SettingItemView) {
                    jsonItem = ((SettingItemView) cstmItemsList.get(i)).succGetFieldSet();
                    if (jsonItem == null) {
                        Log.e("CardData", "sendToSalesForceCrm; set error skip!!! ");
                        continue;
                    }
                    if (jsonItem.optBoolean("ignore", false)) {
                        continue;
                    }
                    if ("tp_campaign".equalsIgnoreCase(jsonItem.optString("crm_type", ""))) {
                        continue;
                    }
                    crmFld = jsonItem.optString("crm_field", "");
                    if (TextUtils.isEmpty(crmFld)) {
                        Log.e("CardData", "sendToSalesForceCrm; crmFld empty!!! ");
                        continue;
                    }
                    value = jsonServiceMap.optString(crmFld, "");

                    if (value.contains("!#!")) {
                        value = value.replaceAll("!#!", " ");
                    }
                    if (crmFld.equalsIgnoreCase(descrFieldCrm) && !TextUtils.isEmpty(value)) {
                        jsonServiceMap.remove(crmFld);
                        descr = value;
                    } else { // special attention to some fields
                        switch (crmFld) {
                            case "AccountId":
                                value = value.replaceAll("[!{}():%^-]", "").trim();
                                if (!TextUtils.isEmpty(value)) {
                                    value = getSalesForceAccountId(mContext, value, token);
                                    if (TextUtils.isEmpty(value)) {
                                        continue;
                                    }
                                }
                                break;
                            case "Email":
                                if (!Utils.isEmailValid(value)) {
                                    strArr = Utils.getEmailsArrFromLine(value);
                                    if (strArr == null) {
                                        NEED_SEND_ERROR = false;
                                        ErrorLog.set(0, mContext.getString(R.string.invalid_email_address) + " - " + value,
                                            "", true, ErrorLog.TypeTask.SAVE);
                                        return false;
                                    } else {
                                        value = strArr[0];
                                        if (strArr.length > 1) {
                                            descrOnlyEmail = mContext.getString(R.string.additional_email) + " ";
                                            for (int j = 1; j < strArr.length; j++) {
                                                descrOnlyEmail = descrOnlyEmail + strArr[j] + ";" + " ";
                                            }
                                        }
                                    }
                                }
                                break;
                        }

                        if (!TextUtils.isEmpty(value)) {
                            JSONArray jsonArray = jsonServiceMap.optJSONArray(crmFld + "_serv\u0456ce");
                            if (jsonArray != null) {
                                JSONObject jsonBestItem = null;
                                if (jsonArray.length() > 1) {
                                    int len, maxLen = 0;

                                    // prefer the exact field, otherwise the longest one
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject jsonArrItem = jsonArray.optJSONObject(j);
                                        if (jsonArrItem != null) {
                                            String itemFld = jsonArrItem.optString("field");
                                            len = jsonArrItem.optInt("length", 0);
                                            if (len >= maxLen) {
                                                maxLen = len;
                                                jsonBestItem = jsonArrItem;
                                            }
                                            if (crmFld.equalsIgnoreCase(itemFld)) {
                                                jsonBestItem = jsonArrItem;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    jsonBestItem = jsonArray.optJSONObject(0);
                                }
                                if (jsonBestItem != null) {
                                    int lenFld = jsonBestItem.optInt("length", 0);
                                    if (lenFld > 0) {
                                        if (value.length() > lenFld) {
                                            Log.e("CardData", "sendToSalesForceCrm; Warning: cut field: " + crmFld, 5);
                                            value = value.substring(0, lenFld - 1);
                                        }
                                    }
                                    String type =  jsonBestItem.optString("crm_type");
                                    if ("boolean".equalsIgnoreCase(type)) {
                                        jo.put(crmFld, "Yes".equalsIgnoreCase(value)); // for the new check box
                                        continue;
                                    }
                                }
                            }
                            jo.put(crmFld, value);
                        }
                    }
                }
            } //for
            descr = descr + " " + descrOnlyEmail;
            descr = descr.trim();
            if (!TextUtils.isEmpty(descr)) {
                jo.put(descrFieldCrm, descr);
            }
        } else {
            if (bcrFieldsForSalesForceCrm.length != crmFieldsForSalesForceCrm.length) {
                Log.e("CardData", "sendToSalesForceCrm; bcrFieldsForSalesForceCrm.length != crmFieldsForSalesForceCrm.length");
                return false;
            }
            ErrorLog.Clear();
            jo = getSalesForceDataJson(mContext, isLeadModule, token);
            if (jo == null) {
                return false;
            }
            if (Utils.isLaunchAuthorize(mContext)) {
                return false;
            }
            if (!isLeadModule) {
                if (Utils.isSalesForceNewAuthorize(mContext)) {
                    token = Crm.getCrmKey(mContext);
                } else {
                    //reauthorize
                    token = Crm.salesForceCrmGetToken(mContext, login, pass, key);
                }
                if (TextUtils.isEmpty(token)) {
                    return false;
                }
            }
            descrFieldCrm = "Description";
            descr = jo.optString("Description");
        }
        String modName = (!isLeadModule) ? "contact" : "lead";

        url = Crm.getCrmUrl(mContext);

        url = Crm.getSalesForceCrmApiSaveUrl(url, String.format("%ssobjects/%s/", "services/data/v55.0/", modName));

        Log.d("CardData", "sendToSalesForceCrm; url = " + url + "; jsonData = " + jo.toString(), 5);
        ErrorLog.Clear();

        String[] data = Crm.salesforceRequest(mContext, token, url, 3, jo.toString(), true);
        if (data == null) {
            return false;
        }
        int responseCode = Utils.strToInt(data[0], 0);
        String resdata = data[1];
        JSONObject jSO;

        if (responseCode == 201) {
            if (TextUtils.isEmpty(resdata)) {
                return false;
            }
            jSO = new JSONObject(resdata);
            if (jSO.getBoolean("success")) {

                if (arrExcludeSalesForceFld != null) {
                    Log.d("CardData", "sendToSalesForceCrm; with exclude fields ", 5);
                }

                String idCreateObject = jSO.optString("id");

                if (idCreateObject == null) {
                    return false;
                }
                if (Utils.isRemainder(mContext)) {
                    remindSalesForceCreate(mContext, token, idCreateObject);
                }

                if (Utils.isCampaign(mContext)) {
                    addContactToCampaign(mContext, token, idCreateObject, isLeadModule);
                }
                String json = getField("Attach", 0);

                if (TextUtils.isEmpty(json)) {
                    return true;
                } else {
                     try {
                         boolean isOkFiles = false;
                         JSONArray jsonArray = new JSONArray(json);
                         int len = jsonArray.length();
                         if (len > 0) {
                             JSONObject jItem;
                             for (int i = 0; i < jsonArray.length(); i++) {
                                 jItem = jsonArray.getJSONObject(i);
                                 if (jItem == null) {
                                     Log.e("CardData", "sendToSalesForceCrm; attach file null json: item " + i);
                                     continue;
                                 }

                                 String procFile = jItem.optString("filePath");

                                 value = salesForceAttachFiles(mContext, token, procFile, String.format("%s_%d.", jItem.optString("cardNote"), i), idCreateObject, isLeadModule);
                                 if (TextUtils.isEmpty(value)) {
                                    Log.e("CardData", "sendToSalesForceCrm; attach file Error item " + i);
                                    jItem.put("crm_path", "");
                                    showToastAttachError(mContext);
                                 } else {
                                    jItem.put("crm_path", value);
                                    isOkFiles = true;
                                 }
                             }
                         }
                         if (isOkFiles) {
                             descrOnlyEmail = getPartDescrAboutAttach(jsonArray);
                             if (!salesforceUpdateDescription(mContext, token, descrFieldCrm, idCreateObject, descrOnlyEmail, isLeadModule, descr)) {
                                 Log.e("CardData", "sendToSalesForceCrm attach descr update Er");
                             }
                         }
                    } catch (Exception e) {
                        Log.e("CardData", "sendToSalesForceCrm; E56: " + e.getMessage());
                    }
                }
                return true;
             } else {
                 jSO = jSO.getJSONObject("error");
                 descr  = jSO.optString("message");
                 descrOnlyEmail = jSO.optString("code");
                 ErrorLog.set(responseCode, descrOnlyEmail, descr, false, ErrorLog.TypeTask.SAVE);
                 Log.e("CardData", "sendToSalesForceCrm; Error code: " + descrOnlyEmail + "; message: " + descr, 5);
             }
         } else if (Utils.isSalesForceNewAuthorize(mContext) && responseCode == 401 &&
                 (resdata.contains("INVALID_SESSION_ID") || resdata.contains("INVALID_HEADER_TYPE"))) {
             descrOnlyEmail = Crm.salesForceCrmGetTokenNew(mContext, key);
             if (TextUtils.isEmpty(descrOnlyEmail)) {
                 return false;
             } else {
                 return sendToSalesForceCrm(mContext, login, pass, key);
             }
         } else {
            try {
                jsonArray1 = new JSONArray(resdata);
                jSO = jsonArray1.getJSONObject(0);
                if (jSO == null) {
                    throw new Exception("Error read JObject!");
                }
                descrOnlyEmail = jSO.optString("errorCode", "");
                if (TextUtils.isEmpty(descrOnlyEmail)) {
                    throw new Exception("Error read errorCode");
                }
                descr = jSO.optString("message", "");
                if (TextUtils.isEmpty(descr)) {
                    throw new Exception("Error read message");
                }
                if (responseCode == 400) {
                    if ("INVALID_FIELD".equalsIgnoreCase(descrOnlyEmail)) {
                        // the rejected field name is quoted in the message
                        value = Utils.hidePartStr(descr, "(.*\\\')(\\w+)\\\'.*$", 1, "").trim();
                        if (!TextUtils.isEmpty(value)) {
                            if (!addFieldToExcludeArrSalesForce(value)) {
                                ErrorLog.set(responseCode, descrOnlyEmail, descr, true, ErrorLog.TypeTask.SAVE);
                                return false;
                            } else {
                                //resend without the rejected field
                                return sendToSalesForceCrm(mContext, login, pass, key);
                            }
                        }
                    } else if ("FIELD_INTEGRITY_EXCEPTION".equalsIgnoreCase(descrOnlyEmail) && !CrmData.isMultiMode()) {
                        descr = String.format("%s\n\n%s", mContext.getString(R.string.setting_cust_fields), descr);
                    }
                }
                strArr = Utils.getSmartDescriptionError(mContext, "salesforcecrm", responseCode, descrOnlyEmail, descr);
                ErrorLog.set(responseCode, strArr[0], strArr[1], strArr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                return false;
            } catch (Exception e) {
                ErrorLog.set(responseCode, "", e.getMessage(), false, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", String.format("sendToSalesForceCrm Error code: %d; message: %s", responseCode, e.getMessage()));
            }
        }
        return false;
    }

    private String getPartDescrAboutAttach(JSONArray jsonArray1) {
        String descr = "";
        String oldCardNote;
        oldCardNote = "";
        try {
            for (int i = 0; i < jsonArray1.length(); ++i) {
                JSONObject jSO = jsonArray1.getJSONObject(i);
                if (jSO == null) {
                    continue;
                }
                String tmp = jSO.optString("crm_path");
                if (!TextUtils.isEmpty(tmp)) {
                    String cardNote = jSO.optString("cardNote");
                    if (cardNote.equalsIgnoreCase(oldCardNote)) {
                        descr = String.format("%s, %s", descr, tmp);
                    } else {
                        String separator = ";"+"\r";
                        if (TextUtils.isEmpty(descr)) {
                             separator = "";
                        }
                        descr = String.format("%s%s%s: %s", descr, separator, cardNote, tmp);
                        oldCardNote = cardNote;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("getPartDescrAboutAttach E: %s", e.getMessage()));
            return "";
        }
        return descr;
    }

    private String salesForceAttachFiles(Context mContext, String token, String procFile, String recordName, String recordId, boolean isLead) {
        String responsePart, context;
        JSONObject jo;

        if (TextUtils.isEmpty(token)) {
            return "";
        }
        responsePart = Utils.fileToBase64(procFile);
        if (TextUtils.isEmpty(responsePart)) {
            return "";
        }
        jo = new JSONObject();
        try {
            jo.put("ParentId", recordId);
            jo.put("Name", recordName + Utils.getFileExt(procFile));
            jo.put("body", responsePart);

            context = CrmData.getCrmUrl(mContext);

            String url = Crm.getSalesForceCrmApiSaveUrl(context, String.format("%s%s/", "services/data/v55.0/sobjects/", "Attachment"));

            Log.d("CardData", "addFileToContactInSalesForceCrm url: " + url);

            String[] data = Crm.salesforceRequest(mContext, token, url, 3, jo.toString(), true);
            if (data == null) {
                return "";
            }
            int responseCode = Utils.strToInt(data[0], 0);
            responsePart = data[1];

           if (responseCode == 201) {
                JSONObject jSO = new JSONObject(responsePart);
                if (jSO.getBoolean("success")) {
                    recordId = jSO.getString("id");
                    url = Crm.getSalesForceCrmApiSaveUrl(context, recordId);
                    Log.d("CardData", "addFileToContactInSalesForceCrm; attachment url: " + url);
                    return url;
                }
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("addFileToContactInSalesForceCrm E: %s", e.getMessage()));
        }
        return "";
    }

    public boolean salesforceUpdateDescription(Context mContext, String token, String FieldName, String recordId, String descr, boolean isLead, String descr1) throws JSONException{
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        String attachLine = descr1 + "\r" + descr;
        String modName = (isLead) ? "lead" : "contact";
        String urlSend =  CrmData.getCrmUrl(mContext);

        modName = modName + "/" + recordId;

        urlSend = Crm.getSalesForceCrmApiSaveUrl(urlSend, String.format("%s%s/", "services/data/v55.0/sobjects/", modName));
        JSONObject newrecord = new JSONObject();
        newrecord.put(FieldName, attachLine);
        Log.d("CardData", "salesforceUpdateDescription url: " + urlSend);
        Log.d("CardData", "salesforceUpdateDescription new path: " + descr);

        // PATCH is sent as POST with the method override parameter
        final RestClient restClient = new RestClient(urlSend);
        restClient.setEnableTLS_1_1(true);
        restClient.addHeader("Content-Type", "application/json");
        restClient.addHeader("Authorization", "Bearer" + " " + token);
        restClient.addParam("_HttpMethod", "PATCH");
        restClient.setJSON(newrecord);
        try {
            restClient.execute(3);
        } catch (Exception e) {
            Log.e("CardData", "salesforceUpdateDescription; E: " + e.getMessage());
            return false;
        }
        Log.d("CardData", "salesforceUpdateDescription code: " + restClient.getResponseCode());

        return restClient.getResponseCode() == 204;
    }

    private void remindSalesForceCreate(Context mContext, String token, String recordId) {
        String url;
        JSONObject jo;

        try {
            jo = new JSONObject();
            jo.put("Priority", "Normal");
            jo.put("Status", "Not started");

            String remindDescr = Crm.getPrefsByKey(mContext, "remind_descr");
            if (!TextUtils.isEmpty(remindDescr)) {
                jo.put("Description", remindDescr);
            }

            jo.put("WhoId", recordId);
            jo.put("Subject", mContext.getString(R.string.remind_subj));
            jo.put("IsReminderSet", true);
            Calendar c = Calendar.getInstance();
            long miliseconds = c.getTimeInMillis();
            int minutes = Crm.getIntPrefsByKey(mContext, "remind_task_value");
            if (minutes < 0) {
                minutes = 0;
            }
            miliseconds = miliseconds + (minutes * 60L * 1000L);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            jo.put("ReminderDateTime", df.format(new Date(miliseconds)).replaceAll("[\\s]", "T"));
            jo.put("ActivityDate", df.format(new Date(miliseconds)).replaceAll("(\\s\\S+)$", ""));

            url = Crm.getCrmUrl(mContext);

            url = Crm.getSalesForceCrmApiSaveUrl(url, String.format("%ssobjects/%s/", "services/data/v55.0/", "task"));

            Log.d("CardData", "remindSalesForceCreate url: " + url + "; jo: " + jo.toString());

            Crm.salesforceRequest(mContext, token, url, 3, jo.toString(), true);
        } catch (Exception e) {
            Log.e("CardData", String.format("remindSalesForceCreate; E %s", e.getMessage()));
        }
    }

}
