package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    public static boolean NEED_SEND_ERROR = true;

    private static final String[] bcrFieldsForSalesForceCrm = {
            "MiddleName",
            "FirstName",
            "LastName",
            "Company",
            "Work",
            "Mobile",
            "Fax",
            "JobDepartment",
            "JobPosition",
            "Web",
            "Email",
            "StreetAddress",
            "City",
            "Region",
            "ZipCode",
            "Country",
            "DescrWithoutUrls",
            "LeadStatus",
            "Latitude",
            "Longitude"
    };

    private static final String[] crmFieldsForSalesForceCrm = {
            "MiddleName",
            "FirstName",
            "LastName",
            "Company",
            "Phone",
            "MobilePhone",
            "Fax",
            "Department",
            "Title",
            "Website",
            "Email",
            "Street",
            "City",
            "State",
            "PostalCode",
            "Country",
            "Description",
            "Status",
            "Latitude",
            "Longitude"
    };

    private static final String[] bcrFieldsForBpmCrm = {
            "MiddleName",
            "FirstName",
            "LastName",
            "Work",
            "Mobile",
            "Fax",
            "Company",
            "JobDepartment",
            "JobPosition",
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
            "DescrWithoutUrls"
    };

    private String LastName = "";

    private void addContactToCampaign(final Context context, final String contactId, final String recordId, boolean isLead) {

        if (TextUtils.isEmpty(contactId)) {
            return;
        }

        final String campaign_id = Crm.getTmp2Value(context, "campaign_id");
        if (TextUtils.isEmpty(campaign_id))
            return;

        final JSONObject jo = new JSONObject();

        try {
            jo.put("CampaignId", campaign_id);

            if (isLead)
                jo.put("LeadId", recordId);
            else
                jo.put("ContactId", recordId);


            jo.put("Status", "Sent");

            String url = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), String.format("%s%s/", "services/data/v55.0/sobjects/", "CampaignMember"));
            Log.d("CardData", "addContactToCampaign url: " + url + "; jo: " + jo.toString());

            Crm.salesforceRequest(context, contactId, url, 3, jo.toString(), true);

        } catch (Exception e) {
            Log.e("CardData", String.format("addContactToCampaign E: %s", e.getMessage()));
        }
    }

    private String[] arrExcludeSalesForceFld = null;

    private boolean addFieldToExcludeArrSalesForce(String fieldName) {

        if (TextUtils.isEmpty(fieldName))
            return false;
        if (arrExcludeSalesForceFld == null) {
            arrExcludeSalesForceFld = new String[]{fieldName};
            return true;
        }

        if (arrExcludeSalesForceFld.length > 10)
            return false;

        // Check if the string is already in the array.
        for (int i = 0; i < arrExcludeSalesForceFld.length; i++) {
            if (fieldName.equalsIgnoreCase(arrExcludeSalesForceFld[i])) {
                return false;
            }

        }

        String[] newArr = new String[arrExcludeSalesForceFld.length + 1];
        System.arraycopy(arrExcludeSalesForceFld, 0, newArr, 0, arrExcludeSalesForceFld.length);
        newArr[newArr.length - 1] = fieldName;

        arrExcludeSalesForceFld = new String[newArr.length];
        System.arraycopy(newArr, 0, arrExcludeSalesForceFld, 0, newArr.length);

        return true;
    }

    private String corectionStringForSearch(String str) {

        char[] escCharArr = {'\\', '?', '&', '|', '!', '{', '}', '[', ']', '(', ')', '^', '~', '*', ':',  '"', '\'', '+', '-'};

        if (TextUtils.isEmpty(str))
            return str;

        String outStr = str;

        for (char escChar : escCharArr) {

            outStr = corectionStrOnChar(outStr, escChar);
        }

        return outStr;
    }

    private String corectionStrOnChar(String outStr, char escChar) {

        int numChar = outStr.indexOf(escChar);

        if (numChar < 0)
            return outStr;

        return String.format("%s\\%s%s", outStr.substring(0, numChar), escChar, corectionStrOnChar(outStr.substring(numChar + 1, outStr.length()), escChar));
    }

    private String searchSalesForceAccountId(final Context context, String company, String contactId) {

        String acc_id = null;

        try {
            String companyName = corectionStringForSearch(company);

            String soql = "FIND {" + companyName + "} IN Name Fields RETURNING account(id,Name)";

            final JSONArray jaParams = new JSONArray();

            final JSONObject params = new JSONObject();
            params.put("value", soql);
            params.put("key", "q");
            jaParams.put(0, params);

            final JSONObject jsFields = new JSONObject();
            jsFields.put("isParam", true);
            jsFields.put("params", jaParams);

            String url = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context), String.format("%ssearch/", "services/data/v55.0/"));
            Log.d("CardData", "searchSalesForceAccountId url: " + url + ";  company: " + companyName);

            String response[] = Crm.salesforceRequest(context, contactId, url, 1, jsFields.toString(), true);

            if (response == null)
                return "";

            if ("200".equalsIgnoreCase(response[0])) {
                JSONObject jsonObject = new JSONObject(response[1]);
                JSONArray oFound = jsonObject.optJSONArray("searchRecords");
                int cnt = oFound.length();
                if (cnt == 0)
                    return "";

                for (int i = 0; i < cnt; i++) {
                    JSONObject object = (JSONObject) oFound.get(i);
                    String object_name = object.getString("Name");
                    // the escaped search string is only for the query, names are compared unescaped
                    if (company.equalsIgnoreCase(object_name)) {
                        acc_id = object.optString("Id");
                        //found with such name
                        return acc_id;
                    }
                }
                return "";
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("searchSalesForceAccountId E: %s", e.getMessage()));
        }

        return acc_id;
    }

    private String addSalesForceAccount(final Context context, String company, String contactId) {

        String acc_id = "";

        try {
            String url = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context), String.format("%ssobjects/%s/", "services/data/v55.0/", "account"));
            final JSONObject jo = new JSONObject();
            jo.put("name", company);

            Log.d("CardData", "addSalesForceAccount url: " + url + "; jo: " + jo.toString());

            String response[] = Crm.salesforceRequest(context, contactId, url, 3, jo.toString(), true);

            if (response == null)
                return "";

            if ("201".equalsIgnoreCase(response[0])) {
                JSONObject object = new JSONObject(response[1]);
                if (object.optBoolean("success")) {
                    acc_id = object.getString("id");
                    return acc_id;
                }
            }

        } catch (Exception e) {
            Log.e("CardData", String.format("addSalesForceAccount E: %s", e.getMessage()));
        }

        return null;
    }

    private String getSalesForceAccountId(Context context, String company, String contactId) {

        if (TextUtils.isEmpty(company.trim())) {
            return "";
        }

        String acc_id = searchSalesForceAccountId(context, company, contactId);

        if (acc_id == null)
            return null;

        if (!TextUtils.isEmpty(acc_id)) {
            // found with such name
            Log.d("CardData", String.format("getSalesForceAccountId found Id: %s", acc_id));
            return acc_id;
        }

        //не нашел - добавим
        acc_id = addSalesForceAccount(context, company, contactId);

        return acc_id;
    }

    private JSONObject getSalesForceDataJson(Context context, boolean isContact, String contactId) {

        Log.d("CardData", "getSalesForceDataJson");

        boolean isExcludeFields = (arrExcludeSalesForceFld != null);

            final JSONObject jo = new JSONObject();
        try {
            String middleName = "";
            String department = "";
            String cardNote = "";
            String additionalEmails = "";


            for (int i = 0; i < bcrFieldsForSalesForceCrm.length; i++) {

                String bcrFieldValue = getField(bcrFieldsForSalesForceCrm[i], 0);

                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("MiddleName")) {
                    middleName = bcrFieldValue;
                    continue;
                }

                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("JobDepartment") && isContact) {
                    department = bcrFieldValue;
                    continue;
                }

                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                    bcrFieldValue = String.format("%s %s", bcrFieldValue, middleName).trim();
                }

                if (isContact && bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department)) {
                    bcrFieldValue = String.format("%s (%s)", bcrFieldValue, department).trim();
                }


                String fieldForSalesforce = crmFieldsForSalesForceCrm[i];

                if (TextUtils.isEmpty(bcrFieldValue))
                    continue;

                if (!isContact) {

                    if (fieldForSalesforce.equalsIgnoreCase("Status")) {
                        continue;
                    } else if (fieldForSalesforce.equalsIgnoreCase("Website")) {
                        continue;
                    } else if (fieldForSalesforce.equalsIgnoreCase("Latitude")) {
                        continue;
                    } else if (fieldForSalesforce.equalsIgnoreCase("Longitude")) {
                        continue;
                    } else if (fieldForSalesforce.equalsIgnoreCase("Company")) {
                        // the company goes in as the Id of a found or newly created account
                        String company = bcrFieldValue.replaceAll("[!{}():%^-]", "").trim();
                        if (TextUtils.isEmpty(company))
                            continue;

                        String acc_id = getSalesForceAccountId(context, company, contactId);

                        if (!TextUtils.isEmpty(acc_id) ) {
                            // добавим id контрагента в json
                            jo.put("accountid", acc_id);
                        }

                        continue;
                    } else if (fieldForSalesforce.equalsIgnoreCase("Street") ||
                            fieldForSalesforce.equalsIgnoreCase("City") ||
                            fieldForSalesforce.equalsIgnoreCase("State") ||
                            fieldForSalesforce.equalsIgnoreCase("Country") ||
                            fieldForSalesforce.equalsIgnoreCase("PostalCode")) {

                        // address fields go to the mailing address
                        fieldForSalesforce = "Mailing" + fieldForSalesforce;
                    }
                }

                if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Email")) {
                    if (!Utils.isEmailValid(bcrFieldValue)) {

                        String emails[] = Utils.getEmailsArrFromLine(bcrFieldValue);
                        if (emails == null) {
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + bcrFieldValue, "", true, ErrorLog.TypeTask.SAVE);
                            return null;
                        } else {
                            bcrFieldValue = emails[0];

                            if (emails.length > 1) {
                                additionalEmails = context.getString(R.string.additional_email) + " ";

                                for (int e = 1; e < emails.length; e++) {
                                    additionalEmails += emails[e] + "; ";
                                }
                            }
                        }
                    }
                }

                if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Title")) {
                    if (bcrFieldValue.length() > 127) {
                        bcrFieldValue = bcrFieldValue.substring(0, 126);
                    }
                }

                if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Description")) {
                    if (!TextUtils.isEmpty(additionalEmails))
                        bcrFieldValue = additionalEmails + "\r" + bcrFieldValue;

                    if (!TextUtils.isEmpty(cardNote))
                        bcrFieldValue = bcrFieldValue + "\r" + cardNote;
                }


                if ( isExcludeFields ) {
                    if (!foundFieldInExcludeSalesForce(fieldForSalesforce)) {
                        jo.put(fieldForSalesforce, bcrFieldValue);
                    }else {
                        cardNote = String.format("%s%s:%s\r", cardNote, fieldForSalesforce, bcrFieldValue);
                    }

                }else {
                    jo.put(fieldForSalesforce, bcrFieldValue);
                }
            }

        } catch (Exception e) {
            Log.e("CardData", "Create JSON  error " + e.getMessage());
            ErrorLog.set(0, "Create JSON  error " + e.getMessage(), "", false, ErrorLog.TypeTask.SAVE);
            return null;
        }
        return jo;

    }

    private boolean foundFieldInExcludeSalesForce(String fld) {

        for (int i = 0; i < arrExcludeSalesForceFld.length; i++ ) {
            if (fld.equalsIgnoreCase(arrExcludeSalesForceFld[i])) {
                Log.d("CardData", "Exclude field - " + fld, 5);
                return true;
            }
        }

        return false;
    }

    private boolean sendToBpmOnlineCrm(final Context context, final String apiToken, final String fileName, final String cardId) throws Exception {

        String response[] = null;

        try {

            boolean isLeadSave = Crm.isLeadNeedSave(context);

            Log.d("CardData", String.format("sendToBpmOnlineCrm; isLeadSave: %s", isLeadSave));

            if (isLeadSave)
                response = bpmAddLead(context, fileName, true);
            else
                response = bpmAddContact(context, fileName, true);

            if (response == null)
                return false;

            if ("201".equalsIgnoreCase(response[0])) {

                JSONObject jsResponse = new JSONObject(response[1]);
                String contactId1 = jsResponse.optJSONObject("d").optString("Id");
                Log.d("CardData", String.format("sendToBpmOnlineCrm; contactId: %s", contactId1));
                if (TextUtils.isEmpty(contactId1))
                    return true;

                String attachField = getField("Attach", 0);
                if (!TextUtils.isEmpty(attachField)) {
                    JSONArray ja = new JSONArray(attachField);
                    if (ja.length() > 0) {
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            if (jo == null) {
                                Log.e("CardData", String.format("sendToBpmOnlineCrm; attach file null json: item %d", i));
                                continue;
                            }

                            if (!bpmAttachFiles(context, jo.optString("filePath"), String.format("%s_%d.", jo.optString("cardNote"),i), contactId1,isLeadSave)) {
                                showToastAttachError(context);
                            }

                        }
                    }
                }
                return true;

            } else {
                ErrorLog.set(Integer.parseInt(response[0]), "", response[1], false, ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("sendToBpmCrm; Error code: %s; message: %s", response[0], response[1]));
        }

        return false;
    }

    private String[] bpmAddLead(final Context context, String fileName, boolean needContactData) throws Exception {
        String[] crmFieldsForBpmLeadCrm = {
                "MiddleName",
                "GivenName",
                "Contact",
                "BusinesPhone",
                "MobilePhone",
                "Fax",
                "LeadName",
                "add Department",
                "FullJobTitle",
                "Website",
                "Email",
                "Address",
                "CityId",
                "RegionId",
                "Zip",
                "CountryId",
                "soc",
                "soc",
                "soc",
                "soc",
                "Notes"
        };

        if (bcrFieldsForBpmCrm.length != crmFieldsForBpmLeadCrm.length) {
            Log.e("CardData", String.format("bpmAddLead; crmFieldsForBpmLeadCrm.length != bcrFieldsForBpmCrm.length"));
            return null;
        }

        final JSONObject jo = new JSONObject();
        String cardNote = "";
        String[] response;
        String firstName = "";
        String middleName = "";
        String department = "";

        for (int i = 0; i < bcrFieldsForBpmCrm.length; i++) {
            String fieldValue = getField(bcrFieldsForBpmCrm[i], 0).trim();
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(fieldValue)) {
                middleName = fieldValue;
                continue;
            }

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("FirstName")) {
                firstName = String.format("%s %s", fieldValue, middleName).trim();
                continue;
            }

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("LastName")) {
                fieldValue = String.format("%s %s", firstName, fieldValue).trim();
            }

            if (crmFieldsForBpmLeadCrm[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(fieldValue)) {
                cardNote += bcrFieldsForBpmCrm[i] + ": " + fieldValue + "; \r";
                continue;

            }

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Country") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("Region") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("City")) {

                if (TextUtils.isEmpty(fieldValue))
                    continue;

                String fldId = bpmGetIdFromTitle(context, bcrFieldsForBpmCrm[i], fieldValue);
                if (!TextUtils.isEmpty(fldId)) {
                    jo.put(crmFieldsForBpmLeadCrm[i], fldId);
                } else {
                    cardNote += bcrFieldsForBpmCrm[i] + ": " + fieldValue + "; \r";
                }
                continue;
            }

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Company")) {
                String contragentId = bpmSearchOrCreateContragent(context, fieldValue);
                if (!TextUtils.isEmpty(contragentId)) {
                    jo.put("QualifiedAccountId", contragentId);
                }
                jo.put("Account", fieldValue);
                continue;
            }

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobDepartment")) {
                department += fieldValue;
                continue;
            }

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobPosition")) {
                if (!TextUtils.isEmpty(department)) {
                    fieldValue = department + " " + fieldValue;
                }
            }

            if (!TextUtils.isEmpty(fieldValue) &&
                    (bcrFieldsForBpmCrm[i].equalsIgnoreCase("StreetAddress") ||
                            bcrFieldsForBpmCrm[i].equalsIgnoreCase("ZipCode") ||
                            bcrFieldsForBpmCrm[i].equalsIgnoreCase("Work") ||
                            bcrFieldsForBpmCrm[i].equalsIgnoreCase("Fax"))) {

                cardNote += bcrFieldsForBpmCrm[i] + ": " + fieldValue + "; \r";
                continue;
            }

            if ( crmFieldsForBpmLeadCrm[i].equalsIgnoreCase("Notes")) {
                fieldValue = String.format("%s %s", fieldValue, cardNote).trim();
            }

            if (!TextUtils.isEmpty(fieldValue)) {
                jo.put(crmFieldsForBpmLeadCrm[i], fieldValue);
            }
        }

        jo.put("LeadTypeId", "ec4a62b5-9cf0-4e54-abd6-cf509001b2c5"); //static value for field LeadTypeId

        String lastName = getField("LastName", 0);
        if (TextUtils.isEmpty(lastName)) {
            Log.e("CardData", "Err - empty LastName");

            String errStr = String.format(context.getString(R.string.prefs_crm_not_filled_msg), context.getString(R.string.LastName));
            CardData.NEED_SEND_ERROR = false;
            ErrorLog.set(0, errStr, "", true, ErrorLog.TypeTask.SAVE);
            return null;
        }

        Log.d("CardData", "json - " + jo.toString());

        response = requestToBpmCrm(context,"LeadCollection/", 3, jo.toString(), true);

        return response;
    }

    private String bpmGetIdFromTitle(final Context context, String fieldName, String title) throws Exception{

        String prefUrl = "CityCollection";
        if (fieldName.equalsIgnoreCase("country"))
            prefUrl = "CountryCollection";
        else if (fieldName.equalsIgnoreCase("region"))
            prefUrl = "RegionCollection";

        String resultCode;

        // single quotes are doubled to keep the title inside the OData string literal
        String request = "$select=Id, Name&$filter=substringof('" + title.replace("'", "''") + "', Name)";

        String[] response =  requestToBpmCrm(context, prefUrl, 1, request, true);

        resultCode = response[0];

        String findedStr = response[1];

        if ("200".equalsIgnoreCase(resultCode)) {

            Log.d("CardData", "bpmGetIdFromTitle; response = " + findedStr, 5);

            JSONObject oFound = new JSONObject(findedStr);
            JSONObject oData = oFound.optJSONObject("d");
            JSONArray jsArr = oData.optJSONArray("results");
            if (jsArr.length() > 0) {
                return jsArr.getJSONObject(0).optString("Id");
            }else{
                return "";
            }
        }

        return "";
    }

}
