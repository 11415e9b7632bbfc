package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    private String FirstName = "";
    private String LastName = "";
    private String MiddleName = "";

    String Work = "";
    String Mobile = "";
    String Fax = "";

    private String Company = "";
    private String JobPosition = "";

    private String JobDepartment = "";

    private String ZipCode = "", Country = "", City = "";
    private String Email = "";
    private String Web = "";

    private String VoiceNote = "";
    private String ImgNote = "";

    private static final String[] bcrFieldsForStandartCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country",
            "skype", "twitter", "facebook", "linkedin", "Description" };

    public static boolean NEED_SEND_ERROR = true;

    private boolean sendToWorkbooks(Context ctx, boolean checkAuth) {

        Log.d("CardData", "sendToWorkbooks;", 3);
        ErrorLog.Clear();

        int id;
        String params = "";

        String[] bcrFields = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
                "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City",
                "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description" };
        String[] bcrCrmField = {"person_middle_name", "person_first_name", "person_last_name", "main_location[telephone]",
                "main_location[mobile]", "main_location[fax]", "JobDepartment", "person_job_title",
                "employer_name", "website", "main_location[email]", "main_location[street_address]",
                "main_location[town]", "main_location[county_province_state]", "main_location[postcode]",
                "main_location[country]", "a Skype", "a Twitter", "a Facebook", "a Linkedin", "Description" };

        String[] workbookLeadFieldPartType = {"p", "p", "p", "o", "o", "o", "JobDepartment", "p",
                "o", "o", "o", "o", "o", "o", "o", "o", "a Skype", "a Twitter", "a Facebook", "a Linkedin", "Description" };


       boolean isLead = Crm.isLeadNeedSave(ctx);

        String url = (isLead) ? "https://secure.workbooks.com/crm/sales_leads.api" : "https://secure.workbooks.com/crm/people.api";

        try {
            RestClient rs = new RestClient(url);

            rs.addParam("client", "api");
            rs.addParam("api_version", "1");
            rs.addParam("lock_version", "0");
            rs.addParam("id", "0");
            rs.addParam("__method", "POST");

            if (!workbooksSetCredential(ctx, rs, isLead)) return false;

            String fieldValue = String.format("%s %s", getField("FirstName", 0), getField("MiddleName", 0)).trim();
            fieldValue = String.format("%s %s", fieldValue, getField("LastName", 0)).trim();
            if (TextUtils.isEmpty(fieldValue)) {
                NEED_SEND_ERROR = false;
                ErrorLog.set(0, String.format(ctx.getString(R.string.prefs_crm_not_filled_msg), ctx.getString(R.string.LastName)), "", true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            workbooksAddParams(rs, isLead, "p", "name", fieldValue);

            String notes = "";

            for (id = 0; id < bcrFields.length; id++) {
                fieldValue = getField(bcrFields[id], 0).trim();

                if (bcrFields[id].equalsIgnoreCase("Description")) {
                    notes = String.format("%s %s", getField("DescrWithoutUrls", 0).trim(), notes);
                } else if (!TextUtils.isEmpty(fieldValue)) {
                    // fields without a CRM column ("a Skype" ...) go into the note text
                    if (bcrCrmField[id].contains(" "))
                        notes = String.format("%s %s: %s;\r", notes, bcrCrmField[id].split(" ")[1], fieldValue);
                    else {
                        if (bcrFields[id].equalsIgnoreCase("Company")) {
                            if (isLead) {
                                workbooksAddParams(rs, isLead, workbookLeadFieldPartType[id], "name", fieldValue);
                            } else {
                                String company_id = getWorkbooksOrganisationId(ctx, fieldValue.trim(), true, isLead);
                                if (!TextUtils.isEmpty(company_id))
                                    rs.addParam("employer_link", company_id);
                            }
                        } else {
                            workbooksAddParams(rs, isLead, workbookLeadFieldPartType[id], bcrCrmField[id], fieldValue);
                        }
                    }
                }
            }

            String marketingId = Crm.getTmp2Value(ctx, "campaign_id");

            if (!TextUtils.isEmpty(marketingId)) {
                rs.addParam("marketing_campaign_id", marketingId);
            }


            for (NameValuePair nvp: rs.getParams()) {
                String param = String.format("%s=%s", nvp.getName(), URLEncoder.encode("_authenticity_token".equals(nvp.getName()) ? "***" : nvp.getValue(), "UTF-8"));
                params = params.length() > 1 ? String.format("%s&%s", params, param) : String.format("%s%s", params, param);
            }

            Log.d("CardData", "sendToWorkbooks ;params: " + params , 5);

            rs.addHeader("Content-Type", "application/x-www-form-urlencoded");

            try {
                rs.execute(6);
            } catch (Exception e) {
                Log.e("CardData", "sendToWorkbooks; E0: " + e.getMessage());
                return false;
            }

            int code = rs.getResponseCode();
            String response = rs.getResponse();

            Log.d("CardData", String.format("sendToWorkbooks; 1st attempt(%s) code - %d  response - %s", checkAuth,  code, Utils.subStr(response, 10000,true)), 5);

            if(code != 200) {
                if (code == 401 && checkAuth) {
                    JSONObject crmKeyObj = new JSONObject(CrmData.getCrmKey(ctx));
                    int db_id = crmKeyObj.getInt("db_id");

                    String loginMsg = Crm.workbooksCrmLogin(ctx, Crm.getCrmUserName(ctx), Crm.getCrmPassword(ctx), "" + db_id);
                    if (!TextUtils.isEmpty(loginMsg)) {
                        return sendToWorkbooks(ctx, false);
                    }
               }
            } else {
                    JSONObject jresponse = new JSONObject(response);
                    boolean success = jresponse.optBoolean("success", false);
                    if (!success) {
                        if (checkAuth && !TextUtils.isEmpty(Crm.workbooksCrmLogin(ctx, Crm.getCrmUserName(ctx), Crm.getCrmPassword(ctx), ""))) {
                            return sendToWorkbooks(ctx, false);
                        }
                        String errorMsg = "";
                        JSONObject jerrors = jresponse.optJSONObject("errors");
                        if (jerrors != null) {
                            Log.e("CardData", String.format("sendToWorkbooks; error response - %s", jerrors.toString()));

                            JSONArray Jnames = jerrors.names();
                            if (Jnames != null) {
                                String objName = Jnames.optString(0);
                                if (!TextUtils.isEmpty(objName)) {
                                    JSONObject jerrorsObj = jerrors.optJSONObject(objName);
                                    if (jerrorsObj != null) {
                                        Jnames = jerrorsObj.names();
                                        if (Jnames != null) {
                                            objName = Jnames.optString(0);
                                            if (!TextUtils.isEmpty(objName)) {
                                                errorMsg = jerrorsObj.optString(objName);
                                                if (!TextUtils.isEmpty(errorMsg)) {
                                                    errorMsg = String.format("%s : %s", objName, errorMsg);
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        if (!TextUtils.isEmpty(errorMsg)) {
                            ErrorLog.set(0, errorMsg, "", true, ErrorLog.TypeTask.SAVE);
                        }

                        return false;
                    }

                    params = "";
                    JSONArray js = jresponse.optJSONArray("affected_objects");
                    if (js != null) {
                        JSONObject person = js.optJSONObject(0);

                        Log.d("CardData", String.format("sendToWorkbooks; JSON person info - %s", Utils.subStr(person.toString(), 10000,true)), 5);

                        id = person.optInt("id");

                        if (id > 0) {
                            url = "https://secure.workbooks.com/notes.api";

                            RestClient rn = new RestClient(url);

                            rn.addParam("client", "api");
                            rn.addParam("api_version", "1");
                            rn.addParam("lock_version", "0");
                            rn.addParam("id", "0");
                            rn.addParam("__method", "POST");
                            rn.addParam("resource_type", "Private::Crm::" + ((isLead)? "SalesLead" : "Person"));
                            rn.addParam("resource_id", ""+id);
                            rn.addParam("subject", "Business Card Reader Info");
                            rn.addParam("text", notes);



                            if (workbooksSetCredential(ctx, rn, isLead)) {

                                for (NameValuePair nvp : rn.getParams()) {
                                    String param = String.format("%s=%s", nvp.getName(), URLEncoder.encode("_authenticity_token".equals(nvp.getName()) ? "***" : nvp.getValue(), "UTF-8"));
                                    params = params.length() > 1 ? String.format("%s&%s", params, param) : String.format("%s%s", params, param);
                                }

                                Log.d("CardData", "sendToWorkbooks ;notes params: " + params, 5);

                                rn.addHeader("Content-Type", "application/x-www-form-urlencoded");

                                try {
                                    rn.execute(6);
                                    Log.d("CardData", String.format("sendToWorkbooks; note code - %d  response - %s", rn.getResponseCode(), Utils.subStr(rn.getResponse(), 10000, true)), 5);
                                } catch (Exception e) {
                                    Log.e("CardData", "sendToWorkbooks; add note E10: " + e.getMessage());
                                    Log.d("CardData", String.format("sendToWorkbooks; add note result: code - %d  response - %s", rn.getResponseCode(), rn.getResponse()), 5);
                                }

                                if(!TextUtils.isEmpty(ImgNote)) {
                                    workbooksAddNoteUrl(ctx, id, ctx.getString(R.string.BCR_photo), ImgNote, isLead);
                                }
                                if(!TextUtils.isEmpty(VoiceNote)) {
                                    workbooksAddNoteUrl(ctx, id, ctx.getString(R.string.BCR_voice), VoiceNote, isLead);
                                }
                            }

                        }
                    }

                return true;
            }


        } catch (Exception e) {
            Log.e("CardData", "sendToWorkbooks; E: " + e.getMessage());
        }

        return false;
    }



    private void workbooksAddParams(RestClient rs, boolean isLead, String workbookLeadFieldPartType, String name, String value) {
        String pt = "";
        if (isLead) {
            switch (workbookLeadFieldPartType) {
                case "p":
                    pt = "person";
                    break;
                case "o":
                    pt = "org";
                    break;
            }

            // "main_location[mobile]" becomes "<pt>_lead_party[main_location][mobile]"
            boolean withContainer = name.contains("[");
            if (withContainer) {
                int ipos = name.indexOf("[");
                rs.addParam(String.format("%s_lead_party[%s]%s", pt, name.substring(0, ipos), name.substring(ipos, name.length())), value);
            } else {
                rs.addParam(String.format("%s_lead_party[%s]", pt, name), value);
            }
        } else {
            rs.addParam(name, value);
        }
    }

    private boolean workbooksAddNoteUrl(Context ctx, int id, String title, String url, boolean isLead) {
        String params = "";
        String param;
        try {
            int ipos = url.indexOf(": ");
            if (ipos > -1) {
                url = url.substring(ipos + 2);
            }
            RestClient rn = new RestClient("https://secure.workbooks.com/external_link_notes.api");
            rn.addParam("client", "api");
            rn.addParam("lock_version", "0");
            rn.addParam("__method", "POST");
            rn.addParam("resource_type", "Private::Crm::" + ((isLead)? "SalesLead" : "Person"));
            rn.addParam("resource_id", ""+id);
            rn.addParam("subject", title);
            rn.addParam("external_href", url);

            if (workbooksSetCredential(ctx, rn, isLead)) {

                for (NameValuePair nvp : rn.getParams()) {
                    param = String.format("%s=%s", nvp.getName(), URLEncoder.encode("_authenticity_token".equals(nvp.getName()) ? "***" : nvp.getValue(), "UTF-8"));
                    params = params.length() > 1 ? String.format("%s&%s", params, param) : String.format("%s%s", params, param);
                }

                Log.d("CardData", "workbooksAddNoteUrl ;params: " + params, 5);

                rn.addHeader("Content-Type", "application/x-www-form-urlencoded");

                try {
                    rn.execute(6);
                    Log.d("CardData", String.format("workbooksAddNoteUrl;code - %d  response - %s", rn.getResponseCode(), Utils.subStr(rn.getResponse(), 10000, true)), 5);
                } catch (Exception e) {
                    Log.e("CardData", "workbooksAddNoteUrl; add url E10: " + e.getMessage());
                    Log.d("CardData", String.format("workbooksAddNoteUrl; add url result: code - %d  response - %s", rn.getResponseCode(), rn.getResponse()), 5);
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    private boolean workbooksSetCredential(Context ctx, RestClient rs, boolean isLead) {
        try {
            JSONObject crmKeyObj = new JSONObject(CrmData.getCrmKey(ctx));
            // fails when the stored key has no db_id
            int db_id = crmKeyObj.getInt("db_id");
            int id = crmKeyObj.getInt("id");
            id = isLead ? crmKeyObj.optInt("lead_id", id) : id;
            rs.addParam("assigned_to", ""+id);
            rs.addParam("_authenticity_token", crmKeyObj.getString("token"));
            rs.addCookies("Workbooks-Session", crmKeyObj.getString("session_id"));

        } catch (Exception e) {

            ErrorLog.set(0, ctx.getString(R.string.smartErrDescrActPrem401), "", true, ErrorLog.TypeTask.SAVE);
            return false;
        }
        return true;
    }


    private String getWorkbooksOrganisationId(Context ctx, String orgname, boolean addOrg, boolean isLead) {

        Log.d("CardData", "getWorkbooksOrganisationId;", 5);

        if (TextUtils.isEmpty(orgname)) return "";


        try {
            RestClient rs1 = new RestClient("https://secure.workbooks.com/crm/organisations.api");

            rs1.addParam("client", "api");
            rs1.addParam("api_version","1");
            rs1.addParam("_ff[]", "name");
            rs1.addParam("_ft[]", "eq");
            rs1.addParam("_fc[]", orgname);
            rs1.addParam("_select_columns[]", "name");
            rs1.addParam("_select_columns[]", "id");

            workbooksSetCredential(ctx, rs1, isLead);

            rs1.execute(1);

            int code = rs1.getResponseCode();
            String response = rs1.getResponse();

            Log.d("CardData", String.format("getWorkbooksOrganisationId get: 1st attempt(%s) code - %d  response - %s", addOrg,  code, Utils.subStr(response, 200,true)), 5);

            if (code == 200) {

                JSONObject jresponse = new JSONObject(response);
                boolean success = jresponse.optBoolean("success", false);
                if (!success) {
                    if (addOrg && !TextUtils.isEmpty(Crm.workbooksCrmLogin(ctx, Crm.getCrmUserName(ctx), Crm.getCrmPassword(ctx), ""))) {
                        return getWorkbooksOrganisationId(ctx, orgname, false, isLead);
                    }

                } else {
                    int total = jresponse.optInt("total", 0);
                    if (total > 0) {
                        JSONArray js = jresponse.getJSONArray("data");
                        String org_id = js.getJSONObject(0).optString("id");

                        if (!TextUtils.isEmpty(org_id)) return org_id;
                    }
                }

                // not found: create the organisation
                RestClient rs = new RestClient("https://secure.workbooks.com/crm/organisations.api");

                rs.addParam("client", "api");
                rs.addParam("api_version", "1");
                rs.addParam("lock_version", "0");
                rs.addParam("id", "0");
                rs.addParam("name", orgname);

                workbooksSetCredential(ctx, rs, isLead);

                rs.addHeader("Content-Type", "application/x-www-form-urlencoded");

                rs.execute(2);

                code = rs.getResponseCode();
                response = rs.getResponse();

                Log.d("CardData", String.format("getWorkbooksOrganisationId add: 1st attempt(%s) code - %d  response - %s", addOrg,  code, Utils.subStr(response, 200,true)), 5);

                if (code == 200) {
                    jresponse = new JSONObject(response);
                    success = jresponse.optBoolean("success", false);
                    if (!success) {
                        return "";
                    }
                    JSONObject js = jresponse.getJSONObject("data");
                    String org_id = js.optString("id");
                    if (!TextUtils.isEmpty(org_id)) return org_id;
                }
            }

        } catch (Exception e) {
            Log.e("CardData", "getWorkbooksOrganisationId; E: " + e.getMessage());
        }

        return "";
    }


    private boolean sendToGoogleSheet(Context context) {
        boolean success = false;

        Log.d("CardData", "sendToGoogleSheet;", 3);

        ErrorLog.Clear();

        try {
            String url = Crm.getCrmUrl(context);
            String spreadsheetId = Crm.getGooglesheetIdFromUrl(url);
            Log.d("CardData", "sendToGoogleSheet; spreadsheetId: " + spreadsheetId, 5);
            if(TextUtils.isEmpty(spreadsheetId)) {
                if(!ErrorLog.isError())
                    ErrorLog.set(0, context.getString(R.string.url_invalid), "", true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            String token = Crm.getGoogleSheetToken(context, false);
            Log.d("CardData", "sendToGoogleSheet; token: " + (TextUtils.isEmpty(token) ? "" : "***"), 5);
            if(TextUtils.isEmpty(token)) {
                if(!ErrorLog.isError()) {
                    ErrorLog.set(0, context.getString(R.string.g_sheet_auth_error), "", false, ErrorLog.TypeTask.SAVE);
                }
                return false;
            }

            String[] prorerty = Crm.getGoogleSheetProperty(spreadsheetId, token);
            if(prorerty != null) {
                Log.d("CardData", "sendToGoogleSheet; prorerty : "+prorerty[0]+"  "+prorerty[1], 5);

                if(!"200".equalsIgnoreCase(prorerty[0])) {
                    Crm.tryProcessErrorGoogleSheet(prorerty, ErrorLog.TypeTask.SAVE);
                } else {

                    boolean bcrSheetExist = isSheetByName(prorerty[1], "BCR");
                    Log.d("CardData", String.format("sendToGoogleSheet; sheet %s exists - %s", "BCR", bcrSheetExist), 5);
                    if (!bcrSheetExist) {
                        Log.d("CardData", "sendToGoogleSheet; try add Sheet : ", 5);
                        String url_sheet = String.format("https://sheets.googleapis.com/v4/spreadsheets/%s:batchUpdate?" + "fields=replies/addSheet", spreadsheetId);
                        String value = "{\"requests\": [{\"addSheet\": {\"properties\": {\"title\": \"%s\",\"index\":0,\"sheetType\": \"GRID\",\"gridProperties\": {\"rowCount\": 1000,\"columnCount\": 26}}}}]}";
                        value = String.format(value, "BCR");
                        prorerty = Crm.getGoogleSheetResponse(url_sheet, 3, token, "", value);
                        if (prorerty == null) {
                            ErrorLog.set(0, context.getString(R.string.g_sheet_add_sheet_error), "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }

                        if (!"200".equalsIgnoreCase(prorerty[0])) {
                            if (!Crm.tryProcessErrorGoogleSheet(prorerty, ErrorLog.TypeTask.SAVE)) {
                                ErrorLog.set(0, context.getString(R.string.g_sheet_add_sheet_error), "", true, ErrorLog.TypeTask.SAVE);
                            }
                            return false;
                        }
                    }
                    String[] co_lead = {context.getString(R.string.MiddleName), context.getString(R.string.FirstName), context.getString(R.string.LastName), context.getString(R.string.Work), context.getString(R.string.Mobile), context.getString(R.string.Fax),
                            context.getString(R.string.JobDepartment), context.getString(R.string.JobPosition), context.getString(R.string.Company), context.getString(R.string.Web), context.getString(R.string.Email), context.getString(R.string.street),
                            context.getString(R.string.City), context.getString(R.string.state), context.getString(R.string.ZipCode), context.getString(R.string.Country), context.getString(R.string.Skype), context.getString(R.string.Twitter),
                            context.getString(R.string.Facebook), context.getString(R.string.Linkedin), context.getString(R.string.Description)};

                    JSONArray var = new JSONArray();
                    JSONArray names = null;
                    if (!bcrSheetExist)
                        names = new JSONArray();

                    for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                        // FirstName goes to the first column, MiddleName to the second
                        int k = i;
                        switch (i) {
                            case 0:
                                k = 1;
                                break;
                            case 1:
                                k = 0;
                                break;
                        }
                        var.put(i, getField(bcrFieldsForStandartCrm[k], 0).trim());
                    if (!bcrSheetExist)
                        names.put(i, co_lead[k]);
                    }

                    String baseUrl = "https://sheets.googleapis.com/v4/spreadsheets/%s/values/%s:append?insertDataOption=INSERT_ROWS&valueInputOption=RAW&fields=tableRange";
                    String requestName = "BCR";
                    String range = requestName+"!A1:B";
                    String params = String.format(baseUrl, spreadsheetId, range);

                    JSONArray values = new JSONArray();

                    // a new sheet gets a header row first
                    if (!bcrSheetExist)
                        values.put(names);

                    values.put(var);

                    JSONObject jvalue = new JSONObject();

                    jvalue.put("majorDimension", "ROWS");
                    jvalue.put("range", range);
                    jvalue.put("values", values);

                    Log.d("CardData", "add data js  " + jvalue.toString(), 5);

                    prorerty = Crm.getGoogleSheetResponse(params, 3, token, "", jvalue.toString());
                    if (prorerty != null) {
                        Log.d("CardData", "sendToGoogleSheet; sa : " + prorerty[0] + "  " + prorerty[1], 5);

                        if ("200".equalsIgnoreCase(prorerty[0])) {
                            return true;
                        }

                    }
                    if (!Crm.tryProcessErrorGoogleSheet(prorerty, ErrorLog.TypeTask.SAVE)) {
                        ErrorLog.set(0, context.getString(R.string.g_sheet_add_data_error), "", true, ErrorLog.TypeTask.SAVE);

                    }

                }

            } else {
                Log.e("CardData", "sendToGoogleSheet; prorerty : null");
            }

        } catch (Exception e) {
            Log.e("CardData", "sendToGoogleSheet; E: " + e.getMessage());
            return false;
        }

        return success;
    }


}
