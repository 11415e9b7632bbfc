package com.fenvidex.businesscardreader;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import java.io.StringWriter;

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
import org.w3c.dom.Text;

public class CardData {

    static private final String[] bcrFieldsForInsightlyCrm =
            { "MiddleName",
            "FirstName",
            "LastName",
            "Work",
            "Mobile",
            "Fax",
            "Company",
            "JobDepartment",
            "JobPosition",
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
            "DescrWithoutUrls"
    };

    static private final String[] bcrFieldsForInfusionsoftCrm =
            { "MiddleName",
              "FirstName",
              "LastName",
              "Work",
              "Mobile",
              "Fax",
              "Company",
              "JobDepartment",
              "JobPosition",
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
              "Description"

    };

    private String locationFullAddress = "";
    private boolean isSeekLocationFullAddress = false;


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
            client.execute(4);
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

    private class ParaStringJsonClass {
        String id;
        JSONObject json;

        public ParaStringJsonClass(String id, JSONObject json) {
            this.id = id;
            this.json = json;
        }

        public String getID() { return id;}
        public JSONObject getJson() {return json;}
    }

    private class GetAddressTask extends AsyncTask<Void, Void, String> {
        String url;
        Context context;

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
        protected String doInBackground(Void... uri) {
            res = Utils.httpAddressLocation(this.url);
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            isSeekLocationFullAddress = false;
            if(!TextUtils.isEmpty(result)){
                locationFullAddress = result;
                UpdateAddress(context);
            }
            Log.d("CardData", "GetAddressTask result = " + result, 1);
        }
    }

}
