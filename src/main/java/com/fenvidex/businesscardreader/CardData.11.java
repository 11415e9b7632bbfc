package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    public static boolean NEED_SEND_ERROR = true;

    private final static String[] bcrFieldsForStandartCrm = new String[] {
            /*0*/            "MiddleName",
            /*1*/            "FirstName",
            /*2*/            "LastName",
            /*3*/            "Work",
            /*4*/            "Mobile",
            /*5*/            "Fax",
            /*6*/            "JobDepartment",
            /*7*/            "JobPosition",
            /*8*/            "Company",
            /*9*/            "Web",
            /*10*/           "Email",
            /*11*/           "StreetAddress",
            /*12*/           "City",
            /*13*/           "Region",
            /*14*/           "ZipCode",
            /*15*/           "Country",
            /*16*/           "skype",
            /*17*/           "twitter",
            /*18*/           "facebook",
            /*19*/           "linkedin",
            /*Last Index*/   "Description"
    };
    private String LastName = "", Address = "";

    // returns {response code, response body}
    private String[] requestToZurmoCrm(Context context, String url, int method, String resampleStr, boolean isRepeat) {
        try {
            String sessionIdRes = Crm.getCrmSecurityKey(context);
            if (TextUtils.isEmpty(sessionIdRes)) {
                String sessionId = Crm.zurmoCrmLogin(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context),
                        Crm.getCrmPassword(context));
                if (TextUtils.isEmpty(sessionId)) {
                    Log.e("CardData", "requestToZurmoCrm; E1 sessionId is empty!");
                    return null;
                }
                sessionIdRes = Crm.getCrmSecurityKey(context);
            }

            String res[] = sessionIdRes.split(" ");
            if (res.length < 2) {
                Log.e("CardData", "requestToZurmoCrm; E1 res.length < 2!");
                return null;
            }

            String token = res[1];
            String sessionId = res[0];

            Log.d("CardData", "requestToZurmoCrm; url = " + url + ";\nparams = " + resampleStr, 5);

            RestClient client = new RestClient(url);
            client.addHeader("Accept", "application/json");
            client.addHeader("ZURMO_API_REQUEST_TYPE", "REST");
            client.addHeader("ZURMO_SESSION_ID", sessionId);
            client.addHeader("ZURMO_TOKEN", token);
            client.addHeader("Content-Type", "application/x-www-form-urlencoded");

            if (method == 3) {
                client.setJSON(new JSONObject(resampleStr));
                Log.d("CardData", "requestToZurmoCrm; json: " + new JSONObject(resampleStr));
            } else {
                if (resampleStr.contains("&")) {
                    for (String part : resampleStr.split("&")) {
                        client.addParam(part.split("=")[0], part.split("=")[1]);
                    }
                } else {
                    client.addParam(resampleStr.split("=")[0], resampleStr.split("=")[1]);
                }
            }

            client.setUsedSelfSignedCertificat(true);
            try {
                client.execute(method);
            } catch (Exception e) {
                Log.e("CardData", "requestToZurmoCrm; E2: " + e.getMessage());
                return null;
            }

            String responce = client.getResponse();
            int respCode = client.getResponseCode();
            Log.d("CardData", "requestToZurmoCrm;  code: " + respCode + ";  response = " + responce);

            JSONObject jsonResp = new JSONObject(responce);

            String status = jsonResp.getString("status");

            if (TextUtils.isEmpty(status))
                return null;

            if (status.equalsIgnoreCase("FAILURE") && jsonResp.getString("message").equalsIgnoreCase("Sign in required.") && isRepeat)
                if (!TextUtils.isEmpty(
                        Crm.zurmoCrmLogin(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context), Crm.getCrmPassword(context)))
                        )
                    return requestToZurmoCrm(context, url, method, resampleStr, false);

            return new String[]{respCode + "", responce};
        } catch (Exception e) {
            Log.e("CardData", "requestToZurmoCrm; E3: " + e.getMessage());
            return null;
        }
    }

    private boolean sendToAmoCrm(Context context, String format, String device, String model) throws Exception {
        try {
            String statusCustomUID = "";
            if (Crm.getIntPrefsByKey(context, "cr_custom_fld") == 1)
                statusCustomUID = getAmoCustomField(context);

            Crm.isLeadNeedSave(context);
            String url = String.format("/private/api/v2/json/%s/set", "contacts");

            Log.d("CardData", "amoCrmLogin; Url: " + url, 5);

            String[] crmFieldsForAmoCrm = new String[] {
             /*0*/            "nameC",
                              "firstName",
                              "name",
             /*Start Phone*/  "Phone WORK",
                              "Phone MOB",
                              "Phone FAX",
                              "department",
                              "custom POSITION",
                              "company_name",     // Company Name
                              "Web",
             /*Start Email*/  "email",
                              "adr line",
                              "adr city",
                              "adr state",
                              "adr postalCode",
                              "adr country",
                              "im SKYPE",         // im skype
                              "im OTHER",         // im twitter
                              "im OTHER",         // im facebook
                              "im OTHER",         // im linkedin
            /*Last Index*/    "descr"

            };

            boolean isAddAltEmail = false;
            boolean isAddAltPh = false;
            boolean isAddAltIm = false;

            JSONObject newLead = new JSONObject();
            JSONArray field = new JSONArray();

            JSONArray phHome = new JSONArray();
            JSONArray email = new JSONArray();
            JSONArray im = new JSONArray();

            StringBuilder address = new StringBuilder();
            String depName = "", surName = "", position = "", web = "";

            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String value = getField(bcrFieldsForStandartCrm[i], 0).trim();

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")
                        && !TextUtils.isEmpty(value))
                    surName = value;
                else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                    value = String.format("%s %s", value, surName).trim();
                    surName = value;
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName")) {
                    value = String.format("%s %s", value, surName).trim();

                    if (TextUtils.isEmpty(value.trim())) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, String.format(context.getString(R.string.field_empty), context.getString(R.string.LastName)), "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }

                    newLead.put("name", value);

                }else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("company")
                          && !TextUtils.isEmpty(value)
                ) {
                    newLead.put(crmFieldsForAmoCrm[i], value);
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")
                        && !TextUtils.isEmpty(value)
                        ) {
                        depName = value;
                }else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")) {
                    value = String.format("%s %s", value, depName).trim();
                    position = value;
                } else if(!TextUtils.isEmpty(value)){

                    if (crmFieldsForAmoCrm[i].equalsIgnoreCase("web")
                            && !TextUtils.isEmpty(value)
                            ) {
                        web = value;
                    }
                    else if (crmFieldsForAmoCrm[i].contains("Phone")
                            ) {
                        phHome.put(getAmoCrmFieldItem(value, crmFieldsForAmoCrm[i].split(" ")[1]));
                        isAddAltPh = true;
                    }
                    else if (crmFieldsForAmoCrm[i].contains("adr")
                            ) {
                        address.append(
                            TextUtils.isEmpty(address.toString()) ? value
                                : String.format(", %s", value));
                    }
                    else if(crmFieldsForAmoCrm[i].contains("im")) {
                        JSONObject item = getAmoCrmFieldItem(value, crmFieldsForAmoCrm[i].split(" ")[1]);
                        im.put(item);
                        isAddAltIm = true;
                    }
                    else if(crmFieldsForAmoCrm[i].equalsIgnoreCase("email")) {

                        if (Utils.isEmailValid(value))
                            email.put(getAmoCrmFieldItem(value, "WORK"));
                        else {
                            if (value.contains(" ")) {
                                boolean isFirAdded = false;

                                for(String _eml: value.split(" ")) {
                                    if (Utils.isEmailValid(_eml)) {
                                        if (isFirAdded) {
                                            email.put(getAmoCrmFieldItem(_eml, "OTHER"));
                                            isAddAltEmail = true;
                                            break;
                                        }
                                        else {
                                            email.put(getAmoCrmFieldItem(_eml, "WORK"));
                                            isFirAdded = true;
                                            isAddAltEmail = true;
                                        }
                                    }
                                }

                            }
                            if (!isAddAltEmail) {
                                value = value.replace(" ", "");
                                email.put(getAmoCrmFieldItem(value, "WORK"));
                            }
                        }

                        isAddAltEmail = true;
                    }


                }
            }

            if (!TextUtils.isEmpty(position)) {
                JSONObject item = new JSONObject();
                item.put("name","Position");
                item.put("code","POSITION");
                JSONArray values = new JSONArray();

                JSONObject value = new JSONObject();
                value.put("value",position);
                values.put(value);
                item.put("values",values);

                field.put(item);
            }

            if (isAddAltEmail){
                JSONObject item = new JSONObject();
                item.put("name","Email");
                item.put("code","EMAIL");
                item.put("values",email);
                field.put(item);
            }

            if (isAddAltPh){
                JSONObject item = new JSONObject();
                item.put("name","Phone");
                item.put("code","PHONE");
                item.put("values",phHome);
                field.put(item);
            }
            
            if (isAddAltIm){
                JSONObject item = new JSONObject();
                item.put("name","IM");
                item.put("code","IM");
                item.put("values",im);
                field.put(item);
            }

            if (!TextUtils.isEmpty(statusCustomUID)) {
                String note = getField(bcrFieldsForStandartCrm[bcrFieldsForStandartCrm.length - 1], 0).trim();

                if (!TextUtils.isEmpty(web))
                    note = String.format("web: %s\r\n%s", web, note);

                if (!TextUtils.isEmpty(address.toString()))
                    note = String.format("%s: %s\r\n%s", context.getString(R.string.Address), address.toString(), note);

                JSONObject item = new JSONObject();
                item.put("id",statusCustomUID);
                item.put("name","BCR Note");

                JSONArray values = new JSONArray();
                JSONObject value = new JSONObject();
                value.put("value", note);
                values.put(value);

                item.put("values",values);

                field.put(item);
            }

            newLead.put("custom_fields", field);

            JSONArray addArr = new JSONArray();
            addArr.put(newLead);

            JSONObject respArr = new JSONObject().put("request", new JSONObject().put("contacts", new JSONObject().put("add", addArr)));

            Log.d("CardData", "sendToAmoCrm; json " + respArr.toString(), 5);

            String[] response = Crm.requestToAmoCrm(context, url, 3, respArr.toString(), true);

            if (response == null) {
                if (!ErrorLog.isError())
                    ErrorLog.set(0, context.getString(R.string.er_connect), "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }

            int respCode = Utils.strToInt(response[0], 0);

            if (respCode != 200) {
                JSONObject obj = new JSONObject(response[1]);
                obj = obj.getJSONObject("response");

                boolean isShow = true;
                String error = obj.optString("error");

                if (TextUtils.isEmpty(error)) {
                    error = context.getString(R.string.er_connect);
                    isShow = false;
                }

                ErrorLog.set(respCode, error, "", isShow, ErrorLog.TypeTask.SAVE);
                return false;
            }

            Log.d("CardData", "amoCrmSave; save - ok " + response[1], 10);


            return true;
        } catch (Exception e) {
            Log.e("CardData", "sendToAmoCrm; E1:" + e.getMessage());
        }
        return false;
    }

    private boolean sendToOroCrm(Context context, String format, String device, String model) throws Exception {
        try {
            boolean leadNeedSave = Crm.isLeadNeedSave(context);
            String order = "contact";

            JSONObject json = null;

            Log.d("CardData", "sendToOroCrm; send to crm ", 1);

            if (leadNeedSave) {
                order = "lead";
                json = getLeadJsonForOroCrm();
            } else
                json = getContactJsonForOroCrm();

            if (json == null)
                return false;

            try {
                String[] response = null;

                // only an unauthorized answer is retried
                for (int i = 0; i < 3; i++) {
                    Log.d("CardData", "sendToOroCrm; attempt log : " + (i + 1), 1);
                    Thread.sleep(500, 1);
                    response = Crm.requestToOroCrm(context, format, device, model, 3, order, "", json);

                    if (response == null)
                        return false;

                    if ("201".equalsIgnoreCase(response[0])) {
                        Log.d("CardData", "sendToOroCrm; SUCC: " + response[1], 1);
                        return true;
                    }

                    if ("401".equalsIgnoreCase(response[0]))
                        continue;
                    else if ("404".equalsIgnoreCase(response[0]) || "405".equalsIgnoreCase(response[0])) {
                        String[] smartErr =
                                Utils.getSmartDescriptionError(context, "orocrm",
                                        Integer.parseInt(response[0]), "", "");
                        ErrorLog.set(Integer.parseInt(response[0]), smartErr[0], smartErr[1], smartErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                    }

                    if ("400".equalsIgnoreCase(response[0]) && !TextUtils.isEmpty(response[1])) {
                        JSONObject errObj = new JSONObject(response[1]);
                        errObj = errObj.optJSONObject("errors");
                        if (errObj != null)
                            obtainErrorOraCrm(errObj.toString());
                    }

                    return false;
                }

                String[] smartErr =
                        Utils.getSmartDescriptionError(context, "orocrm",
                                Integer.parseInt(response[0]), "", "");
                ErrorLog.set(Integer.parseInt(response[0]), smartErr[0], smartErr[1], smartErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);

                return false;
            } catch (Exception e) {
                Log.e("CardData", "sendToOroCrm; E: " + e.getMessage());
                ErrorLog.set(0, "", e.getMessage(), false, ErrorLog.TypeTask.SAVE);
                return false;
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToOroCrm; E1:" + e.getMessage());
        }

        return false;
    }

    private boolean obtainErrorCloseioCrm(String body, int deep) {
        Log.d("CardData", "obtainErrorCloseioCrm; body: " + body + " deep: " + deep, 1);
        if (TextUtils.isEmpty(body))
            return false;

        try {
            JSONObject obj = new JSONObject(body);
            Log.d("CardData", "obtainErrorCloseioCrm; jo len : " + obj.length(), 1);

            int len = obj.length();
            Iterator<?> keys = obj.keys();

            while( keys.hasNext() ){
                String key = (String)keys.next();

                JSONObject item = obj.optJSONObject(key);

                if (len == 1 && item == null){
                    String value = obj.optString(key);

                    if (!TextUtils.isEmpty(value) && deep == 0) {
                        Log.d("CardData", "obtainErrorCloseioCrm; SUCC : " + value, 1);
                        ErrorLog.set(0, value, "", false, ErrorLog.TypeTask.SAVE);
                        return true;
                    }
                }

                if (item != null) {
                    if (key.equalsIgnoreCase("field-errors"))
                        deep = -1;

                    boolean succ =  obtainErrorCloseioCrm(item.toString(), deep + 1);

                    if (succ)
                        return true;
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "obtainErrorCloseioCrm; E: " + e.getMessage());
        }

        return false;
    }

    private boolean sendToActCrm(Context context, String url) throws Exception {
        String[] crmFieldsForActCrm = new String[] {
            /*0*/            "nameC",
                             "firstName",
            /*2*/            "lastName",
                             "businessPhone",
                             "mobilePhone",
                             "customField1",   //Fax
                             "department",
                             "jobTitle",
                             "company",
                             "website",
            /*10*/           "emailAddress",
                             "adr line1",
                             "adr city",
                             "adr state",
                             "adr postalCode",
                             "adr country",
                             "soc skype",
                             "soc twitter",
                             "soc facebook",
                             "linkedinUrl",
            /*Last Index*/   "customField3"
        };

        String socials = "";
        boolean isAddAddressField = false;
        boolean isAddAltEmail = false;
        String depName = "", surName = "";
        JSONObject addressObj = new JSONObject();
        JSONObject mainObj = new JSONObject();

        for(int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
            String value = getField(bcrFieldsForStandartCrm[i], 0).trim();

            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(value))
                surName = value;
            else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(value))
                depName = value;
            else {
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(depName))
                    value = String.format("%s %s", value, depName).trim();

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(surName))
                    value = String.format("%s %s", value, surName).trim();

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Fax") && !TextUtils.isEmpty(value))
                    value = String.format("Fax: %s", value).trim();

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(value) && !Utils.isEmailValid(value)) {
                    if (value.contains(" ")) {
                        boolean isFirAdded = false;

                        for(String _eml: value.split(" ")) {
                            if (Utils.isEmailValid(_eml)) {
                                if (isFirAdded) {
                                    mainObj.put("altEmailAddress", _eml);
                                    isAddAltEmail = true;
                                    break;
                                } else {
                                    value = _eml;
                                    isAddAltEmail = true;
                                    isFirAdded = true;
                                }
                            }
                        }

                    }
                    if (!isAddAltEmail) {
                        value = value.replace(" ", "");
                    }
                }

                if (crmFieldsForActCrm[i].contains("soc ") && !TextUtils.isEmpty(value))
                    socials = String.format("%s %s:%s;", socials,  crmFieldsForActCrm[i].split(" ")[1], value);
                else if (crmFieldsForActCrm[i].contains("adr ") && !TextUtils.isEmpty(value)) {
                    addressObj.put(crmFieldsForActCrm[i].split(" ")[1], value);
                    isAddAddressField = true;
                } else {
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(socials))
                        mainObj.put("customField2", socials.trim());


                    if (!TextUtils.isEmpty(value))
                        mainObj.put(crmFieldsForActCrm[i], value);
                }
            }
        }

        if (isAddAddressField)
            mainObj.put("businessAddress", addressObj);


        Log.d("CardData", "sendToActCrm; send to crm: " + mainObj.toString(), 1);
        try {
            String response[] = Crm.requestToActCrm(context, url, 3, "contacts", "", mainObj);

            if (response == null)
                return false;

            if ("201".equalsIgnoreCase(response[0])) {
                Log.d("CardData", "sendToActCrm; SUCC", 1);
                return true;
            }

            ErrorLog.set(Integer.parseInt(response[0]), response[1], "", false, ErrorLog.TypeTask.SAVE);
        } catch (Exception e) {
            Log.e("CardData", "sendToActCrm; response E: " + e.getMessage());
            return false;
        }

        return false;
    }
}
