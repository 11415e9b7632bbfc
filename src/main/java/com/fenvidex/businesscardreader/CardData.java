package com.fenvidex.businesscardreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import com.fenvidex.meCard.MeCard;
import com.fenvidex.meCard.MeCardParser;
import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Telephone;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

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

    public boolean setDataFromVCard(String ecardData) {
        boolean isValidInputData = false;

        if (ecardData == null) return false;
        storageDataTime = new Date().getTime();

        MeCard meCard = MeCardParser.parse(ecardData);
        if (meCard != null) {
            return setdataFromMeCard(meCard);
        }

        VCard card;
        String tmpName;
        int dataCount = 0;

        try {
            card = Ezvcard.parse(ecardData).first();

            if (!TextUtils.isEmpty(card.getStructuredName().getGiven())) {
                dataCount++;
                setData("FirstName", Utils.trimAllW(card.getStructuredName().getGiven()), false);

            }
            if (!TextUtils.isEmpty(card.getStructuredName().getFamily())) {
                dataCount++;
                setData("LastName", Utils.trimAllW(card.getStructuredName().getFamily()), false);

            }

            tmpName = "";
            if ((card.getStructuredName().getAdditionalNames() != null) &&
                    (card.getStructuredName().getAdditionalNames().size() > 0)) {
                for (String name : card.getStructuredName().getAdditionalNames()) {
                    tmpName += (" " + name);
                }
            }

            if (!TextUtils.isEmpty(tmpName.trim())) {
                dataCount++;
                setData("MiddleName", Utils.trimAllW(tmpName), false);
            }

            if (vCardPhoneParser(card.getTelephoneNumbers()))
                dataCount++;


        } catch (Exception e) {
            Log.e("CardData", "handleSendFile; E " + e.getMessage());
            if (dataCount > 0)
                isValidInputData = true;
            return isValidInputData;
        }


        try {
            List<Email> tmpEmails = card.getEmails();
            Email tmpEmail = null;

            if (tmpEmails != null) {
                if (tmpEmails.size() > 1) {
                    for (Email email : tmpEmails) {

                        if (email.getTypes().contains(EmailType.WORK)) {
                            tmpEmail = email;

                            break;
                        }
                    }
                }
                if (tmpEmail == null) {
                    tmpEmail = tmpEmails.get(0);
                }

                if (!TextUtils.isEmpty(tmpEmail.getValue())) {
                    dataCount++;
                    setData("email", tmpEmail.getValue(), false);

                }
            }

        } catch (Exception e) {

        }

        try {
            if (card.getUrls() != null) {
                if (!TextUtils.isEmpty(card.getUrls().get(0).getValue())) {
                    dataCount++;
                    setData("web", card.getUrls().get(0).getValue(), false);

                }
            }
        } catch (Exception e) {

        }

        try {
            tmpName = "";
            if (!TextUtils.isEmpty(card.getOrganization().getValues().get(0))) {
                dataCount++;
                tmpName = Utils.trimAllW(card.getOrganization().getValues().get(0));
                setData("Company", tmpName, false);
                tmpName = "";
            }
        } catch (Exception e) {

        }

        try {

            if (!TextUtils.isEmpty(card.getTitles().get(0).getValue())) {
                dataCount++;
                tmpName = Utils.trimAllW((card.getTitles().get(0).getValue()));
                setData("JOB_POSITION", tmpName, false);
                tmpName = "";
            }
        } catch (Exception e) {

        }

        try {
            List<Address> tmpAddresses = card.getAddresses();
            Address tmpAddress = null;

            if (tmpAddresses != null) {
                if (tmpAddresses.size() > 1) {
                    for (Address address : tmpAddresses) {

                        if (address.getTypes().contains(AddressType.WORK)) {
                            tmpAddress = address;
                            break;
                        }

                    }
                }
                if (tmpAddress == null) {
                    tmpAddress = tmpAddresses.get(0);
                }


                if (!TextUtils.isEmpty(tmpAddress.getStreetAddressFull())) {
                    dataCount++;
                    setData("StreetAddress", Utils.trimAllW(tmpAddress.getStreetAddressFull()), false);
                }

                if (!TextUtils.isEmpty(tmpAddress.getCountry())) {
                    dataCount++;
                    setData("Country", Utils.trimAllW(tmpAddress.getCountry()), false);
                }
                if (!TextUtils.isEmpty(tmpAddress.getRegion())) {
                    dataCount++;
                    setData("Region", Utils.trimAllW(tmpAddress.getRegion()), false);
                }

                if (!TextUtils.isEmpty(tmpAddress.getPoBox())) {
                    dataCount++;
                    setData("ZipCode", tmpAddress.getPoBox(), false);
                } else if (!TextUtils.isEmpty(tmpAddress.getPostalCode())) {
                    dataCount++;
                    setData("ZipCode", Utils.trimAllW(tmpAddress.getPostalCode()), false);
                }
                if (!TextUtils.isEmpty(tmpAddress.getLocality())) {
                    dataCount++;
                    setData("City", Utils.trimAllW(tmpAddress.getLocality()), false);
                }
            }


        } catch (Exception e) {

        }

        if (dataCount > 0)
            isValidInputData = true;
        return isValidInputData;

    }

    private boolean vCardPhoneParser(List<Telephone> tmpPhones) {

        if (tmpPhones == null) return false;
        if (tmpPhones.size() == 0) return false;

        if (tmpPhones.size() == 1) {
            setData("Work", tmpPhones.get(0).getText(), false);

            return true;
        }

        int iteratorThrowArr;
        int iteratorThrowList;
        int lastChoiceNumber;
        String lastChoiceText;

        String[] aWork = new String[]{"FAX", "MOBILE", "WORK", "HOME"};

        String[] aTel = new String[]{"", "", "", ""};

        TelephoneType[] telephoneType = new TelephoneType[]{TelephoneType.FAX, TelephoneType.CELL, TelephoneType.WORK, TelephoneType.HOME};


        for (iteratorThrowArr = 0; iteratorThrowArr < aWork.length; iteratorThrowArr++) {
            String tmpWork = aWork[iteratorThrowArr];
            lastChoiceNumber = -1;
            lastChoiceText = "";
            for (iteratorThrowList = 0; iteratorThrowList < tmpPhones.size(); iteratorThrowList++) {

                Telephone tmpPhone = tmpPhones.get(iteratorThrowList);

                if (tmpPhone.getTypes().contains(telephoneType[iteratorThrowArr])) {
                    // рабочий факс имеет приоритет
                    if (iteratorThrowArr == 0) {
                        if (tmpPhone.getTypes().contains(TelephoneType.WORK)) {
                            aTel[iteratorThrowArr] = tmpPhone.getText();
                            tmpPhones.remove(iteratorThrowList);
                            break;
                        }
                    }
                    lastChoiceText = tmpPhone.getText();
                    lastChoiceNumber = iteratorThrowList;
                }


            }

            if (TextUtils.isEmpty(aTel[iteratorThrowArr]) && !TextUtils.isEmpty(lastChoiceText)) {
                aTel[iteratorThrowArr] = lastChoiceText;
                tmpPhones.remove(lastChoiceNumber);
            }


        }

        // незаполненные FAX/MOBILE/WORK берутся из HOME или из оставшихся номеров
        for (iteratorThrowArr = 0; iteratorThrowArr < 3; iteratorThrowArr++) {
            if (TextUtils.isEmpty(aTel[iteratorThrowArr])) {
                if (!TextUtils.isEmpty(aTel[3])) {
                    aTel[iteratorThrowArr] = aTel[3];
                    aTel[3] = "";
                } else if (tmpPhones.size() > 0) {
                    aTel[iteratorThrowArr] = tmpPhones.get(0).getText();
                    tmpPhones.remove(0);
                }
            }
        }

        for (iteratorThrowArr = 0; iteratorThrowArr < 3; iteratorThrowArr++) {
            String tmpWork = aWork[iteratorThrowArr];
            String tmpContent = aTel[iteratorThrowArr];
            if (!TextUtils.isEmpty(tmpContent)) {
                setData(tmpWork, tmpContent, false);
            }

        }

        return true;
    }


    private boolean seekSocialNetwork(String sContent) {
        int iter;
        for (iter = 0; iter < socialNetworks.length; iter++) {
            if (sContent.contains(socialNetworks[iter]) || sContent.contains(socialNetworksShort[iter])) {
                break;
            }
        }
        if (iter >= socialNetworks.length) {
            return false;
        }

        String socialContent = "";
        if (sContent.contains(socialNetworks[iter]))
            socialContent = Utils.validAndFixURL(("www." + sContent.substring(sContent.indexOf(socialNetworks[iter])).trim()));
        else {
            int index = sContent.indexOf(socialNetworksShort[iter]);
            socialContent = "www." + socialNetworks[iter] + "/" + ValidateSocialNetworksName(sContent.substring(index + socialNetworksShort[iter].length()).trim());

        }

        setData(socialNetworksShort[iter], socialContent, true);
        return true;
    }


    private boolean setDataCheckWeb(String tag, String value) {

        if (tag.equalsIgnoreCase("web")) return false;
        setData(tag, value, true);
        return true;

    }

    private void fixAbyErr() {
        int iter;
        if (Company.contains("_ABBYY_")) {
            Log.i("CardData", "fixAbyErr have found _bla-bla_ , Company is - " + Company);
            Company = "";
            try {
                // название компании берется из домена email
                if (!TextUtils.isEmpty(Email)) {
                    iter = Email.indexOf("@");
                    if (iter >= 0) {
                        Company = Email.substring(iter + 1);
                        iter = Company.indexOf(".");
                        if (iter >= 0) {
                            Company = Company.substring(0, iter);
                        }
                    }

                }
            } catch (Exception e) {
                Log.e("CardData", "fixAbyErr; E: " + e.getMessage());
                Company = "";
            }
        }
    }

    private void readExtraFields(Element firmElement) {
        String fieldValue;
        String fieldName;

        NodeList fieldsList = firmElement.getElementsByTagName("fieldComponent");

        for (int iter = 0; iter < fieldsList.getLength(); iter++) {
            Element fieldComponentElement = (Element) fieldsList.item(iter);
            fieldName = fieldComponentElement.getAttribute("type");
            fieldValue = Utils.getXmlValue(fieldComponentElement, "value");
            setData(fieldName, fieldValue, false);
            Log.i("CardData", "field name = " + fieldName + "; fieldValue = " + fieldValue, 7);

        }

    }

    public boolean setDataFromXML(String sXMLData) {
        int iterator;

        if (sXMLData == null) return false;

        String fieldValue;
        String fieldName;
        Element fieldElement;
        String xmlData = sXMLData.replaceFirst("\uFEFF", "");
        try {
            Document form = Utils.getDocument(xmlData);

            if (form != null) {

                NodeList fieldsList = form.getElementsByTagName("field");

                for (iterator = 0; iterator < fieldsList.getLength(); iterator++) {
                    fieldElement = (Element) fieldsList.item(iterator);

                    fieldName = fieldElement.getAttribute("type");
                    fieldValue = Utils.getXmlValue(fieldElement, "value");

                    setData(fieldName, fieldValue, true);
                    Log.i("CardData", "field name = " + fieldName + "; fieldValue = " + fieldValue, 7);
                    if (isNeedExtansionForType(fieldName)) {
                        readExtraFields(fieldElement);
                    }
                }

            }
        } catch (Exception e) {
            Log.e("CardData", "setDataFromXML; E: " + e.getMessage());
            return false;
        }

        String tmpLine = "";
        boolean isFoundData;

        // поиск мессенджеров и соцсетей в распознанном тексте
        if (!TextUtils.isEmpty(Sourse)) {

            String[] aTmpLine = Sourse.split("\\r?\\n");
            for (String infoTmpLine : aTmpLine) {

                if (infoTmpLine != null) {

                    tmpLine = infoTmpLine.replaceAll("\n", "").replaceAll("\r", "").trim().toLowerCase(Locale.US);
                    if (TextUtils.isEmpty(tmpLine)) continue;

                    isFoundData = false;

                    int iter;

                    for (String instMessenger : instantMessengers) {
                        if (tmpLine.contains(instMessenger)) {
                            setData(instMessenger, ValidateInstantMessenger(tmpLine.substring(tmpLine.indexOf(instMessenger) + instMessenger.length()).trim()), true);
                            isFoundData = true;
                            break;
                        }
                    }


                    if (!isFoundData) {
                        for (iter = 0; iter < socialNetworks.length; iter++) {

                            if (tmpLine.contains(socialNetworks[iter]) || tmpLine.contains(socialNetworksShort[iter])) {

                                String socialContent = "";
                                if (tmpLine.contains(socialNetworks[iter]))
                                    socialContent = Utils.validAndFixURL(("www." + tmpLine.substring(tmpLine.indexOf(socialNetworks[iter])).trim()));
                                else {
                                    int index = tmpLine.indexOf(socialNetworksShort[iter]);
                                    socialContent = "www." + socialNetworks[iter] + "/" + ValidateSocialNetworksName(tmpLine.substring(index + socialNetworksShort[iter].length()).trim());

                                }

                                setData(socialNetworksShort[iter], socialContent, true);
                                break;
                            }
                        }
                    }


                }
            }
        }

        storageDataTime = new Date().getTime();

        return true;
    }


    private boolean isNeedExtansionForType(String fieldType) {
        return
                ((fieldType.equalsIgnoreCase("Name")) ||
                        (fieldType.equalsIgnoreCase("Job")) ||
                        (fieldType.equalsIgnoreCase("Address")));
    }


    private boolean setData(String tag, String value, boolean checkValid) {
        Log.d("CardData", "NAME=" + tag + "; VALUE = " + value);
        if (tag.equalsIgnoreCase("Name")) {
            FullName = value;
        } else if ((tag.equalsIgnoreCase("FirstName")) || (tag.equalsIgnoreCase("FIRST_NAME"))) {
            FirstName = value;
        } else if ((tag.equalsIgnoreCase("LastName")) || (tag.equalsIgnoreCase("LAST_NAME"))) {
            LastName = value;
        } else if ((tag.equalsIgnoreCase("MiddleName")) || (tag.equalsIgnoreCase("MIDDLE_NAME"))) {
            MiddleName = value;
        } else if ((tag.equalsIgnoreCase("ExtraName")) || (tag.equalsIgnoreCase("EXTRA_NAME"))) {
            ExtraName = value;
        } else if (tag.equalsIgnoreCase("Attach")) {
            Attach = value;
        } else if (tag.equalsIgnoreCase("Work")) {
            Work = value;
        } else if (tag.equalsIgnoreCase("Home")) {
            Home = value;
        } else if (tag.equalsIgnoreCase("Phone")) {
            if (TextUtils.isEmpty(Work)) {
                Work = value;
            } else {
                Home = value;
            }
        } else if (tag.equalsIgnoreCase("Mobile")) {
            if (TextUtils.isEmpty(Mobile)) {
                Mobile = value;
            } else {
                if (TextUtils.isEmpty(Work)) {
                    Work = value;
                } else {
                    if (TextUtils.isEmpty(Home)) {
                        Home = value;
                    }
                }
            }
        } else if (tag.equalsIgnoreCase("Fax")) {
            if (TextUtils.isEmpty(Fax)) {
                Fax = value;
            } else {
                if (TextUtils.isEmpty(Home)) {
                    Home = value;
                }
            }
        } else if (tag.equalsIgnoreCase("Company")) {
            Company = value;
        } else if (tag.equalsIgnoreCase("Job")) {
            Job = value;
        } else if ((tag.equalsIgnoreCase("JobPosition")) || (tag.equalsIgnoreCase("JOB_POSITION"))) {
            JobPosition = value;
        } else if ((tag.equalsIgnoreCase("JobDepartment")) || (tag.equalsIgnoreCase("JOB_DEPARTMENT"))) {
            JobDepartment = value;
        } else if (tag.equalsIgnoreCase("Address")) {
            Address = value;
        } else if ((tag.equalsIgnoreCase("ZipCode")) || (tag.equalsIgnoreCase("ZIP_CODE"))) {
            ZipCode = value;
        } else if ((tag.equalsIgnoreCase("Region")) || (tag.equalsIgnoreCase("REGION"))) {
            Region = value;
        } else if ((tag.equalsIgnoreCase("Country")) || (tag.equalsIgnoreCase("COUNTRY"))) {
            Country = value;
        } else if ((tag.equalsIgnoreCase("City")) || (tag.equalsIgnoreCase("CITY"))) {
            City = value;
        } else if ((tag.equalsIgnoreCase("StreetAddress")) || (tag.equalsIgnoreCase("STREET_ADDRESS"))) {
            StreetAddress = value;
        } else if (tag.equalsIgnoreCase("Email")) {
            value = (checkValid) ? ValidateEmail(value) : value;

            if (TextUtils.isEmpty(Email)) {
                Email = value;
            } else {
                if (!Email.contains(value))
                    Email += (" " + value);
            }
        } else if (tag.equalsIgnoreCase("Web")) {
            value = (checkValid) ? Utils.validAndFixURL(value) : value;
            if (TextUtils.isEmpty(Web)) {
                Web = value;
            } else {
                if (!Web.contains(value))
                    Web += (" " + value);
            }
        } else if (tag.equalsIgnoreCase("Note")) {
            Note = value;
        } else if (tag.equalsIgnoreCase("VoiceNote")) {
            VoiceNote = value;
        } else if (tag.equalsIgnoreCase("AboutCompany")) {
            AboutCompanyNote = value;
        } else if (tag.equalsIgnoreCase("ImgNote")) {
            ImgNote = value;
        } else if (tag.equalsIgnoreCase("Text")) {
            Sourse = value;
        } else if (tag.equalsIgnoreCase(instantMessengers[0])) {
            skype = value;
        } else if (tag.equalsIgnoreCase(socialNetworks[0]) || tag.equalsIgnoreCase(socialNetworksShort[0])) {
            facebook = value;
        } else if (tag.equalsIgnoreCase(socialNetworks[1]) || tag.equalsIgnoreCase(socialNetworksShort[1])) {
            twitter = value;
        } else if (tag.equalsIgnoreCase(socialNetworks[2]) || tag.equalsIgnoreCase(socialNetworksShort[2])) {
            linkedin = value;

        } else {
            return false;
        }

        return true;
    }


    public void clearCustomData() {
        customDataArray.clear();
    }

    public boolean setCustomData(String nameCustomData, String valueCustomData) {
        customDataArray.add(new NameValuePair(nameCustomData, valueCustomData));
        return true;
    }

    public String getCustomData(String findName) {
        String result = "";
        for (NameValuePair nameValuePair : customDataArray) {
            if (nameValuePair.getName().equals(findName)) {
                result = nameValuePair.getValue();
                break;
            }
        }
        return result;
    }



    private void addCustomFieldsToJson(JSONObject result) {
        for (NameValuePair nameValuePair : customDataArray) {
            if (!TextUtils.isEmpty(nameValuePair.getValue())) {
                try {
                    result.put(nameValuePair.getName(), nameValuePair.getValue());
                } catch (JSONException e) {
                    Log.e("CardData", "addCustomFieldsToJson; E: " + e.getMessage(), 1);
                }

            }
        }
    }


    private String getFullName() {
        String result = "";

        result = FirstName + " ";
        result = (result + MiddleName).trim() + " ";
        result = (result + LastName).trim() + " ";
        result = (result + ExtraName).trim().trim();

        return result;
    }

    private String getFullAddress() {
        String result = "";

        result = StreetAddress + " ";
        result = (result + City).trim() + " ";
        result = (result + Region).trim() + " ";
        result = (result + ZipCode).trim() + " ";
        result = (result + Country).trim().trim();

        return result;
    }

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

        int succ = Crm.getIntPrefsByKey(context, "countsuccsaved");
        int fail = Crm.getIntPrefsByKey(context, "fail_crm");
        if (res){

            if (fail > 0){
                Crm.savePrefsByKey(context, "fail_crm", 0);
            }

            Crm.savePrefsByKey(context, "dt_send_fail_log", "");

            Crm.savePrefsByKey(context, "countsuccsaved", succ + 1);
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

	/*
     * sendToXxxCrmDirectly() wrappers
	 */

    private boolean sendToCloseioCrmDirectly(Context context) {
        try {
            boolean isOk = sendToCloseioCrm(context, Crm.getCrmPassword(context));
            // save information about state of sending or error
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToCloseioCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToCloseioCrmDirectly()

    private boolean sendToWorkbooksDirectly(Context context) {
        try {
            boolean isOk = sendToWorkbooks(context, true);
            // save information about state of sending or error
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToWorkbooksDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToWorkbooksDirectly()

    private boolean sendToGoogleSheetDirectly(Context context) {
        try {
            boolean isOk = sendToGoogleSheet(context);
            // save information about state of sending or error
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToGoogleSheetDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToGoogleSheetDirectly()

    private boolean sendToMsDynamicsCrmDirectly(Context context) {
        try {
            boolean isOk = sendToMsDynamicsCrm(context);
            // save information about state of sending or error
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToMsDynamicsCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToMsDynamicsCrmDirectly()

    private boolean sendToNimbleDirectly(Context context) {
        try {
            boolean isOk = sendToNimbleCrm(context);
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToNimbleDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToNimbleDirectly()

    private boolean sendToProsperworksDirectly(Context context) {
        try {
            boolean isOk = sendToProsperworksCrm(context);
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToProsperworksDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToProsperworksDirectly()

    private boolean sendToZurmoDirectly(Context context) {
        try {
            boolean isOk = sendToZurmoCrm(context);
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToZurmoDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToZurmoDirectly()

    private boolean sendToAmoCrmDirectly(Context context) {
        try {
            boolean isOk = sendToAmoCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToAmoCrm; E: " + e.getMessage());
            return false;
        }

    } // end sendToAmoCrmDirectly()

    private boolean sendToSalesforceIQCrmDirectly(Context context) {
        try {
            boolean isOk = sendToSalesforceIQCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToSalesForceIQCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToSalesforceIQCrmDirectly()

    private boolean sendToApptivoCrmDirectly(Context context) {
        try {
            boolean isOk = sendToApptivoCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToApptivoCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToApptivoCrmDirectly()

    private boolean sendToOroCrmDirectly(Context context) {
        try {
            boolean isOk = sendToOroCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToOroCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToOroCrmDirectly()

    public boolean sendToSolveCrmDirectly(Context context) {
        try {
            boolean isOk = sendToSolveCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToSolveCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToSolveCrmDirectly()

    private boolean sendToPipedriveCrmDirectly(Context context) {
        try {
            boolean isOk = sendToPipedriveCrm(context);
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToPipedriveCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToPipedriveCrmDirectly()

    private boolean sendToPipelineDealsCrmDirectly(Context context) {
        try {
            boolean isOk = sendToPipelineDealsCrm(context, Crm.getCrmPassword(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToPipelineDealsCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToPipelineDealsCrmDirectly()

    private boolean sendToHubspotCrmDirectly(Context context) {
        try {
            boolean isOk = sendToHubspotCrm(context, true);
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToHubspotCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToHubspotCrmDirectly()

    private boolean sendToHighriseCrmDirectly(Context context) {
        try {
            boolean isOk = sendToHighriseCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToHighriseCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToHighriseCrmDirectly()

    private boolean sendToBaseCrmDirectly(Context context) {
        try {
            boolean isOk = sendToBaseCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToBaseCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToBaseCrmDirectly()

    private boolean sendToFreshsalesDirectly(Context context) {
        try {
            boolean isOk = sendToFreshsalesCrm(context);
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToFreshsalesCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToFreshsalesDirectly()

    private boolean sendToSuitecrmCrmDirectly(Context context) {
        try {
            boolean isOk = sendToSuiteCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context), Crm.getCrmSecurityKey(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToSuitecrmCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToSuitecrmCrmDirectly()

    private boolean sendToSalesForceCrmDirectly(Context context) {
        try {
            arrExcludeSalesForceFld = null;
            boolean isOk = sendToSalesForceCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmSecurityKey(context));
            saveResSendToCrm(context, isOk);
            return isOk;}
        catch (Exception e) {
            Log.e("CardData", "sendToSalesForceCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToSalesForceCrmDirectly()

    private boolean sendToMegaplanCrmDirectly(Context context) {
        try {
            boolean isOk = sendToMegaplanCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToMegaplanCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToMegaplanCrmDirectly()

    private boolean sendToBpmOnlineCrmDirectly(Context context) {
        try {
            boolean isOk = sendToBpmOnlineCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToBpmOnlineCrmDirectly; E: " + e.getMessage());
            return false;
        }

    } // end sendToBpmOnlineCrmDirectly()

    private boolean sendToBitrix24Directly(Context context) {
        try {
            boolean isOk = sendToBitrix24(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToBitrix24Directly; E: " + e.getMessage());
            return false;
        }

    } // end sendToBitrix24Directly()

    private boolean sendToCapsuleCrmDirectly(Context context) {
        try {
            boolean isOk = sendToCapsuleCrm(context, true);
            saveResSendToCrm(context, isOk);
            return isOk;
        }
        catch (Exception e) {
            Log.e("CardData", "sendToCapsuleCrmDirectly; E: " + e.getMessage());
            return false;
        }
    } // end sendToCapsuleCrmDirectly()

	/*
	 * vtiger specific methods
	 */

    private boolean getVtigerCustomFieldsFromCrm(Context context) {
        String url = Crm.getCrmUrl(context);
        String urlServer = Crm.getVtigerCrmApiUrl(url);
        try {
            final String sessionId = Crm.vtigerCrmLogin(Crm.getCrmUserName(context), Crm.getCrmPassword(context), url, true);
            if(TextUtils.isEmpty(sessionId))
                return false;
            Log.d("CardData", "LoadVtigerCustomFields; sessionid received", 5);
            urlServer += "?operation=describe&elementType=Leads&sessionName=";
            urlServer += URLEncoder.encode(sessionId, "UTF-8");
            String reqRestApiResult = Utils.httpGet(urlServer, true);
            Log.d("CardData", "LoadVtigerCustomFields; response = " + reqRestApiResult, 5);
            JSONObject result = new JSONObject(reqRestApiResult);
            if(result.getBoolean("success")){
                Utils.deleteFile(context.getFilesDir().toString() + "/fields.xml");
                JSONArray fieldsArray = result.getJSONObject("result").getJSONArray("fields");
                if(fieldsArray.length() > 0) {
                    if (!saveCustomFieldsInfo(context, fieldsArray))
                        Log.e("CardData", "LoadVtigerCustomFields; Error save into file");
                }
                else {
                    Log.d("CardData", "LoadVtigerCustomFields; fieldsArray.length = 0", 5);
                }
            }
            else{
                JSONObject errObj = result.getJSONObject("error");
                String code = errObj.optString("code");
                String message = errObj.optString("message");
                ErrorLog.set(0, code, message, false, ErrorLog.TypeTask.SAVE);
            }
        }
        catch (Exception e){
            Log.e("CardData", "LoadVtigerCustomFields; E: " + e.getMessage());
            return false;
        }
        return true;
    } // end getVtigerCustomFieldsFromCrm()

    private boolean saveCustomFieldsInfo(Context context, JSONArray fieldsArray){
        try{
            JSONArray jsonArray = new JSONArray();
            for(int i = 0; i < fieldsArray.length(); i++){
                JSONObject jsonObject = fieldsArray.getJSONObject(i);
                String name = jsonObject.getString("name");
                String label = jsonObject.getString("label");
                boolean mandatory = jsonObject.getBoolean("mandatory");
                String deflt = jsonObject.getString("default");
                JSONObject arrType = jsonObject.getJSONObject("type");
                String type = arrType.getString("name");
                // only custom fields are stored
                if(name.indexOf("cf_") == 0){
                    JSONObject setCustomFieldObj = new JSONObject();
                    setCustomFieldObj.put("name", name);
                    setCustomFieldObj.put("label", label);
                    setCustomFieldObj.put("mandatory", mandatory);
                    setCustomFieldObj.put("default", deflt);
                    setCustomFieldObj.put("type",  type);
                    jsonArray.put(setCustomFieldObj);
                }
            }
            Log.d("CardData", "StoageVtigerCustomFields; jsonArray = " + jsonArray, 5);
            if(jsonArray.length() > 0){
                JSONObject jsObj = new JSONObject();
                jsObj.put("fields", jsonArray);
                try{
                    FileOutputStream fos = new FileOutputStream(context.getFilesDir()+"/fields.xml");
                    fos.write(jsObj.toString().getBytes());
                    fos.close();
                    return true;
                }
                catch (IOException e){
                    Log.e("CardData", "StoageVtigerCustomFields; IOE: " + e.getMessage());

                }
                catch (Exception e) {
                    Log.e("CardData", "StoageVtigerCustomFields; E: " + e.getMessage());
                }
            }
        }
        catch (JSONException e){
            Log.e("CardData", "StoageCustomFields; E2: "+ e.getMessage());
            }
        return false;
    } // end saveCustomFieldsInfo()

    private boolean sendToVtigerCrm(Context context, String userName, String password, String urlCrm) throws Exception{
        if(bcrFieldsForVtigerCrm.length != crmFieldsForVtigerCrm.length) {
            Log.e("CardData", "sendToVtigerCrm; bcrFieldsForVtigerCrm.length != crmFieldsForVtigerCrm.length");
            return false;
        }
        // login result is "<sessionId> <userId>"
        String url = Crm.vtigerCrmLogin(userName, password, urlCrm, false);
        String sessionId = url.replaceAll("\\s\\S+","");
        String created_user_Id = url.replaceAll("\\S+\\s","");
        Log.d("CardData", String.format("UserId - %s", created_user_Id), 5);
        if(TextUtils.isEmpty(sessionId))
            return false;
        boolean leadNeadSave = Crm.isLeadNeedSave(context);

        String elementType = leadNeadSave ? "Leads" : "Contacts";
        String postElement="";
        JSONObject jObj = new JSONObject();

        // store MiddleName to use it in FirstName field
        String addFieldToFirstName = "";
        for(int i = 0; i < bcrFieldsForVtigerCrm.length; i++){
            Log.d("CardData", String.format("fld %s",bcrFieldsForVtigerCrm[i]), 5);
            String fldValue = getField(bcrFieldsForVtigerCrm[i], 0);
            if(bcrFieldsForVtigerCrm[i].equalsIgnoreCase("MiddleName")) {
                addFieldToFirstName = fldValue;
                continue;
            }
            // Leads skip job position and department, Contacts skip company
            if(leadNeadSave &&
                    ( bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobPosition") ||
                    bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobDepartment") ))
                continue;
            if(!leadNeadSave && bcrFieldsForVtigerCrm[i].equalsIgnoreCase("Company"))
                continue;
            if(bcrFieldsForVtigerCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(addFieldToFirstName) ) {
                fldValue = String.format("%s %s",fldValue, addFieldToFirstName).trim();
            }
            if(!TextUtils.isEmpty(fldValue)) {
                jObj.put(crmFieldsForVtigerCrm[i], fldValue);
            }
        }
        // ________ custom fields ________
        addCustomFieldsToJson(jObj);
        if (TextUtils.isEmpty(getField("LastName", 0))) {
            // add " " in field LastName to free UI
            jObj.put("lastname", " ");
        }
        jObj.put("leadstatus","Attempted to Contact");
        jObj.put("leadsource", "Other");
        jObj.put("assigned_user_id", created_user_Id);
        jObj.put("contacttype", "Lead");
        postElement = jObj.toString();
        url = Crm.getVtigerCrmApiUrl(urlCrm);
        Log.i("CardData", "sendToVtigerCrm; jsonData = "+ postElement,5);
        Log.i("CardData", "sendToVtigerCrm; url = " + url,5);
        RestClient nativeHttpClient = new RestClient(url);
        nativeHttpClient.addHeader("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
        nativeHttpClient.addParam("operation","create");
        nativeHttpClient.addParam("sessionName",sessionId);
        nativeHttpClient.addParam("element",postElement);
        nativeHttpClient.addParam("elementType", elementType);
        // self-hosted https servers may use self-signed certificates
        if(!urlCrm.toLowerCase().contains(".vtiger.com") && urlCrm.toLowerCase().contains("https://")){
            Log.d("CardData", "sendToVtigerCrm; allow SelfSignedCertificat",5);
            nativeHttpClient.setUsedSelfSignedCertificat(true);
        }

        try {
            nativeHttpClient.execute(RestClient.POST_METHOD);
        }
        catch (Exception e) {
            Log.e("CardData", "sendToVtigerCrm; E: " + e.getMessage() + "; code - " + nativeHttpClient.getResponseCode());
            return false;
        }
        String respCrm = nativeHttpClient.getResponse();
        respCrm = respCrm.replaceFirst("\ufeff","");
        Log.d("CardData", "sendToVtigerCrm; response = " + respCrm, 5);
        if(respCrm==null){
            return false;
        }
        JSONObject result = new JSONObject(respCrm);
        if (result.getBoolean("success"))
            return true;
        JSONObject errObj = result.getJSONObject("error");
        String errMessage = errObj.optString("message");
        String code = errObj.optString("code");
        int httpResCode = nativeHttpClient.getResponseCode();
        ErrorLog.set(httpResCode, code, errMessage, false, ErrorLog.TypeTask.SAVE);
        Log.e("CardData", "sendToVtigerCrm; "+"Error code: " + code + "; message: " + errMessage );
        return false;
    } // end  sendToVtigerCrm()

    private JSONObject getZohoContactJson(Context context){
        // Zoho field names in the order of bcrFieldsForStandartCrm;
        // prefix "a " -> "Mailing_" field, prefix "d " -> appended to Description
        final String[] zohoContactFields = new String[]{
            "MiddleName", // add to field Last_Name
            "First_Name",
            "Last_Name",
            "Phone",
            "Mobile",
            "Fax",
            "Department",
            "Title",
            "d Company",
            "d Web",
            "Email",
            "a Street",
            "a City",
            "a State",
            "a Zip",
            "a Country",
            "Skype_ID",
            "twitter",
            "d fb",
            "d link",
            "Description",
        };
        String strValue = null;
        JSONObject zohoContact = new JSONObject();
        try {
            String addFieldToLastName = "";
            String possibleMoreEmails = "";
            for(int i = 0; i < bcrFieldsForStandartCrm.length; i++){
                strValue = getField(bcrFieldsForStandartCrm[i],0).trim();
                if("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])){
                    strValue = getField("DescrWithoutUrls",0).trim();
                    if (TextUtils.isEmpty(strValue))
                        strValue = "";
                    if (!TextUtils.isEmpty(possibleMoreEmails))
                        strValue = String.format("%s %s", strValue, possibleMoreEmails ).trim();
                }
                if("Last_Name".equalsIgnoreCase(zohoContactFields[i])){
                    // add MiddleName to prefix of LastName
                    if (TextUtils.isEmpty(strValue))
                        strValue = "";
                    if(!TextUtils.isEmpty(addFieldToLastName))
                        strValue = String.format("%s %s", addFieldToLastName, strValue).trim();
                }
                if(!TextUtils.isEmpty(strValue)){
                    if("MiddleName".equalsIgnoreCase(bcrFieldsForStandartCrm[i]))
                        addFieldToLastName = strValue;
                    else {
                        if(zohoContactFields[i].contains(" ")) {
                            String[] vtArr = zohoContactFields[i].split(" ");
                            if(!"a".equals(vtArr[0])) {
                                if (TextUtils.isEmpty(possibleMoreEmails))
                                    possibleMoreEmails = strValue;
                                else
                                    possibleMoreEmails += "; " + strValue;
                                continue;
                            }
                            zohoContactFields[i] = String.format("Mailing_%s", vtArr[1]);
                        }
                        if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email")) {
                            boolean isEmailFind = false;
                            if (!Utils.isEmailValid(strValue)){
                                if(strValue.contains(" ")){
                                    String[] emails = strValue.split(" ");
                                    for(String oneEmail : emails){
                                        if(Utils.isEmailValid(oneEmail)){
                                            strValue = oneEmail;
                                            isEmailFind = true;
                                            break;
                                        }
                                    }
                                }
                                if(!isEmailFind){
                                    NEED_SEND_ERROR = false;
                                    ErrorLog.set(0,context.getString(R.string.invalid_email_address)+" - "+strValue ,"",true, ErrorLog.TypeTask.SAVE);
                                    return null;
                                }
                            }
                        }
                        zohoContact.put(zohoContactFields[i], strValue);
                    }
                }
            }
            //Lead-Status
            zohoContact.put("Lead_Status", "Attempted to Contact");
            if (TextUtils.isEmpty(zohoContact.optString("Last_Name"))) {
                // add " " in field Last_Name to free UI
                zohoContact.put("Last_Name", " ");
            }
            return zohoContact;
        }
        catch(Exception e){
            Log.e("CardData", "getZohoContactJson; E:" + e.getMessage());
            return null;
        }
    }// end getZohoContactJson()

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

    /** For Oro CRM */
    private JSONObject getContactJsonForOroCrm() {
        if (bcrFieldsForOroCrm.length != crmFieldsForContactOroCrm.length) {
            Log.e("CardData", "getContactJsonForOroCrm; bcrFieldsForOroCrm.length != crmFieldsForContactOroCrm.length");
            return null;
        }
        String txt;
        JSONObject json;
        JSONArray jsona;
        JSONObject Root = null;
        JSONObject jsonAddr = null;
        JSONArray arrayEmails = new JSONArray();
        JSONArray arrayPhones = new JSONArray();
        boolean atleastOneEmail = false;
        boolean atleastOneAddress = false;
        boolean atleastOnePhone = false;

        String phoneNum = "";
        String webPage = "";
        String department = "";

        try {
            Root = new JSONObject();

            for (int i = 0; i < bcrFieldsForOroCrm.length; i++) {
                txt = getField(bcrFieldsForOroCrm[i], 0).trim();
                if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobDepartment")){
                    department = txt;
                } else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Web") && !TextUtils.isEmpty(txt)) {
                    webPage = txt;
                } else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Company")) {
                    phoneNum = txt.trim();
                } else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Email")) {
                    if (!TextUtils.isEmpty(txt)) {
                        if (Utils.isEmailValid(txt)) {
                            arrayEmails.put(getSubJsonForOroCrm("email", txt, atleastOneEmail == false));
                            atleastOneEmail = true;
                        } else {
                            // Check if multiple emails in that string, if so - need to separate them, if all bad - remove blanks, and save
                            // else just add in array (json)
                            if (txt.contains(" ")) {
                                String[] multipleEmails = txt.split(" ");
                                for (String str : multipleEmails) {
                                    if (Utils.isEmailValid(str)) {
                                        if (!atleastOneEmail) {
                                            arrayEmails.put(getSubJsonForOroCrm("email", str, true));
                                            atleastOneEmail = true;
                                        } else {
                                            arrayEmails.put(getSubJsonForOroCrm("email", str, false));
                                        }
                                    }
                                }
                                if (!atleastOneEmail) txt = txt.replace(" ", "");
                            }
                            if (!atleastOneEmail) {
                                arrayEmails.put(getSubJsonForOroCrm("email", txt, true));
                                atleastOneEmail = true;
                            }
                        }
                    }
                } else if (crmFieldsForContactOroCrm[i].equalsIgnoreCase("phoneNumber") && !TextUtils.isEmpty(txt)) {
                    // Numbers (phoneNumber)
                    arrayPhones.put(getSubJsonForOroCrm("phone", txt, atleastOnePhone == false));
                    if (atleastOnePhone == false) {
                        atleastOnePhone = true;
                    }
                } else if (crmFieldsForContactOroCrm[i].contains("address") && !TextUtils.isEmpty(txt)) {
                    if (!atleastOneAddress) {
                        atleastOneAddress = true;
                        jsonAddr = new JSONObject();
                    }
                    String splitted = crmFieldsForContactOroCrm[i].split(" ")[1];
                    jsonAddr.put(splitted, txt);
                } else {
                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Description")) {
                        if (!TextUtils.isEmpty(phoneNum)) {
                            txt = String.format("%s;\r %s", txt, phoneNum).trim();
                        }
                        if (!TextUtils.isEmpty(webPage)) {
                            txt = String.format("%s;\r %s", txt, webPage).trim();
                        }
                    }

                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department)){
                        txt = String.format("%s %s", txt, department).trim();
                    }

                    if (!TextUtils.isEmpty(txt)) {
                        Root.put(crmFieldsForContactOroCrm[i], txt);
                    }
                }
            }

            if (atleastOneAddress) {
                jsona = new JSONArray();
                jsona.put(jsonAddr);
                Root.put("addresses", jsona);
            }

            if (atleastOnePhone) {
                Root.put("phones", arrayPhones);
            }

            if (atleastOneEmail) {
                Root.put("emails", arrayEmails);
            }

            json = new JSONObject();
            json.put("contact", Root);
            return json;
        } catch (Exception e) {
            Log.e("CardData", "getContactJsonForOroCrm; E:" + e.getMessage());
            return null;
        }
    }

    private JSONObject getLeadJsonForOroCrm() {
        if (bcrFieldsForOroCrm.length != crmFieldsForLeadOroCrm.length) {
            Log.e("CardData", "getLeadJsonForOroCrm; bcrFieldsForOroCrm.length != crmFieldsForLeadOroCrm.length");
            return null;
        }
        String txt;
        String Desc = "";
        String Lead = "";
        JSONObject json;
        JSONObject Root;
        JSONObject address;
        boolean atleastOneAddress = false;
        boolean atleastOneNumber = false;

        String department = "";

        try {
            Root = new JSONObject();
            address = null;

            for (int i = 0; i < bcrFieldsForOroCrm.length; i++) {
                txt = getField(bcrFieldsForOroCrm[i], 0).trim();
                if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobDepartment")){
                    department = txt;
                } else if (crmFieldsForLeadOroCrm[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(txt)) {
                    Desc += String.format("%s:%s;\r", bcrFieldsForOroCrm[i], txt);
                } else if (crmFieldsForLeadOroCrm[i].equalsIgnoreCase("phoneNumber") && !TextUtils.isEmpty(txt)) {
                    // Numbers (phoneNumber)
                    if (atleastOneNumber) {
                        Lead += String.format("%s:%s;\r", bcrFieldsForOroCrm[i], txt);
                    } else {
                        Root.put(crmFieldsForLeadOroCrm[i], txt);
                        atleastOneNumber = true;
                    }
                } else if (crmFieldsForLeadOroCrm[i].contains("address") && !TextUtils.isEmpty(txt)) {
                    if (!atleastOneAddress) {
                        atleastOneAddress = true;
                        address = new JSONObject();
                    }
                    String splitted = crmFieldsForLeadOroCrm[i].split(" ")[1];
                    address.put(splitted, txt);
                } else {
                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(Lead)) {
                        txt = String.format("%s %s", txt, Lead).trim();
                    }
                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(Desc)) {
                        txt = String.format("%s %s", txt, Desc).trim();
                    }
                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department)){
                        txt = String.format("%s %s", txt, department).trim();
                    }

                    if (!TextUtils.isEmpty(txt)) {
                        Root.put(crmFieldsForLeadOroCrm[i], txt);
                    }
                }
            }

            if (!TextUtils.isEmpty(getField("Company", 0))) {
                Root.put("name", getField("Company", 0));
            } else {
                Root.put("name", getField("FirstName", 0) + " " + getField("LastName", 0));
            }
            Root.put("dataChannel", 1);

            if (atleastOneAddress) {
                Root.put("address", address);
            }
            json = new JSONObject();
            json.put("lead", Root);
            return json;
        } catch (Exception e) {
            Log.e("CardData", "getLeadJsonForOroCrm; E:" + e.getMessage());
            return null;
        }
    }

    private boolean obtainErrorOraCrm(String json) {
        if (TextUtils.isEmpty(json)) return false;
        try {
            JSONArray jsonArr;
            JSONObject root = new JSONObject(json);
            for (Iterator<String> iter = root.keys(); iter.hasNext();) {
                String key = iter.next();
                JSONObject jsonObj = root.optJSONObject(key);
                if (jsonObj != null) {
                    jsonArr = jsonObj.optJSONArray("errors");
                    if (jsonArr != null) {
                        // Confirm is error, obtain it and save in log file
                        ErrorLog.set(0, key.toUpperCase() + " - " + jsonArr.get(0), "", false, ErrorLog.TypeTask.SAVE);
                        return true;
                    } else { // Error (array) not found - search the nested object
                        if(obtainErrorOraCrm(jsonObj.toString())) return true;
                    }
                } else {
                    jsonArr = root.optJSONArray(key);
                    if (jsonArr != null) {
                        for (int j = 0; j < jsonArr.length(); j++) {
                            jsonObj = jsonArr.getJSONObject(j);
                            if (jsonObj != null) {
                                if(obtainErrorOraCrm(jsonObj.toString())) return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "obtainErrorOraCrm; E: " + e.getMessage());
        }
        return false;
    }
    private JSONObject getAmoCrmFieldItem(String Value, String fieldItemEnum) {
        try {
            JSONObject fieldItem = new JSONObject();
            fieldItem.put("value", Value);
            fieldItem.put("enum", fieldItemEnum);
            return fieldItem;
        } catch (Exception e) {
        }
        return null;
    }

    private JSONObject msDynamicsGetLeadJson(Context context) {
        String[] crmFieldsForLead     = new String[] {"MiddleName", "FirstName", "LastName", "Telephone1", "MobilePhone", "Fax", "Department", "JobTitle", "CompanyName", "WebSiteUrl", "email", "Address1_Line1", "Address1_City", "Address1_StateOrProvince", "Address1_PostalCode", "Address1_Country", "soc", "soc", "soc", "soc", "Description"};
        String jobDepartmentStr = context.getString(R.string.JobDepartment);
        JSONObject jsonRoot = new JSONObject();
        String middleName = "";
        String department = "";
        String txt, soc = "";
        try {
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                txt = getField(bcrFieldsForStandartCrm[i], 0).trim();

                if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) txt = getField("DescrWithoutUrls", 0).trim();

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase(bcrFieldsForStandartCrm[0]) && !TextUtils.isEmpty(txt)) {
                    middleName = txt;
                    continue;
                }

                // Append middle name to first name
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase(bcrFieldsForStandartCrm[1])) {
                    txt = String.format("%s %s", txt, middleName).trim();
                }

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobdepartment") && !TextUtils.isEmpty(txt)) {
                    department = txt;
                    continue;
                }
                // Set department to job title
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobposition") && !TextUtils.isEmpty(department)) {
                    if (TextUtils.isEmpty(txt)) txt = jobDepartmentStr + ": " + department;
                    else txt = String.format("%s (%s)", txt, department);
                }

                // Up to 2 emails processing
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(txt) ) {
                    boolean atleastOnePair = false;
                    int emailNumber = 1;
                    if (!Utils.isEmailValid(txt) && txt.contains(" ")) {
                        String[] multipleEmails = txt.split(" ");
                        for (String str : multipleEmails) {
                            if (Utils.isEmailValid(str)) {
                                if (!atleastOnePair) {
                                    atleastOnePair = true;
                                    txt = str;
                                    jsonRoot.put("EMailAddress"+ emailNumber++, str.replace(" ", ""));
                                } else {
                                    jsonRoot.put("EMailAddress" + emailNumber++, str.replace(" ", ""));
                                    break;
                                }
                            }
                        }
                    }
                    // No valid email found - remove spaces and save the whole text
                    if (!atleastOnePair) {
                        jsonRoot.put("EMailAddress" + emailNumber++, txt.replace(" ", ""));
                        atleastOnePair = true;
                    }
                } else if (crmFieldsForLead[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(txt)) {
                    soc = String.format("%s%s:%s;\r", soc, bcrFieldsForStandartCrm[i], txt);
                    soc = soc.trim();
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                    txt = String.format("%s %s", soc, txt).trim();
                    if (!TextUtils.isEmpty(txt)) {
                        jsonRoot.put(crmFieldsForLead[i], txt);
                    }
                } else if (!TextUtils.isEmpty(txt)) {
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobposition") && txt.length() > 99) {
                        txt = txt.substring(0, 99);
                    }
                    jsonRoot.put(crmFieldsForLead[i], txt);
                }
            }

            // sample: "CampaignId":{"Id":"00000000-0000-0000-0000-000000000000","LogicalName":"campaign"}
            jsonRoot.put("Subject", "Business Card Reader");
            if (Utils.isCampaign(context)) {
                String id = Crm.getTmp2Value(context, "campaign_id");
                if (!TextUtils.isEmpty(id)) jsonRoot.put("CampaignId", new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"campaign\"}", id)));
            }

        } catch (Exception e) {
            Log.e("CardData", "msDynamicsGetLeadJson; E: " + e.getMessage());
            return null;
        }

        return jsonRoot;
    }

    private JSONObject msDynamicsGetContactJson(Context context) {
        String[] crmFieldsForContact  = new String[] {"MiddleName", "FirstName", "LastName", "Telephone1", "MobilePhone", "Fax", "Department", "JobTitle", "Company" , "WebSiteUrl", "email", "Address1_Line1", "Address1_City", "Address1_StateOrProvince", "Address1_PostalCode", "Address1_Country", "soc", "soc", "soc" , "soc", "Description"};
        String companyStr = context.getString(R.string.Company);
        String jobDepartmentStr = context.getString(R.string.JobDepartment);
        JSONObject jsonRoot = new JSONObject();
        String txt, soc = "", accId;
        String middleName = "";
        try {
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                txt = getField(bcrFieldsForStandartCrm[i], 0).trim();

                if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) txt = getField("DescrWithoutUrls", 0).trim();

                // Append middle name to first name
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase(bcrFieldsForStandartCrm[0]) && !TextUtils.isEmpty(txt)) {
                    middleName = txt;
                    continue;
                }
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase(bcrFieldsForStandartCrm[1])) {
                    txt = String.format("%s %s", txt, middleName).trim();
                }

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("web") || bcrFieldsForStandartCrm[i].equalsIgnoreCase("fax")) {
                    if (!TextUtils.isEmpty(txt)) {
                        soc = String.format("%s %s: %s;\r", soc, bcrFieldsForStandartCrm[i], txt);
                        soc = soc.trim();
                    }
                }
                // To Description - soc
                else if (crmFieldsForContact[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(txt)) {
                    soc = String.format("%s %s: %s;\r", soc, bcrFieldsForStandartCrm[i], txt);
                    soc = soc.trim();
                }
                // Обработка Компании
                else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("company") && !TextUtils.isEmpty(txt)) {
                    accId = msDynamicsGetAccountId(context, txt.trim());
                    if (!TextUtils.isEmpty(accId)){
                        jsonRoot.put("ParentCustomerId", new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"account\"}", accId)));
                    }
                    else { // Если компанию так и не обрабатали - добавить в Description
                        soc = String.format("%s %s: %s;\r", soc, companyStr, txt);
                        soc = soc.trim();
                    }
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobdepartment") && !TextUtils.isEmpty(txt)) {
                    soc = String.format("%s %s: %s;\r", soc, jobDepartmentStr, txt);
                    soc = soc.trim();
                }
                // Up to 2 emails processing
                else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(txt) ) {
                    boolean atleastOnePair = false;
                    int emailNumber = 1;
                    if (!Utils.isEmailValid(txt) && txt.contains(" ")) {
                        String[] multipleEmails = txt.split(" ");
                        for (String str : multipleEmails) {
                            if (Utils.isEmailValid(str)) {
                                if (!atleastOnePair) {
                                    atleastOnePair = true;
                                    txt = str;
                                    jsonRoot.put("EMailAddress"+ emailNumber++, str.replace(" ", ""));
                                } else {
                                    jsonRoot.put("EMailAddress" + emailNumber++, str.replace(" ", ""));
                                    break;
                                }
                            }
                        }
                    }
                    // No valid email found - remove spaces and save the whole text
                    if (!atleastOnePair) {
                        jsonRoot.put("EMailAddress" + emailNumber++, txt.replace(" ", ""));
                        atleastOnePair = true;
                    }
                } else
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                    txt = String.format("%s %s", soc, txt).trim();
                    if (!TextUtils.isEmpty(txt)) {
                        jsonRoot.put(crmFieldsForContact[i], txt);
                    }
                }
                else if (!TextUtils.isEmpty(txt)) {
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("jobposition") && txt.length() > 99) {
                        txt = txt.substring(0, 99);
                    }
                    jsonRoot.put(crmFieldsForContact[i], txt);
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "msDynamicsGetContactJson; E: " + e.getMessage());
            return null;
        }

        return jsonRoot;
    }

    private String msDynamicsGetAccountId(Context context, String accName) {
        try {
            // Single quotes are doubled to escape them in the OData string literal
            String filter = String.format("Name eq '%s'", accName == null ? null : accName.replace("'", "''"));
            String strUrl = "/xrmservices/2011/organizationdata.svc/AccountSet?$select=Name,AccountId&$top=20&$filter="+URLEncoder.encode(filter, "UTF-8");
            String urlSearch = Utils.trimEndingW(Crm.getCrmUrl(context));
            strUrl=String.format("%s%s",urlSearch,strUrl);

            String[] result=Crm.msDynamicsRequest(context, strUrl, 1, "", "", true);
            if (result == null) return null;

            Log.d("CardData", String.format("msDynamicsGetAccountId seek res: code - %s;  response - %s ", result[0], result[1]));

            int code = Utils.strToInt(result[0], 0);

            if (code != HttpURLConnection.HTTP_OK) {
                Log.e("CardData", String.format("msDynamicsGetAccountId code <> 200 "));
                return null;
            }
            String accountId;
            JSONObject rootJS = new JSONObject(result[1]);
            JSONObject d = rootJS.getJSONObject("d");
            JSONArray results = d.getJSONArray("results");

            if (results.length() > 0) { // Account exists
                JSONObject resultJS = results.getJSONObject(0);
                accountId = resultJS.optString("AccountId");
                return accountId;
            } else { // Create new Account
                JSONObject json = new JSONObject().put("Name", accName);

                String url = "/xrmservices/2011/organizationdata.svc/AccountSet";
                url = String.format("%s%s", urlSearch, url);
                String[] resultAcc = Crm.msDynamicsRequest(context, url, 3, "", json.toString(), true);
                if (resultAcc == null) return null;

                Log.d("CardData", String.format("msDynamicsGetAccountId create acc res: code - %s;  response - %s ", resultAcc[0], resultAcc[1].substring(0, Math.min(resultAcc[1].length(), 100))));

                int codeAcc = Utils.strToInt(resultAcc[0], 0);

                if (codeAcc != HttpURLConnection.HTTP_CREATED) {
                    Log.e("CardData", "msDynamicsGetAccountId code <> 201 ");
                    return null;
                }

                JSONObject accountResponseJS = new JSONObject(resultAcc[1]);
                JSONObject resultAccountJS = accountResponseJS.getJSONObject("d");

                accountId = resultAccountJS.optString("AccountId");

                return accountId;
            }
        } catch (Exception e) {
            Log.e("CardData", "msDynamicsGetAccountId; E: " + e.getMessage());
            return null;
        }
    }

    private boolean sendToWorkbooks(Context ctx, boolean checkAuth) {

        Log.d("CardData", "sendToWorkbooks;", 3);
        ErrorLog.Clear();

        int id;
        String params = "";

        String[] bcrFields = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
                "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City",
                "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description" };
        String[] bcrCrmField = {"person_middle_name", "person_first_name", "person_last_name", "main_location[telephone]",
                "main_location[mobile]", "main_location[fax]", "JobDepartment", "person_job_title",
                "employer_name", "website", "main_location[email]", "main_location[street_address]",
                "main_location[town]", "main_location[county_province_state]", "main_location[postcode]",
                "main_location[country]", "a Skype", "a Twitter", "a Facebook", "a Linkedin", "Description" };

        String[] workbookLeadFieldPartType = {"p", "p", "p", "o", "o", "o", "JobDepartment", "p",
                "o", "o", "o", "o", "o", "o", "o", "o", "a Skype", "a Twitter", "a Facebook", "a Linkedin", "Description" };


       boolean isLead = Crm.isLeadNeedSave(ctx);

        String url = (isLead) ? "https://secure.workbooks.com/crm/sales_leads.api" : "https://secure.workbooks.com/crm/people.api";

        try {
            RestClient rs = new RestClient(url);

            rs.addParam("client", "api");
            rs.addParam("api_version", "1");
            rs.addParam("lock_version", "0");
            rs.addParam("id", "0");
            rs.addParam("__method", "POST");

            if (!workbooksSetCredential(ctx, rs, isLead)) return false;

            String fieldValue = String.format("%s %s", getField("FirstName", 0), getField("MiddleName", 0)).trim();
            fieldValue = String.format("%s %s", fieldValue, getField("LastName", 0)).trim();
            if (TextUtils.isEmpty(fieldValue)) {
                NEED_SEND_ERROR = false;
                ErrorLog.set(0, String.format(ctx.getString(R.string.prefs_crm_not_filled_msg), ctx.getString(R.string.LastName)), "", true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            workbooksAddParams(rs, isLead, "p", "name", fieldValue);

            String notes = "";

            for (id = 0; id < bcrFields.length; id++) {
                fieldValue = getField(bcrFields[id], 0).trim();

                if (bcrFields[id].equalsIgnoreCase("Description")) {
                    notes = String.format("%s %s", getField("DescrWithoutUrls", 0).trim(), notes);
                } else if (!TextUtils.isEmpty(fieldValue)) {
                    // fields without a CRM column ("a Skype" ...) go into the note text
                    if (bcrCrmField[id].contains(" "))
                        notes = String.format("%s %s: %s;\r", notes, bcrCrmField[id].split(" ")[1], fieldValue);
                    else {
                        if (bcrFields[id].equalsIgnoreCase("Company")) {
                            if (isLead) {
                                workbooksAddParams(rs, isLead, workbookLeadFieldPartType[id], "name", fieldValue);
                            } else {
                                String company_id = getWorkbooksOrganisationId(ctx, fieldValue.trim(), true, isLead);
                                if (!TextUtils.isEmpty(company_id))
                                    rs.addParam("employer_link", company_id);
                            }
                        } else {
                            workbooksAddParams(rs, isLead, workbookLeadFieldPartType[id], bcrCrmField[id], fieldValue);
                        }
                    }
                }
            }

            String marketingId = Crm.getTmp2Value(ctx, "campaign_id");

            if (!TextUtils.isEmpty(marketingId)) {
                rs.addParam("marketing_campaign_id", marketingId);
            }


            for (NameValuePair nvp: rs.getParams()) {
                String param = String.format("%s=%s", nvp.getName(), URLEncoder.encode("_authenticity_token".equals(nvp.getName()) ? "***" : nvp.getValue(), "UTF-8"));
                params = params.length() > 1 ? String.format("%s&%s", params, param) : String.format("%s%s", params, param);
            }

            Log.d("CardData", "sendToWorkbooks ;params: " + params , 5);

            rs.addHeader("Content-Type", "application/x-www-form-urlencoded");

            try {
                rs.execute(RestClient.PUT_METHOD);
            } catch (Exception e) {
                Log.e("CardData", "sendToWorkbooks; E0: " + e.getMessage());
                return false;
            }

            int code = rs.getResponseCode();
            String response = rs.getResponse();

            Log.d("CardData", String.format("sendToWorkbooks; 1st attempt(%s) code - %d  response - %s", checkAuth,  code, Utils.subStr(response, 10000,true)), 5);

            if(code != 200) {
                if (code == 401 && checkAuth) {
                    JSONObject crmKeyObj = new JSONObject(CrmData.getCrmKey(ctx));
                    int db_id = crmKeyObj.getInt("db_id");

                    String loginMsg = Crm.workbooksCrmLogin(ctx, Crm.getCrmUserName(ctx), Crm.getCrmPassword(ctx), "" + db_id);
                    if (!TextUtils.isEmpty(loginMsg)) {
                        return sendToWorkbooks(ctx, false);
                    }
               }
            } else {
                    JSONObject jresponse = new JSONObject(response);
                    boolean success = jresponse.optBoolean("success", false);
                    if (!success) {
                        if (checkAuth && !TextUtils.isEmpty(Crm.workbooksCrmLogin(ctx, Crm.getCrmUserName(ctx), Crm.getCrmPassword(ctx), ""))) {
                            return sendToWorkbooks(ctx, false);
                        }
                        String errorMsg = "";
                        JSONObject jerrors = jresponse.optJSONObject("errors");
                        if (jerrors != null) {
                            Log.e("CardData", String.format("sendToWorkbooks; error response - %s", jerrors.toString()));

                            JSONArray Jnames = jerrors.names();
                            if (Jnames != null) {
                                String objName = Jnames.optString(0);
                                if (!TextUtils.isEmpty(objName)) {
                                    JSONObject jerrorsObj = jerrors.optJSONObject(objName);
                                    if (jerrorsObj != null) {
                                        Jnames = jerrorsObj.names();
                                        if (Jnames != null) {
                                            objName = Jnames.optString(0);
                                            if (!TextUtils.isEmpty(objName)) {
                                                errorMsg = jerrorsObj.optString(objName);
                                                if (!TextUtils.isEmpty(errorMsg)) {
                                                    errorMsg = String.format("%s : %s", objName, errorMsg);
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        if (!TextUtils.isEmpty(errorMsg)) {
                            ErrorLog.set(0, errorMsg, "", true, ErrorLog.TypeTask.SAVE);
                        }

                        return false;
                    }

                    params = "";
                    JSONArray js = jresponse.optJSONArray("affected_objects");
                    if (js != null) {
                        JSONObject person = js.optJSONObject(0);

                        Log.d("CardData", String.format("sendToWorkbooks; JSON person info - %s", Utils.subStr(person.toString(), 10000,true)), 5);

                        id = person.optInt("id");

                        if (id > 0) {
                            url = "https://secure.workbooks.com/notes.api";

                            RestClient rn = new RestClient(url);

                            rn.addParam("client", "api");
                            rn.addParam("api_version", "1");
                            rn.addParam("lock_version", "0");
                            rn.addParam("id", "0");
                            rn.addParam("__method", "POST");
                            rn.addParam("resource_type", "Private::Crm::" + ((isLead)? "SalesLead" : "Person"));
                            rn.addParam("resource_id", ""+id);
                            rn.addParam("subject", "Business Card Reader Info");
                            rn.addParam("text", notes);



                            if (workbooksSetCredential(ctx, rn, isLead)) {

                                for (NameValuePair nvp : rn.getParams()) {
                                    String param = String.format("%s=%s", nvp.getName(), URLEncoder.encode("_authenticity_token".equals(nvp.getName()) ? "***" : nvp.getValue(), "UTF-8"));
                                    params = params.length() > 1 ? String.format("%s&%s", params, param) : String.format("%s%s", params, param);
                                }

                                Log.d("CardData", "sendToWorkbooks ;notes params: " + params, 5);

                                rn.addHeader("Content-Type", "application/x-www-form-urlencoded");

                                try {
                                    rn.execute(RestClient.PUT_METHOD);
                                    Log.d("CardData", String.format("sendToWorkbooks; note code - %d  response - %s", rn.getResponseCode(), Utils.subStr(rn.getResponse(), 10000, true)), 5);
                                } catch (Exception e) {
                                    Log.e("CardData", "sendToWorkbooks; add note E10: " + e.getMessage());
                                    Log.d("CardData", String.format("sendToWorkbooks; add note result: code - %d  response - %s", rn.getResponseCode(), rn.getResponse()), 5);
                                }

                                if(!TextUtils.isEmpty(ImgNote)) {
                                    workbooksAddNoteUrl(ctx, id, ctx.getString(R.string.BCR_photo), ImgNote, isLead);
                                }
                                if(!TextUtils.isEmpty(VoiceNote)) {
                                    workbooksAddNoteUrl(ctx, id, ctx.getString(R.string.BCR_voice), VoiceNote, isLead);
                                }
                            }

                        }
                    }

                return true;
            }


        } catch (Exception e) {
            Log.e("CardData", "sendToWorkbooks; E: " + e.getMessage());
        }

        return false;
    }



    private void workbooksAddParams(RestClient rs, boolean isLead, String workbookLeadFieldPartType, String name, String value) {
        String pt = "";
        if (isLead) {
            switch (workbookLeadFieldPartType) {
                case "p":
                    pt = "person";
                    break;
                case "o":
                    pt = "org";
                    break;
            }

            // "main_location[mobile]" becomes "<pt>_lead_party[main_location][mobile]"
            boolean withContainer = name.contains("[");
            if (withContainer) {
                int ipos = name.indexOf("[");
                rs.addParam(String.format("%s_lead_party[%s]%s", pt, name.substring(0, ipos), name.substring(ipos, name.length())), value);
            } else {
                rs.addParam(String.format("%s_lead_party[%s]", pt, name), value);
            }
        } else {
            rs.addParam(name, value);
        }
    }

    private boolean workbooksAddNoteUrl(Context ctx, int id, String title, String url, boolean isLead) {
        String params = "";
        String param;
        try {
            int ipos = url.indexOf(": ");
            if (ipos > -1) {
                url = url.substring(ipos + 2);
            }
            RestClient rn = new RestClient("https://secure.workbooks.com/external_link_notes.api");
            rn.addParam("client", "api");
            rn.addParam("lock_version", "0");
            rn.addParam("__method", "POST");
            rn.addParam("resource_type", "Private::Crm::" + ((isLead)? "SalesLead" : "Person"));
            rn.addParam("resource_id", ""+id);
            rn.addParam("subject", title);
            rn.addParam("external_href", url);

            if (workbooksSetCredential(ctx, rn, isLead)) {

                for (NameValuePair nvp : rn.getParams()) {
                    param = String.format("%s=%s", nvp.getName(), URLEncoder.encode("_authenticity_token".equals(nvp.getName()) ? "***" : nvp.getValue(), "UTF-8"));
                    params = params.length() > 1 ? String.format("%s&%s", params, param) : String.format("%s%s", params, param);
                }

                Log.d("CardData", "workbooksAddNoteUrl ;params: " + params, 5);

                rn.addHeader("Content-Type", "application/x-www-form-urlencoded");

                try {
                    rn.execute(RestClient.PUT_METHOD);
                    Log.d("CardData", String.format("workbooksAddNoteUrl;code - %d  response - %s", rn.getResponseCode(), Utils.subStr(rn.getResponse(), 10000, true)), 5);
                } catch (Exception e) {
                    Log.e("CardData", "workbooksAddNoteUrl; add url E10: " + e.getMessage());
                    Log.d("CardData", String.format("workbooksAddNoteUrl; add url result: code - %d  response - %s", rn.getResponseCode(), rn.getResponse()), 5);
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    private boolean workbooksSetCredential(Context ctx, RestClient rs, boolean isLead) {
        try {
            JSONObject crmKeyObj = new JSONObject(CrmData.getCrmKey(ctx));
            // fails when the stored key has no db_id
            int db_id = crmKeyObj.getInt("db_id");
            int id = crmKeyObj.getInt("id");
            id = isLead ? crmKeyObj.optInt("lead_id", id) : id;
            rs.addParam("assigned_to", ""+id);
            rs.addParam("_authenticity_token", crmKeyObj.getString("token"));
            rs.addCookies("Workbooks-Session", crmKeyObj.getString("session_id"));

        } catch (Exception e) {

            ErrorLog.set(0, ctx.getString(R.string.smartErrDescrActPrem401), "", true, ErrorLog.TypeTask.SAVE);
            return false;
        }
        return true;
    }


    private String getWorkbooksOrganisationId(Context ctx, String orgname, boolean addOrg, boolean isLead) {

        Log.d("CardData", "getWorkbooksOrganisationId;", 5);

        if (TextUtils.isEmpty(orgname)) return "";


        try {
            RestClient rs1 = new RestClient("https://secure.workbooks.com/crm/organisations.api");

            rs1.addParam("client", "api");
            rs1.addParam("api_version","1");
            rs1.addParam("_ff[]", "name");
            rs1.addParam("_ft[]", "eq");
            rs1.addParam("_fc[]", orgname);
            rs1.addParam("_select_columns[]", "name");
            rs1.addParam("_select_columns[]", "id");

            workbooksSetCredential(ctx, rs1, isLead);

            rs1.execute(RestClient.GET_METHOD);

            int code = rs1.getResponseCode();
            String response = rs1.getResponse();

            Log.d("CardData", String.format("getWorkbooksOrganisationId get: 1st attempt(%s) code - %d  response - %s", addOrg,  code, Utils.subStr(response, 200,true)), 5);

            if (code == 200) {

                JSONObject jresponse = new JSONObject(response);
                boolean success = jresponse.optBoolean("success", false);
                if (!success) {
                    if (addOrg && !TextUtils.isEmpty(Crm.workbooksCrmLogin(ctx, Crm.getCrmUserName(ctx), Crm.getCrmPassword(ctx), ""))) {
                        return getWorkbooksOrganisationId(ctx, orgname, false, isLead);
                    }

                } else {
                    int total = jresponse.optInt("total", 0);
                    if (total > 0) {
                        JSONArray js = jresponse.getJSONArray("data");
                        String org_id = js.getJSONObject(0).optString("id");

                        if (!TextUtils.isEmpty(org_id)) return org_id;
                    }
                }

                // not found: create the organisation
                RestClient rs = new RestClient("https://secure.workbooks.com/crm/organisations.api");

                rs.addParam("client", "api");
                rs.addParam("api_version", "1");
                rs.addParam("lock_version", "0");
                rs.addParam("id", "0");
                rs.addParam("name", orgname);

                workbooksSetCredential(ctx, rs, isLead);

                rs.addHeader("Content-Type", "application/x-www-form-urlencoded");

                rs.execute(RestClient.POST_METHOD);

                code = rs.getResponseCode();
                response = rs.getResponse();

                Log.d("CardData", String.format("getWorkbooksOrganisationId add: 1st attempt(%s) code - %d  response - %s", addOrg,  code, Utils.subStr(response, 200,true)), 5);

                if (code == 200) {
                    jresponse = new JSONObject(response);
                    success = jresponse.optBoolean("success", false);
                    if (!success) {
                        return "";
                    }
                    JSONObject js = jresponse.getJSONObject("data");
                    String org_id = js.optString("id");
                    if (!TextUtils.isEmpty(org_id)) return org_id;
                }
            }

        } catch (Exception e) {
            Log.e("CardData", "getWorkbooksOrganisationId; E: " + e.getMessage());
        }

        return "";
    }


    private boolean sendToGoogleSheet(Context context) {
        boolean success = false;

        Log.d("CardData", "sendToGoogleSheet;", 3);

        ErrorLog.Clear();

        try {
            String url = Crm.getCrmUrl(context);
            String spreadsheetId = Crm.getGooglesheetIdFromUrl(url);
            Log.d("CardData", "sendToGoogleSheet; spreadsheetId: " + spreadsheetId, 5);
            if(TextUtils.isEmpty(spreadsheetId)) {
                if(!ErrorLog.isError())
                    ErrorLog.set(0, context.getString(R.string.url_invalid), "", true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            String token = Crm.getGoogleSheetToken(context, false);
            Log.d("CardData", "sendToGoogleSheet; token: " + (TextUtils.isEmpty(token) ? "" : "***"), 5);
            if(TextUtils.isEmpty(token)) {
                if(!ErrorLog.isError()) {
                    ErrorLog.set(0, context.getString(R.string.g_sheet_auth_error), "", false, ErrorLog.TypeTask.SAVE);
                }
                return false;
            }

            String[] prorerty = Crm.getGoogleSheetProperty(spreadsheetId, token);
            if(prorerty != null) {
                Log.d("CardData", "sendToGoogleSheet; prorerty : "+prorerty[0]+"  "+prorerty[1], 5);

                if(!"200".equalsIgnoreCase(prorerty[0])) {
                    Crm.tryProcessErrorGoogleSheet(prorerty, ErrorLog.TypeTask.SAVE);
                } else {

                    boolean bcrSheetExist = isSheetByName(prorerty[1], "BCR");
                    Log.d("CardData", String.format("sendToGoogleSheet; sheet %s exists - %s", "BCR", bcrSheetExist), 5);
                    if (!bcrSheetExist) {
                        Log.d("CardData", "sendToGoogleSheet; try add Sheet : ", 5);
                        String url_sheet = String.format("https://sheets.googleapis.com/v4/spreadsheets/%s:batchUpdate?" + "fields=replies/addSheet", spreadsheetId);
                        String value = "{\"requests\": [{\"addSheet\": {\"properties\": {\"title\": \"%s\",\"index\":0,\"sheetType\": \"GRID\",\"gridProperties\": {\"rowCount\": 1000,\"columnCount\": 26}}}}]}";
                        value = String.format(value, "BCR");
                        prorerty = Crm.getGoogleSheetResponse(url_sheet, 3, token, "", value);
                        if (prorerty == null) {
                            ErrorLog.set(0, context.getString(R.string.g_sheet_add_sheet_error), "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }

                        if (!"200".equalsIgnoreCase(prorerty[0])) {
                            if (!Crm.tryProcessErrorGoogleSheet(prorerty, ErrorLog.TypeTask.SAVE)) {
                                ErrorLog.set(0, context.getString(R.string.g_sheet_add_sheet_error), "", true, ErrorLog.TypeTask.SAVE);
                            }
                            return false;
                        }
                    }
                    String[] co_lead = {context.getString(R.string.MiddleName), context.getString(R.string.FirstName), context.getString(R.string.LastName), context.getString(R.string.Work), context.getString(R.string.Mobile), context.getString(R.string.Fax),
                            context.getString(R.string.JobDepartment), context.getString(R.string.JobPosition), context.getString(R.string.Company), context.getString(R.string.Web), context.getString(R.string.Email), context.getString(R.string.street),
                            context.getString(R.string.City), context.getString(R.string.state), context.getString(R.string.ZipCode), context.getString(R.string.Country), context.getString(R.string.Skype), context.getString(R.string.Twitter),
                            context.getString(R.string.Facebook), context.getString(R.string.Linkedin), context.getString(R.string.Description)};

                    JSONArray var = new JSONArray();
                    JSONArray names = null;
                    if (!bcrSheetExist)
                        names = new JSONArray();

                    for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                        // FirstName goes to the first column, MiddleName to the second
                        int k = i;
                        switch (i) {
                            case 0:
                                k = 1;
                                break;
                            case 1:
                                k = 0;
                                break;
                        }
                        var.put(i, getField(bcrFieldsForStandartCrm[k], 0).trim());
                    if (!bcrSheetExist)
                        names.put(i, co_lead[k]);
                    }

                    String baseUrl = "https://sheets.googleapis.com/v4/spreadsheets/%s/values/%s:append?insertDataOption=INSERT_ROWS&valueInputOption=RAW&fields=tableRange";
                    String requestName = "BCR";
                    String range = requestName+"!A1:B";
                    String params = String.format(baseUrl, spreadsheetId, range);

                    JSONArray values = new JSONArray();

                    // a new sheet gets a header row first
                    if (!bcrSheetExist)
                        values.put(names);

                    values.put(var);

                    JSONObject jvalue = new JSONObject();

                    jvalue.put("majorDimension", "ROWS");
                    jvalue.put("range", range);
                    jvalue.put("values", values);

                    Log.d("CardData", "add data js  " + jvalue.toString(), 5);

                    prorerty = Crm.getGoogleSheetResponse(params, 3, token, "", jvalue.toString());
                    if (prorerty != null) {
                        Log.d("CardData", "sendToGoogleSheet; sa : " + prorerty[0] + "  " + prorerty[1], 5);

                        if ("200".equalsIgnoreCase(prorerty[0])) {
                            return true;
                        }

                    }
                    if (!Crm.tryProcessErrorGoogleSheet(prorerty, ErrorLog.TypeTask.SAVE)) {
                        ErrorLog.set(0, context.getString(R.string.g_sheet_add_data_error), "", true, ErrorLog.TypeTask.SAVE);

                    }

                }

            } else {
                Log.e("CardData", "sendToGoogleSheet; prorerty : null");
            }

        } catch (Exception e) {
            Log.e("CardData", "sendToGoogleSheet; E: " + e.getMessage());
            return false;
        }

        return success;
    }

    private boolean isSheetByName(String jsonResp, String sheetName) {
        if (TextUtils.isEmpty(jsonResp)) return false;
        try {
            JSONObject jo = new JSONObject(jsonResp);
            JSONArray sheetsJson = jo.getJSONArray("sheets");
            for (int i = 0; i < sheetsJson.length(); i++) {
                JSONObject cur = (JSONObject) sheetsJson.get(i);
                jo = cur.getJSONObject("properties");
                String sName = jo.getString("title");
                if (sheetName.equalsIgnoreCase(sName)) return true;
            }
        } catch (Exception e) {
            Log.e("CardData", "isSheetByName E: " + e.getMessage());
        }
        return false;
    }


    /**
     * Send card to Ms Dynamics CRM
     *
     * @param ctx Context
     * @return true - if success
     */
    private boolean sendToMsDynamicsCrm(Context ctx) {
        ErrorLog.Clear();
        try {
            JSONObject descrJo = null;
            JSONObject params;
            boolean isLead;
            if (cstmItemsList != null) {
                isLead = cstmFieldItem == 0;
                /**
                 * for master descr
                 */
                descrJo = getMapFieldValue(ctx, getField("DescrWithoutUrls", 0), ";");
                if (!testCstmMandatoryField(ctx, descrJo, null)) return false; // test mand
                if (descrJo == null) {
                    ErrorLog.set(0, "", ctx.getString(R.string.err_handle_cstm_field_value), true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                Log.d("CardData", "sendToMsDynamicsCrm; getMapFieldValue = " + descrJo.toString(), 5);

                params = new JSONObject();
                String notUsedDataTail = "";
                for (int i = 0; i < cstmItemsList.size(); i++) {
                    if (!(cstmItemsList.get(i) instanceof SettingItemView)) continue;
                    JSONObject fieldSet = ((SettingItemView) cstmItemsList.get(i)).succGetFieldSet();
                    if (fieldSet == null) {
                        Log.e("CardData", "sendToMsDynamicsCrm; set error skip!!! ");
                        continue;
                    }
                    if (fieldSet.optBoolean("ignore", false)) continue; // ignored field
                    String crmFld = fieldSet.optString("crm_field", "");
                    if (TextUtils.isEmpty(crmFld)) {
                        Log.e("CardData", "sendToMsDynamicsCrm; crmFld empty!!! ");
                        continue;
                    }
                    String val = descrJo.optString(crmFld, "");
                    if (val.contains("!#!")) val = val.replaceAll("!#!", " ");
                    if ("Description".equalsIgnoreCase(crmFld) && !TextUtils.isEmpty(notUsedDataTail))
                        val = String.format("%s %s;\r", val, notUsedDataTail).trim();

                    if (TextUtils.isEmpty(val)) continue;
                    switch (crmFld) {
                        case "ParentCustomerId":
                            String crmObjId = msDynamicsGetAccountId(ctx, val.trim());
                            if (!TextUtils.isEmpty(crmObjId)) { // account found; otherwise keep the value for the description
                                params.put(crmFld, new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"account\"}", crmObjId)));
                            } else notUsedDataTail = String.format("%s %s;\r", notUsedDataTail, val).trim();
                            break;
                        case "CampaignId":
                            params.put(crmFld, new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"campaign\"}", val)));
                            break;
                        case "EMailAddress1":
                            if (!Utils.isEmailValid(val) && val.contains(" ")) {
                                String[] emails = val.split(" ");
                                if (Utils.isEmailValid(emails[0])) {
                                    notUsedDataTail = String.format("%s %s;\r", notUsedDataTail, val.substring(emails[0].length())).trim();
                                    val = emails[0];
                                }
                            }
                            // fall through
                        default:
                            JSONArray servJa = descrJo.optJSONArray(crmFld + "_serv\u0456ce");
                            JSONObject servJo = null;
                            if (servJa != null) {
                                if (servJa.length() > 1) {
                                    int maxLen = 0;
                                    for (int fi = 0; fi < servJa.length(); fi++) {
                                        JSONObject jo = servJa.optJSONObject(fi);
                                        if (jo == null) continue;
                                        String fldName = jo.optString("field");
                                        int fLen = jo.optInt("length", 0);
                                        if (fLen >= maxLen) {
                                            servJo = jo;
                                            maxLen = fLen;
                                        }
                                        if (crmFld.equalsIgnoreCase(fldName)) {
                                            servJo = jo;
                                            break;
                                        }
                                    }
                                } else servJo = servJa.optJSONObject(0);
                                if (servJo != null) { // check length
                                    int fLen = servJo.optInt("length", 0);
                                    if (fLen > 0 && val.length() > fLen) {
                                        Log.e("CardData", "sendToMSDynamCrm; Warning: cut field: " + crmFld, 5);
                                        val = val.substring(0, fLen - 1);
                                    }
                                    if ("Picklist".equalsIgnoreCase(servJo.optString("crm_type"))) { // try Picklist
                                        params.put(crmFld, new JSONObject(String.format("{\"Value\": %s}", val)));
                                        continue;
                                    } else if ("boolean".equalsIgnoreCase(servJo.optString("crm_type"))) {
                                        params.put(crmFld, "Yes".equalsIgnoreCase(val) ? true : false);
                                        continue;
                                    }
                                }
                            }
                            params.put(crmFld, val);
                    }
                }
            } else {
                isLead = Crm.isLeadNeedSave(ctx);
                Log.d("CardData", "sendToMsDynamicsCrm without Custom, lead - " + isLead, 5);
                if (isLead) params = msDynamicsGetLeadJson(ctx); // send lead
                else params = msDynamicsGetContactJson(ctx); // send contact
            }
            String workDirPath = String.format("/xrmservices/2011/organizationdata.svc/%sSet", isLead ? "Lead" : "Contact");
            String requestUrl = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(ctx)), workDirPath);
            Log.d("CardData", "sendToCrm; Json: " + params.toString(), 5);
            String[] resp = Crm.msDynamicsRequest(ctx, requestUrl, 3, "", params.toString(), true);
            if (resp == null) return false;
            String jsonResp = resp[1]; //  response
            int iStatusCode = Utils.strToInt(resp[0], 0);
            if (!TextUtils.isEmpty(jsonResp))
                Log.d("CardData", "sendToCrm; response = " + jsonResp.substring(0, Math.min(500, jsonResp.length())), 5);
            if (iStatusCode == 201) { // success
                String recId = jsonResp.substring(jsonResp.indexOf("guid'") + 5, jsonResp.indexOf("')"));
                Log.d("CardData", "sendToCrm; response id = " + recId, 5);
                /**
                 * Attach
                 */
                try {
                    String scannedFilesListJsonStr = getField("Attach", 0);
                    if (!TextUtils.isEmpty(scannedFilesListJsonStr)) {
                        JSONArray scannedFilesListJson = new JSONArray(scannedFilesListJsonStr);
                        if (scannedFilesListJson.length() > 0) {
                            for (int i = 0; i < scannedFilesListJson.length(); i++) {
                                JSONObject curJo = scannedFilesListJson.getJSONObject(i);
                                if (curJo == null) {
                                    Log.e("CardData", "sendToCrm; attach file null json: item " + i);
                                    continue;
                                }
                                String attFilePath = curJo.optString("filePath");
                                String cardNote = curJo.optString("cardNote");
                                msDynamicsAttachFile(ctx, attFilePath, String.format("file_%d.", i), recId, cardNote, isLead);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("CardData", "sendToMsDynamicsCrm; E125: " + e.getMessage());
                }
                return true;
            } else if (iStatusCode == 401) {
                String seckey = Crm.getCrmSecurityKey(ctx); // Login if first fail and only one time
                if (!Crm.getMsdynamicsCrmConstantBaseUrl(ctx, Crm.getCrmUrl(ctx), Crm.getCrmUserName(ctx), Crm.getCrmPassword(ctx), true).equalsIgnoreCase(seckey)) {
                    Log.d("CardData", "sendToMsDynamicsCrm; try 2nd attempt", 5);
                    return sendToMsDynamicsCrm(ctx);
                }
            } else { // error
                String errorStr = "";
                JSONObject jo = new JSONObject(jsonResp);
                jo = jo.getJSONObject("error");
                jo = jo.getJSONObject("message");
                errorStr = jo.optString("value");
                if (!TextUtils.isEmpty(errorStr)) {
                    ErrorLog.set(iStatusCode, "", errorStr, false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToMsDynamicsCrm; E: " + e.getMessage());
        }
        return false;
    }


    /**
     * Attach note
     *
     * @param ctx      Context
     * @param filePath path to file
     * @param isLead   boolean lead -> true
     * @return boolean true if success
     */
    private boolean msDynamicsAttachFile(Context ctx, String filePath, String fileName, String contactId, String comment, boolean isLead) {
        if (TextUtils.isEmpty(filePath)) return false;
        try {
            if (new File(filePath).length() == 0) return false;
            String base64Notes = Utils.fileToBase64(filePath);
            if (TextUtils.isEmpty(base64Notes)) return false;

            String workDirPath = "/xrmservices/2011/organizationdata.svc/AnnotationSet";
            String requestUrl = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(ctx)), workDirPath);
            JSONObject jsonBS = new JSONObject();
            JSONObject joobjectId = new JSONObject();
            jsonBS.put("NoteText", TextUtils.isEmpty(comment) ? "Note" : comment);
            joobjectId.put("Id", contactId);
            if (isLead) joobjectId.put("LogicalName", "lead");
            else joobjectId.put("LogicalName", "contact"); // contact
            jsonBS.put("ObjectId", joobjectId);
            jsonBS.put("DocumentBody", base64Notes);
            jsonBS.put("FileName", fileName + Utils.getFileExt(filePath));
            String[] resp = null;
            try {
                resp = Crm.msDynamicsRequest(ctx, requestUrl, 3, "", jsonBS.toString(), true);
                Log.d("CardData", String.format("msDynamicsAttachFile; send file;  code - %s response - %s ", resp[0], Utils.subStr(resp[1], 200, true)), 5);
                if ("201".equalsIgnoreCase(resp[0])) { // success
                    return true;
                }
            } catch (Exception e1) {
                Log.e("CardData", String.format("msDynamicsAttachFile; E23 %s", e1.getMessage()));
            }
        } catch (Exception e) {
            Log.e("CardData", "msDynamicsAttachFile; E: " + e.getMessage());
        }
        return false;
    }

    private JSONObject crToNimbleFieldItem(String val, String modifier) {
        JSONObject jo = null;
        try {
            jo = new JSONObject().put("value", val).put("modifier", modifier);
        } catch (Exception ignored) {

        }
        return jo;
    }

    private boolean sendToNimbleCrm(Context ctx) throws Exception {
        try {
            // keys with "_" are "group_modifier" pairs
            String[] nimbleKeys = {
                    "nameC",
                    "first name", "last name", "ph_work", "ph_mobile", "ph_work fax",
                    "department", "title", "parent company", "URL_", "email_", "adr_street", "adr_city", "adr_state", "adr_zip", "adr_country",
                    "skype id", "twitter", "facebook", "linkedin",
                    "description_"
            };
            JSONObject jsonBS = new JSONObject();
            JSONArray phoneJa = new JSONArray();
            JSONObject addrJo = new JSONObject();
            boolean hasParsedAddr = false;
            boolean hasParsedPhones = false;
            String firstName = "";
            String departPos = "";
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String val = getField(bcrFieldsForStandartCrm[i], 0).trim();
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(val)) // keep middle name for the first name
                    firstName = val;
                else {
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) val = String.format("%s %s", val, firstName).trim();
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName") && TextUtils.isEmpty(val)) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, String.format(ctx.getString(R.string.field_empty), "Name"), "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")) departPos = val;
                    else {
                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")) { //
                            val = String.format("%s %s", val, departPos).trim();
                        }
                        if (!TextUtils.isEmpty(val)) {
                            if (nimbleKeys[i].contains("_")) {
                                String[] items = nimbleKeys[i].split("_");
                                switch (items[0]) {
                                    case "ph":
                                        JSONObject phoneJo = crToNimbleFieldItem(val, items[1]);
                                        phoneJa.put(phoneJa.length(), phoneJo);
                                        hasParsedPhones = true;
                                        break;
                                    case "adr":
                                        addrJo.put(items[1], val);
                                        hasParsedAddr = true;
                                        break;
                                    case "description":
                                    case "URL":
                                        JSONArray jarr = new JSONArray().put(crToNimbleFieldItem(val, "other"));
                                        jsonBS.put(items[0], jarr);
                                        break;
                                    case "email":
                                        JSONArray emailJa = new JSONArray();
                                        if (!Utils.isEmailValid(val)) {
                                            if (val.contains(" ")) {
                                                String[] emails = val.split(" ");
                                                int done = 0;
                                                for (String curEm : emails) {
                                                    if (Utils.isEmailValid(curEm)) {
                                                        if (done != 0) {
                                                            JSONObject jo = crToNimbleFieldItem(curEm, "other");
                                                            emailJa.put(emailJa.length(), jo);
                                                        } else {
                                                            JSONObject jo = crToNimbleFieldItem(curEm, "work");
                                                            emailJa.put(emailJa.length(), jo);
                                                            done = 1;
                                                        }
                                                    }
                                                }
                                                if (emailJa.length() == 0) {
                                                    JSONObject jo = crToNimbleFieldItem(val, "work");
                                                    emailJa.put(emailJa.length(), jo);
                                                }
                                            } else {
                                                JSONObject jo = crToNimbleFieldItem(val, "work");
                                                emailJa.put(emailJa.length(), jo);
                                            }
                                        } else {
                                            JSONObject jo = crToNimbleFieldItem(val, "work");
                                            emailJa = new JSONArray().put(jo);
                                        }
                                        jsonBS.put(items[0], emailJa);
                                        break;
                                    default:
                                        ErrorLog.set(0, "Unknown field: " + items[0], "", false, ErrorLog.TypeTask.SAVE);
                                        return false;
                                }
                            } else {
                                JSONObject jo = crToNimbleFieldItem(val, "");
                                JSONArray jarr = new JSONArray().put(jo);
                                jsonBS.put(nimbleKeys[i], jarr);
                            }
                        }
                    }
                }
            }
            // finalise address and phones
            if (hasParsedAddr) {
                JSONObject jo = crToNimbleFieldItem(addrJo.toString(), "work");
                jsonBS.put("address",new JSONArray().put(jo));
            }
            if (hasParsedPhones) jsonBS.put("phone", phoneJa);
            JSONObject jo = new JSONObject().put("fields", jsonBS).put("record_type", "person");
            Log.d("CardData", "sendToNimbleCrm jo: " + jo.toString(), 5);
            try {
                String[] resp = nimbleCrmRequest(ctx, 3, "contact", null, jo, true);
                if (resp == null) return false;
                if ("201".equals(resp[0])) return true;
                else {
                    if (resp == null) return false;

                    String errorStr = new JSONObject(resp[1]).optString("message");
                    if (TextUtils.isEmpty(errorStr)) {
                        errorStr = resp[1];
                        resp[1] = "";
                    }

                    ErrorLog.set(Integer.parseInt(resp[0]), "", errorStr, resp[1], false, ErrorLog.TypeTask.LOGIN);
                    return false;
                }
            } catch (Exception e1) {
                Log.e("CardData", "sendToNimbleCrm E1: " + e1.getMessage());
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToNimbleCrm; E: " + e.getMessage());
        }
        return false;
    }

    private String[] nimbleCrmRequest(Context ctx, int Method, String apiName, String[] headers, JSONObject jobj, boolean firstAttempt) throws Exception {
        String url = "https://app.nimble.com/api/v1/" + apiName;
        Log.d("CardData", "nimbleCrmRequest url: " + apiName);
        RestClient rc = new RestClient(url);
        Log.hd("CardData", "nimbleCrmRequest token: " + (TextUtils.isEmpty(Crm.getCrmSecurityKey(ctx)) ? "empty" : "set"));
        rc.addHeader("Content-Type", "application/json;charset=UTF-8");
        rc.addHeader("Authorization", "Bearer " + Crm.getCrmSecurityKey(ctx));
        rc.addHeader("accept", "application/json;charset=UTF-8");
        rc.addHeader("Accept-Encoding", "gzip, deflate, compress");
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                String[] split = headers[i].split("=");
                rc.addParam(split[0], split[1]);
            }
        }
        if (jobj != null) {
            rc.setJSON(jobj);
            Log.d("CardData", "nimbleCrmRequest jo: " + jobj.toString());
        }
        try {
            rc.execute(Method);
            String response = rc.getResponse();
            int code = rc.getResponseCode();
            Log.d("CardData", "nimbleCrmRequest;  code: " + code + "; resp: " + response);
            if (firstAttempt && rc.getResponseCode() == 401) { // unauthorized
                if (Crm.nimbleRefresh(ctx)) // refresh token
                    return nimbleCrmRequest(ctx, Method, apiName, headers, jobj, false); // try get in 2nd attempt
            }
            return new String[]{"" + code, response};
        } catch (Exception e) {
            Log.e("CardData", "nimbleCrmRequest E: " + e.getMessage());
        }
        return null;
    }

    private boolean sendToProsperworksCrm(Context context) throws Exception {
        try {
            boolean isNeedLead = Crm.isLeadNeedSave(context);
            String suburl = isNeedLead ? "leads/" : "people/";

            String[] personArr = new String[]{"nameC", "firstName", "name", "ph work", "ph mobile", "ph other", "department", "title", "company_name", "web", "email", "adr street", "adr city", "adr state", "adr postal_code", "adr country", "SKYPE", "soc twitter", "soc facebook", "soc linkedin", "details"};
            JSONObject jsonC = new JSONObject();
            JSONArray phone_numbers = new JSONArray();
            JSONArray socials = new JSONArray();
            JSONObject address = new JSONObject();
            boolean isNeedSendAddr = false;


            // holds the middle name, then "first middle" once the first name is read
            String middleName = "";
            String jobTitle = "";
            String prefix = "";
            for (int i = 0; i < bcrFieldsForStandartCrm.length; ++i) {
                String value = getField(bcrFieldsForStandartCrm[i], 0).trim();
                try {
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                        if (!TextUtils.isEmpty(value)) {
                            middleName = value;
                            continue;
                        }
                    }
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                        middleName = String.format("%s %s", value, middleName).trim();
                        continue;
                    } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName")) {
                        value = String.format("%s %s", middleName, value).trim();
                        if (TextUtils.isEmpty(value)) {
                            CardData.NEED_SEND_ERROR = false;
                            ErrorLog.set(0, String.format(context.getString(R.string.field_empty), "Name"), "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")) {
                        jobTitle = value;
                        continue;
                    } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition"))
                        value = String.format("%s %s", value, jobTitle).trim();

                    if (TextUtils.isEmpty(value)) continue;

                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Web")) {
                        JSONArray webs = new JSONArray();
                        JSONObject web = new JSONObject().put("url", value).put("category", "work");
                        webs.put(web);
                        jsonC.put("websites", webs);
                        continue;
                    }
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("skype")) {
                        prefix = String.format("Skype: %s;\r", value).trim();
                    } else {
                        if (personArr[i].contains(" ")) {
                            String[] parts = personArr[i].split(" ");
                            switch (parts[0]) {
                                case "ph": {
                                    JSONObject phone = new JSONObject().put("number", value).put("category", parts[1]);
                                    phone_numbers.put(phone_numbers.length(), phone);
                                    break;
                                }
                                case "soc": {
                                    JSONObject social = new JSONObject().put("url", value).put("category", parts[1]);
                                    socials.put(socials.length(), social);
                                    break;
                                }
                                case "adr": {
                                    address.put(parts[1], value);
                                    isNeedSendAddr = true;
                                    break;
                                }
                                default:
                                    Log.e("CardData", "sendToProsperworksCrm();UNKN TYPE  " + parts[0]);
                            }

                        } else {
                            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email")) {
                                if (isNeedLead) {
                                    if (!Utils.isEmailValid(value)) {
                                        String[] emails = value.split(" ");
                                        if (emails.length > 1) {
                                            if (Utils.isEmailValid(emails[0])) {
                                                value = emails[0];
                                                if (!TextUtils.isEmpty(value)) {
                                                    prosperworksEmailProces(value, jsonC, isNeedLead);
                                                    continue;
                                                }
                                            }
                                        }
                                        CardData.NEED_SEND_ERROR = false;
                                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + emails[0], "", true, ErrorLog.TypeTask.SAVE);
                                        return false;
                                    }

                                }
                                String temp = prosperworksEmailProces(value, jsonC, isNeedLead);
                                if (!TextUtils.isEmpty(temp))
                                    prefix += temp;
                                continue;
                            } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company")) {
                                value = String.format("%s %s", prefix, value).trim();
                                if (!isNeedLead) {
                                    String idCompany = seekProsperworksCompanyId(context, value);
                                    if (!TextUtils.isEmpty(idCompany)) {
                                        jsonC.put("company_id", Utils.strToInt(idCompany, -1));
                                    }
                                }

                            }
                            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                                value = String.format("%s %s", prefix, value).trim();
                            }
                            if (!TextUtils.isEmpty(value))
                                jsonC.put(personArr[i], value);
                        }

                    }
                } catch (Exception e) {
                    Log.e("CardData", "sendToProsperworksCrm; E13:" + e.getMessage());
                    return false;
                }

            }

            int assigne = Utils.strToInt(CrmData.getCrmSecurityKey(context), 1);
            jsonC.put("assignee_id", assigne);
            if (phone_numbers.length() > 0) jsonC.put("phone_numbers", phone_numbers);
            if (socials.length() > 0) {
                jsonC.put("socials", socials);
            }
            if (isNeedSendAddr) jsonC.put("address", address);
            JSONArray tags = new JSONArray();
            tags.put("BCR");
            jsonC.put("tags", tags);

            Log.d("CardData", "sendToProsperworksCrm(); send to crm jo = " + jsonC.toString(), 5);
            try {
                String[] serverResp = requestToProsperWorksCrm(context, CrmData.getCrmUserName(context), CrmData.getCrmPassword(context), 3, suburl, "", jsonC);
                if (serverResp == null) return false;
                if (!"200".equalsIgnoreCase(serverResp[0])) {
                    String errorMessage = "";
                    try {
                        JSONObject jo = new JSONObject(serverResp[1]);
                        errorMessage = jo.optString("message");
                        if (("422".equalsIgnoreCase(serverResp[0])) && errorMessage.contains("Person email address conflict")) {
                            serverResp[1] = null;
                            errorMessage = context.getString(R.string.pr_work_dublicate_email);
                            CardData.NEED_SEND_ERROR = false;
                        }
                    } catch (Exception ex) {
                        Log.e("CardData", "sendToProsperworksCrm; Ey:" + ex.getMessage());
                    }

                    ErrorLog.set(Utils.strToInt(serverResp[0], 0), "", errorMessage, serverResp[1], false, ErrorLog.TypeTask.SAVE);
                    return false;
                } else
                    Log.d("CardData", "sendToProsperworksCrm(); SUCC", 5);
                return true;
            } catch (Exception e1) {
                Log.e("CardData", "sendToProsperworksCrm; E1:" + e1.getMessage());
                return false;
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToProsperworksCrm; E13:" + e.getMessage());
        }
        return false;
    }

    private String prosperworksEmailProces(String value, JSONObject jsonC, boolean isNeedLead) {
        JSONArray emails;

        try {
            JSONObject email;
            emails = new JSONArray();

            if (Utils.isEmailValid(value)) {
                email = new JSONObject().put("email", value).put("category", "work");
                if (isNeedLead) {
                    jsonC.put("email", email);
                } else {
                    emails.put(0, email);
                    jsonC.put("emails", emails);
                }
            } else if (value.contains(" ")) {
                String[] eml = value.split(" ");

                int worksCat = 0;
                for (String str : eml) {
                    if (Utils.isEmailValid(str)) {
                        if (worksCat == 0) {
                            email = new JSONObject().put("email", str).put("category", "work");
                            if (isNeedLead) {
                                jsonC.put("email", email);
                            } else {
                                emails.put(0, email);
                                jsonC.put("emails", emails);
                            }
                            worksCat = 1;
                        } else if (worksCat == 1) {
                            if (isNeedLead) {
                                return "Email: " + str + ";\r";
                            } else {
                                email = new JSONObject().put("email", str).put("category", "other");
                                emails.put(emails.length(), email);
                                jsonC.put("emails", emails);
                            }
                        }

                    }
                }
            } else {
                email = new JSONObject().put("email", value).put("category", "work");
                if (isNeedLead) {
                    jsonC.put("email", email);
                } else {
                    emails.put(0, email);
                    jsonC.put("emails", emails);
                }
            }
        } catch (Exception ex) {
            Log.e("CardData", "prosperworksEmailProces; E: " + ex.getMessage());
        }
        return null;
    }

    private String[] requestToProsperWorksCrm(Context context, String login, String pass,
                                              int reqType, String suffUrl, String headerJson,
                                              JSONObject ruquestJO) throws Exception {
        String url = String.format("https://api.prosperworks.com/developer_api/v1/%s", suffUrl);
        Log.d("CardData", "requestToProsperWorksCrm; url: " + url, 5);

        RestClient client = new RestClient(url);

        client.addHeader("Content-Type", "application/json");
        client.addHeader("X-PW-AccessToken", pass);
        client.addHeader("X-PW-Application", "developer_api");
        client.addHeader("X-PW-UserEmail", login);

        if (!TextUtils.isEmpty(headerJson)) {
            String[] headers = headerJson.split("\n");
            if (headers.length > 1) {
                for (String header : headers) {
                    String[] h = header.split(":");
                    client.addParam(h[0], h[1]);
                }
            } else {
                String[] h = headerJson.split(":");
                client.addParam(h[0], h[1]);
            }
        }

        if (ruquestJO != null) {
            client.setJSON(ruquestJO);
            Log.d("CardData", "requestToProsperWorksCrm; json = " + ruquestJO.toString(), 4);
        }

        try {
            client.execute(reqType);
            String response = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "requestToProsperWorksCrm;  code: " + code + ";  response = " + response, 3);
            return (new String[]{code + "", response});

        } catch (Exception ex) {
            Log.e("CardData", "requestToProsperWorksCrm; E: " + ex.getMessage(), 1);
        }
        return null;
    }

    private String seekProsperworksCompanyId(Context context, String company) {
        if (TextUtils.isEmpty(company)) return null;
        Log.d("CardData", "seekProsperworksCompanyId()  company - " + company, 5);
        try {
            String login = CrmData.getCrmUserName(context);
            String pass = CrmData.getCrmPassword(context);

            JSONObject jsonC = new JSONObject().put("name", company);

            String[] serverResp = requestToProsperWorksCrm(context, login, pass, 3, "companies/search", "", jsonC);
            if (serverResp == null) return null;
            if (!"200".equalsIgnoreCase(serverResp[0])) {
                return createProsperworksCompany(context, company);
            } else {
                String json = serverResp[1];
                JSONArray arr = new JSONArray(json);
                if (arr.length() == 0) {
                    return createProsperworksCompany(context, company);
                }
                try {
                    for (int i = 0; i < arr.length(); ++i) {
                        JSONObject obj = arr.getJSONObject(i);
                        String name = obj.getString("name");
                        if (name.equalsIgnoreCase(company)) {
                            String id = obj.getString("id");
                            return id;
                        }
                    }
                    return createProsperworksCompany(context, company);
                } catch (Exception ex) {
                    Log.e("CardData", "seekProsperworksCompanyId(); addCompany E: " + ex.getMessage());
                }
                return createProsperworksCompany(context, company);
            }
        } catch (Exception e) {
            Log.e("CardData", "seekProsperworksCompanyId(); findCompany E: " + e.getMessage());
        }
        return null;
    }

    private String createProsperworksCompany(Context context, String companyName) {
        if (TextUtils.isEmpty(companyName)) return null;
        Log.d("CardData", "createProsperworksCompany;  " + companyName, 5);
        try {
            int assigneeId = Utils.strToInt(CrmData.getCrmSecurityKey(context), -1);

            JSONObject jsonC = new JSONObject()
                    .put("name", companyName)
                    .put("tags", new JSONArray().put("BCR"))
                    .put("assignee_id", String.valueOf(assigneeId));
            String[] serverResp = requestToProsperWorksCrm(context, CrmData.getCrmUserName(context), CrmData.getCrmPassword(context), 3, "companies", "", jsonC);
            if (serverResp == null) return null;
            if ("200".equalsIgnoreCase(serverResp[0])) {
                String json = serverResp[1];
                JSONObject obj = new JSONObject(json);
                String id = obj.getString("id");
                return id;
            }
        } catch (Exception ex) {
            Log.e("CardData", "createProsperworksCompany;  E: " + ex.getMessage());
        }
        return null;
    }


    private boolean sendToZurmoCrm(Context context) throws Exception {
        try {
            boolean isNeedLead = Crm.isLeadNeedSave(context);
            String baseUrl = "index.php";
            String suburl = (isNeedLead) ? "leads" : "contacts";

            String window = "data[state][id]=1";

            String str = Crm.getCrmSecurityKey(context);
            if (TextUtils.isEmpty(str)) return false;
            String[] loginPass = str.split(" ");
            if (loginPass.length < 2) return false;

            String url = String.format("%s/%s/%s/contact/api/create", Utils.trimEndingW(Crm.getCrmUrl(context)), baseUrl, suburl);
            Log.d("CardData", "sendToZurmoCrm; Url: " + url, 5);
            String[] contactArr = new String[]{"nameC", "firstName", "lastName", "officePhone", "mobilePhone", "officeFax", "department", "jobTitle", "companyName",
                    "website", "email", "adr street1", "adr city", "adr state", "adr postalCode", "adr country", "im SKYPE", "twitterId", "facebookId", "im linkedin", "description"};
            String middleName = "";

            String im = "";

            for (int i = 0; i < bcrFieldsForStandartCrm.length; ++i) {
                String value = getField(bcrFieldsForStandartCrm[i], 0).trim();
                try {
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                        if (!TextUtils.isEmpty(value)) {
                            middleName = value;
                            continue;
                        }
                    }
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName"))
                        value = String.format("%s %s", value, middleName).trim();
                    if (TextUtils.isEmpty(value)) continue;
                    if (contactArr[i].contains(" ")) {
                        String[] parts = contactArr[i].split(" ");
                        switch (parts[0]) {
                            case "adr": {
                                window = String.format("%s&data[primaryAddress][%s]=%s", window, parts[1], URLEncoder.encode(value, "UTF-8"));
                                break;
                            }
                            case "im": {
                                im += String.format("%s:%s;\n", parts[1], value);
                                break;
                            }
                        }
                    } else if (contactArr[i].equalsIgnoreCase("email")) {
                        if (Utils.isEmailValid(value)) {
                            String tempEmail;
                            tempEmail = (String.format("%s&data[primaryEmail][emailAddress]=%s", window, URLEncoder.encode(value, "UTF-8")));
                            window = tempEmail;
                        } else {
                            if (!value.contains(" ")) {
                                CardData.NEED_SEND_ERROR = false;
                                ErrorLog.set(0, context.getString(R.string.invalid_email_address), "", true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }
                            String[] en = value.split(" ");
                            int i2 = 0;
                            for (String str3 : en) {
                                if (Utils.isEmailValid(str3)) {
                                    if (i2 != 0) {
                                        window = String.format("%s&data[secondaryEmail][emailAddress]=%s", window, URLEncoder.encode(str3, "UTF-8"));
                                        break;
                                    } else {
                                        window = String.format("%s&data[primaryEmail][emailAddress]=%s", window, URLEncoder.encode(str3, "UTF-8"));
                                        i2 = 1;
                                    }
                                }
                            }
                        }
                    } else {
                        if (contactArr[i].equalsIgnoreCase("description") && !TextUtils.isEmpty(im)) {
                            value += "\n" + im;
                        }

                        window = String.format("%s&data[%s]=%s", window, contactArr[i], URLEncoder.encode(value, "UTF-8"));
                    }
                } catch (Exception e) {
                    Log.e("CardData", "sendToZurmoCrm; E1:" + e.getMessage());
                    return false;
                }
            }

            window = String.format("%s&data[source][value]=%s", window, "M1M BCR");

            Log.d("CardData", "sendToZurmoCrm; params " + window, 5);
            String[] serverResp = requestToZurmoCrm(context, url, 2, window, true);
            if (serverResp == null) {
                if (!ErrorLog.isError())
                    ErrorLog.set(0, context.getString(R.string.er_connect), "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }
            Utils.strToInt(serverResp[0], 0);

            JSONObject jo = new JSONObject(serverResp[1]);
            if (!jo.getString("status").equalsIgnoreCase("SUCCESS")) {
                String errors = jo.optString("errors");
                if (!TextUtils.isEmpty(errors)) {
                    ErrorLog.set(0, errors, "", true, ErrorLog.TypeTask.SAVE);
                }
                return false;
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToZurmoCrm; E1:" + e.getMessage());
            return false;
        }
        return true;
    }

    // returns {response code, response body}
    private String[] requestToZurmoCrm(Context context, String url, int method, String resampleStr, boolean isRepeat) {
        try {
            String sessionIdRes = Crm.getCrmSecurityKey(context);
            if (TextUtils.isEmpty(sessionIdRes)) {
                String sessionId = Crm.zurmoCrmLogin(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context),
                        Crm.getCrmPassword(context));
                if (TextUtils.isEmpty(sessionId)) {
                    Log.e("CardData", "requestToZurmoCrm; E1 sessionId is empty!");
                    return null;
                }
                sessionIdRes = Crm.getCrmSecurityKey(context);
            }

            String res[] = sessionIdRes.split(" ");
            if (res.length < 2) {
                Log.e("CardData", "requestToZurmoCrm; E1 res.length < 2!");
                return null;
            }

            String token = res[1];
            String sessionId = res[0];

            Log.d("CardData", "requestToZurmoCrm; url = " + url + ";\nparams = " + resampleStr, 5);

            RestClient client = new RestClient(url);
            client.addHeader("Accept", "application/json");
            client.addHeader("ZURMO_API_REQUEST_TYPE", "REST");
            client.addHeader("ZURMO_SESSION_ID", sessionId);
            client.addHeader("ZURMO_TOKEN", token);
            client.addHeader("Content-Type", "application/x-www-form-urlencoded");

            if (method == 3) {
                client.setJSON(new JSONObject(resampleStr));
                Log.d("CardData", "requestToZurmoCrm; json: " + new JSONObject(resampleStr));
            } else {
                if (resampleStr.contains("&")) {
                    for (String part : resampleStr.split("&")) {
                        client.addParam(part.split("=")[0], URLDecoder.decode(part.split("=")[1], "UTF-8"));
                    }
                } else {
                    client.addParam(resampleStr.split("=")[0], URLDecoder.decode(resampleStr.split("=")[1], "UTF-8"));
                }
            }

            client.setUsedSelfSignedCertificat(true);
            try {
                client.execute(method);
            } catch (Exception e) {
                Log.e("CardData", "requestToZurmoCrm; E2: " + e.getMessage());
                return null;
            }

            String responce = client.getResponse();
            int respCode = client.getResponseCode();
            Log.d("CardData", "requestToZurmoCrm;  code: " + respCode + ";  response = " + responce);

            JSONObject jsonResp = new JSONObject(responce);

            String status = jsonResp.getString("status");

            if (TextUtils.isEmpty(status))
                return null;

            if (status.equalsIgnoreCase("FAILURE") && jsonResp.getString("message").equalsIgnoreCase("Sign in required.") && isRepeat)
                if (!TextUtils.isEmpty(
                        Crm.zurmoCrmLogin(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context), Crm.getCrmPassword(context)))
                        )
                    return requestToZurmoCrm(context, url, method, resampleStr, false);

            return new String[]{respCode + "", responce};
        } catch (Exception e) {
            Log.e("CardData", "requestToZurmoCrm; E3: " + e.getMessage());
            return null;
        }
    }

    private boolean sendToAmoCrm(Context context, String format, String device, String model) throws Exception {
        try {
            String statusCustomUID = "";
            if (Crm.getIntPrefsByKey(context, "cr_custom_fld") == 1)
                statusCustomUID = getAmoCustomField(context);

            Crm.isLeadNeedSave(context);
            String url = String.format("/private/api/v2/json/%s/set", "contacts");

            Log.d("CardData", "amoCrmLogin; Url: " + url, 5);

            String[] crmFieldsForAmoCrm = new String[] {
             /*0*/            "nameC",
                              "firstName",
                              "name",
             /*Start Phone*/  "Phone WORK",
                              "Phone MOB",
                              "Phone FAX",
                              "department",
                              "custom POSITION",
                              "company_name",     // Company Name
                              "Web",
             /*Start Email*/  "email",
                              "adr line",
                              "adr city",
                              "adr state",
                              "adr postalCode",
                              "adr country",
                              "im SKYPE",         // im skype
                              "im OTHER",         // im twitter
                              "im OTHER",         // im facebook
                              "im OTHER",         // im linkedin
            /*Last Index*/    "descr"

            };

            boolean isAddAltEmail = false;
            boolean isAddAltPh = false;
            boolean isAddAltIm = false;

            JSONObject newLead = new JSONObject();
            JSONArray field = new JSONArray();

            JSONArray phHome = new JSONArray();
            JSONArray email = new JSONArray();
            JSONArray im = new JSONArray();

            StringBuilder address = new StringBuilder();
            String depName = "", surName = "", position = "", web = "";

            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String value = getField(bcrFieldsForStandartCrm[i], 0).trim();

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")
                        && !TextUtils.isEmpty(value))
                    surName = value;
                else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                    value = String.format("%s %s", value, surName).trim();
                    surName = value;
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName")) {
                    value = String.format("%s %s", value, surName).trim();

                    if (TextUtils.isEmpty(value.trim())) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, String.format(context.getString(R.string.field_empty), context.getString(R.string.LastName)), "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }

                    newLead.put("name", value);

                }else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("company")
                          && !TextUtils.isEmpty(value)
                ) {
                    newLead.put(crmFieldsForAmoCrm[i], value);
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")
                        && !TextUtils.isEmpty(value)
                        ) {
                        depName = value;
                }else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")) {
                    value = String.format("%s %s", value, depName).trim();
                    position = value;
                } else if(!TextUtils.isEmpty(value)){

                    if (crmFieldsForAmoCrm[i].equalsIgnoreCase("web")
                            && !TextUtils.isEmpty(value)
                            ) {
                        web = value;
                    }
                    else if (crmFieldsForAmoCrm[i].contains("Phone")
                            ) {
                        phHome.put(getAmoCrmFieldItem(value, crmFieldsForAmoCrm[i].split(" ")[1]));
                        isAddAltPh = true;
                    }
                    else if (crmFieldsForAmoCrm[i].contains("adr")
                            ) {
                        address.append(
                            TextUtils.isEmpty(address.toString()) ? value
                                : String.format(", %s", value));
                    }
                    else if(crmFieldsForAmoCrm[i].contains("im")) {
                        JSONObject item = getAmoCrmFieldItem(value, crmFieldsForAmoCrm[i].split(" ")[1]);
                        im.put(item);
                        isAddAltIm = true;
                    }
                    else if(crmFieldsForAmoCrm[i].equalsIgnoreCase("email")) {

                        if (Utils.isEmailValid(value))
                            email.put(getAmoCrmFieldItem(value, "WORK"));
                        else {
                            if (value.contains(" ")) {
                                boolean isFirAdded = false;

                                for(String _eml: value.split(" ")) {
                                    if (Utils.isEmailValid(_eml)) {
                                        if (isFirAdded) {
                                            email.put(getAmoCrmFieldItem(_eml, "OTHER"));
                                            isAddAltEmail = true;
                                            break;
                                        }
                                        else {
                                            email.put(getAmoCrmFieldItem(_eml, "WORK"));
                                            isFirAdded = true;
                                            isAddAltEmail = true;
                                        }
                                    }
                                }

                            }
                            if (!isAddAltEmail) {
                                value = value.replace(" ", "");
                                email.put(getAmoCrmFieldItem(value, "WORK"));
                            }
                        }

                        isAddAltEmail = true;
                    }


                }
            }

            if (!TextUtils.isEmpty(position)) {
                JSONObject item = new JSONObject();
                item.put("name","Position");
                item.put("code","POSITION");
                JSONArray values = new JSONArray();

                JSONObject value = new JSONObject();
                value.put("value",position);
                values.put(value);
                item.put("values",values);

                field.put(item);
            }

            if (isAddAltEmail){
                JSONObject item = new JSONObject();
                item.put("name","Email");
                item.put("code","EMAIL");
                item.put("values",email);
                field.put(item);
            }

            if (isAddAltPh){
                JSONObject item = new JSONObject();
                item.put("name","Phone");
                item.put("code","PHONE");
                item.put("values",phHome);
                field.put(item);
            }
            
            if (isAddAltIm){
                JSONObject item = new JSONObject();
                item.put("name","IM");
                item.put("code","IM");
                item.put("values",im);
                field.put(item);
            }

            if (!TextUtils.isEmpty(statusCustomUID)) {
                String note = getField(bcrFieldsForStandartCrm[bcrFieldsForStandartCrm.length - 1], 0).trim();

                if (!TextUtils.isEmpty(web))
                    note = String.format("web: %s\r\n%s", web, note);

                if (!TextUtils.isEmpty(address.toString()))
                    note = String.format("%s: %s\r\n%s", context.getString(R.string.Address), address.toString(), note);

                JSONObject item = new JSONObject();
                item.put("id",statusCustomUID);
                item.put("name","BCR Note");

                JSONArray values = new JSONArray();
                JSONObject value = new JSONObject();
                value.put("value", note);
                values.put(value);

                item.put("values",values);

                field.put(item);
            }

            newLead.put("custom_fields", field);

            JSONArray addArr = new JSONArray();
            addArr.put(newLead);

            JSONObject respArr = new JSONObject().put("request", new JSONObject().put("contacts", new JSONObject().put("add", addArr)));

            Log.d("CardData", "sendToAmoCrm; json " + respArr.toString(), 5);

            String[] response = Crm.requestToAmoCrm(context, url, 3, respArr.toString(), true);

            if (response == null) {
                if (!ErrorLog.isError())
                    ErrorLog.set(0, context.getString(R.string.er_connect), "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }

            int respCode = Utils.strToInt(response[0], 0);

            if (respCode != 200) {
                JSONObject obj = new JSONObject(response[1]);
                obj = obj.getJSONObject("response");

                boolean isShow = true;
                String error = obj.optString("error");

                if (TextUtils.isEmpty(error)) {
                    error = context.getString(R.string.er_connect);
                    isShow = false;
                }

                ErrorLog.set(respCode, error, "", isShow, ErrorLog.TypeTask.SAVE);
                return false;
            }

            Log.d("CardData", "amoCrmSave; save - ok " + response[1], 10);


            return true;
        } catch (Exception e) {
            Log.e("CardData", "sendToAmoCrm; E1:" + e.getMessage());
        }
        return false;
    }

    private boolean sendToOroCrm(Context context, String format, String device, String model) throws Exception {
        try {
            boolean leadNeedSave = Crm.isLeadNeedSave(context);
            String order = "contact";

            JSONObject json = null;

            Log.d("CardData", "sendToOroCrm; send to crm ", 1);

            if (leadNeedSave) {
                order = "lead";
                json = getLeadJsonForOroCrm();
            } else
                json = getContactJsonForOroCrm();

            if (json == null)
                return false;

            try {
                String[] response = null;

                // only an unauthorized answer is retried
                for (int i = 0; i < 3; i++) {
                    Log.d("CardData", "sendToOroCrm; attempt log : " + (i + 1), 1);
                    Thread.sleep(500, 1);
                    response = Crm.requestToOroCrm(context, format, device, model, 3, order, "", json);

                    if (response == null)
                        return false;

                    if ("201".equalsIgnoreCase(response[0])) {
                        Log.d("CardData", "sendToOroCrm; SUCC: " + response[1], 1);
                        return true;
                    }

                    if ("401".equalsIgnoreCase(response[0]))
                        continue;
                    else if ("404".equalsIgnoreCase(response[0]) || "405".equalsIgnoreCase(response[0])) {
                        String[] smartErr =
                                Utils.getSmartDescriptionError(context, "orocrm",
                                        Integer.parseInt(response[0]), "", "");
                        ErrorLog.set(Integer.parseInt(response[0]), smartErr[0], smartErr[1], smartErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                    }

                    if ("400".equalsIgnoreCase(response[0]) && !TextUtils.isEmpty(response[1])) {
                        JSONObject errObj = new JSONObject(response[1]);
                        errObj = errObj.optJSONObject("errors");
                        if (errObj != null)
                            obtainErrorOraCrm(errObj.toString());
                    }

                    return false;
                }

                String[] smartErr =
                        Utils.getSmartDescriptionError(context, "orocrm",
                                Integer.parseInt(response[0]), "", "");
                ErrorLog.set(Integer.parseInt(response[0]), smartErr[0], smartErr[1], smartErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);

                return false;
            } catch (Exception e) {
                Log.e("CardData", "sendToOroCrm; E: " + e.getMessage());
                ErrorLog.set(0, "", e.getMessage(), false, ErrorLog.TypeTask.SAVE);
                return false;
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToOroCrm; E1:" + e.getMessage());
        }

        return false;
    }

    private boolean obtainErrorCloseioCrm(String body, int deep) {
        Log.d("CardData", "obtainErrorCloseioCrm; body: " + body + " deep: " + deep, 1);
        if (TextUtils.isEmpty(body))
            return false;

        try {
            JSONObject obj = new JSONObject(body);
            Log.d("CardData", "obtainErrorCloseioCrm; jo len : " + obj.length(), 1);

            int len = obj.length();
            Iterator<?> keys = obj.keys();

            while( keys.hasNext() ){
                String key = (String)keys.next();

                JSONObject item = obj.optJSONObject(key);

                if (len == 1 && item == null){
                    String value = obj.optString(key);

                    if (!TextUtils.isEmpty(value) && deep == 0) {
                        Log.d("CardData", "obtainErrorCloseioCrm; SUCC : " + value, 1);
                        ErrorLog.set(0, value, "", false, ErrorLog.TypeTask.SAVE);
                        return true;
                    }
                }

                if (item != null) {
                    if (key.equalsIgnoreCase("field-errors"))
                        deep = -1;

                    boolean succ =  obtainErrorCloseioCrm(item.toString(), deep + 1);

                    if (succ)
                        return true;
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "obtainErrorCloseioCrm; E: " + e.getMessage());
        }

        return false;
    }

    private boolean sendToActCrm(Context context, String url) throws Exception {
        String[] crmFieldsForActCrm = new String[] {
            /*0*/            "nameC",
                             "firstName",
            /*2*/            "lastName",
                             "businessPhone",
                             "mobilePhone",
                             "customField1",   //Fax
                             "department",
                             "jobTitle",
                             "company",
                             "website",
            /*10*/           "emailAddress",
                             "adr line1",
                             "adr city",
                             "adr state",
                             "adr postalCode",
                             "adr country",
                             "soc skype",
                             "soc twitter",
                             "soc facebook",
                             "linkedinUrl",
            /*Last Index*/   "customField3"
        };

        String socials = "";
        boolean isAddAddressField = false;
        boolean isAddAltEmail = false;
        String depName = "", surName = "";
        JSONObject addressObj = new JSONObject();
        JSONObject mainObj = new JSONObject();

        for(int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
            String value = getField(bcrFieldsForStandartCrm[i], 0).trim();

            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(value))
                surName = value;
            else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(value))
                depName = value;
            else {
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(depName))
                    value = String.format("%s %s", value, depName).trim();

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(surName))
                    value = String.format("%s %s", value, surName).trim();

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Fax") && !TextUtils.isEmpty(value))
                    value = String.format("Fax: %s", value).trim();

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(value) && !Utils.isEmailValid(value)) {
                    if (value.contains(" ")) {
                        boolean isFirAdded = false;

                        for(String _eml: value.split(" ")) {
                            if (Utils.isEmailValid(_eml)) {
                                if (isFirAdded) {
                                    mainObj.put("altEmailAddress", _eml);
                                    isAddAltEmail = true;
                                    break;
                                } else {
                                    value = _eml;
                                    isAddAltEmail = true;
                                    isFirAdded = true;
                                }
                            }
                        }

                    }
                    if (!isAddAltEmail) {
                        value = value.replace(" ", "");
                    }
                }

                if (crmFieldsForActCrm[i].contains("soc ") && !TextUtils.isEmpty(value))
                    socials = String.format("%s %s:%s;", socials,  crmFieldsForActCrm[i].split(" ")[1], value);
                else if (crmFieldsForActCrm[i].contains("adr ") && !TextUtils.isEmpty(value)) {
                    addressObj.put(crmFieldsForActCrm[i].split(" ")[1], value);
                    isAddAddressField = true;
                } else {
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(socials))
                        mainObj.put("customField2", socials.trim());


                    if (!TextUtils.isEmpty(value))
                        mainObj.put(crmFieldsForActCrm[i], value);
                }
            }
        }

        if (isAddAddressField)
            mainObj.put("businessAddress", addressObj);


        Log.d("CardData", "sendToActCrm; send to crm: " + mainObj.toString(), 1);
        try {
            String response[] = Crm.requestToActCrm(context, url, 3, "contacts", "", mainObj);

            if (response == null)
                return false;

            if ("201".equalsIgnoreCase(response[0])) {
                Log.d("CardData", "sendToActCrm; SUCC", 1);
                return true;
            }

            ErrorLog.set(Integer.parseInt(response[0]), response[1], "", false, ErrorLog.TypeTask.SAVE);
        } catch (Exception e) {
            Log.e("CardData", "sendToActCrm; response E: " + e.getMessage());
            return false;
        }

        return false;
    }

	private boolean sendToActPremCrm(Context context, String companyname, String username, String password, String url) throws Exception {

		// CRM field names by index of bcrFieldsForStandartCrm; a prefix groups the field into a nested part
		String nfields[] = { "middleName", "firstName", "lastName", "businessPhone", "mobilePhone", "faxPhone", "department", "jobTitle", "company",
				"website", "emailAddress", "adr line1", "adr city", "adr state", "adr postalCode", "adr country", "soc skype", "soc twitter",
				"soc facebook", "soc linkedin", "customFields" };

		JSONObject contact = new JSONObject();
		JSONObject adrbusiness = new JSONObject();

		String note = "", response = "", text = "";
		boolean add_address = false, add_email = false;

		for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {

			text = getField(bcrFieldsForStandartCrm[i], 0).trim();

			if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(text)) {

				if (!Utils.isEmailValid(text)) {
					if (text.contains(" ")) {
						String[] arr = text.split(" ");
						for (String item : arr) {
							if (Utils.isEmailValid(item)) {
								if (!add_email) {
									text = item;
									add_email = true;
									continue;
								} else {
									contact.put("altEmailAddress", item);
									add_email = true;
									break;
								}
							}
						}
					}
					if (!add_email) {
						text = text.replace(" ", "");
					}
				}

			}

			if (nfields[i].contains("soc ") && !TextUtils.isEmpty(text)) {
				note = String.format("%s %s:%s;", note, nfields[i].split(" ")[1], text);

			} else if (nfields[i].contains("adr ") && !TextUtils.isEmpty(text)) {

				adrbusiness.put(nfields[i].split(" ")[1], text);
				add_address = true;

			} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
				note = text + note.trim();
			} else if (!TextUtils.isEmpty(text)) {
				contact.put(nfields[i], text);
			}
		}

		if (add_address) {
			contact.put("businessAddress", adrbusiness);
		}

		Log.d("CardData", "sendToActPremCrm; send to crm: json.toString()", 1);

		try {
			String[] result = Crm.requestToActPremCrm(context, companyname, username, password, url, 3, "api/contacts", note, contact, false);
			if (result == null) {
				return false;
			}

			response = result[0];

			if ("201".equalsIgnoreCase(response)) {
				Log.d("CardData", "sendToActPremCrm; SUCC", 1);
				return true;
			}

			String[] parse_out = Utils.getSmartDescriptionError(context, "actpremcrm", Integer.parseInt(response), "", "");

			if (!TextUtils.isEmpty(parse_out[0]) || !TextUtils.isEmpty(parse_out[1])) {
				ErrorLog.set(Integer.parseInt(response), parse_out[0], parse_out[1], parse_out[2].equalsIgnoreCase("true") ? true : false,
						ErrorLog.TypeTask.SAVE);
			}

		} catch (Exception e) {
			Log.e("CardData", "sendToActPremCrm; response E: " + e.getMessage());
		}

		return false;
	}

	private boolean sendToOnePageCrm(Context context, String emailcrm, String apikey) throws Exception {

		if (TextUtils.isEmpty(getField("LastName", 0).trim()) && TextUtils.isEmpty(getField("Company", 0).trim())) {
			NEED_SEND_ERROR = false;
			ErrorLog.set(0, context.getString(R.string.onepage_missing_mandatory_field_error), "", false, ErrorLog.TypeTask.SAVE);
			return false;
		}

		String nfields[] = { "nameC", "first_name", "last_name", "ph work", "ph mobile", "ph fax", "department", "job_title", "company_name",
				"web website", "email", "adr address", "adr city", "adr state", "adr zip_code", "adr country", "ph skype", "web twitter",
				"web facebook", "web linkedin", "background" };

		JSONObject contact = new JSONObject();
		JSONArray phones = new JSONArray();
		JSONArray emails = new JSONArray();
		JSONArray web = new JSONArray();
		JSONObject adrbusiness = new JSONObject();

		String response = "", text = "", exmiddlename = "", exdepartment = "";
		boolean add_address = false, add_email = false, add_phones = false, add_web = false;

		for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {

			text = getField(bcrFieldsForStandartCrm[i], 0).trim();

			if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(text)) {
				exmiddlename = text;
			} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(text)) {
				exdepartment = text;
			} else {

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(exdepartment)) {
					text = String.format("%s %s", text, exdepartment).trim();
				}

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(exmiddlename)) {
					text = String.format("%s %s", text, exmiddlename);
					text = text.trim();
				}

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(text)) {

					if (!Utils.isEmailValid(text)) {
						if (text.contains(" ")) {
							String[] arr = text.split(" ");
							for (String item : arr) {
								if (Utils.isEmailValid(item)) {
									String res_type;
									if (!add_email) {
										res_type = "work";
										add_email = true;
									} else {
										res_type = "other";
									}
									emails.put(new JSONObject().put("value", item).put("type", res_type));
								}
							}
							if (!add_email) {
								text = text.replace(" ", "");
							}
						}
						if (!add_email) {
							emails.put(new JSONObject().put("value", text).put("type", "work"));
							add_email = true;
						}
					} else {
						emails.put(new JSONObject().put("value", text).put("type", "work"));
						add_email = true;
					}

					continue;

				} else if (nfields[i].contains("web ") && !TextUtils.isEmpty(text)) {
					web.put(new JSONObject().put("type", nfields[i].split(" ")[1]).put("value", text));
					add_web = true;

				} else if (nfields[i].contains("ph ") && !TextUtils.isEmpty(text)) {
					phones.put(new JSONObject().put("type", nfields[i].split(" ")[1]).put("value", text));
					add_phones = true;

				} else if (nfields[i].contains("adr ") && !TextUtils.isEmpty(text)) {

					adrbusiness.put(nfields[i].split(" ")[1], text);
					add_address = true;

				} else if (!TextUtils.isEmpty(text)) {
					contact.put(nfields[i], text);
				}
			}
		}

		if (add_address) {
			JSONArray array_add = new JSONArray();
			array_add.put(adrbusiness);
			contact.put("address_list", array_add);
		}

		if (add_phones) {
			contact.put("phones", phones);
		}
		if (add_email) {
			contact.put("emails", emails);
		}
		if (add_web) {
			contact.put("urls", web);
		}

		Log.d("CardData", "sendToOnePageCrm; send to crm: " + contact.toString(), 5);

		try {
			String[] result = Crm.requestToOnePageCrm(context, emailcrm, apikey, 3, "contacts.json", "", contact);
			if (result == null) {
				return false;
			}
			response = result[0];
			text = result[1];

			if ("201".equalsIgnoreCase(response)) {
				if (TextUtils.isEmpty(text)) {
					Log.e("CardData", "sendToOnePageCrm; FAIL empty req");
					return false;
				}
				Log.d("CardData", "sendToOnePageCrm; SUCC", 5);
				return true;
			}

			try {
				JSONObject resp_add = new JSONObject(text);
				JSONObject errors = resp_add.getJSONObject("errors");
				if (errors == null) {
					ErrorLog.set(Integer.parseInt(response), text, "", false, ErrorLog.TypeTask.SAVE);
					return false;
				}
				String decsr = errors.optString(errors.keys().next());
				if (TextUtils.isEmpty(decsr)) {
					decsr = errors.toString();
				}
				ErrorLog.set(Integer.parseInt(response), decsr, "", false, ErrorLog.TypeTask.SAVE);
				return false;

			} catch (Exception e) {
				ErrorLog.set(Integer.parseInt(response), text, "", false, ErrorLog.TypeTask.SAVE);
				return false;
			}
		} catch (Exception e) {
			Log.e("CardData", "sendToOnePageCrm; response E: " + e.getMessage());
			return false;
		}

	}

	private boolean sendToCloseioCrm(Context context, String apikey) throws Exception {

		String nfields[] = { "nameC", "nameC", "nameC", "ph office", "ph mobile", "ph fax", "cus department", "title", "name", "url", "email",
				"adr address_1", "adr city", "adr state", "adr zipcode", "adr country", "cus skype", "cus twitter", "cus facebook", "cus linkedin",
				"description" };

		JSONObject contact = new JSONObject();
		JSONObject custom = new JSONObject();
		JSONArray phones = new JSONArray();
		JSONArray emails = new JSONArray();
		JSONArray urls = new JSONArray();
		JSONObject adrbusiness = new JSONObject();

		String response = "", text = "", name = "", exmiddlename = "", title = "";
		boolean add_address = false, add_name = false, add_phones = false, add_emails = false, add_web = false, add_custom = false;

		for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {

			text = getField(bcrFieldsForStandartCrm[i], 0).trim();

			if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(text)) {
				exmiddlename = text;
			} else {

				if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
					text += " " + exmiddlename;
					text = text.trim();
					exmiddlename = "";
				}

				if (nfields[i].equalsIgnoreCase("nameC") && !TextUtils.isEmpty(text)) {

					name += text.trim() + " ";
					add_name = true;
					continue;

				} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(text)) {

					title = text;
					continue;

				} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(text)) {

					if (!Utils.isEmailValid(text)) {
						if (text.contains(" ")) {
							String[] arr = text.split(" ");
							for (String item : arr) {
								if (Utils.isEmailValid(item)) {
									String res_type;
									if (!add_emails) {
										res_type = "office";
										add_emails = true;
									} else {
										res_type = "other";
									}
									emails.put(new JSONObject().put("email", item).put("type", res_type));
								}
							}
							if (!add_emails) {
								text = text.replace(" ", "");
							}
						}
						if (!add_emails) {
							emails.put(new JSONObject().put("email", text).put("type", "office"));
							add_emails = true;
						}
					} else {
						emails.put(new JSONObject().put("email", text).put("type", "office"));
						add_emails = true;
					}

					continue;
				} else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Web") && !TextUtils.isEmpty(text)) {

					if (!Utils.isUrlValid(text)) {
						if (text.contains(" ")) {
							String[] arr = text.split(" ");
							for (String item : arr) {
								if (Utils.isUrlValid(item)) {
									if (!add_web) {
										add_web = true;
									}
									urls.put(new JSONObject().put("url", item).put("type", "url"));
								}
							}
							if (!add_web) {
								text = text.replace(" ", "");
							}
						}
						if (!add_web) {
							urls.put(new JSONObject().put("url", text).put("type", "url"));
							add_web = true;
						}
					} else {
						urls.put(new JSONObject().put("url", text).put("type", "url"));
						add_web = true;
					}

					continue;

				} else if (nfields[i].contains("cus ") && !TextUtils.isEmpty(text)) {

					custom.put(nfields[i].split(" ")[1], text);
					add_custom = true;

				} else if (nfields[i].contains("ph ") && !TextUtils.isEmpty(text)) {
					if (!add_phones) {
						add_phones = true;
					}
					phones.put(new JSONObject().put("type", nfields[i].split(" ")[1]).put("phone", text));

				} else if (nfields[i].contains("adr ") && !TextUtils.isEmpty(text)) {

					adrbusiness.put(nfields[i].split(" ")[1], text);
					add_address = true;

				} else if (!TextUtils.isEmpty(text)) {
					contact.put(nfields[i], text);
				}
			}
		}

		if (add_address) {
			adrbusiness.put("label", "business");

			JSONArray array_add = new JSONArray();
			array_add.put(adrbusiness);
			contact.put("addresses", array_add);
		}

		if (add_custom) {
			contact.put("custom", custom);
		}

		if (!(add_name || add_phones || add_emails || add_web || !TextUtils.isEmpty(title))) {
			NEED_SEND_ERROR = false;
			ErrorLog.set(0, context.getString(R.string.errSaveBlankContactCloseio), "", true, ErrorLog.TypeTask.SAVE);
			return false;
		}

		JSONArray con = new JSONArray();
		JSONObject cntdetail = new JSONObject();

		if (add_phones) {
			cntdetail.put("phones", phones);
		}
		if (add_emails) {
			cntdetail.put("emails", emails);
		}
		if (add_web) {
			cntdetail.put("urls", urls);
		}
		cntdetail.put("name", name);
		cntdetail.put("title", title);

		con.put(cntdetail);
		contact.put("contacts", con);

		Log.d("CardData", "sendToCloseioCrm; send to crm: " + contact.toString(), 1);

		try {
			String[] result = Crm.requestToCloseioCrm(context, apikey, 3, "lead/", "", contact);
			if (result == null) {
				return false;
			}
			response = result[0];
			text = result[1];

			if ("200".equalsIgnoreCase(response)) {
				if (TextUtils.isEmpty(text)) {
					Log.d("CardData", "sendToCloseioCrm; FAIL", 1);
					return false;
				}
				Log.d("CardData", "sendToCloseioCrm; SUCC", 1);
				return true;
			} else if ("400".equalsIgnoreCase(response)) {

				if (!TextUtils.isEmpty(text)) {
					obtainErrorCloseioCrm(text, 0);
				}
				Log.d("CardData", "sendToCloseioCrm; FAIL", 1);
			}
			if ("401".equalsIgnoreCase(response)) {

				String[] parse_out = Utils.getSmartDescriptionError(context, "closeiocrm", 401, "", "");
				ErrorLog.set(401, parse_out[0], parse_out[1], parse_out[2].equalsIgnoreCase("true") ? true : false, ErrorLog.TypeTask.SAVE);

			}
		} catch (Exception e) {
			Log.e("CardData", "sendToCloseioCrm; response E: " + e.getMessage());
			return false;
		}

		return false;

	}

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
                client.execute(RestClient.POST_METHOD);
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

    private boolean sendToSolveCrm(Context context, String cardFiles, String accessID) throws Exception {

        if (bcrFieldsForSolveCrm.length != crmFieldsForSolveCrm.length) {
            Log.e("CardData", "sendToPipelineDealsCrm; bcrFieldsForSolveCrm.length != crmFieldsForSolveCrm.length");
            return false;
        }
        JSONObject json = new JSONObject();
        String address = "";
        String company = "";
        String socialNetworks = "";
        String middleName = "";
        String department = "";

        for (int i = 0; i < bcrFieldsForSolveCrm.length; i++) {
            String value = getField(bcrFieldsForSolveCrm[i], 0).trim();
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("MiddleName")) {
                middleName = value.trim();
                continue;
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("JobDepartment")) {
                department = value;
                continue;
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("skype") && !TextUtils.isEmpty(value)) {
                socialNetworks += "skype:" + value + "; \r";
                continue;
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("twitter") && !TextUtils.isEmpty(value)) {
                socialNetworks += "twitter:" + value + "; \r";
                continue;
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("facebook") && !TextUtils.isEmpty(value)) {
                socialNetworks += "facebook:" + value + "; \r";
                continue;
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("linkedin") && !TextUtils.isEmpty(value)) {
                socialNetworks += "linkedin:" + value + "; \r";
                continue;
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("Company")) {
                // the company is created first; its id links the contact to it
                if (!TextUtils.isEmpty(value)) {
                    try {
                        String[] result = Crm.requestToSolveCrm(context, cardFiles, accessID,
                                3, "companies", "",
                                new JSONObject().put("name", value));
                        if (result != null) {
                            if (!"201".equalsIgnoreCase(result[0])) {
                                Log.e("CardData", "sendToSolveCrm; create company Fail");
                            } else {
                                JSONObject root = new JSONObject(result[1]).optJSONObject("item");
                                if (root != null) {
                                    company = root.optString("id");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CardData", "sendToSolveCrm; create company E: " + e.getMessage());
                    }
                }
                continue;
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(socialNetworks)) {
                value = String.format("%s %s", value, socialNetworks).trim();
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                value = String.format("%s %s", value, middleName).trim();
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department)) {
                value = String.format("%s %s", value, department).trim();
            }
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("email")) {
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                if (!Utils.isEmailValid(value) && value.contains(" ")) {
                    String[] parts = value.split(" ");
                    value = "";
                    for (String s : parts) {
                        if (Utils.isEmailValid(s)) {
                            value = s;
                            break;
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(value)) {
                if (crmFieldsForSolveCrm[i].equalsIgnoreCase("address")) {
                    address += (TextUtils.isEmpty(address) ? "" : ", ") + value;
                } else
                    json.put(crmFieldsForSolveCrm[i], value);
            }
        }

        if (!TextUtils.isEmpty(address))
            json.put("businessaddress", address);

        if (!TextUtils.isEmpty(company))
            json.put("relateditems", new JSONObject(String.format("{\"add\":{\"relatedto\":{\"id\":%s}}}", company)));

        Log.d("CardData", "sendToSolveCrm; send to crm", 1);
        try {
            String[] result = Crm.requestToSolveCrm(context, cardFiles, accessID,
                    3, "contacts/", "", json);
            if (result == null)
                return false;
            if ("201".equalsIgnoreCase(result[0])) {
                Log.d("CardData", "sendToSolveCrm; SUCC", 1);
                return true;
            } else {
                JSONObject obj = new JSONObject(result[1]);
                JSONObject errors = obj.optJSONObject("errors");
                String errStr = "";
                if (errors != null) {
                    errStr = errors.optString(errors.keys().next());
                }
                if (!TextUtils.isEmpty(errStr)) {
                    String[] errBundle = Utils.getSmartDescriptionError(context, "solvecrm", Integer.parseInt(result[0]), "", errStr);
                    ErrorLog.set(Integer.parseInt(result[0]), errBundle[0], errBundle[1],
                            errBundle[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToSolveCrm; response E: " + e.getMessage());
        }
        return false;
    }

    private boolean sendToPipelineDealsCrm(Context context, String accessID) throws Exception {

        if (bcrFieldsForPipelineDealsCrm.length != crmFieldsForPipelineDealsCrm.length) {
            Log.e("CardData", "sendToPipelineDealsCrm; bcrFieldsForPipelineDealsCrm.length != crmFieldsForPipelineDealsCrm.length");
            return false;
        }
        String type = Crm.isLeadNeedSave(context) ? "Lead" : "Contact";
        JSONObject json = new JSONObject();
        String middleName = "";
        String department = "";
        for (int i = 0; i < bcrFieldsForPipelineDealsCrm.length; i++) {
            String value = getField(bcrFieldsForPipelineDealsCrm[i], 0).trim();
            if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("MiddleName")) {
                middleName = value.trim();
                continue;
            }
            if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("JobDepartment")) {
                department = value;
                continue;
            }
            if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                value = String.format("%s %s", value, middleName).trim();
            }
            if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department)) {
                value = String.format("%s %s", value, department).trim();
            }
            if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("email")) {
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                if (!Utils.isEmailValid(value)) {
                    if (!value.contains(" ")) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + value, "",
                                true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    String local = "";
                    for (String s : value.split(" ")) {
                        if (Utils.isEmailValid(s)) {
                            local = s;
                            break;
                        }
                    }
                    if (local.isEmpty()) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + value, "",
                                true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    value = local;
                }
            }
            if (!TextUtils.isEmpty(value))
                json.put(crmFieldsForPipelineDealsCrm[i], value);
        }

        json.put("type", type);

        JSONObject jsonContact = new JSONObject();
        jsonContact.put("person", json);

        Log.d("CardData", "sendToPipelineDealsCrm; send to crm", 5);
        String[] result = Crm.requestToPipelineDealsCrm(context, accessID, 3, "people.json", "", jsonContact);
        if (result == null)
            return false;
        if ("200".equalsIgnoreCase(result[0])) {
            Log.d("CardData", "sendToPipelineDealsCrm; SUCC", 5);
            return true;
        }
        int code = Utils.strToInt(result[0], 0);
        try {
            JSONArray errArray = new JSONArray(result[1]);
            JSONObject errObj = errArray.getJSONObject(0);
            String serviceError = "";
            if (errObj != null) {
                serviceError = errObj.optString("msg");
            }
            if (!TextUtils.isEmpty(serviceError)) {
                String[] errParsed = Utils.getSmartDescriptionError(context, "pipelinedealscrm", code, "", serviceError);
                ErrorLog.set(code, errParsed[0], errParsed[1], errParsed[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
            } else {
                throw new Exception("");
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToPipelineDealsCrm; E: " + e.getMessage());
        }
        if (!TextUtils.isEmpty(result[1]) && !ErrorLog.isError()) {
            ErrorLog.set(code, result[1], "", false, ErrorLog.TypeTask.SAVE);
        }
        return false;
    }

    private String getIdAmoCustomField(String accountIdInfo) {
        try {
            JSONObject basicObject = (new JSONObject(accountIdInfo))
                    .getJSONObject("response")
                    .getJSONObject("account");
            int accCurrId = basicObject.getInt("current_user");
            JSONArray contactsCf = basicObject.getJSONObject("custom_fields").getJSONArray("contacts");
            for (int i = 0; i < contactsCf.length(); i++) {
                JSONObject cfcurr = contactsCf.getJSONObject(i);
                String name = cfcurr.optString("name");
                if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase("BCR Note")) {
                    return accCurrId + ";" + cfcurr.optString("id");
                }
            }
            return accCurrId + "; ";
        } catch (Exception e) {
            Log.e("CardData", "getIdAmoCustomField E " + e.getMessage());
        }
        return null;
    }

    private String getAmoCustomField(Context context) {
        Log.d("CardData", "getAmoCustomField", 5);
        if (!TextUtils.isEmpty(GlobalVariables.amoCrmCustomField)) {
            return GlobalVariables.amoCrmCustomField;
        }
        try {
            String[] result = Crm.requestToAmoCrm(context, "/private/api/v2/json/accounts/current", 1, "", true);
            if (result == null)
                return "";
            String easejsono = getIdAmoCustomField(result[1]);
            if (TextUtils.isEmpty(easejsono))
                return "";
            String[] jsonArr = easejsono.split(";");
            if (!TextUtils.isEmpty(jsonArr[1].trim())) {
                GlobalVariables.amoCrmCustomField = jsonArr[1].trim();
                return jsonArr[1].trim();
            } else {
                String req = String.format("{\"request\":{\"fields\":{\"add\":[{\"name\": \"%s\",\"type\":1,\"disabled\":0,\"element_type\":1,\"origin\":\"%s\"}]}}}",
                        "BCR Note", jsonArr[0]);
                Log.d("CardData", "getAmoCustomField create field " + req);
                result = Crm.requestToAmoCrm(context, "/private/api/v2/json/fields/set", 3, req, true);
                if (result == null)
                    return "";
                if ("200".equalsIgnoreCase(result[0])) {
                    GlobalVariables.amoCrmCustomField = (new JSONObject(result[1]))
                            .getJSONObject("response")
                            .getJSONObject("fields")
                            .getJSONArray("add")
                            .getJSONObject(0)
                            .optString("id");
                    Log.d("CardData", "getAmoCustomField create field id:" + GlobalVariables.amoCrmCustomField);
                    return GlobalVariables.amoCrmCustomField;
                } else {
                    Log.e("CardData", "getAmoCustomField failed req:" + result[1]);
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "getAmoCustomField E:" + e.getMessage());
        }
        return "";
    }

    private String getPipedriveCustomField(Context context) {
        Log.d("CardData", "getPipedriveCustomField", 5);
        String customfield = "";
        try {
            String[] result = Crm.requestToPipedriveCrm(context, 1, "personFields", "", null, true);
            if (result == null)
                return customfield;
            if (!"200".equalsIgnoreCase(result[0])) {
                Log.e("CardData", "getPipedriveCustomField; FAIL; code - " + result[0]);
                return customfield;
            }
            JSONObject obj = new JSONObject(result[1]);
            JSONArray cusfields = obj.optJSONArray("data");
            if (cusfields == null)
                return customfield;
            JSONObject field;
            String fieldName, keyId;
            for (int i = cusfields.length() - 1; i > -1; --i) {
                field = (JSONObject) cusfields.get(i);
                if (field == null)
                    return customfield;
                keyId = field.optString("key");
                fieldName = field.optString("name");
                if (fieldName.equalsIgnoreCase("BCR Note")) {
                    customfield = keyId;
                    Log.d("CardData", "getPipedriveCustomField Seek! key ; " + keyId + "  name : " + fieldName, 1);
                    return customfield;
                }
            }
            JSONObject objCreate = new JSONObject();
            objCreate.put("name", "BCR Note");
            objCreate.put("field_type", "text");
            result = Crm.requestToPipedriveCrm(context, 3, "personFields", "", objCreate, true);
            if (result == null)
                return customfield;
            if (!"201".equalsIgnoreCase(result[0])) {
                Log.e("CardData", "getPipedriveCustomField; CREATE FAIL; code - " + result[0]);
                return customfield;
            }
            obj = (new JSONObject(result[1])).getJSONObject("data");
            fieldName = obj.optString("name");
            keyId = obj.optString("key");
            customfield = keyId;
            Log.d("CardData", "getPipedriveCustomField Create! key ; " + keyId + "  name : " + fieldName, 5);
            return customfield;
        } catch (Exception e) {
            Log.e("CardData", "getPipedriveCustomField; response E: " + e.getMessage());
        }
        return customfield;
    }

    private void pipedriveCustFieldParsePhone(Context context, String[] phone, JSONArray jsonArray, JSONArray custom_fields, boolean makeCustomFieldKey) {

        try {
            JSONObject fields;
            String phonePrimary = "";
            for (int ii = 0; ii < phone.length; ii++) {
                fields = jsonArray.getJSONObject(ii);
                phonePrimary = fields.optString("field_ext_set", "");
                custom_fields.put(custom_fields.length(), getPipedriveTmpJson(phonePrimary, phone[ii], makeCustomFieldKey));
                makeCustomFieldKey = false;
            }
        } catch (Exception e) {
            Log.e("CardData", "pipedriveCustFieldParsePhone; response E: " + e.getMessage());
        }
    }

    private int pipedriveGetCompanyId(Context context, String companyName) {
        try {
            String term = String.format("term:%s%sexact_match:true", companyName, "==");
            String[] result = Crm.requestToPipedriveCrm(context, 1, "v1/organizations/search", term, null, true);
            if (result == null)
                return -1;
            if (!"200".equalsIgnoreCase(result[0]))
                return -1;
            JSONArray companyList = getCompanyListFromPipedriveResponse(result[1]);
            if (companyList == null) {
                Log.d("CardData", "pipedriveGetCompanyId company = null : " + companyName);
                return addCompanyToPipedriveCrm(context, companyName);
            } else {
                return serchOrAddCompanyToPipedriveCrm(context, companyName, companyList);
            }
        } catch (Exception e) {
            Log.e("CardData", "pipedriveGetCompanyId E: " + e.getMessage());
        }
        return -1;
    }

    private JSONArray getCompanyListFromPipedriveResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (!json.optBoolean("success")) {
                return null;
            }
            JSONObject dataObj = json.optJSONObject("data");
            if (dataObj != null) {
                JSONArray itemsArray = dataObj.optJSONArray("items");
                if (itemsArray != null && itemsArray.length() > 0) {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject item;
                    for (int i = 0; i < itemsArray.length(); i++) {
                        item = (JSONObject) itemsArray.get(i);
                        if (item != null) {
                            JSONObject company = item.optJSONObject("item");
                            String name = company.optString("name");
                            if (!TextUtils.isEmpty(name)) {
                                int id = company.optInt("id");
                                JSONObject entry = new JSONObject()
                                        .put("name", name)
                                        .put("id", "" + id);
                                jsonArray.put(jsonArray.length(), entry);
                            }
                        }
                    }
                    return jsonArray;
                }
            }
            Log.d("CardData", "getCompanyListFromResponse: null");
        } catch (Exception e) {
            Log.e("CardData", "getCompanyListFromResponse E: " + e.getMessage());
        }
        return null;
    }

    private String pipedriveCustFieldCheckExistsBCRNote(Context context, JSONObject jsonObj) {
        String RetCusField = "";
        try {
            for (int i = 0; i < jsonObj.names().length(); i++) {
                String Key = jsonObj.names().getString(i);
                if ("BCR Note".equalsIgnoreCase(Key)) {
                    String KeyRet = getPipedriveCustomField(context);
                    if (!TextUtils.isEmpty(KeyRet)) {
                        String tmp = jsonObj.getString(Key);
                        jsonObj.remove(Key);
                        jsonObj.put(KeyRet, tmp);//tmp custom field and data;
                        JSONArray jsonNames = jsonObj.getJSONArray(Key + "_serv\u0456ce");
                        if (jsonNames != null) {
                            tmp = jsonNames.toString();
                            jsonObj.remove(Key + "_serv\u0456ce");
                            jsonObj.put(KeyRet + "_serv\u0456ce", tmp);
                        }
                        RetCusField = KeyRet;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "pipedriveCustFieldCheckExistsBCRNote; response E: " + e.getMessage());
        }
        return RetCusField;
    }

    private boolean sendToPipedriveCrm(Context context) throws Exception {
        String[] fieldName = { //card field keys
                "FirstName", "MiddleName", "LastName",
                "Work", "Mobile", "Fax", "Company", "Email",
                "JobDepartment", "JobPosition",
                "Web",
                "StreetAddress",
                "City", "Region", "ZipCode", "Country",
                "twitter", "skype", "facebook", "linkedin",
                "DescrWithoutUrls"
        };
        String[] fieldPipedrive = { //keys in Pipedrive
                "first_name", "MiddleName", "last_name",
                "phone work", "phone mobile", "phone other", "org_id", "email",
                ":department", ":title",
                ":website",
                ":address", ":city", ":state", ":zip", ":country",
                ":twitter", ":skype", ":facebook", ":linkedin",
                ":note" //we should add into 'note' values marked by ':'
        };

        JSONArray phone = new JSONArray();
        JSONArray email = new JSONArray();
        JSONArray jsonDealsArray = new JSONArray();
        JSONObject json = new JSONObject();

        ErrorLog.Clear();
        boolean isBCRNote = false; //flag; check exists BCR Note custom field;
        String note = ""; //values of fields marked by ':'
        String noteField = "";

        if (cstmItemsList != null) { //custom fields enabled
            Log.d("CardData", "sendToPipedriveCrm; pd with custom fields", 5);
            JSONObject jo = getMapFieldValue(context, getField("DescrWithoutUrls", 0), ",");
            if (jo == null) {
                if (!ErrorLog.isError())
                    ErrorLog.set(0, "", context.getString(R.string.err_handle_cstm_field_value), true,
                            ErrorLog.TypeTask.SAVE);
                return false;
            }
            Log.d("CardData", "sendToPipedriveCrm; getMapFieldValue = " + jo.toString(), 5);
            if (!testCstmMandatoryField(context, jo, null)) return false;
            String bcrNote = pipedriveCustFieldCheckExistsBCRNote(context, jo);
            boolean isFistPhone = true;
            for (int i = 0; i < cstmItemsList.size(); i++) {
                if (!(cstmItemsList.get(i) instanceof SettingItemView)) continue;
                JSONObject jso = ((SettingItemView)cstmItemsList.get(i)).succGetFieldSet();
                if (jso == null) {
                    Log.e("CardData", "sendToPipedriveCrm; set error skip!!! ");
                    continue;
                }
                if (jso.optBoolean("ignore", false)) {
                    continue;
                }
                String crmFld = jso.optString("crm_field", "");
                String crmFldType = jso.optString("crm_type", "");
                if (TextUtils.isEmpty(crmFld)) {
                    Log.e("CardData", "sendToPipedriveCrm; crmFld empty!!! ");
                    continue;
                }
                if ("BCR Note".equalsIgnoreCase(crmFld) && !TextUtils.isEmpty(bcrNote))
                    crmFld = bcrNote;
                String value = jo.optString(crmFld, "");
                if (!TextUtils.isEmpty(value)) {
                    if ("phone".equalsIgnoreCase(crmFld)) {
                        String[] phoneS = value.split("!#!");
                        JSONArray ja = jo.optJSONArray(crmFld + "_serv\u0456ce");
                        JSONArray tmpPhNum = new JSONArray();

                        pipedriveCustFieldParsePhone(context, phoneS, ja, tmpPhNum, isFistPhone);
                        json.put(crmFld, tmpPhNum);
                        jo.remove(crmFld); //remove phone field
                        isFistPhone = false;
                    } else {
                        if (value.contains("!#!"))
                            value = value.replaceAll("!#!", " ");

                        if ("org_id".equalsIgnoreCase(crmFld)) {
                            int id = pipedriveGetCompanyId(context, value);
                            if (id == -1) {
                                continue; //skip field if company id not found
                            }
                            value = "" + id;
                        }
                        json.put(crmFld, value);
                    }
                }
            }
        } else {
            Log.d("CardData", "sendToPipedriveCrm; pd without custom fields", 5);
            String name = "", str;
            boolean isPhoneFilled = false, isEmailFilled = false;
            if (Crm.getIntPrefsByKey(context, "cr_custom_fld") == 1) {
                noteField = getPipedriveCustomField(context);
                isBCRNote = !TextUtils.isEmpty(noteField);
            }
            for (int i = 0; i < fieldName.length; i++) {
                str = getField(fieldName[i], 0).trim();
                if (fieldName[i].contains("Name")) {
                    name = (name + " " + str).trim();
                } else {
                    if (!TextUtils.isEmpty(str)) {
                        if (fieldPipedrive[i].contains("phone")) { //isPhoneFilled
                            phone.put(getPipedriveTmpJson(fieldPipedrive[i].split(" ")[1], str, !isPhoneFilled));
                            isPhoneFilled = true;
                        } else if (fieldPipedrive[i].contains("email")) { //isEmailFilled
                            if (str.contains(" ")) {
                                String[] emailArr = str.split(" ");
                                for (int ie = 0; ie < emailArr.length; ie++) {
                                    if (Utils.isEmailValid(emailArr[ie])) {
                                        String type = (!isEmailFilled) ? "work" : "other";
                                        email.put(getPipedriveTmpJson(type, emailArr[ie], !isEmailFilled));
                                        isEmailFilled = true;
                                    }
                                }
                            } else {
                                email.put(getPipedriveTmpJson("work", str, !isEmailFilled));
                                isEmailFilled = true;
                            }
                        } else if (fieldName[i].equalsIgnoreCase("Company")) { //ORG/COMPANY ID
                            int id = pipedriveGetCompanyId(context, str);
                            if (id != -1)
                                json.put(fieldPipedrive[i], id);
                        } else if (fieldPipedrive[i].contains(":")) { //notes
                            if (isBCRNote) {
                                int endIndex = fieldPipedrive[i].indexOf(":");
                                note += String.format("%s : %s;\r",
                                        fieldPipedrive[i].substring(endIndex + 1, fieldPipedrive[i].length()), str);
                            }
                        } else {
                            json.put(fieldPipedrive[i], str);
                        }
                    }
                }
            }
            if (TextUtils.isEmpty(name)) {
                Log.e("CardData", "Err - empty Name"); //empty name is error
                String msg = context.getString(R.string.prefs_crm_not_filled_msg);
                msg = String.format(msg, "Name");
                NEED_SEND_ERROR = false; //do not send error to server email
                ErrorLog.set(0, msg, "", true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            json.put("name", name); // name
            if (isPhoneFilled) json.put("phone", phone); // phone
            if (isEmailFilled) json.put("email", email); // email
        }


        if (!TextUtils.isEmpty(note) && isBCRNote) { //set BCR Note
            json.put(noteField, note);
        }

        Log.d("CardData", "sendToPipedriveCrm; send to crm BCR Note - " + isBCRNote, 5);
        Log.d("CardData", "sendToPipedriveCrm; send to crm JSON - " + json.toString(), 5);

        boolean isParseObj = true;
        String _crmKeyPeople = "persons";

        //send card as person data;
        String[] succMsgStr = Crm.requestToPipedriveCrm(context, 3, _crmKeyPeople, "", json, isParseObj);
        if (succMsgStr == null) {
            return false;
        }

        if ("201".equalsIgnoreCase(succMsgStr[0])) {
            Log.d("CardData", "sendToPipedriveCrm; SUCC", 5);
            try {
                JSONObject jo = new JSONObject(succMsgStr[1]);
                if (!jo.optBoolean("success", false)) return true;
                jo = jo.getJSONObject("data");
                String personID = jo.optString("id"); //personID
                if (TextUtils.isEmpty(personID)) return true;

                //note: several files may be added as "attach"
                String cardAttach = getField("Attach", 0);
                if (!TextUtils.isEmpty(cardAttach)) {
                    JSONArray cardAttachArray = new JSONArray(cardAttach);
                    if (cardAttachArray.length() > 0) {
                        for (int ia = 0; ia < cardAttachArray.length(); ia++) {
                            JSONObject cardInfo = cardAttachArray.getJSONObject(ia);
                            if (cardInfo == null) {
                                Log.e("CardData", "sendToPipedriveCrm; attach file null json: item " + ia);
                                continue;
                            }
                            boolean isAttachSuccess = pipedriveAttachFiles(context, cardInfo.optString("filePath"),
                                    String.format("%s_%d.", cardInfo.optString("cardNote"), (ia + 1)), personID);
                            if (!isAttachSuccess) showToastAttachError(context);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("CardData", "sendToPipedriveCrm; E56: " + e.getMessage());
            }
            return true;
        } else {
            try {
                int code = Integer.parseInt(succMsgStr[0]);
                JSONObject jo = new JSONObject(succMsgStr[1]);
                String error = jo.optString("error");
                if (!TextUtils.isEmpty(error)) {
                    String[] errorStr = Utils.getSmartDescriptionError(context,
                            "pipedrivecrm", code, error, "");
                    ErrorLog.set(code, errorStr[0], errorStr[1], errorStr[2].equalsIgnoreCase("true"),
                            ErrorLog.TypeTask.SAVE);
                }
            } catch (Exception e) {
                Log.e("CardData", "sendToPipedriveCrm; response E: " + e.getMessage());
            }
        }
        return false;
    }

    private int serchOrAddCompanyToPipedriveCrm(Context context, String nameOrg, JSONArray dataCompanyArray) {
        int id = -1;
        try {
            for (int j = 0; j < dataCompanyArray.length(); j++) {
                JSONObject companyDataObj = (JSONObject) dataCompanyArray.get(j);
                String orgName = companyDataObj.optString("name");
                if (!TextUtils.isEmpty(orgName) && nameOrg.equalsIgnoreCase(orgName)) {
                    id = companyDataObj.optInt("id");
                    Log.d("CardData", "serchOrAddCompanyToPipedriveCrm; id = " + id, 5);
                    return id;
                }
            }
        } catch (Exception e) {
        }
        try {
            id = addCompanyToPipedriveCrm(context, nameOrg);
        } catch (Exception e) {
        }
        return id;
    }

    private int addCompanyToPipedriveCrm(Context context, String nameOrg) throws Exception {
        JSONObject json = new JSONObject();
        json.put("name", nameOrg);
        int id = -1;

        String[] succMsgStr = Crm.requestToPipedriveCrm(context, 3, "organizations/", "", json, true);
        if (succMsgStr == null) {
            return -1;
        }
        if ("201".equalsIgnoreCase(succMsgStr[0])) {
            JSONObject jo = new JSONObject(succMsgStr[1]);
            if (!jo.optBoolean("success")) return -1;
            jo = jo.optJSONObject("data");
            if (jo == null) return -1;
            id = jo.optInt("id");
            Log.d("CardData", String.format("addCompanyToPipedriveCrm; added company - %s; id - %d", nameOrg, id), 5);
        }
        return id;
    }

    private JSONObject getPipedriveTmpJson(String label, String value, boolean isPrimary) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("label", label);
            json.put("value", value);
            json.put("primary", isPrimary);
            return json;

        } catch (Exception e) {
        }
        return null;
    }

    private boolean pipedriveAttachFiles(Context context, String filePath, String fileName, String personID) {
        if (TextUtils.isEmpty(filePath))
            return false;

        String securityKey = Crm.getCrmSecurityKey(context);
        try {
            //upload file
            String url = "https://api-proxy.pipedrive.com/files";
            RestClient restClient = new RestClient(url);
            restClient.addMultipartFilePart("file", filePath);
            restClient.addMultipleParam("person_id", personID);
            restClient.addHeader("Authorization", "Bearer " + securityKey);

            restClient.execute(RestClient.POST_MULTIPART_METHOD);

            String response = restClient.getResponse();
            int respCode = restClient.getResponseCode();
            Log.d("CardData", String.format("pipedriveAttachFiles; send file;  code - %d   responce - %s ",
                    respCode, response), 5);
            if (respCode == 201) {
                Log.d("CardData", "pipedriveAttachFiles; SUCC", 5);
                JSONObject jso = new JSONObject(response);
                if (jso.getBoolean("success")) {
                    JSONObject jsoData = jso.getJSONObject("data");
                    String fileID = jsoData.getString("id");

                    //update file name and description
                    jso = new JSONObject();
                    jso.put("name", fileName + Utils.getFileExt(filePath));
                    jso.put("description", fileName.replace(".", ""));
                    Log.d("CardData", "pipedriveAttachFiles; json: " + jso.toString(), 5);

                    url = "https://api-proxy.pipedrive.com/files/" + fileID;
                    restClient = new RestClient(url);
                    restClient.addHeader("Authorization", "Bearer " + securityKey);
                    restClient.setJSON(jso);
                    try {
                        restClient.execute(RestClient.PUT_JSON_METHOD);
                        response = restClient.getResponse();
                        respCode = restClient.getResponseCode();
                        Log.d("CardData", String.format("pipedriveAttachFiles; update file; code - %s   responce - %s ",
                                respCode, response), 5);
                        if (respCode == 200)
                            return true;
                    } catch (Exception e) {
                        Log.e("CardData", String.format("pipedriveAttachFiles;  update file; E: %s", e.getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "pipedriveAttachFiles; E: " + e.getMessage());
        }
        return false;
    }

    private boolean bpmAttachFiles(Context context, String localAttachFilePath, String cardNote, String entityUID,
                                   boolean isAddToLead) {
        final String tag = "bpmAttachFiles";
        Log.d("CardData", String.format(tag+"(%s, %s, %s)", localAttachFilePath, cardNote, entityUID), 5);
        if (TextUtils.isEmpty(localAttachFilePath))
            return false;
        String urlBpmBase = Crm.getBpmOnlineCrmApiServiceUrl(CrmData.getCrmUrl(context));
        String classCollectionName = isAddToLead ? "FileLeadCollection" : "ContactFileCollection";
        String securityKey = CrmData.getCrmSecurityKey(context);

        //step 1 - add file info to bpm
        JSONObject jo = new JSONObject();
        try {
            jo.put("Name", cardNote + Utils.getFileExt(localAttachFilePath));
            jo.put("Notes", "File added from BCR");
            jo.put("TypeId", "529bc2f8-0ee0-df11-971b-001d60e938c6");
            jo.put("Version", "1");
            if (isAddToLead) jo.put("LeadId", entityUID);
            else jo.put("ContactId", entityUID);
        } catch (Exception e) {
            Log.e("CardData", tag+"; json; E: " + e.getMessage());
            return false;
        }
        Log.d("CardData", tag+"; jo for request: " + jo.toString(), 5);
        String[] status = requestToBpmCrm(context, classCollectionName, 3, jo.toString(), true);

        //step 2 - upload file to bpm
        boolean isSuccess = false;
        if ("201".equalsIgnoreCase(status[0])) {
            if (status[1].isEmpty()) {
                Log.e("CardData", tag+" (step1); response isEmpty.");
                return false;
            }
            String response = status[1];
            Log.d("CardData", tag+" (step1); response = " + response, 7);
            String fileID;
            try {
                JSONObject jso = new JSONObject(response);
                jso = jso.optJSONObject("d");
                fileID = jso.optString("Id");
                jso = null;
            } catch (Exception e) {
                Log.e("CardData", tag+" (step1); json; E: " + e.getMessage());
                return false;
            }
            //send file data to the created file record, authorized by cookie
            if (fileID != null && !fileID.isEmpty()) {
                String url = urlBpmBase + classCollectionName + "(guid'" + fileID + "')/Data";
                try {
                    RestClient restClient = new RestClient(url);
                    restClient.addMultipartFilePart("FILES", localAttachFilePath);
                    restClient.addCookies(".ASPXAUTH", securityKey);
                    restClient.execute(RestClient.PUT_MULTIPART_METHOD);
                    response = restClient.getResponse();
                    int code = restClient.getResponseCode();
                    Log.d("CardData", String.format(tag+"; send file (step2);  code - %d   response - %s ",
                            code, response), 5);
                    restClient = null;
                    if (code == 204) { //204 - success
                        Log.d("CardData", tag+"; success", 5);
                        isSuccess = true;
                    }
                } catch (Exception e) {
                    Log.e("CardData", tag+"; E: " + e.getMessage());
                }
            } else {
                Log.e("CardData", tag+" (step2); fileID is empty or null.");
            }
        } else {
            Log.e("CardData", tag+" (step1); code: " + status[0] + "; response: " + status[1]);
        }
        return isSuccess;
    }

    private boolean hubspotSeekEmailDublicate1(Context context, String email) {
        if (TextUtils.isEmpty(email))
            return false;
        String crmApiKey = Crm.getCrmPassword(context);
        String securityKey = Crm.getCrmSecurityKey(context);
        JSONObject json = new JSONObject();
        try {
            String url = "https://api.hubapi.com/" + String.format("contacts/v1/contact/email/%s/profile", email);
            Log.d("CardData", "hubspotSeekEmailDublicate; url: " + url, 5);
            //api key should not be in the headers and security key should not be used in the query-key
            if (TextUtils.isEmpty(securityKey))
                url += "?hapikey=" + crmApiKey;
            RestClient restClient = new RestClient(url);
            if (!TextUtils.isEmpty(securityKey)) {
                restClient.addHeader("Authorization", "Bearer " + securityKey);
            }
            restClient.execute(RestClient.GET_METHOD);
            String response = restClient.getResponse();
            int code = restClient.getResponseCode();
            Log.d("CardData", String.format("hubspotSeekEmailDublicate; code - %d   responce - %s ",
                    code, response), 5);
            if (code == 200) {
                return true; //duplicate exists
            }
        } catch (Exception e) {
            Log.e("CardData", "hubspotSeekEmailDublicate; E: " + e.getMessage());
        }
        return false;
    }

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
			restClient.execute(RestClient.POST_JSON_METHOD);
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
				restClient.execute(RestClient.POST_MULTIPART_METHOD);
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
			restClient.execute(RestClient.POST_JSON_METHOD);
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
				restClient.execute(RestClient.POST_JSON_METHOD);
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

    private boolean sendToInsightlyCrm(Context context, String userApiKey) throws Exception {
        String[] nResult = null;
        try {
            boolean isLead = Crm.isLeadNeedSave(context);
            if (isLead) {
                nResult = addLeadToInsightlyCrm(context, userApiKey, true);
            }
            else {
                nResult = addContactToInsightlyCrm(context, userApiKey, true);
            }

            if (nResult == null) return false;

            // nResult[0] holds the response code, nResult[1] the response body
            if ("201".equalsIgnoreCase(nResult[0])) {
                Log.d("CardData", "sendToInsightlyCrm;  SUCCESS: " + nResult[1], 5);
                insightlyAttachAllFiles(context, userApiKey, nResult[1], isLead);
                return true;
            }
            else if ("400".equalsIgnoreCase(nResult[0]) &&
                    nResult[1].contains("COUNTRY' contains an invalid country")) {
                if (isLead) {
                    nResult = addLeadToInsightlyCrm(context, userApiKey, false);
                }
                else {
                    nResult = addContactToInsightlyCrm(context, userApiKey, false);
                }

                if (nResult == null) return false;

                if ("201".equalsIgnoreCase(nResult[0])) {
                    Log.d("CardData", "sendToInsightlyCrm; SUCC: " + nResult[1], 5);
                    insightlyAttachAllFiles(context, userApiKey, nResult[1], isLead);
                    return true;
                }
            }
            ErrorLog.set(Integer.parseInt(nResult[0]), "", nResult[1], false, ErrorLog.TypeTask.SAVE);
        }
        catch (Exception e) {
            Log.e("CardData", "sendToInsightlyCrm; Error code: " + nResult[0] + "; message: " + nResult[1]);
        }
        return false;
    }

    private void insightlyAttachAllFiles(Context context, String userApiKey, String response, boolean isLead) {
        try {
            String attachFile = getField("Attach", 0);
            if (!TextUtils.isEmpty(attachFile)) {
                JSONObject jsonObject = new JSONObject(response);
                long id = -1;
                if (isLead) {
                    id = jsonObject.optLong("LEAD_ID", -1);
                }
                else {
                    id = jsonObject.optLong("CONTACT_ID", -1);
                }
                jsonObject.optBoolean("success", false);
                if (id == -1) return;

                String insightlyId = "" + id;
                JSONArray jsonArray = new JSONArray(attachFile);
                if (jsonArray.length() > 0) {
                    for (int position = 0; position < jsonArray.length(); ++position) {
                        JSONObject jsonItem = jsonArray.getJSONObject(position);
                        if (jsonItem == null) {
                            Log.e("CardData", "insightlyAttachAllFiles; attach file null json: item " + position);
                        }
                        else {
                            String filePath = jsonItem.optString("filePath");
                            String.format("%s_%d.", jsonItem.optString("cardNote"), position);
                            insightlyAttachFiles(context, userApiKey, filePath, insightlyId, isLead);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e("CardData", "insightlyAttachAllFiles; E56: " + e.getMessage());
        }
    }

    private boolean insightlyAttachFiles(Context context, String userApiKey, String filePath, String insightlyId, boolean isLead) throws Exception {
        boolean iRet = false;

        String urlLead = "https://api.insight.ly/v2.2/" + (!isLead ? "Contacts/" : "Leads/") + insightlyId + "/FileAttachments";
        Log.d("CardData", "insightlyAttachFiles; url = " + urlLead, 5);

        try {
            RestClient client = new RestClient(urlLead);
            client.addHeader("Content-Type", "application/json;charset=UTF-8");
            client.addHeader("Authorization", "Basic " + Base64.encodeToString(userApiKey.getBytes(), Base64.NO_WRAP));
            client.addMultipartFilePart("file", filePath);
            client.execute(RestClient.POST_MULTIPART_METHOD);
            String response = client.getResponse();
            int responseCode = client.getResponseCode();
            Log.d("CardData", "insightlyAttachFiles; response = " + response+ " code = " + responseCode, 5);
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                iRet = true;
            }
        } catch (Exception e) {
            Log.e("CardData", "insightlyAttachFiles; E: " + e.getMessage());
            iRet = false;
        }
        return iRet;
    }

    private void addItemToXmlForHighriseCrm(Document doc, Element parentElement, String tag, String value) throws Exception{
        Element item = doc.createElement(tag);
        if (!TextUtils.isEmpty(value)) {
            item.appendChild(doc.createTextNode(value));
        }
        parentElement.appendChild(item);
    }

    private void addItemExToXmlForHighriseCrm(Document doc, Element parentElement, String tag, String attrName, String attrValue, String itemTag, String itemValue) throws Exception{
        Element item = doc.createElement(tag);
        parentElement.appendChild(item);
        addItemToXmlForHighriseCrm(doc, item, attrName, attrValue);
        addItemToXmlForHighriseCrm(doc, item, itemTag, itemValue);
    }

    private void addItemEx2ToXmlForHighriseCrm(Document doc, Element parentElement, String tag, String attr1Name, String attr1Value, String attr2Name, String attr2Value, String itemTag, String itemValue) throws Exception{
        Element item = doc.createElement(tag);
        parentElement.appendChild(item);
        addItemToXmlForHighriseCrm(doc, item, attr1Name, attr1Value);
        addItemToXmlForHighriseCrm(doc, item, attr2Name, attr2Value);
        addItemToXmlForHighriseCrm(doc, item, itemTag, itemValue);
    }

    private boolean sendToHighriseCrm(Context context, String userName, String password, String linkedAccount) throws Exception{
        if (bcrFieldsForHighriseCrmMain.length != crmFieldsForHighriseCrmMain.length) {
            Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseCrmMain.length != crmFieldsForHighriseCrmMain.length");
            return false;
        }
        if (bcrFieldsForHighriseEmailsCrm.length != crmFieldsForHighriseEmailsCrm.length) {
            Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseEmailsCrm.length != crmFieldsForHighriseEmailsCrm.length");
            return false;
        }
        if (bcrFieldsForHighrisePhonesCrm.length != crmFieldsForHighrisePhonesCrm.length) {
            Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighrisePhonesCrm.length != crmFieldsForHighrisePhonesCrm.length");
            return false;
        }
        if (bcrFieldsForHighriseWebCrm.length != crmFieldsForHighriseWebCrm.length) {
            Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseWebCrm.length != crmFieldsForHighriseWebCrm.length");
            return false;
        }
        if (bcrFieldsForHighriseMessengersCrm.length != crmFieldsForHighriseMessengersCrm.length) {
            Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseMessengersCrm.length != crmFieldsForHighriseMessengersCrm.length");
            return false;
        }
        if (bcrFieldsForHighriseTwitterCrm.length != crmFieldsForHighriseTwitterCrm.length) {
            Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseTwitterCrm.length != crmFieldsForHighriseTwitterCrm.length");
            return false;
        }
        if (bcrFieldsForHighriseAddressesCrm.length != crmFieldsForHighriseAddressesCrm.length) {
            Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseAddressesCrm.length != crmFieldsForHighriseAddressesCrm.length");
            return false;
        }
        if (bcrFieldsForHighriseCustomCrm.length != crmFieldsForHighriseCustomCrm.length) {
            Log.e("CardData", "sendToHighriseCrm; bcrFieldsForHighriseCustomCrm.length != crmFieldsForHighriseCustomCrm.length");
            return false;
        }

        String sessionId = Crm.highriseCrmLogin(context, userName, password, linkedAccount, false);
        if (TextUtils.isEmpty(sessionId)) {
            return false;
        }
        Log.d("CardData", "sendToHighriseCrm; sessionid received", 5);
        String xml = "";
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.newDocument();
            Element mainElement = doc.createElement("person");
            doc.appendChild(mainElement);

            for (int pos = 0; pos < bcrFieldsForHighriseCrmMain.length; ++pos) {
                String value = getField(bcrFieldsForHighriseCrmMain[pos], 0);
                if (bcrFieldsForHighriseCrmMain[pos].equalsIgnoreCase("Description")) {
                    // custom fields are appended to the background text
                    for (int posCustom = 0; posCustom < bcrFieldsForHighriseCustomCrm.length; ++posCustom) {
                        String valueCustom = getField(bcrFieldsForHighriseCustomCrm[posCustom], 0);
                        if (!TextUtils.isEmpty(valueCustom)) {
                            value += crmFieldsForHighriseCustomCrm[posCustom] + ": " + valueCustom + "; \r";
                        }
                    }
                }
                else if (bcrFieldsForHighriseCrmMain[pos].equalsIgnoreCase("linkedin") &&
                         !TextUtils.isEmpty(value) &&
                         !value.contains("linkedin.com") ) {
                    value = "http://www.linkedin.com/in/" + value;
                }
                if (!TextUtils.isEmpty(value)) {
                    addItemToXmlForHighriseCrm(doc, mainElement, crmFieldsForHighriseCrmMain[pos], value);
                }
            }

            Element contactData = doc.createElement("contact-data");
            mainElement.appendChild(contactData);

            Element emailAddresses = null;
            for (int pos = 0; pos < bcrFieldsForHighriseEmailsCrm.length; ++pos) {
                String value = getField(bcrFieldsForHighriseEmailsCrm[pos], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (emailAddresses == null) {
                        emailAddresses = doc.createElement("email-addresses");
                        contactData.appendChild(emailAddresses);
                    }
                    if (!Utils.isEmailValid(value)) {
                        String[] tmpEmail = value.split(" ");
                        if(tmpEmail.length > 1) {
                            if (Utils.isEmailValid(tmpEmail[0])){
                                value = tmpEmail[0];
                            }else {
                                CardData.NEED_SEND_ERROR = false;
                                ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + tmpEmail[0], "", true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }
                        }else {
                            CardData.NEED_SEND_ERROR = false;
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + value, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }
                    addItemExToXmlForHighriseCrm(doc, emailAddresses, "email-address", "location", crmFieldsForHighriseEmailsCrm[pos], "address", value);
                }
            }

            Element phoneNumbers = null;
            for (int pos = 0; pos < bcrFieldsForHighrisePhonesCrm.length; ++pos) {
                String value = getField(bcrFieldsForHighrisePhonesCrm[pos], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (phoneNumbers == null) {
                        phoneNumbers = doc.createElement("phone-numbers");
                        contactData.appendChild(phoneNumbers);
                    }
                    addItemExToXmlForHighriseCrm(doc, phoneNumbers, "phone-number", "location", crmFieldsForHighrisePhonesCrm[pos], "number", value);
                }
            }

            Element webAddresses = null;
            for (int pos = 0; pos < bcrFieldsForHighriseWebCrm.length; ++pos) {
                String value = getField(bcrFieldsForHighriseWebCrm[pos], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (webAddresses == null) {
                        webAddresses = doc.createElement("web-addresses");
                        contactData.appendChild(webAddresses);
                    }
                    addItemExToXmlForHighriseCrm(doc, webAddresses, "web-address", "location", crmFieldsForHighriseWebCrm[pos], "url", value);
                }
            }

            Element instantMessagers = null;
            for (int pos = 0; pos < bcrFieldsForHighriseMessengersCrm.length; ++pos) {
                String value = getField(bcrFieldsForHighriseMessengersCrm[pos], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (instantMessagers == null) {
                        instantMessagers = doc.createElement("instant-messengers");
                        contactData.appendChild(instantMessagers);
                    }
                    addItemEx2ToXmlForHighriseCrm(doc, instantMessagers, "instant-messenger", "location", crmFieldsForHighriseMessengersCrm[pos], "address", value, "protocol", bcrFieldsForHighriseMessengersCrm[pos]);
                }
            }

            Element twitterAccounts = null;
            for (int pos = 0; pos < bcrFieldsForHighriseTwitterCrm.length; ++pos) {
                String value = getField(bcrFieldsForHighriseTwitterCrm[pos], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (twitterAccounts == null) {
                        twitterAccounts = doc.createElement("twitter-accounts");
                        contactData.appendChild(twitterAccounts);
                    }
                    addItemExToXmlForHighriseCrm(doc, twitterAccounts, "twitter-account", "location", crmFieldsForHighriseTwitterCrm[pos], "username", value);
                }
            }

            Element addresses = null;
            Element address = null;
            for (int pos = 0; pos < bcrFieldsForHighriseAddressesCrm.length; ++pos) {
                String value = getField(bcrFieldsForHighriseAddressesCrm[pos], 0);
                if (!TextUtils.isEmpty(value)) {
                    if (addresses == null) {
                        addresses = doc.createElement("addresses");
                        contactData.appendChild(addresses);
                        address = doc.createElement("address");
                        addresses.appendChild(address);
                    }
                    addItemToXmlForHighriseCrm(doc, address, crmFieldsForHighriseAddressesCrm[pos], value);
                }
            }
            if (address != null) {
                addItemToXmlForHighriseCrm(doc, address, "location", "Work");
            }

            DOMSource domSource = new DOMSource(doc);
            StringWriter stringWriter = new StringWriter();
            StreamResult streamResult = new StreamResult(stringWriter);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(domSource, streamResult);

            xml = stringWriter.toString();
            Log.d("CardData", "sendToHighriseCrm; XML = " + xml, 7);
        }
        catch (ParserConfigurationException e) {
            Log.e("CardData", "sendToHighriseCrm; E1: " + e.getMessage());
            xml = "";
        }
        catch (TransformerException e) {
            Log.e("CardData", "sendToHighriseCrm; E2: " + e.getMessage());
            xml = "";
        }

        String urlContact = Crm.getHighriseCrmApiUrl(linkedAccount, "people.xml");
        RestClient client = new RestClient(urlContact);
        client.addBaseAuthorization(sessionId, password);
        client.addHeader("Content-Type", "application/xml");
        client.setXML(xml);
        String response = "";
        try {
            client.execute(RestClient.POST_XML_METHOD);
        }
        catch (Exception e) {
            Log.e("CardData", "sendToHighriseCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode(), 1);
            return false;
        }
        response = client.getResponse();
        response = response.replaceFirst("\ufeff", "");
        Log.d("CardData", "sendToHighriseCrm; response = " + response + "; code - " + client.getResponseCode(), 5);
        if (client.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
            return true;
        }
        ErrorLog.set(client.getResponseCode(), "", "", response, false, ErrorLog.TypeTask.SAVE);
        return false;
    }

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

			client.execute(RestClient.POST_MULTIPART_METHOD);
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
			client.execute(RestClient.POST_JSON_METHOD);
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

    private boolean suiteAttachFile(Context mContext, String SuiteCRM_key, String userId, String suiteCrmUrl, String procFile, String fileName,
            String recordId, String subject, boolean isLeadsModule) throws Exception {
        if (TextUtils.isEmpty(SuiteCRM_key)) {
            return false;
        }
        try {
            JSONObject jso;
            String fileStr;

            fileStr = Utils.fileToBase64(procFile);
            if (TextUtils.isEmpty(fileStr)) {
                return false;
            }

             jso = new JSONObject();
             jso.put("assigned_user_id", userId);
             if (isLeadsModule) {
                 jso.put("lead_id", recordId);
                 jso.put("parent_id", recordId);
                 jso.put("parent_type", "Leads");
             } else {
                 jso.put("contact_id", recordId);
             }
             jso.put("name", "BCR file");
             jso.put("description", subject);

             JSONObject jsOuter = new JSONObject();
             jsOuter.put("session", SuiteCRM_key);
             jsOuter.put("module_name", "Notes");
             jsOuter.put("name_value_list", jso);
             final String jsonData = jsOuter.toString();

             String suiteCrmApiUrl = Crm.getSuiteCrmApiUrl(suiteCrmUrl);

             Log.d("CardData", "suiteAttachFile; jso2 = " + jsOuter.toString(), 5);

             String[] res = Crm.suiteRequest(mContext, 3, suiteCrmApiUrl, "",
                    "method=set_entry&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(jsonData, "UTF-8"));

             if ("200".equalsIgnoreCase(res[0])) {
                 JSONObject jso5 = new JSONObject(res[1]);
                 String noteId = jso5.getString("id");

                 // second request uploads the file content into the created note
                 jsOuter = new JSONObject();
                 jso = new JSONObject();
                 jso.put("id", noteId);
                 jso.put("filename", fileName + Utils.getFileExt(procFile));
                 jso.put("file", fileStr);
                 jsOuter.put("session", SuiteCRM_key);
                 jsOuter.put("note", jso);
                 final String fileData = jsOuter.toString();

                 Log.d("CardData", "suiteAttachFile; fileData = " + (fileData.length() > 140 ? fileData.substring(0, 140) : fileData), 5);

                 res = suiteRequestSendFile(mContext, suiteCrmApiUrl, fileData);
                 if (res[0].equals("200") && res[1] != null) {
                     return true;
                 }
             }
         } catch (Exception e) {
             Log.e("CardData", String.format("suiteAttachFile; E: %s", e.getMessage()));
         }
        return false;
    }

    private String getDescriptionFieldName() {
        String cstmValue, crmFld, cstmFld;

        cstmValue = "";
        try {
            for (int i = 0; i < cstmItemsList.size(); i++) {
                if (cstmItemsList.get(i) instanceof SettingItemView) {
                    cstmValue = ((SettingItemView) cstmItemsList.get(i)).getLayoutTag();
                    if (!TextUtils.isEmpty(cstmValue)) {
                        JSONObject customLayoutJSO = new JSONObject(cstmValue);

                        cstmFld   = customLayoutJSO.optString("field", "");
                        crmFld    = customLayoutJSO.optString("crm_field", "");

                        if (!TextUtils.isEmpty(crmFld)) {
                            if ("Description".equalsIgnoreCase(cstmFld)) {
                                return crmFld;
                            }
                        } else {
                            Log.e("CardData", "getDescriptionFieldName; Error empty CRM Field: " + cstmValue);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "getDescriptionFieldName; E: " + e.getMessage());
        }
        return "";
    }

    private boolean sendToSalesForceCrm(Context mContext, String login, String pass, String key) throws Exception {
        String descrFieldCrm, crmFld, descr, token, value, url, descrOnlyEmail = "";
        JSONObject jo, jsonItem, jsonServiceMap;
        String[] strArr;
        boolean isLeadModule;
        JSONArray jsonArray1;

        if (Utils.isSalesForceNewAuthorize(mContext)) {
            token = Crm.getCrmKey(mContext);
        } else {
            token = Crm.salesForceCrmGetToken(mContext, login, pass, key);
        }
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        Log.d("CardData", "sendToSalesForceCrm; token received", 5);
        isLeadModule = Crm.isLeadNeedSave(mContext);

        if (cstmItemsList != null) {
            isLeadModule = cstmFieldItem == 0;
            descrFieldCrm = getDescriptionFieldName();
            jsonServiceMap = getMapFieldValue(mContext, getField("DescrWithoutUrls", 0), ";");
            //jsonServiceMap may be null whith error
            if (!testCstmMandatoryField(mContext, jsonServiceMap, null)) {
                return false;
            }
            if (jsonServiceMap == null) {
                ErrorLog.set(0, "", mContext.getString(R.string.err_handle_cstm_field_value), true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            Log.d("CardData", "sendToSalesForceCrm; getMapFieldValue = " + jsonServiceMap.toString(), 5);

            jo = new JSONObject();

            descr = "";
            for (int i = 0; i < cstmItemsList.size(); i++) {
                if (cstmItemsList.get(i) instanceof SettingItemView) {
                    jsonItem = ((SettingItemView) cstmItemsList.get(i)).succGetFieldSet();
                    if (jsonItem == null) {
                        Log.e("CardData", "sendToSalesForceCrm; set error skip!!! ");
                        continue;
                    }
                    if (jsonItem.optBoolean("ignore", false)) {
                        continue;
                    }
                    if ("tp_campaign".equalsIgnoreCase(jsonItem.optString("crm_type", ""))) {
                        continue;
                    }
                    crmFld = jsonItem.optString("crm_field", "");
                    if (TextUtils.isEmpty(crmFld)) {
                        Log.e("CardData", "sendToSalesForceCrm; crmFld empty!!! ");
                        continue;
                    }
                    value = jsonServiceMap.optString(crmFld, "");

                    if (value.contains("!#!")) {
                        value = value.replaceAll("!#!", " ");
                    }
                    if (crmFld.equalsIgnoreCase(descrFieldCrm) && !TextUtils.isEmpty(value)) {
                        jsonServiceMap.remove(crmFld);
                        descr = value;
                    } else { // special attention to some fields
                        switch (crmFld) {
                            case "AccountId":
                                value = value.replaceAll("[!{}():%^-]", "").trim();
                                if (!TextUtils.isEmpty(value)) {
                                    value = getSalesForceAccountId(mContext, value, token);
                                    if (TextUtils.isEmpty(value)) {
                                        continue;
                                    }
                                }
                                break;
                            case "Email":
                                if (!Utils.isEmailValid(value)) {
                                    strArr = Utils.getEmailsArrFromLine(value);
                                    if (strArr == null) {
                                        NEED_SEND_ERROR = false;
                                        ErrorLog.set(0, mContext.getString(R.string.invalid_email_address) + " - " + value,
                                            "", true, ErrorLog.TypeTask.SAVE);
                                        return false;
                                    } else {
                                        value = strArr[0];
                                        if (strArr.length > 1) {
                                            descrOnlyEmail = mContext.getString(R.string.additional_email) + " ";
                                            for (int j = 1; j < strArr.length; j++) {
                                                descrOnlyEmail = descrOnlyEmail + strArr[j] + ";" + " ";
                                            }
                                        }
                                    }
                                }
                                break;
                        }

                        if (!TextUtils.isEmpty(value)) {
                            JSONArray jsonArray = jsonServiceMap.optJSONArray(crmFld + "_serv\u0456ce");
                            if (jsonArray != null) {
                                JSONObject jsonBestItem = null;
                                if (jsonArray.length() > 1) {
                                    int len, maxLen = 0;

                                    // prefer the exact field, otherwise the longest one
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject jsonArrItem = jsonArray.optJSONObject(j);
                                        if (jsonArrItem != null) {
                                            String itemFld = jsonArrItem.optString("field");
                                            len = jsonArrItem.optInt("length", 0);
                                            if (len >= maxLen) {
                                                maxLen = len;
                                                jsonBestItem = jsonArrItem;
                                            }
                                            if (crmFld.equalsIgnoreCase(itemFld)) {
                                                jsonBestItem = jsonArrItem;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    jsonBestItem = jsonArray.optJSONObject(0);
                                }
                                if (jsonBestItem != null) {
                                    int lenFld = jsonBestItem.optInt("length", 0);
                                    if (lenFld > 0) {
                                        if (value.length() > lenFld) {
                                            Log.e("CardData", "sendToSalesForceCrm; Warning: cut field: " + crmFld, 5);
                                            value = value.substring(0, lenFld - 1);
                                        }
                                    }
                                    String type =  jsonBestItem.optString("crm_type");
                                    if ("boolean".equalsIgnoreCase(type)) {
                                        jo.put(crmFld, "Yes".equalsIgnoreCase(value)); // for the new check box
                                        continue;
                                    }
                                }
                            }
                            jo.put(crmFld, value);
                        }
                    }
                }
            } //for
            descr = descr + " " + descrOnlyEmail;
            descr = descr.trim();
            if (!TextUtils.isEmpty(descr)) {
                jo.put(descrFieldCrm, descr);
            }
        } else {
            if (bcrFieldsForSalesForceCrm.length != crmFieldsForSalesForceCrm.length) {
                Log.e("CardData", "sendToSalesForceCrm; bcrFieldsForSalesForceCrm.length != crmFieldsForSalesForceCrm.length");
                return false;
            }
            ErrorLog.Clear();
            jo = getSalesForceDataJson(mContext, isLeadModule, token);
            if (jo == null) {
                return false;
            }
            if (Utils.isLaunchAuthorize(mContext)) {
                return false;
            }
            if (!isLeadModule) {
                if (Utils.isSalesForceNewAuthorize(mContext)) {
                    token = Crm.getCrmKey(mContext);
                } else {
                    //reauthorize
                    token = Crm.salesForceCrmGetToken(mContext, login, pass, key);
                }
                if (TextUtils.isEmpty(token)) {
                    return false;
                }
            }
            descrFieldCrm = "Description";
            descr = jo.optString("Description");
        }
        String modName = (!isLeadModule) ? "contact" : "lead";

        url = Crm.getCrmUrl(mContext);

        url = Crm.getSalesForceCrmApiSaveUrl(url, String.format("%ssobjects/%s/", "services/data/v55.0/", modName));

        Log.d("CardData", "sendToSalesForceCrm; url = " + url + "; jsonData = " + jo.toString(), 5);
        ErrorLog.Clear();

        String[] data = Crm.salesforceRequest(mContext, token, url, 3, jo.toString(), true);
        if (data == null) {
            return false;
        }
        int responseCode = Utils.strToInt(data[0], 0);
        String resdata = data[1];
        JSONObject jSO;

        if (responseCode == 201) {
            if (TextUtils.isEmpty(resdata)) {
                return false;
            }
            jSO = new JSONObject(resdata);
            if (jSO.getBoolean("success")) {

                if (arrExcludeSalesForceFld != null) {
                    Log.d("CardData", "sendToSalesForceCrm; with exclude fields ", 5);
                }

                String idCreateObject = jSO.optString("id");

                if (idCreateObject == null) {
                    return false;
                }
                if (Utils.isRemainder(mContext)) {
                    remindSalesForceCreate(mContext, token, idCreateObject);
                }

                if (Utils.isCampaign(mContext)) {
                    addContactToCampaign(mContext, token, idCreateObject, isLeadModule);
                }
                String json = getField("Attach", 0);

                if (TextUtils.isEmpty(json)) {
                    return true;
                } else {
                     try {
                         boolean isOkFiles = false;
                         JSONArray jsonArray = new JSONArray(json);
                         int len = jsonArray.length();
                         if (len > 0) {
                             JSONObject jItem;
                             for (int i = 0; i < jsonArray.length(); i++) {
                                 jItem = jsonArray.getJSONObject(i);
                                 if (jItem == null) {
                                     Log.e("CardData", "sendToSalesForceCrm; attach file null json: item " + i);
                                     continue;
                                 }

                                 String procFile = jItem.optString("filePath");

                                 value = salesForceAttachFiles(mContext, token, procFile, String.format("%s_%d.", jItem.optString("cardNote"), i), idCreateObject, isLeadModule);
                                 if (TextUtils.isEmpty(value)) {
                                    Log.e("CardData", "sendToSalesForceCrm; attach file Error item " + i);
                                    jItem.put("crm_path", "");
                                    showToastAttachError(mContext);
                                 } else {
                                    jItem.put("crm_path", value);
                                    isOkFiles = true;
                                 }
                             }
                         }
                         if (isOkFiles) {
                             descrOnlyEmail = getPartDescrAboutAttach(jsonArray);
                             if (!salesforceUpdateDescription(mContext, token, descrFieldCrm, idCreateObject, descrOnlyEmail, isLeadModule, descr)) {
                                 Log.e("CardData", "sendToSalesForceCrm attach descr update Er");
                             }
                         }
                    } catch (Exception e) {
                        Log.e("CardData", "sendToSalesForceCrm; E56: " + e.getMessage());
                    }
                }
                return true;
             } else {
                 jSO = jSO.getJSONObject("error");
                 descr  = jSO.optString("message");
                 descrOnlyEmail = jSO.optString("code");
                 ErrorLog.set(responseCode, descrOnlyEmail, descr, false, ErrorLog.TypeTask.SAVE);
                 Log.e("CardData", "sendToSalesForceCrm; Error code: " + descrOnlyEmail + "; message: " + descr, 5);
             }
         } else if (Utils.isSalesForceNewAuthorize(mContext) && responseCode == 401 &&
                 (resdata.contains("INVALID_SESSION_ID") || resdata.contains("INVALID_HEADER_TYPE"))) {
             descrOnlyEmail = Crm.salesForceCrmGetTokenNew(mContext, key);
             if (TextUtils.isEmpty(descrOnlyEmail)) {
                 return false;
             } else {
                 return sendToSalesForceCrm(mContext, login, pass, key);
             }
         } else {
            try {
                jsonArray1 = new JSONArray(resdata);
                jSO = jsonArray1.getJSONObject(0);
                if (jSO == null) {
                    throw new Exception("Error read JObject!");
                }
                descrOnlyEmail = jSO.optString("errorCode", "");
                if (TextUtils.isEmpty(descrOnlyEmail)) {
                    throw new Exception("Error read errorCode");
                }
                descr = jSO.optString("message", "");
                if (TextUtils.isEmpty(descr)) {
                    throw new Exception("Error read message");
                }
                if (responseCode == 400) {
                    if ("INVALID_FIELD".equalsIgnoreCase(descrOnlyEmail)) {
                        // the rejected field name is quoted in the message
                        value = Utils.hidePartStr(descr, "(.*\\\')(\\w+)\\\'.*$", 1, "").trim();
                        if (!TextUtils.isEmpty(value)) {
                            if (!addFieldToExcludeArrSalesForce(value)) {
                                ErrorLog.set(responseCode, descrOnlyEmail, descr, true, ErrorLog.TypeTask.SAVE);
                                return false;
                            } else {
                                //resend without the rejected field
                                return sendToSalesForceCrm(mContext, login, pass, key);
                            }
                        }
                    } else if ("FIELD_INTEGRITY_EXCEPTION".equalsIgnoreCase(descrOnlyEmail) && !CrmData.isMultiMode()) {
                        descr = String.format("%s\n\n%s", mContext.getString(R.string.setting_cust_fields), descr);
                    }
                }
                strArr = Utils.getSmartDescriptionError(mContext, "salesforcecrm", responseCode, descrOnlyEmail, descr);
                ErrorLog.set(responseCode, strArr[0], strArr[1], strArr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                return false;
            } catch (Exception e) {
                ErrorLog.set(responseCode, "", e.getMessage(), false, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", String.format("sendToSalesForceCrm Error code: %d; message: %s", responseCode, e.getMessage()));
            }
        }
        return false;
    }

    private String getPartDescrAboutAttach(JSONArray jsonArray1) {
        String descr = "";
        String oldCardNote;
        oldCardNote = "";
        try {
            for (int i = 0; i < jsonArray1.length(); ++i) {
                JSONObject jSO = jsonArray1.getJSONObject(i);
                if (jSO == null) {
                    continue;
                }
                String tmp = jSO.optString("crm_path");
                if (!TextUtils.isEmpty(tmp)) {
                    String cardNote = jSO.optString("cardNote");
                    if (cardNote.equalsIgnoreCase(oldCardNote)) {
                        descr = String.format("%s, %s", descr, tmp);
                    } else {
                        String separator = ";"+"\r";
                        if (TextUtils.isEmpty(descr)) {
                             separator = "";
                        }
                        descr = String.format("%s%s%s: %s", descr, separator, cardNote, tmp);
                        oldCardNote = cardNote;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("getPartDescrAboutAttach E: %s", e.getMessage()));
            return "";
        }
        return descr;
    }

    private String salesForceAttachFiles(Context mContext, String token, String procFile, String recordName, String recordId, boolean isLead) {
        String responsePart, context;
        JSONObject jo;

        if (TextUtils.isEmpty(token)) {
            return "";
        }
        responsePart = Utils.fileToBase64(procFile);
        if (TextUtils.isEmpty(responsePart)) {
            return "";
        }
        jo = new JSONObject();
        try {
            jo.put("ParentId", recordId);
            jo.put("Name", recordName + Utils.getFileExt(procFile));
            jo.put("body", responsePart);

            context = CrmData.getCrmUrl(mContext);

            String url = Crm.getSalesForceCrmApiSaveUrl(context, String.format("%s%s/", "services/data/v55.0/sobjects/", "Attachment"));

            Log.d("CardData", "addFileToContactInSalesForceCrm url: " + url);

            String[] data = Crm.salesforceRequest(mContext, token, url, 3, jo.toString(), true);
            if (data == null) {
                return "";
            }
            int responseCode = Utils.strToInt(data[0], 0);
            responsePart = data[1];

           if (responseCode == 201) {
                JSONObject jSO = new JSONObject(responsePart);
                if (jSO.getBoolean("success")) {
                    recordId = jSO.getString("id");
                    url = Crm.getSalesForceCrmApiSaveUrl(context, recordId);
                    Log.d("CardData", "addFileToContactInSalesForceCrm; attachment url: " + url);
                    return url;
                }
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("addFileToContactInSalesForceCrm E: %s", e.getMessage()));
        }
        return "";
    }

    public boolean salesforceUpdateDescription(Context mContext, String token, String FieldName, String recordId, String descr, boolean isLead, String descr1) throws JSONException{
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        String attachLine = descr1 + "\r" + descr;
        String modName = (isLead) ? "lead" : "contact";
        String urlSend =  CrmData.getCrmUrl(mContext);

        modName = modName + "/" + recordId;

        urlSend = Crm.getSalesForceCrmApiSaveUrl(urlSend, String.format("%s%s/", "services/data/v55.0/sobjects/", modName));
        JSONObject newrecord = new JSONObject();
        newrecord.put(FieldName, attachLine);
        Log.d("CardData", "salesforceUpdateDescription url: " + urlSend);
        Log.d("CardData", "salesforceUpdateDescription new path: " + descr);

        // PATCH is sent as POST with the method override parameter
        final RestClient restClient = new RestClient(urlSend);
        restClient.setEnableTLS_1_1(true);
        restClient.addHeader("Content-Type", "application/json");
        restClient.addHeader("Authorization", "Bearer" + " " + token);
        restClient.addParam("_HttpMethod", "PATCH");
        restClient.setJSON(newrecord);
        try {
            restClient.execute(RestClient.POST_JSON_METHOD);
        } catch (Exception e) {
            Log.e("CardData", "salesforceUpdateDescription; E: " + e.getMessage());
            return false;
        }
        Log.d("CardData", "salesforceUpdateDescription code: " + restClient.getResponseCode());

        return restClient.getResponseCode() == 204;
    }

    private void remindSalesForceCreate(Context mContext, String token, String recordId) {
        String url;
        JSONObject jo;

        try {
            jo = new JSONObject();
            jo.put("Priority", "Normal");
            jo.put("Status", "Not started");

            String remindDescr = Crm.getPrefsByKey(mContext, "remind_descr");
            if (!TextUtils.isEmpty(remindDescr)) {
                jo.put("Description", remindDescr);
            }

            jo.put("WhoId", recordId);
            jo.put("Subject", mContext.getString(R.string.remind_subj));
            jo.put("IsReminderSet", true);
            Calendar c = Calendar.getInstance();
            long miliseconds = c.getTimeInMillis();
            int minutes = Crm.getIntPrefsByKey(mContext, "remind_task_value");
            if (minutes < 0) {
                minutes = 0;
            }
            miliseconds = miliseconds + (minutes * 60L * 1000L);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            jo.put("ReminderDateTime", df.format(new Date(miliseconds)).replaceAll("[\\s]", "T"));
            jo.put("ActivityDate", df.format(new Date(miliseconds)).replaceAll("(\\s\\S+)$", ""));

            url = Crm.getCrmUrl(mContext);

            url = Crm.getSalesForceCrmApiSaveUrl(url, String.format("%ssobjects/%s/", "services/data/v55.0/", "task"));

            Log.d("CardData", "remindSalesForceCreate url: " + url + "; jo: " + jo.toString());

            Crm.salesforceRequest(mContext, token, url, 3, jo.toString(), true);
        } catch (Exception e) {
            Log.e("CardData", String.format("remindSalesForceCreate; E %s", e.getMessage()));
        }
    }

    private void addContactToCampaign(final Context context, final String contactId, final String recordId, boolean isLead) {

        if (TextUtils.isEmpty(contactId)) {
            return;
        }

        final String campaign_id = Crm.getTmp2Value(context, "campaign_id");
        if (TextUtils.isEmpty(campaign_id))
            return;

        final JSONObject jo = new JSONObject();

        try {
            jo.put("CampaignId", campaign_id);

            if (isLead)
                jo.put("LeadId", recordId);
            else
                jo.put("ContactId", recordId);


            jo.put("Status", "Sent");

            String url = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), String.format("%s%s/", "services/data/v55.0/sobjects/", "CampaignMember"));
            Log.d("CardData", "addContactToCampaign url: " + url + "; jo: " + jo.toString());

            Crm.salesforceRequest(context, contactId, url, 3, jo.toString(), true);

        } catch (Exception e) {
            Log.e("CardData", String.format("addContactToCampaign E: %s", e.getMessage()));
        }
    }

    private boolean addFieldToExcludeArrSalesForce(String fieldName) {

        if (TextUtils.isEmpty(fieldName))
            return false;
        if (arrExcludeSalesForceFld == null) {
            arrExcludeSalesForceFld = new String[]{fieldName};
            return true;
        }

        if (arrExcludeSalesForceFld.length > 10)
            return false;

        // Check if the string is already in the array.
        for (int i = 0; i < arrExcludeSalesForceFld.length; i++) {
            if (fieldName.equalsIgnoreCase(arrExcludeSalesForceFld[i])) {
                return false;
            }

        }

        String[] newArr = new String[arrExcludeSalesForceFld.length + 1];
        System.arraycopy(arrExcludeSalesForceFld, 0, newArr, 0, arrExcludeSalesForceFld.length);
        newArr[newArr.length - 1] = fieldName;

        arrExcludeSalesForceFld = new String[newArr.length];
        System.arraycopy(newArr, 0, arrExcludeSalesForceFld, 0, newArr.length);

        return true;
    }

    private String corectionStringForSearch(String str) {

        char[] escCharArr = {'\\', '?', '&', '|', '!', '{', '}', '[', ']', '(', ')', '^', '~', '*', ':',  '"', '\'', '+', '-'};

        if (TextUtils.isEmpty(str))
            return str;

        String outStr = str;

        for (char escChar : escCharArr) {

            outStr = corectionStrOnChar(outStr, escChar);
        }

        return outStr;
    }

    private String corectionStrOnChar(String outStr, char escChar) {

        int numChar = outStr.indexOf(escChar);

        if (numChar < 0)
            return outStr;

        return String.format("%s\\%s%s", outStr.substring(0, numChar), escChar, corectionStrOnChar(outStr.substring(numChar + 1, outStr.length()), escChar));
    }

    private String searchSalesForceAccountId(final Context context, String company, String contactId) {

        String acc_id = null;

        try {
            String companyName = corectionStringForSearch(company);

            String soql = "FIND {" + companyName + "} IN Name Fields RETURNING account(id,Name)";

            final JSONArray jaParams = new JSONArray();

            final JSONObject params = new JSONObject();
            params.put("value", soql);
            params.put("key", "q");
            jaParams.put(0, params);

            final JSONObject jsFields = new JSONObject();
            jsFields.put("isParam", true);
            jsFields.put("params", jaParams);

            String url = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context), String.format("%ssearch/", "services/data/v55.0/"));
            Log.d("CardData", "searchSalesForceAccountId url: " + url + ";  company: " + companyName);

            String response[] = Crm.salesforceRequest(context, contactId, url, 1, jsFields.toString(), true);

            if (response == null)
                return "";

            if ("200".equalsIgnoreCase(response[0])) {
                JSONObject jsonObject = new JSONObject(response[1]);
                JSONArray oFound = jsonObject.optJSONArray("searchRecords");
                int cnt = oFound.length();
                if (cnt == 0)
                    return "";

                for (int i = 0; i < cnt; i++) {
                    JSONObject object = (JSONObject) oFound.get(i);
                    String object_name = object.getString("Name");
                    // the escaped search string is only for the query, names are compared unescaped
                    if (company.equalsIgnoreCase(object_name)) {
                        acc_id = object.optString("Id");
                        //found with such name
                        return acc_id;
                    }
                }
                return "";
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("searchSalesForceAccountId E: %s", e.getMessage()));
        }

        return acc_id;
    }

    private String addSalesForceAccount(final Context context, String company, String contactId) {

        String acc_id = "";

        try {
            String url = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context), String.format("%ssobjects/%s/", "services/data/v55.0/", "account"));
            final JSONObject jo = new JSONObject();
            jo.put("name", company);

            Log.d("CardData", "addSalesForceAccount url: " + url + "; jo: " + jo.toString());

            String response[] = Crm.salesforceRequest(context, contactId, url, 3, jo.toString(), true);

            if (response == null)
                return "";

            if ("201".equalsIgnoreCase(response[0])) {
                JSONObject object = new JSONObject(response[1]);
                if (object.optBoolean("success")) {
                    acc_id = object.getString("id");
                    return acc_id;
                }
            }

        } catch (Exception e) {
            Log.e("CardData", String.format("addSalesForceAccount E: %s", e.getMessage()));
        }

        return null;
    }

    private String getSalesForceAccountId(Context context, String company, String contactId) {

        if (TextUtils.isEmpty(company.trim())) {
            return "";
        }

        String acc_id = searchSalesForceAccountId(context, company, contactId);

        if (acc_id == null)
            return null;

        if (!TextUtils.isEmpty(acc_id)) {
            // found with such name
            Log.d("CardData", String.format("getSalesForceAccountId found Id: %s", acc_id));
            return acc_id;
        }

        //не нашел - добавим
        acc_id = addSalesForceAccount(context, company, contactId);

        return acc_id;
    }

    private JSONObject getSalesForceDataJson(Context context, boolean isContact, String contactId) {

        Log.d("CardData", "getSalesForceDataJson");

        boolean isExcludeFields = (arrExcludeSalesForceFld != null);

            final JSONObject jo = new JSONObject();
        try {
            String middleName = "";
            String department = "";
            String cardNote = "";
            String additionalEmails = "";


            for (int i = 0; i < bcrFieldsForSalesForceCrm.length; i++) {

                String bcrFieldValue = getField(bcrFieldsForSalesForceCrm[i], 0);

                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("MiddleName")) {
                    middleName = bcrFieldValue;
                    continue;
                }

                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("JobDepartment") && isContact) {
                    department = bcrFieldValue;
                    continue;
                }

                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                    bcrFieldValue = String.format("%s %s", bcrFieldValue, middleName).trim();
                }

                if (isContact && bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department)) {
                    bcrFieldValue = String.format("%s (%s)", bcrFieldValue, department).trim();
                }


                String fieldForSalesforce = crmFieldsForSalesForceCrm[i];

                if (TextUtils.isEmpty(bcrFieldValue))
                    continue;

                if (!isContact) {

                    if (fieldForSalesforce.equalsIgnoreCase("Status")) {
                        continue;
                    } else if (fieldForSalesforce.equalsIgnoreCase("Website")) {
                        continue;
                    } else if (fieldForSalesforce.equalsIgnoreCase("Latitude")) {
                        continue;
                    } else if (fieldForSalesforce.equalsIgnoreCase("Longitude")) {
                        continue;
                    } else if (fieldForSalesforce.equalsIgnoreCase("Company")) {
                        // the company goes in as the Id of a found or newly created account
                        String company = bcrFieldValue.replaceAll("[!{}():%^-]", "").trim();
                        if (TextUtils.isEmpty(company))
                            continue;

                        String acc_id = getSalesForceAccountId(context, company, contactId);

                        if (!TextUtils.isEmpty(acc_id) ) {
                            // добавим id контрагента в json
                            jo.put("accountid", acc_id);
                        }

                        continue;
                    } else if (fieldForSalesforce.equalsIgnoreCase("Street") ||
                            fieldForSalesforce.equalsIgnoreCase("City") ||
                            fieldForSalesforce.equalsIgnoreCase("State") ||
                            fieldForSalesforce.equalsIgnoreCase("Country") ||
                            fieldForSalesforce.equalsIgnoreCase("PostalCode")) {

                        // address fields go to the mailing address
                        fieldForSalesforce = "Mailing" + fieldForSalesforce;
                    }
                }

                if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Email")) {
                    if (!Utils.isEmailValid(bcrFieldValue)) {

                        String emails[] = Utils.getEmailsArrFromLine(bcrFieldValue);
                        if (emails == null) {
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + bcrFieldValue, "", true, ErrorLog.TypeTask.SAVE);
                            return null;
                        } else {
                            bcrFieldValue = emails[0];

                            if (emails.length > 1) {
                                additionalEmails = context.getString(R.string.additional_email) + " ";

                                for (int e = 1; e < emails.length; e++) {
                                    additionalEmails += emails[e] + "; ";
                                }
                            }
                        }
                    }
                }

                if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Title")) {
                    if (bcrFieldValue.length() > 127) {
                        bcrFieldValue = bcrFieldValue.substring(0, 126);
                    }
                }

                if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Description")) {
                    if (!TextUtils.isEmpty(additionalEmails))
                        bcrFieldValue = additionalEmails + "\r" + bcrFieldValue;

                    if (!TextUtils.isEmpty(cardNote))
                        bcrFieldValue = bcrFieldValue + "\r" + cardNote;
                }


                if ( isExcludeFields ) {
                    if (!foundFieldInExcludeSalesForce(fieldForSalesforce)) {
                        jo.put(fieldForSalesforce, bcrFieldValue);
                    }else {
                        cardNote = String.format("%s%s:%s\r", cardNote, fieldForSalesforce, bcrFieldValue);
                    }

                }else {
                    jo.put(fieldForSalesforce, bcrFieldValue);
                }
            }

        } catch (Exception e) {
            Log.e("CardData", "Create JSON  error " + e.getMessage());
            ErrorLog.set(0, "Create JSON  error " + e.getMessage(), "", false, ErrorLog.TypeTask.SAVE);
            return null;
        }
        return jo;

    }

    private boolean foundFieldInExcludeSalesForce(String fld) {

        for (int i = 0; i < arrExcludeSalesForceFld.length; i++ ) {
            if (fld.equalsIgnoreCase(arrExcludeSalesForceFld[i])) {
                Log.d("CardData", "Exclude field - " + fld, 5);
                return true;
            }
        }

        return false;
    }

    private boolean sendToBpmOnlineCrm(final Context context, final String apiToken, final String fileName, final String cardId) throws Exception {

        String response[] = null;

        try {

            boolean isLeadSave = Crm.isLeadNeedSave(context);

            Log.d("CardData", String.format("sendToBpmOnlineCrm; isLeadSave: %s", isLeadSave));

            if (isLeadSave)
                response = bpmAddLead(context, fileName, true);
            else
                response = bpmAddContact(context, fileName, true);

            if (response == null)
                return false;

            if ("201".equalsIgnoreCase(response[0])) {

                JSONObject jsResponse = new JSONObject(response[1]);
                String contactId1 = jsResponse.optJSONObject("d").optString("Id");
                Log.d("CardData", String.format("sendToBpmOnlineCrm; contactId: %s", contactId1));
                if (TextUtils.isEmpty(contactId1))
                    return true;

                String attachField = getField("Attach", 0);
                if (!TextUtils.isEmpty(attachField)) {
                    JSONArray ja = new JSONArray(attachField);
                    if (ja.length() > 0) {
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            if (jo == null) {
                                Log.e("CardData", String.format("sendToBpmOnlineCrm; attach file null json: item %d", i));
                                continue;
                            }

                            if (!bpmAttachFiles(context, jo.optString("filePath"), String.format("%s_%d.", jo.optString("cardNote"),i), contactId1,isLeadSave)) {
                                showToastAttachError(context);
                            }

                        }
                    }
                }
                return true;

            } else {
                ErrorLog.set(Integer.parseInt(response[0]), "", response[1], false, ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("sendToBpmCrm; Error code: %s; message: %s", response[0], response[1]));
        }

        return false;
    }

    private String[] bpmAddLead(final Context context, String fileName, boolean needContactData) throws Exception {
        String[] crmFieldsForBpmLeadCrm = {
                "MiddleName",
                "GivenName",
                "Contact",
                "BusinesPhone",
                "MobilePhone",
                "Fax",
                "LeadName",
                "add Department",
                "FullJobTitle",
                "Website",
                "Email",
                "Address",
                "CityId",
                "RegionId",
                "Zip",
                "CountryId",
                "soc",
                "soc",
                "soc",
                "soc",
                "Notes"
        };

        if (bcrFieldsForBpmCrm.length != crmFieldsForBpmLeadCrm.length) {
            Log.e("CardData", String.format("bpmAddLead; crmFieldsForBpmLeadCrm.length != bcrFieldsForBpmCrm.length"));
            return null;
        }

        final JSONObject jo = new JSONObject();
        String cardNote = "";
        String[] response;
        String firstName = "";
        String middleName = "";
        String department = "";

        for (int i = 0; i < bcrFieldsForBpmCrm.length; i++) {
            String fieldValue = getField(bcrFieldsForBpmCrm[i], 0).trim();
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(fieldValue)) {
                middleName = fieldValue;
                continue;
            }

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("FirstName")) {
                firstName = String.format("%s %s", fieldValue, middleName).trim();
                continue;
            }

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("LastName")) {
                fieldValue = String.format("%s %s", firstName, fieldValue).trim();
            }

            if (crmFieldsForBpmLeadCrm[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(fieldValue)) {
                cardNote += bcrFieldsForBpmCrm[i] + ": " + fieldValue + "; \r";
                continue;

            }

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Country") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("Region") ||
                    bcrFieldsForBpmCrm[i].equalsIgnoreCase("City")) {

                if (TextUtils.isEmpty(fieldValue))
                    continue;

                String fldId = bpmGetIdFromTitle(context, bcrFieldsForBpmCrm[i], fieldValue);
                if (!TextUtils.isEmpty(fldId)) {
                    jo.put(crmFieldsForBpmLeadCrm[i], fldId);
                } else {
                    cardNote += bcrFieldsForBpmCrm[i] + ": " + fieldValue + "; \r";
                }
                continue;
            }

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Company")) {
                String contragentId = bpmSearchOrCreateContragent(context, fieldValue);
                if (!TextUtils.isEmpty(contragentId)) {
                    jo.put("QualifiedAccountId", contragentId);
                }
                jo.put("Account", fieldValue);
                continue;
            }

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobDepartment")) {
                department += fieldValue;
                continue;
            }

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobPosition")) {
                if (!TextUtils.isEmpty(department)) {
                    fieldValue = department + " " + fieldValue;
                }
            }

            if (!TextUtils.isEmpty(fieldValue) &&
                    (bcrFieldsForBpmCrm[i].equalsIgnoreCase("StreetAddress") ||
                            bcrFieldsForBpmCrm[i].equalsIgnoreCase("ZipCode") ||
                            bcrFieldsForBpmCrm[i].equalsIgnoreCase("Work") ||
                            bcrFieldsForBpmCrm[i].equalsIgnoreCase("Fax"))) {

                cardNote += bcrFieldsForBpmCrm[i] + ": " + fieldValue + "; \r";
                continue;
            }

            if ( crmFieldsForBpmLeadCrm[i].equalsIgnoreCase("Notes")) {
                fieldValue = String.format("%s %s", fieldValue, cardNote).trim();
            }

            if (!TextUtils.isEmpty(fieldValue)) {
                jo.put(crmFieldsForBpmLeadCrm[i], fieldValue);
            }
        }

        jo.put("LeadTypeId", "ec4a62b5-9cf0-4e54-abd6-cf509001b2c5"); //static value for field LeadTypeId

        String lastName = getField("LastName", 0);
        if (TextUtils.isEmpty(lastName)) {
            Log.e("CardData", "Err - empty LastName");

            String errStr = String.format(context.getString(R.string.prefs_crm_not_filled_msg), context.getString(R.string.LastName));
            CardData.NEED_SEND_ERROR = false;
            ErrorLog.set(0, errStr, "", true, ErrorLog.TypeTask.SAVE);
            return null;
        }

        Log.d("CardData", "json - " + jo.toString());

        response = requestToBpmCrm(context,"LeadCollection/", 3, jo.toString(), true);

        return response;
    }

    private String bpmGetIdFromTitle(final Context context, String fieldName, String title) throws Exception{

        String prefUrl = "CityCollection";
        if (fieldName.equalsIgnoreCase("country"))
            prefUrl = "CountryCollection";
        else if (fieldName.equalsIgnoreCase("region"))
            prefUrl = "RegionCollection";

        String resultCode;

        // single quotes are doubled to keep the title inside the OData string literal
        String request = "$select=Id, Name&$filter=substringof('" + title.replace("'", "''") + "', Name)";

        String[] response =  requestToBpmCrm(context, prefUrl, 1, request, true);

        resultCode = response[0];

        String findedStr = response[1];

        if ("200".equalsIgnoreCase(resultCode)) {

            Log.d("CardData", "bpmGetIdFromTitle; response = " + findedStr, 5);

            JSONObject oFound = new JSONObject(findedStr);
            JSONObject oData = oFound.optJSONObject("d");
            JSONArray jsArr = oData.optJSONArray("results");
            if (jsArr.length() > 0) {
                return jsArr.getJSONObject(0).optString("Id");
            }else{
                return "";
            }
        }

        return "";
    }

    // добавление контакта в bpmonline CRM
    private String[] bpmAddContact(Context context, String email, boolean needComment) throws Exception {
        String[] bpmonlineFieldsForBpmContactCrm = new String[]{
                "MiddleName", "GivenName", "Surname", "Phone", "MobilePhone",
                "add Fax", "add Company", "add Department", "JobTitle", "add Web",
                "Email", "Address", "CityId", "RegionId", "Zip", "CountryId",
                "Skype", "Twitter", "Facebook", "LinkedIn", "Notes"
        };

        if (bcrFieldsForBpmCrm.length != 21) {
            Log.e("CardData", "bpmAddContact; crmFieldsForBpmContactCrm.length != bcrFieldsForBpmCrm.length");
            return null;
        }

        JSONObject json = new JSONObject();
        String Fax = "";
        String Company = "";
        String Department = "";
        String Web = "";
        String Notes = "";

        for (int i = 0; i < bcrFieldsForBpmCrm.length; i++) {
            String fieldValue = getField(bcrFieldsForBpmCrm[i], 0).trim();

            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Fax") && !TextUtils.isEmpty(fieldValue)) {
                Fax += fieldValue;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Company") && !TextUtils.isEmpty(fieldValue)) {
                Company += fieldValue;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobDepartment")) {
                Department += fieldValue;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(Department)) {
                //Department+Position
                fieldValue = Department + " " + fieldValue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Web") && !TextUtils.isEmpty(fieldValue)) {
                Web += fieldValue;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Country")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("Region")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("City")) {
                if (TextUtils.isEmpty(fieldValue)) {
                    continue;
                }
                String id = bpmGetIdFromTitle(context, bcrFieldsForBpmCrm[i], fieldValue);
                if (!TextUtils.isEmpty(id)) {
                    json.put(bpmonlineFieldsForBpmContactCrm[i], id);
                } else {
                    Notes += bcrFieldsForBpmCrm[i] + ": " + fieldValue + "; \r";
                }
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("StreetAddress")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("ZipCode")) {
                if (TextUtils.isEmpty(fieldValue)) {
                    continue;
                }
                Notes += bcrFieldsForBpmCrm[i] + ": " + fieldValue + "; \r";
                continue;
            }

            if (bpmonlineFieldsForBpmContactCrm[i].equalsIgnoreCase("Notes")) {
                //дополнительно добавить в Notes
                if (!TextUtils.isEmpty(Fax)) {
                    fieldValue = String.format("%s;\r\nFax: %s", fieldValue, Fax);
                }
                if (!TextUtils.isEmpty(Web)) {
                    fieldValue = String.format("%s;\r\nWebsite: %s", fieldValue, Web);
                }
                if (!TextUtils.isEmpty(Company)) {
                    fieldValue = String.format("%s;\r\nCompany: %s", fieldValue, Company);
                }
                if (!TextUtils.isEmpty(Notes)) {
                    fieldValue = String.format("%s;\r\n%s", fieldValue, Notes);
                }
            }
            if (!TextUtils.isEmpty(fieldValue)) {
                json.put(bpmonlineFieldsForBpmContactCrm[i], fieldValue);
            }
        }
        Log.d("CardData", "json - " + json.toString());
        return  requestToBpmCrm(context, "ContactCollection", 3, json.toString(), true);
    }

    private String[] requestToBpmCrm(Context context, String path, int method, String params, boolean recursive) {
        String bpmOnlineCrmApiServiceUrl = Crm.getBpmOnlineCrmApiServiceUrl(CrmData.getCrmUrl(context));
        try {
            String ASPXAUTH = CrmData.getCrmSecurityKey(context);
            String token = CrmData.getTmp2Field();
            if (TextUtils.isEmpty(ASPXAUTH)) {
                ASPXAUTH = Crm.bpmOnlineCrmLogin(context,
                        CrmData.getCrmUserName(context),
                        CrmData.getCrmPassword(context),
                        CrmData.getCrmUrl(context));
                if (TextUtils.isEmpty(ASPXAUTH)) {
                    Log.e("CardData", "requestToBpmCrm; ASPXAUTH is empty!");
                    return null;
                }
            }

            Log.d("CardData", "requestToBpmCrm; url = " + bpmOnlineCrmApiServiceUrl + path + ";\n" + "params = " + params, 5);
            RestClient restClient = new RestClient(bpmOnlineCrmApiServiceUrl + path);
            restClient.addHeader("Content-Type", "application/json;odata=verbose");
            restClient.addHeader("Accept", "application/json;odata=verbose");
            restClient.addCookies(".ASPXAUTH", ASPXAUTH);
            if (!TextUtils.isEmpty(token)) {
                restClient.addHeader("BPMCSRF", token);
                restClient.addCookies("BPMCSRF", token);
            }
            if (method == 3 || method == 9) {
                restClient.setJSON(new JSONObject(params));
            } else {
                if (params.contains("&")) {
                    for (String paramRow : params.split("&")) {
                        restClient.addParam(paramRow.split("=")[0], paramRow.split("=")[1]);
                    }
                } else if (!TextUtils.isEmpty(params)) {
                    restClient.addParam(params.split("=")[0], params.split("=")[1]);
                }
            }
            try {
                restClient.execute(method);
            } catch (Exception e) {
                Log.e("CardData", "requestToBpmCrm; E: " + e.getMessage(), 1);
                return null;
            }
            String response = restClient.getResponse();
            int code = restClient.getResponseCode();
            Log.d("CardData", "requestToBpmCrm;  code: " + code + ";  response = " + response);
            if (code == 401 && !TextUtils.isEmpty(Crm.bpmOnlineCrmLogin(context, CrmData.getCrmUserName(context),
                    CrmData.getCrmPassword(context), CrmData.getCrmUrl(context)))) {
                if (recursive) {
                    return requestToBpmCrm(context, path, method, params, false);
                }
            }
            return new String[]{code + "", response};
        } catch (Exception e) {
            Log.e("CardData", "requestToBpmCrm; E: " + e.getMessage(), 1);
            return null;
        }
    }

    private String bpmSearchOrCreateContragent(Context context, String title) throws Exception {
        if (title.isEmpty()) {
            Log.e("CardData", "bpmSearchOrCreateContragent; title is empty");
            return null;
        }
        String idAccount = "";

        try {
            // кавычки в строковом литерале OData удваиваются
            String[] requestResult = requestToBpmCrm(context, "AccountCollection", 1, "$select=Id&$filter=substringof('" + title.replace("'", "''") + "', Name)", true);
            if (requestResult == null) {
                return null;
            }
            String response = requestResult[1];
            String responseCode = requestResult[0];

            if ("200".equalsIgnoreCase(responseCode)) {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject jsonD = jsonObject.optJSONObject("d");
                JSONArray jsonArray = jsonD.optJSONArray("results");
                if (jsonArray.length() > 0) {
                    JSONObject account = jsonArray.getJSONObject(0);
                    // Id первого найденного аккаунта
                    idAccount = account.getString("Id");
                    if (!TextUtils.isEmpty(idAccount)) {
                        return idAccount;
                    }
                }
            }
            Log.d("CardData", "bpmSearchOrCreateContragent; Contragent doesn't found. Creating new one.", 5);
        } catch (Exception e) {
            Log.e("CardData", "bpmSearchOrCreateContragent; E: " + e.getMessage());
        }
        return bpmCreateContragent(context, title);
    }

    private String bpmCreateContragent(Context context, String title) throws Exception {
        try {
            if (title.isEmpty()) {
                Log.e("CardData", "bpmCreateContragent; title is empty");
                return null;
            }
            String[] requestResult = requestToBpmCrm(context, "AccountCollection", 3, new JSONObject().put("Name", title).toString(), true);
            if (requestResult == null) {
                return "";
            }
            String response = requestResult[1];
            String responseCode = requestResult[0];

            if ("201".equalsIgnoreCase(responseCode) || "200".equalsIgnoreCase(responseCode)) {
                if (response == null) {
                    return "";
                }

                JSONObject jsonObject = new JSONObject(response);
                JSONObject jsonD = jsonObject.optJSONObject("d");
                return jsonD.optString("Id");
            }
        } catch (Exception e) {
            Log.e("CardData", "bpmCreateContragent; E: " + e.getMessage());
        }
        return "";
    }

    // старый метод для работы с bpmonline CRM
    private boolean sendToBpmOnlineCrmOld(String bpmUserName, String bpmPassword, String bpmAppUrl) throws Exception {
        String[] crmFieldsForBpmLeadCrm = new String[]{
                "CompanyPlusFullName", "FullName", "Work", "Mobile", "Fax",
                "Company", "JobPosition", "Web", "Email", "StreetAddress",
                "ZipCode", "Description"
        };
        String[] bpmonlineFieldsForBpmLeadCrm = new String[]{
                "LeadName", "Contact", "BusinesPhone", "MobilePhone", "Fax",
                "Account", "FullJobTitle", "Website", "Email", "Address",
                "Zip", "Notes"
        };
        String[] crmFieldsFromDescriptionForBpmLeadCrm = new String[]{
                "skype", "twitter", "facebook", "linkedin", "JobDepartment",
                "Home", "LeadSource"
        };
        String[] crmFieldsFromDescriptionForBpmLeadCrmRus = new String[]{
                "Skype", "Twitter", "Facebook", "LinkedIn", "Department",
                "Home", "Lead Source"
        };
        String[] crmFieldsForBpmLeadContactCrm = new String[]{
                "City", "Region", "Country", "Login"
        };
        String[] bpmonlineFieldsForBpmContactCrm = new String[]{
                "CityId", "RegionId", "CountryId", "OwnerId"
        };
        String[] bpmonlineCollectionForFieldsForBpmContactCrm = new String[]{
                "CityCollection", "RegionCollection", "CountryCollection", "EmployeeCollection"
        };

        JSONObject json = new JSONObject();
        for (int i = 0; i < crmFieldsForBpmLeadCrm.length; i++) {
            String fieldValue = getField(crmFieldsForBpmLeadCrm[i], 0);

            if (crmFieldsForBpmLeadCrm[i].equalsIgnoreCase("Description")) {
                // дописать в Description дополнительные поля с подписями
                for (int k = 0; k < crmFieldsFromDescriptionForBpmLeadCrm.length; k++) {
                    String fDescriptionContent = getField(crmFieldsFromDescriptionForBpmLeadCrm[k], 0);
                    if (!TextUtils.isEmpty(fDescriptionContent)) {
                        fieldValue += crmFieldsFromDescriptionForBpmLeadCrmRus[k] + ": " + fDescriptionContent + "; \r";
                    }
                }
            }

            if (!TextUtils.isEmpty(fieldValue)) {
                json.put(bpmonlineFieldsForBpmLeadCrm[i], fieldValue);
            }
        }

        for (int i = 0; i < crmFieldsForBpmLeadContactCrm.length; i++) {
            String fieldValue = getField(crmFieldsForBpmLeadContactCrm[i], 0);

            // определяем владельца
            if (crmFieldsForBpmLeadContactCrm[i].equalsIgnoreCase("Login")) {
                fieldValue = bpmUserName;
            }

            if (TextUtils.isEmpty(fieldValue)) {
                continue;
            }

            try {
                String id = Crm.getIdByNameForCollectionInBpmOnlineCrm(bpmUserName, bpmPassword, bpmAppUrl,
                        bpmonlineCollectionForFieldsForBpmContactCrm[i], "Name", fieldValue);

                if (TextUtils.isEmpty(id) || id.equalsIgnoreCase("null")) {
                    id = Crm.createIdByNameForCollectionInBpmOnlineCrm(bpmUserName, bpmPassword, bpmAppUrl,
                            bpmonlineCollectionForFieldsForBpmContactCrm[i], "Name", fieldValue);
                }

                if (!TextUtils.isEmpty(id) && !id.equalsIgnoreCase("null")) {
                    json.put(bpmonlineFieldsForBpmContactCrm[i], id);
                }
            } catch (Exception e) {
                ErrorLog.set(0, "", e.getLocalizedMessage(), false, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToBpmOnlineCrm; E: " + e.getMessage());
                return false;
            }
        }

        //отсылаем данные
        String jsonData = json.toString();

        String bpmonlineUrl = Crm.getBpmOnlineCrmApiServiceUrl(bpmAppUrl) + "ContactCollection";

        Log.d("CardData", "sendToBpmOnlineCrm; jsonData = " + jsonData, 5);
        Log.d("CardData", "sendToBpmOnlineCrm; url = " + bpmonlineUrl, 5);

        RestClient restClient = new RestClient(bpmonlineUrl);
        restClient.addHeader("Content-Type", "application/json;odata=verbose");
        restClient.addHeader("Accept", "application/json;odata=verbose");
        restClient.addBaseAuthorization(bpmUserName, bpmPassword);
        restClient.setJSON(json);
        try {
            restClient.execute(RestClient.POST_JSON_METHOD);
        } catch (Exception e) {
            ErrorLog.set(0, "", e.getLocalizedMessage(), false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToBpmOnlineCrm; E: " + e.getMessage());
            return false;
        }
        String response = restClient.getResponse().replaceFirst("\uFEFF", "");
        Log.i("CardData", "sendToBpmOnlineCrm; response = " + response, 5);

        if (restClient.getResponseCode() == 201) {
            return true;
        } else if (response == null) {
            return false;
        }
        try {
            if (restClient.getResponseCode() == 401) {
                // Unauthorized
                JSONObject jsonObject = new JSONObject(response);
                String ErrorMessage = jsonObject.optString("Message");
                String StackTrace = jsonObject.optString("StackTrace");
                String ErrorCode = jsonObject.optString("ExceptionType");

                ErrorLog.set(restClient.getResponseCode(), "ExceptionType: " + ErrorCode + "; StackTrace: " + StackTrace, ErrorMessage,
                        true, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToBpmOnlineCrm; Error message: " + ErrorMessage + "; StackTrace: " + StackTrace + "; ExceptionType: " + ErrorCode, 1);
            } else if (restClient.getResponseCode() == 403) {
                // Forbidden
                ErrorLog.set(restClient.getResponseCode(), "Access denied", response, true, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToBpmOnlineCrm; Error Message" + response + "; Code: Access denied");
            } else if (restClient.getResponseCode() == 500) {
                // Server Internal Error
                JSONObject jsonObject = new JSONObject(response);
                JSONObject jsonINError = jsonObject.getJSONObject("error");
                String ErrorCode = jsonINError.optString("code");
                JSONObject jsonINnerror = jsonINError.getJSONObject("innererror");
                String ErrorMessage = jsonINnerror.optString("message");
                String StackTrace = jsonINnerror.optString("stacktrace");
                String ExceptionType = jsonINnerror.optString("type");
                JSONObject jsonINInternalexception = jsonINnerror.getJSONObject("internalexception");
                String ErrorInternalError = jsonINInternalexception.getString("message");

                ErrorLog.set(restClient.getResponseCode(), ErrorCode, ErrorInternalError,
                        true, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToBpmOnlineCrm; Error Internalexception: " + ErrorInternalError + "; Message" + ErrorMessage
                        + "; StackTrace: " + StackTrace + "; ExceptionType: " + ExceptionType);
            }
        } catch (Exception e) {
            ErrorLog.set(restClient.getResponseCode(), e.getLocalizedMessage(), "", false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToBpmOnlineCrm; E0:" + e.getLocalizedMessage());
        }
        return false;
    }

    private String bitrixGetCompanyId(Context context, String Company) {
        if (TextUtils.isEmpty(Company)) {
            return "";
        }
        try {
            String bitrixWebHook = Crm.getCrmPassword(context);
            String resultUrl = Crm.bitrixGetUrlWithWebhook(bitrixWebHook, false);
            if (TextUtils.isEmpty(resultUrl)) {
                return "";
            }
            RestClient restClient = new RestClient(resultUrl + "/crm.company.list/");
            restClient.addParam("filter[%25TITLE]", Company);
            restClient.addParam("select[1]", "TITLE");
            restClient.addParam("select[2]", "ID");
            restClient.execute(RestClient.GET_METHOD);
            if (restClient.getResponseCode() == 200) {
                try {
                    String response = restClient.getResponse();
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonR = jsonObject.getJSONArray("result");
                    if (jsonR.length() > 0) {
                        for (int i = 0; i < jsonR.length(); i++) {
                            JSONObject resultObject = jsonR.getJSONObject(i);
                            String resultCompany = resultObject.optString("TITLE");
                            //ищем такую же фирму (="лайк"-поиск может вернуть много похожих)
                            if (!TextUtils.isEmpty(resultCompany) && resultCompany.equalsIgnoreCase(Company)) {
                                String id = resultObject.getString("ID");
                                Log.d("CardData", "bitrixGetCompanyId; find company: " + Company);
                                return id;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("CardData", "bitrixGetCompanyId; E1: " + e.getMessage());
                }
            }
            restClient = new RestClient(resultUrl + "/crm.company.add/");
            restClient.addParam("fields[TITLE]", Company);
            restClient.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            String response;
            int R;
            Log.d("CardData", "bitrixGetCompanyId; try add company: " + Company);
            restClient.execute(RestClient.POST_METHOD);
            response = restClient.getResponse();
            Log.d("CardData", "bitrixGetCompanyId; response = " + response, 5);
            R = restClient.getResponseCode();
            if (R == 200) {
                JSONObject jsonObject = new JSONObject(response);
                int id = jsonObject.getInt("result");
                return id + "";
            }
        } catch (Exception e) {
            Log.e("CardData", "bitrixGetCompanyId; E2: " + e.getMessage());
        }
        return "";
    }

    private boolean sendToBitrix24(Context context, String webHookName, String keyWebHook) throws Exception {
        final String TAG = "CardData";

        if (!TextUtils.isEmpty(webHookName)) {
            String message = context.getString(R.string.dlg_bitrix_refresh_connect);
            Crm.saveCrmAccountInfo(context, "http://", "", "", "",
                    "", true);
            ErrorLog.set(0, message, "", false, ErrorLog.TypeTask.SAVE);
            if (!CrmData.isMultiMode()) {
                context.startActivity(new Intent(context, CrmPreferencesActivity.class));
            }
            return false;
        }

        String[] keys = {"FirstName", "LastName", "MiddleName", "Work", "Mobile", "Fax", "Company", "JobPosition",
                "Skype", "Web", "Twitter", "Facebook", "Linkedin", "Email", "StreetAddress", "City", "Region",
                "ZipCode", "Country", "DescrWithoutUrls"};

        String[] fields = {"NAME", "LAST_NAME", "SECOND_NAME", "PHONE",
                "PHONE", "PHONE", "COMPANY_TITLE", "POST",
                "IM", "WEB", "WEB", "WEB",
                "LINKEDIN", "EMAIL", "ADDRESS", "ADDRESS_CITY",
                "ADDRESS_REGION", "ADDRESS_POSTAL_CODE", "ADDRESS_COUNTRY",
                "COMMENTS"};

        String serverUrl = Crm.bitrixGetUrlWithWebhook(keyWebHook, false);
        if (TextUtils.isEmpty(serverUrl)) {
            NEED_SEND_ERROR = false;
            ErrorLog.set(0, context.getString(R.string.bitrix_webhook_error), "", true, ErrorLog.TypeTask.SAVE);
            return false;
        }
        boolean leadNeedSave = Crm.isLeadNeedSave(context);
        String partUrl = (leadNeedSave) ? "/crm.lead.add/" : "/crm.contact.add/";
        RestClient client = new RestClient(serverUrl + partUrl);

        String fullUrl = Crm.bitrixGetUrlWithWebhook(keyWebHook, true);
        fullUrl += partUrl;
        Log.d(TAG, "sendToBitrix24 url = " + fullUrl, 5);

        int phones = 0;
        int web = 0;

        String noteText = ""; // put into notes text without urls
        for (int i = 0; i < keys.length; i++) {
            String key = getField(keys[i], 0);
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            if (fields[i].equalsIgnoreCase("phone")) {
                client.addParam(String.format("fields[%s][%d][%s]", fields[i], phones, "VALUE"), key);
                client.addParam(String.format("fields[%s][%d][%s]", fields[i], phones, "VALUE_TYPE"), keys[i]);
                phones++;
            } else
            if (fields[i].equalsIgnoreCase("web")) {
                client.addParam(String.format("fields[%s][%d][%s]", fields[i], web, "VALUE"), key);
                if (!TextUtils.isEmpty(keys[i])) client.addParam(String.format("fields[%s][%d][%s]", fields[i], web, "VALUE_TYPE"), keys[i]);
                web++;
            } else
            if (fields[i].equalsIgnoreCase("LINKEDIN")) {
                client.addParam(String.format("fields[WEB][%d][%s]", web, "VALUE"), key);
                client.addParam(String.format("fields[WEB][%d][%s]", web, "VALUE_TYPE"),"WEB");
                web++;
            } else
            if (fields[i].equalsIgnoreCase("im")) {
                client.addParam(String.format("fields[%s][%d][%s]", fields[i], 0, "VALUE"), key);
                client.addParam(String.format("fields[%s][%d][%s]", fields[i], 0, "VALUE_TYPE"), keys[i]);
            } else
            if (fields[i].equalsIgnoreCase("email")) {
                if (key.contains(" ")) {
                    String[] emailsList = key.split(" ");
                    boolean isEmailInvalid = true;
                    for (int em = 0; em < emailsList.length; em++) {
                        if (Utils.isEmailValid(emailsList[em])) {
                            client.addParam(String.format("fields[%s][%d][%s]", "EMAIL", em, "VALUE"), emailsList[em]);
                            isEmailInvalid = false;
                        }
                    }
                    if (isEmailInvalid) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + key, "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                } else {
                    if (Utils.isEmailValid(key)) {
                        client.addParam(String.format("fields[%s][%d][%s]", "EMAIL", 0, "VALUE"), key);
                    } else {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + key, "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                }
            } else
            if ( !leadNeedSave && keys[i].equalsIgnoreCase("company") ) {
                String companyId = bitrixGetCompanyId(context, key.trim());
                if (!TextUtils.isEmpty(companyId)) {
                    client.addParam("fields[COMPANY_ID]", companyId);
                }
            } else {
                if (keys[i].equalsIgnoreCase("DescrWithoutUrls")) noteText = key;
                client.addParam(String.format("fields[%s]", fields[i]), key);
            }
        }
        String name = String.format("%s %s", getField("FirstName", 0), getField("MiddleName", 0)).trim();
        name = String.format("%s %s", name, getField("LastName", 0)).trim();
        client.addParam("fields[TITLE]", name);
        client.addParam("fields[STATUS_ID]", "NEW");

        String sourceId = Crm.getTmp2Value(context, "campaign_id");
        client.addParam("fields[SOURCE_ID]", (CrmData.isMultiMode() || TextUtils.isEmpty(sourceId)) ? "OTHER" : sourceId);
        client.addParam("fields[OPENED]", "Y");
        client.addParam("fields[SOURCE_DESCRIPTION]", "Business Card Reader");

        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        String params = "";
        for (NameValuePair nameValuePair : client.getParams()) {
            String currentItem = nameValuePair.getName() + "=" + URLEncoder.encode(nameValuePair.getValue(), "UTF-8");
            if (params.length() > 1) params += "&" + currentItem; else params += currentItem;
        }
        Log.d(TAG, "sendToBitrix24 ;params: " + params, 5);

        try {
            client.execute(RestClient.POST_METHOD);
        } catch (Exception e) {
            Log.e(TAG, "sendToBitrix24; E: " + e.getMessage());
            ErrorLog.set(0, e.getMessage(), "", false, ErrorLog.TypeTask.SAVE);
            return false;
        }
        String response = client.getResponse();
        Log.d(TAG, "sendToBitrix24; response = " + response, 5);
        if (client.getResponseCode() == 200) {
            try {
                JSONObject json = new JSONObject(response);
                int idContactCrm = json.getInt("result");
                // add attaching file
                String jsonAttachFiles = getField("Attach", 0);
                if (TextUtils.isEmpty(jsonAttachFiles)) return (idContactCrm > 0);

                int folderId = GlobalVariables.bitrix24FolderIdNumber;
                if (folderId == -1) folderId = bitrixGetFolderIdForAttachFile(keyWebHook);
                if (folderId == -1) {
                    showToastAttachError(context);
                    if (Crm.getBoolPrefsByKey(context, "btrnsdpaf")) {
                        Crm.savePrefsByKey(context, "btrnoaer", false);
                    }
                    return (idContactCrm > 0);
                }

                boolean isHaveAttachedFile = false;
                JSONArray jMain = new JSONArray(jsonAttachFiles); // items like {"filePath":"...","crm_path":""}
                if (jMain.length() > 0) {
                    for (int j = 0; j < jMain.length(); j++) {
                        JSONObject jSub = jMain.getJSONObject(j);
                        if (jSub == null) {
                            Log.e(TAG, "sendToBitrix24; attach file null json: item " + j);
                            continue;
                        }
                        String rootUrlCrm = bitrixAttachFile(context, keyWebHook, jSub.optString("filePath"), folderId);
                        if (!TextUtils.isEmpty(rootUrlCrm)) {
                            jSub.put("crm_path", rootUrlCrm);
                            isHaveAttachedFile = true;
                        } else {
                            Log.e(TAG, "sendToBitrix24; attach file Error item " + j);
                            jSub.put("crm_path", "");
                            showToastAttachError(context);
                        }
                    }
                }

                if (isHaveAttachedFile) {
                    partUrl = (leadNeedSave) ? "/crm.lead.update/" : "/crm.contact.update/";
                    String listFilesAndUrlForCrm = getPartDescrAboutAttach(jMain);
                    client = new RestClient(Crm.bitrixGetUrlWithWebhook(keyWebHook, false) + partUrl);
                    client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    client.addParam("id", "" + idContactCrm);
                    client.addParam("fields[COMMENTS]", noteText + listFilesAndUrlForCrm);
                    try {
                        client.execute(RestClient.GET_METHOD);
                        response = client.getResponse();
                        Log.d(TAG, String.format("sendToBitrix24; upd note code - %d response - %s ",
                                client.getResponseCode(), response), 5);
                    } catch (Exception e) {
                        Log.e(TAG, "sendToBitrix24; E745: " + e.getMessage());
                        return (idContactCrm > 0);
                    }
                } else GlobalVariables.bitrix24FolderIdNumber = -1;
                return (idContactCrm > 0);
            } catch (Exception e) {
                Log.e(TAG, "sendToBitrix24; E1: " + e.getMessage());
            }
        }
        int errCode = client.getResponseCode();
        String errText = "";
        if (errCode == 401) {
            errText = context.getString(R.string.bitrix_webhook_error);
            NEED_SEND_ERROR = false;
        } else if (errCode == 403) {
            errText = context.getString(R.string.http_error_404) + keyWebHook;
            NEED_SEND_ERROR = false;
        }
        if (TextUtils.isEmpty(errText)) {
            try {
                JSONObject json = new JSONObject(response);
                errText = json.optString("error_description");
            } catch (Exception e) {
                Log.e(TAG, "sendToBitrix24; Er: " + e.getMessage());
            }
        }
        if (!TextUtils.isEmpty(errText)) {
            ErrorLog.set(client.getResponseCode(), errText, "", true, ErrorLog.TypeTask.SAVE);
        } else {
            ErrorLog.set(client.getResponseCode(), response.trim(), "", false, ErrorLog.TypeTask.SAVE);
        }
        return false;
    }

    private void showToastAttachError(Context context) {
        String typeOfCrm = (CrmData.isMultiMode()) ? String.format("(%s)", Crm.getTypeOfCrm(context)) : "";
        Utils.showToastOnUiThread(context, String.format(context.getString(R.string.toastErrorAttachFile), typeOfCrm));
    }

    private String bitrixAttachFile(Context context, String keyWebHook, String localFilePath, int folderId) {
        final String TAG = "CardData";

        String file_base64 = "";
        try {
            String folder = (folderId > 0) ? (folderId + "") : "1";
            file_base64 = Utils.fileToBase64(localFilePath);
            if (TextUtils.isEmpty(file_base64)) return "";

            Uri fileName = Uri.parse(localFilePath);
            Log.d(TAG, "bitrixAttachFile; " + fileName.getLastPathSegment());
            RestClient client = new RestClient(Crm.bitrixGetUrlWithWebhook(keyWebHook, false) + "/disk.folder.uploadfile");
            client.addParam("id", folder);
            client.addParam("fileContent[0]", "BCR");
            client.addParam("fileContent[1]", file_base64);
            client.addParam("data[NAME]", fileName.getLastPathSegment());
            client.execute(RestClient.POST_METHOD);
            String response = client.getResponse();
            Log.d(TAG, String.format("bitrixAttachFile; code - %d response - %s ",
                    client.getResponseCode(), response), 5);
            if (client.getResponseCode() == 200) {
                JSONObject json = new JSONObject(client.getResponse());
                JSONObject jResult = json.getJSONObject("result");
                return jResult.optString("DETAIL_URL");
            }
        } catch (Exception e) {
            Log.e(TAG, "bitrixAttachFile; E: " + e.getMessage());
            return null;
        }
        return null;
    }

    private String bitrixGetUserStorageId(String keyWebHook) {
        final String TAG = "CardData";
        String serverUrl = Crm.bitrixGetUrlWithWebhook(keyWebHook, false);
        RestClient client;
        String response = "";
        try {
            String partUrl;
            partUrl = "/disk.storage.getlist";
            client = new RestClient(serverUrl + partUrl);
            Log.d(TAG, "bitrixGetUserStorageId; parthUrl  " + partUrl);
            client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            client.execute(RestClient.GET_METHOD);
            response = client.getResponse();
            Log.d(TAG, String.format("bitrixGetUserStorageId; code - %s response - %s ",
                    client.getResponseCode(), response), 5);
            if (client.getResponseCode() == 200) {
                JSONObject json = new JSONObject(response);
                int count = json.optInt("total", 0);
                if (count > 0) {
                    JSONArray jSub = json.optJSONArray("result");
                    if (jSub != null) {
                        String userId = Crm.bitrixGetUserIdFromWebhook(keyWebHook);
                        for (int i = 0; i < count; i++) {
                            JSONObject item = jSub.getJSONObject(i);
                            if (item.getString("ENTITY_ID").equalsIgnoreCase(userId)) {
                                String id = item.optString("ROOT_OBJECT_ID");
                                if (!TextUtils.isEmpty(id)) {
                                    Log.d(TAG, String.format("bitrixGetUserStorageId;" + "id -  %s ",
                                            id), 5);
                                    return id;
                                }
                                return "";
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "bitrixGetUserStorageId; E: " + e.getMessage());
        }
        return "";
    }

    private int bitrixGetFolderIdForAttachFile(String keyWebHook) {
        final String TAG = "CardData";
        String storageId = "";

        String serverUrl = Crm.bitrixGetUrlWithWebhook(keyWebHook, false);
        Crm.bitrixGetUserIdFromWebhook(keyWebHook);
        RestClient client;
        String response = "";

        try {
            if (TextUtils.isEmpty(storageId)) {
                storageId = bitrixGetUserStorageId(keyWebHook);
            }

            if (TextUtils.isEmpty(storageId)) {
                Log.e(TAG, "bitrixGetFolderIdForAttachFile; dont find user storage!");
                GlobalVariables.bitrix24FolderIdNumber = -1;
                return GlobalVariables.bitrix24FolderIdNumber;
            }
            String partUrl;
            // look for an existing "BCR" folder in the user storage
            partUrl = "/disk.folder.getchildren";
            client = new RestClient(serverUrl + partUrl);
            Log.d(TAG, "bitrixGetFolderIdForAttachFile; url  " + serverUrl + partUrl);
            client.addParam("id", storageId);
            client.addParam("filter[TYPE]", "folder");
            client.addParam("filter[NAME]", "BCR");
            client.execute(RestClient.GET_METHOD);
            response = client.getResponse();
            Log.d(TAG, String.format("bitrixGetFolderIdForAttachFile; code - %d response - %s ",
                    client.getResponseCode(), response), 5);
            if (client.getResponseCode() == 200) {
                JSONObject json = new JSONObject(response);
                int count = json.optInt("total", 0);
                if (count > 0) {
                    JSONArray jSub = json.optJSONArray("result");
                    if (jSub != null) {
                        JSONObject item = jSub.getJSONObject(0);
                        String id = item.optString("ID");
                        if (!TextUtils.isEmpty(id)) {
                            GlobalVariables.bitrix24FolderIdNumber = Utils.strToInt(id, -1);
                            return GlobalVariables.bitrix24FolderIdNumber;
                        }
                    }
                }
            } else {
                if (client.getResponseCode() == 401) { // webhook credentials rejected
                    if (response.contains("INVALID_CREDENTIALS")) {
                        GlobalVariables.bitrix24FolderIdNumber = -1;
                        return GlobalVariables.bitrix24FolderIdNumber;
                    }
                }
            }

            // no folder found: create "BCR" in the user storage
            partUrl = "/disk.folder.addsubfolder";

            client = new RestClient(serverUrl + partUrl);
            Log.d(TAG, "bitrixGetFolderIdForAttachFile; url add  " + serverUrl + partUrl);
            client.addParam("id", storageId);
            client.addParam("data[NAME]", "BCR");
            client.execute(RestClient.GET_METHOD);
            response = client.getResponse();
            Log.d(TAG, String.format("bitrixGetFolderIdForAttachFile;" + "code - %d resp - %s ",
                    client.getResponseCode(), response), 5);

            if (client.getResponseCode() == 200) {
                JSONObject json = new JSONObject(response);
                JSONObject jResult = json.getJSONObject("result");
                GlobalVariables.bitrix24FolderIdNumber = jResult.optInt("ID", 0);
                return GlobalVariables.bitrix24FolderIdNumber;
            }
        } catch (Exception e) {
            Log.e(TAG, "bitrixGetFolderIdForAttachFile; E: " + e.getMessage());
        }
        GlobalVariables.bitrix24FolderIdNumber = -1;
        return GlobalVariables.bitrix24FolderIdNumber;
    }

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
                rc.execute(RestClient.POST_JSON_METHOD);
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
			rc.execute(RestClient.POST_MULTIPART_METHOD);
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

        rc.setXML(hashString);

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
            rc.execute(RestClient.POST_METHOD);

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

    private String getCookieInInfusionsoftCrm(Context context, String apiCode, int timeout, String resultCrmID, String brcIdPrefics, String xmlRequest) {
        String xmlDate = "";
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();
            Element rootXML = doc.createElement("methodCall");
            doc.appendChild(rootXML);
            addItemToXmlForInfusionCrm(doc, rootXML, "methodName", "DataService.getAppSetting");
            Element paramsAreaXML = doc.createElement("params");
            rootXML.appendChild(paramsAreaXML);
            addItemExToXmlForInfusionCrmCredential(doc, paramsAreaXML, "string", apiCode); // 1-st param - access-token
            addItemExToXmlForInfusionCrmCredential(doc, paramsAreaXML, "string", "Contact");
            addItemExToXmlForInfusionCrmCredential(doc, paramsAreaXML, "string", "optionphonetypes");
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            xmlDate = writer.toString();
            // the request carries the access token, so it is masked in the log
            Log.d("CardData", "getCookieInInfusionsoftCrm; XML = "
                    + (TextUtils.isEmpty(apiCode) ? xmlDate : xmlDate.replace(apiCode, "***")), 4);
        }
        catch (ParserConfigurationException e) {
            Log.e("CardData", "getCookieInInfusionsoftCrm; E1: " + e.getMessage(), 1);
        }
        catch (TransformerException e) {
            Log.e("CardData", "getCookieInInfusionsoftCrm; E2: " + e.getMessage(), 1);
        }
        catch (Exception e){
            e.printStackTrace();
            Log.e("CardData", "getCookieInInfusionsoftCrm; E2: " + e.getMessage(), 1);
        }

        String url = "https://api.infusionsoft.com/crm/xmlrpc/v1";
        Log.d("CardData", "getCookieInInfusionsoftCrm;  url: " + url);

        RestClient client = new RestClient(url);
        client.addParam("access_token", apiCode);    //API Key needs to be passed
        client.addHeader("Content-Type", "text/xml");

        client.setXML(xmlDate);

        try {
            client.execute(RestClient.POST_XML_METHOD);
            String json = client.getResponse();

            int code = client.getResponseCode();
            if (code == 200 && !TextUtils.isEmpty(json)) {
                String sessionCookie = client.getCookies("app");
                if (!TextUtils.isEmpty(sessionCookie)) {
                    // store the session cookie and repeat the request with it
                    CrmData.saveCrmAccountInfo(context, sessionCookie, "",  CrmData.getCrmPassword(context), "", CrmData.getCrmSecurityKey(context), true);
                    infusionsoftXmlRequest(context, apiCode, timeout, sessionCookie, brcIdPrefics, xmlRequest);
                }
            }
            Log.d("CardData", "getCookieInInfusionsoftCrm;  app: "
                    + (TextUtils.isEmpty(client.getCookies("app")) ? "" : "***"));
            Log.d("CardData", "getCookieInInfusionsoftCrm;  code: " + code
                    + ";  response = " + json);
            if (json != null) {
                try {
                    String orgJSONString = XML.toJSONObject(json).toString();
                    Log.d("CardData", "getCookieInInfusionsoftCrm(); xmlJSONObj = " + orgJSONString, 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "getCookieInInfusionsoftCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode(), 1);
        }
        return null;
    }

    public static void addItemToXmlForInfusionCrm(Document doc, Element root,
                                                   String nameItemDB, String value) throws Exception {
        Element contactDataItem = doc.createElement(nameItemDB);
        if (!TextUtils.isEmpty(value)) {
            Text emailText = doc.createTextNode(value);
            contactDataItem.appendChild(emailText);
        }
        root.appendChild(contactDataItem);
    }

    private boolean sendToInfusionsoftCrmDirectly(Context context) {
        boolean isSuccess = false;
        try {
            isSuccess = sendToInfusionsoftCrm(context);
        }
        catch (Exception e) {
            Log.e("CardData", "sendToInfusionsoftCrmDirectly; E: " + e.getMessage());
        }
        return isSuccess;
    }

    private boolean sendToInfusionsoftCrm(Context context) throws Exception {
        if (bcrFieldsForInfusionsoftCrm.length != crmFieldsForInfusionsoftCrm.length) {
            Log.e("CardData", "sendToInfusionsoftCrm; bcrFieldsForInfusionsoftCrm.length != bcrFieldsForInfusionsoftCrm.length");
            return false;
        }

        String companyID = "";
        String socialStr = "";
        String tempDepartmentStr = "";
        String additionStr = "";

        for (int ii = 0; ii < bcrFieldsForInfusionsoftCrm.length; ii++) {
            String value = getField(bcrFieldsForInfusionsoftCrm[ii], 0);
            if (bcrFieldsForInfusionsoftCrm[ii].equalsIgnoreCase("Company") && !TextUtils.isEmpty(value)) {
                companyID = searchOrAddCompanyInInfusionsoftCrm(context, value);
                value = companyID;
            }
            if (crmFieldsForInfusionsoftCrm[ii].equalsIgnoreCase("soc")
                    && !TextUtils.isEmpty(value)) {
                // social fields go into the description
                socialStr  += bcrFieldsForInsightlyCrm[ii] + ": " + value + "; \r";
            } else if (bcrFieldsForInfusionsoftCrm[ii].equalsIgnoreCase("JobDepartment")) {
                tempDepartmentStr = value;
            } else {
                if (bcrFieldsForInfusionsoftCrm[ii].equalsIgnoreCase("JobPosition")
                        && !TextUtils.isEmpty(tempDepartmentStr)) {
                    // the department is appended to the job title
                    value = String.format("%s %s", value, tempDepartmentStr).trim();
                }
                if (bcrFieldsForInfusionsoftCrm[ii].equalsIgnoreCase("Description")
                        && !TextUtils.isEmpty(socialStr)) {
                    value = String.format("%s %s", value, socialStr).trim();
                }

                if (crmFieldsForInfusionsoftCrm[ii].contains(" ") && !TextUtils.isEmpty(value)) {
                    // "<field> <type>": the value and its type are sent as two items
                    String[]  fieldCrmArray = crmFieldsForInfusionsoftCrm[ii].split(" ");
                    additionStr += fieldCrmArray[0] + "=" + value + "\n" ;
                    additionStr += fieldCrmArray[0] + "Type" + "=" + fieldCrmArray[1] + "\n" ;
                } else if (!TextUtils.isEmpty(value)) {
                    additionStr += crmFieldsForInfusionsoftCrm[ii] + "=" + value;
                    if (ii < bcrFieldsForInfusionsoftCrm.length - 1) {
                        additionStr += "\n";
                    }
                }
            }
        }

        // create the contact
        String commandInfusionPrifics = createRequestInInfusionsoftCrm(context, "DataService.add", "Contact", "", additionStr);
        String[] res = infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", commandInfusionPrifics);
        if (res != null) {
            try {
                JSONObject xmlJSONObj = XML.toJSONObject(res[1]);
                String orgJSONString = xmlJSONObj.toString();
                Log.d("CardData", "createContactInInfusionsoftCrm(); xmlJSONObj = " + orgJSONString);
                if (res[0].equals("200")
                        && !res[1].contains("fault")) {
                    JSONObject parsedParamJson = xmlJSONObj.getJSONObject("methodResponse").getJSONObject("params").getJSONObject("param").getJSONObject("value");
                    /***** { {"methodResponse":
                     *        {"params":
                     *           {"param":
                     *              {"value":
                     *                 {"i4": "36142"}}}}}]}
                     *    ****/
                    parsedParamJson.getString("i4");
                    return true;
                }
            }
            catch (Exception e) {
                Log.e("CardData", "sendToInfusionsoftCrm; E: " + e.getMessage());
            }
        }

        return false;
    }

    private String[] searchRequestInInfusionsoftCrm(Context context, String method, String textField, String valueField, String defaultValue, int limitNumber, String[] returnedFieldsXML) throws Exception {
        String defResXml = "";
        String apiCode = CrmData.getCrmSecurityKey(context);
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();
            Element rootXML = doc.createElement("methodCall");
            doc.appendChild(rootXML);

            addItemToXmlForInfusionCrm(doc, rootXML, "methodName", method);
            Element paramsAreaXML = doc.createElement("params");
            rootXML.appendChild(paramsAreaXML);
            addItemExToXmlForInfusionCrmCredential(doc, paramsAreaXML, "string", apiCode);  // 1-st param - access-token
            addItemExToXmlForInfusionCrmCredential(doc, paramsAreaXML, "string", textField);
            if (method.contains("query")) {
                addItemExToXmlForInfusionCrmCredential(doc, paramsAreaXML, "int", "" + limitNumber);
                addItemExToXmlForInfusionCrmCredential(doc, paramsAreaXML, "int", "" + 0);
                addSearchValueItemExToXmlForInfusionCrm(doc, paramsAreaXML, valueField, defaultValue);
            } else { // another search type
                addItemExToXmlForInfusionCrmCredential(doc, paramsAreaXML, "string", defaultValue);
            }
            // fields to return
            addSearchRetFieldItemExToXmlForInfusionCrm(doc, paramsAreaXML, returnedFieldsXML);

            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            defResXml = writer.toString();
        }
        catch (Exception | TransformerFactoryConfigurationError e) {
            Log.e("CardData", "searchRequestInInfusionsoftCrm(); E:  " + e.getMessage());
        }

        return infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", defResXml);
    }


    private void addSearchValueItemExToXmlForInfusionCrm(
            Document doc
            , Element root
            , String fieldNameInDB
            , String defaultValue)  throws Exception {
        Element param = doc.createElement("param");
        root.appendChild(param);

        Element valueXML = doc.createElement("value");
        param.appendChild(valueXML);

        Element structXML = doc.createElement("struct");
        valueXML.appendChild(structXML);
        addItemExToXmlForInfusionCrm(doc, structXML, "string", fieldNameInDB, defaultValue);
    }

    private void addItemExToXmlForInfusionCrm(
            Document doc
            , Element root
            , String itemType
            , String fieldNameInDB,
             String defaultValue) throws Exception{
        Element parrentNode = doc.createElement("member");
        root.appendChild(parrentNode);
        addItemToXmlForInfusionCrm(doc, parrentNode, "name", fieldNameInDB);

        Element itemRootXML = doc.createElement("value");
        parrentNode.appendChild(itemRootXML);
        addItemToXmlForInfusionCrm(doc, itemRootXML, itemType, defaultValue);
    }

    public static void addItemExToXmlForInfusionCrmCredential(Document doc, Element root, String itemType,
            String value) throws Exception {
        Element param = doc.createElement("param");
        root.appendChild(param);
        Element valueRootXML = doc.createElement("value");
        param.appendChild(valueRootXML);
        addItemToXmlForInfusionCrm(doc, valueRootXML, itemType, value);
    }

    private void addSearchRetFieldItemExToXmlForInfusionCrm(
            Document doc
            , Element root
            , String[] fields
    )  throws Exception {
        Element param = doc.createElement("param");
        root.appendChild(param);

        Element valueXML = doc.createElement("value");
        param.appendChild(valueXML);

        Element arrayXML = doc.createElement("array");
        valueXML.appendChild(arrayXML);

        Element dataXML = doc.createElement("data");
        arrayXML.appendChild(dataXML);

        for (int ii = 0; ii < fields.length; ii++) {
            Element child = doc.createElement("value");
            dataXML.appendChild(child);
            addItemToXmlForInfusionCrm(doc, child, "string", fields[ii]);
        }
    }


    private String searchOrAddCompanyInInfusionsoftCrm(Context context, String company) throws Exception {
        String returnedID = "";
        String methodSearchImsoft = "DataService.query";
        String[] returnedFieldsXML = new String[]{"Id"};
        String[] searchRes = searchRequestInInfusionsoftCrm(context, methodSearchImsoft, "Company", "Company", company, 1000, returnedFieldsXML);
        if (searchRes != null) {
            try {
                JSONObject xmlJSONObj = XML.toJSONObject(searchRes[1]);
                String orgJSONString = xmlJSONObj.toString();
                Log.d("CardData", "searchOrAddCompanyInInfusionsoftCrm();  search xmlJSONObj = " + orgJSONString);

                if (searchRes[0].equals("200")
                        && !searchRes[1].contains("fault")) {
                    JSONObject parsedParamJson = xmlJSONObj.getJSONObject("methodResponse").getJSONObject("params").getJSONObject("param").getJSONObject("value").getJSONObject("array");
                    /*****
                     * {"methodResponse":
                     *   {"params":{"param":{"value":{"array":
                     *                        {"data":{"value":{"struct":{"member":{"value":{"i4":"8431"},"name":"Id"}}}}}}}}}}
                     * <data/>
                     */
                    JSONObject parsedData = null;
                    try {
                        parsedData = parsedParamJson.getJSONObject("data");
                    }
                    catch (JSONException e) {
                        Log.e("CardData", " searchOrAddCompanyInInfusionsoftCrm() Not Find company E: => " + e.getMessage());
                        e.printStackTrace();
                    }
                    if (parsedData == null) {
                        // no match - create the company
                        returnedID = createCompanyInInfusionsoftCrm(context, company);
                    } else {
                        JSONArray values = parsedData.optJSONArray("value");
                        JSONObject array;
                        if (values == null) {
                            // a single match: take its Id
                            array = parsedData.getJSONObject("value");
                            if (array != null) {
                                String outputInt = array.getJSONObject("struct").getJSONObject("member").getJSONObject("value").getString("i4");
                                returnedID = outputInt;
                            }
                        }
                    }
                }
            }
            catch (JSONException e) {
                Log.e("CardData", " searchOrAddCompanyInInfusionsoftCrm() E: => " + e.getMessage());
                e.printStackTrace();
            }
        }

        return returnedID;
    }

    private  String createCompanyInInfusionsoftCrm(Context context, String company) throws Exception {
        String            returnedID = "";
        String apiCode = CrmData.getCrmSecurityKey(context);
        if (TextUtils.isEmpty(apiCode)) {
            return returnedID;
        }
        Log.d("CardData", "createCompanyInInfusionsoftCrm();  Company:" + company);
        try {

            String commandNewCompanyInfusionPrifics = createRequestInInfusionsoftCrm(context, "DataService.add", "Company", "", "Company=" + company);
            String[] res = infusionsoftXmlRequest(context, CrmData.getCrmSecurityKey(context), 4, "", "", commandNewCompanyInfusionPrifics);
            if (res != null) {
                try {
                    JSONObject xmlJSONObj = XML.toJSONObject(res[1]);
                    String orgJSONString = xmlJSONObj.toString();
                    Log.d("CardData", "createCompanyInInfusionsoftCrm(); xmlJSONObj = " + orgJSONString);
                    if (res[0].equals("200") && !res[1].contains("fault")) {
                        JSONObject parsedParamJson = xmlJSONObj.getJSONObject("methodResponse").getJSONObject("params").getJSONObject("param").getJSONObject("value");
                        /***** { {"methodResponse":{"params":{"param":{"value":{"i4": "36142"}}}}}]}    ****/
                        return  returnedID = parsedParamJson.getString("i4");
                    }
                }
                catch (JSONException e) {
                    Log.e("CardData", "createCompanyInInfusionsoftCrm(); E:  " + e.getMessage());
                    e.printStackTrace();
                }
            }

        }
        catch (JSONException e) {
            Log.e("CardData", "createCompanyInInfusionsoftCrm(); E:  " + e.getMessage());
            e.printStackTrace();
        }

        return returnedID;
    }

    private String createRequestInInfusionsoftCrm(
            Context context
            ,String method
            , String prificsCreatingField
            , String brcIdPrefics
            , String createField) throws Exception {
        String apiCode = CrmData.getCrmSecurityKey(context);
        String xmlDate = "";
        Log.d("CardData", "createRequestInInfusionsoftCrm(); creatingField = " + prificsCreatingField);
        Log.d("CardData", "createRequestInInfusionsoftCrm(); methodName = " + method);

        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();
            Element rootXML = doc.createElement("methodCall");
            doc.appendChild(rootXML);

            addItemToXmlForInfusionCrm(doc, rootXML, "methodName", method);
            Element paramsAreaXML = doc.createElement("params");
            rootXML.appendChild(paramsAreaXML);

            addItemExToXmlForInfusionCrmCredential(doc, paramsAreaXML, "string", apiCode);  // 1-st param - access-token
            if (!TextUtils.isEmpty(prificsCreatingField)) {
                addItemExToXmlForInfusionCrmCredential(doc, paramsAreaXML, "string", prificsCreatingField);  // table of the created record
            }
            if (!TextUtils.isEmpty(brcIdPrefics)) {
                addItemExToXmlForInfusionCrmCredential(doc, paramsAreaXML, "string", brcIdPrefics);
            }

            Element param = doc.createElement("param");
            paramsAreaXML.appendChild(param);
                Element valueRootXML = doc.createElement("value");
                param.appendChild(valueRootXML);
                    Element arrayXML = doc.createElement("struct");
                    valueRootXML.appendChild(arrayXML);
                    // createField holds "name=value" lines, one struct member each
                    if (!TextUtils.isEmpty(createField)) {
                        String[] tempParam = createField.split("\n");
                        if (tempParam.length > 1) {
                            for (String el : tempParam) {
                                String[] itemParam = el.split("=");
                                addItemExToXmlForInfusionCrm(doc, arrayXML, "string", itemParam[0], itemParam[1]);
                            }
                        } else {
                            String[] itemParam = createField.split("=");
                            addItemExToXmlForInfusionCrm(doc, arrayXML, "string", itemParam[0], itemParam[1]);
                        }
                    }

                    DOMSource domSource = new DOMSource(doc);
                    StringWriter writer = new StringWriter();
                    StreamResult result = new StreamResult(writer);
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer transformer = tf.newTransformer();
                    transformer.transform(domSource, result);
                    xmlDate = writer.toString();
        }
        catch (Exception e){
            e.printStackTrace();
            Log.e("CardData", "createRequestInInfusionsoftCrm(); E:  " + e.getMessage());
        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();
            Log.e("CardData", "createRequestInInfusionsoftCrm(); E:  " + e.getMessage());
        }
        // the request carries the access token, so it is masked in the log
        Log.d("CardData", "createRequestInInfusionsoftCrm(); xmlDate = "
                + (TextUtils.isEmpty(apiCode) ? xmlDate : xmlDate.replace(apiCode, "***")));

        return xmlDate;
    }

}
