package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    private static final String[] bcrFieldsForBpmCrm = new String[]{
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

    // добавление контакта в bpmonline CRM
    private String[] bpmAddContact(Context context, String email, boolean needComment) throws Exception {
        String[] bpmonlineFieldsForBpmContactCrm = new String[]{
                "MiddleName", "GivenName", "Surname", "Phone", "MobilePhone",
                "add Fax", "add Company", "add Department", "JobTitle", "add Web",
                "Email", "Address", "CityId", "RegionId", "Zip", "CountryId",
                "Skype", "Twitter", "Facebook", "LinkedIn", "Notes"
        };

        if (bcrFieldsForBpmCrm.length != 21) {
            Log.e("CardData", "bpmAddContact; crmFieldsForBpmContactCrm.length != bcrFieldsForBpmCrm.length");
            return null;
        }

        JSONObject json = new JSONObject();
        String Fax = "";
        String Company = "";
        String Department = "";
        String Web = "";
        String Notes = "";

        for (int i = 0; i < bcrFieldsForBpmCrm.length; i++) {
            String fieldValue = getField(bcrFieldsForBpmCrm[i], 0).trim();

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Fax") && !TextUtils.isEmpty(fieldValue)) {
                Fax += fieldValue;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Company") && !TextUtils.isEmpty(fieldValue)) {
                Company += fieldValue;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobDepartment")) {
                Department += fieldValue;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(Department)) {
                //Department+Position
                fieldValue = Department + " " + fieldValue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Web") && !TextUtils.isEmpty(fieldValue)) {
                Web += fieldValue;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Country")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("Region")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("City")) {
                if (TextUtils.isEmpty(fieldValue)) {
                    continue;
                }
                String id = bpmGetIdFromTitle(context, bcrFieldsForBpmCrm[i], fieldValue);
                if (!TextUtils.isEmpty(id)) {
                    json.put(bpmonlineFieldsForBpmContactCrm[i], id);
                } else {
                    Notes += bcrFieldsForBpmCrm[i] + ": " + fieldValue + "; \r";
                }
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("StreetAddress")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("ZipCode")) {
                if (TextUtils.isEmpty(fieldValue)) {
                    continue;
                }
                Notes += bcrFieldsForBpmCrm[i] + ": " + fieldValue + "; \r";
                continue;
            }

            if (bpmonlineFieldsForBpmContactCrm[i].equalsIgnoreCase("Notes")) {
                //дополнительно добавить в Notes
                if (!TextUtils.isEmpty(Fax)) {
                    fieldValue = String.format("%s;\r\nFax: %s", fieldValue, Fax);
                }
                if (!TextUtils.isEmpty(Web)) {
                    fieldValue = String.format("%s;\r\nWebsite: %s", fieldValue, Web);
                }
                if (!TextUtils.isEmpty(Company)) {
                    fieldValue = String.format("%s;\r\nCompany: %s", fieldValue, Company);
                }
                if (!TextUtils.isEmpty(Notes)) {
                    fieldValue = String.format("%s;\r\n%s", fieldValue, Notes);
                }
            }
            if (!TextUtils.isEmpty(fieldValue)) {
                json.put(bpmonlineFieldsForBpmContactCrm[i], fieldValue);
            }
        }
        Log.d("CardData", "json - " + json.toString());
        return  requestToBpmCrm(context, "ContactCollection", 3, json.toString(), true);
    }

    private String[] requestToBpmCrm(Context context, String path, int method, String params, boolean recursive) {
        String bpmOnlineCrmApiServiceUrl = Crm.getBpmOnlineCrmApiServiceUrl(CrmData.getCrmUrl(context));
        try {
            String ASPXAUTH = CrmData.getCrmSecurityKey(context);
            String token = CrmData.getTmp2Field();
            if (TextUtils.isEmpty(ASPXAUTH)) {
                ASPXAUTH = Crm.bpmOnlineCrmLogin(context,
                        CrmData.getCrmUserName(context),
                        CrmData.getCrmPassword(context),
                        CrmData.getCrmUrl(context));
                if (TextUtils.isEmpty(ASPXAUTH)) {
                    Log.e("CardData", "requestToBpmCrm; ASPXAUTH is empty!");
                    return null;
                }
            }

            Log.d("CardData", "requestToBpmCrm; url = " + bpmOnlineCrmApiServiceUrl + path + ";\n" + "params = " + params, 5);
            RestClient restClient = new RestClient(bpmOnlineCrmApiServiceUrl + path);
            restClient.addHeader("Content-Type", "application/json;odata=verbose");
            restClient.addHeader("Accept", "application/json;odata=verbose");
            restClient.addCookies(".ASPXAUTH", ASPXAUTH);
            if (!TextUtils.isEmpty(token)) {
                restClient.addHeader("BPMCSRF", token);
                restClient.addCookies("BPMCSRF", token);
            }
            if (method == 3 || method == 9) {
                restClient.setJSON(new JSONObject(params));
            } else {
                if (params.contains("&")) {
                    for (String paramRow : params.split("&")) {
                        restClient.addParam(paramRow.split("=")[0], paramRow.split("=")[1]);
                    }
                } else if (!TextUtils.isEmpty(params)) {
                    restClient.addParam(params.split("=")[0], params.split("=")[1]);
                }
            }
            try {
                restClient.execute(method);
            } catch (Exception e) {
                Log.e("CardData", "requestToBpmCrm; E: " + e.getMessage(), 1);
                return null;
            }
            String response = restClient.getResponse();
            int code = restClient.getResponseCode();
            Log.d("CardData", "requestToBpmCrm;  code: " + code + ";  response = " + response);
            if (code == 401 && !TextUtils.isEmpty(Crm.bpmOnlineCrmLogin(context, CrmData.getCrmUserName(context),
                    CrmData.getCrmPassword(context), CrmData.getCrmUrl(context)))) {
                if (recursive) {
                    return requestToBpmCrm(context, path, method, params, false);
                }
            }
            return new String[]{code + "", response};
        } catch (Exception e) {
            Log.e("CardData", "requestToBpmCrm; E: " + e.getMessage(), 1);
            return null;
        }
    }

    private String bpmSearchOrCreateContragent(Context context, String title) throws Exception {
        if (title.isEmpty()) {
            Log.e("CardData", "bpmSearchOrCreateContragent; title is empty");
            return null;
        }
        String idAccount = "";

        try {
            // кавычки в строковом литерале OData удваиваются
            String[] requestResult = requestToBpmCrm(context, "AccountCollection", 1, "$select=Id&$filter=substringof('" + title.replace("'", "''") + "', Name)", true);
            if (requestResult == null) {
                return null;
            }
            String response = requestResult[1];
            String responseCode = requestResult[0];

            if ("200".equalsIgnoreCase(responseCode)) {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject jsonD = jsonObject.optJSONObject("d");
                JSONArray jsonArray = jsonD.optJSONArray("results");
                if (jsonArray.length() > 0) {
                    JSONObject account = jsonArray.getJSONObject(0);
                    // Id первого найденного аккаунта
                    idAccount = account.getString("Id");
                    if (!TextUtils.isEmpty(idAccount)) {
                        return idAccount;
                    }
                }
            }
            Log.d("CardData", "bpmSearchOrCreateContragent; Contragent doesn't found. Creating new one.", 5);
        } catch (Exception e) {
            Log.e("CardData", "bpmSearchOrCreateContragent; E: " + e.getMessage());
        }
        return bpmCreateContragent(context, title);
    }

    private String bpmCreateContragent(Context context, String title) throws Exception {
        try {
            if (title.isEmpty()) {
                Log.e("CardData", "bpmCreateContragent; title is empty");
                return null;
            }
            String[] requestResult = requestToBpmCrm(context, "AccountCollection", 3, new JSONObject().put("Name", title).toString(), true);
            if (requestResult == null) {
                return "";
            }
            String response = requestResult[1];
            String responseCode = requestResult[0];

            if ("201".equalsIgnoreCase(responseCode) || "200".equalsIgnoreCase(responseCode)) {
                if (response == null) {
                    return "";
                }

                JSONObject jsonObject = new JSONObject(response);
                JSONObject jsonD = jsonObject.optJSONObject("d");
                return jsonD.optString("Id");
            }
        } catch (Exception e) {
            Log.e("CardData", "bpmCreateContragent; E: " + e.getMessage());
        }
        return "";
    }

    // старый метод для работы с bpmonline CRM
    private boolean sendToBpmOnlineCrmOld(String bpmUserName, String bpmPassword, String bpmAppUrl) throws Exception {
        String[] crmFieldsForBpmLeadCrm = new String[]{
                "CompanyPlusFullName", "FullName", "Work", "Mobile", "Fax",
                "Company", "JobPosition", "Web", "Email", "StreetAddress",
                "ZipCode", "Description"
        };
        String[] bpmonlineFieldsForBpmLeadCrm = new String[]{
                "LeadName", "Contact", "BusinesPhone", "MobilePhone", "Fax",
                "Account", "FullJobTitle", "Website", "Email", "Address",
                "Zip", "Notes"
        };
        String[] crmFieldsFromDescriptionForBpmLeadCrm = new String[]{
                "skype", "twitter", "facebook", "linkedin", "JobDepartment",
                "Home", "LeadSource"
        };
        String[] crmFieldsFromDescriptionForBpmLeadCrmRus = new String[]{
                "Skype", "Twitter", "Facebook", "LinkedIn", "Department",
                "Home", "Lead Source"
        };
        String[] crmFieldsForBpmLeadContactCrm = new String[]{
                "City", "Region", "Country", "Login"
        };
        String[] bpmonlineFieldsForBpmContactCrm = new String[]{
                "CityId", "RegionId", "CountryId", "OwnerId"
        };
        String[] bpmonlineCollectionForFieldsForBpmContactCrm = new String[]{
                "CityCollection", "RegionCollection", "CountryCollection", "EmployeeCollection"
        };

        JSONObject json = new JSONObject();
        for (int i = 0; i < crmFieldsForBpmLeadCrm.length; i++) {
            String fieldValue = getField(crmFieldsForBpmLeadCrm[i], 0);

            if (crmFieldsForBpmLeadCrm[i].equalsIgnoreCase("Description")) {
                // дописать в Description дополнительные поля с подписями
                for (int k = 0; k < crmFieldsFromDescriptionForBpmLeadCrm.length; k++) {
                    String fDescriptionContent = getField(crmFieldsFromDescriptionForBpmLeadCrm[k], 0);
                    if (!TextUtils.isEmpty(fDescriptionContent)) {
                        fieldValue += crmFieldsFromDescriptionForBpmLeadCrmRus[k] + ": " + fDescriptionContent + "; \r";
                    }
                }
            }

            if (!TextUtils.isEmpty(fieldValue)) {
                json.put(bpmonlineFieldsForBpmLeadCrm[i], fieldValue);
            }
        }

        for (int i = 0; i < crmFieldsForBpmLeadContactCrm.length; i++) {
            String fieldValue = getField(crmFieldsForBpmLeadContactCrm[i], 0);

            // определяем владельца
            if (crmFieldsForBpmLeadContactCrm[i].equalsIgnoreCase("Login")) {
                fieldValue = bpmUserName;
            }

            if (TextUtils.isEmpty(fieldValue)) {
                continue;
            }

            try {
                String id = Crm.getIdByNameForCollectionInBpmOnlineCrm(bpmUserName, bpmPassword, bpmAppUrl,
                        bpmonlineCollectionForFieldsForBpmContactCrm[i], "Name", fieldValue);

                if (TextUtils.isEmpty(id) || id.equalsIgnoreCase("null")) {
                    id = Crm.createIdByNameForCollectionInBpmOnlineCrm(bpmUserName, bpmPassword, bpmAppUrl,
                            bpmonlineCollectionForFieldsForBpmContactCrm[i], "Name", fieldValue);
                }

                if (!TextUtils.isEmpty(id) && !id.equalsIgnoreCase("null")) {
                    json.put(bpmonlineFieldsForBpmContactCrm[i], id);
                }
            } catch (Exception e) {
                ErrorLog.set(0, "", e.getLocalizedMessage(), false, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToBpmOnlineCrm; E: " + e.getMessage());
                return false;
            }
        }

        //отсылаем данные
        String jsonData = json.toString();

        String bpmonlineUrl = Crm.getBpmOnlineCrmApiServiceUrl(bpmAppUrl) + "ContactCollection";

        Log.d("CardData", "sendToBpmOnlineCrm; jsonData = " + jsonData, 5);
        Log.d("CardData", "sendToBpmOnlineCrm; url = " + bpmonlineUrl, 5);

        RestClient restClient = new RestClient(bpmonlineUrl);
        restClient.addHeader("Content-Type", "application/json;odata=verbose");
        restClient.addHeader("Accept", "application/json;odata=verbose");
        restClient.addBaseAuthorization(bpmUserName, bpmPassword);
        restClient.setJSON(json);
        try {
            restClient.execute(3);
        } catch (Exception e) {
            ErrorLog.set(0, "", e.getLocalizedMessage(), false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToBpmOnlineCrm; E: " + e.getMessage());
            return false;
        }
        String response = restClient.getResponse().replaceFirst("\uFEFF", "");
        Log.i("CardData", "sendToBpmOnlineCrm; response = " + response, 5);

        if (restClient.getResponseCode() == 201) {
            return true;
        } else if (response == null) {
            return false;
        }
        try {
            if (restClient.getResponseCode() == 401) {
                // Unauthorized
                JSONObject jsonObject = new JSONObject(response);
                String ErrorMessage = jsonObject.optString("Message");
                String StackTrace = jsonObject.optString("StackTrace");
                String ErrorCode = jsonObject.optString("ExceptionType");

                ErrorLog.set(restClient.getResponseCode(), "ExceptionType: " + ErrorCode + "; StackTrace: " + StackTrace, ErrorMessage,
                        true, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToBpmOnlineCrm; Error message: " + ErrorMessage + "; StackTrace: " + StackTrace + "; ExceptionType: " + ErrorCode, 1);
            } else if (restClient.getResponseCode() == 403) {
                // Forbidden
                ErrorLog.set(restClient.getResponseCode(), "Access denied", response, true, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToBpmOnlineCrm; Error Message" + response + "; Code: Access denied");
            } else if (restClient.getResponseCode() == 500) {
                // Server Internal Error
                JSONObject jsonObject = new JSONObject(response);
                JSONObject jsonINError = jsonObject.getJSONObject("error");
                String ErrorCode = jsonINError.optString("code");
                JSONObject jsonINnerror = jsonINError.getJSONObject("innererror");
                String ErrorMessage = jsonINnerror.optString("message");
                String StackTrace = jsonINnerror.optString("stacktrace");
                String ExceptionType = jsonINnerror.optString("type");
                JSONObject jsonINInternalexception = jsonINnerror.getJSONObject("internalexception");
                String ErrorInternalError = jsonINInternalexception.getString("message");

                ErrorLog.set(restClient.getResponseCode(), ErrorCode, ErrorInternalError,
                        true, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToBpmOnlineCrm; Error Internalexception: " + ErrorInternalError + "; Message" + ErrorMessage
                        + "; StackTrace: " + StackTrace + "; ExceptionType: " + ExceptionType);
            }
        } catch (Exception e) {
            ErrorLog.set(restClient.getResponseCode(), e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToBpmOnlineCrm; E0:" + e.getLocalizedMessage());
        }
        return false;
    }

    private String bitrixGetCompanyId(Context context, String Company) {
        if (TextUtils.isEmpty(Company)) {
            return "";
        }
        try {
            String bitrixWebHook = Crm.getCrmPassword(context);
            String resultUrl = Crm.bitrixGetUrlWithWebhook(bitrixWebHook, false);
            if (TextUtils.isEmpty(resultUrl)) {
                return "";
            }
            RestClient restClient = new RestClient(resultUrl + "/crm.company.list/");
            restClient.addParam("filter[%25TITLE]", Company);
            restClient.addParam("select[1]", "TITLE");
            restClient.addParam("select[2]", "ID");
            restClient.execute(1);
            if (restClient.getResponseCode() == 200) {
                try {
                    String response = restClient.getResponse();
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonR = jsonObject.getJSONArray("result");
                    if (jsonR.length() > 0) {
                        for (int i = 0; i < jsonR.length(); i++) {
                            JSONObject resultObject = jsonR.getJSONObject(i);
                            String resultCompany = resultObject.optString("TITLE");
                            //ищем такую же фирму (="лайк"-поиск может вернуть много похожих)
                            if (!TextUtils.isEmpty(resultCompany) && resultCompany.equalsIgnoreCase(Company)) {
                                String id = resultObject.getString("ID");
                                Log.d("CardData", "bitrixGetCompanyId; find company: " + Company);
                                return id;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("CardData", "bitrixGetCompanyId; E1: " + e.getMessage());
                }
            }
            restClient = new RestClient(resultUrl + "/crm.company.add/");
            restClient.addParam("fields[TITLE]", Company);
            restClient.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            String response;
            int R;
            Log.d("CardData", "bitrixGetCompanyId; try add company: " + Company);
            restClient.execute(2);
            response = restClient.getResponse();
            Log.d("CardData", "bitrixGetCompanyId; response = " + response, 5);
            R = restClient.getResponseCode();
            if (R == 200) {
                JSONObject jsonObject = new JSONObject(response);
                int id = jsonObject.getInt("result");
                return id + "";
            }
        } catch (Exception e) {
            Log.e("CardData", "bitrixGetCompanyId; E2: " + e.getMessage());
        }
        return "";
    }
}
