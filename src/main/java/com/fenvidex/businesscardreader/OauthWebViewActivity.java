package com.fenvidex.businesscardreader;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.UUID;

import org.json.JSONObject;

/**
 * OAuth login of a CRM (Intent extra "tpCRM"): shows the CRM's authorize page, catches the
 * redirect with the code, trades the code for tokens at the CRM's token endpoint and stores them
 * in the current CRM account: access token as security key, refresh token as password
 * (as CardData's Infusionsoft/HubSpot token refresh keeps them).
 * The CRM's URL setting, when it differs from the CRM's default URL, replaces the endpoints' host.
 */
public class OauthWebViewActivity extends ZeroActivity {
    private static final String LOG_TAG = "OauthWebViewActivity";

    static final String REDIRECT_URI = "https://cardreader.example/oauth/callback";

    // tpCRM, authorize endpoint, token endpoint, client id, client secret, scope
    private static final String[][] OAUTH_CRMS = {
            {"hubspotcrm", "https://app.hubspot.com/oauth/authorize", "https://api.hubapi.com/oauth/v1/token",
                    "YOUR_HUBSPOT_CLIENT_ID", "YOUR_HUBSPOT_CLIENT_SECRET", "contacts"},
            {"nimblecrm", "https://api.nimble.com/oauth/authorize", "https://api.nimble.com/oauth/token",
                    "YOUR_NIMBLE_CLIENT_ID", "YOUR_NIMBLE_CLIENT_SECRET", ""},
            {"capsulecrm", "https://api.capsulecrm.com/oauth/authorise", "https://api.capsulecrm.com/oauth/token",
                    "YOUR_CAPSULE_CLIENT_ID", "YOUR_CAPSULE_CLIENT_SECRET", "read write"},
            {"infusioncrm", "https://accounts.infusionsoft.com/app/oauth/authorize", "https://api.infusionsoft.com/token",
                    "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "full"},
            {"zohocrm", "https://accounts.zoho.com/oauth/v2/auth", "https://accounts.zoho.com/oauth/v2/token",
                    "YOUR_ZOHO_CLIENT_ID", "YOUR_ZOHO_CLIENT_SECRET", "ZohoCRM.modules.ALL"},
            {"pipedrivecrm", "https://oauth.pipedrive.com/oauth/authorize", "https://oauth.pipedrive.com/oauth/token",
                    "YOUR_PIPEDRIVE_CLIENT_ID", "YOUR_PIPEDRIVE_CLIENT_SECRET", ""},
            // amoCRM answers with "referer" = the account's host, which serves the token endpoint
            {"amocrm", "https://www.amocrm.ru/oauth", "/oauth2/access_token",
                    "YOUR_AMOCRM_CLIENT_ID", "YOUR_AMOCRM_CLIENT_SECRET", ""},
    };

    private String[] oauthCrm;
    private String crmUrl;
    private String state;
    private boolean codeReceived = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String tpCRM = getIntent().getStringExtra("tpCRM");
        Log.d(LOG_TAG, "onCreate tpCRM: " + tpCRM);
        for (String[] crm : OAUTH_CRMS) {
            if (crm[0].equalsIgnoreCase(tpCRM)) {
                oauthCrm = crm;
            }
        }
        if (oauthCrm == null) {
            Log.e(LOG_TAG, "onCreate: no OAuth login for " + tpCRM);
            Toast.makeText(this, R.string.intro_crm_connected_error_msg, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        crmUrl = Crm.getCrmUrl(this);
        state = UUID.randomUUID().toString();

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT_URI)) {
                    return false;
                }
                onRedirect(Uri.parse(url));
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(LOG_TAG, String.format("onReceivedError %d - %s - %s", errorCode, description, failingUrl));
            }
        });
        setContentView(webView);

        Uri.Builder authorize = Uri.parse(endpoint(oauthCrm[1], crmUrl)).buildUpon()
                .appendQueryParameter("client_id", oauthCrm[3])
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("state", state);
        if (!TextUtils.isEmpty(oauthCrm[5])) {
            authorize.appendQueryParameter("scope", oauthCrm[5]);
        }
        String authorizeUrl = authorize.build().toString();
        Log.d(LOG_TAG, "authorize url: " + authorizeUrl);
        webView.loadUrl(authorizeUrl);
    }

    /**
     * The endpoint with the scheme/host/port of the CRM's URL setting when the user set one
     * (a URL other than the CRM's default); a relative endpoint is resolved against the setting.
     */
    static String endpoint(String endpoint, String url) {
        Uri setting = Uri.parse(url == null ? "" : url);
        boolean custom = !TextUtils.isEmpty(setting.getHost())
                && !TextUtils.equals(url, CrmData.get_crm_default_url());
        Uri uri = Uri.parse(endpoint);
        if (uri.getHost() != null && !custom) {
            return endpoint;
        }
        return uri.buildUpon().scheme(setting.getScheme()).encodedAuthority(setting.getEncodedAuthority()).build().toString();
    }

    private void onRedirect(Uri uri) {
        if (codeReceived) {
            return;
        }
        final String code = uri.getQueryParameter("code");
        if (!TextUtils.equals(state, uri.getQueryParameter("state")) || TextUtils.isEmpty(code)) {
            Log.e(LOG_TAG, "onRedirect: no code; error: " + uri.getQueryParameter("error"));
            Toast.makeText(this, R.string.intro_crm_connected_error_msg, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        codeReceived = true;

        String referer = uri.getQueryParameter("referer");
        if (!TextUtils.isEmpty(referer)) {
            crmUrl = "https://" + referer;
        }
        final String tokenUrl = endpoint(oauthCrm[2], crmUrl);
        final String accountUrl = crmUrl;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] tokens = getTokens(tokenUrl, code);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tokens != null) {
                            Crm.saveCrmAccountInfo(OauthWebViewActivity.this, accountUrl, "", tokens[1], tokens[0], tokens[0], true);
                        }
                        Toast.makeText(OauthWebViewActivity.this,
                                tokens != null ? R.string.intro_crm_connected_success_msg : R.string.intro_crm_connected_error_msg,
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
        }).start();
    }

    /** Trades the code for the tokens: {access token, refresh token}, or null. */
    private String[] getTokens(String tokenUrl, String code) {
        Log.d(LOG_TAG, "getTokens url: " + tokenUrl);
        try {
            RestClient rc = new RestClient(tokenUrl);
            rc.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            rc.addHeader("Accept", "application/json");
            rc.addParam("grant_type", "authorization_code");
            rc.addParam("code", code);
            rc.addParam("redirect_uri", REDIRECT_URI);
            rc.addParam("client_id", oauthCrm[3]);
            rc.addParam("client_secret", oauthCrm[4]);
            rc.execute(RestClient.POST_METHOD);

            int responseCode = rc.getResponseCode();
            Log.d(LOG_TAG, "getTokens code: " + responseCode);
            if (responseCode != 200) {
                ErrorLog.set(responseCode, "", "", rc.getResponse(), false, ErrorLog.TypeTask.LOGIN);
                return null;
            }
            JSONObject json = new JSONObject(rc.getResponse());
            return new String[]{json.getString("access_token"), json.optString("refresh_token", "")};
        } catch (Exception e) {
            Log.e(LOG_TAG, "getTokens E: " + e.getMessage());
        }
        return null;
    }
}
