package com.fenvidex.businesscardreader;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import java.io.StringWriter;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CardData {
    public static boolean NEED_SEND_ERROR = true;

    private static final String[] bcrFieldsForHighriseCrmMain = {"FirstName","LastName","JobPosition","Company", "linkedin", "Description"};
    private static final String[] crmFieldsForHighriseCrmMain = {"first-name","last-name","title","company-name", "linkedin_url", "background"};
    private static final String[] bcrFieldsForHighriseEmailsCrm = {"Email"};
    private static final String[] crmFieldsForHighriseEmailsCrm = {"Work"};
    private static final String[] bcrFieldsForHighrisePhonesCrm = {"Work","Mobile","Fax", "Home"};
    private static final String[] crmFieldsForHighrisePhonesCrm = {"Work","Mobile","Fax", "Home"};
    private static final String[] bcrFieldsForHighriseWebCrm = {"Web"};
    private static final String[] crmFieldsForHighriseWebCrm = {"Work"};
    private static final String[] bcrFieldsForHighriseMessengersCrm = {"Skype"};
    private static final String[] crmFieldsForHighriseMessengersCrm = {"Work"};
    private static final String[] bcrFieldsForHighriseTwitterCrm = {"twitter"};
    private static final String[] crmFieldsForHighriseTwitterCrm = {"Personal"};
    private static final String[] bcrFieldsForHighriseAddressesCrm = {"StreetAddress","City","Region","ZipCode","Country"};
    private static final String[] crmFieldsForHighriseAddressesCrm = {"street","city","state","zip","country"};
    private static final String[] bcrFieldsForHighriseCustomCrm = {"JobDepartment","facebook","LeadSource", "Status"};
    private static final String[] crmFieldsForHighriseCustomCrm = {"Department","Facebook","Source", "Status"};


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
            client.execute(7);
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
            client.execute(4);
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
}
