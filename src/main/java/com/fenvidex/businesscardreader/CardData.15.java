package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    public static boolean NEED_SEND_ERROR = true;
    private List<Object> cstmItemsList; //custom view list

    private boolean sendToPipedriveCrm(Context context) throws Exception {
        String[] fieldName = { //card field keys
                "FirstName", "MiddleName", "LastName",
                "Work", "Mobile", "Fax", "Company", "Email",
                "JobDepartment", "JobPosition",
                "Web",
                "StreetAddress",
                "City", "Region", "ZipCode", "Country",
                "twitter", "skype", "facebook", "linkedin",
                "DescrWithoutUrls"
        };
        String[] fieldPipedrive = { //keys in Pipedrive
                "first_name", "MiddleName", "last_name",
                "phone work", "phone mobile", "phone other", "org_id", "email",
                ":department", ":title",
                ":website",
                ":address", ":city", ":state", ":zip", ":country",
                ":twitter", ":skype", ":facebook", ":linkedin",
                ":note" //we should add into 'note' values marked by ':'
        };

        JSONArray phone = new JSONArray();
        JSONArray email = new JSONArray();
        JSONArray jsonDealsArray = new JSONArray();
        JSONObject json = new JSONObject();

        ErrorLog.Clear();
        boolean isBCRNote = false; //flag; check exists BCR Note custom field;
        String note = ""; //values of fields marked by ':'
        String noteField = "";

        if (cstmItemsList != null) { //custom fields enabled
            Log.d("CardData", "sendToPipedriveCrm; pd with custom fields", 5);
            JSONObject jo = getMapFieldValue(context, getField("DescrWithoutUrls", 0), ",");
            if (jo == null) {
                if (!ErrorLog.isError())
                    ErrorLog.set(0, "", context.getString(R.string.err_handle_cstm_field_value), true,
                            ErrorLog.TypeTask.SAVE);
                return false;
            }
            Log.d("CardData", "sendToPipedriveCrm; getMapFieldValue = " + jo.toString(), 5);
            if (!testCstmMandatoryField(context, jo, null)) return false;
            String bcrNote = pipedriveCustFieldCheckExistsBCRNote(context, jo);
            boolean isFistPhone = true;
            for (int i = 0; i < cstmItemsList.size(); i++) {
                if (!(cstmItemsList.get(i) instanceof SettingItemView)) continue;
                JSONObject jso = ((SettingItemView)cstmItemsList.get(i)).succGetFieldSet();
                if (jso == null) {
                    Log.e("CardData", "sendToPipedriveCrm; set error skip!!! ");
                    continue;
                }
                if (jso.optBoolean("ignore", false)) {
                    continue;
                }
                String crmFld = jso.optString("crm_field", "");
                String crmFldType = jso.optString("crm_type", "");
                if (TextUtils.isEmpty(crmFld)) {
                    Log.e("CardData", "sendToPipedriveCrm; crmFld empty!!! ");
                    continue;
                }
                if ("BCR Note".equalsIgnoreCase(crmFld) && !TextUtils.isEmpty(bcrNote))
                    crmFld = bcrNote;
                String value = jo.optString(crmFld, "");
                if (!TextUtils.isEmpty(value)) {
                    if ("phone".equalsIgnoreCase(crmFld)) {
                        String[] phoneS = value.split("!#!");
                        JSONArray ja = jo.optJSONArray(crmFld + "_serv\u0456ce");
                        JSONArray tmpPhNum = new JSONArray();

                        pipedriveCustFieldParsePhone(context, phoneS, ja, tmpPhNum, isFistPhone);
                        json.put(crmFld, tmpPhNum);
                        jo.remove(crmFld); //remove phone field
                        isFistPhone = false;
                    } else {
                        if (value.contains("!#!"))
                            value = value.replaceAll("!#!", " ");

                        if ("org_id".equalsIgnoreCase(crmFld)) {
                            int id = pipedriveGetCompanyId(context, value);
                            if (id == -1) {
                                continue; //skip field if company id not found
                            }
                            value = "" + id;
                        }
                        json.put(crmFld, value);
                    }
                }
            }
        } else {
            Log.d("CardData", "sendToPipedriveCrm; pd without custom fields", 5);
            String name = "", str;
            boolean isPhoneFilled = false, isEmailFilled = false;
            if (Crm.getIntPrefsByKey(context, "cr_custom_fld") == 1) {
                noteField = getPipedriveCustomField(context);
                isBCRNote = !TextUtils.isEmpty(noteField);
            }
            for (int i = 0; i < fieldName.length; i++) {
                str = getField(fieldName[i], 0).trim();
                if (fieldName[i].contains("Name")) {
                    name = (name + " " + str).trim();
                } else {
                    if (!TextUtils.isEmpty(str)) {
                        if (fieldPipedrive[i].contains("phone")) { //isPhoneFilled
                            phone.put(getPipedriveTmpJson(fieldPipedrive[i].split(" ")[1], str, !isPhoneFilled));
                            isPhoneFilled = true;
                        } else if (fieldPipedrive[i].contains("email")) { //isEmailFilled
                            if (str.contains(" ")) {
                                String[] emailArr = str.split(" ");
                                for (int ie = 0; ie < emailArr.length; ie++) {
                                    if (Utils.isEmailValid(emailArr[ie])) {
                                        String type = (!isEmailFilled) ? "work" : "other";
                                        email.put(getPipedriveTmpJson(type, emailArr[ie], !isEmailFilled));
                                        isEmailFilled = true;
                                    }
                                }
                            } else {
                                email.put(getPipedriveTmpJson("work", str, !isEmailFilled));
                                isEmailFilled = true;
                            }
                        } else if (fieldName[i].equalsIgnoreCase("Company")) { //ORG/COMPANY ID
                            int id = pipedriveGetCompanyId(context, str);
                            if (id != -1)
                                json.put(fieldPipedrive[i], id);
                        } else if (fieldPipedrive[i].contains(":")) { //notes
                            if (isBCRNote) {
                                int endIndex = fieldPipedrive[i].indexOf(":");
                                note += String.format("%s : %s;\r",
                                        fieldPipedrive[i].substring(endIndex + 1, fieldPipedrive[i].length()), str);
                            }
                        } else {
                            json.put(fieldPipedrive[i], str);
                        }
                    }
                }
            }
            if (TextUtils.isEmpty(name)) {
                Log.e("CardData", "Err - empty Name"); //empty name is error
                String msg = context.getString(R.string.prefs_crm_not_filled_msg);
                msg = String.format(msg, "Name");
                NEED_SEND_ERROR = false; //do not send error to server email
                ErrorLog.set(0, msg, "", true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            json.put("name", name); // name
            if (isPhoneFilled) json.put("phone", phone); // phone
            if (isEmailFilled) json.put("email", email); // email
        }


        if (!TextUtils.isEmpty(note) && isBCRNote) { //set BCR Note
            json.put(noteField, note);
        }

        Log.d("CardData", "sendToPipedriveCrm; send to crm BCR Note - " + isBCRNote, 5);
        Log.d("CardData", "sendToPipedriveCrm; send to crm JSON - " + json.toString(), 5);

        boolean isParseObj = true;
        String _crmKeyPeople = "persons";

        //send card as person data;
        String[] succMsgStr = Crm.requestToPipedriveCrm(context, 3, _crmKeyPeople, "", json, isParseObj);
        if (succMsgStr == null) {
            return false;
        }

        if ("201".equalsIgnoreCase(succMsgStr[0])) {
            Log.d("CardData", "sendToPipedriveCrm; SUCC", 5);
            try {
                JSONObject jo = new JSONObject(succMsgStr[1]);
                if (!jo.optBoolean("success", false)) return true;
                jo = jo.getJSONObject("data");
                String personID = jo.optString("id"); //personID
                if (TextUtils.isEmpty(personID)) return true;

                //note: several files may be added as "attach"
                String cardAttach = getField("Attach", 0);
                if (!TextUtils.isEmpty(cardAttach)) {
                    JSONArray cardAttachArray = new JSONArray(cardAttach);
                    if (cardAttachArray.length() > 0) {
                        for (int ia = 0; ia < cardAttachArray.length(); ia++) {
                            JSONObject cardInfo = cardAttachArray.getJSONObject(ia);
                            if (cardInfo == null) {
                                Log.e("CardData", "sendToPipedriveCrm; attach file null json: item " + ia);
                                continue;
                            }
                            boolean isAttachSuccess = pipedriveAttachFiles(context, cardInfo.optString("filePath"),
                                    String.format("%s_%d.", cardInfo.optString("cardNote"), (ia + 1)), personID);
                            if (!isAttachSuccess) showToastAttachError(context);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("CardData", "sendToPipedriveCrm; E56: " + e.getMessage());
            }
            return true;
        } else {
            try {
                int code = Integer.parseInt(succMsgStr[0]);
                JSONObject jo = new JSONObject(succMsgStr[1]);
                String error = jo.optString("error");
                if (!TextUtils.isEmpty(error)) {
                    String[] errorStr = Utils.getSmartDescriptionError(context,
                            "pipedrivecrm", code, error, "");
                    ErrorLog.set(code, errorStr[0], errorStr[1], errorStr[2].equalsIgnoreCase("true"),
                            ErrorLog.TypeTask.SAVE);
                }
            } catch (Exception e) {
                Log.e("CardData", "sendToPipedriveCrm; response E: " + e.getMessage());
            }
        }
        return false;
    }

    private int serchOrAddCompanyToPipedriveCrm(Context context, String nameOrg, JSONArray dataCompanyArray) {
        int id = -1;
        try {
            for (int j = 0; j < dataCompanyArray.length(); j++) {
                JSONObject companyDataObj = (JSONObject) dataCompanyArray.get(j);
                String orgName = companyDataObj.optString("name");
                if (!TextUtils.isEmpty(orgName) && nameOrg.equalsIgnoreCase(orgName)) {
                    id = companyDataObj.optInt("id");
                    Log.d("CardData", "serchOrAddCompanyToPipedriveCrm; id = " + id, 5);
                    return id;
                }
            }
        } catch (Exception e) {
        }
        try {
            id = addCompanyToPipedriveCrm(context, nameOrg);
        } catch (Exception e) {
        }
        return id;
    }

    private int addCompanyToPipedriveCrm(Context context, String nameOrg) throws Exception {
        JSONObject json = new JSONObject();
        json.put("name", nameOrg);
        int id = -1;

        String[] succMsgStr = Crm.requestToPipedriveCrm(context, 3, "organizations/", "", json, true);
        if (succMsgStr == null) {
            return -1;
        }
        if ("201".equalsIgnoreCase(succMsgStr[0])) {
            JSONObject jo = new JSONObject(succMsgStr[1]);
            if (!jo.optBoolean("success")) return -1;
            jo = jo.optJSONObject("data");
            if (jo == null) return -1;
            id = jo.optInt("id");
            Log.d("CardData", String.format("addCompanyToPipedriveCrm; added company - %s; id - %d", nameOrg, id), 5);
        }
        return id;
    }

    private JSONObject getPipedriveTmpJson(String label, String value, boolean isPrimary) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("label", label);
            json.put("value", value);
            json.put("primary", isPrimary);
            return json;

        } catch (Exception e) {
        }
        return null;
    }

    private boolean pipedriveAttachFiles(Context context, String filePath, String fileName, String personID) {
        if (TextUtils.isEmpty(filePath))
            return false;

        String securityKey = Crm.getCrmSecurityKey(context);
        try {
            //upload file
            String url = "https://api-proxy.pipedrive.com/files";
            RestClient restClient = new RestClient(url);
            restClient.addMultipartFilePart("file", filePath);
            restClient.addMultipleParam("person_id", personID);
            restClient.addHeader("Authorization", "Bearer " + securityKey);

            restClient.execute(7);

            String response = restClient.getResponse();
            int respCode = restClient.getResponseCode();
            Log.d("CardData", String.format("pipedriveAttachFiles; send file;  code - %d   responce - %s ",
                    respCode, response), 5);
            if (respCode == 201) {
                Log.d("CardData", "pipedriveAttachFiles; SUCC", 5);
                JSONObject jso = new JSONObject(response);
                if (jso.getBoolean("success")) {
                    JSONObject jsoData = jso.getJSONObject("data");
                    String fileID = jsoData.getString("id");

                    //update file name and description
                    jso = new JSONObject();
                    jso.put("name", fileName + Utils.getFileExt(filePath));
                    jso.put("description", fileName.replace(".", ""));
                    Log.d("CardData", "pipedriveAttachFiles; json: " + jso.toString(), 5);

                    url = "https://api-proxy.pipedrive.com/files/" + fileID;
                    restClient = new RestClient(url);
                    restClient.addHeader("Authorization", "Bearer " + securityKey);
                    restClient.setJSON(jso);
                    try {
                        restClient.execute(8);
                        response = restClient.getResponse();
                        respCode = restClient.getResponseCode();
                        Log.d("CardData", String.format("pipedriveAttachFiles; update file; code - %s   responce - %s ",
                                respCode, response), 5);
                        if (respCode == 200)
                            return true;
                    } catch (Exception e) {
                        Log.e("CardData", String.format("pipedriveAttachFiles;  update file; E: %s", e.getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "pipedriveAttachFiles; E: " + e.getMessage());
        }
        return false;
    }

    private boolean bpmAttachFiles(Context context, String localAttachFilePath, String cardNote, String entityUID,
                                   boolean isAddToLead) {
        final String tag = "bpmAttachFiles";
        Log.d("CardData", String.format(tag+"(%s, %s, %s)", localAttachFilePath, cardNote, entityUID), 5);
        if (TextUtils.isEmpty(localAttachFilePath))
            return false;
        String urlBpmBase = Crm.getBpmOnlineCrmApiServiceUrl(CrmData.getCrmUrl(context));
        String classCollectionName = isAddToLead ? "FileLeadCollection" : "ContactFileCollection";
        String securityKey = CrmData.getCrmSecurityKey(context);

        //step 1 - add file info to bpm
        JSONObject jo = new JSONObject();
        try {
            jo.put("Name", cardNote + Utils.getFileExt(localAttachFilePath));
            jo.put("Notes", "File added from BCR");
            jo.put("TypeId", "529bc2f8-0ee0-df11-971b-001d60e938c6");
            jo.put("Version", "1");
            if (isAddToLead) jo.put("LeadId", entityUID);
            else jo.put("ContactId", entityUID);
        } catch (Exception e) {
            Log.e("CardData", tag+"; json; E: " + e.getMessage());
            return false;
        }
        Log.d("CardData", tag+"; jo for request: " + jo.toString(), 5);
        String[] status = requestToBpmCrm(context, classCollectionName, 3, jo.toString(), true);

        //step 2 - upload file to bpm
        boolean isSuccess = false;
        if ("201".equalsIgnoreCase(status[0])) {
            if (status[1].isEmpty()) {
                Log.e("CardData", tag+" (step1); response isEmpty.");
                return false;
            }
            String response = status[1];
            Log.d("CardData", tag+" (step1); response = " + response, 7);
            String fileID;
            try {
                JSONObject jso = new JSONObject(response);
                jso = jso.optJSONObject("d");
                fileID = jso.optString("Id");
                jso = null;
            } catch (Exception e) {
                Log.e("CardData", tag+" (step1); json; E: " + e.getMessage());
                return false;
            }
            //send file data to the created file record, authorized by cookie
            if (fileID != null && !fileID.isEmpty()) {
                String url = urlBpmBase + classCollectionName + "(guid'" + fileID + "')/Data";
                try {
                    RestClient restClient = new RestClient(url);
                    restClient.addMultipartFilePart("FILES", localAttachFilePath);
                    restClient.addCookies(".ASPXAUTH", securityKey);
                    restClient.execute(10);
                    response = restClient.getResponse();
                    int code = restClient.getResponseCode();
                    Log.d("CardData", String.format(tag+"; send file (step2);  code - %d   response - %s ",
                            code, response), 5);
                    restClient = null;
                    if (code == 204) { //204 - success
                        Log.d("CardData", tag+"; success", 5);
                        isSuccess = true;
                    }
                } catch (Exception e) {
                    Log.e("CardData", tag+"; E: " + e.getMessage());
                }
            } else {
                Log.e("CardData", tag+" (step2); fileID is empty or null.");
            }
        } else {
            Log.e("CardData", tag+" (step1); code: " + status[0] + "; response: " + status[1]);
        }
        return isSuccess;
    }

    private boolean hubspotSeekEmailDublicate1(Context context, String email) {
        if (TextUtils.isEmpty(email))
            return false;
        String crmApiKey = Crm.getCrmPassword(context);
        String securityKey = Crm.getCrmSecurityKey(context);
        JSONObject json = new JSONObject();
        try {
            String url = "https://api.hubapi.com/" + String.format("contacts/v1/contact/email/%s/profile", email);
            Log.d("CardData", "hubspotSeekEmailDublicate; url: " + url, 5);
            //api key should not be in the headers and security key should not be used in the query-key
            if (TextUtils.isEmpty(securityKey))
                url += "?hapikey=" + crmApiKey;
            RestClient restClient = new RestClient(url);
            if (!TextUtils.isEmpty(securityKey)) {
                restClient.addHeader("Authorization", "Bearer " + securityKey);
            }
            restClient.execute(1);
            String response = restClient.getResponse();
            int code = restClient.getResponseCode();
            Log.d("CardData", String.format("hubspotSeekEmailDublicate; code - %d   responce - %s ",
                    code, response), 5);
            if (code == 200) {
                return true; //duplicate exists
            }
        } catch (Exception e) {
            Log.e("CardData", "hubspotSeekEmailDublicate; E: " + e.getMessage());
        }
        return false;
    }

}
