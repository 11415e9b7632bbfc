package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    public static boolean NEED_SEND_ERROR = true;

	private static final String[] bcrFieldsForMegaplanCrm = new String[] {
		"FirstName", 
		"LastName", 
		"MiddleName", 
		"Company", 
		"JobDepartment", 
		"JobPosition",
		"Work", 
		"Mobile", 
		"Fax", 
		"Email", 
		"Skype", 
		"Facebook", 
		"Twitter", 
		"Web", 
		"StreetAddress", 
		"City", 
		"Region", 
		"ZipCode", 
		"Country", 
		"Description"
	},
	crmFieldsForMegaplanCrm = new String[] {
		"firstName", 
		"lastName", 
		"middleName", 
		"company", 
		"JobDepartment",
		"position", 
		"tp phone", 
		"tp phone", 
		"tp phone", 
		"tp email", 
		"tp skype", 
		"ds Facebook", 
		"ds Twitter", 
		"tp link", 
		"adr", 
		"adr",
		"adr",
		"adr",
		"adr",
		"description"
	};

	private class ParaStringJsonClass {
		String id;
		JSONObject json;

		public ParaStringJsonClass(String mId, JSONObject mJson) {
			id = mId;
			json = mJson;
		}
		
		public String getID() {
			return this.id;
		}
		
		public JSONObject getJson() {
			return this.json;
		}
	}

	/**
     * Method to send data to Capsule CRM.
     *
     * Создание контакта:
     * POST https://api.capsulecrm.com/api/v2/parties
     *
     * @param context Context
     * @param allowRetry boolean
     * @return boolean
     * @throws Exception
     */
    private boolean sendToCapsuleCrm(Context context, boolean allowRetry) throws Exception {
        String[] bcrFld = new String[]{"FirstName", "LastName", "Company", "JobPosition", "Work", "Mobile", "Fax",
                "Web", "Email", "StreetAddress",
                "City", "Region", "ZipCode", "Country",
                "skype", "twitter", "facebook", "linkedin",
                "Description"};

        String[] crmFld = new String[] {"firstName", "lastName", "organisation", "jobTitle", "ph Work", "ph Mobile", "ph Fax",
                "website URL", "email address", "address street",
                "address city", "address state", "address zip", "address country",
                "website SKYPE", "website TWITTER", "website FACEBOOK", "website LINKED_IN",
                "about"
                };

        String jsonData;
        String responseStr;
        int responseCode;

        try {
            String crmSecurityKey = CrmData.getCrmSecurityKey(context);
            if(TextUtils.isEmpty(crmSecurityKey)) {
                ErrorLog.set(0, context.getString(R.string.crm_not_configured), "",
                        true, ErrorLog.TypeTask.SAVE);
                if(!CrmData.isMultiMode()) {
                    Intent intent = new Intent(context, CrmPreferencesActivity.class);
                    context.startActivity(intent);
                }
                return false;
            }

            ArrayList<ParaStringJsonClass> listPSJC = new ArrayList<>();
            JSONObject jObject = new JSONObject();
            JSONObject joAddress = null;
            JSONObject joEmail = null;
            JSONObject jo;
            String extraEmailInfo = "";
            boolean isAddr = false;
            boolean isEmail = false;
            int nomphone = 0;
            int nomUrl = 0;
            String val;
            String[] subStr;
            for(int n=0, m=bcrFld.length; n<m; n++) {
                val = getField(bcrFld[n], 0);
                if(!TextUtils.isEmpty(val)) {
                    if(crmFld[n].contains(" ")) {
                        subStr = crmFld[n].split(" ");
                        if (subStr[0].equalsIgnoreCase("address")) {
                            if (!isAddr) {
                                joAddress = new JSONObject();
                                isAddr = true;
                            }
                            joAddress.put(subStr[1], val);
                        } else if (subStr[0].equalsIgnoreCase("email")) {
                            if (!Utils.isEmailValid(val)) {
                                String[] r2 = val.split(" ");
                                if (r2.length > 1) {
                                    if (!Utils.isEmailValid(r2[0])) {
                                        CardData.NEED_SEND_ERROR = false;
                                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + r2[0],
                                                "", true, ErrorLog.TypeTask.SAVE);
                                        return false;
                                    }
                                    val = r2[0];
                                    extraEmailInfo += String.format("Email:%s; \r", r2[1]);
                                } else {
                                    CardData.NEED_SEND_ERROR = false;
                                    ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + val,
                                            "", true, ErrorLog.TypeTask.SAVE);
                                    return false;
                                }
                            }
                            joEmail = new JSONObject().put(subStr[1], val);
                            isEmail = true;
                        } else if (subStr[0].equalsIgnoreCase("website")) {
                            jo = new JSONObject();
                            jo.put("service", subStr[1]);
                            jo.put("address", val);
                            listPSJC.add(new ParaStringJsonClass("w", jo));
                            nomUrl++;
                        } else if (subStr[0].equalsIgnoreCase("ph")) {
                            jo = new JSONObject();
                            jo.put("type", subStr[1]);
                            jo.put("number", val);
                            listPSJC.add(new ParaStringJsonClass("p", jo));
                            nomphone++;
                        }
                    } else {
                        if (crmFld[n].equalsIgnoreCase("about") && !TextUtils.isEmpty(extraEmailInfo)) {
                            val = extraEmailInfo + val;
                        }
                        if(crmFld[n].equalsIgnoreCase("organisation")) {
                            jo = new JSONObject();
                            jo.put("type", crmFld[n]);
                            jo.put("name", val);
                            jObject.put(crmFld[n], jo);
                        } else {
                            jObject.put(crmFld[n], val);
                        }
                    }
                }
            }

            if (nomphone > 0) {
                JSONArray ja_Phone = new JSONArray();
                for (int n = 0; n < listPSJC.size(); n++) {
                    ParaStringJsonClass psjc = listPSJC.get(n);
                    if (psjc.getID().equalsIgnoreCase("p")) {
                        ja_Phone.put(psjc.getJson());
                    }
                }
                jObject.put("phoneNumbers", ja_Phone);
            }

            if (nomUrl > 0) {
                JSONArray jarrayWebsites = new JSONArray();
                for (int n = 0; n < listPSJC.size(); n++) {
                    ParaStringJsonClass psjc = listPSJC.get(n);
                    if (psjc.getID().equalsIgnoreCase("w")) {
                        jarrayWebsites.put(psjc.getJson());
                    }
                }
                jObject.put("websites", jarrayWebsites);
            }

            if (isAddr) {
                JSONArray jArray = new JSONArray();
                jArray.put(joAddress);
                jObject.put("addresses", jArray);
            }

            if (isEmail) {
                JSONArray jArray = new JSONArray();
                jArray.put(joEmail);
                jObject.put("emailAddresses", jArray);
            }

            jObject.put("type", "person");

            JSONObject jObjectRoot = new JSONObject();
            jObjectRoot.put("party", jObject);

            jsonData = jObjectRoot.toString();

            Log.d("CardData", "sendToCapsuleCrm; jsonData = " + jsonData, 5);

            RestClient rc = new RestClient("https://api.capsulecrm.com/api/v2/parties");

            rc.addHeader("Content-Type", "application/json");
            rc.addHeader("accept", "application/json");

            rc.addHeader("Authorization", "Bearer "
                    + crmSecurityKey);

            rc.setJSON(jObjectRoot);

            try {
                rc.execute(3);
            } catch (Exception e) {
                Log.e("CardData", "sendToCapsuleCrm; E: " + e.getMessage() + "; code - " + rc.getResponseCode(), 1);
                return false;
            }

            responseStr = rc.getResponse();

            responseCode = rc.getResponseCode();
            Log.d("CardData", String.format("sendToCapsuleCrm; code = %d resp %s",
                    rc.getResponseCode(), responseStr), 5);

            if (responseCode == 201) {
                return true;
            } else if (allowRetry && responseCode == 401 && !TextUtils.isEmpty(Crm.capsuleCrmLogin(context))) {
                return sendToCapsuleCrm(context, false);
            } else {
                JSONObject jsonObjectResp = new JSONObject(responseStr);
                String strError = jsonObjectResp.optString("message");
                JSONArray ja = jsonObjectResp.optJSONArray("errors");
                if (ja != null && ja.length() > 0) {
                    JSONObject jo0 = ja.optJSONObject(0);
                    if (jo0 != null) {
                        String strEr = jo0.optString("message");
                        if (!TextUtils.isEmpty(strEr))
                            strError = strEr;
                    }
                }

                if (!TextUtils.isEmpty(strError))
                    ErrorLog.set(0, "" + rc.getResponseCode(),
                            strError, false, ErrorLog.TypeTask.SAVE);

            }
        } catch (Exception e) {
            Log.e("CardData", "sendToCapsuleCrm; E0: " + e.getMessage());
        }
        return false;
	}


    /**
     * Простой запрос данных
     *
     * @param context
     * @param partOfUrl
     * @param timeout
     * @param hashString
     * @param jBody
     * @param secondTry
     * @return
     * @throws Exception
     */
    private String[] requestToMegaplan(Context context, String partOfUrl, int timeout, String hashString, JSONObject jBody, boolean secondTry) throws Exception {
        final int HTTP_ERROR_UNAUTHORIZED = 401;

        String fullUrlRequest = String.format("%s/api/v3/%s",
                Crm.corectBaseUrl(CrmData.getCrmUrl(context)), partOfUrl);

        Log.d("CardData", "requestToCrm url: " + partOfUrl);
        RestClient rc = new RestClient(fullUrlRequest);
        rc.addHeader("Accept", "application/json");
        rc.addHeader("AUTHORIZATION", "Bearer " + CrmData.getCrmKey(context));

        if(jBody != null) {
            rc.setJSON(jBody);
            Log.d("CardData", "requestToCrm jo: " + jBody.toString());
        }
        try {
            rc.execute(timeout);
            String responseStr = rc.getResponse();
            int responseCode = rc.getResponseCode();
            Log.d("CardData", "requestToCrm code: " + responseCode + " resp: " + responseStr);
            if (responseCode == HTTP_ERROR_UNAUTHORIZED && secondTry) {
                String strCrmKey = Crm.megaplanCrmLogin(context, CrmData.getCrmUrl(context),
                        CrmData.getCrmUserName(context), CrmData.getCrmPassword(context));
                if(!TextUtils.isEmpty(strCrmKey)) {
                    return requestToMegaplan(context, partOfUrl, timeout, hashString, jBody, false);
                }
            }
            return new String[]{responseCode + "", responseStr};
        } catch (Exception e) {
            Log.e("CardData", "requestToCrm E: " + e.getMessage());
        }

		return null;
	}

    private boolean sendToMegaplanCrm(Context context, String field, String field1, String field2) throws Exception {
        String strValue;
        if(bcrFieldsForMegaplanCrm.length == crmFieldsForMegaplanCrm.length) {

            String strAddress = "";
            String strDescription = "";
            String strJobDep = "";

            JSONArray jRootA = new JSONArray();
            JSONObject jRootO = new JSONObject();

            for (int n = 0, m = bcrFieldsForMegaplanCrm.length; n < m; n++) {

                strValue = getField(bcrFieldsForMegaplanCrm[n], 0);
                if ("Company".equalsIgnoreCase(bcrFieldsForMegaplanCrm[n])
                        && !TextUtils.isEmpty(strValue)) {
                    try {
                        String company = megaplanSeekCompany(context, strValue);
                        if (TextUtils.isEmpty(company)) {
                            company = megaplanAddCompany(context, strValue);
                        }
                        if (!TextUtils.isEmpty(company)) {
                            JSONObject jCompany = new JSONObject();
                            jCompany.put("id", company);
                            jCompany.put("contentType", "ContractorCompany");
                            jRootO.put("company", jCompany);
                        }
                    } catch (Exception e) {
                        Log.e("CardData", "create company; E:" + e.getMessage());
                    }
                } else if ("adr".equalsIgnoreCase(crmFieldsForMegaplanCrm[n])
                        && !TextUtils.isEmpty(strValue)) {
                    if (TextUtils.isEmpty(strAddress)) {
                        strAddress = strValue;
                    } else {
                        strAddress += ", " + strValue;
                    }
                } else if ("JobDepartment".equalsIgnoreCase(bcrFieldsForMegaplanCrm[n])
                        && !TextUtils.isEmpty(strValue)) {
                    strJobDep = strValue;
                } else {
                    if ("JobPosition".equalsIgnoreCase(bcrFieldsForMegaplanCrm[n])) {
                        strValue = String.format("%s %s", strJobDep, strValue).trim();
                    }

                    if(TextUtils.isEmpty(strValue)) {
                        continue;
                    }

                    if (crmFieldsForMegaplanCrm[n].contains(" ")) {
                        String[] strArr = crmFieldsForMegaplanCrm[n].split(" ");

                        JSONObject joInfo = new JSONObject();
                        joInfo.put("type", strArr[1]);
                        joInfo.put("value", strValue);

                        switch (strArr[0]) {
                            case "tp":
                                if("phone".equals(strArr[1])) {
                                    joInfo.put("comment", bcrFieldsForMegaplanCrm[n]);
                                }
                                jRootA.put(jRootA.length(), joInfo);
                                break;
                            case "ds":
                                strDescription = String.format("%s %s:%s", strDescription, strArr[1], strValue).trim();
                                break;
                            default:
                                break;
                        }

                    } else {
                        jRootO.put(crmFieldsForMegaplanCrm[n], strValue);
                    }
                }
            }

            if(!TextUtils.isEmpty(strAddress)) {
                JSONObject joInfo = new JSONObject();
                joInfo.put("contentType", "Address");
                joInfo.put("value", strAddress);
                jRootA.put(jRootA.length(),joInfo);
            }

            if(!TextUtils.isEmpty(strDescription)) {
                String desc = jRootO.optString("description");
                jRootO.put("description", String.format("%s %s",TextUtils.isEmpty(desc) ? "" : desc, strDescription).trim());
            }

            if(jRootA.length() > 0) {
                jRootO.put("contactInfo",jRootA);
            }

            strValue = getField("Attach", 0);
            if (!TextUtils.isEmpty(strValue)) {
                JSONArray attach = megaplanTryAattachFiles(context, strValue);
                if(attach != null && attach.length() > 0) {
                    jRootO.put("attaches",attach);
                }
            }

            // response
            try {
                String[] arrResponse = requestToMegaplan(context, "contractorHuman", 3, null, jRootO, true);
                if("200".equals(arrResponse[0])) {
                    return true;
                } else {
                    int nRespond = Integer.parseInt(arrResponse[0]);
                    JSONObject responseJO = new JSONObject(arrResponse[1]);
                    strValue = responseJO.getJSONObject("meta").getJSONArray("errors").getJSONObject(0).getString("message");
                    if (!TextUtils.isEmpty(strValue)) {
                        ErrorLog.set(nRespond, strValue, "", false, ErrorLog.TypeTask.SAVE);
                    }
                }
            } catch (Exception e) {
                Log.e("CardData", "sendToMegaplanCrm E:" + e.getMessage());
            }
        } else {
            Log.e("CardData", "sendToMegaplanCrm; bcrFldForMegaplan.length != crmFldForMegaplan.length");
        }
		return false;
	}

	private JSONArray megaplanTryAattachFiles(Context context, String zagolovok) {
		JSONArray jaReturn = new JSONArray();
		try {
			JSONArray jsonArray = new JSONArray(zagolovok);
			if (jsonArray.length() > 0) {
				for (int n = 0; n < jsonArray.length(); n++) {
					JSONObject jo = jsonArray.getJSONObject(n);
					if (jo == null) {
						Log.e("CardData",
								"megaplanTryAattachFiles; attach file null json: item " + n);
					} else {
						String strIdFile = megaplanAttachFile(context,
								jo.optString("filePath"));
						if (!TextUtils.isEmpty(strIdFile)) {
							JSONObject joAdd = new JSONObject();
							joAdd.put("contentType", "File");
							joAdd.put("id", strIdFile);

							jaReturn.put(jaReturn.length(), joAdd);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("CardData",
					"megaplanTryAattachFiles E:" + e.getMessage());
		}

		return jaReturn;
	}

	private String megaplanAttachFile(Context context, String filePathSt) throws Exception {
		String strReturn = null;

		String urlStr = String.format("%s/api/file",
				Crm.corectBaseUrl(CrmData.getCrmUrl(context)));

		Log.d("CardData", "megaplanAttachFile url: " + urlStr);

		RestClient rc = new RestClient(urlStr);
		rc.addHeader("AUTHORIZATION", "Bearer " + CrmData.getCrmKey(context));
        rc.addMultipartFilePart("files[]", filePathSt);
		try {
			rc.execute(7);
		} catch (Exception e) {
			Log.e("CardData", "megaplanAttachFile E1: " + e.getMessage());
		}

		String responseStr = rc.getResponse();

		int responseCode = rc.getResponseCode();
		Log.d("CardData", "megaplanAttachFile code: " + responseCode + " resp: " + responseStr);

		if(200 == responseCode) {
			strReturn = new JSONObject(responseStr).getJSONArray("data").getJSONObject(0).getString("id");
		}

		return strReturn;
	}


	private String megaplanAddCompany(Context context, String zag) throws Exception {
        Log.d("CardData", String.format("megaplanAddCompany val:%s",zag));
		String strReturn = null;

		JSONObject joOut = new JSONObject();

		joOut.put("name", zag);

		String[] arrayResponse = requestToMegaplan(context, "contractorCompany", 3, null, joOut, true);
		if("200".equals(arrayResponse[0])) {
			strReturn = new JSONObject(arrayResponse[1]).getJSONObject("data").optString("id");
		}

		return strReturn;
	}

	private String megaplanSeekCompany(Context context, String zag) throws Exception {
        // the name is JSON-escaped so that quotes in it keep the filter valid
        String quotedName = JSONObject.quote(zag);
        String comp = String.format("{\"fields\":[\"name\",\"type\",\"company\",\"description\",\"contactInfo\"],\"sortBy\":[{\"contentType\":\"SortField\",\"fieldName\":\"name\",\"desc\":true}],\"filter\":{\"contentType\":\"CrmFilter\",\"id\":null,\"config\":{\"contentType\":\"FilterConfig\",\"termGroup\":{\"contentType\":\"FilterTermGroup\",\"join\":\"and\",\"terms\":[{\"contentType\":\"FilterTermString\",\"field\":\"%s\",\"comparison\":\"equals\",\"value\":\"%s\"}]}}},\"limit\":50}",
                "name", quotedName.substring(1, quotedName.length() - 1));

        Log.d("CardData", String.format("getCompany val:%s",zag));
        String[] arrayResponse = requestToMegaplan(context, "contractor?" + URLEncoder.encode(comp , "UTF-8"),
                1, null, null, true);
        if("200".equals(arrayResponse[0])) {
            JSONArray jArray = new JSONObject(arrayResponse[1]).getJSONArray("data");
            if (jArray != null && jArray.length() != 0) {
                for(int n=0;n<jArray.length();n++) {
                    JSONObject jsonObject = jArray.getJSONObject(n);
                    if(!jsonObject.getString("contentType").contains("Human")) {
                        return jsonObject.optString("id");
                    }
                }
            }
        }

		return null;
	}

    /**
     * Simple XML request
     *
     * @param context
     * @param accessToken
     * @param numberTimeOut
     * @param urlPart
     * @param fullUrl XML body of the request
     * @param hashString
     * @return
     */
    private String[] infusionsoftXmlRequest(Context context, String accessToken, int numberTimeOut, String urlPart, String fullUrl, String hashString) {

        if(TextUtils.isEmpty(CrmData.getCrmSecurityKey(context))) {
            return null;
        }

        if(TextUtils.isEmpty(CrmData.getCrmUrl(context))) {
            Log.e("CardData", "infusionsoftRequest; Not cookie !!! ");
            getCookieInInfusionsoftCrm(context, accessToken, numberTimeOut, urlPart, fullUrl, hashString);
        }

        if(TextUtils.isEmpty(CrmData.getCrmUrl(context))){
            Log.d("CardData", "infusionsoftRequest;  url + cookie");
            if (TextUtils.isEmpty(urlPart)){
                Log.d("CardData", "infusionsoftRequest;  url + cookie");
                getCookieInInfusionsoftCrm(context, accessToken, numberTimeOut, urlPart, fullUrl, hashString);
            }
        }

        Log.d("CardData", String.format("infusionsoftRequest;  url: %s",
                "https://api.infusionsoft.com/crm/xmlrpc/v1"));

        RestClient rc = new RestClient("https://api.infusionsoft.com/crm/xmlrpc/v1");

        rc.addParam("access_token", accessToken);
        rc.addHeader("Content-Type", "text/xml");

        String cookieValue = CrmData.getCrmUrl(context);
        if (!TextUtils.isEmpty(cookieValue)) {
            rc.addHeader("Cookie", cookieValue);
        }

        Log.d("CardData", "infusionsoftRequest;  xmlDate = " + fullUrl);

        rc.setXML(fullUrl);

        try {
            rc.execute(numberTimeOut);
            String responseStr = rc.getResponse();
            int responseCode = rc.getResponseCode();
            Log.d("CardData", "infusionsoftRequest;  code: " + responseCode + ";  response = " + responseStr);

            if (responseCode == 401) {
                String[] arrResponse = refreshInfusionsoftToken(context);
                if (arrResponse != null && "200".equalsIgnoreCase(arrResponse[0])) {
                    String newAccessToken = arrResponse[1];
                    return infusionsoftXmlRequest(context, newAccessToken, numberTimeOut, urlPart,  fullUrl,  hashString);
                }
            } else {
                return new String[]{responseCode + "", responseStr};
            }
        } catch (Exception e) {
            Log.e("CardData", "infusionsoftRequest; E: " + e.getMessage());
        }
        return null;
    }

	/**
	 * Refreshes the Infusionsoft access token
	 */
    private String[] refreshInfusionsoftToken(Context context) throws Exception{
        Log.d("CardData",
                String.format("refreshInfusionsoftToken; url: %s",
                        "https://api.infusionsoft.com/token"), 4);

        String body = "grant_type=refresh_token\n"
                + "refresh_token=" + CrmData.getCrmPassword(context);

        RestClient rc = new RestClient("https://api.infusionsoft.com/token");
        rc.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        rc.addHeader("Authorization", "Basic "
                + Base64.encodeToString("YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(), Base64.NO_WRAP));

        if (!TextUtils.isEmpty(body)) {
            String[] r = body.split("\n");
            if(r.length > 1) {
                for(String val:r) {
                    String[] valS = val.split("=");
                    rc.addParam(valS[0], valS[1]);
                }
            } else {
                String[] valS = body.split("=");
                rc.addParam(valS[0], valS[1]);
            }
        }

        try {
            rc.execute(2);

            String responseStr = rc.getResponse();

            int responseCode = rc.getResponseCode();

            Log.d("CardData", "refreshInfusionsoftToken;  code: " + responseCode);

            JSONObject jInput = new JSONObject(responseStr);

            if (responseCode == 200) {
                CrmData.saveCrmAccountInfo(context, CrmData.getCrmUrl(context), "",
                                jInput.getString("refresh_token"), "",
                    jInput.getString("access_token"), true);
                return new String[]{responseCode + "", jInput.getString("access_token")};
            } else if (400 == responseCode) {
                if(responseStr.contains("refresh token")) {
                    CrmData.saveCrmSecurityKey(context, null, true);
                    CrmData.saveCrmPsw(context, null, true);
                    ErrorLog.set(0, "", context.getString(R.string.smartErrDescAuthFailure),
                            false, ErrorLog.TypeTask.LOGIN);
                }
            }
            return null;
        } catch (Exception e) {
            Log.e("CardData", "refreshInfusionsoftToken; E: " + e.getMessage(), 1);
            return null;
        }
    }

}
