package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
	public static boolean NEED_SEND_ERROR = true;
	
	//	 Order is important
	private static final String[] bcrFieldsForStandartCrm = new String[] {
			"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition",
			"Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype",
			"twitter", "facebook", "linkedin", "Description"
		};
	
	private boolean sendToFreshsalesCrm(Context context) {
		String ownerId = Crm.getCrmSecurityKey(context);
		if (TextUtils.isEmpty(ownerId)) {
			ownerId = Crm.freshsalesGetOwnerId(context, Crm.getCrmUserName(context));
		}
				
		// entries with a space are not CRM fields: they go into the note as "<label>:<value>"
		String[] bfcFieldsForFreshsalesCrm = new String[] { 
			"MiddleName", "first_name", "last_name", "work_number", "mobile_number", "d Fax",
			"department", "job_title", "company", "d Web", "email", "address", "city", "state", "zipcode", 
			"country", "d Skype", "twitter", "facebook", "linkedin", "recent_note"
		};
		
		boolean lead = Crm.isLeadNeedSave(context);
		String leadOrContact;
		if (lead) {
			leadOrContact = "lead";
		} else {
			leadOrContact = "contact";
		}
		
		JSONObject jo = new JSONObject();		
		String dataMiddleName = "";
		String dataDescription = "";
		
		try {
			for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
				String dataStr = getField(bcrFieldsForStandartCrm[i], 0);
				
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase( "MiddleName")) {
					dataMiddleName = dataStr;
					continue;
				}
				
				// make concatenation
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
					if (!TextUtils.isEmpty(dataMiddleName)) dataStr = String.format("%s %s", dataStr, dataMiddleName).trim();
				}
						
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName") && TextUtils.isEmpty(dataStr)) {
					ErrorLog.set(0, context.getString(R.string.fill_mandatory_field_msg) + " LastName", "", true, ErrorLog.TypeTask.SAVE);
					return false;
				}
				
				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
					dataDescription = String.format("%s %s", getField("DescrWithoutUrls", 0).trim(), dataDescription).trim();
				}
				else if (!TextUtils.isEmpty(dataStr)) {
					if (bfcFieldsForFreshsalesCrm[i].contains(" ")) {
						String[] addInfoPart = bfcFieldsForFreshsalesCrm[i].split(" ");
						dataDescription = String.format("%s %s:%s", dataDescription,
								addInfoPart[1], dataStr).trim();
					} else {
						if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company")) {
							if (lead) {
								jo.put("company", new JSONObject().put("name", dataStr));
							} else {
								String company_id = freshsalesSearchCompany(context, dataStr);
								if (TextUtils.isEmpty(company_id)) {
									company_id = freshsalesAddCompany(context, dataStr);
								}
								if (!TextUtils.isEmpty(company_id)) {
									jo.put("sales_account_id", Long.parseLong(company_id));
								}
							}
						} else {
							if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email")) {
								if (dataStr.contains(" ")) {
									boolean correctData = false;
									String[] emailParts = dataStr.split(" ");
									for (int i1 = 0; i1 < emailParts.length; i1++) {
										if (Utils.isEmailValid(emailParts[i1])) {
											dataStr = emailParts[i1];
											correctData = true;
											break;
										}
									}
									
									if (!correctData) {
										NEED_SEND_ERROR = false;
										ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + dataStr, "", true, ErrorLog.TypeTask.SAVE);
										return false;
									}
								} else if (!Utils.isEmailValid(dataStr)) {
									NEED_SEND_ERROR = false;
									ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + dataStr, "", true, ErrorLog.TypeTask.SAVE);
									return false;
								}
							}
							
							jo.put(bfcFieldsForFreshsalesCrm[i], dataStr);
						}
					}
				}
			}
			
			if (!TextUtils.isEmpty(ownerId)) {
				long l = Long.parseLong(ownerId);
				if (l != 0) {
					jo.put("owner_id", l);
				}
			}
			
			JSONObject jsonData = new JSONObject();
			jsonData.put(leadOrContact, jo);
			
			String[] clientDetails = Crm.requestToFreshsalesCrm(context, 3, String.format("/api/%ss", leadOrContact), "", jsonData);
			if (clientDetails == null) return false;
			
			Log.d("CardData", "sendToFreshsalesCrm; response() " + clientDetails[1] + "; code - " + clientDetails[0], 1);
			
			String response = clientDetails[1];
			
			//Check for Response
			if ("200".equalsIgnoreCase(clientDetails[0])) {
				if (response == null) {
	            	ErrorLog.set(200, "", "", false, ErrorLog.TypeTask.SAVE);
					return false;
					
				} else {
					long create_contact_id = new JSONObject(clientDetails[1]).getJSONObject(leadOrContact).getLong("id");
				
					/*
					 * added the note to the contact.
					 */
					if (!TextUtils.isEmpty(dataDescription)) {
						JSONObject jsonNote = new JSONObject();
						jsonNote.put("description", dataDescription);
						jsonNote.put("targetable_type", leadOrContact.substring(0, 1).toUpperCase()  + leadOrContact.substring(1));
						jsonNote.put("targetable_id", create_contact_id);
						
						jsonData = new JSONObject();
						jsonData.put("note", jsonNote);
						
						Crm.requestToFreshsalesCrm(context, 3, "/api/notes", "", jsonData);
					}
					
					String dataAttach = getField("Attach", 0);
					if (!TextUtils.isEmpty(dataAttach)) {
						try {
							JSONArray jsonArray = new JSONArray(dataAttach);
							if (jsonArray.length() > 0) {
								JSONObject cardNoteObject;
			
								for (int l = 0; l < jsonArray.length(); l++) {
									cardNoteObject = jsonArray.getJSONObject(l);
									if (cardNoteObject == null) {
										Log.e("CardData", "sendToFreshsalesCrm; attach file null json: item " + l);
									} else {
										String fileName = String.format("%s_%d.", cardNoteObject.optString("cardNote"), l);
										String filePath = cardNoteObject.optString("filePath");;
										boolean uploadAttach = freshsalesAttachFiles(context, fileName, filePath, create_contact_id, lead);
										if(!uploadAttach) {
											showToastAttachError(context);
										};
									}
								}
							}
						} catch (Exception e) {
							Log.e("CardData", "sendToFreshsalesCrm; E56: " + e.getMessage());
						}
					}

					return true;
				}
				
			} else {
				if (response == null) return false;
			
            	JSONObject joresponse = new JSONObject(response);
            	JSONObject joErrors = joresponse.optJSONObject("errors");
            	String msg = "";

            	if (joErrors != null) {
	            	JSONArray jsonArray = joErrors.optJSONArray("message");
	            	if (jsonArray != null) {
	            		if (jsonArray.length() > 0) {
	            			msg = jsonArray.getString(0);
		            		if (!TextUtils.isEmpty(msg)) ErrorLog.set(Utils.strToInt(clientDetails[0], 0), "", msg, false, ErrorLog.TypeTask.SAVE);
		            		return false;
		            	}
	            	}
	            }
	            	
	            return false;
			}
			
		} catch (Exception e) {
			if (!TextUtils.isEmpty(e.getMessage())) Log.e("CardData", "sendToBaseCrm; error  " + e.getMessage());
		}
		
		return false;
	}
	
	private String freshsalesAddCompany(Context context, String company) { 
		try {
			JSONObject joAcc = new JSONObject().put("name", company);
			JSONObject jsonData = new JSONObject().put("sales_account", joAcc);
			
			String[] clientDetails = Crm.requestToFreshsalesCrm(context, 3, String.format("/api/%ss", "sales_account"), "", jsonData);
			if (clientDetails == null) return "";
			
			Log.d("CardData", "freshsalesAddCompany; response() " + clientDetails[1] + "; code - " + clientDetails[0], 5);
			String response = clientDetails[1];
			
			//check for Response
			if ("200".equalsIgnoreCase(clientDetails[0])) {
				if (response == null) {
					Log.e("CardData", "freshsalesAddCompany; NULL Response");
					return "";
				}
				
				return "" + new JSONObject(clientDetails[1]).getJSONObject("sales_account").getLong("id");
			}
		} catch (Exception e) {
			Log.e("CardData", "freshsalesAddCompany; E: " + e.getMessage());
		}
		
		return null;
	}
	
	private String freshsalesSearchCompany(Context context, String company) {
		try {
			String[] clientDetails = Crm.requestToFreshsalesCrm(context, 1, String.format("/api/lookup?q=%s&f=name&entities=sales_account", URLEncoder.encode(company, "UTF-8")), "", null);

			if (clientDetails == null) return "";
			
			Log.d("CardData", "freshsalesSearchCompany; response " + clientDetails[1] + "; code - " + clientDetails[0], 5);
			String response = clientDetails[1];
			
			//check for Response
			if ("200".equalsIgnoreCase(clientDetails[0])) {
				if (response == null) {
					Log.e("CardData", "freshsalesSearchCompany; NULL Response");
					return "";
				}
				
				JSONArray joAccounts = new JSONObject(clientDetails[1]).getJSONObject("sales_accounts").getJSONArray("sales_accounts");
				if (joAccounts != null && joAccounts.length() > 0) {
					long acc_id = joAccounts.getJSONObject(0).getLong("id");
					Log.d("CardData", "freshsalesSearchCompany; SUCC " + acc_id, 5);
					return "" + acc_id;
				}
			}
		} catch (Exception e) {
			Log.e("CardData", "freshsalesSearchCompany; E: " + e.getMessage());
		}
		
		return null;
	}
	
	
	private boolean freshsalesAttachFiles(Context context, String fileName, String filePath, long sender_id, boolean isLead) throws Exception {
		String type = "";
		if (!isLead) {
			type = "Contact";
		} else {
			type = "Lead";
		}
		
		String url = String.format("%s/api/documents", Crm.freshsalesGetUrl(context, ""));
		Log.d("CardData", "freshsalesAttachFiles; url = " + url, 5);
		
		try {
			RestClient client = new RestClient(url); 
			client.addHeader("Content-Type", "multipart/form-data");
			client.addHeader("Authorization", "Token token=" + Crm.getCrmKey(context));
			
			client.addMultipartFilePart("file", filePath);
			client.addMultipleParam("file_name", fileName);
			client.addMultipleParam("targetable_id", "" + sender_id);
			client.addMultipleParam("targetable_type", type);

			client.execute(7);
			String response = client.getResponse();
			int code = client.getResponseCode();
			
			Log.d("CardData", "freshsalesAttachFiles; response = " + response + " code = " + code, 5);
			if (code != 201) return false;
			
		} catch (Exception e) {
			Log.e("CardData", "freshsalesAttachFiles; E: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	private static final String[] bcrFieldsForBaseCrm = new String[] { 
				"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "Company", "JobPosition",
				"Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype",
				"twitter", "facebook", "linkedin", "Description",
			};

	private static final String[] crmFieldsForBaseCrm = new String[] {
		"MiddleName", "first_name", "last_name", "phone", "mobile", "fax", "organization_name", "title", "website",
		"email", "line1", "city", "state", "postal_code", "country", "skype", "twitter", "facebook", "linkedin",
		"description"
	};
    	
    private boolean sendToBaseCrm(Context context, String barcodeData, String barcodeDataClear) throws Exception {
    	if (bcrFieldsForBaseCrm.length != crmFieldsForBaseCrm.length) {
    		Log.e("CardData", "sendToBaseCrm; bcrFieldsForBaseCrm.length != crmFieldsForBaseCrm.length");
    		return false;
    	}
    	
    	boolean isAddAddress = false;
    	String dataMiddleName = "";
		boolean lead = Crm.isLeadNeedSave(context);
    	String leadOrContact = !lead ? "contacts" : "leads";
    	JSONObject joContact = new JSONObject();
    	JSONObject joAddress = new JSONObject();
    	
		for (int i = 0; i < bcrFieldsForBaseCrm.length; i++) {
			String dataStr = getField(bcrFieldsForBaseCrm[i], 0);
			
			if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("MiddleName")) {
				dataMiddleName = dataStr;
				
			} else if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("Company")) {
				if (!lead) {
					if (!TextUtils.isEmpty(dataStr)) {
						int company_id = baseAddCompany(context, dataStr);
						if (company_id != -1) {
							joContact.put("contact_id", company_id);
						}
					}
				} else if (!TextUtils.isEmpty(dataStr)) {
	            	joContact.put(crmFieldsForBaseCrm[i], dataStr);
	    		}
	            	
			} else {
				if (bcrFieldsForBaseCrm[i].equalsIgnoreCase( "FirstName")) {
					if (!TextUtils.isEmpty(dataMiddleName)) dataStr = String.format("%s %s", dataStr, dataMiddleName).trim();
				}
				if (bcrFieldsForBaseCrm[i].equalsIgnoreCase( "JobPosition")) {
					if (!TextUtils.isEmpty(getField("JobDepartment", 0))) dataStr = String.format("%s %s", dataStr, getField("JobDepartment", 0)).trim();
				}
				if (bcrFieldsForBaseCrm[i].equalsIgnoreCase( "Email")) {
					if (!TextUtils.isEmpty(dataStr)) {
						if (dataStr.contains(" ")) {
							boolean correctData = false;
							String[] emailParts = dataStr.split(" ");
							for (int i1 = 0; i1 < emailParts.length; i1++ ) {
								if (Utils.isEmailValid(emailParts[i1])) {
									dataStr = emailParts[i1];
									correctData = true;
									break;
								}
							}
							
							if (!correctData) {
								NEED_SEND_ERROR = false;
								ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + dataStr, "", true, ErrorLog.TypeTask.SAVE);
								return false;
							}
						} else if (!Utils.isEmailValid(dataStr)) {
							NEED_SEND_ERROR = false;
							ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + dataStr, "", true, ErrorLog.TypeTask.SAVE);
							return false;
						}
					}
				}
				
				if (!TextUtils.isEmpty(dataStr)) {
					if (crmFieldsForBaseCrm[i].equalsIgnoreCase("line1") || crmFieldsForBaseCrm[i].equalsIgnoreCase("city") 
		            		|| crmFieldsForBaseCrm[i].equalsIgnoreCase("postal_code") || crmFieldsForBaseCrm[i].equalsIgnoreCase("state")
		            		|| crmFieldsForBaseCrm[i].equalsIgnoreCase("country")) {
		            	joAddress.put(crmFieldsForBaseCrm[i], dataStr);
		            	isAddAddress = true;
				    } else {
				       	joContact.put(crmFieldsForBaseCrm[i], dataStr);
				    }
				}
	        }
		}
		
		if (isAddAddress) {
			joContact.put("address", joAddress);
		}
		
		JSONObject jsonData = new JSONObject();
		jsonData.put("data", joContact);

		Log.d("CardData", "jsonData = " + jsonData.toString());
		
    	String[] clientDetails = baseRequest(context, 3, leadOrContact, "", jsonData.toString(), true);
		if (clientDetails == null) return false;
		
		Log.d("CardData", "sendToBaseCrm; client.getResponse() " + clientDetails[1] + "; code - " + clientDetails[0], 1);
    
		String response = clientDetails[1];
	    
		//Check for Response
		if ("200".equalsIgnoreCase(clientDetails[0])) {
			if (response == null) {
            	ErrorLog.set(200, "", "", false, ErrorLog.TypeTask.SAVE);
				return false;
				
			} else {
				Log.d("CardData", "sendToBaseCrm; response = " + response, 5);

				return true;
			}
			
		} else {
			String error_code = "";
        	String message = "";
        	
			if (response == null) {
            	ErrorLog.set(Utils.strToInt(clientDetails[0], 0), "", "", false, ErrorLog.TypeTask.SAVE);
            	return false;
            }	    
          		
			try {
            	JSONObject jsonResponse = new JSONObject(response);

            	/*
            	 * в случае с ошибками. метод возвращает массив ошибок. для оповещения пользователя
            	 * нужно брать только последнюю | последнее значение
            	 */
            	JSONArray ja = jsonResponse.optJSONArray("errors");
            	if (ja == null) throw new Exception("");
            	
            	JSONObject error = ja.optJSONObject(ja.length() - 1).optJSONObject("error");
            	error_code = error.optString("details");
            	message =  error.optString("message");
            	
            } catch (Exception e) {
            	if (!TextUtils.isEmpty(e.getMessage())) Log.e("CardData", "sendToBaseCrm; error  " + e.getMessage());
            }
            
            ErrorLog.set(Utils.strToInt(clientDetails[0], 0), message, error_code, false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToBaseCrm; Error code: " + message + "; message: " + error_code);
            return false;
		}
	}
    
	private int baseAddCompany(Context context, String company_name) {
		if (TextUtils.isEmpty(company_name)) return -1;
		
		try {
			String[] clientDetails;
			int id_company = -1;
		
			/*
			 * search the company in the crm
			 * if there is no - add a company
			 */
			
			String params = String.format("name=%s" + "\n" + "is_organization=true" + "\n", company_name);
			clientDetails = baseRequest(context, 1, "contacts", params, "", true);
			
			if (clientDetails != null) {
				if ("200".equalsIgnoreCase(clientDetails[0])) {
					try {
						JSONArray ja = new JSONObject(clientDetails[1]).getJSONArray("items");
						if (ja.length() > 0) id_company = ja.getJSONObject(0).getJSONObject("data").getInt("id");
						} catch (Exception e) {
							Log.e("CardData", "baseAddCompany; E0: " + e.getMessage());
						}
				}
			}
			
			if (id_company > -1) return id_company;
		
			/*
			 * add a company
			 */
		
			JSONObject jData = new JSONObject();
			jData.put("name", company_name);
			jData.put("is_organization", true);
		
			JSONObject jo = new JSONObject().put("data", jData);
			
			Log.d("CardData", "baseAddCompany; jo: " + jo.toString(), 5);
			
			clientDetails = baseRequest(context, 3, "contacts", "", jo.toString(), true);
			if (clientDetails == null)  return id_company;
			
			//Check for Response
			if ("200".equalsIgnoreCase(clientDetails[0])) return new JSONObject(clientDetails[1]).getJSONObject("data").getInt("id"); 
			else return id_company;
			
		} catch (Exception e) {
			Log.e("CardData", "baseAddCompany; E: " + e.getMessage());
		}
		
		return -1;
	}

	/*
	 * params: "key=value" pairs separated by "\n"
	 */
	private String[] baseRequest(Context context, int requestType, String method, String params, String json, boolean checkToken) {
		String url = "https://api.getbase.com/v2/" + method;
		Log.d("CardData", "baseRequest url: " + method, 3);
		
	    RestClient client = new RestClient(url);
	    client.addHeader("Content-Type", "application/json; charset=utf-8");
	    client.addHeader("Accept", "application/json");
	    client.addHeader("Authorization", "Bearer " + CrmData.getCrmKey(context));;
	    
	    if (!TextUtils.isEmpty(params)) {
	    	String[] vals = params.split("\n");
	        if (vals != null && vals.length > 0) {
	        	for (int i = 0; i < vals.length; i ++) {
	        		String[] val = vals[i].split("=");
	        		client.addParam(val[0], val[1]);
	        	}
	        }
	    }
	    
	    if (!TextUtils.isEmpty(json)) client.setJSON(json);
	    
	    try {
		    client.execute(requestType);
		    String response = client.getResponse();
		    int code = client.getResponseCode();
		    
		    Log.d("CardData", "baseRequest code: " + code + "; resp: " + Utils.subStr(response, 10000, true), 5);
		    
		    //access token is not valid. need to renew. 
		    if (code == 401 && response.contains("Required access token")) {
		    	
		    	//если ключ совпадает с паролем (CRM_KEY == CRM_PSW), то продолжаем пользоваться установлеными данными и выводим ошибку.
		    	//иначе заново генерируем токен и повторяем запрос. если токен не получен, то выводим ошибку.
		    	if (checkToken && !TextUtils.equals(CrmData.getCrmPassword(context), CrmData.getCrmKey(context))) {
		    		String token = Crm.baseCrmGetToken(context, CrmData.getCrmUserName(context), CrmData.getCrmPassword(context));
		    		if (!TextUtils.isEmpty(token)) {
		    			return baseRequest(context, requestType, method, params, json, false);
		    		} else {
		    			ErrorLog.set(code, context.getString(R.string.update_psw_or_accesstoken), "", true, ErrorLog.TypeTask.LOGIN);
		    			return null;
		    		}
		    	} else {
		    		ErrorLog.set(code, context.getString(R.string.update_psw_or_accesstoken), "", true, ErrorLog.TypeTask.LOGIN);
					return null;
		    	}
		    }
		    
		    return new String[] { code + "", response };
		    
	    } catch (Exception e) {
	    	Log.e("CardData", "baseRequest; E: " + e.getMessage());
	    	
	    	return null;
		}
	}
}
