package com.fenvidex.businesscardreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import com.fenvidex.businesscardreader.billing.Billing;
import ezvcard.property.Address;
import ezvcard.property.Email;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CardData{

    public static boolean NEED_SEND_ERROR = true;

    private String locationStr = "";
    private String timeStamp = "";
    private String countryDef = "";

    private boolean bValidatePhoneNumber = true;
    private boolean bValideteWebSite = true;
    private boolean bAddCountryCodeToPhoneNumber = true;

    private Location locationGPS  = null;
    private Location locationNetwork = null;

    private long storageDataTime = 0;

    private String AuthorInfo = "";

    private String FirstName = "";
    private String LastName = "";
    private String MiddleName = "";
    private String ExtraName = "";

    private String Attach = "";

    String Work = "";
    String Home = "";
    String Mobile = "";
    String Fax = "";
    private String Company = "";
    private String Job = "";
    private String JobPosition = "";
    private String JobDepartment = "";
    private String Address = "";
    private String ZipCode = "";
    private String Country = "";
    private String Region = "";
    private String City = "";
    private String StreetAddress = "";
    private String Email = "";
    private String Web = "";
    private String Note = "";
    private String VoiceNote = "";
    private String ImgNote = "";
    private String ImgNote1 = "";
    private String AboutCompanyNote = "";
    private String skype = "";
    private String facebook = "";
    private String twitter = "";
    private String linkedin = "";
    private String Sourse = "";

    public String getField(String ArgField, int type) {
        String tmp = "";
        if (ArgField.equalsIgnoreCase("Name") || ArgField.equalsIgnoreCase("FullName")) {
            tmp = getFullName();
        } else if (ArgField.equalsIgnoreCase("CompanyPlusFullName")) {
            tmp = Company;
            if (!TextUtils.isEmpty(tmp) && !TextUtils.isEmpty(getFullName())) {
                tmp += ", ";
            }
            tmp += getFullName();
        } else if (ArgField.equalsIgnoreCase("FirstName")) {
            tmp = FirstName;
        } else if (ArgField.equalsIgnoreCase("LastName")) {
            tmp = LastName;
        } else if (ArgField.equalsIgnoreCase("MiddleName")) {
            tmp = MiddleName;
        } else if (ArgField.equalsIgnoreCase("ExtraName")) {
            tmp = ExtraName;
        } else if (ArgField.equalsIgnoreCase("Attach")) {
            tmp = Attach;
        } else if (ArgField.equalsIgnoreCase("Work")) {
            tmp = ValidatePhoneNumber(Work);
        } else if (ArgField.equalsIgnoreCase("Home")) {
            tmp = ValidatePhoneNumber(Home);
        } else if (ArgField.equalsIgnoreCase("Mobile")) {
            tmp = ValidatePhoneNumber(Mobile);
        } else if (ArgField.equalsIgnoreCase("Fax")) {
            tmp = ValidatePhoneNumber(Fax);
        } else if (ArgField.equalsIgnoreCase("Company")) {
            tmp = Company;
        } else if (ArgField.equalsIgnoreCase("Job")) {
            tmp = Job;
        } else if (ArgField.equalsIgnoreCase("JobPosition")) {
            tmp = JobPosition;
        } else if (ArgField.equalsIgnoreCase("JobDepartment")) {
            tmp = JobDepartment;
        } else if (ArgField.equalsIgnoreCase("Address")) {
            tmp = Address;
        } else if (ArgField.equalsIgnoreCase("ZipCode")) {
            tmp = ZipCode;
        } else if (ArgField.equalsIgnoreCase("Region")) {
            tmp = Region;
        } else if (ArgField.equalsIgnoreCase("Country")) {
            tmp = Country;
        } else if (ArgField.equalsIgnoreCase("City")) {
            tmp = City;
        } else if (ArgField.equalsIgnoreCase("FullAddress")) {
            tmp = getFullAddress();
        } else if (ArgField.equalsIgnoreCase("StreetAddress")) {
            tmp = StreetAddress;
        } else if (ArgField.equalsIgnoreCase("Email")) {
            tmp = Email;
        } else if (ArgField.equalsIgnoreCase("Web")) {
            tmp = Web;
        } else if (ArgField.equalsIgnoreCase("Text")) {
            tmp = Sourse;
        } else if (ArgField.equalsIgnoreCase("skype")) {
            tmp = skype;
        } else if (ArgField.equalsIgnoreCase("facebook")) {
            tmp = facebook;
        } else if (ArgField.equalsIgnoreCase("twitter")) {
            tmp = twitter;

        } else if (ArgField.equalsIgnoreCase("linkedin")) {
            tmp = linkedin;

        } else if (ArgField.equalsIgnoreCase("LeadSource")) {
            tmp = Crm.getLeadSource();

        } else if (ArgField.equalsIgnoreCase("LeadStatus")) {
            tmp = Crm.getLeadStatus();

        } else if (ArgField.equalsIgnoreCase("Latitude")) {
            tmp = getLatitude();

        } else if (ArgField.equalsIgnoreCase("Longitude")) {
            tmp = getLongitude();

        } else if (ArgField.equalsIgnoreCase("Description")) {
            tmp = "";

            if (!TextUtils.isEmpty(Note)) {
                tmp += Note + "; \r";
            }

            if (!TextUtils.isEmpty(ImgNote)) {
                tmp += ImgNote + " " + "; \r";
            }

            if (!TextUtils.isEmpty(ImgNote1)) {
                tmp += ImgNote1 + " " + "; \r";
            }

            if (!TextUtils.isEmpty(VoiceNote)) {
                tmp += VoiceNote + " " + "; \r";
            }

            if (!TextUtils.isEmpty(AboutCompanyNote)) {
                tmp += AboutCompanyNote + " " + "; \r";
            }

            if (!TextUtils.isEmpty(timeStamp)) {
                tmp += timeStamp + "; \r";
            }

            if (!TextUtils.isEmpty(AuthorInfo)) {
                tmp += AuthorInfo + "; \r";
            }

            if (!TextUtils.isEmpty(locationStr) && isSaveLocation(Billing.getContext())) {
                tmp += locationStr + "; \r";
            }

            if (!CrmData.isCorpUser() && !CrmData.isMultiMode()
                    && Billing.getBillingPtr().getTotalCount() < 25L) {
                tmp += String.format(BaseBusinessCardReaderApplication.getAppContext().getString(R.string.note_about_without_pay_version)
                        , CrmData.getFullNameCurrentCrm()) + "; \r";
            }

        } else if (ArgField.equalsIgnoreCase("DescrWithoutUrls")) {
            tmp = "";

            if (!TextUtils.isEmpty(Note)) {
                tmp += Note + "; \r";
            }

            if (!TextUtils.isEmpty(AboutCompanyNote)) {
                tmp += AboutCompanyNote + " " + "; \r";
            }

            if (!TextUtils.isEmpty(timeStamp)) {
                tmp += timeStamp + "; \r";
            }

            if (!TextUtils.isEmpty(AuthorInfo)) {
                tmp += AuthorInfo + "; \r";
            }

            if (!TextUtils.isEmpty(locationStr) && isSaveLocation(Billing.getContext())) {
                tmp += locationStr + "; \r";
            }

            if (!CrmData.isCorpUser() && !CrmData.isMultiMode()
                    && Billing.getBillingPtr().getTotalCount() < 25L) {
                tmp += String.format(BaseBusinessCardReaderApplication.getAppContext().getString(R.string.note_about_without_pay_version)
                        , CrmData.getFullNameCurrentCrm()) + "; \r";
            }
        }

        return tmp;
    }


    public boolean setField(String ArgField, String ArgData, int type) {

        return setData(ArgField, ArgData, false);
    }

    public boolean setDataFromXML(Activity act) {
        String text = loadAssetTextAsString(act, "data.txt");
        return setDataFromXML(text);
    }

    // Функция чтения файла
    private String loadAssetTextAsString(Context context, String name)
    {
        BufferedReader in = null;
        String line;
        StringBuilder buf = new StringBuilder();
        try {
            InputStream is = context.getAssets().open(name);
            in = new BufferedReader(new InputStreamReader(is));
            boolean isFirst = true;
            while ( (line = in.readLine()) != null ) {
                if (isFirst)
                    isFirst = false;
                else
                    buf.append('\n');
                buf.append(line);
            }
            return buf.toString();
        } catch (IOException e) {
            Log.e("CardData", "Error opening asset " + name);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("CardData", "Error closing asset " + name);
                }
            }
        }

        return null;
    }


    public void SaveDataToLocalDbForSycn(Context context){
        Log.d("CardData", "SaveDataToLocalDbForSycn; locationNetwork - " + locationNetwork + "; locationGPS - " + locationGPS, 7);
        Crm.savePrefsByKey(context, "img_loc_path_insert", true);
        try {
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            if (db == null){
                return;
            }

            values.put("date_time", storageDataTime);
            values.put("first_name", FirstName);
            values.put("last_name", LastName);
            values.put("middle_name", MiddleName);
            values.put("extra_name", ExtraName);
            values.put("company", Company);
            values.put("job_position", JobPosition);
            values.put("job_department", JobDepartment);
            values.put("note", Note);
            values.put("sycn_enrichment", 0);
            values.put("sycn_crm", 0);

            long contact_id = db.insert("contact", null, values);
            Crm.savePrefsByKey(context, "loc_db_save_cont_id", contact_id);

            if (contact_id > 0) {
                if (!TextUtils.isEmpty(Work)) {
                    values.clear();
                    values.put("contact_id", contact_id);
                    values.put("number", Work);
                    values.put("type", 3);
                    db.insert("phone", null, values);
                }

                if (!TextUtils.isEmpty(Home)) {
                    values.clear();
                    values.put("contact_id", contact_id);
                    values.put("number", Home);
                    values.put("type", 1);
                    db.insert("phone", null, values);
                }

                if (!TextUtils.isEmpty(Mobile)) {
                    values.clear();
                    values.put("contact_id", contact_id);
                    values.put("number", Mobile);
                    values.put("type", 2);
                    db.insert("phone", null, values);
                }

                if (!TextUtils.isEmpty(Fax)) {
                    values.clear();
                    values.put("contact_id", contact_id);
                    values.put("number", Fax);
                    values.put("type", 4);
                    db.insert("phone", null, values);
                }

                if (!TextUtils.isEmpty(ZipCode) || !TextUtils.isEmpty(Country) || !TextUtils.isEmpty(Region)
                        || !TextUtils.isEmpty(City) || !TextUtils.isEmpty(StreetAddress)) {

                    values.clear();
                    values.put("contact_id", contact_id);
                    values.put("type", 2);
                    values.put("address", StreetAddress);
                    values.put("country", Country);
                    values.put("region", Region);
                    values.put("city", City);
                    values.put("zip_code", ZipCode);
                    db.insert("address", null, values);
                }

                if (!TextUtils.isEmpty(Email)) {
                    values.clear();
                    values.put("contact_id", contact_id);
                    values.put("email", Email);
                    values.put("type", 2);
                    db.insert("email", null, values);
                }

                if (!TextUtils.isEmpty(Web)) {
                    values.clear();
                    values.put("contact_id", contact_id);
                    values.put("url", Web);
                    values.put("type", 5);
                    db.insert("web", null, values);
                }

                if (!TextUtils.isEmpty(skype)) {
                    values.clear();
                    values.put("contact_id", contact_id);
                    values.put("user_name", skype);
                    values.put("type", 1);
                    db.insert("messenger", null, values);
                }

                if (!TextUtils.isEmpty(facebook)) {
                    values.clear();
                    values.put("contact_id", contact_id);
                    values.put("user_name", facebook);
                    values.put("type", 1);
                    db.insert("social_network", null, values);
                }

                if (!TextUtils.isEmpty(twitter)) {
                    values.clear();
                    values.put("contact_id", contact_id);
                    values.put("user_name", twitter);
                    values.put("type", 2);
                    db.insert("social_network", null, values);
                }

                if (!TextUtils.isEmpty(linkedin)) {
                    values.clear();
                    values.put("contact_id", contact_id);
                    values.put("user_name", linkedin);
                    values.put("type", 3);
                    db.insert("social_network", null, values);
                }

                if (locationGPS != null){
                    values.clear();
                    values.put("contact_id", contact_id);
                    values.put("date_time", locationGPS.getTime());
                    values.put("provider", 1);
                    values.put("latitude", locationGPS.getLatitude());
                    values.put("longitude", locationGPS.getLongitude());
                    values.put("altitude", locationGPS.getAltitude());
                    values.put("accuracy", locationGPS.getAccuracy());
                    db.insert("location", null, values);
                }

                if (locationNetwork != null){

                    values.clear();
                    values.put("contact_id", contact_id);
                    values.put("date_time", locationNetwork.getTime());
                    values.put("provider", 2);
                    values.put("latitude", locationNetwork.getLatitude());
                    values.put("longitude", locationNetwork.getLongitude());
                    values.put("altitude", locationNetwork.getAltitude());
                    values.put("accuracy", locationNetwork.getAccuracy());
                    db.insert("location", null, values);
                }

                // Подсовываем ссылки к картинкам, если пометили их добавить в базу.
                String prefUrl = Crm.getPrefsByKey(context, "path_image_uri_fs");
                boolean isEmptyUrl = TextUtils.isEmpty(prefUrl);
                if (!isEmptyUrl) {
                    values.clear();
                    values.put("contact_id", contact_id);
                    values.put("img", prefUrl);
                    db.insert("urls", null, values);

                    Log.d("CardData", "SaveDataToLocalDbForSycn; insert local urls " + prefUrl, 1);
                }

                Crm.savePrefsByKey(context, "img_loc_path_insert", isEmptyUrl);
            }

            DBManager.getInstance().closeDatabase();
        } catch (Exception e) {
            Log.e("CardData", "SaveDataToLocalDbForSycn; E: " + e.getMessage());

        }

    }

    public void saveContactPersonal(Context context, String a_type, String a_name) {
        String labelGoups = PreferenceUtils.getStringValue(context, context.getString(R.string.prefs_contact_group_key), "Business Card Reader Contacts");
        String groupId = getGroupId(labelGoups, context);
        ArrayList < android.content.ContentProviderOperation > ops = new ArrayList < android.content.ContentProviderOperation > ();
        int rawContactInsertIndex = 0;
        Log.d("CardData", "saveContactPersonal; groupId - " + groupId, 7);

        if (TextUtils.isEmpty(groupId)) {
            groupId = createGroup(labelGoups, context);
        }

        Log.i("CardData", "saveContact; rawContactInsertIndex - " + rawContactInsertIndex);

        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, a_type)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, a_name)
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED).build());

        // Name
        if (!TextUtils.isEmpty(FirstName) || !TextUtils.isEmpty(LastName) || !TextUtils.isEmpty(MiddleName)
                || !TextUtils.isEmpty(ExtraName)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, FirstName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, LastName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, MiddleName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, ExtraName)
                .build());
        }

        //Phone Number
        if (!TextUtils.isEmpty(Work)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, Work)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK).build());
        }else if (!TextUtils.isEmpty(Mobile)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, Mobile)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        }else if (!TextUtils.isEmpty(Fax)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, Fax)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK).build());
        }

        // Group Id's
        if (!TextUtils.isEmpty(groupId)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
                    .build());
        }

        try {
            ContentResolver cr = context.getContentResolver();
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e1) {
            Log.e("CardData", "addContact; E1: " + e1.getMessage());
        }
    }


    private void saveResSendToCrm(Context context, boolean res){
        if (CrmData.isMultiMode() && CrmData.getCountLoggedCrm() > 1){
            return;
        }

        int succ = Crm.getIntPrefsByKey(context, "succ_crm");
        int fail = Crm.getIntPrefsByKey(context, "fail_crm");
        if (res){

            if (fail > 0){
                Crm.savePrefsByKey(context, "fail_crm", 0);
            }

            Crm.savePrefsByKey(context, "dt_send_fail_log", "");

            Crm.savePrefsByKey(context, "succ_crm", succ + 1);
        }else{
            if (succ == 0){
                // Если удачных отправок не было, то почту не отсылаем.
                return;
            }

            if (!NEED_SEND_ERROR){
                return;
            }

            fail = fail + 1;
            Crm.savePrefsByKey(context, "fail_crm", fail);
            // Если упало 3 раза, то надо ошибку отправить.
            if (fail < 3) return;

            // Если после последней отправки еще не отправляли.
            String date = Crm.getPrefsByKey(context, "dt_send_fail_log");
             if (TextUtils.isEmpty(date))
            {
                // Отсылаем лог ошибки
                Utils.sendLogError(context, "log_err_save_crm");
            }
        }
    }

        public void updateAllValues(Context context){

        updateTimeStampValue(context);
        updateLocationValue(context);
        updateAuthorInfoValue(context);
        updateCountryValue(context);

        bValidatePhoneNumber = isValidatePhoneNumber(context);
        bValideteWebSite = isValideteWebSite(context);
        bAddCountryCodeToPhoneNumber =isAddCountryCodeToPhoneNumber(context);
    }

    private void updateTimeStampValue(Context context) {
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeStamp = String.format(context.getResources().getString(R.string.contact_timestamp_label), dateFormat.format(new Date(storageDataTime)));
        java.text.DateFormat dateFormat1 = android.text.format.DateFormat.getTimeFormat(context);
        timeStamp = timeStamp + " " + dateFormat1.format(new Date(storageDataTime));
    }

    private void updateCountryValue(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        countryDef = locale.getCountry();
    }

    @SuppressLint("NewApi")
    private void updateAuthorInfoValue(Context context) {
        try {
            if (TextUtils.isEmpty(GoogleHelper.getInstance().getTokenMail())) {
                Utils.getFirstAccountName(context);
            }
        }catch (Exception e){
            Log.e("CardData", "updateAuthorInfoValue; E: (can't get E-mail) " + e.getMessage(), 1);
        }

        try{
            if (Build.VERSION.SDK_INT >= 14) {
                Utils.getOwnerName(context);
            }
        }catch (Exception e){
            Log.e("CardData", "updateAuthorInfoValue; E: (can't get Name) " + e.getMessage(), 1);
        }
    }
}
