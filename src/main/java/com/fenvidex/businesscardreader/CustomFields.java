package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, and the static lookup arrays below are read but never written, so no
 * call order between the methods is required.
 */
public class CustomFields {
    private static final String TAG = "CustomFields";

    /**
     * Type strings compared case-insensitively with CRM type values and written as the generic
     * type ("string" or "enumeration") or fieldType ("text", "textarea") of a mapped entry.
     */
    static final String PHONE = "phone";
    static final String ENUM = "enum";
    static final String ENUMERATION = "enumeration"; //multi-select
    static final String STRING = "string";
    static final String TEXTAREA = "textarea";
    static final String TEXT = "text";
    static final String VARCHAR = "varchar";
    /**
     * CAMPAIGN is both the OCR and the CRM label of the appended campaign entries; CAMPAIGN_TYPE
     * is their crm_type, and in the salesforceGetDefaultModule entry also their crm_field.
     */
    static final String CAMPAIGN = "Campaign";
    public static final String CAMPAIGN_TYPE = "tp_campaign";

    /**
     * Dynamics attribute names used when the default contact mapping sends Company to an account
     * lookup and when the default lead mapping appends its campaign entry.
     */
    static final String DYNAMICS_ACCOUNT_ID_FIELD = "ParentCustomerId";
    static final String DYNAMICS_CAMPAIGN_ID_FIELD = "CampaignId";

    /**
     * OCR field identifiers stored under PR_FIELD; as compile-time constants they also serve as
     * case labels in the switch statements over fieldsCRM[i].
     */
    public static final String OCR_FIRST_NAME = "FirstName";
    public static final String OCR_MIDDLE_NAME = "MiddleName";
    public static final String OCR_LAST_NAME = "LastName";
    public static final String OCR_WORK = "Work";
    public static final String OCR_MOBILE = "Mobile";
    public static final String OCR_FAX = "Fax";
    public static final String OCR_DEPARTMENT = "JobDepartment";
    public static final String OCR_TITLE = "JobPosition";
    public static final String OCR_COMPANY = "Company";
    public static final String OCR_WEB = "Web";
    public static final String OCR_EMAIL = "Email";
    public static final String OCR_STREET = "StreetAddress";
    public static final String OCR_CITY = "City";
    public static final String OCR_REGION = "Region";
    public static final String OCR_ZIP = "ZipCode";
    public static final String OCR_COUNTRY = "Country";
    public static final String OCR_SKYPE = "skype";
    public static final String OCR_TWITTER = "Twitter";
    public static final String OCR_FB = "Facebook";
    public static final String OCR_LINKEDIN = "Linkedin";
    public static final String OCR_NOTE = "Description";

    /**
     * Keys of one mapping entry: the OCR side (field, ocrLabel, localize*, fixed, ignore, visible,
     * enable) and the CRM side (crm_field, crm_type, crm_label, type, fieldType, options,
     * field_ext_set, mandatory).
     */
    public static final String PR_FIELD = "field";
    /**
     * Module flag: 0 marks a lead field and 1 a contact field. The filters read it with
     * optInt(key, module_flag), so an entry without the key matches whichever module is asked for.
     */
    public static final String PR_FIELD_SPECYFIC_FOR_JSON = "only_arrs_item";
    public static final String PR_FIELD_TYPE = "fieldType";
    public static final String PR_IGNORE = "ignore";
    public static final String PR_FIX = "fixed";
    public static final String PR_TYPE = "type";
    public static final String PR_OCR_LABEL = "ocrLabel";
    public static final String PR_MANDATORY = "mandatory";
    public static final String PR_FIELD_OPTIONS = "options"; //JSONArray -> JSONObject -> String name, String value
    public static final String PR_FIELD_ADDITION_PROP = "field_ext_set"; //field extended set properties
    public static final String PR_CRM_FIELD = "crm_field";
    public static final String PR_CRM_TYPE = "crm_type";
    public static final String PR_CRM_LABEL = "crm_label";
    public static final String PR_LOCALIZE_RES_NAME = "localizeResName";
    public static final String PR_LOCALIZE_LABEL = "localizeLabel"; //boolean
    public static final String PR_ENABLE = "enable";
    public static final String PR_VISIBLE = "visible";

    /**
     * Master order of the 21 OCR fields. createDefaultJSONConfig emits entries in this order, and
     * localizeResource, fieldToGroup and every per-CRM names, fixes, types and labels array are
     * indexed by the same position, so adding or moving an entry means updating all of them
     * together.
     */
    private static String[] fieldsCRM = {OCR_FIRST_NAME, OCR_MIDDLE_NAME, OCR_LAST_NAME, OCR_WORK, OCR_MOBILE, OCR_FAX,
            OCR_DEPARTMENT, OCR_TITLE, OCR_COMPANY, OCR_WEB, OCR_EMAIL, OCR_STREET, OCR_CITY,
            OCR_REGION, OCR_ZIP, OCR_COUNTRY, OCR_SKYPE, OCR_TWITTER, OCR_FB, OCR_LINKEDIN, OCR_NOTE};

    /**
     * String resource names for each fieldsCRM label. Where a name differs under case-sensitive
     * comparison, e.g. "street" for StreetAddress, "skype" against "Skype", or "Note" for
     * Description, createDefaultJSONConfig records it as localizeResName.
     */
    private static String[] localizeResource = {"FirstName", "MiddleName", "LastName", "Work", "Mobile", "Fax",
            "JobDepartment", "JobPosition", "Company", "Web", "Email", "street",
            "City", "state", "ZipCode", "Country", "Skype", "Twitter", "Facebook", "Linkedin", "Note"};

    /**
     * Group keys in display order; the index becomes the group's "order" value, and the key itself
     * is used as the map key whenever the matching localizeGroupResource string is missing.
     */
    private static String[] groups = {"name", "phones", "company", "email", "address", "web...", "other"};
    private static String[] localizeGroupResource = {"nameGr", "phoneGr", "companyGr", "emailGr",
            "addressGr", "webGr", "otherGr"};

    //group index for each entry of fieldsCRM
    private static int[] fieldToGroup = {0, 0, 0, 1, 1, 1, 2, 2, 2, 5, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 6};

    /**
     * Routes the default-mapping build by CRM key, with the three Suite-family keys sharing one
     * builder. dataArray is the list from the matching getFields* call, or null to build from the
     * built-in names and types. An unknown key or any exception gives null.
     */
    public static JSONObject getDefaultCRMJsonConfig(Context context, String crm, JSONArray dataArray) {
        try {
            switch (crm) {
                case "sugarcrm":
                case "suitecrm":
                case "fibrecrm":
                    return getDefaultSuite(context, dataArray);

                case "pipedrivecrm":
                    return getDefaultPipedrive(context, dataArray);

                case "salesforcecrm":
                    return getDefaultSalesforce(context, dataArray);

                case "msdynamicscrm":
                    return getDefaultDynamics(context, dataArray);

                case "hubspotcrm":
                    return getDefaultHubspot(context, dataArray);

                default:
                    break;
            }

            Log.e(TAG, "getDefaultCRMJsonConfig UNKN CRM TYPE " + crm);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getDefaultCRMJsonConfig E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns CRM fields not yet referenced by any crm_field in used_config. caseModuleItem (0
     * lead, 1 contact) narrows the result only in the Suite, Salesforce and Dynamics branches, the
     * other two having no module split.
     */
    public static JSONArray getListAccessFields(String crm, JSONObject used_config, JSONArray all_fields, int caseModuleItem) {
        try {
            switch (crm) {
                case "sugarcrm":
                case "suitecrm":
                case "fibrecrm":
                    return getListAccessFieldsSuite(used_config, all_fields, caseModuleItem);

                case "pipedrivecrm":
                    return getListAccessFieldsPipedrive(used_config, all_fields);

                case "salesforcecrm":
                    return getListAccessFieldsSalesforce(used_config, all_fields, caseModuleItem);

                case "msdynamicscrm":
                    return getListAccessFieldsDynamics(used_config, all_fields, caseModuleItem);

                case "hubspotcrm":
                    return getListAccessFieldsHubspot(used_config, all_fields);

                default:
                    break;
            }
            Log.e(TAG, "getListAccessFields UNKN CRM TYPE " + crm);
            return null;

        } catch (Exception e) {
            Log.e(TAG, "getListAccessFields E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns CRM fields one OCR field may be mapped to, judged mainly by crm_type. crmFieldType
     * is the type being matched, and caseModuleSet selects lead or contact where the CRM has both.
     */
    public static JSONArray getListAccessFieldsForOcr(String crm, String ocrField, String crmFieldType, JSONArray customFieldsArray, int caseModuleSet) {
        try {
            switch (crm) {
                case "sugarcrm":
                case "suitecrm":
                case "fibrecrm":
                    return getListAccessFieldsForOcrSuite(ocrField, crmFieldType, customFieldsArray, caseModuleSet);

                case "pipedrivecrm":
                    return getListAccessFieldsForOcrPipedrive(ocrField, crmFieldType, customFieldsArray);

                case "salesforcecrm":
                    return getListAccessFieldsForOcrSalesforce(ocrField, crmFieldType, customFieldsArray, caseModuleSet);

                case "msdynamicscrm":
                    return getListAccessFieldsForOcrDynamics(ocrField, crmFieldType, customFieldsArray, caseModuleSet);

                case "hubspotcrm":
                    return getListAccessFieldsForOcrHubspot(ocrField, crmFieldType, customFieldsArray);

                default:
                    break;
            }
            Log.e(TAG, "getListAccessFieldsForOcr UNKN CRM TYPE " + crm);
            return null;

        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcr E: " + e.getMessage());
            return null;
        }
    }


    /**
     * Builds the 21 OCR-side entries with localized labels, each marked fixed, not ignored and
     * visible; the per-CRM builders then add crm_* data and clear "fixed" wherever their fixes
     * array holds false.
     */
    public static JSONArray createDefaultJSONConfig(Context context) {
        try {
            JSONArray fields = new JSONArray();
            Resources resources = context.getResources();

            for (int i = 0; i < fieldsCRM.length; i++) {
                JSONObject field = new JSONObject();
                field.put(PR_FIELD, fieldsCRM[i]);
                field.put(PR_LOCALIZE_LABEL, true);
                if (!localizeResource[i].contentEquals(fieldsCRM[i])) {
                    field.put(PR_LOCALIZE_RES_NAME, localizeResource[i]);
                }
                // getIdentifier returns 0 when no string resource of that name exists;
                // getString(0) then throws, so a single missing label makes the whole method
                // return null.
                int label = resources.getIdentifier(localizeResource[i], STRING, context.getPackageName());
                field.put(PR_OCR_LABEL, resources.getString(label));
                field.put(PR_FIX, true);
                field.put(PR_IGNORE, false);
                field.put(PR_VISIBLE, true);
                fields.put(fields.length(), field);
            }
            return fields;
        } catch (Exception e) {
            Log.e(TAG, "createDefaultJSONConfig E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Wraps a list of grouped mapping sets as {"default": index, "data": array}, where defItem
     * names the set chosen first. A null array becomes empty and an index past the end is reset to
     * 0, so an empty array still yields default 0 (after an error log).
     */
    private static JSONObject getDefaultResulJsonFromDefArrays(JSONArray dataArray, int defItem) {
        try {
            JSONObject result = new JSONObject();
            if (dataArray == null) dataArray = new JSONArray();
            if (defItem >= dataArray.length()) {
                Log.e(TAG, "getDefaultResulJsonFromDefArrays invalid defItem " + defItem);
                defItem = 0;
            }
            result.put("default", defItem);
            result.put("data", dataArray);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getDefaultResulJsonFromDefArrays E: " + e.getMessage());
        }
        return null;
    }


    /**
     * Splits a flat mapping list into display groups keyed by localized group name, each
     * {group_name, data, order}. It needs at least as many entries as there are groups (7), else
     * returns null. Positions 0-20 go to groups by fieldToGroup, and any later entries, such as
     * appended owner, assigned-user or campaign entries, join the last group.
     */
    private static JSONObject defaultArrayToResultJson(Context context, JSONArray fieldsArray) {
        if (fieldsArray == null || groups.length > fieldsArray.length()) {
            Log.e(TAG, "defaultArraysToResultJson start error " + fieldsArray);
            return null;
        }
        try {
            Resources resources = context.getResources();
            JSONObject dataArray = new JSONObject();

            for (int i = 0; i < groups.length; i++) {
                JSONObject group = new JSONObject();
                String groupName = groups[i];
                // A missing group resource (identifier 0) keeps the raw group key as the map key,
                // while group_name stores the raw key in every case.
                int resIdent = resources.getIdentifier(localizeGroupResource[i], STRING, context.getPackageName());
                groupName = resIdent == 0 ? groups[i] : resources.getString(resIdent);
                group.put("group_name", groups[i]);
                JSONArray groupArr = new JSONArray();
                // Worked mapping: positions 0-2 land in "name", 3-5 in "phones", 6-8 in "company",
                // 10 in "email", 11-15 in "address", 9 and 16-19 in "web..." and 20 in "other".
                for (int field = 0; field < fieldToGroup.length; field++) {
                    if (i == fieldToGroup[field]) groupArr.put(groupArr.length(), fieldsArray.getJSONObject(field));
                }
                //extra fields go to the last group
                if (fieldsArray.length() > fieldToGroup.length && i == groups.length - 1) {
                    for (int field = fieldToGroup.length; field < fieldsArray.length(); field++)
                        groupArr.put(groupArr.length(), fieldsArray.getJSONObject(field));
                }
                // Groups that end up with no fields are left out, so the map can have fewer than
                // seven keys; a non-object entry makes getJSONObject throw and the method return
                // null.
                if (groupArr.length() == 0) continue;
                group.put("data", groupArr);
                group.put("order", i);
                dataArray.put(groupName, group);
            }
            return dataArray;
        } catch (Exception e) {
            Log.e(TAG, "defaultArraysToResultJson E: " + e.getMessage());
        }
        return null;
    }

    //returns used crm field names as "*name1*name2*"
    private static String getUsedCrmFieldToStr(JSONObject json_array) {
        // Collects the crm_field of every entry of every group into one '*'-delimited string, so
        // callers test membership with contains("*" + name + "*"); the surrounding stars keep
        // "name" from matching inside "first_name". Non-object groups or entries and empty names
        // are skipped and repeats are added once, e.g. groups using email, name, email give
        // "*email*name*". With no fields the result is "*"; it is null only after an exception.
        String result = "*";
        try {
            for (int g = 0; g < json_array.length(); g++) {
                // names() is read by position on each pass; its order is whatever JSONObject
                // reports, which does not matter for a membership string.
                JSONObject gr = json_array.optJSONObject(json_array.names().getString(g));
                if (gr == null) continue;
                JSONArray arr = gr.optJSONArray("data");
                if (arr == null || arr.length() == 0) continue;

                for (int j = 0; j < arr.length(); j++) {
                    JSONObject field = arr.optJSONObject(j);
                    if (field == null) continue;
                    String item = field.optString(PR_CRM_FIELD);
                    if (TextUtils.isEmpty(item)) continue;
                    String search = "*" + item + "*";
                    if (result.contains(search)) continue;
                    result += item + "*";
                }
            }
        } catch (Exception e) {
            result = null;
            Log.e(TAG, "getUsedFieldToStr E: " + e.getMessage());
        }
        return result;
    }

    /**
     * Fills crm_label, type and fieldType (plus crm_type and options when taken from the list)
     * into dst_field in place and returns it. With all_fields null the values come from the name
     * alone: a "string" of fieldType "text", "message" as "textarea", and hubspot_owner_id with a
     * readable label. Otherwise the first case-insensitive crm_field match supplies them; no
     * match, or a match lacking one of the four keys read with getString, gives null, though keys
     * already written stay on dst_field.
     */
    private static JSONObject hubspotSetField(JSONObject dst_field, JSONArray all_fields) {
        try {
            String crm_field = dst_field.getString(PR_CRM_FIELD);
            if (all_fields == null) {
                String crm_label = crm_field;
                String crm_type = STRING;
                String type = TEXT;

                if ("message".equalsIgnoreCase(crm_field)) {
                    crm_label = crm_field;
                    type = TEXTAREA;
                }

                if ("hubspot_owner_id".equalsIgnoreCase(crm_field)) {
                    crm_label = "HubSpot Owner";
                }

                dst_field.put(PR_CRM_LABEL, crm_label);
                dst_field.put(PR_TYPE, crm_type);
                dst_field.put(PR_FIELD_TYPE, type);
                return dst_field;
            }

            for (int i = 0; i < all_fields.length(); i++) {
                JSONObject field = all_fields.getJSONObject(i);
                String crm_src_field = field.getString(PR_CRM_FIELD);
                if (crm_field.equalsIgnoreCase(crm_src_field)) {
                    dst_field.put(PR_CRM_LABEL, field.getString(PR_CRM_LABEL));
                    dst_field.put(PR_TYPE, field.getString(PR_TYPE));
                    dst_field.put(PR_CRM_TYPE, field.getString(PR_CRM_TYPE));
                    dst_field.put(PR_FIELD_TYPE, field.getString(PR_FIELD_TYPE));
                    // Options are copied only when the list has at least one item, so an empty
                    // array leaves dst_field without options.
                    JSONArray options = field.optJSONArray(PR_FIELD_OPTIONS);
                    if (options != null && options.length() > 0) {
                        dst_field.put(PR_FIELD_OPTIONS, options);
                    }
                    return dst_field;
                }
            } //for
            Log.e(TAG, "hubspotSetField dont seek field " + crm_field);

        } catch (Exception e) {
            Log.e(TAG, "hubspotSetField E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Builds the single Hubspot mapping set: the default OCR entries mapped to contact property
     * names, then a hidden owner entry, all grouped and wrapped with default 0.
     */
    public static JSONObject getDefaultHubspot(Context context, JSONArray all_fields) {
        // Parallel to fieldsCRM: MiddleName reuses "firstname", Department, Skype, Facebook,
        // LinkedIn and the note all write to "message", and Twitter goes to "twitterhandle".
        String[] names = {"firstname", "firstname", "lastname", "phone", "mobilephone", "fax", "message",
                "jobtitle",   "company", "website", "email", "address", "city", "state", "zip", "country",
                "message", "twitterhandle","message","message","message"
        };
        // A false entry clears the "fixed" flag of that OCR entry; here that is MiddleName,
        // Department, Skype, Facebook and LinkedIn.
        boolean[] fixes = {true, false, true, true, true, true, false, true, true, true,
                true, true, true, true, true, true, false, true, false, false, true};
        JSONArray fields = createDefaultJSONConfig(context);
        try {
            context.getResources();
            for (int i = 0; i < fieldsCRM.length; i++) {
                JSONObject field = fields.getJSONObject(i);

                if (!fixes[i]) field.put(PR_FIX, false);

                field.put(PR_CRM_FIELD, names[i]);
                // The return value is not kept because hubspotSetField edits the entry in place;
                // when all_fields lacks the property, the entry keeps only its crm_field, without
                // label or types.
                hubspotSetField(field, all_fields);
            }

            // The owner entry is hidden and disabled, with crm_type "owner" and a one-space
            // defaultValue. Built with all_fields null, it receives the fixed "HubSpot Owner"
            // label and string/text types, and as position 21 it lands in the "other" group.
            JSONObject field = new JSONObject();
            field.put(PR_CRM_FIELD, "hubspot_owner_id");
            field.put(PR_FIX, true);
            field.put(PR_IGNORE, false);
            field.put(PR_VISIBLE, false);
            field.put(PR_CRM_TYPE, "owner");
            field.put("defaultValue", " ");
            field.put(PR_OCR_LABEL, "Owner");
            field.put(PR_ENABLE, false);

            field = hubspotSetField(field, null);
            fields.put(fields.length(), field);

            // If grouping fails, result is null and the toString call in the log throws, which the
            // catch turns into a null return.
            JSONObject result = defaultArrayToResultJson(context, fields);
            Log.d(TAG, "getDefaultHubspot res " + result.toString());
            JSONArray resArr = new JSONArray();
            resArr.put( result );
            return getDefaultResulJsonFromDefArrays(resArr, 0);

        } catch (Exception e) {
            Log.e(TAG, "getDefaultHubspot E: " + e.getMessage());
        }

        return null;
    }

    /**
     * Downloads the contact property list and turns each writable, non-date property into a
     * mapping candidate; a non-200 reply or an unparsable body gives null.
     */
    public static JSONArray getFieldsHubspot(Context context) {
        String accessToken = Crm.getCrmPassword(context);
        String refreshToken = Crm.getCrmSecurityKey(context);
        try {
            //check token
            if(!TextUtils.isEmpty(refreshToken)) {
                // When the security-key setting is non-empty it becomes the bearer token: if
                // Crm.isHubspotTokenValid reports false, Crm.refreshHubspotToken runs first and
                // the key is read again so the refreshed value is sent. With an empty security key
                // the password setting read above is sent as is.
                if(!Crm.isHubspotTokenValid(context)) {
                    Crm.refreshHubspotToken(context);
                    accessToken = Crm.getCrmSecurityKey(context);
                } else {
                    accessToken = refreshToken;
                }
            }

            String url_auth_contact = "https://api.hubapi.com/properties/v1/contacts/properties";
            RestClient rc = new RestClient(url_auth_contact);
            int method = 1;
            rc.addHeader("Content-Type", "application/json");
            rc.addHeader("Authorization", "Bearer " + accessToken);

            JSONArray result = new JSONArray();
            rc.execute(method);
            String rc_res = rc.getResponse();
            int response_code = rc.getResponseCode();
            Log.d(TAG, String.format("getFieldsHubspot code: %d  resp: %s ", response_code, rc_res));
            if (response_code != HttpURLConnection.HTTP_OK) return null;
            Log.d(TAG, "getFieldsHubspot SUCC");
            // The two arrays are parallel: the property's name, label, type (twice) and fieldType
            // become crm_field, crm_label, crm_type, type and fieldType, so type and crm_type hold
            // the same string.
            String[] contact_keys = {"name", "label", "type", "type", "fieldType"};
            String[] hub_field_keys = {PR_CRM_FIELD, PR_CRM_LABEL, PR_CRM_TYPE, PR_TYPE, PR_FIELD_TYPE};

            try {
                JSONArray resp = new JSONArray(rc_res);
                for (int i = 0; i < resp.length(); i++) {
                    JSONObject contact_fields = resp.getJSONObject(i);

                    // The default of true means a property without readOnlyValue counts as
                    // read-only and is dropped along with datetime properties and hs_persona.
                    boolean read_only = contact_fields.optBoolean("readOnlyValue", true);
                    String type = contact_fields.optString("type", "");
                    if (read_only || "datetime".equalsIgnoreCase(type)) continue;
                    String name = contact_fields.optString("name", "");
                    if ("hs_persona".equalsIgnoreCase(name)) continue;

                    JSONObject hub_field = new JSONObject();

                    // Boolean properties are rewritten on contact_fields before the copy loop, so
                    // they come out as type "enumeration" with fieldType "radio".
                    String fieldType = contact_fields.optString("fieldType", "");
                    if( "booleancheckbox".equalsIgnoreCase(fieldType) || "bool".equalsIgnoreCase(type) ) {
                        contact_fields.put("fieldType", "radio");
                        contact_fields.put("crm_type","enumeration");
                        contact_fields.put("type","enumeration");
                    }

                    for (int j = 0; j < contact_keys.length; j++) {
                        String value = contact_fields.optString(contact_keys[j], "");
                        if(PR_FIELD_TYPE.equalsIgnoreCase(contact_keys[j]) && "select".equalsIgnoreCase(value) ) { //always select->radio
                            value="radio";
                        }
                        hub_field.put(hub_field_keys[j], value);
                    }

                    // Options become {name: label, value: value}. A property with at least one
                    // option and fieldType "text" is switched to "radio", e.g. a string property
                    // with three options is offered as a radio choice.
                    JSONArray options = contact_fields.optJSONArray("options");
                    if (options!=null && options.length() > 0) {
                        JSONArray hub_options = new JSONArray();
                        for (int o = 0; o < options.length(); o++) {
                            JSONObject option = options.getJSONObject(o);
                            JSONObject hub_option = new JSONObject();
                            hub_option.put("name", option.optString("label", ""));
                            hub_option.put("value", option.optString("value", ""));
                            hub_options.put(hub_options.length(), hub_option);
                        }
                        if (hub_options.length() > 0) {
                            hub_field.put(PR_FIELD_OPTIONS, hub_options);
                            if( TEXT.equalsIgnoreCase( hub_field.optString(PR_FIELD_TYPE) ) ) {
                                hub_field.put(PR_FIELD_TYPE, "radio");
                            }
                        }
                    }
                    result.put(result.length(), hub_field);
                }
                Log.d(TAG, "getFieldsHubspot res arr len:" + result.length());
                return result;
            } catch (Exception e1) {
                Log.e(TAG, "getFieldsHubspot E1: " + e1.getMessage());
                return null;
            }

        } catch (Exception e) {
            Log.e(TAG, "getFieldsHubspot E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Keeps copies of candidates whose type is "string" or "enumeration"; copying through toString
     * leaves the caller's array as it was. An enumeration whose "name" key equals hubspot_owner_id
     * is left out, and ocrField must be non-empty.
     */
    public static JSONArray getListAccessFieldsForOcrHubspot(String ocrField, String ocrFieldCrmType, JSONArray customFieldsArray) {
        if (TextUtils.isEmpty(ocrField)) {
            Log.e(TAG, "getListAccessFieldsForOcrHubspot fieldName - empty");
            return null;
        }
        if (customFieldsArray == null) {
            Log.e(TAG, "getListAccessFieldsForOcrHubspot customFieldsArray - empty");
            return null;
        }

        try {
            JSONArray fields = new JSONArray(customFieldsArray.toString());
            JSONArray result = new JSONArray();

            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                String crm_type = field.optString(PR_TYPE, "");

                if (ENUMERATION.equalsIgnoreCase(crm_type)) {
                    String name = field.optString("name", "");
                    if ("hubspot_owner_id".equalsIgnoreCase(name)) continue;
                }

                if (STRING.equalsIgnoreCase(crm_type) || ENUMERATION.equalsIgnoreCase(crm_type)) {
                    result.put(result.length(), field);
                }

            }
            return result;

        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrHubspot E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the entries of all_fields whose crm_field does not appear in used_config, as the
     * same objects rather than copies. An entry without crm_label makes getString throw, and the
     * whole call then returns null.
     */
    public static JSONArray getListAccessFieldsHubspot(JSONObject used_config, JSONArray all_fields) {
        try {
            String used_fields = getUsedCrmFieldToStr(used_config);
            // getUsedCrmFieldToStr returns at least "*", so this branch, and the same check in the
            // other list methods, runs only after it failed and returned null.
            if (TextUtils.isEmpty(used_fields)) {
                Log.e(TAG, "getListAccessFieldsHubspot empty usedfield str");
                return null;
            }
            JSONArray result = new JSONArray();
            for (int i = 0; i < all_fields.length(); i++) {
                JSONObject field = all_fields.getJSONObject(i);
                String crm_field = field.optString(PR_CRM_FIELD);
                if (TextUtils.isEmpty(crm_field)) continue;
                if (used_fields.contains("*" + crm_field + "*")) continue;

                String display = field.getString(PR_CRM_LABEL);
                field.put(PR_CRM_FIELD, crm_field);
                result.put(result.length(), field);
            } //for
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsHubspot E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Same exclusion as the Hubspot variant, but each kept field is rebuilt into a new object by
     * pipedriveConvertJsonToUniversal, which also writes type and fieldType back onto the
     * all_fields entry.
     */
    public static JSONArray getListAccessFieldsPipedrive(JSONObject used_config, JSONArray all_fields) {
        try {
            String used_fields = getUsedCrmFieldToStr(used_config);
            if (TextUtils.isEmpty(used_fields)) {
                Log.e(TAG, "getListAccessFieldsPipedrive empty usedfield str");
                return null;
            }
            JSONArray result = new JSONArray();
            for (int i = 0; i < all_fields.length(); i++) {
                JSONObject field = all_fields.getJSONObject(i);
                String crm_field = field.optString(PR_CRM_FIELD);
                if (TextUtils.isEmpty(crm_field)) continue;
                if (used_fields.contains("*" + crm_field + "*")) continue;

                JSONObject res_field = new JSONObject();
                res_field.put(PR_CRM_FIELD, crm_field);
                pipedriveConvertJsonToUniversal(field, res_field);
                result.put(result.length(), res_field);
            } //for
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsPipedrive E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the single Pipedrive mapping set. OCR fields without a direct person field are sent
     * to a note field labelled "BCR Note": the matching entry of all_fields when present, else a
     * synthetic text field. With all_fields null every target is synthetic.
     */
    public static JSONObject getDefaultPipedrive(Context context, JSONArray all_fields) {
        boolean fake_note = all_fields == null;
        try {
            JSONObject bcr_note_src_field = null;
            if (!fake_note) {
                //get bcr note crm field
                for (int i = 0; i < all_fields.length(); i++) {
                    // The first entry whose crm_label equals "BCR Note", ignoring case, becomes
                    // the note target.
                    JSONObject field = all_fields.getJSONObject(i);
                    String crm_label = field.optString(PR_CRM_LABEL);
                    if ("BCR Note".equalsIgnoreCase(crm_label)) {
                        bcr_note_src_field = field;
                        break;
                    }
                }
                if (bcr_note_src_field == null ) { //fake bcr note crm field
                    bcr_note_src_field = new JSONObject();
                    bcr_note_src_field.put(PR_CRM_LABEL, "BCR Note");
                    bcr_note_src_field.put(CustomFields.PR_CRM_TYPE, TEXT);
                }
            } else {
                bcr_note_src_field = new JSONObject();
                bcr_note_src_field.put(PR_CRM_LABEL, "BCR Note");
                bcr_note_src_field.put(CustomFields.PR_CRM_TYPE, TEXT);
            }

            //for address fields use the master address field (name, type, options)
            String address_field_name = "BCR Note";
            // All five address rows share one target: the first all_fields entry with crm_type
            // "address", whose key becomes their name. Without one they fall back to the "BCR
            // Note" name and the text type.
            String address_type = TEXT;
            JSONObject master_address_field = null;
            if (!fake_note) {
                //find address field config
                for (int m = 0; m < all_fields.length(); m++) {
                    // master_address_field is read later only when address_type became "address",
                    // so the value it holds after a scan that found nothing has no effect.
                    master_address_field = all_fields.getJSONObject(m);
                    if ("address".equalsIgnoreCase(master_address_field.optString(CustomFields.PR_CRM_TYPE))) {
                        address_type = "address";
                        address_field_name = master_address_field.optString(CustomFields.PR_CRM_FIELD);
                        if (TextUtils.isEmpty(address_field_name)) address_field_name = "BCR Note";
                        break;
                    }
                }
            }
            if (fake_note || master_address_field == null ) {
                master_address_field = bcr_note_src_field;
            }

            // Parallel to fieldsCRM: "name" for the three name rows, "phone" for the three phone
            // rows, org_id for Company, "email", the address key five times, and "BCR Note" for
            // Department, Title, Web and the five social and note rows.
            String[] pip_sugar_names = {"name", "name", "name", "phone", "phone", "phone",
                    "BCR Note", "BCR Note", "org_id", "BCR Note",
                    "email", address_field_name, address_field_name, address_field_name, address_field_name, address_field_name,
                    "BCR Note", "BCR Note", "BCR Note", "BCR Note", "BCR Note"};

            // Only Email keeps the "fixed" flag; every other default OCR entry becomes editable.
            boolean[] fixes = {false, false, false, false, false, false,
                    false, false, false, false,
                    true, false, false, false, false, false,
                    false, false, false, false, false};

            // crm_type per row for synthetic targets, where an empty slot turns into "text" when
            // the field is built. Rows named "BCR Note" take the note field instead of their slot
            // here.
            String[] pip_crm_types = {VARCHAR, VARCHAR, VARCHAR, PHONE, PHONE, PHONE, "", "",
                    "org", "",
                    VARCHAR, address_type, address_type, address_type, address_type, address_type,
                    PHONE, "", "", "", ""};
            // Labels are read only when building synthetic targets, that is when all_fields is
            // null.
            String[] pip_crm_labels = {"name", "name", "name", "phone", "phone", "phone",
                    "BCR Note", "BCR Note", "company", "BCR Note",
                    "email", address_field_name, address_field_name, address_field_name, address_field_name, address_field_name,
                    "BCR Note", "BCR Note", "BCR Note", "BCR Note", "BCR Note"};

            JSONArray result = createDefaultJSONConfig(context);
            context.getResources();
            // Holds the last looked-up name so runs of equal names, such as the three "name" rows
            // and the three "phone" rows, search all_fields once and reuse master_field.
            String last_sugar_name = "";
            JSONObject master_field = null; //last found crm field, reused for fields with the same crm name

            for (int i = 0; i < fieldsCRM.length; i++) {
                JSONObject src_ocr_field = result.getJSONObject(i); //OCR FIELD
                if (!fixes[i]) src_ocr_field.put(PR_FIX, false);
                src_ocr_field.put(CustomFields.PR_CRM_FIELD, pip_sugar_names[i]);

                // Phone rows get a field_ext_set tag naming the phone kind: Work gives "work",
                // Mobile "mobile", and Fax "other".
                if (PHONE.equalsIgnoreCase(pip_sugar_names[i])) {
                    if ((OCR_FAX).equalsIgnoreCase(src_ocr_field.getString(CustomFields.PR_FIELD))) {
                        src_ocr_field.put(CustomFields.PR_FIELD_ADDITION_PROP, "other");
                    } else {
                        src_ocr_field.put(CustomFields.PR_FIELD_ADDITION_PROP, src_ocr_field.getString(CustomFields.PR_FIELD).toLowerCase());
                    }
                }

                JSONObject pip_crm_field = null;
                // Target choice in order: the note field for "BCR Note" rows, the shared address
                // field for address rows, the cached field when the name repeats, and otherwise a
                // synthetic field or a search of all_fields.
                if ("BCR Note".equalsIgnoreCase(pip_sugar_names[i])) {
                    pip_crm_field = bcr_note_src_field;
                } else if ("address".equalsIgnoreCase(pip_crm_types[i])) {
                    pip_crm_field = master_address_field;
                } else if (pip_sugar_names[i].equalsIgnoreCase(last_sugar_name)) {
                    pip_crm_field = master_field; //copy last CRM field
                } else {
                    if (fake_note) {
                        pip_crm_field = new JSONObject();
                        pip_crm_field.put(PR_CRM_LABEL, pip_crm_labels[i]);
                        String crm_type = pip_crm_types[i];
                        if (TextUtils.isEmpty(crm_type)) crm_type = TEXT;
                        pip_crm_field.put(PR_CRM_TYPE, crm_type);
                        // Synthetic targets are rebuilt for each row and never cached, so the
                        // cache is emptied.
                        last_sugar_name = "";
                        master_field = null;
                    } else {
                        // A search miss empties the cache and skips conversion, leaving the OCR
                        // entry with a crm_field name but no crm type, label or options.
                        String crm_name = "";
                        for (int f = 0; f < all_fields.length(); f++) {
                            pip_crm_field = all_fields.getJSONObject(f);
                            String pip_name = pip_crm_field.optString(CustomFields.PR_CRM_FIELD);
                            if (pip_sugar_names[i].equalsIgnoreCase(pip_name)) {
                                crm_name = pip_sugar_names[i];
                                master_field = pip_crm_field;
                                break;
                            }
                        }
                        last_sugar_name = crm_name;
                        if (TextUtils.isEmpty(crm_name)) {
                            Log.e(TAG, "getDefaultPipedrive dont find field: " + fieldsCRM[i]);
                            continue;
                        }
                    }
                }
                // Copies type, label, options and mandatory from the chosen CRM field onto the OCR
                // entry, and for "BCR Note" rows also puts in the note field's own key.
                pipedriveConvertJsonToUniversal(pip_crm_field, src_ocr_field);
            }
            Log.d(TAG, "getDefaultPipedrive arr " + result.toString());

            // One grouped set is wrapped, so data holds a single element and default is 0.
            JSONObject res_results = defaultArrayToResultJson(context, result);
            JSONArray resArr = new JSONArray();
            resArr.put( res_results );
            return getDefaultResulJsonFromDefArrays(resArr, 0);

        } catch (Exception e) {
            Log.e(TAG, "getDefaultPipedrive E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Copies CRM metadata from src_field onto res_field in the shared shape. crm_type picks the
     * generic types: "enum" gives enumeration/radio, "set" enumeration/checkbox, "text"
     * string/textarea, anything else string/text. These are written to src_field first and then
     * copied, so src_field is changed as well; only non-empty values overwrite res_field.
     */
    private static void pipedriveConvertJsonToUniversal(JSONObject src_field, JSONObject res_field) {
        try {
            String field_crm = res_field.optString(PR_CRM_FIELD);//access field
            // A "BCR Note" name on res_field is replaced by the source field's crm_field when that
            // is non-empty and different, e.g. when the note field came from all_fields with its
            // own key; a synthetic note keeps "BCR Note".
            if ("BCR Note".equalsIgnoreCase(field_crm)) {
                field_crm = src_field.optString(PR_CRM_FIELD); //master field name
                if (!TextUtils.isEmpty(field_crm) && !"BCR Note".equalsIgnoreCase(field_crm))
                    res_field.put(PR_CRM_FIELD, field_crm);
            }
            String crm_type = src_field.optString(PR_CRM_TYPE);
            String ocr_type = STRING;
            String field_type = TEXT;
            if (ENUM.equalsIgnoreCase(crm_type)) {
                field_type = "radio";
                ocr_type = ENUMERATION;
            } else if ("set".equalsIgnoreCase(crm_type)) {
                field_type = "checkbox";
                ocr_type = ENUMERATION;
            } else if (TEXT.equalsIgnoreCase(crm_type)) {
                field_type = TEXTAREA;
            }
            src_field.put(PR_TYPE, ocr_type);
            src_field.put(PR_FIELD_TYPE, field_type);

            String[] techFields = {PR_CRM_TYPE, PR_CRM_LABEL, PR_TYPE, PR_FIELD_TYPE};
            for (String tech_field : techFields) {
                String val = src_field.optString(tech_field);
                if (!TextUtils.isEmpty(val)) res_field.put(tech_field, val);
            }

            //set Options
            JSONArray options = src_field.optJSONArray(PR_FIELD_OPTIONS);
            // Options are rebuilt as {name: label, value: id}; a missing id reads as 0, giving
            // value "0", and non-object items are dropped.
            if (options != null) {
                JSONArray cloned_options = new JSONArray();
                for (int o = 0; o < options.length(); o++) {
                    JSONObject opt = options.optJSONObject(o);
                    if (opt == null) continue;
                    long id = opt.optLong("id");
                    String key = opt.optString("label", "");
                    JSONObject option = new JSONObject();
                    option.put("name", key);
                    option.put("value", "" + id);
                    cloned_options.put(cloned_options.length(), option);
                }
                res_field.put(PR_FIELD_OPTIONS, cloned_options);
            }

            // mandatory is copied from the source and defaults to false.
            res_field.put(PR_MANDATORY, src_field.optBoolean(PR_MANDATORY, false));

        } catch (Exception e) {
            Log.e(TAG, "pipedriveConvertJsonToUniversal E: " + e.getMessage());
        }
    }

    /**
     * Returns copies of candidate fields for one OCR field. Text-like fields (varchar,
     * varchar_auto, text, phone) suit any OCR field; other fields are offered only when their
     * crm_type equals ocrFieldCrmType, and they then come before the text-like ones.
     */
    public static JSONArray getListAccessFieldsForOcrPipedrive(String ocrField, String ocrFieldCrmType, JSONArray customFieldsArray) {
        Log.hd(TAG, String.format("getListAccessFieldsForOcrPipedrive ocrFld: %s, crmType: %s, custArr: %s ", ocrField, ocrFieldCrmType, customFieldsArray));
        if (TextUtils.isEmpty(ocrField) || customFieldsArray == null) {
            Log.e(TAG, "getListAccessFieldsForOcrPipedrive fieldName - empty OR customFieldsArray: null");
            return null;
        }
        try {
            // A null type counts as "text", so only text-like fields are returned for it.
            if (ocrFieldCrmType == null) ocrFieldCrmType = TEXT;
            // Parsing the string form yields a separate copy, so the conversions below, which also
            // write to their source, leave customFieldsArray as it was.
            JSONArray fields = new JSONArray(customFieldsArray.toString());

            JSONArray global_fields = new JSONArray();
            JSONArray result = null;

            //text-like types get only the global fields
            if (VARCHAR.equalsIgnoreCase(ocrFieldCrmType) || (VARCHAR + "_auto").equalsIgnoreCase(ocrFieldCrmType)
                    || TEXT.equalsIgnoreCase(ocrFieldCrmType) || PHONE.equalsIgnoreCase(ocrFieldCrmType)) {
                // Pointing result at global_fields marks the text-like case: the loop then
                // collects only global fields and the merge at the end is skipped.
                result = global_fields;
            } else {
                result = new JSONArray();
            }
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                JSONObject result_field = new JSONObject();
                result_field.put(CustomFields.PR_CRM_FIELD, field.optString(CustomFields.PR_CRM_FIELD));
                String crm_type = field.optString(CustomFields.PR_CRM_TYPE, "");
                if (VARCHAR.equalsIgnoreCase(crm_type) || (VARCHAR + "_auto").equalsIgnoreCase(crm_type)
                        || TEXT.equalsIgnoreCase(crm_type) || PHONE.equalsIgnoreCase(crm_type)) {
                    pipedriveConvertJsonToUniversal(field, result_field);
                    global_fields.put(global_fields.length(), result_field);
                    continue;
                }
                if (result == global_fields) continue;
                // Example: with ocrFieldCrmType "enum" and fields [varchar A, enum B, set C], B is
                // added here and A to global_fields, giving [B, A]; C is dropped.
                if (ocrFieldCrmType.equalsIgnoreCase(crm_type)) {
                    pipedriveConvertJsonToUniversal(field, result_field);
                    result.put(result.length(), result_field);
                }
            }

            if (result == global_fields) {
                return global_fields;
            }

            if (global_fields.length() > 0) {
                for (int i = 0; i < global_fields.length(); i++) {
                    result.put(result.length(), global_fields.getJSONObject(i));
                }
            }
            return result;

        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrPipedriv E: " + e.getMessage());
            return null;
        }
    }

    private static final String PIPEDRIVE_PERS_FIELDS_TYPE = "field_type";
    private static final String PIPEDRIVE_PERS_FIELDS_LABEL = "name";
    private static final String PIPEDRIVE_PERS_FIELDS_KEY = "key";
    /**
     * bulk_edit_allowed is treated as a writable flag: a field with it false is skipped, and a
     * missing key counts as true.
     */
    private static final String PIPEDRIVE_FIELD_BULKEDITALLOWED = "bulk_edit_allowed";  //bool
    private static final String PIPEDRIVE_FIELD_ID = "id";

    /**
     * Fetches person fields through Crm.requestToPipedriveCrm, whose result is read as [status
     * code, body]. A non-200 status records an error in ErrorLog when the body carries an "error"
     * text and returns null, as does a body whose "success" is not true.
     */
    public static JSONArray getFieldsPipedrive(Context context) {
        String api_part = "personFields";

        try {
            String[] result = Crm.requestToPipedriveCrm(context, 1, api_part, "", null, true);
            if (result == null) return null;

            if (!"200".equalsIgnoreCase(result[0])) {
                JSONObject res = new JSONObject(result[1]);
                String error = res.optString("error");
                if (!TextUtils.isEmpty(error)) {
                    // A status that is not a number makes parseInt throw, which the outer catch
                    // turns into null.
                    String[] err = Utils.getSmartDescriptionError(context, "pipedrivecrm", Integer.parseInt(result[0]), "", error);
                    ErrorLog.set(Integer.parseInt(result[0]), err[0], err[1], err[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.LOGIN);
                }
                return null;
            }
            Log.d(TAG, "getFieldsPipedrive SUCC");
            JSONObject res = new JSONObject(result[1]);
            boolean success = res.optBoolean("success", false);
            if (!success) return null;

            JSONArray contact_fields = res.getJSONArray("data");
            JSONArray crm_fields = new JSONArray();

            String[] pipedrive_keys = {PIPEDRIVE_PERS_FIELDS_LABEL, PIPEDRIVE_PERS_FIELDS_KEY, PIPEDRIVE_PERS_FIELDS_TYPE};
            String[] local_key = {PR_CRM_LABEL, PR_CRM_FIELD, PR_CRM_TYPE};

            for (int i = 0; i < contact_fields.length(); i++) {
                JSONObject field = contact_fields.getJSONObject(i);
                boolean read_only = field.optBoolean(PIPEDRIVE_FIELD_BULKEDITALLOWED, true);
                if (!read_only) continue;

                // Fields without an id (optLong default -1) are skipped.
                long f_id = field.optLong(PIPEDRIVE_FIELD_ID, -1);
                if (f_id == -1) continue;

                // Visibility, date, time, user, people, monetary and picture types are left out of
                // the candidate list.
                String f_type = field.optString(PIPEDRIVE_PERS_FIELDS_TYPE, "");
                if ("visible_to".equalsIgnoreCase(f_type)
                        || "date".equalsIgnoreCase(f_type)
                        || "user".equalsIgnoreCase(f_type)
                        || "daterange".equalsIgnoreCase(f_type)
                        || "timerange".equalsIgnoreCase(f_type)
                        || "time".equalsIgnoreCase(f_type)
                        || "people".equalsIgnoreCase(f_type)
                        || "monetary".equalsIgnoreCase(f_type)
                        || "picture".equalsIgnoreCase(f_type)
                ) continue;

                // masterObj gathers label, key and field_type under the local names; cfield takes
                // those three, then gets options and mandatory from the raw field through the
                // converter, which turns its {id, label} options into {name, value}.
                JSONObject masterObj = new JSONObject();
                for (int j = 0; j < pipedrive_keys.length; j++) {
                    String val = field.optString(pipedrive_keys[j], "");
                    masterObj.put(local_key[j], val);
                }
                JSONArray pip_options = field.optJSONArray("options");//pipedrive options field
                if (pip_options != null) masterObj.put(PR_FIELD_OPTIONS, pip_options);

                JSONObject cfield = new JSONObject();
                cfield.put(PR_CRM_FIELD, masterObj.getString(PR_CRM_FIELD));
                cfield.put(PR_CRM_TYPE, masterObj.getString(PR_CRM_TYPE));
                cfield.put(PR_CRM_LABEL, masterObj.getString(PR_CRM_LABEL));

                pipedriveConvertJsonToUniversal(field, cfield);
                crm_fields.put(crm_fields.length(), cfield);
            }
            Log.d(TAG, "getFieldsPipedrive res arr len:" + crm_fields.length());
            return crm_fields;

        } catch (Exception e) {
            Log.e(TAG, "getFieldsPipedrive E56: " + e.getMessage());
        }
        return null;
    }

    private static final String SALESFORCE_PERS_FIELDS_TYPE = "type";
    private static final String SALESFORCE_PERS_FIELDS_LABEL = "label";
    private static final String SALESFORCE_PERS_FIELDS_TECHNICAL_NAME = "name";
    private static final String SALESFORCE_PERS_FIELDS_LENGTH = "length";
    private static final String SALESFORCE_PERS_FIELDS_CREATED = "createable";
    private static final String SALESFORCE_PERS_FIELDS_CUSTOM = "custom";
    private static final String SALESFORCE_PERS_FIELDS_PICKLIST = "picklistValues"; //JSONArray value->label
    private static final String SALESFORCE_PERS_FIELDS_PICKLIST_LABEL = "label";
    private static final String SALESFORCE_PERS_FIELDS_PICKLIST_VALUE = "value";

    /**
     * Gets a token, describes the lead and contact objects one after the other, converts each
     * field list with salesforceGetModuleArray, then flags and joins them. Either module can fail
     * on its own; the result is null only when both fail or no token is obtained.
     */
    public static JSONArray getFieldsSalesforce(Context context) {
        String salesForceToken = "";
        try {
            // Without the newer authorization a token is requested with user name, password and
            // security key; with it the stored key is used. Any exception leaves an empty token,
            // and the method returns null.
            if(!Utils.isSalesForceNewAuthorize(context)) {
                salesForceToken = Crm.salesForceCrmGetToken(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmSecurityKey(context));
            } else {
                salesForceToken = Crm.getCrmKey(context);
            } } catch (Exception e) {
            Log.e(TAG, "getFieldsSalesforce E0: " + e.getMessage());
            salesForceToken = "";
        }
        if (TextUtils.isEmpty(salesForceToken)) return null;

        String baseUrl = Crm.getCrmUrl(context);
        String[] objects = {"lead", "contact"};
        JSONArray[] objects_arr = {null, null};

        //loop for leads and contact
        for (int o = 0; o < objects.length; o++) {
            try {
                // With the newer authorization the stored key is read again before each request.
                if(Utils.isSalesForceNewAuthorize(context)) {
                    salesForceToken = Crm.getCrmKey(context);
                }
                // The relative describe path for objects[o] is combined with the instance URL by
                // Crm.getSalesForceCrmApiSaveUrl.
                String url_api = String.format("%ssobjects/%s/describe", "services/data/v55.0/", objects[o]);
                url_api = Crm.getSalesForceCrmApiSaveUrl(baseUrl, url_api);
                Log.d(TAG, "getFieldsSalesforce url: " + url_api + ";");

                ErrorLog.Clear();
                String[] result = Crm.salesforceRequest(context, salesForceToken, url_api, 1, "", true);
                if(result == null) continue;
                Log.d(TAG, "getFieldsSalesforce result: " + result[0]);

                // A non-200 status, or a 200 reply without a "fields" array, leaves that module
                // null.
                if ("200".equalsIgnoreCase(result[0])) {
                    JSONObject res = new JSONObject(result[1]);
                    JSONArray resp_fields = res.optJSONArray("fields");
                    if (resp_fields != null) objects_arr[o] = salesforceGetModuleArray(resp_fields);
                } else {
                    Log.e(TAG, "getFieldsSalesforce req error: " + result[1]);
                    objects_arr[o] = null;
                }

            } catch (Exception e) {
                Log.e(TAG, "getFieldsSalesforce req E: " + e.getMessage());
                objects_arr[o] = null;
            }
        } //for

        // Both lists are flagged before joining: lead fields 0, contact fields 1. The joined list
        // holds the lead fields followed by the contact fields, so a name present in both modules
        // appears twice with different flags.
        compareModuleArray(objects_arr[0], objects_arr[1], objects[0]);
        compareModuleArray(objects_arr[1], objects_arr[0], objects[1]);
        JSONArray result = joinModuleArray(objects_arr[0], objects_arr[1]);

        return result;
    }

    /**
     * For Lead and then Contact it makes three requests: find the entity's MetadataId, read its
     * attributes, and read its picklist attributes with option sets. A failed step leaves that
     * module null, and the pair is then flagged and joined as in the other fetchers.
     */
    public static JSONArray getFieldsDynamics(Context app_context) {
        try {
            final String[] objects = {"Lead", "Contact"};
            JSONArray[] objects_arr = {null, null};

            //loop for leads and contact
            for (int o = 0; o < objects.length; o++) {
                try {
                    //1. GET entity metadata id
                    String subUrl = "/api/data/v8.1/EntityDefinitions?$expand=Attributes&$filter=" + URLEncoder.encode(String.format("SchemaName eq '%s'", objects[o]), "UTF-8");

                    // Only the filter expression, e.g. SchemaName eq 'Lead', is URL-encoded; the
                    // $-parameters stay literal in the path.
                    Log.d(TAG, "getFieldsDynamics  subUrl: " + subUrl);
                    String url = Utils.trimEndingW(Crm.getCrmUrl(app_context)) + subUrl;

                    String[] response = Crm.msDynamicsRequest(app_context, url, 1, "", "", true);
                    if (response == null) continue;

                    Log.d(TAG, String.format("getFieldsDynamics get metadata: %s code: %s;  resp: %s", objects[o], response[0], Utils.subStr(response[1], 250, true)));
                    int okCode = 200;
                    // A status that does not parse counts as 0 and is treated as a failure.
                    int result_code = Utils.strToInt(response[0], 0);
                    if (result_code != okCode) {
                        Log.e(TAG, String.format("getFieldsDynamics code <> 200"));
                        objects_arr[o] = null;
                        continue;
                    }

                    JSONObject result = new JSONObject(response[1]);
                    JSONArray value_array = result.getJSONArray("value");
                    JSONObject metadata = null;
                    String metadataId = "";
                    // Only the first matching definition is used; no match, or an empty
                    // MetadataId, leaves the module null.
                    if (value_array.length() > 0) {
                        metadata = value_array.getJSONObject(0);
                        metadataId = metadata.optString("MetadataId", "");
                    }
                    if( TextUtils.isEmpty(metadataId) ) {
                        objects_arr[o] = null;
                        continue;
                    }

                    //2. GET all attributes of the entity
                    subUrl = "/api/data/v8.1/" + String.format("EntityDefinitions(%s)?$select=LogicalName,SchemaName&$expand=Attributes", metadataId);
                    // Second request: the full attribute list of the entity, later read from its
                    // "Attributes" array.
                    url = Utils.trimEndingW(Crm.getCrmUrl(app_context)) + subUrl;

                    response = Crm.msDynamicsRequest(app_context, url, 1, "", "", true);
                    if (response == null) {
                        objects_arr[o] = null;
                        continue;
                    }
                    Log.d(TAG, String.format("getFieldsDynamics get field: code: %s; resp: %s", response[0], Utils.subStr(response[1], 250, true)));
                    result_code = Utils.strToInt(response[0], 0);
                    if (result_code != okCode) {
                        Log.e(TAG, String.format("getFieldsDynamics !! code <> 200"));
                        objects_arr[o] = null;
                        continue;
                    }
                    metadata = new JSONObject(response[1]);

                    //3. GET all available picklist fields description
                    String url2 = "/api/data/v8.1/" + String.format("EntityDefinitions(%s)/Attributes/Microsoft.Dynamics.CRM.PicklistAttributeMetadata?$select=LogicalName&$expand=OptionSet,GlobalOptionSet", metadataId);
                    // Third request: picklist attributes expanded with OptionSet and
                    // GlobalOptionSet; dynamicsGetModuleArray reads option labels from
                    // GlobalOptionSet only.
                    url2 = Utils.trimEndingW(Crm.getCrmUrl(app_context)) + url2;
                    response = Crm.msDynamicsRequest(app_context, url2, 1, "", "", true);
                    if (response == null) {
                        objects_arr[o] = null;
                        continue;
                    }
                    Log.d(TAG, String.format("getFieldsDynamics get options: code: %s; resp: %s", response[0], Utils.subStr(response[1], 250, true)));
                    result_code = Utils.strToInt(response[0], 0);
                    if (result_code != okCode) {
                        Log.e(TAG, String.format("getFieldsDynamics code <> 200!"));
                        objects_arr[o] = null;
                        continue;
                    }
                    JSONObject optionSetResult = new JSONObject(response[1]);
                    objects_arr[o] = dynamicsGetModuleArray(metadata, optionSetResult);

                } catch (Exception e) {
                    Log.e(TAG, "msDynamicsGetAccountId E0: " + e.getMessage());
                    objects_arr[o] = null;
                }
            } //for

            compareModuleArray(objects_arr[0], objects_arr[1], objects[0]);
            compareModuleArray(objects_arr[1], objects_arr[0], objects[1]);
            JSONArray all_fields = joinModuleArray(objects_arr[0], objects_arr[1]);

            return all_fields;

        } catch (Exception e) {
            Log.e(TAG, "msDynamicsGetAccountId E: " + e.getMessage());
            return null;
        }
    }


    private static final String SUITECRM_PERS_FIELDS_TYPE = "type";
    private static final String SUITECRM_PERS_FIELDS_NAME = "name";
    private static final String SUITECRM_PERS_FIELDS_LABEL = "label";
    /**
     * Key "calculated": suiteGetModuleArray keeps a field only when this is explicitly false.
     */
    private static final String SUITECRM_PERS_FIELDS_CREATED = "calculated"; //bool
    private static final String SUITECRM_PERS_FIELDS_OPTIONS = "options";
    private static final String SUITECRM_PERS_MODULE_FIELDS = "module_fields";

    /**
     * Logs in for a session key, asks get_module_fields for Leads and then Contacts, converts each
     * reply with suiteGetModuleArray, then flags and joins the two lists. A failed login returns
     * null; a failed module leaves its slot null.
     */
    public static JSONArray getFieldsSuite(Context context) {
        //get session key
        String sessionKey;
        try {
            sessionKey = Crm.suiteLoginCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context), true);
        } catch (Exception e) {
            Log.e(TAG, "getFieldsSuite E: " + e.getMessage());
            return null;
        }
        if (TextUtils.isEmpty(sessionKey)) {
            Log.d(TAG, "getFieldsSuite sessionid NULL");
            return null;
        }
        String url = Crm.getSuiteCrmApiUrl(Crm.getCrmUrl(context));
        JSONArray all_fields;
        JSONArray[] objects_arr = {null, null};
        String[] objects = {"Leads", "Contacts"};
        //loop for leads and contact
        for (int i = 0; i < objects.length; i++) {
            try {
                JSONObject jso2 = new JSONObject();
                jso2.put("session", sessionKey);
                jso2.put("module", objects[i]);
                jso2.put("fields", new JSONArray());

                String json = jso2.toString();
                Log.d(TAG, "sendToSuiteCrm jso2 module: " + objects[i]);
                // The request is a form body: the method, JSON input and response types, and
                // rest_data holding the URL-encoded JSON {session, module, fields: []}.
                String[] responses = Crm.suiteRequest(context, 3, url, "", "method=get_module_fields&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(json, "UTF-8"));
                JSONArray suiteFields;
                // A missing reply or a non-200 status leaves that module null.
                if (responses == null || !"200".equalsIgnoreCase(responses[0]))
                    suiteFields = null;
                else suiteFields = suiteGetModuleArray(new JSONObject(responses[1]).optJSONObject(SUITECRM_PERS_MODULE_FIELDS));

                if (suiteFields == null) {
                    objects_arr[i] = null;
                } else {
                    objects_arr[i] = new JSONArray(suiteFields.toString()); //clone for compare
                }
            } catch (Exception e) {
                Log.e(TAG, "getFieldsSuite E: " + e.getMessage());
            }
        }

        // "Leads" contains "ead", so its fields are flagged 0, while "Contacts" gives 1.
        compareModuleArray(objects_arr[0], objects_arr[1], objects[0]);
        compareModuleArray(objects_arr[1], objects_arr[0], objects[1]);
        all_fields = joinModuleArray(objects_arr[0], objects_arr[1]);
        return all_fields;
    }

    /**
     * Converts entity attributes into candidate fields, keeping only updatable top-level Boolean,
     * String, Memo and Picklist attributes; other types are dropped. A picklist is kept only when
     * its entry in the option-set result gives usable options. A null modulefields, or a missing
     * key such as Attributes or DisplayName, gives null for the whole module.
     */
    private static JSONArray dynamicsGetModuleArray(JSONObject modulefields, JSONObject picklistResult) {
        if (modulefields == null) return null;
        try {
            JSONArray picklistValues = null;
            picklistValues = picklistResult.optJSONArray("value");
            JSONArray resultArr = new JSONArray();
            JSONArray fields = modulefields.getJSONArray("Attributes");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                if (field == null) continue;
                // optString turns a JSON null into "null", so this keeps attributes whose
                // AttributeOf is null; a missing key gives "" and drops the attribute.
                boolean isSubField = "null".equalsIgnoreCase(field.optString("AttributeOf"));
                if (!isSubField) continue;
                // A missing IsValidForUpdate counts as true.
                boolean isValidFor = field.optBoolean("IsValidForUpdate", true);
                if (!isValidFor) continue;
                String crm_type = field.optString("AttributeType");
                String field_name = field.optString("SchemaName", "");
                JSONObject field_data = new JSONObject();

                switch (crm_type) {
                    // Booleans get fixed No/Yes options and then fall through to the String/Memo
                    // branch for name, type, length and label.
                    case "Boolean":
                        JSONArray options = new JSONArray();
                        JSONObject fdatabool1 = new JSONObject();
                        fdatabool1.put("name", "No");
                        fdatabool1.put("value", "No");
                        options.put(options.length(), fdatabool1);
                        JSONObject fdatabool2 = new JSONObject();
                        fdatabool2.put("name", "Yes");
                        fdatabool2.put("value", "Yes");
                        options.put(options.length(), fdatabool2);
                        field_data.put(PR_FIELD_OPTIONS, options);
                        // falls through
                    case "String":
                    case "Memo":
                        field_data.put(CustomFields.PR_CRM_FIELD, field_name);
                        field_data.put(CustomFields.PR_CRM_TYPE, crm_type);
                        // MaxLength defaults to 0; the converter later copies it as a string, e.g.
                        // 100 becomes "100".
                        field_data.put("length", field.optInt("MaxLength", 0));
                        JSONObject display_name = field.getJSONObject("DisplayName");
                        // The localized display label becomes crm_label when present; otherwise
                        // crm_label is the schema name.
                        String display = dynamicsGetLocalLabel(display_name, "Label");
                        if (!TextUtils.isEmpty(display)) {
                            field_name = display;
                        }
                        field_data.put(CustomFields.PR_CRM_LABEL, field_name);

                        // The converter receives field_data and a clone, so type and fieldType are
                        // set on both, and the clone carries the finished entry.
                        JSONObject cloned = new JSONObject(field_data.toString());
                        dynamicsConvertJsonToUniversal(field_data, cloned);
                        resultArr.put(resultArr.length(), cloned);
                        break;

                    case "Picklist":
                        if (picklistValues != null) {
                            JSONArray options2 = new JSONArray();
                            String fld_name = field.optString("SchemaName", "");
                            boolean data_ok = false;

                            for (int f = 0; f < picklistValues.length(); f++) {
                                JSONObject dyn_fields = picklistValues.optJSONObject(f);
                                // Picklists match on LogicalName compared without case to the
                                // attribute's SchemaName, and the first match ends the search.
                                if (fld_name.equalsIgnoreCase(dyn_fields.optString("LogicalName"))) {
                                    JSONObject GlobalOptionSet = dyn_fields.optJSONObject("GlobalOptionSet");
                                    // A picklist without a GlobalOptionSet, without Options, or
                                    // with fewer than two options is skipped.
                                    if (GlobalOptionSet == null) break;
                                    JSONArray opt_arr = GlobalOptionSet.optJSONArray("Options");
                                    if (opt_arr == null) {
                                        Log.e(TAG, String.format("dynamicsGetModuleArray opt arr null!! field %s", fld_name));
                                        break;
                                    }
                                    if (opt_arr.length() < 2) {
                                        break;
                                    }
                                    for (int a = 0; a < opt_arr.length(); a++) {
                                        JSONObject opt = opt_arr.optJSONObject(a);
                                        if (opt == null) continue;
                                        // Options with a negative or missing Value, or without
                                        // localized label text, are dropped; the numeric Value is
                                        // stored as a string.
                                        int opt_val = opt.optInt("Value", -1);
                                        if (opt_val < 0) continue;
                                        JSONObject oo = opt.optJSONObject("Label");
                                        if (oo == null) continue;
                                        String display_opt = dynamicsGetLocalLabel(oo, "Label");
                                        if (TextUtils.isEmpty(display_opt)) continue;
                                        JSONObject opt_field = new JSONObject();
                                        opt_field.put("name", display_opt);
                                        opt_field.put("value", "" + opt_val);
                                        options2.put(options2.length(), opt_field);
                                        data_ok = true;
                                    }
                                    if (options2.length() == 0) {
                                        data_ok = false;
                                    }
                                    break;
                                }
                            }

                            if (data_ok) {
                                field_data.put(PR_FIELD_OPTIONS, options2);
                                field_data.put(CustomFields.PR_CRM_FIELD, field_name);
                                field_data.put(CustomFields.PR_CRM_TYPE, crm_type);
                                field_data.put("length", field.optInt("MaxLength", 0));
                                JSONObject display_name2 = field.getJSONObject("DisplayName");
                                String display2 = dynamicsGetLocalLabel(display_name2, "Label");
                                if (!TextUtils.isEmpty(display2)) {
                                    field_name = display2;
                                }
                                field_data.put(CustomFields.PR_CRM_LABEL, field_name);

                                JSONObject cloned_field = new JSONObject(field_data.toString());
                                dynamicsConvertJsonToUniversal(field_data, cloned_field);
                                resultArr.put(resultArr.length(), cloned_field);
                            } else {
                                Log.e(TAG, String.format("dynamicsGetModuleArray opt dont found field %s", fld_name));
                            }
                        }
                        break;

                    default:
                        break;
                }
            }

            Log.d(TAG, String.format("dynamicsGetModuleArray module res %s", resultArr.toString()));
            return resultArr;
        } catch (Exception e) {
            Log.e(TAG, "dynamicsGetModuleArr E1: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the label from UserLocalizedLabel when non-empty, else from LocalizedLabels, read as
     * an object or as the first element of an array. A missing or empty array throws inside the
     * try and leaves label null, so the result is "".
     */
    private static String dynamicsGetLocalLabel(JSONObject display_name, String key) {
        String def = "";
        JSONObject user_loc_label = display_name.optJSONObject("UserLocalizedLabel");
        if (user_loc_label != null) {
            def = user_loc_label.optString(key);
        }
        if (TextUtils.isEmpty(def)) {
            JSONArray loc_labels = null;
            JSONObject label = null;
            try {
                label = display_name.optJSONObject("LocalizedLabels");
                if (label == null) {
                    loc_labels = display_name.optJSONArray("LocalizedLabels");
                    label = loc_labels.getJSONObject(0);
                }
            } catch (Exception e) {
            }
            if (label != null) {
                def = label.optString(key);
            }
        }
        return def;
    }


    /**
     * Turns a describe field list into candidates: creatable fields only (a missing createable
     * counts as true), no id, reference, date, datetime, int, currency or double types, and
     * booleans only when custom. Picklist values become {name: label, value} options, and a
     * boolean without picklist values gets No/Yes options.
     */
    private static JSONArray salesforceGetModuleArray(JSONArray modulefields) {
        if (modulefields == null) return null;
        try {
            JSONArray result = new JSONArray();
            JSONArray picklist_values;
            JSONArray options;
            for (int i = 0; i < modulefields.length(); i++) {
                JSONObject field = modulefields.optJSONObject(i);
                if (field == null) continue;
                boolean can_create = field.optBoolean(SALESFORCE_PERS_FIELDS_CREATED, true);
                if (!can_create) continue;
                String crm_type = field.optString(SALESFORCE_PERS_FIELDS_TYPE);
                //skip ids, references, dates and numbers; booleans only if custom
                switch (crm_type) {
                    // A continue inside the switch moves the outer loop to the next field, so
                    // these types are never added.
                    case "id":
                    case "reference":
                    case "date":
                    case "datetime":
                    case "int":
                    case "currency":
                    case "double":
                        continue;
                    case "boolean":
                        if (!field.optBoolean(SALESFORCE_PERS_FIELDS_CUSTOM, false)) continue;
                        break;
                    default:
                        break;
                }

                JSONObject field_data = new JSONObject();
                field_data.put(CustomFields.PR_CRM_FIELD, field.getString(SALESFORCE_PERS_FIELDS_TECHNICAL_NAME));
                field_data.put(CustomFields.PR_CRM_TYPE, crm_type);
                // length lets salesforceGetDescriptionFieldName choose the longest text field; the
                // converter later stores it as a string.
                field_data.put("length", field.optInt(SALESFORCE_PERS_FIELDS_LENGTH, 0));
                String label = field.optString(SALESFORCE_PERS_FIELDS_LABEL);
                if (!TextUtils.isEmpty(label)) field_data.put(CustomFields.PR_CRM_LABEL, label);

                picklist_values = field.optJSONArray(SALESFORCE_PERS_FIELDS_PICKLIST);
                if (picklist_values != null && picklist_values.length() > 0) {
                    options = new JSONArray();
                    for (int j = 0; j < picklist_values.length(); j++) {
                        JSONObject pick_field = picklist_values.optJSONObject(j);
                        if (pick_field == null) continue;
                        String key = pick_field.optString(SALESFORCE_PERS_FIELDS_PICKLIST_LABEL);
                        String val = pick_field.optString(SALESFORCE_PERS_FIELDS_PICKLIST_VALUE);
                        JSONObject option = new JSONObject();
                        option.put("name", key);
                        option.put("value", val);
                        options.put(options.length(), option);
                    }
                    if (options.length() > 0) {
                        field_data.put(PR_FIELD_OPTIONS, options);
                    }
                } else if ("boolean".equalsIgnoreCase(crm_type)) {
                    //set yes/no keys and values
                    options = new JSONArray();
                    JSONObject fdata = new JSONObject();
                    fdata.put("name", "No");
                    fdata.put("value", "No");
                    options.put(options.length(), fdata);
                    JSONObject fdata2 = new JSONObject();
                    fdata2.put("name", "Yes");
                    fdata2.put("value", "Yes");
                    options.put(options.length(), fdata2);
                    field_data.put(PR_FIELD_OPTIONS, options);
                }

                // As in the Dynamics path, the converter sets type and fieldType on field_data and
                // on the clone, and the clone is what gets stored.
                JSONObject cloned_field = new JSONObject(field_data.toString());
                salesforceConvertJsonToUniversal(field_data, cloned_field);
                result.put(result.length(), cloned_field);
            }
            return result;

        } catch (Exception e) {
            Log.e(TAG, "salesforceGetModuleArr E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Converts the module_fields object, keyed by field name, into candidates in the order names()
     * reports. Only fields with calculated explicitly false pass, and relate, id, date, name,
     * email, float, image, assigned_user_name, fullname and datetime types are left out.
     */
    private static JSONArray suiteGetModuleArray(JSONObject modulefields) {
        if (modulefields == null) return null;
        try {
            JSONArray nameFields = modulefields.names();
            JSONArray result = new JSONArray();
            for (int i = 0; i < nameFields.length(); i++) {
                JSONObject field = modulefields.optJSONObject(nameFields.getString(i));
                if (field == null) continue;
                // optBoolean defaults to true, so a field missing "calculated" is skipped as well.
                boolean can_create = field.optBoolean(SUITECRM_PERS_FIELDS_CREATED, true);
                if (can_create) continue;
                String crm_type = field.optString(SUITECRM_PERS_FIELDS_TYPE);

                switch (crm_type) {
                    case "relate":
                    case "id":
                    case "date":
                    case "name":
                    case "email":
                    case "float":
                    case "image":
                    case "assigned_user_name":
                    case "fullname":
                    case "datetime":
                        break;
                    default:
                        JSONObject field_data = new JSONObject();
                        field_data.put(CustomFields.PR_CRM_FIELD, field.getString(SUITECRM_PERS_FIELDS_NAME));
                        field_data.put(CustomFields.PR_CRM_TYPE, crm_type);
                        String label = field.optString(SUITECRM_PERS_FIELDS_LABEL);
                        if (!TextUtils.isEmpty(label)) {
                            field_data.put(CustomFields.PR_CRM_LABEL, label);
                        }
                        // Options come either as an array, used as is when non-empty, or as an
                        // object keyed by option name, whose object values are gathered into an
                        // array in names() order; non-object values are skipped.
                        JSONArray options = field.optJSONArray(SUITECRM_PERS_FIELDS_OPTIONS);
                        if (options != null) {
                            if (options.length() > 0) field_data.put(PR_FIELD_OPTIONS, options);
                        } else {
                            JSONObject fields_options = field.optJSONObject(SUITECRM_PERS_FIELDS_OPTIONS);
                            if (fields_options != null) {
                                JSONArray opt_values_arr = new JSONArray();
                                JSONArray opt_keys = fields_options.names();
                                if (opt_keys != null && opt_keys.length() > 0)
                                    for (int j = 0; j < opt_keys.length(); j++) {
                                        String opt_key = opt_keys.optString(j);
                                        JSONObject opt_obj = fields_options.optJSONObject(opt_key);
                                        if (opt_obj == null) continue;
                                        opt_values_arr.put(opt_values_arr.length(), opt_obj);
                                    }
                                if (opt_values_arr.length() > 0) {
                                    field_data.put(PR_FIELD_OPTIONS, opt_values_arr);
                                }
                            }
                        }
                        // No conversion happens here; type, fieldType and the name/value swap of
                        // options are applied later by suiteConvertJsonToUniversal.
                        result.put(result.length(), field_data);

                        break;
                } //switch
            } //for

            return result;
        } catch (Exception e) {
            Log.e(TAG, "suiteGetModuleArr E: " + e.getMessage());
        }
        return null;
    }

    //marks every field of arr1 with its module: 0 = lead, 1 = contact
    private static JSONArray compareModuleArray(JSONArray arr1, JSONArray arr2, String subname) {
        // A null arr1 gives null. A null arr2 returns arr1 without flags; joinModuleArray then
        // flags it through addPropertyOnlyModuleItem.
        if (arr1 == null) {
            Log.e(TAG, String.format("compareModuleArr %s array NULL", subname));
            return null;
        }
        if (arr2 == null) {
            Log.e(TAG, String.format("compareModuleArr CONTRA module %s array NULL", subname));
            return arr1;
        }
        // The module comes from subname: any name containing "ead" ("lead", "Lead", "Leads") gives
        // 0, any other gives 1. Entries without a crm_field get no flag.
        boolean jcontactmodule = !subname.contains("ead");//JSON CONTACT MODULE
        try {
            for (int a = 0; a < arr1.length(); a++) {
                JSONObject obj1 = arr1.optJSONObject(a);
                if (obj1 == null) continue;
                String obj1name = obj1.optString(CustomFields.PR_CRM_FIELD);
                if (TextUtils.isEmpty(obj1name)) continue;
                for (int b = 0; b < arr2.length(); b++) {
                    JSONObject obj2 = arr2.optJSONObject(b);
                    if (obj2 == null) continue;
                    String obj2name = obj2.optString(CustomFields.PR_CRM_FIELD);
                    if (TextUtils.isEmpty(obj2name)) continue;
                    if (obj1name.equalsIgnoreCase(obj2name)) {
                        break;
                    }
                } //for b
                obj1.put(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, jcontactmodule ? 1 : 0);
            } //for a
            return arr1;

        } catch (Exception e) {
            Log.e(TAG, "compareModuleArray E: " + e.getMessage());
        }
        return arr1;
    }

    /**
     * Writes the given module flag onto every object entry of arr1 in place and returns it; used
     * when only one module's list is available.
     */
    private static JSONArray addPropertyOnlyModuleItem(JSONArray arr1, int module_value) {
        if (arr1 == null) return null;
        try {
            for (int a = 0; a < arr1.length(); a++) {
                JSONObject obj1 = arr1.optJSONObject(a);
                if (obj1 == null) continue;
                obj1.put(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, module_value); //0 = LEAD, 1 = CONTACT
            }
        } catch (Exception e) {
            Log.e(TAG, "joinModuleArr E: " + e.getMessage());
        }
        return arr1;
    }

    //rules: all lead fields + contact fields marked with module 1

    private static JSONArray joinModuleArray(JSONArray main_lead_arr, JSONArray contact_arr) {
        // With one list, that list is returned with each entry flagged (contact 1, lead 0); with
        // neither, null.
        if (main_lead_arr == null) {
            Log.e(TAG, String.format("joinModuleArr lead array NULL"));
            if (contact_arr == null) {
                Log.e(TAG, String.format("joinModuleArr contact array NULL"));
                return null;
            }
            return addPropertyOnlyModuleItem(contact_arr, 1); //return contact array
        }
        if (contact_arr == null) {
            return addPropertyOnlyModuleItem(main_lead_arr, 0); //return main array
        }
        try {
            for (int a = 0; a < contact_arr.length(); a++) {
                JSONObject obj1 = contact_arr.optJSONObject(a);
                if (obj1 == null) continue;
                // Only contact entries flagged 1 are appended. After compareModuleArray that is
                // each object entry with a crm_field, while entries it passed over read -1 and are
                // not carried over.
                int obspeci = obj1.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, -1);
                if (obspeci == 1) main_lead_arr.put(main_lead_arr.length(), obj1);
            }

        } catch (Exception e) {
            Log.e(TAG, "joinModuleArr E: " + e.getMessage());
        }
        return main_lead_arr;
    }


    //returns the "Description" field of the module, else its longest string/textarea field
    private static JSONObject salesforceGetDescriptionFieldName(JSONArray module_array, int module_data) {
        // Only entries whose module flag equals module_data, or that have none, and whose crm_type
        // is string or textarea count. A field named Description wins at once; otherwise the
        // strictly largest length wins, ties keep the earlier entry, and length 0 never qualifies.
        // Example: lengths 80, 255 and 32000 pick the 32000 one. A null array throws inside the
        // try, giving null.
        JSONObject result = null;
        JSONObject finded_desc_biggest = null;
        try {
            int biggest_desc = 0;
            for (int a = 0; a < module_array.length(); a++) {
                JSONObject obj1 = module_array.getJSONObject(a);

                String type = obj1.optString(PR_CRM_TYPE, "");
                int field_length = obj1.optInt("length", 0);
                String fieldName = obj1.optString(CustomFields.PR_CRM_FIELD, "");

                if( obj1.optInt(PR_FIELD_SPECYFIC_FOR_JSON, module_data) == module_data &&
                        ( STRING.equalsIgnoreCase(type) || TEXTAREA.equalsIgnoreCase(type) ) ) {
                    if ("Description".equalsIgnoreCase(fieldName)) {
                        finded_desc_biggest = obj1;
                        break;
                    }
                    if (field_length > biggest_desc) {
                        finded_desc_biggest = obj1;
                        biggest_desc = field_length;
                    }
                }
            }
            if (finded_desc_biggest != null) {
                result = finded_desc_biggest;
            }
        } catch (Exception e) {
            Log.e(TAG, "SFGetDescriptionFieldName E: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the first entry whose crm_field is Description, ignoring module flags; gives null
     * when there is none or module_array is null.
     */
    private static JSONObject dynamicsGetDescriptionFieldName(JSONArray module_array) {
        JSONObject finded_desc_biggest = null;
        try {
            for (int a = 0; a < module_array.length(); a++) {
                JSONObject obj1 = module_array.getJSONObject(a);
                String fieldName = obj1.optString(CustomFields.PR_CRM_FIELD, "");
                if( "Description".equalsIgnoreCase(fieldName) ) {
                    finded_desc_biggest = obj1;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "dynamicsGetDescriptionFieldName E: " + e.getMessage());
        }
        return finded_desc_biggest;
    }

    /**
     * Builds a lead set and a contact set and wraps them as data [lead, contact] with default 0. A
     * module that yields nothing is replaced by the marker {"leadSet": "null"} or {"contactSet":
     * "null"}, so the two positions never shift.
     */
    public static JSONObject getDefaultDynamics(Context context, JSONArray all_fields) {
        try {
            JSONArray lead_array = dynamicsGetDefaultModule(context, all_fields, 0);
            JSONObject result_lead = null;
            if (lead_array != null) result_lead = defaultArrayToResultJson(context, lead_array);

            JSONArray contact_array = dynamicsGetDefaultModule(context, all_fields, 1);
            JSONObject result_contact = null;
            if (contact_array != null) result_contact = defaultArrayToResultJson(context, contact_array);

            JSONArray resArr = new JSONArray();
            JSONObject null_lead = new JSONObject().put("leadSet", "null");
            resArr.put( result_lead==null?null_lead:result_lead );
            JSONObject null_contact = new JSONObject().put("contactSet", "null");
            JSONObject contact_object = result_contact==null?null_contact:result_contact;
            resArr.put( resArr.length(), contact_object );
            return getDefaultResulJsonFromDefArrays(resArr, 0);

        } catch (Exception e) {
            Log.e(TAG, "dynamicsGetDefaultModule E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Same two-set layout as getDefaultDynamics, with each set built by
     * salesforceGetDefaultModule.
     */
    public static JSONObject getDefaultSalesforce(Context context, JSONArray all_fields) {
        try {
            JSONArray lead_array = salesforceGetDefaultModule(context, all_fields, 0);
            JSONObject result_lead = null;
            if (lead_array != null) result_lead = defaultArrayToResultJson(context, lead_array);

            JSONArray contact_array = salesforceGetDefaultModule(context, all_fields, 1);
            JSONObject result_contact = null;
            if (contact_array != null) result_contact = defaultArrayToResultJson(context, contact_array);

            JSONArray resArr = new JSONArray();
            JSONObject null_lead = new JSONObject().put("leadSet", "null");
            resArr.put( result_lead==null?null_lead:result_lead );
            JSONObject null_contact = new JSONObject().put("contactSet", "null");
            JSONObject contact_object = result_contact==null?null_contact:result_contact;
            resArr.put( resArr.length(), contact_object );
            return getDefaultResulJsonFromDefArrays(resArr, 0);

        } catch (Exception e) {
            Log.e(TAG, "getDefaultSalesforce E: " + e.getMessage());
        }
        return null;
    }

    //module_data: 0 = lead, 1 = contact
    private static JSONArray salesforceGetDefaultModule(Context context, JSONArray all_fields, int module_data) {
        // The description field of the module is the catch-all: its key fills the five social and
        // note rows, and rows whose own field is missing fall back to it. With all_fields null the
        // lookup fails, the name is "", and those five rows, plus Web for contacts, get no CRM
        // data.
        JSONObject desc_field = salesforceGetDescriptionFieldName(all_fields, module_data);
        String description_sugar_name = "";
        if( desc_field != null ) description_sugar_name = desc_field.optString(CustomFields.PR_CRM_FIELD, "");

        //module LEAD DERIVATIVE
        String[] description_sugar_names = {"FirstName", "FirstName", "LastName", "Phone", "MobilePhone", "Fax", "Department", "Title", "Company", "Website",
                "Email", "Street", "City", "State", "PostalCode", "Country", description_sugar_name, description_sugar_name, description_sugar_name, description_sugar_name, description_sugar_name};

        // Only FirstName, LastName, Work and Email stay fixed.
        boolean[] fixes =       {true, false, true, true, false, false, false, false, false, false,
                true, false, false, false, false, false, false, false, false, false, false};

        // Types and labels (next array) are read only when building synthetic targets, that is
        // when all_fields is null.
        String[] crm_types =    {STRING, STRING, STRING, "phone", "phone", "phone", STRING, STRING, "string", "url",
                "email", TEXT, STRING, STRING, STRING, STRING, TEXT, TEXT, TEXT, TEXT, TEXT};
        String[] crm_labels =   {"First Name", "Middle Name", "Last Name", "Office Phone", "Mobile", "Fax", "Department", "Title",
                "Account Name", "Website", "Email Address", "Address Street", "Address City", "Address State", "Address Postalcode", "Address Country",
                "Skype", "Twitter", "Facebook", "LinkedIn", "Description"};

        int counter_items = 0;
        boolean no_all_fields = all_fields == null;

        JSONArray fields = createDefaultJSONConfig(context);
        try {
            context.getResources();
            for (int i = 0; i < fieldsCRM.length; i++) {
                JSONObject field = fields.getJSONObject(i);
                if (!fixes[i]) field.put(PR_FIX, false);
                String sugar_name = description_sugar_names[i];
                // Per-module overrides: for leads Department goes to Title; for contacts Company
                // goes to AccountId, Web to the description field, and the address rows to their
                // Mailing variants, e.g. Street becomes MailingStreet.
                switch (fieldsCRM[i]) {
                    case OCR_DEPARTMENT:
                        if( module_data == 0 ) sugar_name = "Title";
                        break;
                    case OCR_COMPANY:
                        if( module_data > 0 ) sugar_name = "AccountId";
                        break;
                    case OCR_WEB:
                        if( module_data > 0 ) sugar_name = description_sugar_name;
                        break;
                    case OCR_STREET:
                    case OCR_CITY:
                    case OCR_REGION:
                    case OCR_ZIP:
                    case OCR_COUNTRY:
                        if( module_data > 0 ) sugar_name = "Mailing" + sugar_name;
                        break;
                }
                // An empty name can come only from the description slot when no description field
                // exists; such rows keep their OCR entry without CRM data.
                if( TextUtils.isEmpty(sugar_name) ) continue;

                field.put(CustomFields.PR_CRM_FIELD, sugar_name);

                JSONObject crm_field = null;//DEFAULT CRM FIELD
                if (!no_all_fields) {
                    for (int f = 0; f < all_fields.length(); f++) {
                        crm_field = all_fields.getJSONObject(f);
                        // Entries of the other module are skipped; an entry without a flag matches
                        // either module.
                        int inner = crm_field.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, module_data);//filter by lead/contact
                        String crm_name = crm_field.optString(CustomFields.PR_CRM_FIELD);
                        if( inner == module_data && sugar_name.equalsIgnoreCase( crm_name )) {
                            break; //found default field
                        }
                        crm_field = null;
                    }
                    if(crm_field == null) {
                        // A contact AccountId missing from all_fields gets a synthetic id-typed
                        // entry of length 20.
                        if( module_data > 0 && "AccountId".equalsIgnoreCase(sugar_name) ) {
                            crm_field = new JSONObject();
                            crm_field.put( PR_CRM_FIELD, "AccountId" );
                            crm_field.put( PR_CRM_LABEL, "Account ID" );
                            crm_field.put( PR_CRM_TYPE, "id" );
                            crm_field.put( "length", 20 );
                        } else {
                            Log.e(TAG, "getDefaultSF dont find field: " + fieldsCRM[i]);
                            // Otherwise the row is remapped to the description field; with none it
                            // is skipped and keeps the name set above without CRM data.
                            if (desc_field == null) continue;
                            field.put(CustomFields.PR_CRM_FIELD, description_sugar_name);
                            crm_field = desc_field;
                        }
                    }
                } else {
                    crm_field = new JSONObject();
                    crm_field.put( PR_CRM_FIELD, sugar_name );
                    crm_field.put( PR_CRM_LABEL, crm_labels[i] );
                    crm_field.put( PR_CRM_TYPE, crm_types[i] );
                }

                counter_items++;
                salesforceConvertJsonToUniversal(crm_field, field);
                // The lead Department row, mapped to Title, gets length 128 after conversion, so
                // the value copied by the converter is replaced.
                if( OCR_DEPARTMENT.equalsIgnoreCase(fieldsCRM[i]) && module_data == 0 ) field.put("length",128);
            }
            // No mapped row gives null, which the caller turns into the leadSet or contactSet
            // marker.
            if( counter_items == 0 ) return null;

            // The campaign entry is visible but disabled, with a select control; appended as
            // position 21, it joins the "other" group.
            JSONObject field = new JSONObject();
            field.put(CustomFields.PR_CRM_FIELD, CAMPAIGN_TYPE);
            field.put(PR_FIX, true);
            field.put(PR_IGNORE, false);
            field.put(PR_VISIBLE, true);
            field.put(PR_CRM_TYPE, CAMPAIGN_TYPE);
            field.put(PR_ENABLE, false);
            field.put(PR_OCR_LABEL, CAMPAIGN);
            field.put(PR_CRM_LABEL, CAMPAIGN);
            field.put(PR_TYPE, STRING);
            field.put(PR_FIELD_TYPE, "select");
            fields.put(fields.length(), field);

            return fields;

        } catch (Exception e) {
            Log.e(TAG, "SFGetDefaultModule E: " + e.getMessage());
        }
        return null;
    }

    //module_data: 0 = lead, 1 = contact
    private static JSONArray dynamicsGetDefaultModule(Context context, JSONArray all_fields, int module_data) {
        // Follows the salesforceGetDefaultModule steps with Dynamics attribute names: the social
        // and note rows are named Description, rows whose attribute is missing fall back to the
        // Description entry, and only the lead set gets the campaign entry.
        JSONObject desc_field = dynamicsGetDescriptionFieldName(all_fields);

        String[] dynamics_names = {"FirstName", "FirstName", "LastName", "Telephone1", "MobilePhone", "Fax", "Department",
                "JobTitle", "CompanyName", "WebSiteUrl", "EMailAddress1", "Address1_Line1", "Address1_City",
                "Address1_StateOrProvince", "Address1_PostalCode", "Address1_Country", "Description", "Description",
                "Description", "Description", "Description"};

        boolean[] fixes =       {true, false, true, true, false, false, false, false, false, false,
                true, false, false, false, false, false, false, false, false, false, false};

        String[] crm_types =    {STRING, STRING, STRING, STRING, STRING, STRING, STRING, STRING, STRING, STRING,
                STRING, STRING, STRING, STRING, STRING, STRING, TEXT, TEXT, TEXT, TEXT, TEXT};
        String[] crm_labels =   {"First Name", "Middle Name", "Last Name", "Office Phone", "Mobile", "Fax", "Department", "Title",
                "Account Name", "Website", "Email Address", "Address Street", "Address City", "Address State", "Address Postalcode", "Address Country",
                "Skype", "Twitter", "Facebook", "LinkedIn", "Description"};

        int counter_items = 0;
        boolean no_all_fields = all_fields == null;

        JSONArray fields = createDefaultJSONConfig(context);
        try {
            context.getResources();
            for (int i = 0; i < fieldsCRM.length; i++) {
                JSONObject field = fields.getJSONObject(i);
                if (!fixes[i]) field.put(PR_FIX, false);
                String dynamics_name = dynamics_names[i];
                switch (fieldsCRM[i]) {
                    case OCR_DEPARTMENT:
                        // Lead Department goes to JobTitle; contact Company goes to
                        // ParentCustomerId, created below as a synthetic id field when all_fields
                        // lacks it.
                        if( module_data == 0 ) dynamics_name = "JobTitle";
                        break;
                    case OCR_COMPANY:
                        if( module_data > 0 ) dynamics_name = DYNAMICS_ACCOUNT_ID_FIELD;
                        break;
                }
                if( TextUtils.isEmpty(dynamics_name) ) continue;

                field.put(CustomFields.PR_CRM_FIELD, dynamics_name);

                JSONObject crm_field = null;//DEFAULT CRM FIELD
                if (!no_all_fields) {
                    for (int f = 0; f < all_fields.length(); f++) {
                        crm_field = all_fields.getJSONObject(f);
                        int inner = crm_field.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, module_data);//filter by lead/contact
                        String crm_name = crm_field.optString(CustomFields.PR_CRM_FIELD);
                        if( inner == module_data && dynamics_name.equalsIgnoreCase( crm_name )) {
                            break; //found default field
                        }
                        crm_field = null;
                    }
                    if(crm_field == null) {
                        if( module_data > 0 && DYNAMICS_ACCOUNT_ID_FIELD.equalsIgnoreCase(dynamics_name) ) {
                            crm_field = new JSONObject();
                            crm_field.put( PR_CRM_FIELD, DYNAMICS_ACCOUNT_ID_FIELD );
                            crm_field.put( PR_CRM_LABEL, "Account ID" );
                            crm_field.put( PR_CRM_TYPE, "id" );
                            crm_field.put( "length", 20 );
                        } else {
                            Log.e(TAG, "dynamicsGetDefaultModule dont find field: " + fieldsCRM[i]);
                            if (desc_field == null) continue;
                            field.put(CustomFields.PR_CRM_FIELD, "Description");
                            crm_field = desc_field;
                        }
                    }
                } else {
                    crm_field = new JSONObject();
                    crm_field.put( PR_CRM_FIELD, dynamics_name );
                    crm_field.put( PR_CRM_LABEL, crm_labels[i] );
                    crm_field.put( PR_CRM_TYPE, crm_types[i] );
                }

                counter_items++;
                dynamicsConvertJsonToUniversal(crm_field, field);
            }
            if( counter_items == 0 ) return null;

            // The campaign entry, keyed CampaignId, is appended to the lead set only and lands in
            // the "other" group.
            if (module_data == 0) {
                JSONObject field = new JSONObject();
                field.put(CustomFields.PR_CRM_FIELD, DYNAMICS_CAMPAIGN_ID_FIELD);
                field.put(PR_FIX, true);
                field.put(PR_IGNORE, false);
                field.put(PR_VISIBLE, true);
                field.put(PR_CRM_TYPE, CAMPAIGN_TYPE);
                field.put(PR_ENABLE, false);
                field.put(PR_OCR_LABEL, CAMPAIGN);
                field.put(PR_CRM_LABEL, CAMPAIGN);
                field.put(PR_TYPE, STRING);
                field.put(PR_FIELD_TYPE, "select");
                fields.put(fields.length(), field);
            }

            return fields;

        } catch (Exception e) {
            Log.e(TAG, "dynamicsGetDefaultModule E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Maps Dynamics attribute types to generic ones: Picklist and Boolean give enumeration/radio,
     * Memo string/textarea, others string/text. Values are written to dyn_field, then crm_type,
     * crm_label, type, fieldType and length are copied to res_field as strings when non-empty; the
     * same options array is placed on res_field, and mandatory defaults to false.
     */
    private static void dynamicsConvertJsonToUniversal(JSONObject dyn_field, JSONObject res_field) {
        try {
            String fieldName = res_field.optString(CustomFields.PR_CRM_FIELD);
            String crmType = dyn_field.optString(PR_CRM_TYPE); //origin type

            String fieldTypeStr = TEXT;
            String ocrTypeStr = STRING;

            if("Picklist".equalsIgnoreCase(crmType) || "Boolean".equalsIgnoreCase(crmType)) {
                ocrTypeStr = ENUMERATION;
                fieldTypeStr="radio";
            } else if ("Memo".equalsIgnoreCase(crmType)) {
                fieldTypeStr=TEXTAREA;
            }

            dyn_field.put(PR_TYPE, ocrTypeStr);
            dyn_field.put(PR_FIELD_TYPE, fieldTypeStr);

            String[] field_keys = {PR_CRM_TYPE, PR_CRM_LABEL, PR_TYPE, PR_FIELD_TYPE, "length"};
            for (String field_key : field_keys) {
                String val = dyn_field.optString(field_key);
                if (TextUtils.isEmpty(val)) {
                    Log.e(TAG, "dynConvertJsonToUniversal dont SET " + field_key);
                    continue;
                }
                res_field.put(field_key, val);
            }

            JSONArray options = dyn_field.optJSONArray(PR_FIELD_OPTIONS);
            if (options != null) res_field.put(PR_FIELD_OPTIONS, options);
            res_field.put(PR_MANDATORY, dyn_field.optBoolean(PR_MANDATORY, false));

        } catch (Exception e) {
            Log.e(TAG, "dynConvertJsonToUniversal E: " + e.getMessage());
        }
    }

    /**
     * picklist and boolean give enumeration/radio, multipicklist enumeration/checkbox, textarea
     * string/textarea, and every other type, including url, phone, email and id, string/text.
     * Copying works as in dynamicsConvertJsonToUniversal, so a length of 0 is copied as "0", since
     * only empty strings are skipped.
     */
    private static void salesforceConvertJsonToUniversal(JSONObject src_field, JSONObject res_field) {
        try {
            String fieldName = res_field.optString(CustomFields.PR_CRM_FIELD);
            String crmType = src_field.optString(PR_CRM_TYPE); //origin type

            String fieldTypeStr = TEXT;
            String ocrTypeStr = STRING;

            if("picklist".equalsIgnoreCase(crmType) || "boolean".equalsIgnoreCase(crmType)) {
                ocrTypeStr = ENUMERATION;
                fieldTypeStr="radio";
            } else if ("multipicklist".equalsIgnoreCase(crmType)) {
                fieldTypeStr="checkbox";
                ocrTypeStr = ENUMERATION;
            } else if (TEXTAREA.equalsIgnoreCase(crmType)) {
                fieldTypeStr=TEXTAREA;
            }
            src_field.put(PR_TYPE, ocrTypeStr);
            src_field.put(PR_FIELD_TYPE, fieldTypeStr);

            String[] field_keys = {PR_CRM_TYPE, PR_CRM_LABEL, PR_TYPE, PR_FIELD_TYPE, "length"};
            for (String field_key : field_keys) {
                String val = src_field.optString(field_key);
                if (TextUtils.isEmpty(val)) {
                    Log.e(TAG, "sfConvertJsonToUniversal dont SET " + field_key);
                    continue;
                }
                res_field.put(field_key, val);
            }

            JSONArray options = src_field.optJSONArray(PR_FIELD_OPTIONS);
            if (options != null) res_field.put(PR_FIELD_OPTIONS, options);
            res_field.put(PR_MANDATORY, src_field.optBoolean(PR_MANDATORY, false));

        } catch (Exception e) {
            Log.e(TAG, "sfConvertJsonToUniversal E: " + e.getMessage());
        }
    }

    /**
     * Builds two sets from one lookup that ignores module flags: data[0] is the OCR-side list and
     * data[1] a copy with other targets (AccountId for Company, Description for Web, Mailing
     * variants for address rows). With all_fields present, a row whose name is not found gets no
     * CRM data and no copy.
     */
    public static JSONObject getDefaultSalesforce_OLD(Context context, JSONArray all_fields) {
        String[] sugar_names = {"FirstName", "FirstName", "LastName", "Phone", "MobilePhone", "Fax", "Department", "Title", "Company", "Website",
                "Email", "Street", "City", "State", "PostalCode", "Country", "Description", "Description", "Description", "Description", "Description"};
        boolean[] fixes =       {true, false, true, true, false, false, false, false, true, false,
                true, false, false, false, false, false, false, false, false, false, false};

        String[] crm_types =    {STRING, STRING, STRING, "phone", "phone", "phone", STRING, STRING, STRING, "url",
                "email", "text", STRING, STRING, STRING, STRING, TEXT, TEXT, TEXT, TEXT, TEXT};
        String[] crm_labels =   {"First Name", "First Name", "Last Name", "Office Phone", "Mobile", "Fax", "Department", "Title",
                "Account Name", "Website", "Email Address", "Address Street", "Address City", "Address State", "Address Postalcode", "Address Country",
                "Skype", "Twitter", "Facebook", "LinkedIn", "Description"};

        boolean no_all_fields = all_fields == null;

        JSONArray fields = createDefaultJSONConfig(context);
        JSONArray result = new JSONArray();
        try {
            context.getResources();
            for (int i = 0; i < fieldsCRM.length; i++) {
                JSONObject field = fields.getJSONObject(i);

                if (!fixes[i]) field.put(PR_FIX, false);
                field.put(CustomFields.PR_CRM_FIELD, sugar_names[i]);

                JSONObject crm_field = null;//DEFAULT CRM FIELD
                if (!no_all_fields) {
                    for (int f = 0; f < all_fields.length(); f++) {
                        crm_field = all_fields.getJSONObject(f);
                        int inner = crm_field.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, -1);
                        String crm_name = crm_field.optString(CustomFields.PR_CRM_FIELD);
                        if (sugar_names[i].equalsIgnoreCase(crm_name)) break; //found default field
                        crm_field = null;
                    }
                    if (crm_field == null) {
                        Log.e(TAG, "getDefaultSuite dont find field: " + fieldsCRM[i]);
                        continue;
                    }
                } else {
                    crm_field = new JSONObject();
                    crm_field.put(CustomFields.PR_CRM_FIELD, sugar_names[i]);
                    crm_field.put(PR_CRM_LABEL, crm_labels[i]);
                    crm_field.put(PR_CRM_TYPE, crm_types[i]);
                }
                salesforceConvertJsonToUniversal(crm_field, field);

                //save with new fieldname for CRM fields
                String field_for_clone = field.toString();
                JSONObject result_field = new JSONObject(field_for_clone);

                switch (fieldsCRM[i]){
                    // The Department replacement is made on field after the copy, so it lands in
                    // data[0] only; the other cases change result_field and land in data[1] only.
                    case OCR_DEPARTMENT: //replace with department field name
                        field.put(CustomFields.PR_CRM_FIELD, "Title");
                        field.put(PR_CRM_TYPE, STRING);
                        field.put(PR_CRM_LABEL, "Title");
                        field.put("length", 128);
                        break;
                    case OCR_COMPANY:
                        result_field.put(CustomFields.PR_CRM_FIELD, "AccountId");
                        result_field.put(PR_CRM_LABEL, "Account ID");
                        break;
                    case OCR_WEB: //write web site field into Description field
                        result_field.put(CustomFields.PR_CRM_FIELD, "Description");
                        result_field.put(PR_CRM_TYPE, TEXTAREA);
                        result_field.put(PR_CRM_LABEL, "Description");
                        result_field.put("length", 32000);
                        break;
                    case OCR_STREET:
                    case OCR_CITY:
                    case OCR_REGION:
                    case OCR_ZIP:
                    case OCR_COUNTRY:
                        result_field.put( CustomFields.PR_CRM_FIELD, "Mailing"+ sugar_names[i] );
                        break;
                }
                result.put(result.length(), result_field);

            } //for
            JSONObject ocr_results = defaultArrayToResultJson(context, fields);
            JSONObject res_results = defaultArrayToResultJson(context, result);

            JSONArray resArr = new JSONArray();
            resArr.put( ocr_results );
            resArr.put(resArr.length(), res_results);
            return getDefaultResulJsonFromDefArrays(resArr, 0);

        } catch (Exception e) {
            Log.e(TAG, "getDefaultSF E: " + e.getMessage());
        }
        return null;
    }

    //SUITECRM
    public static JSONObject getDefaultSuite(Context context, JSONArray all_fields) {
        // Builds two sets: data[0] maps OCR fields to Suite field names as found, and data[1] is
        // the same list with Company sent to the account_id relation. Both gain a hidden
        // assigned-user entry and a visible campaign entry at positions 21 and 22, which land in
        // the "other" group.
        String[] sugar_names = {"first_name", "first_name", "last_name", "phone_work", "phone_mobile", "phone_fax", "department", "title",
                "account_name", "website", "email1", "primary_address_street", "primary_address_city", "primary_address_state", "primary_address_postalcode", "primary_address_country",
                "description", "description", "description", "description", "description"};

        // Fields left editable: MiddleName, Department, Company, Skype, Twitter, Facebook and
        // LinkedIn.
        boolean[] fixes = {true, false, true, true, true, true, false, true,
                false, true, true, true, true, true, true, true,
                false, false, false, false, true};

        String[] crm_types = {VARCHAR, VARCHAR, VARCHAR, "phone", "phone", "phone", VARCHAR, VARCHAR,
                VARCHAR, "url", VARCHAR, VARCHAR, VARCHAR, VARCHAR, VARCHAR, VARCHAR,
                TEXT, TEXT, TEXT, TEXT, TEXT};
        String[] crm_labels = {"First Name", "Middle Name", "Last Name", "Office Phone", "Mobile", "Fax", "Department", "Title",
                "Account Name", "Website", "Email Address", "Address Street", "Address City", "Address State", "Address Postalcode", "Address Country",
                "Skype", "Twitter", "Facebook", "LinkedIn", "Description"};


        boolean no_all_fields = all_fields == null;

        JSONArray fields = createDefaultJSONConfig(context);
        JSONArray result = new JSONArray();
        try {
            context.getResources();
            for (int i = 0; i < fieldsCRM.length; i++) {
                JSONObject field = fields.getJSONObject(i);

                if (!fixes[i]) field.put(PR_FIX, false);
                field.put(CustomFields.PR_CRM_FIELD, sugar_names[i]);

                JSONObject crm_field = null;//DEFAULT CRM FIELD
                // Module flags are ignored, so the first entry with the name in the joined list
                // wins, which is the lead one when both modules have it.
                if (!no_all_fields) {
                    for (int f = 0; f < all_fields.length(); f++) {
                        crm_field = all_fields.getJSONObject(f);
                        String crm_name = crm_field.optString(CustomFields.PR_CRM_FIELD);
                        if (sugar_names[i].equalsIgnoreCase(crm_name)) break; //found default field
                        crm_field = null;
                    }
                    // A name missing from all_fields skips conversion and the copy, so that row
                    // appears in data[0] without CRM data and is absent from data[1].
                    if (crm_field == null) {
                        Log.e(TAG, "getDefaultSuite dont find field: " + fieldsCRM[i]);
                        continue;
                    }
                } else {
                    crm_field = new JSONObject();
                    crm_field.put(CustomFields.PR_CRM_FIELD, sugar_names[i]);
                    crm_field.put(PR_CRM_LABEL, crm_labels[i]);
                    crm_field.put(PR_CRM_TYPE, crm_types[i]);
                }
                // Conversion also swaps the options of the all_fields entry in place; see
                // suiteConvertJsonToUniversal.
                suiteConvertJsonToUniversal(crm_field, field);

                String field_for_clone = field.toString();
                JSONObject result_field = new JSONObject(field_for_clone);
                if (fieldsCRM[i].equalsIgnoreCase(OCR_COMPANY)) {
                    result_field.put(CustomFields.PR_CRM_FIELD, "account_id");
                    result_field.put(PR_CRM_LABEL, "Account ID");
                    result_field.put(PR_CRM_TYPE, "relate");
                    result_field.put(PR_FIELD_TYPE, "select");
                }
                result.put(result.length(), result_field);

            } //for
            //add fixed CRM assigned user field

            JSONObject field = new JSONObject();
            // The assigned-user entry is hidden and disabled, with a relate type and a select
            // control.
            field.put(CustomFields.PR_CRM_FIELD, "assigned_user_id");
            field.put(PR_FIX, true);
            field.put(PR_IGNORE, false);
            field.put(PR_VISIBLE, false);
            field.put(PR_CRM_TYPE, "relate");
            field.put(PR_ENABLE, false);
            field.put(PR_OCR_LABEL, "Assigned User");
            field.put(PR_CRM_LABEL, "Assigned User");
            field.put(PR_TYPE, VARCHAR);
            field.put(PR_FIELD_TYPE, "select");
            fields.put(fields.length(), field);

            // Each appended entry is copied through toString so the two sets never hold the same
            // object.
            String field_for_clone = field.toString();
            JSONObject result_field = new JSONObject(field_for_clone);
            result.put(result.length(), result_field);

            //add fixed CRM campaign field

            field = new JSONObject();
            field.put(CustomFields.PR_CRM_FIELD, "campaign_id");
            field.put(PR_FIX, true);
            field.put(PR_IGNORE, false);
            field.put(PR_VISIBLE, true);
            field.put(PR_CRM_TYPE, CAMPAIGN_TYPE);
            field.put(PR_ENABLE, false);
            field.put(PR_OCR_LABEL, CAMPAIGN);
            field.put(PR_CRM_LABEL, CAMPAIGN);
            field.put(PR_TYPE, VARCHAR);
            field.put(PR_FIELD_TYPE, "select");
            fields.put(fields.length(), field);

            field_for_clone = field.toString();
            result_field = new JSONObject(field_for_clone);
            result.put(result.length(), result_field);

            JSONObject ocr_results = defaultArrayToResultJson(context, fields);
            JSONObject res_results = defaultArrayToResultJson(context, result);

            JSONArray resArr = new JSONArray();
            resArr.put( ocr_results );
            resArr.put(resArr.length(), res_results);
            return getDefaultResulJsonFromDefArrays(resArr, 0);

        } catch (Exception e) {
            Log.e(TAG, "getDefaultSuite E: " + e.getMessage());
        }
        return null;
    }


    /**
     * Maps Suite types: enum and bool give enumeration/radio, multienum enumeration/checkbox, text
     * string/textarea, others string/text. Here fieldType holds the value stored under type and
     * ocrType the one stored under fieldType. Values are written to src_field, then non-empty
     * crm_type, crm_label, type and fieldType are copied to res_field.
     */
    private static void suiteConvertJsonToUniversal(JSONObject src_field, JSONObject res_field) {
        try {
            String crm_field = res_field.optString(CustomFields.PR_CRM_FIELD);
            String crmType = src_field.optString(PR_CRM_TYPE); //origin type
            String fieldType = STRING;
            String ocrType = TEXT;

            if(ENUM.equalsIgnoreCase(crmType) || "bool".equalsIgnoreCase(crmType)) {
                fieldType = ENUMERATION;
                ocrType="radio";
            } else if ("multienum".equalsIgnoreCase(crmType)) {
                ocrType="checkbox";
                fieldType = ENUMERATION;
            } else if (TEXT.equalsIgnoreCase(crmType)) {
                ocrType=TEXTAREA;
            }
            src_field.put(PR_TYPE, fieldType);
            src_field.put(PR_FIELD_TYPE, ocrType);

            String[] field_keys = {PR_CRM_TYPE, PR_CRM_LABEL, PR_TYPE, PR_FIELD_TYPE};
            for (String field_key : field_keys) {
                String val = src_field.optString(field_key);
                if (TextUtils.isEmpty(val)) {
                    Log.e(TAG, "suiteConvertJsonToUniversal dont SET " + field_key);
                    continue;
                }
                res_field.put(field_key, val);
            }

            //swap name / value of options once
            JSONArray options = src_field.optJSONArray(PR_FIELD_OPTIONS);
            if (options != null) {
                for (int b = 0; b < options.length(); b++) {
                    JSONObject option = options.getJSONObject(b);
                    String name = option.getString("name");
                    String value = option.getString("value");
                    // Each option's name and value are exchanged once and marked changed, so a
                    // later call on the same options leaves them alone; options whose name equals
                    // value are not touched. Example: {name: a, value: b} becomes {name: b, value:
                    // a, changed: true}. An option missing name or value throws, ending the
                    // conversion after the keys already copied.
                    if (name.equals(value) || option.optBoolean("changed", false)) continue;
                    option.put("name", value);
                    option.put("value", name);
                    option.put("changed", true);
                }
                // The array edited in src_field is the same one placed on res_field.
                res_field.put(PR_FIELD_OPTIONS, options);
            }
            res_field.put(PR_MANDATORY, src_field.optBoolean(PR_MANDATORY, false));

        } catch (Exception e) {
            Log.e(TAG, "suiteConvertJsonToUniversal E: " + e.getMessage());
        }
    }

    /**
     * Returns copies of fields of the given module whose crm_type equals ocrFieldCrmType or is
     * varchar or text; each copy gets type string and fieldType textarea for text, text otherwise.
     * Example: with ocrFieldCrmType "phone" it returns the phone, varchar and text fields.
     */
    public static JSONArray getListAccessFieldsForOcrSuite(String ocrField, String ocrFieldCrmType, JSONArray customFieldsArray, int module_flag) {
        if (TextUtils.isEmpty(ocrField)) {
            Log.e(TAG, "getListAccessFieldsForOcrSuite fieldName - empty");
            return null;
        }
        if (customFieldsArray == null) {
            Log.e(TAG, "getListAccessFieldsForOcrSuite customFieldsArray - empty");
            return null;
        }

        try {
            JSONArray fields = new JSONArray(customFieldsArray.toString());
            JSONArray result = new JSONArray();

            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                int inner_flag = field.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, module_flag);
                if (inner_flag != module_flag) continue; //other module
                String crm_type = field.optString(PR_CRM_TYPE, "");

                if (crm_type.equalsIgnoreCase(ocrFieldCrmType) || VARCHAR.equalsIgnoreCase(crm_type) || TEXT.equalsIgnoreCase(crm_type)) {
                    JSONObject cloned_field = new JSONObject(field.toString());
                    String crmType = TEXT;
                    if (TEXT.equalsIgnoreCase(crm_type)) crmType = TEXTAREA;
                    cloned_field.put(PR_TYPE, STRING);
                    cloned_field.put(PR_FIELD_TYPE, crmType);
                    result.put(result.length(), cloned_field);
                }
            }
            return result;

        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrSuite E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Uses the Suite-variant rule with String and Memo as the types admitted for any OCR field,
     * Memo giving textarea. A null customFieldsArray throws inside the try and gives null.
     */
    public static JSONArray getListAccessFieldsForOcrDynamics(String ocrField, String ocrFieldCrmType, JSONArray customFieldsArray, int module_flag) {
        try {
            JSONArray fields = new JSONArray(customFieldsArray.toString());
            JSONArray result = new JSONArray();

            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                int inner_flag = field.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, module_flag);
                if (inner_flag != module_flag) continue; //other module
                String crm_type = field.optString(PR_CRM_TYPE, "");

                if (crm_type.equalsIgnoreCase(ocrFieldCrmType) || STRING.equalsIgnoreCase(crm_type) || "Memo".equalsIgnoreCase(crm_type)) {

                    JSONObject cloned_field = new JSONObject(field.toString());
                    String crmType = TEXT;
                    if ("Memo".equalsIgnoreCase(crm_type)) crmType = TEXTAREA;
                    cloned_field.put(PR_TYPE, STRING);
                    cloned_field.put(PR_FIELD_TYPE, crmType);
                    result.put(result.length(), cloned_field);
                }
            }
            return result;

        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrDynamics E: " + e.getMessage());
        }
        return null;
    }

    /**
     * string and textarea fields are admitted for any OCR field; textarea copies get fieldType
     * textarea and all others text.
     */
    public static JSONArray getListAccessFieldsForOcrSalesforce(String ocrField, String ocrFieldCrmType, JSONArray customFieldsArray, int module_flag) {
        try {
            JSONArray fields = new JSONArray(customFieldsArray.toString());
            JSONArray result = new JSONArray();

            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                int inner_flag = field.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, module_flag);
                if (inner_flag != module_flag) continue; //other module
                String crm_type = field.optString(PR_CRM_TYPE, "");
                if (crm_type.equalsIgnoreCase(ocrFieldCrmType)
                        || STRING.equalsIgnoreCase(crm_type) || TEXTAREA.equalsIgnoreCase(crm_type)
                ) {
                    JSONObject cloned_field = new JSONObject(field.toString());
                    String crmType = TEXTAREA;
                    if (!TEXTAREA.equalsIgnoreCase(crm_type)) crmType = TEXT;
                    cloned_field.put(PR_TYPE, STRING);
                    cloned_field.put(PR_FIELD_TYPE, crmType);
                    result.put(result.length(), cloned_field);
                }
            }
            return result;

        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrSalesforce E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns converted copies of fields of the given module whose crm_field is not yet used. The
     * copy is taken before conversion, but suiteConvertJsonToUniversal places the source's swapped
     * options on it and writes type, fieldType and those swapped options back into new_crm_fields.
     */
    public static JSONArray getListAccessFieldsSuite(JSONObject usedFields, JSONArray new_crm_fields, int module_flag) {
        try {
            String fields_for_check = getUsedCrmFieldToStr(usedFields);
            if (TextUtils.isEmpty(fields_for_check)) {
                Log.e(TAG, "getListAccessFieldsSuite empty usedfield str");
                return null;
            }

            JSONArray result = new JSONArray();
            for (int i = 0; i < new_crm_fields.length(); i++) {
                JSONObject field = new_crm_fields.getJSONObject(i);
                int inner_flag = field.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, module_flag);
                if (inner_flag != module_flag) continue; //other module

                String crm_field = field.optString(PR_CRM_FIELD);
                if (TextUtils.isEmpty(crm_field)) continue;

                if (fields_for_check.contains("*" + crm_field + "*")) continue;

                JSONObject cloned_field = new JSONObject(field.toString());
                suiteConvertJsonToUniversal(field, cloned_field);
                result.put(result.length(), cloned_field);
            } //for
            return result;

        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsSuite E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Same selection as getListAccessFieldsSuite with the Dynamics converter, which also writes
     * type and fieldType back onto the new_crm_fields entries.
     */
    public static JSONArray getListAccessFieldsDynamics(JSONObject usedFields, JSONArray new_crm_fields, int module_flag) {
        try {
            String fields_for_check = getUsedCrmFieldToStr(usedFields);
            if (TextUtils.isEmpty(fields_for_check)) {
                Log.e(TAG, "getListAccessFieldsDynamics empty usedfield str");
                return null;
            }

            JSONArray result = new JSONArray();
            for (int i = 0; i < new_crm_fields.length(); i++) {
                JSONObject field = new_crm_fields.getJSONObject(i);
                int inner_flag = field.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, module_flag);
                if (inner_flag != module_flag) continue; //other module
                String crm_field = field.optString(PR_CRM_FIELD);
                if (TextUtils.isEmpty(crm_field)) continue;
                if (fields_for_check.contains("*" + crm_field + "*")) continue;

                JSONObject cloned_field = new JSONObject(field.toString());
                dynamicsConvertJsonToUniversal(field, cloned_field);
                result.put(result.length(), cloned_field);
            } //for
            return result;

        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsDynamics E: " + e.getMessage());
        }
        return null;
    }

    /**
     * Same selection with the Salesforce converter, which also writes type and fieldType back onto
     * the new_crm_fields entries.
     */
    public static JSONArray getListAccessFieldsSalesforce(JSONObject usedFields, JSONArray new_crm_fields, int module_flag) {
        try {
            String fields_for_check = getUsedCrmFieldToStr(usedFields);
            if (TextUtils.isEmpty(fields_for_check)) {
                Log.e(TAG, "getListAccessFieldsSalesforce empty usedfield str");
                return null;
            }

            JSONArray result = new JSONArray();
            for (int i = 0; i < new_crm_fields.length(); i++) {
                JSONObject field = new_crm_fields.getJSONObject(i);
                int inner_flag = field.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, module_flag);
                if (inner_flag != module_flag) continue; //other module
                String crm_field = field.optString(PR_CRM_FIELD);

                if (TextUtils.isEmpty(crm_field)) continue;
                if (fields_for_check.contains("*" + crm_field + "*")) continue;

                JSONObject cloned_field = new JSONObject(field.toString());
                salesforceConvertJsonToUniversal(field, cloned_field);
                result.put(result.length(), cloned_field);
            } //for
            return result;

        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsSalesforce E: " + e.getMessage());
        }
        return null;
    }
}
