package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    public static boolean NEED_SEND_ERROR = true;
    private static final String[] bcrFieldsForPipelineDealsCrm = new String[]{
            "MiddleName", //Recognized middle name in fields.first_name
            "FirstName",
            "LastName",
            "Work", //Work phone
            "Mobile", //Mobile phone
            "Fax",
            "JobDepartment",
            "JobPosition",
            "Company",
            "Web",
            "Email",
            "StreetAddress",
            "City",
            "Region",
            "ZipCode",
            "Country",
            "skype",
            "twitter",
            "facebook",
            "linkedin",
            "Description"
    };
    private static final String[] crmFieldsForPipelineDealsCrm = new String[]{
            "MiddleName",
            "first_name",
            "last_name",
            "phone",
            "mobile",
            "fax",
            "JobDepartment",
            "position",
            "company_name",
            "website",
            "email",
            "work_address_1",
            "work_city",
            "work_state",
            "work_postal_code",
            "work_country",
            "instant_message",
            "twitter",
            "facebook_url",
            "linked_in_url",
            "summary"
    };
    private static final String[] bcrFieldsForSolveCrm = new String[]{
            "MiddleName",
            "FirstName",
            "LastName",
            "Work", //Work phone
            "Mobile", //Mobile phone
            "Fax",
            "JobDepartment",
            "JobPosition",
            "Company",
            "Web",
            "Email",
            "StreetAddress",
            "City",
            "Region",
            "ZipCode",
            "Country",
            "skype",
            "twitter",
            "facebook",
            "linkedin",
            "Description"
    };
    private static final String[] crmFieldsForSolveCrm = new String[]{
            "MiddleName",
            "firstname",
            "lastname",
            "businessphonemain",
            "cellularphone",
            "businessfax",
            "JobDepartment",
            "jobtitle",
            "company_name",
            "website",
            "businessemail",
            "address",
            "address",
            "address",
            "address",
            "address",
            "skype",
            "twitter",
            "facebook",
            "linked",
            "background"
    };

    private boolean sendToSolveCrm(Context context, String cardFiles, String accessID) throws Exception {

        if (bcrFieldsForSolveCrm.length != crmFieldsForSolveCrm.length) {
            Log.e("CardData", "sendToPipelineDealsCrm; bcrFieldsForSolveCrm.length != crmFieldsForSolveCrm.length");
            return false;
        }
        JSONObject json = new JSONObject();
        String address = "";
        String company = "";
        String socialNetworks = "";
        String middleName = "";
        String department = "";

        for (int i = 0; i < bcrFieldsForSolveCrm.length; i++) {
            String value = getField(bcrFieldsForSolveCrm[i], 0).trim();
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("MiddleName")) {
                middleName = value.trim();
                continue;
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("JobDepartment")) {
                department = value;
                continue;
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("skype") && !TextUtils.isEmpty(value)) {
                socialNetworks += "skype:" + value + "; \r";
                continue;
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("twitter") && !TextUtils.isEmpty(value)) {
                socialNetworks += "twitter:" + value + "; \r";
                continue;
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("facebook") && !TextUtils.isEmpty(value)) {
                socialNetworks += "facebook:" + value + "; \r";
                continue;
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("linkedin") && !TextUtils.isEmpty(value)) {
                socialNetworks += "linkedin:" + value + "; \r";
                continue;
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("Company")) {
                // the company is created first; its id links the contact to it
                if (!TextUtils.isEmpty(value)) {
                    try {
                        String[] result = Crm.requestToSolveCrm(context, cardFiles, accessID,
                                3, "companies", "",
                                new JSONObject().put("name", value));
                        if (result != null) {
                            if (!"201".equalsIgnoreCase(result[0])) {
                                Log.e("CardData", "sendToSolveCrm; create company Fail");
                            } else {
                                JSONObject root = new JSONObject(result[1]).optJSONObject("item");
                                if (root != null) {
                                    company = root.optString("id");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CardData", "sendToSolveCrm; create company E: " + e.getMessage());
                    }
                }
                continue;
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(socialNetworks)) {
                value = String.format("%s %s", value, socialNetworks).trim();
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                value = String.format("%s %s", value, middleName).trim();
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department)) {
                value = String.format("%s %s", value, department).trim();
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("email")) {
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                if (!Utils.isEmailValid(value) && value.contains(" ")) {
                    String[] parts = value.split(" ");
                    value = "";
                    for (String s : parts) {
                        if (Utils.isEmailValid(s)) {
                            value = s;
                            break;
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(value)) {
                if (crmFieldsForSolveCrm[i].equalsIgnoreCase("address")) {
                    address += (TextUtils.isEmpty(address) ? "" : ", ") + value;
                } else
                    json.put(crmFieldsForSolveCrm[i], value);
            }
        }

        if (!TextUtils.isEmpty(address))
            json.put("businessaddress", address);

        if (!TextUtils.isEmpty(company))
            json.put("relateditems", new JSONObject(String.format("{\"add\":{\"relatedto\":{\"id\":%s}}}", company)));

        Log.d("CardData", "sendToSolveCrm; send to crm", 1);
        try {
            String[] result = Crm.requestToSolveCrm(context, cardFiles, accessID,
                    3, "contacts/", "", json);
            if (result == null)
                return false;
            if ("201".equalsIgnoreCase(result[0])) {
                Log.d("CardData", "sendToSolveCrm; SUCC", 1);
                return true;
            } else {
                JSONObject obj = new JSONObject(result[1]);
                JSONObject errors = obj.optJSONObject("errors");
                String errStr = "";
                if (errors != null) {
                    errStr = errors.optString(errors.keys().next());
                }
                if (!TextUtils.isEmpty(errStr)) {
                    String[] errBundle = Utils.getSmartDescriptionError(context, "solvecrm", Integer.parseInt(result[0]), "", errStr);
                    ErrorLog.set(Integer.parseInt(result[0]), errBundle[0], errBundle[1],
                            errBundle[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToSolveCrm; response E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToPipelineDealsCrm(Context context, String accessID) throws Exception {

        if (bcrFieldsForPipelineDealsCrm.length != crmFieldsForPipelineDealsCrm.length) {
            Log.e("CardData", "sendToPipelineDealsCrm; bcrFieldsForPipelineDealsCrm.length != crmFieldsForPipelineDealsCrm.length");
            return false;
        }
        String type = Crm.isLeadNeedSave(context) ? "Lead" : "Contact";
        JSONObject json = new JSONObject();
        String middleName = "";
        String department = "";
        for (int i = 0; i < bcrFieldsForPipelineDealsCrm.length; i++) {
            String value = getField(bcrFieldsForPipelineDealsCrm[i], 0).trim();
            if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("MiddleName")) {
                middleName = value.trim();
                continue;
            }
            if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("JobDepartment")) {
                department = value;
                continue;
            }
            if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                value = String.format("%s %s", value, middleName).trim();
            }
            if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department)) {
                value = String.format("%s %s", value, department).trim();
            }
            if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("email")) {
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                if (!Utils.isEmailValid(value)) {
                    if (!value.contains(" ")) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + value, "",
                                true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    String local = "";
                    for (String s : value.split(" ")) {
                        if (Utils.isEmailValid(s)) {
                            local = s;
                            break;
                        }
                    }
                    if (local.isEmpty()) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + value, "",
                                true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    value = local;
                }
            }
            if (!TextUtils.isEmpty(value))
                json.put(crmFieldsForPipelineDealsCrm[i], value);
        }

        json.put("type", type);

        JSONObject jsonContact = new JSONObject();
        jsonContact.put("person", json);

        Log.d("CardData", "sendToPipelineDealsCrm; send to crm", 5);
        String[] result = Crm.requestToPipelineDealsCrm(context, accessID, 3, "people.json", "", jsonContact);
        if (result == null)
            return false;
        if ("200".equalsIgnoreCase(result[0])) {
            Log.d("CardData", "sendToPipelineDealsCrm; SUCC", 5);
            return true;
        }
        int code = Utils.strToInt(result[0], 0);
        try {
            JSONArray errArray = new JSONArray(result[1]);
            JSONObject errObj = errArray.getJSONObject(0);
            String serviceError = "";
            if (errObj != null) {
                serviceError = errObj.optString("msg");
            }
            if (!TextUtils.isEmpty(serviceError)) {
                String[] errParsed = Utils.getSmartDescriptionError(context, "pipelinedealscrm", code, "", serviceError);
                ErrorLog.set(code, errParsed[0], errParsed[1], errParsed[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
            } else {
                throw new Exception("");
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToPipelineDealsCrm; E: " + e.getMessage());
        }
        if (!TextUtils.isEmpty(result[1]) && !ErrorLog.isError()) {
            ErrorLog.set(code, result[1], "", false, ErrorLog.TypeTask.SAVE);
        }
        return false;
    }

    private String getIdAmoCustomField(String accountIdInfo) {
        try {
            JSONObject basicObject = (new JSONObject(accountIdInfo))
                    .getJSONObject("response")
                    .getJSONObject("account");
            int accCurrId = basicObject.getInt("current_user");
            JSONArray contactsCf = basicObject.getJSONObject("custom_fields").getJSONArray("contacts");
            for (int i = 0; i < contactsCf.length(); i++) {
                JSONObject cfcurr = contactsCf.getJSONObject(i);
                String name = cfcurr.optString("name");
                if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase("BCR Note")) {
                    return accCurrId + ";" + cfcurr.optString("id");
                }
            }
            return accCurrId + "; ";
        } catch (Exception e) {
            Log.e("CardData", "getIdAmoCustomField E " + e.getMessage());
        }
        return null;
    }

    private String getAmoCustomField(Context context) {
        Log.d("CardData", "getAmoCustomField", 5);
        if (!TextUtils.isEmpty(GlobalVariables.amoCrmCustomField)) {
            return GlobalVariables.amoCrmCustomField;
        }
        try {
            String[] result = Crm.requestToAmoCrm(context, "/private/api/v2/json/accounts/current", 1, "", true);
            if (result == null)
                return "";
            String easejsono = getIdAmoCustomField(result[1]);
            if (TextUtils.isEmpty(easejsono))
                return "";
            String[] jsonArr = easejsono.split(";");
            if (!TextUtils.isEmpty(jsonArr[1].trim())) {
                GlobalVariables.amoCrmCustomField = jsonArr[1].trim();
                return jsonArr[1].trim();
            } else {
                String req = String.format("{\"request\":{\"fields\":{\"add\":[{\"name\": \"%s\",\"type\":1,\"disabled\":0,\"element_type\":1,\"origin\":\"%s\"}]}}}",
                        "BCR Note", jsonArr[0]);
                Log.d("CardData", "getAmoCustomField create field " + req);
                result = Crm.requestToAmoCrm(context, "/private/api/v2/json/fields/set", 3, req, true);
                if (result == null)
                    return "";
                if ("200".equalsIgnoreCase(result[0])) {
                    GlobalVariables.amoCrmCustomField = (new JSONObject(result[1]))
                            .getJSONObject("response")
                            .getJSONObject("fields")
                            .getJSONArray("add")
                            .getJSONObject(0)
                            .optString("id");
                    Log.d("CardData", "getAmoCustomField create field id:" + GlobalVariables.amoCrmCustomField);
                    return GlobalVariables.amoCrmCustomField;
                } else {
                    Log.e("CardData", "getAmoCustomField failed req:" + result[1]);
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "getAmoCustomField E:" + e.getMessage());
        }
        return "";
    }

    private String getPipedriveCustomField(Context context) {
        Log.d("CardData", "getPipedriveCustomField", 5);
        String customfield = "";
        try {
            String[] result = Crm.requestToPipedriveCrm(context, 1, "personFields", "", null, true);
            if (result == null)
                return customfield;
            if (!"200".equalsIgnoreCase(result[0])) {
                Log.e("CardData", "getPipedriveCustomField; FAIL; code - " + result[0]);
                return customfield;
            }
            JSONObject obj = new JSONObject(result[1]);
            JSONArray cusfields = obj.optJSONArray("data");
            if (cusfields == null)
                return customfield;
            JSONObject field;
            String fieldName, keyId;
            for (int i = cusfields.length() - 1; i > -1; --i) {
                field = (JSONObject) cusfields.get(i);
                if (field == null)
                    return customfield;
                keyId = field.optString("key");
                fieldName = field.optString("name");
                if (fieldName.equalsIgnoreCase("BCR Note")) {
                    customfield = keyId;
                    Log.d("CardData", "getPipedriveCustomField Seek! key ; " + keyId + "  name : " + fieldName, 1);
                    return customfield;
                }
            }
            JSONObject objCreate = new JSONObject();
            objCreate.put("name", "BCR Note");
            objCreate.put("field_type", "text");
            result = Crm.requestToPipedriveCrm(context, 3, "personFields", "", objCreate, true);
            if (result == null)
                return customfield;
            if (!"201".equalsIgnoreCase(result[0])) {
                Log.e("CardData", "getPipedriveCustomField; CREATE FAIL; code - " + result[0]);
                return customfield;
            }
            obj = (new JSONObject(result[1])).getJSONObject("data");
            fieldName = obj.optString("name");
            keyId = obj.optString("key");
            customfield = keyId;
            Log.d("CardData", "getPipedriveCustomField Create! key ; " + keyId + "  name : " + fieldName, 5);
            return customfield;
        } catch (Exception e) {
            Log.e("CardData", "getPipedriveCustomField; response E: " + e.getMessage());
        }
        return customfield;
    }

    private void pipedriveCustFieldParsePhone(Context context, String[] phone, JSONArray jsonArray, JSONArray custom_fields, boolean makeCustomFieldKey) {

        try {
            JSONObject fields;
            String phonePrimary = "";
            for (int ii = 0; ii < phone.length; ii++) {
                fields = jsonArray.getJSONObject(ii);
                phonePrimary = fields.optString("field_ext_set", "");
                custom_fields.put(custom_fields.length(), getPipedriveTmpJson(phonePrimary, phone[ii], makeCustomFieldKey));
                makeCustomFieldKey = false;
            }
        } catch (Exception e) {
            Log.e("CardData", "pipedriveCustFieldParsePhone; response E: " + e.getMessage());
        }
    }

    private int pipedriveGetCompanyId(Context context, String companyName) {
        try {
            String term = String.format("term:%s%sexact_match:true", companyName, "==");
            String[] result = Crm.requestToPipedriveCrm(context, 1, "v1/organizations/search", term, null, true);
            if (result == null)
                return -1;
            if (!"200".equalsIgnoreCase(result[0]))
                return -1;
            JSONArray companyList = getCompanyListFromPipedriveResponse(result[1]);
            if (companyList == null) {
                Log.d("CardData", "pipedriveGetCompanyId company = null : " + companyName);
                return addCompanyToPipedriveCrm(context, companyName);
            } else {
                return serchOrAddCompanyToPipedriveCrm(context, companyName, companyList);
            }
        } catch (Exception e) {
            Log.e("CardData", "pipedriveGetCompanyId E: " + e.getMessage());
        }
        return -1;
    }

    private JSONArray getCompanyListFromPipedriveResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (!json.optBoolean("success")) {
                return null;
            }
            JSONObject dataObj = json.optJSONObject("data");
            if (dataObj != null) {
                JSONArray itemsArray = dataObj.optJSONArray("items");
                if (itemsArray != null && itemsArray.length() > 0) {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject item;
                    for (int i = 0; i < itemsArray.length(); i++) {
                        item = (JSONObject) itemsArray.get(i);
                        if (item != null) {
                            JSONObject company = item.optJSONObject("item");
                            String name = company.optString("name");
                            if (!TextUtils.isEmpty(name)) {
                                int id = company.optInt("id");
                                JSONObject entry = new JSONObject()
                                        .put("name", name)
                                        .put("id", "" + id);
                                jsonArray.put(jsonArray.length(), entry);
                            }
                        }
                    }
                    return jsonArray;
                }
            }
            Log.d("CardData", "getCompanyListFromResponse: null");
        } catch (Exception e) {
            Log.e("CardData", "getCompanyListFromResponse E: " + e.getMessage());
        }
        return null;
    }

    private String pipedriveCustFieldCheckExistsBCRNote(Context context, JSONObject jsonObj) {
        String RetCusField = "";
        try {
            for (int i = 0; i < jsonObj.names().length(); i++) {
                String Key = jsonObj.names().getString(i);
                if ("BCR Note".equalsIgnoreCase(Key)) {
                    String KeyRet = getPipedriveCustomField(context);
                    if (!TextUtils.isEmpty(KeyRet)) {
                        String tmp = jsonObj.getString(Key);
                        jsonObj.remove(Key);
                        jsonObj.put(KeyRet, tmp);//tmp custom field and data;
                        JSONArray jsonNames = jsonObj.getJSONArray(Key + "_serv\u0456ce");
                        if (jsonNames != null) {
                            tmp = jsonNames.toString();
                            jsonObj.remove(Key + "_serv\u0456ce");
                            jsonObj.put(KeyRet + "_serv\u0456ce", tmp);
                        }
                        RetCusField = KeyRet;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "pipedriveCustFieldCheckExistsBCRNote; response E: " + e.getMessage());
        }
        return RetCusField;
    }
}
