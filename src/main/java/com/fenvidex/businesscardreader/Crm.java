package com.fenvidex.businesscardreader;

// CRM settings, licence state, and the login/request calls of every CRM the app sends to.

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Crm {

    private static final String TAG = "Crm";
    private static final String PREFS = "Prefs";

    private static final String LEAD_SOURCE = "Business Card Reader";
    private static final String LEAD_STATUS = "Open - Not Contacted";

    private static final String GOOGLE_SHEETS_SCOPE = "oauth2:https://www.googleapis.com/auth/spreadsheets";
    private static final String GOOGLE_SHEETS_API = "https://sheets.googleapis.com/v4/spreadsheets/";

    private Crm() {
    }

    //region preferences

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, 0);
    }

    public static String getPrefsByKey(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static int getIntPrefsByKey(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static boolean getBoolPrefsByKey(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static long getLongPrefsByKey(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void savePrefsByKey(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void savePrefsByKey(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void savePrefsByKey(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void savePrefsByKey(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static void increaseNumbByKey(Context context, String key, int delta) {
        savePrefsByKey(context, key, getIntPrefsByKey(context, key) + delta);
    }

    //endregion

    //region CRM type and account (kept by CrmData)

    public static String getTypeOfCrm(Context context) {
        String type = CrmData.get_crm_type();
        return type == null ? "" : type;
    }

    public static String getTypeCrmFromSet(Context context) {
        return context.getString(R.string.crm_type);
    }

    public static String getCrmProvider(Context context) {
        return CrmData.get_crm_provider();
    }

    public static String getCrmUrl(Context context) {
        return nz(CrmData.getCrmUrl(context));
    }

    public static String getCrmUserName(Context context) {
        return nz(CrmData.getCrmUserName(context));
    }

    public static String getCrmPassword(Context context) {
        return nz(CrmData.getCrmPassword(context));
    }

    public static String getCrmSecurityKey(Context context) {
        return nz(CrmData.getCrmSecurityKey(context));
    }

    public static String getCrmKey(Context context) {
        return nz(CrmData.getCrmKey(context));
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }

    public static boolean isLeadNeedSave(Context context) {
        return CrmData.isLeadNeedSave(context);
    }

    public static void saveIsLeadNeedSave(Context context, boolean value) {
        CrmData.saveIsLeadNeedSave(context, value);
    }

    public static void saveCrmAccountInfo(Context context, String url, String userName, String password, String key,
                                          String securityKey, boolean reset) {
        CrmData.saveCrmAccountInfo(context, url, userName, password, key, securityKey, reset);
    }

    public static void saveCrmPassword(Context context, String password, boolean reset) {
        CrmData.saveCrmPsw(context, password, reset);
    }

    public static String getPrefsCrmPswTitle(Context context) {
        return CrmData.get_prefs_crm_psw_title();
    }

    public static String isCrmSupportCustomFields(Context context) {
        return CrmData.get_crm_show_custom_fields();
    }

    public static String getTmp2Value(Context context, String key) {
        return tmp2Json().optString(key, "");
    }

    public static String getLeadSource() {
        return LEAD_SOURCE;
    }

    public static String getLeadStatus() {
        return LEAD_STATUS;
    }

    // CrmData shows a Toast when no account is current, which a background thread can't do
    private static boolean hasCurrentCrm() {
        return !TextUtils.isEmpty(CrmData.get_crm_provider());
    }

    private static void saveKey(Context context, String value) {
        if (hasCurrentCrm()) CrmData.saveCrmKey(context, value, false);
    }

    private static void saveSecKey(Context context, String value) {
        if (hasCurrentCrm()) CrmData.saveCrmSecurityKey(context, value, false);
    }

    private static void savePassword(Context context, String value) {
        if (hasCurrentCrm()) CrmData.saveCrmPsw(context, value, false);
    }

    private static void saveUrl(Context context, String value) {
        if (hasCurrentCrm()) CrmData.saveCrmUrl(context, value, false);
    }

    private static JSONObject tmp2Json() {
        try {
            return new JSONObject(CrmData.getTmp2Field());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    //endregion

    //region licence and UI

    public static String getCorporateKey(Context context) {
        return getPrefsByKey(context, "corp_key");
    }

    public static void saveCorporateKey(Context context, String key) {
        savePrefsByKey(context, "corp_key", key == null ? "" : key.trim());
    }

    public static boolean isCorporateUser(Context context) {
        return !TextUtils.isEmpty(getCorporateKey(context));
    }

    public static boolean isBillingCorpPricePage(Context context) {
        return getBoolPrefsByKey(context, "page_corp_price");
    }

    public static boolean isSupprtCrm(Context context) {
        return !TextUtils.isEmpty(getTypeCrmFromSet(context));
    }

    public static boolean canAttachFileIntoCRM(String crmType) {
        switch (crmType == null ? "" : crmType.toLowerCase(Locale.US)) {
            case "zohocrm":
            case "salesforcecrm":
            case "sugarcrm":
            case "suitecrm":
            case "fibrecrm":
            case "bitrix24":
            case "insightlycrm":
            case "pipedrivecrm":
            case "hubspotcrm":
            case "freshsalescrm":
            case "apptivocrm":
            case "msdynamicscrm":
            case "bpmonline":
            case "megaplancrm":
                return true;
            default:
                return false;
        }
    }

    // the multi-CRM build asks for the current connection's type
    public static boolean isCustomFieldSetAllow(String crmType) {
        String type = crmType == null ? "" : crmType.toLowerCase(Locale.US);
        if ("multicrm".equals(type)) type = nz(CrmData.get_crm_type()).toLowerCase(Locale.US);
        switch (type) {
            case "pipedrivecrm":
            case "sugarcrm":
            case "suitecrm":
            case "fibrecrm":
            case "msdynamicscrm":
            case "salesforcecrm":
            case "hubspotcrm":
                return true;
            default:
                return false;
        }
    }

    public static void showDlgSelectActCrmType(Context context, DialogInterface.OnClickListener listener) {
        String[] items = {"Act! Essentials", "Act! Premium"};
        int checked = "actpremcrm".equalsIgnoreCase(getPrefsByKey(context, "actcrmtype")) ? 1 : 0;
        new AlertDialog.Builder(context)
                .setTitle(R.string.select)
                .setSingleChoiceItems(items, checked, null)
                .setPositiveButton(R.string.ok, listener)
                .setCancelable(false)
                .show();
    }

    public static boolean isOauthCRMLogged(Context context) {
        return !TextUtils.isEmpty(getCrmSecurityKey(context));
    }

    //endregion

    //region common HTTP helpers

    // {"<code>", body}, or null when no HTTP answer came
    private static String[] execute(RestClient client, int method, String tag) {
        return execute(client, method, tag, true);
    }

    // logBody false: answers that carry tokens stay out of the log
    private static String[] execute(RestClient client, int method, String tag, boolean logBody) {
        try {
            client.execute(method);
        } catch (Exception e) {
            Log.e(TAG, tag + "; E: " + e.getMessage());
            return null;
        }
        int code = client.getResponseCode();
        String response = client.getResponse();
        Log.d(TAG, tag + "; code: " + code + (logBody ? "; resp: " + Utils.subStr(response, 1000, true) : ""));
        if (code == 0) {
            return null;
        }
        return new String[]{"" + code, response == null ? "" : response};
    }

    private static boolean isOk(String[] response) {
        if (response == null) return false;
        int code = toInt(response[0]);
        return code >= 200 && code < 300;
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // query "name:value" pairs separated by "=="
    private static void addQuery(RestClient client, String query) {
        if (TextUtils.isEmpty(query)) return;
        for (String pair : query.split("==")) {
            int idx = pair.indexOf(':');
            if (idx < 0) idx = pair.indexOf('=');
            if (idx > 0) {
                client.addParam(pair.substring(0, idx), pair.substring(idx + 1));
            }
        }
    }

    // "name=value" pairs separated by "&"
    private static void addParams(RestClient client, String params) {
        if (TextUtils.isEmpty(params)) return;
        for (String pair : params.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                client.addParam(pair.substring(0, idx), pair.substring(idx + 1));
            }
        }
    }

    // a JSON API call: Accept JSON, the query parameters and the JSON body, then the request
    private static String[] executeJson(RestClient client, int method, String query, JSONObject json, String tag) {
        client.addHeader("Accept", "application/json");
        addQuery(client, query);
        setJsonBody(client, json);
        return execute(client, method, tag);
    }

    private static void setJsonBody(RestClient client, JSONObject json) {
        if (json != null) {
            client.addHeader("Content-Type", "application/json");
            client.setJSON(json);
        }
    }

    private static String schemeAndHost(String url) {
        if (TextUtils.isEmpty(url)) return "";
        Uri uri = Uri.parse(url.trim());
        if (TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) return "";
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    private static String defaultUrl() {
        try {
            return CrmData.get_crm_default_url();
        } catch (Exception e) {
            return "";
        }
    }

    // host of a CRM whose API is not on a user-entered server: the URL setting, else the crm table's def_url
    private static String hostedBase(Context context, String realBase) {
        String base = "";
        try {
            base = schemeAndHost(getCrmUrl(context));
        } catch (Exception e) {
            Log.e(TAG, "hostedBase; E: " + e.getMessage());
        }
        if (TextUtils.isEmpty(base)) base = schemeAndHost(defaultUrl());
        return TextUtils.isEmpty(base) ? realBase : base;
    }

    // OAuth host of such a CRM: the real one unless the API host above was pointed elsewhere
    private static String authBase(Context context, String realApiBase, String realAuthBase) {
        String base = hostedBase(context, realApiBase);
        return base.equalsIgnoreCase(realApiBase) ? realAuthBase : base;
    }

    // base from the crm table's def_url only (Salesforce log-in host)
    private static String defBase(String realBase) {
        String base = schemeAndHost(defaultUrl());
        return TextUtils.isEmpty(base) ? realBase : base;
    }

    private static String errorMessage(String body) {
        if (TextUtils.isEmpty(body)) return "";
        try {
            Object json = new org.json.JSONTokener(body.trim()).nextValue();
            if (json instanceof JSONArray && ((JSONArray) json).length() > 0) {
                json = ((JSONArray) json).opt(0);
            }
            if (json instanceof JSONObject) {
                JSONObject jo = (JSONObject) json;
                String[] keys = {"error_description", "message", "errorMessage", "failure_message", "Message", "error"};
                for (String key : keys) {
                    Object value = jo.opt(key);
                    if (value instanceof JSONObject) {
                        String msg = ((JSONObject) value).optString("message", "");
                        if (TextUtils.isEmpty(msg)) msg = ((JSONObject) value).optString("value", "");
                        if (!TextUtils.isEmpty(msg)) return msg;
                    } else if (value != null && value != JSONObject.NULL && !TextUtils.isEmpty(value.toString())) {
                        return value.toString();
                    }
                }
            }
        } catch (Exception e) {
            // not JSON
        }
        return Utils.subStr(body.trim(), 300, true);
    }

    private static void setError(String[] response, ErrorLog.TypeTask type) {
        if (response == null) {
            if (!ErrorLog.isError()) {
                ErrorLog.set(0, "No answer from the CRM server", "", false, type);
            }
            return;
        }
        int code = toInt(response[0]);
        String message = errorMessage(response[1]);
        ErrorLog.set(code, TextUtils.isEmpty(message) ? "HTTP error " + code : message, "", false, type);
    }

    private static String md5(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String jsonString(String body, String key) {
        try {
            return new JSONObject(body).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    //endregion

    //region OAuth tokens: access token = security key, refresh token = password, expiry in tmp2 "expires_at"

    private static boolean saveOauthAnswer(Context context, String[] response) {
        if (!isOk(response)) {
            setError(response, ErrorLog.TypeTask.LOGIN);
            return false;
        }
        try {
            JSONObject jo = new JSONObject(response[1]);
            String access = jo.optString("access_token", "");
            if (TextUtils.isEmpty(access)) return false;
            saveSecKey(context, access);
            String refresh = jo.optString("refresh_token", "");
            if (!TextUtils.isEmpty(refresh)) savePassword(context, refresh);
            JSONObject tmp2 = tmp2Json();
            long expiresIn = jo.optLong("expires_in", 0);
            if (expiresIn > 0) {
                tmp2.put("expires_at", System.currentTimeMillis() + expiresIn * 1000L);
            } else {
                tmp2.remove("expires_at");
            }
            CrmData.setTmp2Field(tmp2.toString(), true);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveOauthAnswer; E: " + e.getMessage());
            return false;
        }
    }

    private static boolean refreshOauthToken(Context context, String tokenUrl, String clientId, String clientSecret,
                                             boolean basicAuth) {
        String refreshToken = getCrmPassword(context);
        if (TextUtils.isEmpty(refreshToken)) {
            Log.e(TAG, "refreshOauthToken; no refresh token");
            return false;
        }
        RestClient client = new RestClient(tokenUrl);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addHeader("Accept", "application/json");
        client.addParam("grant_type", "refresh_token");
        client.addParam("refresh_token", refreshToken);
        client.addParam("redirect_uri", OauthWebViewActivity.REDIRECT_URI);
        if (basicAuth) {
            client.addBaseAuthorization(clientId, clientSecret);
        } else {
            client.addParam("client_id", clientId);
            client.addParam("client_secret", clientSecret);
        }
        return saveOauthAnswer(context, execute(client, RestClient.POST_METHOD, "refreshOauthToken", false));
    }

    private static boolean isTokenExpired() {
        long expiresAt = tmp2Json().optLong("expires_at", 0);
        return expiresAt > 0 && System.currentTimeMillis() > expiresAt - 60000L;
    }

    private static void clearTokenExpiry() {
        JSONObject tmp2 = tmp2Json();
        if (tmp2.has("expires_at")) {
            tmp2.remove("expires_at");
            CrmData.setTmp2Field(tmp2.toString(), true);
        }
    }

    public static void oauthCrmRevokeToken(Context context) {
        final String type = getTypeOfCrm(context);
        final String token = TextUtils.isEmpty(getCrmPassword(context)) ? getCrmSecurityKey(context) : getCrmPassword(context);
        final String revokeUrl;
        switch (type) {
            case "hubspotcrm":
                revokeUrl = hostedBase(context, "https://api.hubapi.com") + "/oauth/v1/refresh-tokens/" + token;
                break;
            case "zohocrm":
                revokeUrl = authBase(context, "https://www.zohoapis.com", "https://accounts.zoho.com") + "/oauth/v2/token/revoke";
                break;
            case "capsulecrm":
                revokeUrl = hostedBase(context, "https://api.capsulecrm.com") + "/oauth/token/revoke";
                break;
            case "pipedrivecrm":
                revokeUrl = authBase(context, "https://api.pipedrive.com", "https://oauth.pipedrive.com") + "/oauth/revoke";
                break;
            default:
                revokeUrl = "";
        }
        clearTokenExpiry();
        if (TextUtils.isEmpty(revokeUrl) || TextUtils.isEmpty(token)) {
            Log.d(TAG, "oauthCrmRevokeToken; nothing to revoke at the server for " + type);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                RestClient client = new RestClient(revokeUrl);
                client.addHeader("Accept", "application/json");
                if ("hubspotcrm".equals(type)) {
                    execute(client, RestClient.DELETE_METHOD, "oauthCrmRevokeToken");
                    return;
                }
                client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                client.addParam("token", token);
                if ("pipedrivecrm".equals(type)) {
                    client.addBaseAuthorization("YOUR_PIPEDRIVE_CLIENT_ID", "YOUR_PIPEDRIVE_CLIENT_SECRET");
                }
                execute(client, RestClient.POST_METHOD, "oauthCrmRevokeToken");
            }
        }).start();
    }

    //endregion

    //region login / connection test of every CRM

    public static String crmLogin(Context context, String crmType, String user, String pwd, String url, String secKey,
                                  int version, boolean save) throws Exception {
        Log.d(TAG, "crmLogin; type: " + crmType + "; version: " + version);
        ErrorLog.Clear();
        user = user == null ? "" : user.trim();
        pwd = pwd == null ? "" : pwd.trim();
        url = url == null ? "" : url.trim();
        secKey = secKey == null ? "" : secKey.trim();
        String type = crmType == null ? "" : crmType;

        String key = "";
        boolean storeKey = save;
        String[] response = null;

        switch (type) {
            case "personal":
                key = "personal";
                break;

            case "bitrix24": {
                String base = bitrixGetUrlWithWebhook(pwd, false);
                if (TextUtils.isEmpty(base)) {
                    ErrorLog.set(0, context.getString(R.string.bitrix_webhook_error), "", true, ErrorLog.TypeTask.LOGIN);
                    break;
                }
                response = execute(new RestClient(base + "/profile/"), RestClient.GET_METHOD, "crmLogin bitrix24");
                if (isOk(response)) key = bitrixGetUserIdFromWebhook(pwd);
                break;
            }

            case "zohocrm":
                response = zohoRequest(context, TextUtils.isEmpty(secKey) ? pwd : secKey, RestClient.GET_METHOD,
                        "users", "type:CurrentUser", "", null);
                if (isOk(response)) key = TextUtils.isEmpty(secKey) ? pwd : secKey;
                break;

            case "vtigercrm":
                key = vtigerCrmLogin(user, pwd, url, true);
                break;

            case "sugarcrm":
            case "suitecrm":
            case "fibrecrm":
                key = suiteLoginCrm(context, user, pwd, url, true);
                break;

            case "zurmocrm":
                key = zurmoCrmLogin(context, url, user, pwd);
                break;

            case "actcrm":
                response = requestToActCrm(context, pwd, RestClient.GET_METHOD, "contacts", "$top:1", null);
                if (isOk(response)) key = pwd;
                break;

            case "actpremcrm":
                response = actPremAuthorize(user, pwd, url, secKey);
                if (isOk(response)) key = response[1].trim().replace("\"", "");
                break;

            case "insightlycrm":
                response = requestToInsightly(context, pwd, RestClient.GET_METHOD, "Users/Me", "", "");
                if (isOk(response)) key = pwd;
                break;

            case "onepagecrm":
                response = requestToOnePageCrm(context, user, pwd, RestClient.GET_METHOD, "contacts.json", "per_page:1", null);
                if (isOk(response)) key = pwd;
                break;

            case "salesflarecrm":
                response = salesflareRequest(context, pwd, RestClient.GET_METHOD, "me", "", null);
                if (isOk(response)) {
                    String ownerId = jsonString(response[1], "id");
                    if (!TextUtils.isEmpty(ownerId)) saveSecKey(context, ownerId);
                    key = pwd;
                }
                break;

            case "salesforcecrm":
                key = salesForceCrmGetToken(context, user, pwd, secKey);
                break;

            case "megaplancrm":
                key = megaplanCrmLogin(context, url, user, pwd);
                storeKey = false;
                break;

            case "googlesheet": {
                String spreadsheetId = getGooglesheetIdFromUrl(url);
                if (TextUtils.isEmpty(spreadsheetId)) {
                    ErrorLog.set(0, context.getString(R.string.url_invalid), "", true, ErrorLog.TypeTask.LOGIN);
                    break;
                }
                String token = getGoogleSheetToken(context, false);
                if (TextUtils.isEmpty(token)) break;
                response = getGoogleSheetProperty(spreadsheetId, token);
                if (isOk(response)) {
                    key = spreadsheetId;
                } else {
                    tryProcessErrorGoogleSheet(response, ErrorLog.TypeTask.LOGIN);
                }
                break;
            }

            case "solvecrm":
                response = requestToSolveCrm(context, user, pwd, RestClient.GET_METHOD, "contacts", "limit:1", null);
                if (isOk(response)) key = pwd;
                break;

            case "nimblecrm": {
                RestClient client = new RestClient(hostedBase(context, "https://app.nimble.com") + "/api/v1/myself");
                client.addHeader("Accept", "application/json");
                client.addHeader("Authorization", "Bearer " + secKey);
                response = execute(client, RestClient.GET_METHOD, "crmLogin nimble");
                if (isOk(response)) key = secKey;
                break;
            }

            case "basecrm":
                key = baseCrmGetToken(context, user, pwd);
                storeKey = false;
                break;

            case "highrisecrm":
                key = highriseCrmLogin(context, user, pwd, url, true);
                break;

            case "amocrm":
                response = amoRequest(context, TextUtils.isEmpty(secKey) ? pwd : secKey, "/private/api/v2/json/accounts/current",
                        RestClient.GET_METHOD, "");
                if (isOk(response)) key = TextUtils.isEmpty(secKey) ? pwd : secKey;
                break;

            case "apptivocrm":
                response = requestToApptivoCrm(context, user, pwd, RestClient.GET_METHOD, "leads", "a:getAll", "", null);
                if (isOk(response)) key = pwd;
                break;

            case "infusioncrm": {
                RestClient client = new RestClient(hostedBase(context, "https://api.infusionsoft.com") + "/crm/xmlrpc/v1");
                client.addParam("access_token", secKey);
                client.addHeader("Content-Type", "text/xml");
                client.setXML("<?xml version=\"1.0\"?><methodCall><methodName>DataService.echo</methodName>"
                        + "<params><param><value><string>bcr</string></value></param></params></methodCall>");
                response = execute(client, RestClient.POST_XML_METHOD, "crmLogin infusion");
                if (isOk(response) && !response[1].contains("<fault>")) key = secKey;
                break;
            }

            case "salesforceiqcrm":
                response = requestToSalesforceIQCrm(context, user, pwd, RestClient.GET_METHOD, "accounts", "_limit:1", null);
                if (isOk(response)) key = pwd;
                break;

            case "hubspotcrm": {
                RestClient client = new RestClient(hostedBase(context, "https://api.hubapi.com")
                        + "/contacts/v1/lists/all/contacts/all");
                client.addHeader("Accept", "application/json");
                client.addParam("count", "1");
                if (TextUtils.isEmpty(secKey)) {
                    client.addParam("hapikey", pwd);
                } else {
                    client.addHeader("Authorization", "Bearer " + secKey);
                }
                response = execute(client, RestClient.GET_METHOD, "crmLogin hubspot");
                if (isOk(response)) {
                    String ownerId = hubspotCrmLogin(context, pwd, secKey, true);
                    key = TextUtils.isEmpty(ownerId) ? (TextUtils.isEmpty(secKey) ? pwd : secKey) : ownerId;
                }
                storeKey = false;
                break;
            }

            case "pipedrivecrm":
                response = pipedriveRequest(context, secKey, pwd, RestClient.GET_METHOD, "users/me", "", null);
                if (isOk(response)) key = TextUtils.isEmpty(secKey) ? pwd : secKey;
                break;

            case "prosperworkscrm": {
                RestClient client = new RestClient(hostedBase(context, "https://api.prosperworks.com")
                        + "/developer_api/v1/account");
                client.addHeader("Content-Type", "application/json");
                client.addHeader("X-PW-AccessToken", pwd);
                client.addHeader("X-PW-Application", "developer_api");
                client.addHeader("X-PW-UserEmail", user);
                response = execute(client, RestClient.GET_METHOD, "crmLogin prosperworks");
                if (isOk(response)) key = pwd;
                break;
            }

            case "orocrm":
                response = requestToOroCrm(context, user, pwd, url, RestClient.GET_METHOD, "lead", "limit:1", null);
                if (isOk(response)) key = pwd;
                break;

            case "freshsalescrm":
                response = freshsalesRequest(corectBaseUrl(url), pwd, RestClient.GET_METHOD, "/api/selector/owners", "", null);
                if (isOk(response)) {
                    key = pwd;
                    String ownerId = freshsalesOwnerFromList(response[1], user);
                    if (!TextUtils.isEmpty(ownerId)) saveSecKey(context, ownerId);
                }
                break;

            case "msdynamicscrm":
                key = msDynamicsLogin(url, user, pwd);
                if (!TextUtils.isEmpty(key)) saveSecKey(context, key);
                break;

            case "capsulecrm": {
                String token = TextUtils.isEmpty(secKey) ? pwd : secKey;
                RestClient client = new RestClient(hostedBase(context, "https://api.capsulecrm.com") + "/api/v2/users/current");
                client.addHeader("Accept", "application/json");
                client.addHeader("Authorization", "Bearer " + token);
                response = execute(client, RestClient.GET_METHOD, "crmLogin capsule");
                if (isOk(response)) {
                    if (TextUtils.isEmpty(secKey)) saveSecKey(context, token);
                    key = token;
                }
                break;
            }

            case "pipelinedealscrm":
                response = requestToPipelineDealsCrm(context, pwd, RestClient.GET_METHOD, "people.json", "per_page:1", null);
                if (isOk(response)) key = pwd;
                break;

            case "workbookscrm": {
                String dbId = GlobalVariables.workbooksDBId > 0 ? "" + GlobalVariables.workbooksDBId : "";
                key = workbooksCrmLogin(context, user, pwd, dbId);
                storeKey = false;
                break;
            }

            case "bpmonline":
                key = bpmOnlineCrmLogin(context, user, pwd, url);
                break;

            case "closeiocrm":
                response = requestToCloseioCrm(context, pwd, RestClient.GET_METHOD, "me/", "", null);
                if (isOk(response)) key = pwd;
                break;

            default:
                ErrorLog.set(0, "Unsupported CRM type: " + type, "", false, ErrorLog.TypeTask.LOGIN);
                return "";
        }

        if (TextUtils.isEmpty(key)) {
            if (!ErrorLog.isError()) setError(response, ErrorLog.TypeTask.LOGIN);
            Log.e(TAG, "crmLogin; failed: " + type + "; " + ErrorLog.error);
            return "";
        }
        if (storeKey) saveKey(context, key);
        Log.d(TAG, "crmLogin; ok: " + type);
        return key;
    }

    //endregion

    //region Bitrix24 (webhook in the password: https://<portal>/rest/<user id>/<secret>/)

    private static final Pattern BITRIX_WEBHOOK = Pattern.compile("^(https?://[^/\\s]+/rest/)(\\d+)/([^/\\s]+)");

    public static String bitrixGetUrlWithWebhook(String webhook, boolean forLog) {
        if (TextUtils.isEmpty(webhook)) return "";
        String url = webhook.trim();
        if (!url.contains("://")) url = "https://" + url;
        Matcher m = BITRIX_WEBHOOK.matcher(url);
        if (!m.find()) return "";
        return m.group(1) + m.group(2) + "/" + (forLog ? "***" : m.group(3));
    }

    public static String bitrixGetUserIdFromWebhook(String webhook) {
        if (TextUtils.isEmpty(webhook)) return "";
        String url = webhook.trim();
        if (!url.contains("://")) url = "https://" + url;
        Matcher m = BITRIX_WEBHOOK.matcher(url);
        return m.find() ? m.group(2) : "";
    }

    //endregion

    //region Zoho

    public static String[] requestToZoho(Context context, int method, String path, String filePath, JSONObject json,
                                         boolean retry) {
        String token = getCrmSecurityKey(context);
        if (TextUtils.isEmpty(token)) token = getCrmPassword(context);
        String[] response = zohoRequest(context, token, method, path, "", filePath, json);
        if (retry && response != null && "401".equals(response[0]) && !TextUtils.isEmpty(getCrmSecurityKey(context))
                && refreshOauthToken(context, authBase(context, "https://www.zohoapis.com", "https://accounts.zoho.com") + "/oauth/v2/token",
                "YOUR_ZOHO_CLIENT_ID", "YOUR_ZOHO_CLIENT_SECRET", false)) {
            return requestToZoho(context, method, path, filePath, json, false);
        }
        return response;
    }

    private static String[] zohoRequest(Context context, String token, int method, String path, String query,
                                        String filePath, JSONObject json) {
        RestClient client = new RestClient(hostedBase(context, "https://www.zohoapis.com") + "/crm/v2/" + path);
        client.addHeader("Authorization", "Zoho-oauthtoken " + token);
        client.addHeader("Accept", "application/json");
        addQuery(client, query);
        if (method == RestClient.POST_MULTIPART_METHOD || method == RestClient.PUT_MULTIPART_METHOD) {
            client.addMultipartFilePart("file", filePath);
        } else {
            setJsonBody(client, json);
        }
        return execute(client, method, "requestToZoho " + path);
    }

    //endregion

    //region vtiger

    public static String getVtigerCrmApiUrl(String url) {
        String base = corectBaseUrl(url);
        if (base.endsWith("webservice.php")) return base;
        return base + "/webservice.php";
    }

    public static String vtigerCrmLogin(String user, String accessKey, String url, boolean sessionOnly) {
        String apiUrl = getVtigerCrmApiUrl(url);
        try {
            RestClient challenge = new RestClient(apiUrl);
            challenge.addParam("operation", "getchallenge");
            challenge.addParam("username", user);
            String[] response = execute(challenge, RestClient.GET_METHOD, "vtigerCrmLogin challenge");
            if (!vtigerSuccess(response)) return "";
            String token = new JSONObject(response[1].replaceFirst("\ufeff", "")).getJSONObject("result").getString("token");

            RestClient login = new RestClient(apiUrl);
            login.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            login.addParam("operation", "login");
            login.addParam("username", user);
            login.addParam("accessKey", md5(token + accessKey));
            response = execute(login, RestClient.POST_METHOD, "vtigerCrmLogin login", false);
            if (!vtigerSuccess(response)) return "";
            JSONObject result = new JSONObject(response[1].replaceFirst("\ufeff", "")).getJSONObject("result");
            String session = result.getString("sessionName");
            return sessionOnly ? session : session + " " + result.optString("userId");
        } catch (Exception e) {
            Log.e(TAG, "vtigerCrmLogin; E: " + e.getMessage());
            ErrorLog.set(0, e.getMessage(), "", false, ErrorLog.TypeTask.LOGIN);
        }
        return "";
    }

    private static boolean vtigerSuccess(String[] response) {
        if (!isOk(response)) {
            setError(response, ErrorLog.TypeTask.LOGIN);
            return false;
        }
        try {
            JSONObject jo = new JSONObject(response[1].replaceFirst("\ufeff", ""));
            if (jo.optBoolean("success", false)) return true;
            JSONObject error = jo.optJSONObject("error");
            ErrorLog.set(toInt(response[0]), error == null ? "" : error.optString("code"),
                    error == null ? response[1] : error.optString("message"), false, ErrorLog.TypeTask.LOGIN);
        } catch (Exception e) {
            setError(response, ErrorLog.TypeTask.LOGIN);
        }
        return false;
    }

    //endregion

    //region SugarCRM / SuiteCRM (REST v4_1)

    public static String getSuiteCrmApiUrl(String url) {
        String base = corectBaseUrl(url);
        if (base.endsWith("rest.php")) return base;
        return base + "/service/v4_1/rest.php";
    }

    // session id; the user's id is kept as security key (assigned_user_id of new records)
    public static String suiteLoginCrm(Context context, String user, String pwd, String url, boolean saveUserId) {
        try {
            JSONObject auth = new JSONObject();
            auth.put("user_name", user);
            auth.put("password", md5(pwd));
            JSONObject restData = new JSONObject();
            restData.put("user_auth", auth);
            restData.put("application_name", "BusinessCardReader");
            restData.put("name_value_list", new JSONArray());
            String body = "method=login&input_type=JSON&response_type=JSON&rest_data="
                    + URLEncoder.encode(restData.toString(), "UTF-8");
            String[] response = suiteRequest(context, RestClient.POST_JSON_METHOD, getSuiteCrmApiUrl(url), "", body);
            if (!isOk(response)) {
                setError(response, ErrorLog.TypeTask.LOGIN);
                return "";
            }
            JSONObject jo = new JSONObject(response[1]);
            String session = jo.optString("id", "");
            if (TextUtils.isEmpty(session)) {
                ErrorLog.set(toInt(response[0]), jo.optString("name"), jo.optString("description"), false,
                        ErrorLog.TypeTask.LOGIN);
                return "";
            }
            JSONObject values = jo.optJSONObject("name_value_list");
            JSONObject userId = values == null ? null : values.optJSONObject("user_id");
            if (saveUserId && userId != null && !TextUtils.isEmpty(userId.optString("value"))) {
                saveSecKey(context, userId.optString("value"));
            }
            return session;
        } catch (Exception e) {
            Log.e(TAG, "suiteLoginCrm; E: " + e.getMessage());
            ErrorLog.set(0, e.getMessage(), "", false, ErrorLog.TypeTask.LOGIN);
        }
        return "";
    }

    // body: the encoded "method=...&rest_data=..." string, sent as it is
    public static String[] suiteRequest(Context context, int method, String url, String params, String body) {
        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        addParams(client, params);
        if (method == RestClient.POST_JSON_METHOD || method == RestClient.PUT_JSON_METHOD) {
            client.setJSON(body == null ? "" : body);
        }
        return execute(client, method, "suiteRequest");
    }

    //endregion

    //region Zurmo

    // stores "<session id> <token>" as security key, returns the session id
    public static String zurmoCrmLogin(Context context, String url, String user, String pwd) {
        RestClient client = new RestClient(corectBaseUrl(url) + "/index.php/zurmo/api/login");
        client.addHeader("Accept", "application/json");
        client.addHeader("ZURMO_AUTH_USERNAME", user);
        client.addHeader("ZURMO_AUTH_PASSWORD", pwd);
        client.addHeader("ZURMO_API_REQUEST_TYPE", "REST");
        String[] response = execute(client, RestClient.POST_METHOD, "zurmoCrmLogin", false);
        try {
            if (isOk(response)) {
                JSONObject jo = new JSONObject(response[1]);
                if ("SUCCESS".equalsIgnoreCase(jo.optString("status"))) {
                    JSONObject data = jo.getJSONObject("data");
                    String sessionId = data.getString("sessionId");
                    saveSecKey(context, sessionId + " " + data.getString("token"));
                    return sessionId;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "zurmoCrmLogin; E: " + e.getMessage());
        }
        setError(response, ErrorLog.TypeTask.LOGIN);
        return "";
    }

    //endregion

    //region Act! Essentials / Act! Premium

    public static String[] requestToActCrm(Context context, String apiKey, int method, String path, String query,
                                           JSONObject json) {
        RestClient client = new RestClient(hostedBase(context, "https://api.actessentials.com") + "/act.web.api/api/" + path);
        client.addHeader("Authorization", "Bearer " + apiKey);
        return executeJson(client, method, query, json, "requestToActCrm " + path);
    }

    // {"<code>", bearer token} from the Act! Web API of the user's server
    private static String[] actPremAuthorize(String user, String pwd, String url, String dbName) {
        RestClient client = new RestClient(corectBaseUrl(url) + "/act.web.api/authorize");
        client.addBaseAuthorization(user, pwd);
        client.addHeader("Act-Database-Name", dbName);
        client.addHeader("Accept", "text/plain");
        return execute(client, RestClient.GET_METHOD, "actPremAuthorize", false);
    }

    public static String[] requestToActPremCrm(Context context, String user, String pwd, String url, String dbName,
                                               int method, String path, String note, JSONObject json, boolean keepToken) {
        String[] auth = actPremAuthorize(user, pwd, url, dbName);
        if (!isOk(auth)) return auth;
        String token = auth[1].trim().replace("\"", "");
        String base = corectBaseUrl(url) + "/act.web.api/";

        RestClient client = new RestClient(base + path);
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Act-Database-Name", dbName);
        client.addHeader("Accept", "application/json");
        setJsonBody(client, json);
        String[] response = execute(client, method, "requestToActPremCrm " + path);

        if (isOk(response) && !TextUtils.isEmpty(note)) {
            String id = jsonString(response[1], "id");
            if (!TextUtils.isEmpty(id)) {
                try {
                    RestClient noteClient = new RestClient(base + "api/contacts/" + id + "/notes");
                    noteClient.addHeader("Authorization", "Bearer " + token);
                    noteClient.addHeader("Act-Database-Name", dbName);
                    noteClient.addHeader("Accept", "application/json");
                    setJsonBody(noteClient, new JSONObject().put("memo", note.trim()));
                    execute(noteClient, RestClient.POST_JSON_METHOD, "requestToActPremCrm note");
                } catch (Exception e) {
                    Log.e(TAG, "requestToActPremCrm; note E: " + e.getMessage());
                }
            }
        }
        return response;
    }

    //endregion

    //region Insightly, OnePage, Salesflare, Solve, Apptivo, SalesforceIQ, PipelineDeals, Close.io

    public static String[] requestToInsightly(Context context, String apiKey, int method, String path, String query,
                                              String json) {
        RestClient client = new RestClient(hostedBase(context, "https://api.insight.ly") + "/v2.2/" + path);
        client.addBaseAuthorization(apiKey, "");
        client.addHeader("Accept", "application/json");
        addQuery(client, query);
        if (!TextUtils.isEmpty(json)) {
            client.addHeader("Content-Type", "application/json");
            client.setJSON(json);
        }
        return execute(client, method, "requestToInsightly " + path);
    }

    public static String[] requestToOnePageCrm(Context context, String email, String apiKey, int method, String path,
                                               String query, JSONObject json) {
        RestClient client = new RestClient(hostedBase(context, "https://app.onepagecrm.com") + "/api/v3/" + path);
        client.addBaseAuthorization(email, apiKey);
        return executeJson(client, method, query, json, "requestToOnePageCrm " + path);
    }

    public static String[] requestToSalesflareCrm(Context context, int method, String path, String query, String json,
                                                  boolean retry) {
        RestClient client = salesflareClient(context, getCrmPassword(context), path, query);
        if (!TextUtils.isEmpty(json)) {
            client.addHeader("Content-Type", "application/json");
            client.setJSON(json);
        }
        return execute(client, method, "requestToSalesflareCrm " + path);
    }

    private static String[] salesflareRequest(Context context, String apiKey, int method, String path, String query,
                                              JSONObject json) {
        RestClient client = salesflareClient(context, apiKey, path, query);
        setJsonBody(client, json);
        return execute(client, method, "salesflareRequest " + path);
    }

    private static RestClient salesflareClient(Context context, String apiKey, String path, String query) {
        RestClient client = new RestClient(hostedBase(context, "https://api.salesflare.com") + "/" + path);
        client.addHeader("Authorization", "Bearer " + apiKey);
        client.addHeader("Accept", "application/json");
        addQuery(client, query);
        return client;
    }

    public static String[] requestToSolveCrm(Context context, String user, String token, int method, String path,
                                             String query, JSONObject json) {
        RestClient client = new RestClient(hostedBase(context, "https://secure.solve360.com") + "/" + path);
        client.addBaseAuthorization(user, token);
        return executeJson(client, method, query, json, "requestToSolveCrm " + path);
    }

    // GET /app/dao/v6/<path>?a=<action>&apiKey=..&accessKey=..&<dataKey>=<json>
    public static String[] requestToApptivoCrm(Context context, String accessKey, String apiKey, int method, String path,
                                               String action, String dataKey, JSONObject json) {
        RestClient client = new RestClient(hostedBase(context, "https://api.apptivo.com") + "/app/dao/v6/" + path);
        client.addHeader("Accept", "application/json");
        addQuery(client, action);
        client.addParam("apiKey", apiKey);
        client.addParam("accessKey", accessKey);
        if (!TextUtils.isEmpty(dataKey) && json != null) {
            client.addParam(dataKey, json.toString());
        }
        return execute(client, method, "requestToApptivoCrm " + path);
    }

    public static String[] requestToSalesforceIQCrm(Context context, String apiKey, String apiSecret, int method,
                                                    String path, String query, JSONObject json) {
        RestClient client = new RestClient(hostedBase(context, "https://api.salesforceiq.com") + "/v2/" + path);
        client.addBaseAuthorization(apiKey, apiSecret);
        return executeJson(client, method, query, json, "requestToSalesforceIQCrm " + path);
    }

    public static String[] requestToPipelineDealsCrm(Context context, String apiKey, int method, String path, String query,
                                                     JSONObject json) {
        RestClient client = new RestClient(hostedBase(context, "https://api.pipelinedeals.com") + "/api/v3/" + path);
        client.addHeader("Accept", "application/json");
        client.addParam("api_key", apiKey);
        addQuery(client, query);
        setJsonBody(client, json);
        return execute(client, method, "requestToPipelineDealsCrm " + path);
    }

    public static String[] requestToCloseioCrm(Context context, String apiKey, int method, String path, String query,
                                               JSONObject json) {
        RestClient client = new RestClient(hostedBase(context, "https://api.close.com") + "/api/v1/" + path);
        client.addBaseAuthorization(apiKey, "");
        return executeJson(client, method, query, json, "requestToCloseioCrm " + path);
    }

    //endregion

    //region amoCRM

    public static String[] requestToAmoCrm(Context context, String path, int method, String body, boolean retry) {
        String token = getCrmSecurityKey(context);
        if (TextUtils.isEmpty(token)) token = getCrmPassword(context);
        String[] response = amoRequest(context, token, path, method, body);
        if (retry && response != null && "401".equals(response[0]) && !TextUtils.isEmpty(getCrmSecurityKey(context))
                && refreshOauthToken(context, hostedBase(context, "https://www.amocrm.ru") + "/oauth2/access_token",
                "YOUR_AMOCRM_CLIENT_ID", "YOUR_AMOCRM_CLIENT_SECRET", false)) {
            return requestToAmoCrm(context, path, method, body, false);
        }
        return response;
    }

    private static String[] amoRequest(Context context, String token, String path, int method, String body) {
        RestClient client = new RestClient(hostedBase(context, "https://www.amocrm.ru") + path);
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Accept", "application/json");
        if (!TextUtils.isEmpty(body)) {
            client.addHeader("Content-Type", "application/json");
            client.setJSON(body);
        }
        return execute(client, method, "requestToAmoCrm " + path);
    }

    //endregion

    //region Pipedrive

    // query "name:value==name:value"; OAuth token (security key) or API token (password)
    public static String[] requestToPipedriveCrm(Context context, int method, String path, String query, JSONObject json,
                                                 boolean retry) {
        String oauthToken = getCrmSecurityKey(context);
        String[] response = pipedriveRequest(context, oauthToken, getCrmPassword(context), method, path, query, json);
        if (retry && response != null && "401".equals(response[0]) && !TextUtils.isEmpty(oauthToken)
                && refreshOauthToken(context, authBase(context, "https://api.pipedrive.com", "https://oauth.pipedrive.com") + "/oauth/token",
                "YOUR_PIPEDRIVE_CLIENT_ID", "YOUR_PIPEDRIVE_CLIENT_SECRET", true)) {
            return requestToPipedriveCrm(context, method, path, query, json, false);
        }
        return response;
    }

    private static String[] pipedriveRequest(Context context, String oauthToken, String apiToken, int method, String path,
                                             String query, JSONObject json) {
        String part = path.startsWith("v1/") ? path : "v1/" + path;
        RestClient client = new RestClient(hostedBase(context, "https://api.pipedrive.com") + "/" + part);
        client.addHeader("Accept", "application/json");
        if (TextUtils.isEmpty(oauthToken)) {
            client.addParam("api_token", apiToken);
        } else {
            client.addHeader("Authorization", "Bearer " + oauthToken);
        }
        addQuery(client, query);
        setJsonBody(client, json);
        return execute(client, method, "requestToPipedriveCrm " + part);
    }

    //endregion

    //region OroCRM (WSSE)

    public static String[] requestToOroCrm(Context context, String user, String apiKey, String url, int method, String path,
                                           String query, JSONObject json) {
        String resource = path.endsWith("s") ? path : path + "s";
        RestClient client = new RestClient(corectBaseUrl(url) + "/api/rest/latest/" + resource);
        client.addHeader("Accept", "application/json");
        client.addHeader("Authorization", "WSSE profile=\"UsernameToken\"");
        try {
            client.addHeader("X-WSSE", oroWsseHeader(user, apiKey));
        } catch (Exception e) {
            Log.e(TAG, "requestToOroCrm; WSSE E: " + e.getMessage());
            return null;
        }
        addQuery(client, query);
        setJsonBody(client, json);
        return execute(client, method, "requestToOroCrm " + resource);
    }

    private static String oroWsseHeader(String user, String apiKey) throws Exception {
        byte[] nonceBytes = new byte[16];
        new SecureRandom().nextBytes(nonceBytes);
        StringBuilder nonce = new StringBuilder();
        for (byte b : nonceBytes) {
            nonce.append(String.format("%02x", b & 0xff));
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = df.format(new Date());
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((nonce + created + apiKey).getBytes("UTF-8"));
        String digest = Base64.encodeToString(sha1, Base64.NO_WRAP);
        String nonce64 = Base64.encodeToString(nonce.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        return String.format("UsernameToken Username=\"%s\", PasswordDigest=\"%s\", Nonce=\"%s\", Created=\"%s\"",
                user, digest, nonce64, created);
    }

    //endregion

    //region Freshsales (account URL; API key kept as CRM key, owner id as security key)

    public static String freshsalesGetUrl(Context context, String path) {
        return corectBaseUrl(getCrmUrl(context)) + (path == null ? "" : path);
    }

    public static String[] requestToFreshsalesCrm(Context context, int method, String path, String query, JSONObject json) {
        String token = getCrmKey(context);
        if (TextUtils.isEmpty(token)) token = getCrmPassword(context);
        return freshsalesRequest(freshsalesGetUrl(context, ""), token, method, path, query, json);
    }

    private static String[] freshsalesRequest(String base, String token, int method, String path, String query,
                                              JSONObject json) {
        RestClient client = new RestClient(base + path);
        client.addHeader("Authorization", "Token token=" + token);
        return executeJson(client, method, query, json, "requestToFreshsalesCrm " + path);
    }

    public static String freshsalesGetOwnerId(Context context, String user) {
        String[] response = requestToFreshsalesCrm(context, RestClient.GET_METHOD, "/api/selector/owners", "", null);
        if (!isOk(response)) return "";
        String ownerId = freshsalesOwnerFromList(response[1], user);
        if (!TextUtils.isEmpty(ownerId)) saveSecKey(context, ownerId);
        return ownerId;
    }

    private static String freshsalesOwnerFromList(String body, String user) {
        try {
            JSONArray users = new JSONObject(body).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject item = users.getJSONObject(i);
                if (users.length() == 1 || item.optString("email").equalsIgnoreCase(user)) {
                    return "" + item.getLong("id");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "freshsalesOwnerFromList; E: " + e.getMessage());
        }
        return "";
    }

    //endregion

    //region MS Dynamics (token from the server's ADFS kept as security key)

    public static String[] msDynamicsRequest(Context context, String url, int method, String params, String body,
                                             boolean retry) {
        String token = getCrmSecurityKey(context);
        if (TextUtils.isEmpty(token)) {
            token = getMsdynamicsCrmConstantBaseUrl(context, getCrmUrl(context), getCrmUserName(context),
                    getCrmPassword(context), true);
        }
        RestClient client = new RestClient(url);
        client.addHeader("Accept", "application/json");
        client.addHeader("OData-MaxVersion", "4.0");
        client.addHeader("OData-Version", "4.0");
        if (!TextUtils.isEmpty(token)) client.addHeader("Authorization", "Bearer " + token);
        addParams(client, params);
        if (!TextUtils.isEmpty(body)) {
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.setJSON(body);
        }
        String[] response = execute(client, method, "msDynamicsRequest");
        if (retry && response != null && "401".equals(response[0])) {
            String newToken = getMsdynamicsCrmConstantBaseUrl(context, getCrmUrl(context), getCrmUserName(context),
                    getCrmPassword(context), true);
            if (!TextUtils.isEmpty(newToken) && !newToken.equals(token)) {
                return msDynamicsRequest(context, url, method, params, body, false);
            }
        }
        return response;
    }

    // the security key after a (re)login; unchanged when the login fails
    public static String getMsdynamicsCrmConstantBaseUrl(Context context, String url, String user, String pwd,
                                                         boolean relogin) {
        String current = getCrmSecurityKey(context);
        if (!relogin && !TextUtils.isEmpty(current)) return current;
        String token = msDynamicsLogin(url, user, pwd);
        if (TextUtils.isEmpty(token)) return current == null ? "" : current;
        saveSecKey(context, token);
        return token;
    }

    private static String msDynamicsLogin(String url, String user, String pwd) {
        String base = corectBaseUrl(url);
        RestClient client = new RestClient(base + "/adfs/oauth2/token");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addHeader("Accept", "application/json");
        client.addParam("grant_type", "password");
        client.addParam("client_id", "YOUR_MSDYNAMICS_CLIENT_ID");
        client.addParam("resource", base);
        client.addParam("username", user);
        client.addParam("password", pwd);
        String[] response = execute(client, RestClient.POST_METHOD, "msDynamicsLogin", false);
        String token = isOk(response) ? jsonString(response[1], "access_token") : "";
        if (TextUtils.isEmpty(token)) setError(response, ErrorLog.TypeTask.LOGIN);
        return token;
    }

    //endregion

    //region Salesforce

    // log-in host: the crm table's def_url, the sandbox host for a sandbox refresh token ({"refresh_token":...})
    private static String salesforceLoginBase(boolean sandbox) {
        String base = defBase("https://login.salesforce.com");
        if (sandbox && base.contains("://login.")) base = base.replace("://login.", "://test.");
        return base;
    }

    // password flow: access token, instance URL saved as the CRM URL
    public static String salesForceCrmGetToken(Context context, String user, String pwd, String securityToken) {
        RestClient client = new RestClient(salesforceLoginBase(false) + "/services/oauth2/token");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addHeader("Accept", "application/json");
        client.addParam("grant_type", "password");
        client.addParam("client_id", "YOUR_SALESFORCE_CLIENT_ID");
        client.addParam("client_secret", "YOUR_SALESFORCE_CLIENT_SECRET");
        client.addParam("username", user == null ? "" : user);
        client.addParam("password", (pwd == null ? "" : pwd) + (securityToken == null ? "" : securityToken));
        return salesforceTokenAnswer(context, execute(client, RestClient.POST_METHOD, "salesForceCrmGetToken", false), false);
    }

    // refresh flow (OAuth login): new access token saved as CRM key
    public static String salesForceCrmGetTokenNew(Context context, String securityKey) {
        String refreshToken = securityKey == null ? "" : securityKey.trim();
        boolean sandbox = refreshToken.startsWith("{");
        if (sandbox) refreshToken = Utils.getRefreshTokenFromJSON(refreshToken, "refresh_token");
        if (TextUtils.isEmpty(refreshToken)) return "";
        RestClient client = new RestClient(salesforceLoginBase(sandbox) + "/services/oauth2/token");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addHeader("Accept", "application/json");
        client.addParam("grant_type", "refresh_token");
        client.addParam("client_id", "YOUR_SALESFORCE_CLIENT_ID");
        client.addParam("refresh_token", refreshToken);
        return salesforceTokenAnswer(context, execute(client, RestClient.POST_METHOD, "salesForceCrmGetTokenNew", false), true);
    }

    private static String salesforceTokenAnswer(Context context, String[] response, boolean saveAsKey) {
        if (!isOk(response)) {
            setError(response, ErrorLog.TypeTask.LOGIN);
            return "";
        }
        try {
            JSONObject jo = new JSONObject(response[1]);
            String token = jo.optString("access_token", "");
            String instanceUrl = jo.optString("instance_url", "");
            if (!TextUtils.isEmpty(instanceUrl)) saveUrl(context, instanceUrl);
            if (saveAsKey && !TextUtils.isEmpty(token)) saveKey(context, token);
            return token;
        } catch (Exception e) {
            Log.e(TAG, "salesforceTokenAnswer; E: " + e.getMessage());
            return "";
        }
    }

    public static void salesForceCrmRevokeToken(Context context) {
        String securityKey = getCrmSecurityKey(context);
        final boolean sandbox = securityKey != null && securityKey.trim().startsWith("{");
        String token = sandbox ? Utils.getRefreshTokenFromJSON(securityKey, "refresh_token") : securityKey;
        if (TextUtils.isEmpty(token)) token = getCrmKey(context);
        if (TextUtils.isEmpty(token)) return;
        final String revokeToken = token;
        new Thread(new Runnable() {
            @Override
            public void run() {
                RestClient client = new RestClient(salesforceLoginBase(sandbox) + "/services/oauth2/revoke");
                client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                client.addParam("token", revokeToken);
                execute(client, RestClient.POST_METHOD, "salesForceCrmRevokeToken");
            }
        }).start();
    }

    public static String getSalesForceCrmApiSaveUrl(String instanceUrl, String path) {
        String part = path == null ? "" : path;
        while (part.startsWith("/")) part = part.substring(1);
        return corectBaseUrl(instanceUrl) + "/" + part;
    }

    // GET/DELETE body {"isParam":true,"params":[{"key","value"}]} = query parameters
    public static String[] salesforceRequest(Context context, String token, String url, int method, String body,
                                             boolean retry) {
        RestClient client = new RestClient(url);
        client.setEnableTLS_1_1(true);
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Accept", "application/json");
        if (method == RestClient.GET_METHOD || method == RestClient.DELETE_METHOD) {
            try {
                if (!TextUtils.isEmpty(body)) {
                    JSONObject jo = new JSONObject(body);
                    JSONArray params = jo.optBoolean("isParam", false) ? jo.optJSONArray("params") : null;
                    for (int i = 0; params != null && i < params.length(); i++) {
                        JSONObject param = params.getJSONObject(i);
                        client.addParam(param.getString("key"), param.optString("value"));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "salesforceRequest; params E: " + e.getMessage());
            }
        } else {
            client.addHeader("Content-Type", "application/json");
            client.setJSON(body == null ? "" : body);
        }
        String[] response = execute(client, method, "salesforceRequest");
        if (retry && response != null && "401".equals(response[0])) {
            String newToken = Utils.isSalesForceNewAuthorize(context)
                    ? salesForceCrmGetTokenNew(context, getCrmSecurityKey(context))
                    : salesForceCrmGetToken(context, getCrmUserName(context), getCrmPassword(context), getCrmSecurityKey(context));
            if (!TextUtils.isEmpty(newToken)) {
                return salesforceRequest(context, newToken, url, method, body, false);
            }
        }
        return response;
    }

    //endregion

    //region Megaplan, Base, Highrise, HubSpot, Nimble, Capsule, Workbooks

    public static String corectBaseUrl(String url) {
        if (url == null) return "";
        String base = url.trim();
        if (TextUtils.isEmpty(base)) return "";
        if (!base.contains("://")) base = "https://" + base;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    // access token saved as CRM key
    public static String megaplanCrmLogin(Context context, String url, String user, String pwd) {
        RestClient client = new RestClient(corectBaseUrl(url) + "/api/v3/auth/access_token");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addHeader("Accept", "application/json");
        client.addParam("username", user);
        client.addParam("password", pwd);
        client.addParam("grant_type", "password");
        String[] response = execute(client, RestClient.POST_METHOD, "megaplanCrmLogin", false);
        String token = isOk(response) ? jsonString(response[1], "access_token") : "";
        if (TextUtils.isEmpty(token)) {
            setError(response, ErrorLog.TypeTask.LOGIN);
            return "";
        }
        saveKey(context, token);
        return token;
    }

    // access token saved as CRM key
    public static String baseCrmGetToken(Context context, String user, String pwd) {
        RestClient client = new RestClient(hostedBase(context, "https://api.getbase.com") + "/oauth2/token");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addHeader("Accept", "application/json");
        client.addBaseAuthorization("YOUR_BASE_CLIENT_ID", "YOUR_BASE_CLIENT_SECRET");
        client.addParam("grant_type", "password");
        client.addParam("username", user);
        client.addParam("password", pwd);
        String[] response = execute(client, RestClient.POST_METHOD, "baseCrmGetToken", false);
        String token = isOk(response) ? jsonString(response[1], "access_token") : "";
        if (TextUtils.isEmpty(token)) {
            setError(response, ErrorLog.TypeTask.LOGIN);
            return "";
        }
        saveKey(context, token);
        return token;
    }

    public static String getHighriseCrmApiUrl(String account, String resource) {
        String base = account == null ? "" : account.trim();
        if (!TextUtils.isEmpty(base) && !base.contains("://") && !base.contains(".")) {
            base = base + ".highrisehq.com";
        }
        return corectBaseUrl(base) + "/" + resource;
    }

    // the user's API token (used with the password in Basic auth)
    public static String highriseCrmLogin(Context context, String user, String pwd, String account, boolean showError) {
        RestClient client = new RestClient(getHighriseCrmApiUrl(account, "me.xml"));
        client.addBaseAuthorization(user, pwd);
        client.addHeader("Accept", "application/xml");
        String[] response = execute(client, RestClient.GET_METHOD, "highriseCrmLogin", false);
        if (isOk(response)) {
            Matcher m = Pattern.compile("<token>([^<]+)</token>").matcher(response[1]);
            if (m.find()) return m.group(1).trim();
        }
        setError(response, ErrorLog.TypeTask.LOGIN);
        return "";
    }

    public static boolean isHubspotTokenValid(Context context) {
        String token = getCrmSecurityKey(context);
        if (TextUtils.isEmpty(token)) return false;
        long expiresAt = tmp2Json().optLong("expires_at", 0);
        if (expiresAt > 0) return !isTokenExpired();
        String[] response = execute(new RestClient(hostedBase(context, "https://api.hubapi.com")
                + "/oauth/v1/access-tokens/" + token), RestClient.GET_METHOD, "isHubspotTokenValid");
        if (!isOk(response)) return false;
        try {
            long expiresIn = new JSONObject(response[1]).optLong("expires_in", 0);
            if (expiresIn <= 60) return false;
            JSONObject tmp2 = tmp2Json();
            tmp2.put("expires_at", System.currentTimeMillis() + expiresIn * 1000L);
            CrmData.setTmp2Field(tmp2.toString(), true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean refreshHubspotToken(Context context) {
        return refreshOauthToken(context, hostedBase(context, "https://api.hubapi.com") + "/oauth/v1/token",
                "YOUR_HUBSPOT_CLIENT_ID", "YOUR_HUBSPOT_CLIENT_SECRET", false);
    }

    // owner id of the connected user, saved as CRM key
    public static String hubspotCrmLogin(Context context, String apiKey, String oauthToken, boolean saveOwner) {
        String base = hostedBase(context, "https://api.hubapi.com");
        String email = getCrmUserName(context);
        try {
            if (!TextUtils.isEmpty(oauthToken)) {
                String[] info = execute(new RestClient(base + "/oauth/v1/access-tokens/" + oauthToken),
                        RestClient.GET_METHOD, "hubspotCrmLogin token");
                if (isOk(info)) email = jsonString(info[1], "user");
            }
            RestClient client = new RestClient(base + "/owners/v2/owners");
            client.addHeader("Accept", "application/json");
            if (TextUtils.isEmpty(oauthToken)) {
                client.addParam("hapikey", apiKey);
            } else {
                client.addHeader("Authorization", "Bearer " + oauthToken);
            }
            String[] response = execute(client, RestClient.GET_METHOD, "hubspotCrmLogin owners");
            if (!isOk(response)) return "";
            JSONArray owners = new JSONArray(response[1]);
            for (int i = 0; i < owners.length(); i++) {
                JSONObject owner = owners.getJSONObject(i);
                if (owners.length() == 1 || (!TextUtils.isEmpty(email) && email.equalsIgnoreCase(owner.optString("email")))) {
                    String ownerId = owner.optString("ownerId");
                    if (saveOwner && !TextUtils.isEmpty(ownerId)) saveKey(context, ownerId);
                    return ownerId;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "hubspotCrmLogin; E: " + e.getMessage());
        }
        return "";
    }

    public static boolean nimbleRefresh(Context context) {
        return refreshOauthToken(context, authBase(context, "https://app.nimble.com", "https://api.nimble.com") + "/oauth/token",
                "YOUR_NIMBLE_CLIENT_ID", "YOUR_NIMBLE_CLIENT_SECRET", false);
    }

    // new access token (security key) after a 401, "" when it can't be refreshed
    public static String capsuleCrmLogin(Context context) {
        if (refreshOauthToken(context, hostedBase(context, "https://api.capsulecrm.com") + "/oauth/token",
                "YOUR_CAPSULE_CLIENT_ID", "YOUR_CAPSULE_CLIENT_SECRET", false)) {
            return getCrmSecurityKey(context);
        }
        return "";
    }

    // CRM key JSON {db_id, id, token, session_id}; with several databases and none chosen their list
    // {"databases":[{"id","name"}]} is kept as security key for the picker
    public static String workbooksCrmLogin(Context context, String user, String pwd, String dbId) {
        RestClient client = new RestClient(hostedBase(context, "https://secure.workbooks.com") + "/login.api");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded");
        client.addHeader("Accept", "application/json");
        client.addParam("client", "api");
        client.addParam("api_version", "1");
        client.addParam("json", "pretty");
        client.addParam("username", user);
        client.addParam("password", pwd);
        if (!TextUtils.isEmpty(dbId)) client.addParam("logical_database_id", dbId);
        String[] response = execute(client, RestClient.POST_METHOD, "workbooksCrmLogin", false);
        if (!isOk(response)) {
            setError(response, ErrorLog.TypeTask.LOGIN);
            return "";
        }
        try {
            JSONObject jo = new JSONObject(response[1]);
            String token = jo.optString("authenticity_token", "");
            if (TextUtils.isEmpty(token)) {
                JSONArray databases = jo.optJSONArray("databases");
                if (databases != null && databases.length() > 0 && TextUtils.isEmpty(dbId)) {
                    saveSecKey(context, new JSONObject().put("databases", databases).toString());
                }
                ErrorLog.set(toInt(response[0]), jo.optString("failure_message", jo.optString("failure_reason")), "",
                        false, ErrorLog.TypeTask.LOGIN);
                return "";
            }
            String session = client.getCookies("Workbooks-Session");
            if (session.contains("=")) session = session.substring(session.indexOf('=') + 1);
            JSONObject key = new JSONObject();
            key.put("db_id", jo.optInt("database_id", Utils.strToInt(dbId, 0)));
            key.put("id", jo.optInt("user_id", jo.optInt("person_id", 0)));
            key.put("token", token);
            key.put("session_id", session);
            saveKey(context, key.toString());
            if (getCrmSecurityKey(context).contains("databases")) saveSecKey(context, "");
            return token;
        } catch (Exception e) {
            Log.e(TAG, "workbooksCrmLogin; E: " + e.getMessage());
            ErrorLog.set(0, e.getMessage(), "", false, ErrorLog.TypeTask.LOGIN);
        }
        return "";
    }

    //endregion

    //region Google Sheets (token of the app's Google account)

    public static String getGooglesheetIdFromUrl(String url) {
        if (TextUtils.isEmpty(url)) return "";
        Matcher m = Pattern.compile("/spreadsheets/d/([a-zA-Z0-9_-]+)").matcher(url);
        if (m.find()) return m.group(1);
        String value = url.trim();
        return value.matches("[a-zA-Z0-9_-]{20,}") ? value : "";
    }

    public static String getGoogleSheetToken(Context context, boolean forceNew) {
        String account = GoogleHelper.getEmailAccount();
        if (TextUtils.isEmpty(account)) {
            ErrorLog.set(0, context.getString(R.string.g_sheet_auth_error), "", true, ErrorLog.TypeTask.LOGIN);
            return "";
        }
        try {
            String token = GoogleAuthUtil.getToken(context, account, GOOGLE_SHEETS_SCOPE);
            if (forceNew && !TextUtils.isEmpty(token)) {
                GoogleAuthUtil.clearToken(context, token);
                token = GoogleAuthUtil.getToken(context, account, GOOGLE_SHEETS_SCOPE);
            }
            return token == null ? "" : token;
        } catch (UserRecoverableAuthException e) {
            Log.e(TAG, "getGoogleSheetToken; consent needed: " + e.getMessage());
            Intent intent = e.getIntent();
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "getGoogleSheetToken; E: " + e.getMessage());
        }
        ErrorLog.set(0, context.getString(R.string.g_sheet_auth_error), "", true, ErrorLog.TypeTask.LOGIN);
        return "";
    }

    public static String[] getGoogleSheetProperty(String spreadsheetId, String token) {
        RestClient client = new RestClient(GOOGLE_SHEETS_API + spreadsheetId);
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Accept", "application/json");
        client.addParam("fields", "sheets.properties");
        return execute(client, RestClient.GET_METHOD, "getGoogleSheetProperty");
    }

    public static String[] getGoogleSheetResponse(String url, int method, String token, String params, String body) {
        RestClient client = new RestClient(url);
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Accept", "application/json");
        addParams(client, params);
        if (!TextUtils.isEmpty(body)) {
            client.addHeader("Content-Type", "application/json");
            client.setJSON(body);
        }
        return execute(client, method, "getGoogleSheetResponse");
    }

    // puts the Sheets API error {"error":{code,message,status}} into ErrorLog; true when there was one
    public static boolean tryProcessErrorGoogleSheet(String[] response, ErrorLog.TypeTask type) {
        if (response == null || TextUtils.isEmpty(response[1])) return false;
        try {
            JSONObject error = new JSONObject(response[1]).optJSONObject("error");
            if (error == null) return false;
            String message = error.optString("message", "");
            if (TextUtils.isEmpty(message)) return false;
            ErrorLog.set(error.optInt("code", toInt(response[0])), error.optString("status", ""), message, true, type);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //endregion

    //region bpm'online (cookies .ASPXAUTH = security key, BPMCSRF = tmp2)

    public static String getBpmOnlineCrmApiServiceUrl(String url) {
        return corectBaseUrl(url) + "/0/ServiceModel/EntityDataService.svc/";
    }

    // {.ASPXAUTH, BPMCSRF} or null
    private static String[] bpmLogin(String user, String pwd, String url) {
        try {
            RestClient client = new RestClient(corectBaseUrl(url) + "/ServiceModel/AuthService.svc/Login");
            client.addHeader("Content-Type", "application/json");
            client.addHeader("Accept", "application/json");
            client.setJSON(new JSONObject().put("UserName", user).put("UserPassword", pwd));
            String[] response = execute(client, RestClient.POST_JSON_METHOD, "bpmLogin");
            if (isOk(response) && new JSONObject(response[1]).optInt("Code", -1) == 0) {
                String auth = cookieValue(client.getCookies(".ASPXAUTH"));
                if (!TextUtils.isEmpty(auth)) {
                    return new String[]{auth, cookieValue(client.getCookies("BPMCSRF"))};
                }
            }
            setError(response, ErrorLog.TypeTask.LOGIN);
        } catch (Exception e) {
            Log.e(TAG, "bpmLogin; E: " + e.getMessage());
        }
        return null;
    }

    private static String cookieValue(String cookie) {
        if (TextUtils.isEmpty(cookie)) return "";
        int idx = cookie.indexOf('=');
        return idx < 0 ? "" : cookie.substring(idx + 1);
    }

    public static String bpmOnlineCrmLogin(Context context, String user, String pwd, String url) {
        String[] cookies = bpmLogin(user, pwd, url);
        if (cookies == null) return "";
        saveSecKey(context, cookies[0]);
        CrmData.setTmp2Field(cookies[1], true);
        return cookies[0];
    }

    private static RestClient bpmClient(String url, String[] cookies) {
        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/json;odata=verbose");
        client.addHeader("Accept", "application/json;odata=verbose");
        client.addCookies(".ASPXAUTH", cookies[0]);
        if (!TextUtils.isEmpty(cookies[1])) {
            client.addHeader("BPMCSRF", cookies[1]);
            client.addCookies("BPMCSRF", cookies[1]);
        }
        return client;
    }

    public static String getIdByNameForCollectionInBpmOnlineCrm(String user, String pwd, String url, String collection,
                                                                String field, String value) {
        String[] cookies = bpmLogin(user, pwd, url);
        if (cookies == null) return "";
        RestClient client = bpmClient(getBpmOnlineCrmApiServiceUrl(url) + collection, cookies);
        client.addParam("$select", "Id");
        client.addParam("$filter", field + " eq '" + value.replace("'", "''") + "'");
        String[] response = execute(client, RestClient.GET_METHOD, "getIdByNameForCollectionInBpmOnlineCrm");
        try {
            if (isOk(response)) {
                JSONArray results = new JSONObject(response[1]).getJSONObject("d").getJSONArray("results");
                if (results.length() > 0) return results.getJSONObject(0).optString("Id");
            }
        } catch (Exception e) {
            Log.e(TAG, "getIdByNameForCollectionInBpmOnlineCrm; E: " + e.getMessage());
        }
        return "";
    }

    public static String createIdByNameForCollectionInBpmOnlineCrm(String user, String pwd, String url, String collection,
                                                                   String field, String value) {
        String[] cookies = bpmLogin(user, pwd, url);
        if (cookies == null) return "";
        try {
            RestClient client = bpmClient(getBpmOnlineCrmApiServiceUrl(url) + collection, cookies);
            client.setJSON(new JSONObject().put(field, value));
            String[] response = execute(client, RestClient.POST_JSON_METHOD, "createIdByNameForCollectionInBpmOnlineCrm");
            if (isOk(response)) return new JSONObject(response[1]).getJSONObject("d").optString("Id");
        } catch (Exception e) {
            Log.e(TAG, "createIdByNameForCollectionInBpmOnlineCrm; E: " + e.getMessage());
        }
        return "";
    }

    //endregion
}
