package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    private static final String[] bcrFieldsForOroCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
            "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode",
            "skype", "twitter", "facebook", "linkedin", "Description"};
    private static final String[] crmFieldsForLeadOroCrm = {"middleName", "firstName", "lastName", "phoneNumber",
            "phoneNumber", "phoneNumber", "JobDepartment", "jobTitle", "companyName", "website", "email",
            "address street", "address city", "address region", "address postalCode", "soc", "soc", "soc", "soc",
            "notes"};
    private static final String[] crmFieldsForContactOroCrm = {"middleName", "firstName", "lastName", "phoneNumber",
            "phoneNumber", "fax", "JobDepartment", "jobTitle", "companyName", "website", "email", "address street",
            "address city", "address region", "address postalCode", "skype", "twitter", "facebook", "linkedIn",
            "description"};
    private static final String[] bcrFieldsForStandartCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region",
            "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};

    private String Company = "";        //*
    private String JobDepartment = ""; //*

    /** For Oro CRM */
    private JSONObject getContactJsonForOroCrm() {
        if (bcrFieldsForOroCrm.length != crmFieldsForContactOroCrm.length) {
            Log.e("CardData", "getContactJsonForOroCrm; bcrFieldsForOroCrm.length != crmFieldsForContactOroCrm.length");
            return null;
        }
        String txt;
        JSONObject json;
        JSONArray jsona;
        JSONObject Root = null;
        JSONObject jsonAddr = null;
        JSONArray arrayEmails = new JSONArray();
        JSONArray arrayPhones = new JSONArray();
        boolean atleastOneEmail = false;
        boolean atleastOneAddress = false;
        boolean atleastOnePhone = false;

        String phoneNum = "";
        String webPage = "";
        String department = "";

        try {
            Root = new JSONObject();

            for (int i = 0; i < bcrFieldsForOroCrm.length; i++) {
                txt = getField(bcrFieldsForOroCrm[i], 0).trim();
                if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobDepartment")){
                    department = txt;
                } else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Web") && !TextUtils.isEmpty(txt)) {
                    webPage = txt;
                } else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Company")) {
                    phoneNum = txt.trim();
                } else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Email")) {
                    if (!TextUtils.isEmpty(txt)) {
                        if (Utils.isEmailValid(txt)) {
                            arrayEmails.put(getSubJsonForOroCrm("email", txt, atleastOneEmail == false));
                            atleastOneEmail = true;
                        } else {
                            // Check if multiple emails in that string, if so - need to separate them, if all bad - remove blanks, and save
                            // else just add in array (json)
                            if (txt.contains(" ")) {
                                String[] multipleEmails = txt.split(" ");
                                for (String str : multipleEmails) {
                                    if (Utils.isEmailValid(str)) {
                                        if (!atleastOneEmail) {
                                            arrayEmails.put(getSubJsonForOroCrm("email", str, true));
                                            atleastOneEmail = true;
                                        } else {
                                            arrayEmails.put(getSubJsonForOroCrm("email", str, false));
                                        }
                                    }
                                }
                                if (!atleastOneEmail) txt = txt.replace(" ", "");
                            }
                            if (!atleastOneEmail) {
                                arrayEmails.put(getSubJsonForOroCrm("email", txt, true));
                                atleastOneEmail = true;
                            }
                        }
                    }
                } else if (crmFieldsForContactOroCrm[i].equalsIgnoreCase("phoneNumber") && !TextUtils.isEmpty(txt)) {
                    // Numbers (phoneNumber)
                    arrayPhones.put(getSubJsonForOroCrm("phone", txt, atleastOnePhone == false));
                    if (atleastOnePhone == false) {
                        atleastOnePhone = true;
                    }
                } else if (crmFieldsForContactOroCrm[i].contains("address") && !TextUtils.isEmpty(txt)) {
                    if (!atleastOneAddress) {
                        atleastOneAddress = true;
                        jsonAddr = new JSONObject();
                    }
                    String splitted = crmFieldsForContactOroCrm[i].split(" ")[1];
                    jsonAddr.put(splitted, txt);
                } else {
                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Description")) {
                        if (!TextUtils.isEmpty(phoneNum)) {
                            txt = String.format("%s;\r %s", txt, phoneNum).trim();
                        }
                        if (!TextUtils.isEmpty(webPage)) {
                            txt = String.format("%s;\r %s", txt, webPage).trim();
                        }
                    }

                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department)){
                        txt = String.format("%s %s", txt, department).trim();
                    }

                    if (!TextUtils.isEmpty(txt)) {
                        Root.put(crmFieldsForContactOroCrm[i], txt);
                    }
                }
            }

            if (atleastOneAddress) {
                jsona = new JSONArray();
                jsona.put(jsonAddr);
                Root.put("addresses", jsona);
            }

            if (atleastOnePhone) {
                Root.put("phones", arrayPhones);
            }

            if (atleastOneEmail) {
                Root.put("emails", arrayEmails);
            }

            json = new JSONObject();
            json.put("contact", Root);
            return json;
        } catch (Exception e) {
            Log.e("CardData", "getContactJsonForOroCrm; E:" + e.getMessage());
            return null;
        }
    }

    private JSONObject getLeadJsonForOroCrm() {
        if (bcrFieldsForOroCrm.length != crmFieldsForLeadOroCrm.length) {
            Log.e("CardData", "getLeadJsonForOroCrm; bcrFieldsForOroCrm.length != crmFieldsForLeadOroCrm.length");
            return null;
        }
        String txt;
        String Desc = "";
        String Lead = "";
        JSONObject json;
        JSONObject Root;
        JSONObject address;
        boolean atleastOneAddress = false;
        boolean atleastOneNumber = false;

        String department = "";

        try {
            Root = new JSONObject();
            address = null;

            for (int i = 0; i < bcrFieldsForOroCrm.length; i++) {
                txt = getField(bcrFieldsForOroCrm[i], 0).trim();
                if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobDepartment")){
                    department = txt;
                } else if (crmFieldsForLeadOroCrm[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(txt)) {
                    Desc += String.format("%s:%s;\r", bcrFieldsForOroCrm[i], txt);
                } else if (crmFieldsForLeadOroCrm[i].equalsIgnoreCase("phoneNumber") && !TextUtils.isEmpty(txt)) {
                    // Numbers (phoneNumber)
                    if (atleastOneNumber) {
                        Lead += String.format("%s:%s;\r", bcrFieldsForOroCrm[i], txt);
                    } else {
                        Root.put(crmFieldsForLeadOroCrm[i], txt);
                        atleastOneNumber = true;
                    }
                } else if (crmFieldsForLeadOroCrm[i].contains("address") && !TextUtils.isEmpty(txt)) {
                    if (!atleastOneAddress) {
                        atleastOneAddress = true;
                        address = new JSONObject();
                    }
                    String splitted = crmFieldsForLeadOroCrm[i].split(" ")[1];
                    address.put(splitted, txt);
                } else {
                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(Lead)) {
                        txt = String.format("%s %s", txt, Lead).trim();
                    }
                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(Desc)) {
                        txt = String.format("%s %s", txt, Desc).trim();
                    }
                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department)){
                        txt = String.format("%s %s", txt, department).trim();
                    }

                    if (!TextUtils.isEmpty(txt)) {
                        Root.put(crmFieldsForLeadOroCrm[i], txt);
                    }
                }
            }

            if (!TextUtils.isEmpty(getField("Company", 0))) {
                Root.put("name", getField("Company", 0));
            } else {
                Root.put("name", getField("FirstName", 0) + " " + getField("LastName", 0));
            }
            Root.put("dataChannel", 1);

            if (atleastOneAddress) {
                Root.put("address", address);
            }
            json = new JSONObject();
            json.put("lead", Root);
            return json;
        } catch (Exception e) {
            Log.e("CardData", "getLeadJsonForOroCrm; E:" + e.getMessage());
            return null;
        }
    }

    private boolean obtainErrorOraCrm(String json) {
        if (TextUtils.isEmpty(json)) return false;
        try {
            JSONArray jsonArr;
            JSONObject root = new JSONObject(json);
            for (Iterator<String> iter = root.keys(); iter.hasNext();) {
                String key = iter.next();
                JSONObject jsonObj = root.optJSONObject(key);
                if (jsonObj != null) {
                    jsonArr = jsonObj.optJSONArray("errors");
                    if (jsonArr != null) {
                        // Confirm is error, obtain it and save in log file
                        ErrorLog.set(0, key.toUpperCase() + " - " + jsonArr.get(0), "", false, ErrorLog.TypeTask.SAVE);
                        return true;
                    } else { // Error (array) not found - search the nested object
                        if(obtainErrorOraCrm(jsonObj.toString())) return true;
                    }
                } else {
                    jsonArr = root.optJSONArray(key);
                    if (jsonArr != null) {
                        for (int j = 0; j < jsonArr.length(); j++) {
                            jsonObj = jsonArr.getJSONObject(j);
                            if (jsonObj != null) {
                                if(obtainErrorOraCrm(jsonObj.toString())) return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "obtainErrorOraCrm; E: " + e.getMessage());
        }
        return false;
    }
    private JSONObject getAmoCrmFieldItem(String Value, String fieldItemEnum) {
        try {
            JSONObject fieldItem = new JSONObject();
            fieldItem.put("value", Value);
            fieldItem.put("enum", fieldItemEnum);
            return fieldItem;
        } catch (Exception e) {
        }
        return null;
    }

    private JSONObject msDynamicsGetLeadJson(Context context) {
        String[] crmFieldsForLead     = new String[] {"MiddleName", "FirstName", "LastName", "Telephone1", "MobilePhone", "Fax", "Department", "JobTitle", "CompanyName", "WebSiteUrl", "email", "Address1_Line1", "Address1_City", "Address1_StateOrProvince", "Address1_PostalCode", "Address1_Country", "soc", "soc", "soc", "soc", "Description"};
        String jobDepartmentStr = context.getString(R.string.JobDepartment);
        JSONObject jsonRoot = new JSONObject();
        String middleName = "";
        String department = "";
        String txt, soc = "";
        try {
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                txt = getField(bcrFieldsForStandartCrm[i], 0).trim();

                if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) txt = getField("DescrWithoutUrls", 0).trim();

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase(bcrFieldsForStandartCrm[0]) && !TextUtils.isEmpty(txt)) {
                    middleName = txt;
                    continue;
                }

                // Append middle name to first name
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase(bcrFieldsForStandartCrm[1])) {
                    txt = String.format("%s %s", txt, middleName).trim();
                }

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobdepartment") && !TextUtils.isEmpty(txt)) {
                    department = txt;
                    continue;
                }
                // Set department to job title
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobposition") && !TextUtils.isEmpty(department)) {
                    if (TextUtils.isEmpty(txt)) txt = jobDepartmentStr + ": " + department;
                    else txt = String.format("%s (%s)", txt, department);
                }

                // Up to 2 emails processing
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(txt) ) {
                    boolean atleastOnePair = false;
                    int emailNumber = 1;
                    if (!Utils.isEmailValid(txt) && txt.contains(" ")) {
                        String[] multipleEmails = txt.split(" ");
                        for (String str : multipleEmails) {
                            if (Utils.isEmailValid(str)) {
                                if (!atleastOnePair) {
                                    atleastOnePair = true;
                                    txt = str;
                                    jsonRoot.put("EMailAddress"+ emailNumber++, str.replace(" ", ""));
                                } else {
                                    jsonRoot.put("EMailAddress" + emailNumber++, str.replace(" ", ""));
                                    break;
                                }
                            }
                        }
                    }
                    // No valid email found - remove spaces and save the whole text
                    if (!atleastOnePair) {
                        jsonRoot.put("EMailAddress" + emailNumber++, txt.replace(" ", ""));
                        atleastOnePair = true;
                    }
                } else if (crmFieldsForLead[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(txt)) {
                    soc = String.format("%s%s:%s;\r", soc, bcrFieldsForStandartCrm[i], txt);
                    soc = soc.trim();
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                    txt = String.format("%s %s", soc, txt).trim();
                    if (!TextUtils.isEmpty(txt)) {
                        jsonRoot.put(crmFieldsForLead[i], txt);
                    }
                } else if (!TextUtils.isEmpty(txt)) {
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobposition") && txt.length() > 99) {
                        txt = txt.substring(0, 99);
                    }
                    jsonRoot.put(crmFieldsForLead[i], txt);
                }
            }

            // sample: "CampaignId":{"Id":"00000000-0000-0000-0000-000000000000","LogicalName":"campaign"}
            jsonRoot.put("Subject", "Business Card Reader");
            if (Utils.isCampaign(context)) {
                String id = Crm.getTmp2Value(context, "campaign_id");
                if (!TextUtils.isEmpty(id)) jsonRoot.put("CampaignId", new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"campaign\"}", id)));
            }

        } catch (Exception e) {
            Log.e("CardData", "msDynamicsGetLeadJson; E: " + e.getMessage());
            return null;
        }

        return jsonRoot;
    }

    private JSONObject msDynamicsGetContactJson(Context context) {
        String[] crmFieldsForContact  = new String[] {"MiddleName", "FirstName", "LastName", "Telephone1", "MobilePhone", "Fax", "Department", "JobTitle", "Company" , "WebSiteUrl", "email", "Address1_Line1", "Address1_City", "Address1_StateOrProvince", "Address1_PostalCode", "Address1_Country", "soc", "soc", "soc" , "soc", "Description"};
        String companyStr = context.getString(R.string.Company);
        String jobDepartmentStr = context.getString(R.string.JobDepartment);
        JSONObject jsonRoot = new JSONObject();
        String txt, soc = "", accId;
        String middleName = "";
        try {
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                txt = getField(bcrFieldsForStandartCrm[i], 0).trim();

                if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) txt = getField("DescrWithoutUrls", 0).trim();

                // Append middle name to first name
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase(bcrFieldsForStandartCrm[0]) && !TextUtils.isEmpty(txt)) {
                    middleName = txt;
                    continue;
                }
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase(bcrFieldsForStandartCrm[1])) {
                    txt = String.format("%s %s", txt, middleName).trim();
                }

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("web") || bcrFieldsForStandartCrm[i].equalsIgnoreCase("fax")) {
                    if (!TextUtils.isEmpty(txt)) {
                        soc = String.format("%s %s: %s;\r", soc, bcrFieldsForStandartCrm[i], txt);
                        soc = soc.trim();
                    }
                }
                // To Description - soc
                else if (crmFieldsForContact[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(txt)) {
                    soc = String.format("%s %s: %s;\r", soc, bcrFieldsForStandartCrm[i], txt);
                    soc = soc.trim();
                }
                // Обработка Компании
                else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("company") && !TextUtils.isEmpty(txt)) {
                    accId = msDynamicsGetAccountId(context, txt.trim());
                    if (!TextUtils.isEmpty(accId)){
                        jsonRoot.put("ParentCustomerId", new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"account\"}", accId)));
                    }
                    else { // Если компанию так и не обрабатали - добавить в Description
                        soc = String.format("%s %s: %s;\r", soc, companyStr, txt);
                        soc = soc.trim();
                    }
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobdepartment") && !TextUtils.isEmpty(txt)) {
                    soc = String.format("%s %s: %s;\r", soc, jobDepartmentStr, txt);
                    soc = soc.trim();
                }
                // Up to 2 emails processing
                else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(txt) ) {
                    boolean atleastOnePair = false;
                    int emailNumber = 1;
                    if (!Utils.isEmailValid(txt) && txt.contains(" ")) {
                        String[] multipleEmails = txt.split(" ");
                        for (String str : multipleEmails) {
                            if (Utils.isEmailValid(str)) {
                                if (!atleastOnePair) {
                                    atleastOnePair = true;
                                    txt = str;
                                    jsonRoot.put("EMailAddress"+ emailNumber++, str.replace(" ", ""));
                                } else {
                                    jsonRoot.put("EMailAddress" + emailNumber++, str.replace(" ", ""));
                                    break;
                                }
                            }
                        }
                    }
                    // No valid email found - remove spaces and save the whole text
                    if (!atleastOnePair) {
                        jsonRoot.put("EMailAddress" + emailNumber++, txt.replace(" ", ""));
                        atleastOnePair = true;
                    }
                } else
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                    txt = String.format("%s %s", soc, txt).trim();
                    if (!TextUtils.isEmpty(txt)) {
                        jsonRoot.put(crmFieldsForContact[i], txt);
                    }
                }
                else if (!TextUtils.isEmpty(txt)) {
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobposition") && txt.length() > 99) {
                        txt = txt.substring(0, 99);
                    }
                    jsonRoot.put(crmFieldsForContact[i], txt);
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "msDynamicsGetContactJson; E: " + e.getMessage());
            return null;
        }

        return jsonRoot;
    }

    private String msDynamicsGetAccountId(Context context, String accName) {
        try {
            // Single quotes are doubled to escape them in the OData string literal
            String filter = String.format("Name eq '%s'", accName == null ? null : accName.replace("'", "''"));
            String strUrl = "/xrmservices/2011/organizationdata.svc/AccountSet?$select=Name,AccountId&$top=20&$filter="+URLEncoder.encode(filter, "UTF-8");
            String urlSearch = Utils.trimEndingW(Crm.getCrmUrl(context));
            strUrl=String.format("%s%s",urlSearch,strUrl);

            String[] result=Crm.msDynamicsRequest(context, strUrl, 1, "", "", true);
            if (result == null) return null;

            Log.d("CardData", String.format("msDynamicsGetAccountId seek res: code - %s;  response - %s ", result[0], result[1]));

            int code = Utils.strToInt(result[0], 0);

            if (code != HttpURLConnection.HTTP_OK) {
                Log.e("CardData", String.format("msDynamicsGetAccountId code <> 200 "));
                return null;
            }
            String accountId;
            JSONObject rootJS = new JSONObject(result[1]);
            JSONObject d = rootJS.getJSONObject("d");
            JSONArray results = d.getJSONArray("results");

            if (results.length() > 0) { // Account exists
                JSONObject resultJS = results.getJSONObject(0);
                accountId = resultJS.optString("AccountId");
                return accountId;
            } else { // Create new Account
                JSONObject json = new JSONObject().put("Name", accName);

                String url = "/xrmservices/2011/organizationdata.svc/AccountSet";
                url = String.format("%s%s", urlSearch, url);
                String[] resultAcc = Crm.msDynamicsRequest(context, url, 3, "", json.toString(), true);
                if (resultAcc == null) return null;

                Log.d("CardData", String.format("msDynamicsGetAccountId create acc res: code - %s;  response - %s ", resultAcc[0], resultAcc[1].substring(0, Math.min(resultAcc[1].length(), 100))));

                int codeAcc = Utils.strToInt(resultAcc[0], 0);

                if (codeAcc != HttpURLConnection.HTTP_CREATED) {
                    Log.e("CardData", "msDynamicsGetAccountId code <> 201 ");
                    return null;
                }

                JSONObject accountResponseJS = new JSONObject(resultAcc[1]);
                JSONObject resultAccountJS = accountResponseJS.getJSONObject("d");

                accountId = resultAccountJS.optString("AccountId");

                return accountId;
            }
        } catch (Exception e) {
            Log.e("CardData", "msDynamicsGetAccountId; E: " + e.getMessage());
            return null;
        }
    }
}
