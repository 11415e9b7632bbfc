package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

	private List<Object> cstmItemsList;

	public static boolean NEED_SEND_ERROR = true;

	private static final String[] bcrFieldsForStandartCrm = {
			"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment",
			"JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode",
			"Country", "skype", "twitter", "facebook", "linkedin", "Description"
	};

	private boolean sendToHubspotCrm(Context context, boolean canTryAgain) throws Exception {

		String[] list = new String[] {"MiddleName","firstname","lastname","phone","mobilephone",
				"fax", "department", "jobtitle", "company", "website","email",
				"address", "city", "state", "zip", "country", "soc skype", "twitterhandle", "soc facebook",
				"soc linkedin", "message"};
		String password = Crm.getCrmPassword(context);
		String aouthToken = Crm.getCrmSecurityKey(context);
		// value sent as the bearer token (OAuth) or as the hapikey parameter
		String authValue;
		int apiType;

		if(TextUtils.isEmpty(aouthToken)) {
			authValue = password;
			apiType = 0;
		}
		else {
			//check and refresh token  oauth !
			if(!Crm.isHubspotTokenValid(context)) {
				Crm.refreshHubspotToken(context);
				aouthToken = Crm.getCrmSecurityKey(context);
			}
			authValue = aouthToken;
			apiType = 1;
		}

		if(TextUtils.isEmpty(Crm.getCrmKey(context)) && (!GlobalVariables.isHubspotOwnerIdRequest)) {
			Log.d("CardData", String.format("sendToHubspotCrm; ownerId req "), 5);
			GlobalVariables.isHubspotOwnerIdRequest = true;
			Crm.hubspotCrmLogin(context, password, aouthToken, true);
		}

		if(Utils.isDebugMode(context))
			Log.d("CardData", String.format("sendToHubspotCrm; password set: %b secret set: %b ",
					!TextUtils.isEmpty(password), !TextUtils.isEmpty(aouthToken)), 5);

		JSONArray jsonFields = new JSONArray();
		JSONObject contactObj = new JSONObject();
		String strMsg;

		if(cstmItemsList == null) {

			Log.d("CardData", "sendToHubspot; pd WITHOUT custom fields", 5);
			strMsg = "";
			String descrForHub = "";
			String midleNameStr = "";
			String departmentStr = "";

			for(int i = 0; i < bcrFieldsForStandartCrm.length; i++) {

				String fld = getField(bcrFieldsForStandartCrm[i], 0).trim();
				if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description"))
					fld = getField("DescrWithoutUrls", 0).trim();

				if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
					midleNameStr = fld;
					continue;
				}
				else if(list[i].contains("soc ") && (!TextUtils.isEmpty(fld))) {
					descrForHub = descrForHub + (String.format("%s:%s; \r", list[i].split(" ")[1], fld));
					continue;
				}

				//test EMAIL
				if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email") && (!TextUtils.isEmpty(fld))){
					if (!Utils.isEmailValid(fld)) {
						String[] emails = fld.split(" ");
						if (emails.length > 1) {
							if (Utils.isEmailValid(emails[0])) {
								String moreEmails = "";
								int ind = fld.indexOf(" ");
								if (ind > -1) moreEmails = fld.substring(ind);
								fld = emails[0];
								//if more then one
								if(!TextUtils.isEmpty(moreEmails) )
									descrForHub = descrForHub + (String.format("Email:%s;\r", moreEmails));
							} else {
								CardData.NEED_SEND_ERROR = false;
								ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + emails[0], "",  true, ErrorLog.TypeTask.SAVE);
								return false;
							}
						} else {
							CardData.NEED_SEND_ERROR = false;
							ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + fld, "",   true, ErrorLog.TypeTask.SAVE);
							return false;
						}
					}
				}

				if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")) {
					departmentStr = fld;
					continue;
				}

				if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")
						&&  (!TextUtils.isEmpty(midleNameStr)))
					fld = String.format("%s %s", fld,  midleNameStr).trim();


				if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") &&
						(!TextUtils.isEmpty(departmentStr)))
					fld = String.format("%s %s", fld, departmentStr).trim();

				if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
					if(!TextUtils.isEmpty(descrForHub))
						fld = String.format("%s %s", fld, descrForHub).trim();
					strMsg = fld;
				}

				if(!TextUtils.isEmpty(fld)) {
					JSONObject profile = new JSONObject();
					profile.put("property", list[i]);
					profile.put("value", fld);
					jsonFields.put(profile);
				}
			}

			String ownerId = Crm.getCrmKey(context);
			if(!TextUtils.isEmpty(ownerId)) {
				JSONObject jsonObjOwnerId = new JSONObject();
				jsonObjOwnerId.put("property", "hubspot_owner_id");
				jsonObjOwnerId.put("value", ownerId);
				jsonFields.put(jsonObjOwnerId);
			}
		}

		else {
			Log.d("CardData", "sendToHubspot; pd with custom fields", 5);
			JSONObject fldsMap = getMapFieldValue(context, getField("DescrWithoutUrls", 0), ";");

			if(fldsMap == null) {
				if(!ErrorLog.isError())
					ErrorLog.set(0, "", context.getString(R.string.err_handle_cstm_field_value), true, ErrorLog.TypeTask.SAVE);
				return false;
			}

			Log.d("CardData", "sendToHubspot; getMapFieldValue = " + fldsMap.toString(), 5);
			if(!testCstmMandatoryField(context, fldsMap, new String[]{"hubspot_owner_id"}))
				return false;

			String descrForHub = "";
			strMsg = "";

			for(int i = 0; i < cstmItemsList.size(); i++) {
				if(cstmItemsList.get(i) instanceof SettingItemView) {
					JSONObject jsonObj =
							((SettingItemView)cstmItemsList.get(i)).succGetFieldSet();

					if(jsonObj == null) {
						Log.e("CardData", "sendToHubspotCrm; set error skip!!! ");
						continue;
					}
					if(jsonObj.optBoolean("ignore", false))
						continue;

					String crmField = jsonObj.optString("crm_field", "");
					String crmType = jsonObj.optString("crm_type", "");
					if(TextUtils.isEmpty(crmField)) {
						Log.e("CardData", "sendToHubspotCrm; crmFld empty!!! ");
						continue;
					}
					String val = fldsMap.optString(crmField, "");
					if(val.contains("!#!"))	val = val.replaceAll("!#!", " ");
					if("hubspot_owner_id".equalsIgnoreCase(crmField)) val = "1";

					if(TextUtils.isEmpty(val))	continue;
					switch (crmField){
						case "message":
							fldsMap.remove(crmField);
							strMsg = val;
							continue;

						case "email":
							//test EMAIL

							if(!Utils.isEmailValid(val)) {
								String[] emails = val.split(" ");
								if (emails.length > 1) {
									if (Utils.isEmailValid(emails[0])) {
										String moreEmails = "";
										int ind = val.indexOf(" ");
										if (ind > -1) moreEmails = val.substring(ind);
										val = emails[0];
										//if more then one
										if (!TextUtils.isEmpty(moreEmails))
											descrForHub = descrForHub + (String.format("Email:%s;\r", moreEmails));
									} else {
										CardData.NEED_SEND_ERROR = false;
										ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + emails[0], "", true, ErrorLog.TypeTask.SAVE);
										return false;
									}
								} else {
									CardData.NEED_SEND_ERROR = false;
									ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + val, "", true, ErrorLog.TypeTask.SAVE);
									return false;
								}
							}
 						break;

						 case "hubspot_owner_id":
							 val = Crm.getCrmKey(context);
							 if(TextUtils.isEmpty(val)) continue;
 						break;
					}

					if(!TextUtils.isEmpty(val)) {
						JSONObject profile = new JSONObject();
						profile.put("property", crmField);
						profile.put("value", val);
						jsonFields.put(profile);
						fldsMap.remove(crmField);
					}
				}
			}

			if(!TextUtils.isEmpty(descrForHub))
				strMsg += (" " + descrForHub);

			if(!TextUtils.isEmpty(strMsg)) {
				JSONObject profile = new JSONObject();
				profile.put("property", "message");
				profile.put("value", strMsg);
				jsonFields.put(profile);
			}
		}

		contactObj.put("properties", jsonFields);
		Log.d("CardData", "sendToHubspotCrm; json: " + contactObj.toString(), 5);

		RestClient restClient = new RestClient("https://api.hubapi.com/contacts/v1/contact");
		restClient.addHeader("Content-Type", "application/json");

		if(apiType != 0) {
			restClient.addHeader("Authorization", "Bearer " + authValue);
			Log.d("CardData", "sendToHubspotCrm; OAuth ", 5);
		}
		else {
			restClient.addParam("hapikey", authValue);
		}
		restClient.setJSON(contactObj);

		try {
			restClient.execute(3);
			String response = restClient.getResponse();
			int res = restClient.getResponseCode();
			Log.d("CardData", String.format("sendToHubspotCrm; code: %d  resp: %s ", res, response), 5);
			if (res == 200) {
				Log.d("CardData", "sendToHubspotCrm; SUCC", 5);

				String attachJson = getField("Attach", 0);
				if(!TextUtils.isEmpty(attachJson)) {
					try {
						JSONObject res1 = new JSONObject(response);
						int vid = res1.getInt("vid");

						JSONArray jsArray = new JSONArray(attachJson);
						boolean isAttach = false;
						if( jsArray.length() > 0) {
							for(int j = 0; j < jsArray.length(); j++) {
								JSONObject js = jsArray.getJSONObject(j);
								if(js == null) {
									Log.e("CardData", "sendToHubspotCrm; attach file null json: item " + j);
									continue;
								}

								String respFile = hubspotAddFile(context, js.optString("filePath"),
										String.format("%s_%d.", js.optString("cardNote"), j));
								if(!TextUtils.isEmpty(respFile)) {
									JSONObject resp1 = new JSONObject(respFile);
									JSONArray objs = resp1.getJSONArray("objects");
									long fileId = objs.getJSONObject(0).optLong("id", -1);
									String path = objs.getJSONObject(0).optString("friendly_url");
									if(!TextUtils.isEmpty(path)) {
										js.put("crm_path", path);
										js.put("file_id", fileId);
										isAttach = true;
									}
									else {
										Log.e("CardData", "sendToHubspotCrm; attach file " + "Error item " + j);
										showToastAttachError(context);
									}
								}
								else
									showToastAttachError(context);
							}
						}

						if(isAttach) {

							if( hubspotAddNote(context, vid, jsArray))
								Log.d("CardData", "sendToHubspotCrm; Note added successfully", 5);

							String attachDescr = getPartDescrAboutAttach(jsArray);

							JSONArray jsonFields1 = new JSONArray();
							JSONObject profile = new JSONObject();
							profile.put("property", "message");
							profile.put("value", strMsg + " \r " + attachDescr);
							jsonFields1.put(profile);

							JSONObject contactObj1 = new JSONObject();
							contactObj1.put("properties", jsonFields1);

							if(!hubspotUpdadeDescr(context, vid, contactObj1)) {
								Log.e("CardData", "sendToHubspotCrm attach descr update Er");
							}

						}
					}
					catch(Exception ex) {
						Log.e("CardData", "sendToHubspotCrm; E56: " + ex.getMessage());
					}

				}
				return true;
			} else {
				JSONObject err;
				try {
					err = new JSONObject(response);
				} catch (Exception exinner) {
					ErrorLog.set(res, "", "", response, false, ErrorLog.TypeTask.SAVE);
					return false;
				}

				String errorMsg = "";
				if (apiType != 0 && canTryAgain && res == 401 && response.contains("is expired")) {
					if (Crm.refreshHubspotToken(context))
						return sendToHubspotCrm(context, false);
					else
						return false;
				}
				if( 400 == res && "BAD_REFRESH_TOKEN".equalsIgnoreCase(err.optString("status")))
				{
					errorMsg = context.getString(R.string.please_relogin);
					CrmData.saveCrmPsw(context, "", false);
					CrmData.saveCrmSecurityKey(context, "", true);
					ErrorLog.set(res, errorMsg, "", true, ErrorLog.TypeTask.SAVE);
					return false;
				}

				errorMsg = err.optString("message");
				String[] errDescr = Utils.getSmartDescriptionError(context, "hubspotcrm",
						res, errorMsg, response);

				if("true".equalsIgnoreCase(errDescr[2])) {
					ErrorLog.set(res, errDescr[0],  errDescr[1], true, ErrorLog.TypeTask.SAVE);
					return false;
				}

				errorMsg = "";
				try {
					JSONArray errArr = err.optJSONArray("validationResults");
					if (errArr != null) {
						JSONObject errDescrObj = errArr.getJSONObject(0);
						if (errDescrObj != null)
							errorMsg = errDescrObj.optString("message");
						if (TextUtils.isEmpty(errorMsg))
							errorMsg = errArr.toString();
					}
				} catch (Exception e1) {
					Log.e("CardData", "sendToHubspotCrm; E0: " + e1.getMessage());
				}

				if (TextUtils.isEmpty(errorMsg) && TextUtils.isEmpty(err.optString("message"))) {
					ErrorLog.set(res, "", response, false, ErrorLog.TypeTask.SAVE);
					return false;
				}

				ErrorLog.set(res, err.optString("message"), "", errorMsg, false, ErrorLog.TypeTask.SAVE);
				return false;
			}
		} catch (Exception ex) {
			Log.e("CardData", "sendToHubspotCrm; E: " + ex.getMessage());
		}

		return false;
	}

	private String hubspotAddFile(Context context, String attachFileName, String cardNote) {

		String password = Crm.getCrmPassword(context);
		String aouthToken = Crm.getCrmSecurityKey(context);

		if(TextUtils.isEmpty(attachFileName)) return null;

		try {
			String urlStr = "https://api.hubapi.com/filemanager/api/v3/files/upload";
			Log.d("CardData", "hubspotAddFile; url: " + urlStr, 5);
			if(TextUtils.isEmpty(aouthToken))
				urlStr += ("?hapikey=" + password);

			RestClient restClient = new RestClient(urlStr);

			if(!TextUtils.isEmpty(aouthToken))
				restClient.addHeader("Authorization", "Bearer " + aouthToken);

			restClient.addMultipartFilePart("file", attachFileName);
			JSONObject options = new JSONObject();
			options.put("access", "PUBLIC_NOT_INDEXABLE");
			restClient.addMultipleParam("options", options.toString());
			restClient.addMultipleParam("folderPath", "bcr");

			try {
				restClient.execute(7);
				String response = restClient.getResponse();
				int res = restClient.getResponseCode();
				Log.d("CardData", String.format("hubspotAddFile; code: %d   resp: %s ", res, response), 5);
				if (200 == res) {
					return response;
				}
			} catch (Exception ex1) {
				Log.e("CardData", String.format("hubspotAddFile; E0 %s",
						ex1.getMessage()));
			}
		}
		catch (Exception ex) {
			Log.e("CardData", "hubspotAddFile; E: " + ex.getMessage());
		}
		return null;
	}

	private boolean hubspotUpdadeDescr(Context context, int vid, JSONObject json) throws Exception {

		String password = Crm.getCrmPassword(context);
		String aouthToken = Crm.getCrmSecurityKey(context);

		if(TextUtils.isEmpty(password))
			return false;

		String urlStr = "https://api.hubapi.com/contacts/v1/contact/vid/" +  vid  + "/profile";
		RestClient restClient = new RestClient(urlStr);

		Log.d("CardData", "hubspotUpdadeDescr()  url = " + urlStr);
		restClient.addHeader("Content-Type", "application/json;charset=UTF-8");

		boolean isOAuth = !TextUtils.isEmpty(aouthToken);
		if(isOAuth) {
			restClient.addHeader("Authorization", "Bearer " + aouthToken);
			restClient.addHeader("Content-Type", "application/json");
		}
		else {
			restClient.addParam("hapikey", password);
		}

		restClient.setJSON(json);
		Log.d("CardData", "hubspotUpdadeDescr; json = " + json.toString());

		try {
			restClient.execute(3);
			String response = restClient.getResponse();
			int res = restClient.getResponseCode();
			Log.d("CardData", "hubspotUpdadeDescr;  code: " + res + ";  response = " + response, 5);
			if (204 == res) {
				Log.d("CardData", "sendCallToHubspotCrm;  Ok ", 5);
				return true;
			}
		} catch (Exception ex) {
			Log.e("CardData", "hubspotUpdadeDescr; E: " + ex.getMessage());
		}
		return false;
	}

	private boolean hubspotAddNote(Context context, int contactVid, JSONArray files) throws Exception {

		String password = Crm.getCrmPassword(context);
		String aouthToken = Crm.getCrmSecurityKey(context);

		if(TextUtils.isEmpty(password))
			return false;

		try {
			String urlStr = "https://api.hubapi.com/engagements/v1/engagements";
			boolean isOAuth = !TextUtils.isEmpty(aouthToken);
			JSONObject jsonObj = new JSONObject();
			JSONArray jsonArr = new JSONArray();
			Calendar calendar = Calendar.getInstance();
			long c = calendar.getTimeInMillis();

			JSONObject engobj=new JSONObject();
			engobj.put("active","false");
			engobj.put("type","NOTE");
			engobj.put("timestamp", String.valueOf(c));
			jsonObj.put("engagement",engobj);

			JSONObject obj=new JSONObject();
			obj.put("contactIds", new JSONArray().put(contactVid));
			jsonObj.put("associations",obj);

			JSONObject meta=new JSONObject();
			meta.put("body", "Business Card Reader Files");
			jsonObj.put("metadata", meta);

			JSONObject jattach=new JSONObject();
			JSONArray jattachArray=new JSONArray();

			for(int j = 0; j < files.length(); j++) {
				JSONObject js = files.getJSONObject(j);

				long fileId = js.optLong("file_id", -1);
				if(fileId == -1) continue;

				JSONObject vid_json = new JSONObject().put("id",fileId);
				jattachArray.put(jattachArray.length(),vid_json);
			}

			jsonObj.put("attachments", jattachArray);
			RestClient restClient = new RestClient(urlStr);
			restClient.addHeader("Content-Type", "application/json;charset=UTF-8");

			if(isOAuth) {
				restClient.addHeader("Authorization", "Bearer " + aouthToken);
				restClient.addHeader("Content-Type", "application/json");
			}
			else {
				restClient.addParam("hapikey", password);
			}
			restClient.setJSON(jsonObj);
			Log.d("CardData", "hubspotAddNote; json = " + jsonObj.toString());

			try {
				restClient.execute(3);
				String response = restClient.getResponse();
				int res = restClient.getResponseCode();
				Log.d("CardData", "hubspotAddNote;  code: " + res + ";  response = " + response);

				JSONObject json = new JSONObject(response);

				if(null != response && 200 == res) {
					Log.d("CardData", "hubspotAddNote;  Note added ", 5);
					return true;
				}
			} catch (Exception ex) {
				Log.e("CardData", "hubspotAddNote; E: " + ex.getMessage());
			}
		}
		catch (Exception ex){
			Log.e("CardData", "hubspotAddNote; E0: " + ex.getMessage());
		}
		return false;
	}
}
