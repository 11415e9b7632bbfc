package com.fenvidex.businesscardreader;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import ezvcard.property.Email;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
	public static boolean NEED_SEND_ERROR = true;

	private String locationStr = "";
	private String locationUrlStr = "";
	private String locationFullAddress = "";
	private boolean isSeekLocationFullAddress = false;
	private String timeStamp = "";
	private String locationRegion = "";
	private String locationCity = "";
	private String locationCountry = "";

	private Location locationGPS = null;
	private Location locationNetwork = null;

	private String FirstName = "";
	private String LastName = "";
	private String MiddleName = "";
	String Work = "";
	String Home = "";
	String Mobile = "";
	String Fax = "";
	private String Company = "";
	private String JobPosition = "";
	private String JobDepartment = "";
	private String ZipCode = "";
	private String Country = "";
	private String Region = "";
	private String City = "";
	private String StreetAddress = "";
	private String Email = "";
	private String Web = "";
	private List<Object> cstmItemsList;


	private class GetAddressTask extends AsyncTask<Void, Void, String> {
		Context context;
		String url;
		String res;
		
		public GetAddressTask(String url, Context context) {
			this.context = context;
			this.url = url;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isSeekLocationFullAddress = true;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			res = Utils.httpAddressLocation(url);
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isSeekLocationFullAddress = false;
			if (!TextUtils.isEmpty(result)) {
				locationFullAddress = result;
				UpdateAddress(context);				
			}
			Log.d("CardData", "GetAddressTask result = " + result, 1);
		}
	}



	private Location getLocation() {
		Location l = null;
		if (locationGPS == null && locationNetwork == null) {
			l = null;
		} else if (locationGPS != null && locationNetwork != null) {
			long p = locationGPS.getTime() - locationNetwork.getTime();
			if (p < 0)
				p = -p;
			if (p <= (60L * 10 * 1000)) // 10 min.
			{
				if (locationGPS.getAccuracy() < locationNetwork.getAccuracy()) {
					l = locationGPS;
				} else {
					l = locationNetwork;
				}
			} else if (locationGPS.getTime() > locationNetwork.getTime()) {
				l = locationGPS;
			} else {
				l = locationNetwork;
			}
		} else if (locationGPS == null) {
			l = locationNetwork;
		} else {
			l = locationGPS;
		}
		return l;
	}

	private String getLatitude() {
		Location l = getLocation();
		return (l != null ? "" + l.getLatitude() : null);
	}

	private String getLongitude() {
		Location l = getLocation();
		return (l != null ? "" + l.getLongitude() : null);
	}
	
	public void setAddress(Context context, String city, String region, String country) {
		locationRegion = region;
		locationCity = city;
		locationCountry = country;
		UpdateAddress(context);
	}	
	
	private void UpdateAddress(Context context) {
		String address = "";
		if (TextUtils.isEmpty(locationFullAddress)) {
			address = (locationCity + " " + locationRegion + " " + locationCountry).trim().replace("null", "").trim();
		} else {
			address = locationFullAddress;
		}
		String defSep = "";
		if ((!TextUtils.isEmpty(address)) && (!TextUtils.isEmpty(locationUrlStr))) {
			defSep = ", ";
		}
		if (!TextUtils.isEmpty(address) || !TextUtils.isEmpty(locationUrlStr)) {
			address += defSep + locationUrlStr;
			locationStr = String.format(context.getResources().getString(R.string.contact_location_label), address.trim());			
			Log.d("CardData", "UpdateAddress " + locationStr, 1);
		}
	}
	
	public boolean isValidatePhoneNumber (Context context) {
    	return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_validate_phone_number_key), true);
    }

	private boolean isAddCountryCodeToPhoneNumber (Context context) {
    	return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_add_country_code_to_phone_number_key), true);
    }

	public boolean isValideteWebSite (Context context) {
    	return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_validate_web_site_key), true);
    }

	public void startFullAddressLocation(String url, Context context) {
		Log.d("CardData", "getFullAddressLocation", 1);
		GetAddressTask task = new GetAddressTask(url, context);
		task.execute();
	}	
	
	private boolean isSaveLocation(Context context) {
    	boolean saveLoc = false;
    	saveLoc = PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_detect_country_key), false);
    	if (!saveLoc) {
    		if (!TextUtils.isEmpty(locationUrlStr)) {
    			locationUrlStr = "";
    		}
    	}
    	return saveLoc;
    }
	
	private void updateLocationValue (Context context) {
		locationStr = "";
		Location locGPS  = getLocation();
		if (locGPS != null) {
			if (isSaveLocation (context)) {
				if (!isSeekLocationFullAddress) {
					try {
						locationUrlStr = " http://maps.google.com/maps?q=" + locGPS.getLatitude() +  "," + locGPS.getLongitude() + " ";
						String sfmt = "http://maps.googleapis.com/maps/api/geocode/json?address=%s,%s&sensor=false&language=%s";
						String ss1 = String.format("%f", locGPS.getLatitude()).replace(',', '.');
						String ss2 = String.format("%f", locGPS.getLongitude()).replace(',', '.');
						String url = String.format(sfmt, ss1, ss2, Locale.getDefault().getLanguage());

						Log.d("CardData", "updateLocationValue; locationUrlStr - " + locationUrlStr, 7);
						startFullAddressLocation(url, context);						
						return;
					} catch (Exception e) {
						Log.e("CardData", "updateLocationValue; GeoCoder E: " + e.getMessage(), 1);
					}
				}
			}
		}
		UpdateAddress(context);
	}

	public void saveContact(Context context, String accountType, String accountName) {
		String defContactGroup = "Business Card Reader Contacts";
		String contactGroup = PreferenceUtils.getStringValue(context,
				context.getString(R.string.prefs_contact_group_key), defContactGroup);
        String groupID = getGroupId(contactGroup, context);
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        Log.i("CardData", "saveContact; groupId - " + groupID, 5);

        if (TextUtils.isEmpty(groupID)) {
        	groupID = createGroup(contactGroup, context);
        }
        int rawContactInsertIndex = operationList.size();
        Log.i("CardData", "saveContact; rawContactInsertIndex - " + rawContactInsertIndex);

		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
				.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
		operationList.add(builder.build());
		String tempFirstName = FirstName;
		String tempLastName = LastName;
		String tempMiddleName = MiddleName;
		String tempCompany = Company;
		String tempJobPosition = JobPosition;
		String tempJobDepartment = JobDepartment;
		String tempWork = Work;
		String tempMobile = Mobile;
		String tempHome = Home;
		String tempFax = Fax;

		String tempEmail = Email;
		String tempAddress = StreetAddress;
		String tempCity = City;
		String tempCountry = Country;
		String tempZipCode = ZipCode;
		String tempRegion = Region;
		String tempWeb = Web;

		if (cstmItemsList != null) {
			// custom fields mapped to contact fields override the recognized values
			String val = getField("DescrWithoutUrls", 0);
			JSONObject obj = getMapFieldValue(context, val, ";");
			if (obj != null) {
				Iterator<?> keys = obj.keys();
				while( keys.hasNext() ) {
					String key = (String)keys.next();
					if (!key.contains("_serv\u0456ce")) {
						String keySrv = key + "_serv\u0456ce";
						String cstmFldName = "";
						String cstmFldValue = obj.optString(key, "");
						if (cstmFldValue.contains("!#!")) {
							cstmFldValue = cstmFldValue.replaceAll("!#!", " ");
						}
						JSONArray arrSrv = obj.optJSONArray(keySrv);
						if (arrSrv != null) {
							JSONObject curObj = arrSrv.optJSONObject(0);
							if (curObj != null) {
								cstmFldName = curObj.optString("field", "");	
								if (!TextUtils.isEmpty(cstmFldName)) {							
									switch (cstmFldName) {
									case "FirstName":
										tempFirstName = cstmFldValue;
										break;
									case "LastName":
										tempLastName = cstmFldValue;
										break;
									case "MiddleName":
										tempMiddleName = cstmFldValue;
										break;
									case "Company":
										tempCompany = cstmFldValue;
										break;
									case "JobPosition":
										tempJobPosition = cstmFldValue;
										break;
									case "JobDepartment":
										tempJobDepartment = cstmFldValue;
										break;
									case "Work":
										tempWork = cstmFldValue;
										break;
									case "Mobile":
										tempMobile = cstmFldValue;
										break;
									case "Fax":
										tempFax = cstmFldValue;
										break;
									case "Email":
										tempEmail = cstmFldValue;
										break;
									case "StreetAddress":
										tempAddress = cstmFldValue;
										break;
									case "City":
										tempCity = cstmFldValue;
										break;
									case "Country":
										tempCountry = cstmFldValue;
										break;
									case "ZipCode":
										tempZipCode = cstmFldValue;
										break;
									case "Region":
										tempRegion = cstmFldValue;
										break;
									case "Web":
										tempWeb = cstmFldValue;
										break;
									default:
										break;
									}		
								}
							}
						}
					}
				}
			} else {
				Log.d("CardData", "saveContact; Err nothing to save ", 5);
				return;
			}
		}

		if (!TextUtils.isEmpty(tempFirstName) || !TextUtils.isEmpty(tempLastName) || !TextUtils.isEmpty(tempMiddleName)) {
			// Names
			builder = ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
								.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, tempFirstName)
								.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, tempLastName)
								.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, tempMiddleName); 
			operationList.add(builder.build());
		}

		if (!TextUtils.isEmpty(tempCompany) || !TextUtils.isEmpty(tempJobPosition) || !TextUtils.isEmpty(tempJobDepartment)) {
			// Company
			builder = ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
								.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, tempCompany)
								.withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, tempJobPosition)
								.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, tempJobDepartment)
								.withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Organization.TYPE_WORK); 
			operationList.add(builder.build());
		}
		if (!TextUtils.isEmpty(tempWork)) {
			// workphone
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, tempWork)
					.withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
			operationList.add(builder.build());
		}
		if (!TextUtils.isEmpty(tempMobile)) {
			// mobile phone
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, tempMobile)
					.withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			operationList.add(builder.build());
		}

		if (!TextUtils.isEmpty(tempHome)) {
			// home phone
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, tempHome)
					.withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
			operationList.add(builder.build());
		}

		if (!TextUtils.isEmpty(tempFax)) {
			// fax
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, tempFax)
					.withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
			operationList.add(builder.build());
		}

		if (!TextUtils.isEmpty(tempEmail)) {
			// email
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, tempEmail)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);

			operationList.add(builder.build());
		}

		if (!TextUtils.isEmpty(tempAddress) || !TextUtils.isEmpty(tempCity) || !TextUtils.isEmpty(tempCountry) || !TextUtils.isEmpty(tempZipCode) || !TextUtils.isEmpty(tempRegion)) {
			// address
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, tempAddress)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, tempCountry)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, tempCity)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, tempZipCode)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, tempRegion)
					.withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
			operationList.add(builder.build());
		}

		if (!TextUtils.isEmpty(tempWeb)) {
			// Web
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Website.URL, tempWeb)
						.withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
			operationList.add(builder.build());
		}
		
		// Time
		builder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Note.NOTE, timeStamp);
		operationList.add(builder.build());

		if (!TextUtils.isEmpty(locationStr)) {
			// Location
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Note.NOTE, locationStr);
			operationList.add(builder.build());
		}

        if (!TextUtils.isEmpty(groupID)) {
        	builder = ContentProviderOperation
        			.newInsert(ContactsContract.Data.CONTENT_URI)
        			.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
        			.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
        			.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupID);
        	operationList.add(builder.build());
        }

		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			Log.e("CardData", "addContact; E1: " + e.getMessage());
		}
	}

	private String getGroupId(String title, Context ctx) {
		String groupID = null;

		Cursor groupCursor = ctx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null, ContactsContract.Groups.DELETED + "=? and " + ContactsContract.Groups.GROUP_VISIBLE + "=?",
				new String[] { "0", "1" }, null);
		groupCursor.moveToFirst();
		int cou = groupCursor.getCount();
		for (int i = 0; i < cou; i++) {
			String id = groupCursor.getString(groupCursor.getColumnIndex(ContactsContract.Groups._ID));
			String cur_t = groupCursor.getString(groupCursor.getColumnIndex(ContactsContract.Groups.TITLE));
			if (cur_t.equals(title)) {
				groupID = id;
				break;
			}
			groupCursor.moveToNext();
		}
		groupCursor.close();
		return groupID;
	}

	private String createGroup(String title, Context ctx) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI)
							.withValue(ContactsContract.Groups.TITLE, title)
							.withValue(ContactsContract.Groups.GROUP_VISIBLE, true)
							.withValue(ContactsContract.Groups.ACCOUNT_NAME, title)
							.withValue(ContactsContract.Groups.ACCOUNT_TYPE, title)
							.build());
		try {
			ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (Exception e) {
			Log.e("CardData", "createGroup Error; E: " + e.toString());
		}
		String groupID = getGroupId(title, ctx);
		Log.d("CardData", "createGroup; groupId - " + groupID, 7);
		return groupID;
	}
	
	public void setLocation(Location locGPS, Location locNetwork) {
		locationGPS = locGPS;
		locationNetwork = locNetwork;
	}

	public boolean sendToCrm(Context context) {
		NEED_SEND_ERROR = true;
		String crmTypeCurrent = Crm.getTypeOfCrm(context);
		switch (crmTypeCurrent) {
		case "personal":
			return true;

		case "bitrix24":
			return sendToBitrix24Directly(context);

		case "zohocrm":
			return sendToZohoCrmDirectly(context);

		case "vtigercrm":
			return sendToVtigerCrmDirectly(context);

		case "sugarcrm":
		case "suitecrm":
		case "fibrecrm":
			return sendToSuitecrmCrmDirectly(context);

		case "zurmocrm":
			return sendToZurmoDirectly(context);

		case "actcrm":
			return sendToActCrmDirectly(context);

		case "insightlycrm":
			return sendToInsightlyCrmDirectly(context);

		case "actpremcrm":
			return sendToActPremCrmDirectly(context);

		case "onepagecrm":
			return sendToOnePageCrmDirectly(context);

		case "salesflarecrm":
			return sendToSalesflareCrmDirectly(context);

		case "salesforcecrm":
			return sendToSalesForceCrmDirectly(context);

		case "megaplancrm":
			return sendToMegaplanCrmDirectly(context);

		case "googlesheet":
			return sendToGoogleSheetDirectly(context);

		case "solvecrm":
			return sendToSolveCrmDirectly(context);

		case "nimblecrm":
			return sendToNimbleDirectly(context);

		case "basecrm":
			return sendToBaseCrmDirectly(context);

		case "highrisecrm":
			return sendToHighriseCrmDirectly(context);

		case "amocrm":
			return sendToAmoCrmDirectly(context);

		case "apptivocrm":
			return sendToApptivoCrmDirectly(context);

		case "infusioncrm":
			return sendToInfusionsoftCrmDirectly(context);

		case "salesforceiqcrm":
			return sendToSalesforceIQCrmDirectly(context);

		case "hubspotcrm":
			return sendToHubspotCrmDirectly(context);

		case "pipedrivecrm":
			return sendToPipedriveCrmDirectly(context);

		case "prosperworkscrm":
			return sendToProsperworksDirectly(context);

		case "orocrm":
			return sendToOroCrmDirectly(context);

		case "freshsalescrm":
			return sendToFreshsalesDirectly(context);

		case "msdynamicscrm":
			return sendToMsDynamicsCrmDirectly(context);

		case "capsulecrm":
			return sendToCapsuleCrmDirectly(context);

		case "pipelinedealscrm":
			return sendToPipelineDealsCrmDirectly(context);

		case "workbookscrm":
			return sendToWorkbooksDirectly(context);

		case "bpmonline":
			return sendToBpmOnlineCrmDirectly(context);

		case "closeiocrm":
			return sendToCloseioCrmDirectly(context);

		default:
			return false;
		}
	}

	public boolean getCustomFieldsFromCrm(Context context) {
		String crmTypeCurrent = Crm.getTypeOfCrm(context);
		if (crmTypeCurrent.equalsIgnoreCase("vtigercrm")) {
			return getVtigerCustomFieldsFromCrm(context);
		} else {
			return false;
		}
	}

	private boolean sendToVtigerCrmDirectly(Context context) {
		boolean ret = false;
		try {
			ret = sendToVtigerCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
			saveResSendToCrm(context, ret);
		} catch (Exception e) {
			Log.e("CardData", "sendToVtigerCrmDirectly; E: " + e.getMessage());
			return false;
		}
		return ret;
	}


	private boolean sendToZohoCrmDirectly(Context context) {
		boolean ret = false;
		try {
			ret = sendToZohoCrm(context);
			saveResSendToCrm(context, ret);
		} catch (Exception e) {
			Log.e("CardData", "sendToZohoCrmDirectly; E: " + e.getMessage());
			return false;
		}
		return ret;
	}

	private boolean sendToInsightlyCrmDirectly(Context context) {
		boolean ret = false;
		try {
			ret = sendToInsightlyCrm(context, Crm.getCrmPassword(context));
			saveResSendToCrm(context, ret);
		} catch (Exception e) {
			Log.e("CardData", "sendToInsightlyCrmDirectly; E: " + e.getMessage());
			return false;
		}
		return ret;
	}

	private boolean sendToActCrmDirectly(Context context) {
		boolean ret = false;
		try {
			ret = sendToActCrm(context, Crm.getCrmPassword(context));
			saveResSendToCrm(context, ret);
		} catch (Exception e) {
			Log.e("CardData", "sendToActCrmDirectly; E: " + e.getMessage());
			return false;
		}
		return ret;
	}

	private boolean sendToOnePageCrmDirectly(Context context) {
		boolean ret = false;
		try {
			ret = sendToOnePageCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
			saveResSendToCrm(context, ret);
		} catch (Exception e) {
			Log.e("CardData", "sendToOnePageCrmDirectly; E: " + e.getMessage());
			return false;
		}
		return ret;
	}

	private boolean sendToActPremCrmDirectly(Context context) {
		boolean ret = false;
		try {
			ret = sendToActPremCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context), Crm.getCrmSecurityKey(context));
			saveResSendToCrm(context, ret);
		} catch (Exception e) {
			Log.e("CardData", "sendToActPremCrmDirectly; E: " + e.getMessage());
			return false;
		}
		return ret;
	}

	private boolean sendToSalesflareCrmDirectly(Context context) {
		boolean ret = false;
		try {
			ret = sendToSalesflareCrm(context);
			saveResSendToCrm(context, ret);
		} catch (Exception e) {
			Log.e("CardData", "sendToSalesflareCrmDirectly; E: " + e.getMessage());
			return false;
		}
		return ret;
	}

}
