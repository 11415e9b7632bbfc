package com.fenvidex.businesscardreader;

import android.location.Location;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.fenvidex.meCard.MeCard;
import ezvcard.property.Address;
import ezvcard.property.Email;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CardData {

    private static final String LOG_TAG = "CardData";

    public static final String _Work = "Work";
    public static final String _Mobile = "Mobile";
    public static final String _Fax = "Fax";
    public static final String _FirstName = "FirstName";
    public static final String _MiddleName = "MiddleName";
    public static final String _LastName = "LastName";
    public static final String _StreetAddress = "StreetAddress";
    public static final String _City = "City";
    public static final String _Region = "Region";
    public static final String _ZipCode = "ZipCode";
    public static final String _Country = "Country";
    public static final String _Email = "Email";
    public static final String _Company = "Company";
    public static final String _JobPosition = "JobPosition";
    public static final String _JobDepartment = "JobDepartment";
    public static final String _Web = "Web";
    public static final String _skype = "skype";
    public static final String _twitter = "twitter";
    public static final String _facebook = "facebook";
    public static final String _linkedin = "linkedin";
    public static final String _DescrWithoutUrls = "DescrWithoutUrls";
    public static final String _Description = "Description";
    public static final String _Note = "Note";
    public static final String IMG_NOTE = "ImgNote";
    public static final String VOICE_NOTE = "VoiceNote";
    public static final String ABOUT_COMPANY_NOTE = "AboutCompany";
    private static final String CST_FIELD_DELIM = "!#!";
    private static final String CST_SERVICE_ARR_SUFFIX = "_serv\u0456ce";

    private static final String CAPSULE_ADR = "address";
    private static final String CAPSULE_EMAIL = "email";
    private static final String CAPSULE_PH = "ph";
    private static final String CAPSULE_WEB = "website";

    private static final long LOCATION_TIME_DIFF_MILSEC = 600000L; // 10 min

    String Work = "";
    String Mobile = "";
    String Fax = "";
    String Home = "";

    private String ExtraName = "";
    private String Job = "";
    private String Address = "";
    private String Country = "";
    private String Region = "";

    private String FullName = "";
    private String Web = "";
    private String Attach = "";
    private String AuthorInfo = "";

    private String FirstName = "";
    private String LastName = "";
    private String MiddleName = "";

    private String StreetAddress = "";
    private String City = "";
    private String ZipCode = "";
    private String Email = "";

    private String JobPosition = "";
    private String JobDepartment = "";
    private String Company = "";
    private String Note = "";
    private String VoiceNote = "";
    private String ImgNote = "";
    private String ImgNote1 = "";
    private String AboutCompanyNote = "";
    private ArrayList<NameValuePair> customDataArray = new ArrayList<>();


    private String locationStr = "";
    private String locationUrlStr = "";
    private String locationFullAddress = "";
    private boolean isSeekLocationFullAddress = false;

    private String timeStamp = "";

    private String countryDef = "";
    private String locationRegion = "";
    private String locationCity = "";
    private String locationCountry = "";

    private boolean bValidatePhoneNumber = true;
    private boolean bValideteWebSite = true;
    private boolean bAddCountryCodeToPhoneNumber = true;
    public static boolean NEED_SEND_ERROR = true;
    private String[] arrExcludeSalesForceFld = null;
    private List<Object> cstmItemsList = null;
    private int cstmFieldItem = 0;
    private Location locationGPS = null;
    private Location locationNetwork = null;
    private long storageDataTime = 0;

    private static final String[] instantMessengers = {"skype"};
    private static final String[] socialNetworks = {"facebook.com", "twitter.com", "linkedin.com"};
    private static final String[] socialNetworksShort = {"facebook", "twitter", "linkedin"};
    private String skype = "";
    private String facebook = "";
    private String twitter = "";
    private String linkedin = "";

    private String Sourse = "";

    private static final String TYPE_TAG = "type";
    private static final String VALUE_TAG = "value";
    private static final String FIELD_TAG = "field";
    private static final String FIELD_COMPONENT_TAG = "fieldComponent";

    // for bpm
    private static final String[] bcrFieldsForBpmCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
            "Company", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress",
            "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook",
            "linkedin", "DescrWithoutUrls"};

    // for OroCRM
    private static final String[] bcrFieldsForOroCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress",
            "City", "Region", "ZipCode", "skype", "twitter", "facebook", "linkedin", "Description"};
    private static final String[] crmFieldsForLeadOroCrm = {"middleName", "firstName", "lastName", "phoneNumber",
            "phoneNumber", "phoneNumber", "JobDepartment", "jobTitle", "companyName", "website", "email",
            "address street", "address city", "address region", "address postalCode", "soc", "soc", "soc", "soc", "notes"};
    private static final String[] crmFieldsForContactOroCrm = {"middleName", "firstName", "lastName", "phoneNumber",
            "phoneNumber", "fax", "JobDepartment", "jobTitle", "companyName", "website", "email",
            "address street", "address city", "address region", "address postalCode", "skype", "twitter", "facebook", "linkedIn", "description"};

    // PipelineDeals CRM
    private static final String[] bcrFieldsForPipelineDealsCrm = {"MiddleName", "FirstName", "LastName",
            "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web",
            "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};
    private static final String[] crmFieldsForPipelineDealsCrm = {"MiddleName", "first_name", "last_name",
            "phone", "mobile", "fax", "JobDepartment", "position", "company_name", "website",
            "email", "work_address_1", "work_city", "work_state", "work_postal_code",
            "work_country", "instant_message", "twitter", "facebook_url", "linked_in_url", "summary"};

    // Solve CRM
    private static final String[] bcrFieldsForSolveCrm = {"MiddleName", "FirstName", "LastName", "Work",
            "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web",
            "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};
    private static final String[] crmFieldsForSolveCrm = {"MiddleName", "firstname", "lastname",
            "businessphonemain", "cellularphone", "businessfax", "JobDepartment", "jobtitle",
            "company_name", "website", "businessemail", "address", "address", "address", "address", "address",
            "skype", "twitter", "facebook", "linked", "background"};

    // Standart CRM
    private static final String[] bcrFieldsForStandartCrm = {"MiddleName", "FirstName", "LastName", "Work",
            "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress",
            "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};

    // SuiteCRM
    private static final String[] bcrFieldsForSuiteCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Home", "Fax", "Company", "JobPosition", "JobDepartment", "Web", "Email", "StreetAddress",
            "City", "Region", "ZipCode", "Country", "LeadSource", "DescrWithoutUrls"};
    private static final String[] crmFieldsForSuiteCrm = {"MiddleName", "first_name", "last_name", "phone_work",
            "phone_mobile", "phone_home", "phone_fax", "account_name", "title", "department", "website",
            "email1", "primary_address_street", "primary_address_city", "primary_address_state",
            "primary_address_postalcode", "primary_address_country", "lead_source", "description"};

    // vTiger CRM
    private static final String[] bcrFieldsForVtigerCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "Company", "JobPosition", "JobDepartment", "Web", "Email", "StreetAddress",
            "City", "Region", "ZipCode", "Country", "Description"};
    private static final String[] crmFieldsForVtigerCrm = {"MiddleName", "firstname", "lastname", "phone", "mobile", "fax",
            "company", "title", "department", "website", "email", "lane", "city", "state", "code",
            "country", "description"};

    // Highrise CRM
    private static final String[] bcrFieldsForHighriseCrmMain = {"FirstName", "LastName", "JobPosition", "Company", "linkedin", "Description"};
    private static final String[] crmFieldsForHighriseCrmMain = {"first-name", "last-name", "title", "company-name", "linkedin_url", "background"};

    private static final String[] bcrFieldsForHighriseEmailsCrm = {"Email"};
    private static final String[] crmFieldsForHighriseEmailsCrm = {"Work"};

    private static final String[] bcrFieldsForHighrisePhonesCrm = {"Work", "Mobile", "Fax", "Home"};
    private static final String[] crmFieldsForHighrisePhonesCrm = {"Work", "Mobile", "Fax", "Home"};

    private static final String[] bcrFieldsForHighriseWebCrm = {"Web"};
    private static final String[] crmFieldsForHighriseWebCrm = {"Work"};

    private static final String[] bcrFieldsForHighriseMessengersCrm = {"Skype"};
    private static final String[] crmFieldsForHighriseMessengersCrm = {"Work"};

    private static final String[] bcrFieldsForHighriseTwitterCrm = {"twitter"};
    private static final String[] crmFieldsForHighriseTwitterCrm = {"Personal"};

    private static final String[] bcrFieldsForHighriseAddressesCrm = {"StreetAddress", "City", "Region", "ZipCode", "Country"};
    private static final String[] crmFieldsForHighriseAddressesCrm = {"street", "city", "state", "zip", "country"};

    private static final String[] bcrFieldsForHighriseCustomCrm = {"JobDepartment", "facebook", "LeadSource", "Status"};
    private static final String[] crmFieldsForHighriseCustomCrm = {"Department", "Facebook", "Source", "Status"};

    // BaseCRM
    private static final String[] bcrFieldsForBaseCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
            "Company", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country",
            "skype", "twitter", "facebook", "linkedin", "Description"};
    private static final String[] crmFieldsForBaseCrm = {"MiddleName", "first_name", "last_name", "phone", "mobile", "fax",
            "organization_name", "title", "website", "email", "line1", "city", "state", "postal_code", "country", "skype",
            "twitter", "facebook", "linkedin", "description"};

    // Insightly CRM
    private static final String[] bcrFieldsForInsightlyCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
            "Company", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode",
            "Country", "skype", "twitter", "facebook", "linkedin", "DescrWithoutUrls"};

    // salesforce CRM
    private static final String[] bcrFieldsForSalesForceCrm = {"MiddleName", "FirstName", "LastName", "Company", "Work", "Mobile", "Fax",
            "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "DescrWithoutUrls",
            "LeadStatus", "Latitude", "Longitude"};
    private static final String[] crmFieldsForSalesForceCrm = {"MiddleName", "FirstName", "LastName", "Company", "Phone", "MobilePhone", "Fax",
            "Department", "Title", "Website", "Email", "Street", "City", "State", "PostalCode", "Country", "Description",
            "Status", "Latitude", "Longitude"};

    // Megaplan CRM
    private static final String[] bcrFieldsForMegaplanCrm = {"FirstName", "LastName", "MiddleName", "Company", "JobDepartment", "JobPosition",
            "Work", "Mobile", "Fax", "Email", "Skype", "Facebook", "Twitter", "Web",
            "StreetAddress", "City", "Region", "ZipCode", "Country", "Description"};
    private static final String[] crmFieldsForMegaplanCrm = {"firstName", "lastName", "middleName", "company", "JobDepartment", "position",
            "tp phone", "tp phone", "tp phone", "tp email",
            "tp skype", "ds Facebook", "ds Twitter", "tp link", "adr", "adr", "adr", "adr", "adr",
            "description"};

    // Infusionsoft CRM
    private static final String[] bcrFieldsForInfusionsoftCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
            "Company", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype",
            "twitter", "facebook", "linkedin", "Description"};

    private static final String[] crmFieldsForInfusionsoftCrm = {"MiddleName", "FirstName", "LastName", "Phone1 Work", "Phone2 Mobile",
            "Fax1 Work", "CompanyID", "department", "JobTitle", "Website", "Email", "StreetAddress1", "City", "State", "PostalCode", "Country",
            "soc", "soc", "soc", "soc", "ContactNotes"};

    public boolean setDataFromJson(String json) {
        if (json == null) {
            return false;
        }
        storageDataTime = new Date().getTime();
        return false;
    }

    private String ValidatePhoneNumber(String phone) {
        if (!bValidatePhoneNumber)
            return phone;

        if (TextUtils.isEmpty(phone))
            return "";

        boolean isFirstPlusSymb = false;
        String pattern = "[-*^]";
        if (phone.trim().substring(0, 1).matches(pattern))
            isFirstPlusSymb = true;

        String phNumner = phone.replaceAll("[oO]", "0").replaceAll("[liI]", "1");
        String newPhNumner = phNumner.replaceAll("[^\\d+]", "");
        if (isFirstPlusSymb)
            newPhNumner = "+" + newPhNumner;

        PhoneNumberUtil phoneUtil = null;
        try {
            phoneUtil = PhoneNumberUtil.getInstance();
            // Phone number to parse
            if (isFirstPlusSymb || bAddCountryCodeToPhoneNumber) {
                PhoneNumber phoneNumber = phoneUtil.parse(newPhNumner, countryDef);
                newPhNumner = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        }
        catch (NumberParseException ex) {
            Log.e(LOG_TAG,"ValidatePhoneNumber; E: " + ex.getMessage());
        }

        Log.d(LOG_TAG, "ValidatePhNumber; phNumner=" + phNumner + "; newPhNumner=" + newPhNumner +
                "; isPlus - " + isFirstPlusSymb, 8);

        return newPhNumner;
    }

    public boolean isLocationStrEmpty(){
        return TextUtils.isEmpty(locationStr);
    }

    private String ValidateEmail(String email) {
        if (TextUtils.isEmpty(email))
            return "";

        String newEmail = email.replaceAll("[^A-Za-z0-9._@\\-]", "");

        Log.d(LOG_TAG, "ValidateEmail; email=" + email + "; newEmail=" + newEmail + ";", 8);

        return newEmail;
    }

    private String ValidateInstantMessenger(String instantMessenger) {
        if (TextUtils.isEmpty(instantMessenger))
            return "";

        String newEmail = instantMessenger.replaceAll("[^A-Za-z0-9._@\\-]", "");

        Log.d(LOG_TAG, "ValidateInstantMessenger; instantMessenger=" + instantMessenger + "; newEmail=" + newEmail + ";", 8);

        return newEmail;
    }

    private String ValidateSocialNetworksName(String snName) {
        if (TextUtils.isEmpty(snName))
            return "";

        String newsnName = snName.replaceAll("[^A-Za-z0-9]", "");

        Log.d(LOG_TAG, "ValidateSocialNetworksName; instantMessenger=" + newsnName + "; newEmail=" + newsnName + ";", 8);

        return newsnName;
    }

    public void clear() {

        FullName = "";
        FirstName = "";
        LastName = "";
        MiddleName = "";
        ExtraName = "";
        Attach = "";
        Work = "";
        Home = "";
        Mobile = "";
        Fax = "";
        Company = "";
        Job = "";
        JobPosition = "";
        JobDepartment = "";
        Address = "";
        ZipCode = "";
        Country = "";
        Region = "";
        City = "";
        StreetAddress = "";
        Email = "";
        Web = "";
        Note = "";
        VoiceNote = "";
        ImgNote = "";
        AboutCompanyNote = "";
        skype = "";
        facebook = "";
        twitter = "";
        linkedin = "";
        Sourse = "";
        locationFullAddress = "";
        clearCustomData();
        cstmItemsList = null;
    }

    public void setCstmFieldsItemsList(List<Object> cstmItemsList, int cstmFieldItem) {
        this.cstmItemsList = cstmItemsList;
        this.cstmFieldItem = cstmFieldItem;
    }

    /*
    * Example-
    * Name:<name>
    * Company:<company>
    */
    public boolean setDataFromText(String dataTxt) {
        if (dataTxt == null) {
            return false;
        }

        String[] arrLines = dataTxt.split("\\r?\\n");

        ArrayList<String> arrUrl = new ArrayList<>();
        String keyText = "";
        String propText = "";
        String text = "";

        String iStr = "";
        int pos = 0;

        for (String s : arrLines) {
            if (TextUtils.isEmpty(s)) {
                continue;
            }
            text = s.replaceAll("\n", "").replaceAll("\r", "").trim();

            if (TextUtils.isEmpty(text)) {
                if (!TextUtils.isEmpty(keyText) && !TextUtils.isEmpty(propText)) {
                    if(!setDataCheckWeb(keyText, propText))
                        arrUrl.add(propText);
                }
                keyText = "";
                propText = "";
                continue;
            }

            if (text.contains(":")) {
                if (!TextUtils.isEmpty(keyText) && !TextUtils.isEmpty(propText) && !setDataCheckWeb(keyText, propText)) {
                    arrUrl.add(propText);
                }

                pos = text.indexOf(":");
                keyText = text.substring(0, pos).trim();
                propText = text.substring(pos + 1, text.length()).trim();
            }
            else {
                if (!TextUtils.isEmpty(keyText)) {
                    propText = propText + " " + text;
                }
            }
        }

        if (!TextUtils.isEmpty(keyText) && !TextUtils.isEmpty(propText) && !setDataCheckWeb(keyText, propText)) {
            arrUrl.add(propText);
        }

        int cntCheck = 0;
        if (arrUrl.size() == 1) {
            setData(_Web, arrUrl.get(0), true);
        }
        else {
            for (int i = 0; i < arrUrl.size(); i++) {
                String bufStr = arrUrl.get(i);
                if (!seekSocialNetwork(bufStr)) {
                    cntCheck++;
                    setData(_Web, bufStr, true);
                }
            }
            if (cntCheck == 0 && arrUrl.size() > 0)
                setData(_Web, arrUrl.get(0), true);
        }
        storageDataTime = new Date().getTime();

        int stIndx = 0;
        stIndx = dataTxt.indexOf("Text:");
        if (stIndx > 0) {
            stIndx = stIndx + "Text:".length();
            Sourse = dataTxt.substring(stIndx);
            Log.i(LOG_TAG, "setDataFromText; text = " + Utils.subStr(Sourse, 10, true), 7);
        }

        // parse Skype, Facebook, Linkedin, Twitter ------ start
        if (!TextUtils.isEmpty(Sourse)) {
            arrLines = Sourse.split("\\r?\\n");
            for (String s : arrLines) {
                if (s == null) {
                    continue;
                }
                text = s.replaceAll("\n", "").replaceAll("\r", "").trim();
                text = text.toLowerCase(Locale.US);

                if (TextUtils.isEmpty(text)) {
                    continue;
                }

                for (String aInstantMessenger : instantMessengers) {
                    if (text.contains(aInstantMessenger)) {
                        iStr = text.substring(text.indexOf(aInstantMessenger) + aInstantMessenger.length()).trim();
                        setData(aInstantMessenger, ValidateInstantMessenger(iStr), true);
                        break;
                    }
                    if (seekSocialNetwork(text)) {
                        break;
                    }
                }
            }

        }
        // parse Skype, Facebook, Linkedin, Twitter ------ end
        fixAbyErr();

        return true;
    }

    private boolean setdataFromMeCard(MeCard meCard) {
        boolean bReturn = true;

        int cntProp = 0;
        boolean bSurname = false;
        try {
            if (!TextUtils.isEmpty(meCard.getSurname())) {
                cntProp++;
                setData(_LastName, Utils.trimAllW(meCard.getSurname()), false);
                bSurname = true;
            }

            if (!TextUtils.isEmpty(meCard.getName())) {
                cntProp++;
                String fName = meCard.getName().trim();
                // without a surname the name holds both first and last name
                if (!bSurname) {
                    if (fName.contains(" ")) {
                        int pos = fName.lastIndexOf(" ");
                        setData(_FirstName, Utils.trimAllW(fName.substring(0, pos)), false);
                        setData(_LastName, Utils.trimAllW(fName.substring(pos + 1, fName.length())), false);
                    }
                }
                else {
                    setData(_FirstName, Utils.trimAllW(fName), false);
                }
            }
            if (!TextUtils.isEmpty(meCard.getAddress())) {
                cntProp++;
                setData(_StreetAddress, Utils.trimAllW(meCard.getAddress()), false);
            }
            if (!TextUtils.isEmpty(meCard.getEmail())) {
                cntProp++;
                setData(_Email, Utils.trimAllW(meCard.getEmail()), false);
            }
            if (!TextUtils.isEmpty(meCard.getOrg())) {
                cntProp++;
                setData(_Company, meCard.getOrg(), false);
            }
            if (!TextUtils.isEmpty(meCard.getUrl())) {
                cntProp++;
                setData(_Web, meCard.getUrl(), false);
            }
            if (!TextUtils.isEmpty(meCard.getNote())) {
                cntProp++;
                setData(_Note, meCard.getNote(), false);
            }
            List<String> phones = meCard.getTelephones();
            if (phones != null && phones.size() > 0) {
                String[] setPhKeys = {_Work, _Mobile, _Fax};
                for (int i = 0; i < Math.min(setPhKeys.length, phones.size()); i++){
                    cntProp++;
                    setData(setPhKeys[i], phones.get(i), false);
                }
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "setdataFromMeCard; E " + e.getMessage());
        }

        if (cntProp <= 0)
            bReturn = false;

        return bReturn;
    }

}
