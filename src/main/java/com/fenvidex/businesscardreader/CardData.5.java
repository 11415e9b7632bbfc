package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardData {
    public static boolean NEED_SEND_ERROR = true;

    private static final String[] bcrFieldsForStandartCrm = {
        "MiddleName", // add to field FirstName
        "FirstName",
        "LastName",
        "Work",
        "Mobile",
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
    private static final String[] bcrFieldsForVtigerCrm = {
        "MiddleName", // add to field FirstName
        "FirstName",
        "LastName",
        "Work",
        "Mobile",
        "Fax",
        "Company",
        "JobPosition",
        "JobDepartment",
        "Web",
        "Email",
        "StreetAddress",
        "City",
        "Region",
        "ZipCode",
        "Country",
        "Description"
    };
    private static final String[] crmFieldsForVtigerCrm = {
        "MiddleName", // add to field firstname
        "firstname",
        "lastname",
        "phone",
        "mobile",
        "fax",
        "company",
        "title",
        "department",
        "website",
        "email",
        "lane",
        "city",
        "state",
        "code",
        "country",
        "description"
    };
    private String[] arrExcludeSalesForceFld = null;

	/*
     * sendToXxxCrmDirectly() wrappers
	 */

    private boolean sendToCloseioCrmDirectly(Context context) {
        try {
            boolean isOk = sendToCloseioCrm(context, Crm.getCrmPassword(context));
            // save information about state of sending or error
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToCloseioCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToCloseioCrmDirectly()

    private boolean sendToWorkbooksDirectly(Context context) {
        try {
            boolean isOk = sendToWorkbooks(context, true);
            // save information about state of sending or error
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToWorkbooksDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToWorkbooksDirectly()

    private boolean sendToGoogleSheetDirectly(Context context) {
        try {
            boolean isOk = sendToGoogleSheet(context);
            // save information about state of sending or error
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToGoogleSheetDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToGoogleSheetDirectly()

    private boolean sendToMsDynamicsCrmDirectly(Context context) {
        try {
            boolean isOk = sendToMsDynamicsCrm(context);
            // save information about state of sending or error
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToMsDynamicsCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToMsDynamicsCrmDirectly()

    private boolean sendToNimbleDirectly(Context context) {
        try {
            boolean isOk = sendToNimbleCrm(context);
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToNimbleDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToNimbleDirectly()

    private boolean sendToProsperworksDirectly(Context context) {
        try {
            boolean isOk = sendToProsperworksCrm(context);
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToProsperworksDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToProsperworksDirectly()

    private boolean sendToZurmoDirectly(Context context) {
        try {
            boolean isOk = sendToZurmoCrm(context);
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToZurmoDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToZurmoDirectly()

    private boolean sendToAmoCrmDirectly(Context context) {
        try {
            boolean isOk = sendToAmoCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToAmoCrm; E: " + e.getMessage());
            return false;
        }

    } // end sendToAmoCrmDirectly()

    private boolean sendToSalesforceIQCrmDirectly(Context context) {
        try {
            boolean isOk = sendToSalesforceIQCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToSalesForceIQCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToSalesforceIQCrmDirectly()

    private boolean sendToApptivoCrmDirectly(Context context) {
        try {
            boolean isOk = sendToApptivoCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToApptivoCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToApptivoCrmDirectly()

    private boolean sendToOroCrmDirectly(Context context) {
        try {
            boolean isOk = sendToOroCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToOroCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToOroCrmDirectly()

    public boolean sendToSolveCrmDirectly(Context context) {
        try {
            boolean isOk = sendToSolveCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToSolveCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToSolveCrmDirectly()

    private boolean sendToPipedriveCrmDirectly(Context context) {
        try {
            boolean isOk = sendToPipedriveCrm(context);
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToPipedriveCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToPipedriveCrmDirectly()

    private boolean sendToPipelineDealsCrmDirectly(Context context) {
        try {
            boolean isOk = sendToPipelineDealsCrm(context, Crm.getCrmPassword(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToPipelineDealsCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToPipelineDealsCrmDirectly()

    private boolean sendToHubspotCrmDirectly(Context context) {
        try {
            boolean isOk = sendToHubspotCrm(context, true);
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToHubspotCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToHubspotCrmDirectly()

    private boolean sendToHighriseCrmDirectly(Context context) {
        try {
            boolean isOk = sendToHighriseCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToHighriseCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToHighriseCrmDirectly()

    private boolean sendToBaseCrmDirectly(Context context) {
        try {
            boolean isOk = sendToBaseCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToBaseCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToBaseCrmDirectly()

    private boolean sendToFreshsalesDirectly(Context context) {
        try {
            boolean isOk = sendToFreshsalesCrm(context);
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToFreshsalesCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToFreshsalesDirectly()

    private boolean sendToSuitecrmCrmDirectly(Context context) {
        try {
            boolean isOk = sendToSuiteCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context), Crm.getCrmSecurityKey(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToSuitecrmCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToSuitecrmCrmDirectly()

    private boolean sendToSalesForceCrmDirectly(Context context) {
        try {
            arrExcludeSalesForceFld = null;
            boolean isOk = sendToSalesForceCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmSecurityKey(context));
            saveResSendToCrm(context, isOk);
            return isOk;}
        catch (Exception e) {
            Log.e("CardData", "sendToSalesForceCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToSalesForceCrmDirectly()

    private boolean sendToMegaplanCrmDirectly(Context context) {
        try {
            boolean isOk = sendToMegaplanCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToMegaplanCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToMegaplanCrmDirectly()

    private boolean sendToBpmOnlineCrmDirectly(Context context) {
        try {
            boolean isOk = sendToBpmOnlineCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToBpmOnlineCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToBpmOnlineCrmDirectly()

    private boolean sendToBitrix24Directly(Context context) {
        try {
            boolean isOk = sendToBitrix24(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToBitrix24Directly; E: " + e.getMessage());
            return false;
        }

    } // end sendToBitrix24Directly()

    private boolean sendToCapsuleCrmDirectly(Context context) {
        try {
            boolean isOk = sendToCapsuleCrm(context, true);
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToCapsuleCrmDirectly; E: " + e.getMessage());
            return false;
        }
    } // end sendToCapsuleCrmDirectly()

	/*
	 * vtiger specific methods
	 */

    private boolean getVtigerCustomFieldsFromCrm(Context context) {
        String url = Crm.getCrmUrl(context);
        String urlServer = Crm.getVtigerCrmApiUrl(url);
        try {
            final String sessionId = Crm.vtigerCrmLogin(Crm.getCrmUserName(context), Crm.getCrmPassword(context), url, true);
            if(TextUtils.isEmpty(sessionId))
                return false;
            Log.d("CardData", "LoadVtigerCustomFields; sessionid received", 5);
            urlServer += "?operation=describe&elementType=Leads&sessionName=";
            urlServer += URLEncoder.encode(sessionId, "UTF-8");
            String reqRestApiResult = Utils.httpGet(urlServer, true);
            Log.d("CardData", "LoadVtigerCustomFields; response = " + reqRestApiResult, 5);
            JSONObject result = new JSONObject(reqRestApiResult);
            if(result.getBoolean("success")){
                Utils.deleteFile(context.getFilesDir().toString() + "/fields.xml");
                JSONArray fieldsArray = result.getJSONObject("result").getJSONArray("fields");
                if(fieldsArray.length() > 0) {
                    if (!saveCustomFieldsInfo(context, fieldsArray))
                        Log.e("CardData", "LoadVtigerCustomFields; Error save into file");
                }
                else {
                    Log.d("CardData", "LoadVtigerCustomFields; fieldsArray.length = 0", 5);
                }
            }
            else{
                JSONObject errObj = result.getJSONObject("error");
                String code = errObj.optString("code");
                String message = errObj.optString("message");
                ErrorLog.set(0, code, message, false, ErrorLog.TypeTask.SAVE);
            }
        }
        catch (Exception e){
            Log.e("CardData", "LoadVtigerCustomFields; E: " + e.getMessage());
            return false;
        }
        return true;
    } // end getVtigerCustomFieldsFromCrm()

    private boolean saveCustomFieldsInfo(Context context, JSONArray fieldsArray){
        try{
            JSONArray jsonArray = new JSONArray();
            for(int i = 0; i < fieldsArray.length(); i++){
                JSONObject jsonObject = fieldsArray.getJSONObject(i);
                String name = jsonObject.getString("name");
                String label = jsonObject.getString("label");
                boolean mandatory = jsonObject.getBoolean("mandatory");
                String deflt = jsonObject.getString("default");
                JSONObject arrType = jsonObject.getJSONObject("type");
                String type = arrType.getString("name");
                // only custom fields are stored
                if(name.indexOf("cf_") == 0){
                    JSONObject setCustomFieldObj = new JSONObject();
                    setCustomFieldObj.put("name", name);
                    setCustomFieldObj.put("label", label);
                    setCustomFieldObj.put("mandatory", mandatory);
                    setCustomFieldObj.put("default", deflt);
                    setCustomFieldObj.put("type",  type);
                    jsonArray.put(setCustomFieldObj);
                }
            }
            Log.d("CardData", "StoageVtigerCustomFields; jsonArray = " + jsonArray, 5);
            if(jsonArray.length() > 0){
                JSONObject jsObj = new JSONObject();
                jsObj.put("fields", jsonArray);
                try{
                    FileOutputStream fos = new FileOutputStream(context.getFilesDir()+"/fields.xml");
                    fos.write(jsObj.toString().getBytes());
                    fos.close();
                    return true;
                }
                catch (IOException e){
                    Log.e("CardData", "StoageVtigerCustomFields; IOE: " + e.getMessage());

                }
                catch (Exception e) {
                    Log.e("CardData", "StoageVtigerCustomFields; E: " + e.getMessage());
                }
            }
        }
        catch (JSONException e){
            Log.e("CardData", "StoageCustomFields; E2: "+ e.getMessage());
            }
        return false;
    } // end saveCustomFieldsInfo()

    private boolean sendToVtigerCrm(Context context, String userName, String password, String urlCrm) throws Exception{
        if(bcrFieldsForVtigerCrm.length != crmFieldsForVtigerCrm.length) {
            Log.e("CardData", "sendToVtigerCrm; bcrFieldsForVtigerCrm.length != crmFieldsForVtigerCrm.length");
            return false;
        }
        // login result is "<sessionId> <userId>"
        String url = Crm.vtigerCrmLogin(userName, password, urlCrm, false);
        String sessionId = url.replaceAll("\\s\\S+","");
        String created_user_Id = url.replaceAll("\\S+\\s","");
        Log.d("CardData", String.format("UserId - %s", created_user_Id), 5);
        if(TextUtils.isEmpty(sessionId))
            return false;
        boolean leadNeadSave = Crm.isLeadNeedSave(context);

        String elementType = leadNeadSave ? "Leads" : "Contacts";
        String postElement="";
        JSONObject jObj = new JSONObject();

        // store MiddleName to use it in FirstName field
        String addFieldToFirstName = "";
        for(int i = 0; i < bcrFieldsForVtigerCrm.length; i++){
            Log.d("CardData", String.format("fld %s",bcrFieldsForVtigerCrm[i]), 5);
            String fldValue = getField(bcrFieldsForVtigerCrm[i], 0);
            if(bcrFieldsForVtigerCrm[i].equalsIgnoreCase("MiddleName")) {
                addFieldToFirstName = fldValue;
                continue;
            }
            // Leads skip job position and department, Contacts skip company
            if(leadNeadSave &&
                    ( bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobPosition") ||
                    bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobDepartment") ))
                continue;
            if(!leadNeadSave && bcrFieldsForVtigerCrm[i].equalsIgnoreCase("Company"))
                continue;
            if(bcrFieldsForVtigerCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(addFieldToFirstName) ) {
                fldValue = String.format("%s %s",fldValue, addFieldToFirstName).trim();
            }
            if(!TextUtils.isEmpty(fldValue)) {
                jObj.put(crmFieldsForVtigerCrm[i], fldValue);
            }
        }
        // ________ custom fields ________
        addCustomFieldsToJson(jObj);
        if (TextUtils.isEmpty(getField("LastName", 0))) {
            // add " " in field LastName to free UI
            jObj.put("lastname", " ");
        }
        jObj.put("leadstatus","Attempted to Contact");
        jObj.put("leadsource", "Other");
        jObj.put("assigned_user_id", created_user_Id);
        jObj.put("contacttype", "Lead");
        postElement = jObj.toString();
        url = Crm.getVtigerCrmApiUrl(urlCrm);
        Log.i("CardData", "sendToVtigerCrm; jsonData = "+ postElement,5);
        Log.i("CardData", "sendToVtigerCrm; url = " + url,5);
        RestClient nativeHttpClient = new RestClient(url);
        nativeHttpClient.addHeader("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
        nativeHttpClient.addParam("operation","create");
        nativeHttpClient.addParam("sessionName",sessionId);
        nativeHttpClient.addParam("element",postElement);
        nativeHttpClient.addParam("elementType", elementType);
        // self-hosted https servers may use self-signed certificates
        if(!urlCrm.toLowerCase().contains(".vtiger.com") && urlCrm.toLowerCase().contains("https://")){
            Log.d("CardData", "sendToVtigerCrm; allow SelfSignedCertificat",5);
            nativeHttpClient.setUsedSelfSignedCertificat(true);
        }

        try {
            nativeHttpClient.execute(2);
        }
        catch (Exception e) {
            Log.e("CardData", "sendToVtigerCrm; E: " + e.getMessage() + "; code - " + nativeHttpClient.getResponseCode());
            return false;
        }
        String respCrm = nativeHttpClient.getResponse();
        respCrm = respCrm.replaceFirst("\ufeff","");
        Log.d("CardData", "sendToVtigerCrm; response = " + respCrm, 5);
        if(respCrm==null){
            return false;
        }
        JSONObject result = new JSONObject(respCrm);
        if (result.getBoolean("success"))
            return true;
        JSONObject errObj = result.getJSONObject("error");
        String errMessage = errObj.optString("message");
        String code = errObj.optString("code");
        int httpResCode = nativeHttpClient.getResponseCode();
        ErrorLog.set(httpResCode, code, errMessage, false, ErrorLog.TypeTask.SAVE);
        Log.e("CardData", "sendToVtigerCrm; "+"Error code: " + code + "; message: " + errMessage );
        return false;
    } // end  sendToVtigerCrm()

    private JSONObject getZohoContactJson(Context context){
        // Zoho field names in the order of bcrFieldsForStandartCrm;
        // prefix "a " -> "Mailing_" field, prefix "d " -> appended to Description
        final String[] zohoContactFields = new String[]{
            "MiddleName", // add to field Last_Name
            "First_Name",
            "Last_Name",
            "Phone",
            "Mobile",
            "Fax",
            "Title",
            "Department",
            "d Company",
            "d Web",
            "Email",
            "a Street",
            "a City",
            "a State",
            "a Zip",
            "a Country",
            "Skype_ID",
            "twitter",
            "d fb",
            "d link",
            "Description",
        };
        String strValue = null;
        JSONObject zohoContact = new JSONObject();
        try {
            String addFieldToLastName = "";
            String possibleMoreEmails = "";
            for(int i = 0; i < bcrFieldsForStandartCrm.length; i++){
                strValue = getField(bcrFieldsForStandartCrm[i],0).trim();
                if("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])){
                    strValue = getField("DescrWithoutUrls",0).trim();
                    if (TextUtils.isEmpty(strValue))
                        strValue = "";
                    if (!TextUtils.isEmpty(possibleMoreEmails))
                        strValue = String.format("%s %s", strValue, possibleMoreEmails ).trim();
                }
                if("Last_Name".equalsIgnoreCase(zohoContactFields[i])){
                    // add MiddleName to prefix of LastName
                    if (TextUtils.isEmpty(strValue))
                        strValue = "";
                    if(!TextUtils.isEmpty(addFieldToLastName))
                        strValue = String.format("%s %s", addFieldToLastName, strValue).trim();
                }
                if(!TextUtils.isEmpty(strValue)){
                    if("MiddleName".equalsIgnoreCase(bcrFieldsForStandartCrm[i]))
                        addFieldToLastName = strValue;
                    else {
                        if(zohoContactFields[i].contains(" ")) {
                            String[] vtArr = zohoContactFields[i].split(" ");
                            if(!"a".equals(vtArr[0])) {
                                if (TextUtils.isEmpty(possibleMoreEmails))
                                    possibleMoreEmails = strValue;
                                else
                                    possibleMoreEmails += "; " + strValue;
                                continue;
                            }
                            zohoContactFields[i] = String.format("Mailing_%s", vtArr[1]);
                        }
                        if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email")) {
                            boolean isEmailFind = false;
                            if (!Utils.isEmailValid(strValue)){
                                if(strValue.contains(" ")){
                                    String[] emails = strValue.split(" ");
                                    for(String oneEmail : emails){
                                        if(Utils.isEmailValid(oneEmail)){
                                            strValue = oneEmail;
                                            isEmailFind = true;
                                            break;
                                        }
                                    }
                                }
                                if(!isEmailFind){
                                    NEED_SEND_ERROR = false;
                                    ErrorLog.set(0,context.getString(R.string.invalid_email_address)+" - "+strValue ,"",true, ErrorLog.TypeTask.SAVE);
                                    return null;
                                }
                            }
                        }
                        zohoContact.put(zohoContactFields[i], strValue);
                    }
                }
            }
            //Lead-Status
            zohoContact.put("Lead_Status", "Attempted to Contact");
            if (TextUtils.isEmpty(zohoContact.optString("Last_Name"))) {
                // add " " in field Last_Name to free UI
                zohoContact.put("Last_Name", " ");
            }
            return zohoContact;
        }
        catch(Exception e){
            Log.e("CardData", "getZohoContactJson; E:" + e.getMessage());
            return null;
        }
    }// end getZohoContactJson()
} // end class CardData
