/*
 * Signs the user in to Salesforce inside a WebView using the OAuth token flow, against the login
 * host or, when the sand_box extra is true, the test host. When the WebView navigates to the
 * success redirect, the access token, refresh token and instance URL are cut from that URL and
 * saved with Crm.saveCrmAccountInfo, then the screen closes. Update switches between the WebView,
 * the refresh button and the progress bar, driven by the page callbacks and by the WebErorr flag
 * that Refresh resets.
 */
package com.fenvidex.businesscardreader;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URLDecoder;

import org.json.JSONObject;

public class IntroActivity2CrmSalesForce extends ZeroActivity {
	private String accessToken = null; 
    private String refreshToken = null;
    private String instanceUrl = null;	
    private Button refreshBtn = null;
    private ProgressBar waitProgressBar = null;

    /**
     * Set by onReceivedError and kept until Refresh, so a later onPageFinished does not reveal the
     * WebView over an error.
     */
    private Boolean WebErorr = false;
    private String authorizePath = "";
    private String redirectUri = "";
    private boolean isSandBox;
    private WebView webview;
    private static final String LOG_TAG = "IntroActivity2CrmSalesForce";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate");
		setContentView(R.layout.intro2salesforcecrm);
        String type;
        isSandBox = getIntent().getBooleanExtra("sand_box", false);
        if(isSandBox) type = "test";
        else type = "login";
        // With sand_box true both URLs use test.salesforce.com, otherwise login.salesforce.com;
        // the redirect prefix is what shouldOverrideUrlLoading matches.
        authorizePath = String.format("https://%s.salesforce.com/services/oauth2/authorize", type);
        redirectUri = String.format("https://%s.salesforce.com/services/oauth2/success",type);
        refreshBtn = (Button)findViewById(R.id.refreshBtn);
        waitProgressBar = (ProgressBar)findViewById(R.id.progressBarEdit);
        webview = (WebView) findViewById(R.id.LoginWebView);
    	// JavaScript is on and caching is off, with the cache cleared, so each load fetches the
    	// login page fresh.
    	webview.getSettings().setJavaScriptEnabled(true);
    	webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    	webview.clearCache(true);
    	webview.setWebViewClient(new WebViewClient() {
		  @Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		  Log.d(LOG_TAG, "shouldOverrideUrlLoading");
		  	
    		  // Only the success redirect is parsed; every URL, this one included, still loads in
    		  // the WebView, since the method always returns false.
    		  if (url.startsWith(redirectUri)) {
    		    try {
                  accessToken = extractAccessToken(url);
                  refreshToken = extractRefreshToken(url);
                  instanceUrl = extractInstanceUrl(url);

                  // For sandbox logins the refresh token is stored wrapped as a JSON object
                  // {"refresh_token": ...} rather than as the bare string.
                  if(isSandBox){
                      JSONObject obj = new JSONObject().put("refresh_token", refreshToken);
                      refreshToken = obj.toString();
                  }
				} catch (Exception e) {
                    Log.e(LOG_TAG, "shouldOverrideUrlLoading E: " + e.getMessage());
                    finish();
				}

                // Saving needs both a refresh token and an instance URL; the access token may be
                // empty.
                if(!TextUtils.isEmpty(refreshToken) && !TextUtils.isEmpty(instanceUrl)) {
                    ShowSuccessMessage();
                    Crm.saveCrmAccountInfo(IntroActivity2CrmSalesForce.this,
                            instanceUrl,
                            "",
                            "",
                            accessToken,
                            refreshToken,
                            true);
                    finish();
                }
    		  }
    		  return false;
    		}
    		
    		@SuppressLint("NewApi")
    		@Override
    		public void onReceivedLoginRequest (WebView view, String realm, String account, String args){
    			Log.d(LOG_TAG, "onReceivedLoginRequest: " + args);
                Log.e(LOG_TAG, String.format("onReceivedLoginRequest: err - %s; %s", realm, account));
    		}
    		
    		@Override
    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
    			Log.e(LOG_TAG, String.format("onReceivedError errorCode %d - %s - %s", errorCode, description, failingUrl));
    			
    			WebErorr = true;
    			// On an error only the refresh button is shown.
    			Update(false, true, false);
    		}    		

    	    @Override
    	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	        super.onPageStarted(view, url, favicon);
				Log.d(LOG_TAG, "onPageStarted");    	        
    	    }
    	    
    	    @Override
    	    public void onPageFinished(WebView view, String url) {
    	        // A load without an error shows the WebView and hides the other two views.
    	        if(!WebErorr) Update(true, false, false);
    	    }
    	    
    	});
        
        Refresh();        
	}
	
	public void ShowSuccessMessage(){
		String Msg = this.getString(R.string.intro_crm_connected_success_msg);
	    int duration = Toast.LENGTH_LONG;

	    Toast toast = Toast.makeText(this, Msg, duration);
	    toast.show();
	}
	
	public void Refresh(){
		Log.d(LOG_TAG, "refresh"); 
		
		// Clears the error flag and shows only the progress bar until the page finishes or fails.
		WebErorr = false;
 	    Update(false, false, true);
 	    
		String url = returnAuthorizationRequestUri();
		Log.d(LOG_TAG, "url " + url);
        webview.loadUrl(url);	        
	}
	
	
	/**
	 * The WebView becomes INVISIBLE and keeps its layout space, while the button and progress bar
	 * become GONE; any exception is logged and ignored.
	 */
	public void Update(Boolean webV, Boolean refresh, Boolean progressB){
		Log.d(LOG_TAG, "update");
		try{
			int v = webV ? View.VISIBLE : View.INVISIBLE;
			webview.setVisibility(v);
			v = refresh ? View.VISIBLE : View.GONE;
			refreshBtn.setVisibility(v);
			v = progressB ? View.VISIBLE : View.GONE;
	    	waitProgressBar.setVisibility(v);
		}catch(Exception ex){Log.e(LOG_TAG, "update E " + ex.getMessage());}
	}
	
    /**
     * Takes the text after the first key up to the next "&". For example,
     * "...#access_token=ab%21&instance_url=x" gives "ab%21", which the caller decodes to "ab!". If
     * the key is absent, index 1 does not exist and an ArrayIndexOutOfBoundsException is thrown.
     */
    private String extractFromUrl(String url, String key) {
    	Log.d(LOG_TAG, "extractFromUrl " + key);    	
        return url.split(key)[1].split("&")[0];
    }

    private String extractAccessToken(String url) throws Exception {
        return URLDecoder.decode(extractFromUrl(url, "access_token="), "UTF-8");
    }

    private String extractRefreshToken(String url) throws Exception {
        return URLDecoder.decode(extractFromUrl(url, "refresh_token="), "UTF-8");
    }

    private String extractInstanceUrl(String url) throws Exception {
        return URLDecoder.decode(extractFromUrl(url, "instance_url="),"UTF-8");
    }
    
    /**
     * Builds the URI for the authorization request; the tokens are read from the redirect to redirectUri.
     *
     * @return URI for authorization request
     */
    private String returnAuthorizationRequestUri() {
        String authorizationUrl = authorizePath + "?response_type=token&display=touch" + "&client_id="; 
        authorizationUrl += "YOUR_SALESFORCE_CLIENT_ID"; 
       	authorizationUrl += "&redirect_uri=" + redirectUri; 
       	
        return authorizationUrl;
    }  
    
    /**
     * Hiding the keyboard is best-effort; the screen closes even if it fails.
     */
    public void onSkipClick(View v) {
    	try{
    		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    	    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }catch(Exception ex){Log.e(LOG_TAG, "onSkipClick; E: " + ex.getMessage(), 1);}
    	finish();
    }
    
    public void onRefreshClick(View v) {
    	Refresh();
    }
    
    @Override
    public void onBackPressed()
    {
    	// Back only closes the screen and saves nothing.
    	Log.d(LOG_TAG, "onBackPressed");
    	finish();
    }
    
}
