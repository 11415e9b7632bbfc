package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Basic webview activity
 *  performs loading of webview within activity
 *  intercepts url according to previously registered callback url
 *  and then retrieves oauth_verifier
 */

public class WebViewActivity extends Activity {
    private static final String LOG_TAG = "WebViewActivity";

    public static String EXTRA_URL = "extra_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        setTitle(R.string.activ_title_twitter_login);

        Intent receivedIntent = getIntent();
        // contains url to be loaded
        String loadedUrl = receivedIntent.getStringExtra(EXTRA_URL);
        // Without a URL there is nothing to show. The activity finishes without setting a result,
        // so the caller gets RESULT_CANCELED.
        if (loadedUrl == null) {
            Log.e(LOG_TAG, "onCreate URL cannot be null");
            finish();
            return;
        }
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(loadedUrl);
    }

    // webview client that prevents loading of callback url and retrieves the parameter 'oauth_verifier'
    // from the string
    class MyWebViewClient extends WebViewClient {

        /**
         * Any URL containing the callback string ends the activity with RESULT_OK and the verifier
         * from its query. The verifier is null if the parameter is absent. Returning true keeps
         * the WebView from loading the callback page; other URLs load normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains(getResources().getString(R.string.twitter_callback))) {
                Uri uri = Uri.parse(url);
                // get the 'oauth_verifier' parameter and send it back to caller activity
                String verifier = uri.getQueryParameter(getString(R.string.twitter_oauth_verifier));
                Intent intent = new Intent();
                intent.putExtra(getString(R.string.twitter_oauth_verifier), verifier);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }
            return false;
        }
    }
}
