package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {


    /**
     * <p>
     * fields names for create contact in standard crm
     * </p>
     */
    private final static String[] bcrFieldsForStandartCrm = new String[]{
            "MiddleName",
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
            "Description"};
    // set to false when a contact is rejected for an invalid e-mail address
    public static boolean NEED_SEND_ERROR = true;
    private String VoiceNote = "";
    private String ImgNote = "";

    /**
     * send to salesflare.com
     *
     * @param context
     * @return boolean
     * @throws Exception
     */
    private boolean sendToSalesflareCrm(Context context) throws Exception {

        String[] SalesflareContactFields = new String[]{
                "middle",
                "firstname",
                "lastname",
                "phone_number",
                "mobile_phone_number",
                "fax_number",
                "department",
                "p role",
                "p organisation",
                "s Web",
                "email",
                "a street",
                "a city",
                "a state_region",
                "a zip",
                "a country",
                "skype",
                "s twitter",
                "s facebook",
                "s linkedin",
                "suffix"
        };

        boolean addPosition = false;
        boolean addAddress = false;

        try {

            String fieldValue;
            JSONObject json = new JSONObject();
            JSONObject addrJson = new JSONObject();
            JSONArray socialArray = new JSONArray();
            JSONObject positionJson = new JSONObject();

            String departmentName = "";
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {

                fieldValue = getField(bcrFieldsForStandartCrm[i], 0).trim();

                if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                    fieldValue = getField("ExtraName", 0).trim();
                }

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")) {
                    if (!TextUtils.isEmpty(fieldValue)) {
                        departmentName = fieldValue;
                        continue;
                    }
                }
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")) {
                    fieldValue += " " + departmentName;
                    fieldValue = fieldValue.trim();
                    departmentName = "";
                }

                if (!TextUtils.isEmpty(fieldValue)) {

                    if (SalesflareContactFields[i].contains(" ")) {

                        String[] fieldNameArr = SalesflareContactFields[i].split(" ");

                        switch (fieldNameArr[0]) {
                            case "a"://address fields
                                addrJson.put(fieldNameArr[1], fieldValue);
                                addAddress = true;
                                break;
                            case "s"://social profiles
                                JSONObject socialJson = new JSONObject();
                                socialJson.put("type", fieldNameArr[1]);
                                socialJson.put("url", fieldValue);
                                socialArray.put(socialArray.length(), socialJson);
                                break;
                            case "p": {
                                //position fields
                                positionJson.put(fieldNameArr[1], fieldValue);
                                addPosition = true;
                            }
                            break;
                        }

                    } else {

                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email")
                                && !Utils.isEmailValid(fieldValue)) {

                            boolean addEmail = false;

                            if (fieldValue.contains(" ")) {
                                for (String email : fieldValue.split(" ")) {
                                    if (Utils.isEmailValid(email)) {
                                        fieldValue = email;
                                        addEmail = true;
                                        break;
                                    }
                                }
                            }
                            if (!addEmail) {
                                NEED_SEND_ERROR = false;
                                ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + fieldValue, "", true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }

                        }

                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("skype")) {
                            JSONArray skypesArr = new JSONArray();
                            skypesArr.put(fieldValue);
                            json.put("skypes", skypesArr);
                        } else {
                            json.put(SalesflareContactFields[i], fieldValue);
                        }
                    }
                }
            }

            //check empty contact
            String jsonCanEmptyValues = json.optString("email", "") + json.optString("middle", "") +
                    json.optString("suffix", "") + json.optString("firstname", "") + json.optString("lastname", "");

            if (TextUtils.isEmpty(jsonCanEmptyValues)) {
                ErrorLog.set(0, context.getString(R.string.salesflare_missing_mandatory_field_error), "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }

            int httpsStart;

            if (!TextUtils.isEmpty(ImgNote)) {
                httpsStart = ImgNote.indexOf("https:");
                if (httpsStart > -1) {
                    fieldValue = ImgNote.substring(httpsStart).trim();
                    JSONObject imgJson = new JSONObject();
                    imgJson.put("type", "image");
                    imgJson.put("url", fieldValue);
                    socialArray.put(socialArray.length(), imgJson);
                }
            }
            if (!TextUtils.isEmpty(VoiceNote)) {
                httpsStart = VoiceNote.indexOf("https:");
                if (httpsStart > -1) {
                    fieldValue = VoiceNote.substring(httpsStart).trim();
                    JSONObject imgJson = new JSONObject();
                    imgJson.put("type", "voice");
                    imgJson.put("url", fieldValue);
                    socialArray.put(socialArray.length(), imgJson);
                }
            }

            //add address
            if (addAddress) {
                json.put("address", addrJson);
            }
            //add social
            if (socialArray.length() > 0) {
                json.put("social_profiles", socialArray);
            }
            //add position
            if (addPosition) {
                json.put("position", positionJson);
            }

            String OwnerId = Crm.getCrmSecurityKey(context);
            //assign to owner
            if (!TextUtils.isEmpty(OwnerId)) {
                json.put("owner", Long.parseLong(OwnerId));
            }

            JSONArray dataArray = new JSONArray().put(json);

            Log.d("CardData", "sendToSalesflareCrm; send to crm: ", 5);
            String[] response_codes = Crm.requestToSalesflareCrm(context, 3, "contacts", "", dataArray.toString(), true);
            if (response_codes == null) {
                return false;
            }

            if ("200".equalsIgnoreCase(response_codes[0])) {
                Log.d("CardData", "sendToSalesflareCrm; SUCC", 5);
                return true;
            } else {
                try {
                    String errorMessage = new JSONObject(response_codes[1]).optString("message", "");

                    if (!TextUtils.isEmpty(errorMessage)) {
                        ErrorLog.set(Utils.strToInt(response_codes[0], 0), errorMessage, "",
                                false, ErrorLog.TypeTask.SAVE);
                    }

                } catch (Exception ee) {
                    Log.e("CardData", "sendToSalesflareCrm; response E0: " + ee.getMessage());
                }
                return false;
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesflareCrm; response E: " + e.getMessage());
            return false;
        }
    }

    private JSONObject getJsonItemForSalesforceIQCrm(String iValue, String iType) {
        try {
            JSONObject returnJson = new JSONObject().put("value", iValue);
            if (!TextUtils.isEmpty(iType)) {
                returnJson.put("metadata", new JSONObject().put("stype", iType));
            }
            return returnJson;
        } catch (Exception ee) {
            return null;
        }

    }

    /**
     * send to salesforce
     *
     * @param context
     * @return boolean
     * @throws Exception
     */
    private boolean sendToSalesforceIQCrm(Context context, String authorizationCode, String instanceUrl) throws Exception {

        String[] SalesforceIqField = new String[]{
                "FirstName",
                "MiddleName",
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
                "Description",
        };


        String[] SalesForceIqContactFields = new String[]{
                "name",
                "name",
                "name",
                "ph work",
                "ph mobile",
                "ph fax",
                "department",
                "title",
                "company",
                "ign web",
                "email",
                "adr",
                "adr",
                "adr",
                "adr",
                "adr",
                "ign skype",
                "twhan",
                "ign facebook",
                "liurl",
                "ign descr"
        };

        String fieldValue = "";
        JSONObject properties = new JSONObject();

        JSONObject json = new JSONObject();

        JSONArray phones = new JSONArray();
        JSONArray emailsArray = new JSONArray();

        String departmentName = "", company = "", jobPosition = "";
        String name = "", address = "";
        boolean needExperience = false, haveEmail = false, havePhones = false;
        for (int i = 0; i < SalesforceIqField.length; i++) {
            String oldValue = fieldValue;
            fieldValue = getField(SalesforceIqField[i], 0).trim();

            if (SalesForceIqContactFields[i].equalsIgnoreCase("name") && !TextUtils.isEmpty(fieldValue)) {
                name = name + fieldValue + " ";
                fieldValue = oldValue;
                continue;
            }

            if (SalesForceIqContactFields[i].equalsIgnoreCase("adr") && !TextUtils.isEmpty(fieldValue)) {
                address = address + (TextUtils.isEmpty(address) ? "" : ", ") + fieldValue;
                fieldValue = oldValue;
                continue;
            }

            if (SalesForceIqContactFields[i].contains("ph ") && !TextUtils.isEmpty(fieldValue)) {
                //add to phones array
                phones.put(getJsonItemForSalesforceIQCrm(fieldValue, SalesForceIqContactFields[i].split(" ")[1]));
                fieldValue = oldValue;
                havePhones = true;
                continue;
            }

            if (SalesForceIqContactFields[i].contains("ign ") && !TextUtils.isEmpty(fieldValue)) {
                fieldValue = oldValue;
                continue;
            }

            if (SalesforceIqField[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(fieldValue)) {
                departmentName = fieldValue;
                continue;
            } else if (SalesforceIqField[i].equalsIgnoreCase("JobPosition")) {
                jobPosition = String.format("%s %s", fieldValue, departmentName).trim();
                if (!TextUtils.isEmpty(jobPosition.trim())) {
                    needExperience = true;
                } else {
                    fieldValue = oldValue;
                    continue;
                }
            } else if (SalesforceIqField[i].equalsIgnoreCase("Company") && !TextUtils.isEmpty(fieldValue)) {
                needExperience = true;
                company = fieldValue;
            } else if (SalesforceIqField[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(fieldValue)) {
                //add array
                if (!Utils.isEmailValid(fieldValue)) {
                    if (fieldValue.contains(" ")) {
                        for (String email1 : fieldValue.split(" ")) {
                            if (Utils.isEmailValid(email1)) {
                                emailsArray.put(getJsonItemForSalesforceIQCrm(email1, haveEmail ? "" : "work"));
                                haveEmail = true;
                            }
                        }
                    }
                    if (!haveEmail) {
                        emailsArray.put(getJsonItemForSalesforceIQCrm(fieldValue.replace(" ", ""), ""));
                        haveEmail = true;
                    }

                } else {
                    emailsArray.put(getJsonItemForSalesforceIQCrm(fieldValue, "work"));
                }

                fieldValue = oldValue;

                properties.put(SalesForceIqContactFields[i], emailsArray);
                continue;
            } else if (!TextUtils.isEmpty(fieldValue)) {
                JSONArray itemArrayiqCrm = new JSONArray();
                itemArrayiqCrm.put(getJsonItemForSalesforceIQCrm(fieldValue, ""));
                properties.put(SalesForceIqContactFields[i], itemArrayiqCrm);
            }
            fieldValue = oldValue;

        }

        if (!TextUtils.isEmpty(address)) {
            JSONArray addressArray = new JSONArray();
            addressArray.put(getJsonItemForSalesforceIQCrm(address.trim(), ""));
            properties.put("address", addressArray);
        }
        if (!TextUtils.isEmpty(name)) {
            JSONArray nameArray = new JSONArray();
            nameArray.put(getJsonItemForSalesforceIQCrm(name.trim(), ""));
            properties.put("name", nameArray);
        }

        if (needExperience) {
            JSONObject experienceJsonObject = new JSONObject();
            if (!TextUtils.isEmpty(jobPosition)) {
                experienceJsonObject.put("job_title", jobPosition);
            }
            if (!TextUtils.isEmpty(company)) {
                experienceJsonObject.put("company_name", company);
            }
            JSONObject mainJsonObject = new JSONObject();
            mainJsonObject.put("metadata", experienceJsonObject);
            JSONArray experienceArray = new JSONArray();
            experienceArray.put(mainJsonObject);

            properties.put("experience", experienceArray);
        }
        if (havePhones) {
            properties.put("phone", phones);
        }

        json.put("properties", properties);

        Log.d("CardData", "sendToSalesforceIQCrm; send to crm: " + json.toString(), 1);
        try {
            String[] response_codes = Crm.requestToSalesforceIQCrm(context, authorizationCode, instanceUrl,
                    3, "contacts", "", json);
            if (response_codes == null) {
                return false;
            }

            if ("200".equalsIgnoreCase(response_codes[0])) {
                Log.d("CardData", "sendToSalesforceIQCrm; SUCC", 1);
                return true;
            } else {
                String errorMessage = "";
                String errorCode = "";
                try {
                    JSONObject errorJson = new JSONObject(response_codes[1]);
                    errorMessage = errorJson.optString("errorMessage");
                    errorCode = errorJson.optString("userMessage");
                } catch (Exception e) {
                }

                String desc[] = Utils.getSmartDescriptionError(context, "salesforceiqcrm", Integer.parseInt(response_codes[0]), errorMessage, errorCode);
                ErrorLog.set(Integer.parseInt(response_codes[0]), desc[0], desc[1], desc[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                return false;
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesforceIQCrm; response E: " + e.getMessage());
            return false;
        }
    }

    /**
     * send to apptivo
     *
     * @param context
     * @return boolean
     * @throws Exception
     */
    private boolean sendToApptivoCrm(Context context, String accesskey, String appId) throws Exception {
        String[] bcrFields = new String[]{
                "MiddleName",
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
                "DescrWithoutUrls"};

        String[] ApptivoContactFields = new String[]{
                "MiddleName",
                "firstName",
                "lastName",
                "ph PHONE_BUSINESS>Business",
                "ph PHONE_MOBILE>Mobile",
                "ph FAX>Fax",
                "JobDepartment",
                "jobTitle",
                "companyName",
                "website",
                "email",
                "adr addressLine1",
                "adr city",
                "adr state",
                "adr zipCode",
                "adr countryName",
                "skypeName",
                "twitterURL",
                "faceBookURL",
                "linkedInURL",
                "description",};


        String fieldValue;

        boolean needLead = Crm.isLeadNeedSave(context);

        String middleName = "";
        String department = "";
        JSONObject jsonAddress = new JSONObject();

        JSONObject json = new JSONObject();

        JSONArray phones = new JSONArray();
        JSONArray emailsArray = new JSONArray();

        boolean haveAddress = false, havePhones = false, haveEmails = false;
        for (int i = 0; i < bcrFields.length; i++) {
            fieldValue = getField(bcrFields[i], 0).trim();

            if (bcrFields[i].equalsIgnoreCase("MiddleName")) {
                middleName = fieldValue.trim();
                continue;
            }

            if (bcrFields[i].equalsIgnoreCase("JobDepartment")) {
                department = fieldValue;
                continue;
            }

            if (bcrFields[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                fieldValue = String.format("%s %s", fieldValue, middleName).trim();
            }

            if (bcrFields[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department)) {
                fieldValue = String.format("%s %s", fieldValue, department).trim();
            }

            //add array
            if (bcrFields[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(fieldValue)) {
                if (!Utils.isEmailValid(fieldValue)) {
                    if (fieldValue.contains(" ")) {
                        for (String email1 : fieldValue.split(" ")) {
                            if (Utils.isEmailValid(email1)) {

                                String emailTypeTitle;
                                String emailTypeCode;
                                if (!haveEmails) {
                                    emailTypeTitle = "Business";
                                    emailTypeCode = "BUSINESS";
                                    haveEmails = true;
                                } else {
                                    emailTypeTitle = "Home";
                                    emailTypeCode = "OTHER";
                                }

                                JSONObject emailJson = new JSONObject();
                                emailJson.put("emailAddress", email1);
                                emailJson.put("emailTypeCode", emailTypeCode);
                                emailJson.put("emailType", emailTypeTitle);
                                emailJson.put("id", "cont_email_input");

                                emailsArray.put(emailJson);
                            }
                        }
                        if (!haveEmails) {
                            fieldValue = fieldValue.replace(" ", "");
                        }
                    }
                }

                if (!haveEmails) {
                    JSONObject emailJson = new JSONObject();
                    emailJson.put("emailAddress", fieldValue);
                    emailJson.put("emailTypeCode", "BUSINESS");
                    emailJson.put("emailType", "Business");
                    emailJson.put("id", "cont_email_input");
                    emailsArray.put(emailJson);
                    haveEmails = true;
                }
                continue;
            } else if (ApptivoContactFields[i].contains("adr ") && !TextUtils.isEmpty(fieldValue)) {
                if (!haveAddress) {
                    haveAddress = true;
                }
                jsonAddress.put(ApptivoContactFields[i].split(" ")[1], fieldValue);
                continue;
            } else if (ApptivoContactFields[i].contains("ph ") && !TextUtils.isEmpty(fieldValue)) {
                //add to phones array
                if (!havePhones) {
                    havePhones = true;
                }

                String phoneTypeCode = ApptivoContactFields[i].split(" ")[1].split(">")[0];
                String phoneTypeTitle = ApptivoContactFields[i].split(" ")[1].split(">")[1];

                JSONObject phoneJson = new JSONObject();
                phoneJson.put("phoneTypeCode", phoneTypeCode);
                phoneJson.put("phoneType", phoneTypeTitle);
                phoneJson.put("phoneNumber", fieldValue);
                phoneJson.put("id", (needLead ? "lead" : "contact") + "_phone_input");
                phones.put(phoneJson);
                continue;
            } else {
                if (!TextUtils.isEmpty(fieldValue)) {
                    json.put(ApptivoContactFields[i], fieldValue);
                }
            }
        }

        if (haveAddress) {
            jsonAddress.put("addressAttributeId", "address_section_attr_id");
            JSONArray addressArray = new JSONArray();
            addressArray.put(jsonAddress);

            json.put("addresses", addressArray);
        }

        if (havePhones) {
            json.put("phoneNumbers", phones);
        }

        if (haveEmails) {
            json.put("emailAddresses", emailsArray);
        }

        String urlPart;
        String dataKey;
        if (needLead) {
            urlPart = "leads";
            dataKey = "leadData";
        } else {
            urlPart = "contacts";
            dataKey = "contactData";
        }

        Log.d("CardData", "sendToApptivoCrm; send to crm: " + json.toString(), 1);
        try {
            String[] response_codes = Crm.requestToApptivoCrm(context, accesskey, appId,
                    1, urlPart, "a:save", dataKey, json);
            if (response_codes == null) {
                return false;
            }
            if (!"200".equalsIgnoreCase(response_codes[0])) {
                return false;
            }

            if (TextUtils.isEmpty(response_codes[1])) {
                Log.d("CardData", "sendToApptivoCrm; FAIL", 5);
                return false;
            } else {
                Log.d("CardData", "sendToApptivoCrm; SUCC", 5);
            }

            String attachFile = getField("Attach", 0);
            if (TextUtils.isEmpty(attachFile)) {
                return true;
            } else {
                try {
                    String newId;
                    JSONObject responseJson = new JSONObject(response_codes[1]);
                    if (needLead) {
                        newId = responseJson.getJSONObject("lead").getString("id");
                    } else {
                        newId = responseJson.getJSONObject("contact").getInt("contactId") + "";
                    }
                    JSONArray jsonArray = new JSONArray(attachFile);

                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject attachObj = jsonArray.getJSONObject(i);

                            if (attachObj == null) {
                                Log.e("CardData", "sendToApptivoCrm; attach file null json: item " + i);
                                continue;
                            }

                            String filePath = attachObj.optString("filePath");
                            boolean isImgFile = attachObj.optBoolean("isImgFile", true);


                            String fileShortName = isImgFile ? "bcr_img" : "bcr_voice_note";
                            fileShortName = String.format("%s_%d.", fileShortName, i);
                            if (!apptivoAttachFile(context, accesskey, appId, filePath, fileShortName, newId, needLead)) {
                                showToastAttachError(context);
                            }
                        }
                    }
                    return true;
                } catch (Exception e) {
                    Log.e("CardData", "sendToApptivoCrm; attach file E: " + e.getMessage());
                    showToastAttachError(context);
                }
                return true;
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToApptivoCrm; E: " + e.getMessage());
            return false;
        }

    }

    private boolean apptivoAttachFile(final Context context, String accesskey, String appId,
                                      String filePath, String fileShortName,
                                      String newId, boolean needLead) {
        boolean uploadSucc = false;

        if (TextUtils.isEmpty(filePath)) {
            return uploadSucc;
        }

        try {
            int objectId;

            File file = new File(filePath);
            long fileSize = file.length();
            if (0 == fileSize) {
                return uploadSucc;
            }

            String encodedFile = Utils.fileToBase64(filePath);
            if (TextUtils.isEmpty(encodedFile)) {
                return uploadSucc;
            }

            //2 - contact, 4 - lead
            if (needLead) {
                objectId = 4;
            } else {
                objectId = 2;
            }

            String url = "https://api.apptivo.com/app/dao/document";
            Log.d("CardData", "apptivoAttachFile; url: " + url, 5);

            RestClient client = new RestClient(url);
            client.addHeader("Content-Type", "application/x-www-form-urlencoded");

            client.addParam("docName", fileShortName + Utils.getFileExt(filePath));
            client.addParam("docTitle", "doc title");
            client.addParam("docType", Utils.getFileExt(filePath));
            client.addParam("docSize", fileSize + "");

            client.addParam("a", "uploadDoc");
            client.addParam("objectId", "" + objectId);//'2' for Contacts Module and 4 for Lead.
            client.addParam("objectRefId", newId);
            client.addParam("apiKey", appId);
            client.addParam("accessKey", accesskey);
            client.addParam("encodedDocStr", encodedFile);

            try {
                client.execute(2);
                String response = client.getResponse();
                int respCode = client.getResponseCode();
                Log.d("CardData", String.format("apptivoAttachFile; send file;  code - %d   response - %s ",
                        respCode, response), 5);

                if (respCode == 200 && response != null) {
                    uploadSucc = true;
                }

            } catch (Exception e) {
                Log.e("CardData", String.format("apptivoAttachFile; E23 %s", e.getMessage()));
            }
        } catch (Exception e) {
            Log.e("CardData", "apptivoAttachFile; E: " + e.getMessage());
        }

        return uploadSucc;
    }
}
