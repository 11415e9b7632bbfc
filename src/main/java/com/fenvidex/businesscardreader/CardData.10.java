package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

public class CardData {
    public static boolean NEED_SEND_ERROR = true;

    private static final String[] bcrFieldsForStandartCrm = new String[]{"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};

    private boolean sendToProsperworksCrm(Context context) throws Exception {
        try {
            boolean isNeedLead = Crm.isLeadNeedSave(context);
            String suburl = isNeedLead ? "leads/" : "people/";

            String[] personArr = new String[]{"nameC", "firstName", "name", "ph work", "ph mobile", "ph other", "department", "title", "company_name", "web", "email", "adr street", "adr city", "adr state", "adr postal_code", "adr country", "SKYPE", "soc twitter", "soc facebook", "soc linkedin", "details"};
            JSONObject jsonC = new JSONObject();
            JSONArray phone_numbers = new JSONArray();
            JSONArray socials = new JSONArray();
            JSONObject address = new JSONObject();
            boolean isNeedSendAddr = false;


            // holds the middle name, then "first middle" once the first name is read
            String middleName = "";
            String jobTitle = "";
            String prefix = "";
            for (int i = 0; i < bcrFieldsForStandartCrm.length; ++i) {
                String value = getField(bcrFieldsForStandartCrm[i], 0).trim();
                try {
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                        if (!TextUtils.isEmpty(value)) {
                            middleName = value;
                            continue;
                        }
                    }
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                        middleName = String.format("%s %s", value, middleName).trim();
                        continue;
                    } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName")) {
                        value = String.format("%s %s", middleName, value).trim();
                        if (TextUtils.isEmpty(value)) {
                            CardData.NEED_SEND_ERROR = false;
                            ErrorLog.set(0, String.format(context.getString(R.string.field_empty), "Name"), "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")) {
                        jobTitle = value;
                        continue;
                    } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition"))
                        value = String.format("%s %s", value, jobTitle).trim();

                    if (TextUtils.isEmpty(value)) continue;

                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Web")) {
                        JSONArray webs = new JSONArray();
                        JSONObject web = new JSONObject().put("url", value).put("category", "work");
                        webs.put(web);
                        jsonC.put("websites", webs);
                        continue;
                    }
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("skype")) {
                        prefix = String.format("Skype: %s;\r", value).trim();
                    } else {
                        if (personArr[i].contains(" ")) {
                            String[] parts = personArr[i].split(" ");
                            switch (parts[0]) {
                                case "ph": {
                                    JSONObject phone = new JSONObject().put("number", value).put("category", parts[1]);
                                    phone_numbers.put(phone_numbers.length(), phone);
                                    break;
                                }
                                case "soc": {
                                    JSONObject social = new JSONObject().put("url", value).put("category", parts[1]);
                                    socials.put(socials.length(), social);
                                    break;
                                }
                                case "adr": {
                                    address.put(parts[1], value);
                                    isNeedSendAddr = true;
                                    break;
                                }
                                default:
                                    Log.e("CardData", "sendToProsperworksCrm();UNKN TYPE  " + parts[0]);
                            }

                        } else {
                            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email")) {
                                if (isNeedLead) {
                                    if (!Utils.isEmailValid(value)) {
                                        String[] emails = value.split(" ");
                                        if (emails.length > 1) {
                                            if (Utils.isEmailValid(emails[0])) {
                                                value = emails[0];
                                                if (!TextUtils.isEmpty(value)) {
                                                    prosperworksEmailProces(value, jsonC, isNeedLead);
                                                    continue;
                                                }
                                            }
                                        }
                                        CardData.NEED_SEND_ERROR = false;
                                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + emails[0], "", true, ErrorLog.TypeTask.SAVE);
                                        return false;
                                    }

                                }
                                String temp = prosperworksEmailProces(value, jsonC, isNeedLead);
                                if (!TextUtils.isEmpty(temp))
                                    prefix += temp;
                                continue;
                            } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company")) {
                                value = String.format("%s %s", prefix, value).trim();
                                if (!isNeedLead) {
                                    String idCompany = seekProsperworksCompanyId(context, value);
                                    if (!TextUtils.isEmpty(idCompany)) {
                                        jsonC.put("company_id", Utils.strToInt(idCompany, -1));
                                    }
                                }

                            }
                            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                                value = String.format("%s %s", prefix, value).trim();
                            }
                            if (!TextUtils.isEmpty(value))
                                jsonC.put(personArr[i], value);
                        }

                    }
                } catch (Exception e) {
                    Log.e("CardData", "sendToProsperworksCrm; E13:" + e.getMessage());
                    return false;
                }

            }

            int assigne = Utils.strToInt(CrmData.getCrmSecurityKey(context), 1);
            jsonC.put("assignee_id", assigne);
            if (phone_numbers.length() > 0) jsonC.put("phone_numbers", phone_numbers);
            if (socials.length() > 0) {
                jsonC.put("socials", socials);
            }
            if (isNeedSendAddr) jsonC.put("address", address);
            JSONArray tags = new JSONArray();
            tags.put("BCR");
            jsonC.put("tags", tags);

            Log.d("CardData", "sendToProsperworksCrm(); send to crm jo = " + jsonC.toString(), 5);
            try {
                String[] serverResp = requestToProsperWorksCrm(context, CrmData.getCrmUserName(context), CrmData.getCrmPassword(context), 3, suburl, "", jsonC);
                if (serverResp == null) return false;
                if (!"200".equalsIgnoreCase(serverResp[0])) {
                    String errorMessage = "";
                    try {
                        JSONObject jo = new JSONObject(serverResp[1]);
                        errorMessage = jo.optString("message");
                        if (("422".equalsIgnoreCase(serverResp[0])) && errorMessage.contains("Person email address conflict")) {
                            serverResp[1] = null;
                            errorMessage = context.getString(R.string.pr_work_dublicate_email);
                            CardData.NEED_SEND_ERROR = false;
                        }
                    } catch (Exception ex) {
                        Log.e("CardData", "sendToProsperworksCrm; Ey:" + ex.getMessage());
                    }

                    ErrorLog.set(Utils.strToInt(serverResp[0], 0), "", errorMessage, serverResp[1], false, ErrorLog.TypeTask.SAVE);
                    return false;
                } else
                    Log.d("CardData", "sendToProsperworksCrm(); SUCC", 5);
                return true;
            } catch (Exception e1) {
                Log.e("CardData", "sendToProsperworksCrm; E1:" + e1.getMessage());
                return false;
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToProsperworksCrm; E13:" + e.getMessage());
        }
        return false;
    }

    private String prosperworksEmailProces(String value, JSONObject jsonC, boolean isNeedLead) {
        JSONArray emails;

        try {
            JSONObject email;
            emails = new JSONArray();

            if (Utils.isEmailValid(value)) {
                email = new JSONObject().put("email", value).put("category", "work");
                if (isNeedLead) {
                    jsonC.put("email", email);
                } else {
                    emails.put(0, email);
                    jsonC.put("emails", emails);
                }
            } else if (value.contains(" ")) {
                String[] eml = value.split(" ");

                int worksCat = 0;
                for (String str : eml) {
                    if (Utils.isEmailValid(str)) {
                        if (worksCat == 0) {
                            email = new JSONObject().put("email", str).put("category", "work");
                            if (isNeedLead) {
                                jsonC.put("email", email);
                            } else {
                                emails.put(0, email);
                                jsonC.put("emails", emails);
                            }
                            worksCat = 1;
                        } else if (worksCat == 1) {
                            if (isNeedLead) {
                                return "Email: " + str + ";\r";
                            } else {
                                email = new JSONObject().put("email", str).put("category", "other");
                                emails.put(emails.length(), email);
                                jsonC.put("emails", emails);
                            }
                        }

                    }
                }
            } else {
                email = new JSONObject().put("email", value).put("category", "work");
                if (isNeedLead) {
                    jsonC.put("email", email);
                } else {
                    emails.put(0, email);
                    jsonC.put("emails", emails);
                }
            }
        } catch (Exception ex) {
            Log.e("CardData", "prosperworksEmailProces; E: " + ex.getMessage());
        }
        return null;
    }

    private String[] requestToProsperWorksCrm(Context context, String login, String pass,
                                              int reqType, String suffUrl, String headerJson,
                                              JSONObject ruquestJO) throws Exception {
        String url = String.format("https://api.prosperworks.com/developer_api/v1/%s", suffUrl);
        Log.d("CardData", "requestToProsperWorksCrm; url: " + url, 5);

        RestClient client = new RestClient(url);

        client.addHeader("Content-Type", "application/json");
        client.addHeader("X-PW-AccessToken", pass);
        client.addHeader("X-PW-Application", "developer_api");
        client.addHeader("X-PW-UserEmail", login);

        if (!TextUtils.isEmpty(headerJson)) {
            String[] headers = headerJson.split("\n");
            if (headers.length > 1) {
                for (String header : headers) {
                    String[] h = header.split(":");
                    client.addParam(h[0], h[1]);
                }
            } else {
                String[] h = headerJson.split(":");
                client.addParam(h[0], h[1]);
            }
        }

        if (ruquestJO != null) {
            client.setJSON(ruquestJO);
            Log.d("CardData", "requestToProsperWorksCrm; json = " + ruquestJO.toString(), 4);
        }

        try {
            client.execute(reqType);
            String response = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "requestToProsperWorksCrm;  code: " + code + ";  response = " + response, 3);
            return (new String[]{code + "", response});

        } catch (Exception ex) {
            Log.e("CardData", "requestToProsperWorksCrm; E: " + ex.getMessage(), 1);
        }
        return null;
    }

    private String seekProsperworksCompanyId(Context context, String company) {
        if (TextUtils.isEmpty(company)) return null;
        Log.d("CardData", "seekProsperworksCompanyId()  company - " + company, 5);
        try {
            String login = CrmData.getCrmUserName(context);
            String pass = CrmData.getCrmPassword(context);

            JSONObject jsonC = new JSONObject().put("name", company);

            String[] serverResp = requestToProsperWorksCrm(context, login, pass, 3, "companies/search", "", jsonC);
            if (serverResp == null) return null;
            if (!"200".equalsIgnoreCase(serverResp[0])) {
                return createProsperworksCompany(context, company);
            } else {
                String json = serverResp[1];
                JSONArray arr = new JSONArray(json);
                if (arr.length() == 0) {
                    return createProsperworksCompany(context, company);
                }
                try {
                    for (int i = 0; i < arr.length(); ++i) {
                        JSONObject obj = arr.getJSONObject(i);
                        String name = obj.getString("name");
                        if (name.equalsIgnoreCase(company)) {
                            String id = obj.getString("id");
                            return id;
                        }
                    }
                    return createProsperworksCompany(context, company);
                } catch (Exception ex) {
                    Log.e("CardData", "seekProsperworksCompanyId(); addCompany E: " + ex.getMessage());
                }
                return createProsperworksCompany(context, company);
            }
        } catch (Exception e) {
            Log.e("CardData", "seekProsperworksCompanyId(); findCompany E: " + e.getMessage());
        }
        return null;
    }

    private String createProsperworksCompany(Context context, String companyName) {
        if (TextUtils.isEmpty(companyName)) return null;
        Log.d("CardData", "createProsperworksCompany;  " + companyName, 5);
        try {
            int assigneeId = Utils.strToInt(CrmData.getCrmSecurityKey(context), -1);

            JSONObject jsonC = new JSONObject()
                    .put("name", companyName)
                    .put("tags", new JSONArray().put("BCR"))
                    .put("assignee_id", String.valueOf(assigneeId));
            String[] serverResp = requestToProsperWorksCrm(context, CrmData.getCrmUserName(context), CrmData.getCrmPassword(context), 3, "companies", "", jsonC);
            if (serverResp == null) return null;
            if ("200".equalsIgnoreCase(serverResp[0])) {
                String json = serverResp[1];
                JSONObject obj = new JSONObject(json);
                String id = obj.getString("id");
                return id;
            }
        } catch (Exception ex) {
            Log.e("CardData", "createProsperworksCompany;  E: " + ex.getMessage());
        }
        return null;
    }


    private boolean sendToZurmoCrm(Context context) throws Exception {
        try {
            boolean isNeedLead = Crm.isLeadNeedSave(context);
            String baseUrl = "index.php";
            String suburl = (isNeedLead) ? "leads" : "contacts";

            String window = "data[state][id]=1";

            String str = Crm.getCrmSecurityKey(context);
            if (TextUtils.isEmpty(str)) return false;
            String[] loginPass = str.split(" ");
            if (loginPass.length < 2) return false;

            String url = String.format("%s/%s/%s/contact/api/create", Utils.trimEndingW(Crm.getCrmUrl(context)), baseUrl, suburl);
            Log.d("CardData", "sendToZurmoCrm; Url: " + url, 5);
            String[] contactArr = new String[]{"nameC", "firstName", "lastName", "officePhone", "mobilePhone", "officeFax", "department", "jobTitle", "companyName",
                    "website", "email", "adr street1", "adr city", "adr state", "adr postalCode", "adr country", "im SKYPE", "twitterId", "facebookId", "im linkedin", "description"};
            String middleName = "";

            String im = "";

            for (int i = 0; i < bcrFieldsForStandartCrm.length; ++i) {
                String value = getField(bcrFieldsForStandartCrm[i], 0).trim();
                try {
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                        if (!TextUtils.isEmpty(value)) {
                            middleName = value;
                            continue;
                        }
                    }
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName"))
                        value = String.format("%s %s", value, middleName).trim();
                    if (TextUtils.isEmpty(value)) continue;
                    if (contactArr[i].contains(" ")) {
                        String[] parts = contactArr[i].split(" ");
                        switch (parts[0]) {
                            case "adr": {
                                window = String.format("%s&data[primaryAddress][%s]=%s", window, parts[1], URLEncoder.encode(value, "UTF-8"));
                                break;
                            }
                            case "im": {
                                im += String.format("%s:%s;\n", parts[1], value);
                                break;
                            }
                        }
                    } else if (contactArr[i].equalsIgnoreCase("email")) {
                        if (Utils.isEmailValid(value)) {
                            String tempEmail;
                            tempEmail = (String.format("%s&data[primaryEmail][emailAddress]=%s", window, URLEncoder.encode(value, "UTF-8")));
                            window = tempEmail;
                        } else {
                            if (!value.contains(" ")) {
                                CardData.NEED_SEND_ERROR = false;
                                ErrorLog.set(0, context.getString(R.string.invalid_email_address), "", true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }
                            String[] en = value.split(" ");
                            int i2 = 0;
                            for (String str3 : en) {
                                if (Utils.isEmailValid(str3)) {
                                    if (i2 != 0) {
                                        window = String.format("%s&data[secondaryEmail][emailAddress]=%s", window, URLEncoder.encode(str3, "UTF-8"));
                                        break;
                                    } else {
                                        window = String.format("%s&data[primaryEmail][emailAddress]=%s", window, URLEncoder.encode(str3, "UTF-8"));
                                        i2 = 1;
                                    }
                                }
                            }
                        }
                    } else {
                        if (contactArr[i].equalsIgnoreCase("description") && !TextUtils.isEmpty(im)) {
                            value += "\n" + im;
                        }

                        window = String.format("%s&data[%s]=%s", window, contactArr[i], URLEncoder.encode(value, "UTF-8"));
                    }
                } catch (Exception e) {
                    Log.e("CardData", "sendToZurmoCrm; E1:" + e.getMessage());
                    return false;
                }
            }

            window = String.format("%s&data[source][value]=%s", window, "M1M BCR");

            Log.d("CardData", "sendToZurmoCrm; params " + window, 5);
            String[] serverResp = requestToZurmoCrm(context, url, 2, window, true);
            if (serverResp == null) {
                if (!ErrorLog.isError())
                    ErrorLog.set(0, context.getString(R.string.er_connect), "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }
            Utils.strToInt(serverResp[0], 0);

            JSONObject jo = new JSONObject(serverResp[1]);
            if (!jo.getString("status").equalsIgnoreCase("SUCCESS")) {
                String errors = jo.optString("errors");
                if (!TextUtils.isEmpty(errors)) {
                    ErrorLog.set(0, errors, "", true, ErrorLog.TypeTask.SAVE);
                }
                return false;
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToZurmoCrm; E1:" + e.getMessage());
            return false;
        }
        return true;
    }

}
