package com.fenvidex.businesscardreader;
import android.text.TextUtils;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CardData {


    private String FullName = "";                       // полное имя из карточки

    private String FirstName = "";
    private String LastName = "";
    private String MiddleName = "";
    private String ExtraName = "";

    private String Attach = "";

    String Work = "";
    String Home = "";
    String Mobile = "";
    String Fax = "";

    private String Company = "";                        // компания

    private String Job = "";

    private String JobPosition = "";                    // должность

    private String JobDepartment = "";                  // отдел компании

    private String Address = "";                        // адрес

    private String ZipCode = "";
    private String Country = "";
    private String Region = "";
    private String City = "";
    private String StreetAddress = "";

    private String Email = "";                          // email

    private String Web = "";                            // web-сайт

    private String Note = "";                           // Заметка

    private String VoiceNote = "";                      // голосовая заметка

    private String ImgNote = "";                        // изображение

    private String AboutCompanyNote = "";               // информация о компании

    private String skype = "";
    private String facebook = "";
    private String twitter = "";
    private String linkedin = "";

    private String Sourse = "";

    private long storageDataTime = 0;

    public boolean setDataFromVCard(String ecardData) {
        boolean isValidInputData = false;

        if (ecardData == null) return false;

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

    private final static String socialNetworks[] = new String[]{"facebook.com", "twitter.com", "linkedin.com"};

    private final static String socialNetworksShort[] = new String[]{"facebook", "twitter", "linkedin"};


    private final static String instantMessengers[] = new String[]{"skype"};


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

    private ArrayList<NameValuePair> customDataArray = new ArrayList<NameValuePair>();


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


}
