package com.fenvidex.businesscardreader;
import android.content.Context;
import android.text.TextUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    private static final String[] bcrFieldsForSuiteCrm = {"MiddleName","FirstName", "LastName",
                                                          "Work", "Mobile", "Home",	"Fax",
                                                          "Company", "JobPosition" , "JobDepartment",
                                                          "Web", "Email", "StreetAddress",
                                                          "City", "Region", "ZipCode", "Country",
                                                          "LeadSource", "DescrWithoutUrls"};

    private static final String[] crmFieldsForSuiteCrm = {"MiddleName","first_name", "last_name",
                                                          "phone_work", "phone_mobile", "phone_home", "phone_fax",
                                                          "account_name","title", "department",
                                                          "website", "email1", "primary_address_street",
                                                          "primary_address_city", "primary_address_state", "primary_address_postalcode", "primary_address_country",
                                                          "lead_source", "description"};

    // Custom field setting items
    private List<Object> cstmItemsList;
    private int cstmFieldItem = 0;

	/**
	 * Seek Company Id for SuiteCRM
	 * @param companyName - Company Name for seek
	 * @param session - session for CRM
	 */
	private String suiteSeekCompanyId(Context ctx, String companyName, String session){
		try{
			//Seek_company
            if(TextUtils.isEmpty(session)) return null;

			String apiUrl = Crm.getSuiteCrmApiUrl(CrmData.getCrmUrl(ctx));
			String urlS = String.format("{\"session\":\"%s\",\"search_string\":%s,\"modules\":[\"Accounts\"],\"offset\":0,\"max_results\":100," +
                    "\"id\":\"\",\"select_fields\":[\"id\",\"name\"],\"unified_search_only\":true,\"deleted\":\"FALSE\"}", session, JSONObject.quote(companyName));
			urlS = apiUrl + "?method=search_by_module&input_type=json&response_type=json&rest_data=" +
					URLEncoder.encode(urlS, "UTF-8");

			Log.d("CardData", "suiteSeekCompanyId; company = " + companyName, 5);

			Log.d("CardData", "suiteSeekCompanyId; url = " + apiUrl, 5);
			String[] retS = Crm.suiteRequest(ctx, 1, urlS, "", "");
			if(null == retS) return null;
			if(!"200".equalsIgnoreCase(retS[0])) return null;

            if(retS[1].length() < 100) return null;

			JSONObject retJson = new JSONObject(retS[1]);
            String entryRet = retJson.getJSONArray("entry_list").toString();
			JSONArray jsa = new JSONArray(entryRet);
			for(int i = 0; i < jsa.length(); ++i) {
				JSONObject jso = jsa.getJSONObject(i);
                String recRet = jso.getJSONArray("records").toString();
				JSONArray jsRec = new JSONArray(recRet);
                if(jsRec.length() == 0) return "";

                for(int j = 0; j < jsRec.length(); ++j) {
                    jso = jsRec.getJSONObject(j);
                    //name
                    JSONObject jsx = jso.optJSONObject("name");
                    String nm = suiteGetValueFromJson(jsx);
                    if(TextUtils.isEmpty(nm)) continue;
                    if(nm.equalsIgnoreCase(companyName)) {
                        jsx = jso.optJSONObject("id");
                        return suiteGetValueFromJson(jsx);
                    }
                }
			}
			//if not found
			return "";
		} catch (Exception e) {
			Log.e("CardData", String.format("suiteSeekCompanyId; E - %s", e.getMessage()));
			return null;
		}
	}

    private String suiteGetValueFromJson(JSONObject jsx){
        String nm = "";
        if(jsx == null) return "";
        try{
            nm = jsx.getString("value");
        } catch (Exception e){}

        try{
            if(TextUtils.isEmpty(nm)) return "";
        } catch (Exception e){
        }
        return nm;
    }

    private String suiteGetCompanyId(Context ctx, String companyName, String session) {
        if(TextUtils.isEmpty(companyName)) return "";
        try{
            String cmpId = suiteSeekCompanyId(ctx, companyName, session);
            if(!TextUtils.isEmpty(cmpId))
                return cmpId;

            cmpId = suiteCreateAccount(ctx, companyName, session);

            return cmpId;
        }catch (Exception e){
            Log.e("CardData", "suiteGetCompanyId; E: " + e.getMessage());
            return "";
        }
    }
	private String suiteCreateAccount(Context ctx, String accName, String session) throws Exception {
		Log.d("CardData", "suiteCreateAccount; " + accName, 5);
		if(TextUtils.isEmpty(session)) return null;

		JSONObject jso = new JSONObject();
		jso.put("name", accName);
		jso.put("assigned_user_id", CrmData.getCrmSecurityKey(ctx)); //userKey
		jso.put("lead_source", "BCR");
		jso.put("status","New");

		JSONObject jso2 = new JSONObject();
		jso2.put("session", session);
		jso2.put("module", "Accounts");
		jso2.put("name_value_list", jso);

		String urlS = jso2.toString();
		String url2 = Crm.getSuiteCrmApiUrl(CrmData.getCrmUrl(ctx));

		Log.d("CardData", "suiteCreateAccount; jso2 = " + jso2.toString(), 5);
		urlS =  URLEncoder.encode(urlS, "UTF-8");
		urlS = "method=set_entry&input_type=json&response_type=json&rest_data=" + urlS;
		String[] ret = Crm.suiteRequest(ctx, 3, url2, "", urlS);
		if(null == ret) return null;
		try{
			if (!"200".equalsIgnoreCase(ret[0])) return null;
			JSONObject jsonObject = new JSONObject(ret[1]);
			String accountId = jsonObject.getString("id");
			return accountId;
		} catch (Exception e) {
			Log.e("CardData", String.format("suiteCreateAccount; E - %s", e.getMessage()));
			return null;
		}
	}

	// for SuiteCRM
	private boolean sendToSuiteCrm(Context ctx, String login, String password, String crmUrl, String accessKey ) throws Exception {
		String session = Crm.suiteLoginCrm( ctx, login, password, crmUrl, true);
		if(TextUtils.isEmpty(session)) return false;
		Log.d("CardData", "sendToSuiteCrm; session received", 5);

		boolean leadNeedSave = Crm.isLeadNeedSave(ctx);
        JSONObject jso = new JSONObject();

        if(cstmItemsList == null){

            int i;
            String val;
            String middleNameValue = "";

            for (i = 0; i < bcrFieldsForSuiteCrm.length; ++i) {
                val = getField(bcrFieldsForSuiteCrm[i], 0);
                if(bcrFieldsForSuiteCrm[i].equalsIgnoreCase("MiddleName")){
                    middleNameValue = val;
                    continue;
                }

                if(bcrFieldsForSuiteCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleNameValue)) {
                    val = String.format("%s %s", val, middleNameValue).trim();
                }

                if(bcrFieldsForSuiteCrm[i].equalsIgnoreCase("Company") && !TextUtils.isEmpty(val)){
                    if(leadNeedSave){
                        jso.put("account_name", val);
                    } else {
                        val = suiteGetCompanyId(ctx, val, session);
                        if(!TextUtils.isEmpty(val))
                            jso.put("account_id", val);
                    }
                } else if(!TextUtils.isEmpty(val)) {
                    jso.put(crmFieldsForSuiteCrm[i], val);
                }
            }

            //additional fields
            jso.put("assigned_user_id", accessKey); //userKey
            //campaign_id
            if(Utils.isCampaign(ctx)) {
                val = Crm.getTmp2Value(ctx, "campaign_id");
                if(!TextUtils.isEmpty(val))
                    jso.put("campaign_id", val);
            }
            jso.put("lead_source", "BCR");
            jso.put("status","New");

        } else {
            String descr;

            if(cstmFieldItem == 0) leadNeedSave = true;
            else leadNeedSave = false;

            int i;
            descr = getField("DescrWithoutUrls", 0);
            // test for mandatory value
            JSONObject jsoMapField = getMapFieldValue(ctx, descr, ",");
            if(!testCstmMandatoryField(ctx, jsoMapField,
                    new String[] {"assigned_user_id"})) return false;

            if(jsoMapField == null) {
                ErrorLog.set(0, "",
                        ctx.getString(R.string.err_handle_cstm_field_value),
                        true, ErrorLog.TypeTask.SAVE);
                return false;
            }

            Log.d("CardData", "sendToSuiteCrm; getMapFieldValue = " + jsoMapField.toString(), 5);
            for (i = 0; i < cstmItemsList.size(); ++i) {
                if (cstmItemsList.get(i) instanceof SettingItemView) {
                    JSONObject jsoSet = ((SettingItemView) cstmItemsList.get(i)).succGetFieldSet();
                    if(jsoSet == null) {
                        Log.e("CardData", "sendToSuiteCrm; set error skip!!! ");
                        continue;
                    }
                    if(jsoSet.optBoolean("ignore", false)) continue;

                    String crmFld = jsoSet.optString("crm_field", "");
                    if(TextUtils.isEmpty(crmFld)){
                        Log.e("CardData", "sendToSuiteCrm; crmFld empty!!! ");
                        continue;
                    }

                    String val = jsoMapField.optString(crmFld, "");
                    if(val.contains("!#!"))
                        val = val.replaceAll("!#!", " ");

                    if("assigned_user_id".equalsIgnoreCase(crmFld)){
                        val = accessKey;
                    }

                    if(TextUtils.isEmpty(val)) continue;

                    if("account_id".equalsIgnoreCase(crmFld)){
                        String cmpId = suiteGetCompanyId(ctx, val, session);
                        if(TextUtils.isEmpty(cmpId)) continue;
                        val = cmpId;
                    }

                    JSONArray jsA = jsoMapField.optJSONArray(String.format("%s_serv\u0456ce", crmFld));
                    if(jsA != null){
                        JSONObject jso2 = jsA.optJSONObject(0);
                        if(jso2 != null){

                            if("multienum".equalsIgnoreCase(jso2.optString("crm_type", ""))){
                                String[] arrv = val.split(",");
                                String crmValMChoice = "";
                                String symu = "";
                                for(int j = 0; j < arrv.length; ++j){
                                    if(j > 0)
                                        symu = ",";
                                    crmValMChoice = String.format("%s%s^%s^", crmValMChoice, symu,
                                            arrv[j]);
                                }
                                val = crmValMChoice;

                            }
                        }
                    }

                    jso.put(crmFld, val);
                }
            }
        }

		String domain;
		String urlS;
		String[] ret;

		String moduleName = (leadNeedSave)? "Leads" : "Contacts";

		JSONObject jso2 = new JSONObject();
		jso2.put("session", session);
		jso2.put("module", moduleName);
		jso2.put("name_value_list", jso);
		// Create Contact or Lead
		domain = Crm.getSuiteCrmApiUrl(crmUrl);
		
		urlS = jso2.toString();
		Log.d("CardData", "sendToSuiteCrm; jso2 = " + jso2.toString(), 5);
		urlS =  URLEncoder.encode(urlS, "UTF-8");
		urlS = "method=set_entry&input_type=json&response_type=json&rest_data=" + urlS;
		ret = Crm.suiteRequest(ctx, 3, domain, "", urlS);
		if(null != ret){
			JSONObject retJso = null;
			try{
				if("200".equalsIgnoreCase(ret[0])) {
					retJso = new JSONObject(ret[1]);
					String contactId = retJso.getString("id");

                    if(!TextUtils.isEmpty(contactId)) {
                        String attFiles = getField("Attach", 0);
                        if(!TextUtils.isEmpty(attFiles)) {
                            // send files attachment
                            JSONArray jsaFile = new JSONArray(attFiles);
                            if (jsaFile.length() > 0) {

                                for (int i = 0; i < jsaFile.length(); ++i) {
                                    JSONObject jsoZ = jsaFile.getJSONObject(i);
                                    if (jsoZ == null){
                                        Log.e("CardData", "sendToSuiteCrm; attach file null json: item " + i);
                                        continue;
                                    }
                                    suiteAttachFile(ctx, session, accessKey, crmUrl, jsoZ.optString("filePath"),
                                            String.format("file_%d.", i), contactId,
                                            jsoZ.optString("cardNote"),  leadNeedSave);
                                    }

                            }
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
                if (retJso != null)
                    ErrorLog.set(0, retJso.optString("name"), retJso.optString("description"),
                            false, ErrorLog.TypeTask.SAVE);
                return false;
            }
		}
		return false;
	}

    private boolean testCstmMandatoryField(Context ctx, JSONObject jsoValue, String[] expFields) {
        try {
            for (int i = 0; i < cstmItemsList.size(); ++i) {
                if(cstmItemsList.get(i) instanceof SettingItemView) {
                    SettingItemView siv2 = (SettingItemView) cstmItemsList.get(i);
                    String cfVal = siv2.getEditText();

                    JSONObject jso = siv2.succGetFieldSet();
                    if(jso == null) continue;

                    if("enumeration".equalsIgnoreCase(jso.optString("type", ""))) {
                        cfVal = jso.optString("defaultValue", "");
                    }
                    if (TextUtils.isEmpty(cfVal)){
                        if(jso.optBoolean("ignore", false)) continue;
                        // mandatory
                        if(jso.optBoolean("mandatory", false)) {
                            String crmType = jso.optString("crm_type");
                            String cstFldName = jso.optString("crm_field");
                            if(TextUtils.isEmpty(cstFldName)) continue;

                            // skip excluded fields
                            if(expFields != null) {
                                boolean lok = false;
                                for(int j = 0; j < expFields.length; ++j) {
                                    if(cstFldName.equalsIgnoreCase(expFields[j])){
                                        lok = true;
                                        break;
                                    }
                                }
                                if(lok) continue;
                            }
                            cfVal = (jsoValue != null)? jsoValue.optString(cstFldName, "") : "";
                            if (TextUtils.isEmpty(cfVal)) {
                                String cfLabel = jso.optString("ocrLabel", "");
                                if(TextUtils.isEmpty(cfLabel)) cfLabel = jso.optString("crm_label", "");
                                // Err mandatory
                                String errs = ctx.getString(R.string.fill_mandatory_fields_msg);
                                if(!TextUtils.isEmpty(cfLabel))
                                    errs += "\n["+ cfLabel +"]";
                                ErrorLog.set(0, errs,
                                        "",
                                        true, ErrorLog.TypeTask.SAVE);
                                Log.e("CardData", "testCstmMandatoryField; error "+ errs);
                                return false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            Log.e("CardData", "testCstmMandatoryField; E: " + e.getMessage());
            return true;
        }
        return true;
    }

    public JSONObject getMapFieldValue(Context ctx, String secondValString, String srvnm) {
        String val, crmFld, crmVal, endVal, tagJsos;
        JSONArray jsa = null;
        boolean ocrDescrFld;
        int i;
        String descrOcrFld = "";
        JSONObject ocrJsoDescr = null;

        try{
            JSONObject retV = new JSONObject();
            for(i = 0; i < cstmItemsList.size(); ++i){
                if(cstmItemsList.get(i) instanceof SettingItemView){
                    SettingItemView item2 = (SettingItemView)cstmItemsList.get(i);
                    val = item2.getEditText();

                    tagJsos = item2.getLayoutTag();
                    JSONObject jsoFld;
                    if(TextUtils.isEmpty(tagJsos)) {
                        Log.e("CardData", "getMapFieldValue; empty TAG: item " + i);
                        continue;
                    } else {
                        jsoFld = new JSONObject(tagJsos);
                        if (jsoFld.optBoolean("ignore", false)) {
                            Log.e("CardData", "getMapFieldValue; Ignored item " + tagJsos);
                            continue;
                        }
                    }
                    String ocrFld = jsoFld.optString("field", "");
                    crmFld = jsoFld.optString("crm_field", "");
                    if(TextUtils.isEmpty(crmFld)) {
                        Log.e("CardData", "getMapFieldValue; Error empty CRM Field: " + tagJsos);
                        continue;
                    }
                    ocrDescrFld = false;
                    if("Description".equalsIgnoreCase(ocrFld)){
                        if(ocrJsoDescr == null)
                            ocrJsoDescr = new JSONObject(jsoFld.toString());

                        descrOcrFld = crmFld;
                        ocrDescrFld = true;
                    }

                    crmVal = retV.optString(crmFld, "");

                    boolean isEnum = "enumeration".equalsIgnoreCase(jsoFld.optString("type", ""));
                    if (TextUtils.isEmpty(val) && isEnum){
                        val = "1";
                    }

                    // tp_campaign
                    if("tp_campaign".equalsIgnoreCase(jsoFld.optString("crm_type", ""))) {
                        val = Crm.getTmp2Value(ctx, "campaign_id");
                    }
                    if (TextUtils.isEmpty(val)) continue;

                    if (isEnum) {
                        // collect the values of the enum options found in the default value
                        String valx = jsoFld.optString("defaultValue", "");
                        JSONArray jsoA2 = jsoFld.optJSONArray("options");
                        JSONObject jsoX;
                        if (jsoA2 == null) {
                            Log.e("CardData", "getMapFieldValue; Error empty OPTIONS Arr: " + tagJsos);
                            continue;
                        }
                        val = "";
                        boolean lok = false;
                        for(int j = 0; j < jsoA2.length(); ++j) {
                            jsoX = jsoA2.optJSONObject(j);
                            if(jsoX == null) continue;
                            String val2 = getCustFieldValueFromEnum(jsoX.optString("name"), valx);
                            if(!TextUtils.isEmpty(val2)){
                                val = String.format("%s%s%s", val, (TextUtils.isEmpty(val))? "":srvnm, val2);
                                lok = true;
                            }
                        }
                        if(!lok){
                            Log.e("CardData", "getMapFieldValue; Error OPTIONS Arr dnt find val: " + valx);
                            continue;
                        }
                    }

                    if(!TextUtils.isEmpty(crmVal)) {
                        if(ocrDescrFld)
                            endVal = String.format("%s%s%s", val, ";", crmVal);
                        else
                            endVal = String.format("%s%s%s", crmVal, (!isEnum)? "!#!" : ";", val);
                    }
                    else
                        endVal = val;


                    retV.put(crmFld, endVal);
                    // keep the field settings under the service key

                    jsa = retV.optJSONArray(String.format("%s_serv\u0456ce", crmFld));
                    if(jsa == null)
                        jsa = new JSONArray();

                    jsa.put(jsa.length(), new JSONObject(jsoFld.toString()));
                    retV.put(String.format("%s_serv\u0456ce", crmFld), jsa);
                }
            }

            // Add Description
            if(!TextUtils.isEmpty(secondValString)){
                if(TextUtils.isEmpty(descrOcrFld)) {
                    Log.e("CardData", "getMapFieldValue;dont seek descr ocr field");
                } else {
                    crmVal = retV.optString(descrOcrFld, "");
                    crmFld = (TextUtils.isEmpty(crmVal))? "" : ";\n";

                    crmVal =  String.format("%s%s%s", crmVal, crmFld, secondValString);
                    retV.put(descrOcrFld, crmVal);

                    jsa = retV.optJSONArray(String.format("%s_serv\u0456ce", descrOcrFld));

                    if(jsa == null){
                        jsa = new JSONArray();
                        if(ocrJsoDescr!= null) {
                            jsa.put(jsa.length(), ocrJsoDescr);
                            retV.put(String.format("%s_serv\u0456ce", descrOcrFld), jsa);
                        }
                    }
                }
            }
            return retV;
        } catch (Exception e){
            Log.e("CardData", "getMapFieldValue; E: " + e.getMessage());
        }
        return null;
    }

    private String getCustFieldValueFromEnum(String name, String enums) {
        //{"name": "mr",      "label": "Mr.",       "value": "Mr."       },
        if(TextUtils.isEmpty(enums)) return "";
        String ret = "";
        boolean onlyOne = true;
        JSONArray jsa = null;
        JSONObject jso = null;
        try{
            jso = new JSONObject(enums);
        }catch (Exception e){
            onlyOne = false;
        }

        try{
            if(onlyOne){
                if(jso.getString("label").equalsIgnoreCase(name)) {
                    ret = jso.getString("value");
                }
            } else {
                jsa = new JSONArray(enums);

                for(int i = 0; i < jsa.length(); ++i) {
                    jso = jsa.getJSONObject(i);
                    if(jso.getString("label").equalsIgnoreCase(name)) {
                        ret = jso.getString("value");
                        break;
                    }
                }
            }
        } catch (Exception e){
            Log.e("CardData", "getCustFieldValueFromEnum; E: " + e.getMessage());
        }

        return ret;
    }

	private String[] suiteRequestSendFile(Context ctx, String domain, String urlx) {
		String[] retB = new String[2];
		RestClient client = new RestClient(domain);
		client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		try{
			urlx =  URLEncoder.encode(urlx, "UTF-8");

			urlx = "method=set_note_attachment&input_type=JSON&response_type=JSON&rest_data=" + urlx;
			client.setJSON(urlx);

			client.setUsedSelfSignedCertificat(true);
			client.execute(3);
			retB[1] = client.getResponse();
			int responce = client.getResponseCode();
			retB[0] = "" + responce;
			Log.d("CardData", "suiteRequestSendFile;  code: " + responce + ";  response = " + Utils.subStr(retB[1], 10000, true), 5);
			return retB;
		} catch (Exception e) {
			Log.e("CardData", "suiteRequestSendFile; E: " + e.getMessage());
		}
		return null;
	}

}
