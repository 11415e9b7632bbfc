package com.fenvidex.businesscardreader;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardData {
    public static boolean NEED_SEND_ERROR = true;

	private static final String[] bcrFieldsForStandartCrm = new String[]{"MiddleName", "FirstName", "LastName", "Work", "Mobile", 
																	"Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress",
																	"City", "Region", "ZipCode", "Country", "skype", "twitter",
																	"facebook", "linkedin", "Description"};
												
	private static final String[] bcrFieldsForInsightlyCrm = new String[]{"MiddleName", "FirstName", "LastName", "Work", "Mobile",
																	"Fax", "Company", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress",
																	"City", "Region", "ZipCode", "Country", "skype", "twitter",
																	"facebook", "linkedin", "DescrWithoutUrls"};
		
	
	private String LastName = "";
	

	private JSONObject getZohoLeadJson(Context context) {
		// names with a space are not Zoho fields; their values go into the description
		String[] crmFieldsForZohoCrm =  new String[]{"MiddleName", "First_Name", "Last_Name", "Phone", "Mobile", 
														"Fax", "d Department", "Designation", "Company", "Website", 
														"Email", "Street", "City", "State","Zip_Code",
														"Country", "Skype_ID", "Twitter", "d fb", "d link",
														"Description"};
		JSONObject jsonData = new JSONObject();
		String additionalDescr = "",
			   middleName = "";
		try{
			for(int i = 0; i < bcrFieldsForStandartCrm.length; i++){
				String value = getField(bcrFieldsForStandartCrm[i], 0).trim();
				if("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])){
					value = getField("DescrWithoutUrls", 0).trim();
					if(TextUtils.isEmpty(value)) value = "";
					if(!TextUtils.isEmpty(additionalDescr))value = String.format("%s %s", value, additionalDescr).trim();
				}
				if("Last_Name".equalsIgnoreCase(crmFieldsForZohoCrm[i])){
					if(TextUtils.isEmpty(value)) value = "";
					if(!TextUtils.isEmpty(middleName))value = String.format("%s %s", middleName, value).trim();
				}
				if(!TextUtils.isEmpty(value)){
					if("MiddleName".equalsIgnoreCase(bcrFieldsForStandartCrm[i])){
						middleName = value;
					} else if(crmFieldsForZohoCrm[i].contains(" ")){
						if(TextUtils.isEmpty(additionalDescr)){
							additionalDescr = value;
						} else {
							additionalDescr += "; " + value;
						}
					} else {
						if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email") && !Utils.isEmailValid(value)){
							boolean founded = false;
							if(value.contains(" ")){
								String[] items = value.split(" ");
								for(String item : items){
									if(Utils.isEmailValid(item)){
										value = item;
										founded = true;
										break;
									}
								}
							}
							if(!founded){
								NEED_SEND_ERROR = false; // not need email about this error !
								ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + value, "", true, ErrorLog.TypeTask.SAVE);
								return null;
							}
						}
						jsonData.put(crmFieldsForZohoCrm[i], value);
					}
				}
			}
			jsonData.put("Lead_Source", "BCR");
			if(TextUtils.isEmpty(jsonData.optString("Last_Name")))jsonData.put("Last_Name", " ");
		} catch (Exception e) {
			Log.e("CardData", "getZohoLeadJson; E:" + e.getMessage());
			jsonData = null;
		}
		
		return jsonData;
	}

	private boolean sendToZohoCrm(Context context) throws Exception{
		Log.d("CardData", "sendToZohoCrm", 5);
		JSONObject jsonData = null;
		boolean boolResult = false;
    	String zohoBlock = "";
        if(!Crm.isLeadNeedSave(context)){
        	jsonData = getZohoContactJson(context);
        	zohoBlock = "Contacts";
        } else {
        	jsonData = getZohoLeadJson(context);
        	zohoBlock = "Leads";
        }
    	if(jsonData == null) return false;
		JSONArray json_arr = new JSONArray();
		String[] strResult;
		try{
			json_arr.put(json_arr.length(), jsonData);
			JSONObject zJsonData = new JSONObject().put("data", json_arr);
			
			Log.d("CardData", "sendToZohoCrm; send to " + zohoBlock, 5);
	        strResult = Crm.requestToZoho(context, 3, zohoBlock, "", zJsonData, true);
			if(strResult == null) return false;
	        if("201".equalsIgnoreCase(strResult[0])){
	        	Log.d("CardData", "sendToZohoCrm; SUCC", 5);
	        	JSONObject json = new JSONObject(strResult[1]);
	        	JSONArray jsonArr= json.getJSONArray("data");
	        	JSONObject jsonCont = jsonArr.getJSONObject(0);  
	        	JSONObject jsonDet = jsonCont.getJSONObject("details");
	        	String zohoContId = jsonDet.getString("id");
	        	
	        	if(Utils.isCampaign(context)){
		    		Log.d("CardData", "sendToZohoCrm; id:" + zohoContId, 5);
		    		String campId = Crm.getTmp2Value(context, "campaign_id");
		    		Log.d("CardData", "sendToZohoCrm; campid:" + campId, 5);
		    		JSONObject json_attach = null;
		    		json_attach = new JSONObject("{\"data\":[{\"Member_Status\":\"active\"}]}");
		    		
		    		strResult = Crm.requestToZoho(context, 8, String.format("%s/%s/Campaigns/%s", zohoBlock, zohoContId, campId), "", json_attach, true);
	        	}
	        	String attaches = getField("Attach", 0);
    			if(!TextUtils.isEmpty(attaches)){
    				try {
    					JSONArray ja = new JSONArray(attaches);
    					if(ja.length() > 0){
    						for(int i = 0; i < ja.length(); i++){
        	    				JSONObject json_item = ja.getJSONObject(i);
        	    				if(json_item == null){
        	    					Log.e("CardData", "sendToZohoCrm; attach file null json: item " + i);
        	    					continue;
        	    				}
        	    				String filePath = json_item.optString("filePath");
        	    				String ii = (i > 0 ? (" " + i) : "");
        	    				String cardNote = String.format("%s%s", json_item.optString("cardNote"), ii);
        	    				String noteId = zohoCreateNote(context, cardNote, zohoContId, zohoBlock);
        	    				zohoAttachFile(context, filePath, noteId);
        	    			}
    					}
    				} catch (Exception E5){
    					Log.e("CardData", "sendToZohoCrm; E56: " + E5.getMessage());
    				}
        			
        		}
    			boolResult = true;
	        } else {
	        	JSONObject json = new JSONObject(strResult[1]);
                String message = json.optString("message", "");
                String zDeteils = json.optString("details", "");
                if(!TextUtils.isEmpty(message) || !TextUtils.isEmpty(zDeteils)){
		        	ErrorLog.set(Utils.strToInt(strResult[0], 0), message, zDeteils, false, ErrorLog.TypeTask.SAVE);
                }
	        }
	    }catch(Exception e){
	    	Log.e("CardData", "sendToZohoCrm;E: " + e.getMessage());
	    }
		return boolResult;
	}

	private String zohoAttachFile(Context context, String fileName, String noteId) throws Exception{
		
		if(TextUtils.isEmpty(noteId))return "";
		String params = String.format("Notes/"+ noteId+ "/Attachments");
		Log.d("CardData","zohoAttachFile; url = " + params, 5);
		try {
			String[] strResult = Crm.requestToZoho(context, 7, params, fileName, null, true);
			if(strResult == null) return "";
        	JSONObject json = new JSONObject(strResult[1]);
			if("200".equals(strResult[0])){
				JSONArray jsonArr= json.getJSONArray("data");

				JSONObject json_content = jsonArr.getJSONObject(0);
				String zCodeName =  json_content.getString("code");
				if(zCodeName.equalsIgnoreCase("SUCCESS")){
					JSONObject jsonDet = json_content.getJSONObject("details");
					return jsonDet.getString("id");
				}
			}
		}catch(Exception e){
			Log.e("CardData", "zohoAttachFile; E:" + e.getMessage());
		}
        return "";		
	}

	private String zohoCreateNote(Context context, String note_content, String crmId, String zBlock) throws Exception{
		try {
			JSONObject json = new JSONObject();
			json.put("Note_Title", "");
			json.put("Note_Content", note_content);
			json.put("Parent_Id", crmId);
			json.put("se_module", zBlock);
			
			JSONArray json_arr = new JSONArray();
			json_arr.put(json_arr.length(), json);
			JSONObject jRoot = new JSONObject();
			jRoot.put("data", json_arr);
			Log.d("CardData", " zohoCreateNote restData: " + jRoot.toString(), 4);
			
			String[] strResult = null;
    		strResult = Crm.requestToZoho(context, 3, "Notes", null, jRoot, true);
			if(strResult == null)return "";
			
			String strJson = strResult[1];
        	json = new JSONObject(strJson);
        	
			if("201".equalsIgnoreCase(strResult[0])){
				JSONArray jsonArr= json.getJSONArray("data");

				JSONObject json_content = jsonArr.getJSONObject(0);  
				if(json_content != null){
					try{
						String zCodeName =  json_content.getString("code"); 
						if(zCodeName.equals("SUCCESS")){
							JSONObject jsonDet = json_content.getJSONObject("details");
							return jsonDet.getString("id");
						}
					}catch(JSONException e)	{
						Log.e("CardData", "zohoCreateNote E1: " + e.getMessage());
					}
				}
			}
		}catch(Exception e){
			Log.e("CardData", "zohoCreateNote E0: " + e.getMessage());
		}
		return "";
	}

	private String addCompanyIfNeedToInsightly(Context context, String token, String companyName) {
		String params = "organisations/Search/";
		String strJson = "organisation_name:" + companyName.trim();
		Log.d("CardData", "addCompanyIfNeedToInsightly; url: " + params, 5);
        String[] strResult = Crm.requestToInsightly(context, token, 1, params, strJson, "");
        if(strResult == null)return "";
        if(!"200".equalsIgnoreCase(strResult[0]))return "";
        try{
        	if(strResult[1].length() < 10){ // empty search result
        		return addInsightlyCompany(context, companyName, token);
        	} else {
                JSONArray jsonArr = new JSONArray(strResult[1]);
                for(int i = 0; i < jsonArr.length(); i++){
        			JSONObject orga = jsonArr.optJSONObject(i);
        			String checkCompanyName = orga.optString("ORGANISATION_NAME");
					if(TextUtils.isEmpty(checkCompanyName)) continue;
                    if(checkCompanyName.equalsIgnoreCase(companyName.trim())){
        				return orga.optString("ORGANISATION_ID");
        			}
        		}
                return addInsightlyCompany(context, companyName, token);
        	}
        }catch(Exception e){
        	Log.e("CardData", "addCompanyIfNeedToInsightly; E: " + e.getMessage());
        }
		return "";
	}

	
	private String addInsightlyCompany(Context context, String companyName, String token) {
		if(TextUtils.isEmpty(companyName))return "";
		companyName = companyName.trim();
		if(TextUtils.isEmpty(companyName))return "";
		try{
			JSONObject json = new JSONObject().put("ORGANISATION_NAME", companyName.trim());
	        String strJson = json.toString();
	        Log.d("CardData", "addCompanyIfNeedToInsightly; try add company" + companyName, 5);
        	String[] strResult = Crm.requestToInsightly(context, token, 3, "organisations/", "", strJson);
        	if(strResult == null)return "";
        	if(!"201".equalsIgnoreCase(strResult[0]))return "";
    		json = new JSONObject(strResult[1]);
        	return json.getString("ORGANISATION_ID");
        }catch(Exception e){
        	Log.e("CardData", "addInsightlyCompany; E: " + e.getMessage());
        }
		return "";
	}

	private String[] addContactToInsightlyCrm(Context context, String _auth, boolean isOnline) throws Exception {
		// "ph", "email" and "adr" prefixed names go into CONTACTINFOS / ADDRESSES
		String[] crmFieldForInsightlyContactCrm = new String[]{"MiddleName", "FIRST_NAME", "LAST_NAME", "ph WORK","ph MOBILE", 
																"ph FAX", "company", "department","TITLE", "web",
																"email EMAIL", "adr STREET", "adr CITY", "adr STATE", "adr POSTCODE",
																"adr COUNTRY", "SKYPE", "SOCIAL_TWITTER", 
																"SOCIAL_FACEBOOK", "SOCIAL_LINKEDIN", "BACKGROUND"};
		if(bcrFieldsForInsightlyCrm.length != crmFieldForInsightlyContactCrm.length){
			Log.e("CardData", "addContactToInsightlyCrm; crmFieldsForInsightlyContactCrm.length != bcrFieldsForInsightlyCrm.length");
			return null;
		}
		
		JSONArray phoneArr = new JSONArray(); 
	    JSONObject adr = new JSONObject(), jsonData = new JSONObject();
    	String skypeDescr = "",
    		   companyId = "",
    		   role = "",
    		   webDescr = "",
    		   emailDescr = "",
    		   middleName = "";
    	boolean isPhone = false,
    			isAdr = false;
		for(int i = 0; i < bcrFieldsForInsightlyCrm.length; i++){
			String value = getField(bcrFieldsForInsightlyCrm[i], 0).trim();
			if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("MiddleName")) middleName = value;
			else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Company") && !TextUtils.isEmpty(value)){
				companyId = addCompanyIfNeedToInsightly(context, _auth, value);
			} else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("JobDepartment")) role = value;
			else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("JobPosition")){
				role = role + " " + value;
			} else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Web") && !TextUtils.isEmpty(value)){
				webDescr += value;
			} else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Skype") && !TextUtils.isEmpty(value)){
				skypeDescr += value;
			} else {
				if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("DescrWithoutUrls")){
					if(!TextUtils.isEmpty(emailDescr)){
						value = String.format("%s;\r\nEmail: %s", value, emailDescr);
					}
					if(!TextUtils.isEmpty(webDescr)){
						value = String.format("%s;\r\nWebsite: %s", value, webDescr);
					}
					if(!TextUtils.isEmpty(skypeDescr)){
						value = String.format("%s;\r\nSkype: %s", value, skypeDescr);
					}
				}

				if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName))value = String.format("%s %s", value, middleName).trim();
				if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Country") && !isOnline){
					continue;
				}

				if(crmFieldForInsightlyContactCrm[i].contains(" ") && !TextUtils.isEmpty(value)){
					String[] valueFiled = crmFieldForInsightlyContactCrm[i].split(" ");

					switch(valueFiled[0].toLowerCase()){
					case "ph":
						JSONObject json_phone = getContJson("PHONE", valueFiled[1], value);
						phoneArr.put(json_phone);
						isPhone = true;
						break;
					case "email":
						if(value.contains(" ")){
							String[] email_arr = value.split(" ");
							boolean is_email = false;
							for (String email : email_arr) {

								if(is_email){
									// further addresses go into the description
									if (Utils.isEmailValid(email))
										emailDescr = String.format("%s%s;", emailDescr, email);
								} else {
									if(Utils.isEmailValid(email)) {
										JSONObject jsonEmail = getContJson("EMAIL", "WORK", email);
										phoneArr.put(jsonEmail);
										isPhone = true;
										is_email = true;
									}
								}
							}
							if(!is_email){
								value = value.replace(" ", "");
								if (Utils.isEmailValid(value)) {
									JSONObject jsonEmail = getContJson("EMAIL", "WORK", value);
									phoneArr.put(jsonEmail);
									isPhone = true;
								}
							}

						} else {
							if (Utils.isEmailValid(value)) {
								JSONObject jsonEmail = getContJson("EMAIL", "WORK", value);
								phoneArr.put(jsonEmail);
								isPhone = true;
							}
						}
						break;
					case "adr":
						adr.put(valueFiled[1], value);
						isAdr = true;
						break;
					}
				} else {

					if(TextUtils.isEmpty(value)) continue;
					jsonData.put(crmFieldForInsightlyContactCrm[i], value);
				}
			}
		}
		// check crm Required fields
		if(TextUtils.isEmpty(getField("LastName", 0))){
			Log.e("CardData", "Err - empty LastName");
			String strWarn = String.format(context.getString(R.string.prefs_crm_not_filled_msg), context.getString(R.string.LastName));
			NEED_SEND_ERROR = false; // not need email about this error !
			ErrorLog.set(0, strWarn, "", true, ErrorLog.TypeTask.SAVE);
			return null;
		}
		if(isAdr){
			adr.put("ADDRESS_TYPE", "WORK");
			JSONArray adrArr = new JSONArray();
	    	adrArr.put(adr);
	    	jsonData.put("ADDRESSES", adrArr);
		}
		if(isPhone){
			jsonData.put("CONTACTINFOS", phoneArr);
		}
		if(!TextUtils.isEmpty(companyId)){
			JSONObject link = new JSONObject();
			link.put("ORGANISATION_ID", companyId);
			link.put("ROLE", role);
			JSONArray linkArr = new JSONArray();
			linkArr.put(link);
			jsonData.put("LINKS", linkArr);
		}
		
		Log.d("CardData", "json - " + jsonData.toString());
		return Crm.requestToInsightly(context, _auth, 3, "Contacts/","", jsonData.toString());
	}
	
	private JSONObject getContJson(String _type, String _value, String _num){
       try{
           JSONObject joc = new JSONObject();
           joc.put("TYPE", _type);
           joc.put("LABEL", _value);
           joc.put("DETAIL", _num);
           return joc;
       }catch(Exception e){return null;}
	}

	private String[] addLeadToInsightlyCrm(Context context, String _auth, boolean isOnline) throws Exception {
		// "soc" fields are collected into the lead description
		String[] crmFieldForInsightlyLeadCrm =	new String[]{"MiddleName", "FIRST_NAME", "LAST_NAME", "PHONE_NUMBER","MOBILE_PHONE_NUMBER", 
															"FAX_NUMBER", "ORGANIZATION_NAME", "department","TITLE", "WEBSITE_URL",
															"EMAIL_ADDRESS", "ADDRESS_STREET", "ADDRESS_CITY", "ADDRESS_STATE", "ADDRESS_POSTCODE",
															"ADDRESS_COUNTRY", "soc", "soc", 
															"soc", "soc", "LEAD_DESCRIPTION"};
		if(bcrFieldsForInsightlyCrm.length != crmFieldForInsightlyLeadCrm.length){
			Log.e("CardData", "addLeadToInsightlyCrm; crmFieldsForInsightlyLeadCrm.length != bcrFieldsForInsightlyCrm.length");
			return null;
		}
		
	    JSONObject jsonData = new JSONObject();
    	String additionalDescr = "",
    		   middleName = "",
    		   socialDescr = "";
		for(int i = 0; i < bcrFieldsForInsightlyCrm.length; i++){
			String value = getField(bcrFieldsForInsightlyCrm[i], 0).trim();
			if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("MiddleName")) middleName = value;
			else if(crmFieldForInsightlyLeadCrm[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(value)){
				socialDescr += bcrFieldsForInsightlyCrm[i] + ": " + value + "; \r";
			} else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("JobDepartment")) additionalDescr = value;
			else {
				if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName))value = String.format("%s %s", value, middleName).trim();
				if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(additionalDescr))value = String.format("%s %s", value, additionalDescr).trim();
				if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("DescrWithoutUrls") && !TextUtils.isEmpty(socialDescr))value = String.format("%s %s", value, socialDescr).trim();
				if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Country") && !isOnline){
					continue;
				} 
				if(TextUtils.isEmpty(value)) continue;
				jsonData.put(crmFieldForInsightlyLeadCrm[i], value);
			}
		}
		// check crm Required fields
		if(TextUtils.isEmpty(getField("LastName", 0))){
			Log.e("CardData", "Err - empty LastName");
			String strWarn = String.format(context.getString(R.string.prefs_crm_not_filled_msg), context.getString(R.string.LastName));
			NEED_SEND_ERROR = false; // not need email about this error !	
			ErrorLog.set(0, strWarn, "", true, ErrorLog.TypeTask.SAVE); 
			return null;
		}
		
		Log.d("CardData", "json - " + jsonData.toString());
		return Crm.requestToInsightly(context, _auth, 3, "leads/", "", jsonData.toString());
	}
	
	private JSONObject getSubJsonForOroCrm(String _dataName, String _value, boolean isPrimary){
		try{
			JSONObject jo = new JSONObject();
			jo.put(_dataName, _value);
			jo.put("primary", isPrimary);
			return jo;
		}catch(Exception e){Log.e("CardData", "getSubJsonForOroCrm; E:" + e.getMessage());}
		return null;
	}
}
