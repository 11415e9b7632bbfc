package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    public static boolean NEED_SEND_ERROR = true;

    private List<Object> cstmItemsList;
    private int cstmFieldItem = 0;

    private boolean isSheetByName(String jsonResp, String sheetName) {
        if (TextUtils.isEmpty(jsonResp)) return false;
        try {
            JSONObject jo = new JSONObject(jsonResp);
            JSONArray sheetsJson = jo.getJSONArray("sheets");
            for (int i = 0; i < sheetsJson.length(); i++) {
                JSONObject cur = (JSONObject) sheetsJson.get(i);
                jo = cur.getJSONObject("properties");
                String sName = jo.getString("title");
                if (sheetName.equalsIgnoreCase(sName)) return true;
            }
        } catch (Exception e) {
            Log.e("CardData", "isSheetByName E: " + e.getMessage());
        }
        return false;
    }


    /**
     * Send card to Ms Dynamics CRM
     *
     * @param ctx Context
     * @return true - if success
     */
    private boolean sendToMsDynamicsCrm(Context ctx) {
        ErrorLog.Clear();
        try {
            JSONObject descrJo = null;
            JSONObject params;
            boolean isLead;
            if (cstmItemsList != null) {
                isLead = cstmFieldItem == 0;
                /**
                 * for master descr
                 */
                descrJo = getMapFieldValue(ctx, getField("DescrWithoutUrls", 0), ";");
                if (!testCstmMandatoryField(ctx, descrJo, null)) return false; // test mand
                if (descrJo == null) {
                    ErrorLog.set(0, "", ctx.getString(R.string.err_handle_cstm_field_value), true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                Log.d("CardData", "sendToMsDynamicsCrm; getMapFieldValue = " + descrJo.toString(), 5);

                params = new JSONObject();
                String notUsedDataTail = "";
                for (int i = 0; i < cstmItemsList.size(); i++) {
                    if (!(cstmItemsList.get(i) instanceof SettingItemView)) continue;
                    JSONObject fieldSet = ((SettingItemView) cstmItemsList.get(i)).succGetFieldSet();
                    if (fieldSet == null) {
                        Log.e("CardData", "sendToMsDynamicsCrm; set error skip!!! ");
                        continue;
                    }
                    if (fieldSet.optBoolean("ignore", false)) continue; // ignored field
                    String crmFld = fieldSet.optString("crm_field", "");
                    if (TextUtils.isEmpty(crmFld)) {
                        Log.e("CardData", "sendToMsDynamicsCrm; crmFld empty!!! ");
                        continue;
                    }
                    String val = descrJo.optString(crmFld, "");
                    if (val.contains("!#!")) val = val.replaceAll("!#!", " ");
                    if ("Description".equalsIgnoreCase(crmFld) && !TextUtils.isEmpty(notUsedDataTail))
                        val = String.format("%s %s;\r", val, notUsedDataTail).trim();

                    if (TextUtils.isEmpty(val)) continue;
                    switch (crmFld) {
                        case "ParentCustomerId":
                            String crmObjId = msDynamicsGetAccountId(ctx, val.trim());
                            if (!TextUtils.isEmpty(crmObjId)) { // account found; otherwise keep the value for the description
                                params.put(crmFld, new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"account\"}", crmObjId)));
                            } else notUsedDataTail = String.format("%s %s;\r", notUsedDataTail, val).trim();
                            break;
                        case "CampaignId":
                            params.put(crmFld, new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"campaign\"}", val)));
                            break;
                        case "EMailAddress1":
                            if (!Utils.isEmailValid(val) && val.contains(" ")) {
                                String[] emails = val.split(" ");
                                if (Utils.isEmailValid(emails[0])) {
                                    notUsedDataTail = String.format("%s %s;\r", notUsedDataTail, val.substring(emails[0].length())).trim();
                                    val = emails[0];
                                }
                            }
                            // fall through
                        default:
                            JSONArray servJa = descrJo.optJSONArray(crmFld + "_serv\u0456ce");
                            JSONObject servJo = null;
                            if (servJa != null) {
                                if (servJa.length() > 1) {
                                    int maxLen = 0;
                                    for (int fi = 0; fi < servJa.length(); fi++) {
                                        JSONObject jo = servJa.optJSONObject(fi);
                                        if (jo == null) continue;
                                        String fldName = jo.optString("field");
                                        int fLen = jo.optInt("length", 0);
                                        if (fLen >= maxLen) {
                                            servJo = jo;
                                            maxLen = fLen;
                                        }
                                        if (crmFld.equalsIgnoreCase(fldName)) {
                                            servJo = jo;
                                            break;
                                        }
                                    }
                                } else servJo = servJa.optJSONObject(0);
                                if (servJo != null) { // check length
                                    int fLen = servJo.optInt("length", 0);
                                    if (fLen > 0 && val.length() > fLen) {
                                        Log.e("CardData", "sendToMSDynamCrm; Warning: cut field: " + crmFld, 5);
                                        val = val.substring(0, fLen - 1);
                                    }
                                    if ("Picklist".equalsIgnoreCase(servJo.optString("crm_type"))) { // try Picklist
                                        params.put(crmFld, new JSONObject(String.format("{\"Value\": %s}", val)));
                                        continue;
                                    } else if ("boolean".equalsIgnoreCase(servJo.optString("crm_type"))) {
                                        params.put(crmFld, "Yes".equalsIgnoreCase(val) ? true : false);
                                        continue;
                                    }
                                }
                            }
                            params.put(crmFld, val);
                    }
                }
            } else {
                isLead = Crm.isLeadNeedSave(ctx);
                Log.d("CardData", "sendToMsDynamicsCrm without Custom, lead - " + isLead, 5);
                if (isLead) params = msDynamicsGetLeadJson(ctx); // send lead
                else params = msDynamicsGetContactJson(ctx); // send contact
            }
            String workDirPath = String.format("/xrmservices/2011/organizationdata.svc/%sSet", isLead ? "Lead" : "Contact");
            String requestUrl = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(ctx)), workDirPath);
            Log.d("CardData", "sendToCrm; Json: " + params.toString(), 5);
            String[] resp = Crm.msDynamicsRequest(ctx, requestUrl, 3, "", params.toString(), true);
            if (resp == null) return false;
            String jsonResp = resp[1]; //  response
            int iStatusCode = Utils.strToInt(resp[0], 0);
            if (!TextUtils.isEmpty(jsonResp))
                Log.d("CardData", "sendToCrm; response = " + jsonResp.substring(0, Math.min(500, jsonResp.length())), 5);
            if (iStatusCode == 201) { // success
                String recId = jsonResp.substring(jsonResp.indexOf("guid'") + 5, jsonResp.indexOf("')"));
                Log.d("CardData", "sendToCrm; response id = " + recId, 5);
                /**
                 * Attach
                 */
                try {
                    String scannedFilesListJsonStr = getField("Attach", 0);
                    if (!TextUtils.isEmpty(scannedFilesListJsonStr)) {
                        JSONArray scannedFilesListJson = new JSONArray(scannedFilesListJsonStr);
                        if (scannedFilesListJson.length() > 0) {
                            for (int i = 0; i < scannedFilesListJson.length(); i++) {
                                JSONObject curJo = scannedFilesListJson.getJSONObject(i);
                                if (curJo == null) {
                                    Log.e("CardData", "sendToCrm; attach file null json: item " + i);
                                    continue;
                                }
                                String attFilePath = curJo.optString("filePath");
                                String cardNote = curJo.optString("cardNote");
                                msDynamicsAttachFile(ctx, attFilePath, String.format("file_%d.", i), recId, cardNote, isLead);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("CardData", "sendToMsDynamicsCrm; E125: " + e.getMessage());
                }
                return true;
            } else if (iStatusCode == 401) {
                String seckey = Crm.getCrmSecurityKey(ctx); // Login if first fail and only one time
                if (!Crm.getMsdynamicsCrmConstantBaseUrl(ctx, Crm.getCrmUrl(ctx), Crm.getCrmUserName(ctx), Crm.getCrmPassword(ctx), true).equalsIgnoreCase(seckey)) {
                    Log.d("CardData", "sendToMsDynamicsCrm; try 2nd attempt", 5);
                    return sendToMsDynamicsCrm(ctx);
                }
            } else { // error
                String errorStr = "";
                JSONObject jo = new JSONObject(jsonResp);
                jo = jo.getJSONObject("error");
                jo = jo.getJSONObject("message");
                errorStr = jo.optString("value");
                if (!TextUtils.isEmpty(errorStr)) {
                    ErrorLog.set(iStatusCode, "", errorStr, false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToMsDynamicsCrm; E: " + e.getMessage());
        }
        return false;
    }


    /**
     * Attach note
     *
     * @param ctx      Context
     * @param filePath path to file
     * @param isLead   boolean lead -> true
     * @return boolean true if success
     */
    private boolean msDynamicsAttachFile(Context ctx, String filePath, String fileName, String contactId, String comment, boolean isLead) {
        if (TextUtils.isEmpty(filePath)) return false;
        try {
            if (new File(filePath).length() == 0) return false;
            String base64Notes = Utils.fileToBase64(filePath);
            if (TextUtils.isEmpty(base64Notes)) return false;

            String workDirPath = "/xrmservices/2011/organizationdata.svc/AnnotationSet";
            String requestUrl = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(ctx)), workDirPath);
            JSONObject jsonBS = new JSONObject();
            JSONObject joobjectId = new JSONObject();
            jsonBS.put("NoteText", TextUtils.isEmpty(comment) ? "Note" : comment);
            joobjectId.put("Id", contactId);
            if (isLead) joobjectId.put("LogicalName", "lead");
            else joobjectId.put("LogicalName", "contact"); // contact
            jsonBS.put("ObjectId", joobjectId);
            jsonBS.put("DocumentBody", base64Notes);
            jsonBS.put("FileName", fileName + Utils.getFileExt(filePath));
            String[] resp = null;
            try {
                resp = Crm.msDynamicsRequest(ctx, requestUrl, 3, "", jsonBS.toString(), true);
                Log.d("CardData", String.format("msDynamicsAttachFile; send file;  code - %s response - %s ", resp[0], Utils.subStr(resp[1], 200, true)), 5);
                if ("201".equalsIgnoreCase(resp[0])) { // success
                    return true;
                }
            } catch (Exception e1) {
                Log.e("CardData", String.format("msDynamicsAttachFile; E23 %s", e1.getMessage()));
            }
        } catch (Exception e) {
            Log.e("CardData", "msDynamicsAttachFile; E: " + e.getMessage());
        }
        return false;
    }


    private static final String[] bcrFieldsForStandartCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition",
            "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country",
            "skype", "twitter", "facebook", "linkedin", "Description"
    };

    private JSONObject crToNimbleFieldItem(String val, String modifier) {
        JSONObject jo = null;
        try {
            jo = new JSONObject().put("value", val).put("modifier", modifier);
        } catch (Exception ignored) {

        }
        return jo;
    }

    private boolean sendToNimbleCrm(Context ctx) throws Exception {
        try {
            // keys with "_" are "group_modifier" pairs
            String[] nimbleKeys = {
                    "nameC",
                    "first name", "last name", "ph_work", "ph_mobile", "ph_work fax",
                    "department", "title", "parent company", "URL_", "email_", "adr_street", "adr_city", "adr_state", "adr_zip", "adr_country",
                    "skype id", "twitter", "facebook", "linkedin",
                    "description_"
            };
            JSONObject jsonBS = new JSONObject();
            JSONArray phoneJa = new JSONArray();
            JSONObject addrJo = new JSONObject();
            boolean hasParsedAddr = false;
            boolean hasParsedPhones = false;
            String firstName = "";
            String departPos = "";
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String val = getField(bcrFieldsForStandartCrm[i], 0).trim();
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(val)) // keep middle name for the first name
                    firstName = val;
                else {
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) val = String.format("%s %s", val, firstName).trim();
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName") && TextUtils.isEmpty(val)) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, String.format(ctx.getString(R.string.field_empty), "Name"), "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")) departPos = val;
                    else {
                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")) { //
                            val = String.format("%s %s", val, departPos).trim();
                        }
                        if (!TextUtils.isEmpty(val)) {
                            if (nimbleKeys[i].contains("_")) {
                                String[] items = nimbleKeys[i].split("_");
                                switch (items[0]) {
                                    case "ph":
                                        JSONObject phoneJo = crToNimbleFieldItem(val, items[1]);
                                        phoneJa.put(phoneJa.length(), phoneJo);
                                        hasParsedPhones = true;
                                        break;
                                    case "adr":
                                        addrJo.put(items[1], val);
                                        hasParsedAddr = true;
                                        break;
                                    case "description":
                                    case "URL":
                                        JSONArray jarr = new JSONArray().put(crToNimbleFieldItem(val, "other"));
                                        jsonBS.put(items[0], jarr);
                                        break;
                                    case "email":
                                        JSONArray emailJa = new JSONArray();
                                        if (!Utils.isEmailValid(val)) {
                                            if (val.contains(" ")) {
                                                String[] emails = val.split(" ");
                                                int done = 0;
                                                for (String curEm : emails) {
                                                    if (Utils.isEmailValid(curEm)) {
                                                        if (done != 0) {
                                                            JSONObject jo = crToNimbleFieldItem(curEm, "other");
                                                            emailJa.put(emailJa.length(), jo);
                                                        } else {
                                                            JSONObject jo = crToNimbleFieldItem(curEm, "work");
                                                            emailJa.put(emailJa.length(), jo);
                                                            done = 1;
                                                        }
                                                    }
                                                }
                                                if (emailJa.length() == 0) {
                                                    JSONObject jo = crToNimbleFieldItem(val, "work");
                                                    emailJa.put(emailJa.length(), jo);
                                                }
                                            } else {
                                                JSONObject jo = crToNimbleFieldItem(val, "work");
                                                emailJa.put(emailJa.length(), jo);
                                            }
                                        } else {
                                            JSONObject jo = crToNimbleFieldItem(val, "work");
                                            emailJa = new JSONArray().put(jo);
                                        }
                                        jsonBS.put(items[0], emailJa);
                                        break;
                                    default:
                                        ErrorLog.set(0, "Unknown field: " + items[0], "", false, ErrorLog.TypeTask.SAVE);
                                        return false;
                                }
                            } else {
                                JSONObject jo = crToNimbleFieldItem(val, "");
                                JSONArray jarr = new JSONArray().put(jo);
                                jsonBS.put(nimbleKeys[i], jarr);
                            }
                        }
                    }
                }
            }
            // finalise address and phones
            if (hasParsedAddr) {
                JSONObject jo = crToNimbleFieldItem(addrJo.toString(), "work");
                jsonBS.put("address",new JSONArray().put(jo));
            }
            if (hasParsedPhones) jsonBS.put("phone", phoneJa);
            JSONObject jo = new JSONObject().put("fields", jsonBS).put("record_type", "person");
            Log.d("CardData", "sendToNimbleCrm jo: " + jo.toString(), 5);
            try {
                String[] resp = nimbleCrmRequest(ctx, 3, "contact", null, jo, true);
                if (resp == null) return false;
                if ("201".equals(resp[0])) return true;
                else {
                    if (resp == null) return false;

                    String errorStr = new JSONObject(resp[1]).optString("message");
                    if (TextUtils.isEmpty(errorStr)) {
                        errorStr = resp[1];
                        resp[1] = "";
                    }

                    ErrorLog.set(Integer.parseInt(resp[0]), "", errorStr, resp[1], false, ErrorLog.TypeTask.LOGIN);
                    return false;
                }
            } catch (Exception e1) {
                Log.e("CardData", "sendToNimbleCrm E1: " + e1.getMessage());
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToNimbleCrm; E: " + e.getMessage());
        }
        return false;
    }

    private String[] nimbleCrmRequest(Context ctx, int Method, String apiName, String[] headers, JSONObject jobj, boolean firstAttempt) throws Exception {
        String url = "https://app.nimble.com/api/v1/" + apiName;
        Log.d("CardData", "nimbleCrmRequest url: " + apiName);
        RestClient rc = new RestClient(url);
        Log.hd("CardData", "nimbleCrmRequest token: " + (TextUtils.isEmpty(Crm.getCrmSecurityKey(ctx)) ? "empty" : "set"));
        rc.addHeader("Content-Type", "application/json;charset=UTF-8");
        rc.addHeader("Authorization", "Bearer " + Crm.getCrmSecurityKey(ctx));
        rc.addHeader("accept", "application/json;charset=UTF-8");
        rc.addHeader("Accept-Encoding", "gzip, deflate, compress");
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                String[] split = headers[i].split("=");
                rc.addParam(split[0], split[1]);
            }
        }
        if (jobj != null) {
            rc.setJSON(jobj);
            Log.d("CardData", "nimbleCrmRequest jo: " + jobj.toString());
        }
        try {
            rc.execute(Method);
            String response = rc.getResponse();
            int code = rc.getResponseCode();
            Log.d("CardData", "nimbleCrmRequest;  code: " + code + "; resp: " + response);
            if (firstAttempt && rc.getResponseCode() == 401) { // unauthorized
                if (Crm.nimbleRefresh(ctx)) // refresh token
                    return nimbleCrmRequest(ctx, Method, apiName, headers, jobj, false); // try get in 2nd attempt
            }
            return new String[]{"" + code, response};
        } catch (Exception e) {
            Log.e("CardData", "nimbleCrmRequest E: " + e.getMessage());
        }
        return null;
    }

}
