/*
 * Runs the purchase screen for recognition credits. It sells through either Google Play Billing or
 * the Amazon in-app purchasing SDK, activates coupons and corporate keys, and shows the remaining
 * counts. onCreate picks the store, the SKU list and the tab, and Update draws the counts from
 * Billing or from the corporate fields. Server calls go through startSocketRequest, which hands a
 * code and newline-separated key=value params to an OCRServerManager. Replies come back as a
 * broadcast to handleSocketResponse, which parses key=value lines, updates stored state and
 * redraws. isSocketRequestRunning lets only one call go out at a time, and verified Google
 * purchases are reported through putPurchaseToSocket before being consumed.
 */
package com.fenvidex.businesscardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.billing.amazon.AmazonIapManager;
import com.fenvidex.businesscardreader.billing.amazon.AmazonPurchasingListener;
import com.fenvidex.businesscardreader.billing.utils.Security;

import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mTracker and googleHelper are used without being declared here, so they come from ZeroActivity.
 */
public class BillingActivity extends ZeroActivity {
    private static final String  LOG_TAG = "BillingActivity";

    static final int RC_REQUEST = 10001;

    String activeIpRecogn;
    /**
     * Created in every onStart and unregistered in onStop, so socket replies are only seen while
     * the activity is started; it is null until the first onStart.
     */
    private BroadcastReceiver _socketResponseReceiver;

    private static int activeRecognId;
    /**
     * Static, so it is shared by every instance; it is set to the current time in milliseconds
     * when a request is sent and again when a retry is launched.
     */
    private static long timeAvbRecogn;
    /**
     * Assigned by startSocketRequest and set to null only by endSocketReq; while set,
     * handleSocketResponse uses its active id to drop replies that belong to other requests.
     */
    OCRServerManager oCRServerManager;

    ProgressBar waitProgressBar;

    /**
     * Gate for startSocketRequest: while true, a new call only overwrites codeSocketRequest and
     * paramSocketRequest without sending anything. onUpdate also reads it to show or hide the
     * progress bar.
     */
    boolean isSocketRequestRunning = false;
    /**
     * Holds the countdown most recently started by Update, so onDestroy can cancel it.
     */
    private CountDownTimer cdTimer;
    /**
     * Code and params of the latest startSocketRequest call, stored even when that call was not
     * sent because another request was running; tryLaunchNextSocketRequest reads the code to
     * decide on its failure toast.
     */
    String codeSocketRequest="";
    String paramSocketRequest="";

    /**
     * Corporate key figures from server replies: -1 means not yet known, and clearCorpVariable
     * resets them to 0 and an empty date. Update reads them only on the corporate tab.
     */
    int    corporativeUserUsed = -1;
    int    corporativeAllUsed = -1;
    String corporativeKeyExpire = "";
    int    corporativeTotal = -1;
    boolean corporativeKeyOwner = false;

    private BillingClient mBillingClient;

    /**
     * Loaded from resources in onCreate; if it is empty, onCreate stops before any store setup,
     * and verifyPurchase rejects every purchase.
     */
    String base64EncodedPublicKey = "";

    /**
     * Product id to store details, filled asynchronously by querySkuDetails; onBuyClick refuses
     * any SKU not in this map, so Google purchases cannot start until that query has answered.
     */
    private Map<String, ProductDetails> mSkuDetailsMap = new HashMap<>();

    /**
     * Stops a second tap on Buy from opening a second Google billing flow; onBuyClick clears it on
     * a short timer or when no product details exist.
     */
    boolean isPurchaseProcessing = false;

    /**
     * Order id last sent by the private putPurchaseToSocket; a repeated delivery of the same order
     * id is dropped there, and volatile makes the write visible across threads.
     */
    private volatile String m_lastOrder;

    /**
     * Static, so the chosen tab outlives this instance; updatePage writes it and Update branches
     * on it.
     */
    static boolean thisPersonalPage = true;

    /**
     * Order matters: handlePurchase turns an index into a credit count through arrCounts, and
     * getSelectedSkuIndex maps corporate radio buttons to indexes from 4 upward.
     */
    private String[] arrSkuId = null;

    /**
     * Readiness flags set from outside through the setters below; onBuyClick starts an Amazon
     * purchase only when all three are true.
     */
    private boolean isAmazonUpdatesResponse = false;
    private boolean isAmazonProductData = false;
    private boolean isAmazonGetUser = false;

    public void setIsAmazonUpdatesResponse(boolean isAmazonUpdatesResponse) {
        this.isAmazonUpdatesResponse = isAmazonUpdatesResponse;
    }

    public void setIsAmazonProductData(boolean isAmazonProductData) {
        this.isAmazonProductData = isAmazonProductData;
    }

    public void setIsAmazonGetUser(boolean isAmazonGetUser) {
        this.isAmazonGetUser = isAmazonGetUser;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the steps below matters: the SKU list and the key must be loaded before
        // store setup, and the page is drawn last.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.billing);

        // The tab icons and the key-seek button draw their labels with this font from the assets
        // folder.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        TextView tv = (TextView)findViewById(R.id.personalLayoutIcon);
        tv.setTypeface(tf);

        tv = (TextView)findViewById(R.id.corpLayoutIcon);
        tv.setTypeface(tf);

        Button btn = (Button)findViewById(R.id.btnKeySeek);
        btn.setTypeface(tf);

        // Multi mode swaps in a different SKU array; it must keep the same index layout, because
        // handlePurchase and getSelectedSkuIndex depend on positions, not ids.
        int r_array_id = R.array.purchase_items_array;
        if (CrmData.isMultiMode() ) {
             r_array_id = R.array.multy_purchase_items_array;
        }
        arrSkuId = getResources().getStringArray(r_array_id);

        base64EncodedPublicKey = getResources().getString(R.string.MIIBI_KEY);


        Log.d(LOG_TAG, "onCreate "+Crm.getTypeOfCrm(this).toLowerCase());

        // Passed to Billing.sync by doSync, doSyncChangeUser and Update's path: on success it
        // hides the wait screen and redraws, and on failure it only hides the wait screen.
        getResSync = new Billing.GetResultSyncListener() {
            @Override
            public void isSyncSucc(boolean result) {
                Log.d(LOG_TAG, "isSyncSucc "+result);
                setWaitScreen(false);
                if (!result) {
                    return;
                }
                Update();
            }

            @Override
            public void needResync() {

            }
        };


        // With no key, onCreate returns here: no store is set up, no page is drawn and
        // waitProgressBar is never assigned; onUpdate survives that through its try, while
        // setWaitScreen does not.
        if (TextUtils.isEmpty(base64EncodedPublicKey)){
            Log.e(LOG_TAG, "onCreate: base64EncodedPublicKey is Empty!!!");
            return;
        }

        // In debug mode a hidden button asks the server for a corporate key of 140 credits with a
        // random five-letter suffix on the order id.
        if (Utils.isDebugMode (this)) {
            Button btnTestRecogn = (Button)findViewById(R.id.btn_test_recgn);
            btnTestRecogn.setVisibility(View.VISIBLE);
            btnTestRecogn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(LOG_TAG, "onClick btn_test_recgn");

                    getCorpKey("tester@mail.example",
                               140,
                               "23 test order_"+Utils.randomLiteralStr(5),
                               "descr 231 test purchas");

                }
            });

        }

        waitProgressBar            = (ProgressBar)findViewById(R.id.waitProgressBar);

        // Amazon builds register the Amazon purchasing listener; every other build connects to
        // Google Play Billing.
        if (GlobalVariables.isAmazonApk) {
            setupAmazonIAPOnCreate ();
        } else {
            initBilling();
        }

        showGoogleAcc();

        // Pre-fills the key field so that updatePage can send the stored corporate key to the
        // server.
        if(Crm.isCorporateUser (this)) {
            EditText key = (EditText)findViewById(R.id.key);
            key.setText(Crm.getCorporateKey(this));
        }


        // Corporate users open on the corporate tab and everyone else on the personal tab.
        updatePage(!Crm.isCorporateUser(this));

        // Handles a corporate purchase that has no key yet. The per-account pref
        // "recognizeCorpBuyDone" plus the lowercased email marks it done: a user who is already
        // corporate is only marked, and anyone else gets a new key requested via getCorpKey. The
        // "sck" and "gck" reply handlers set the same pref to 1.
        if (Billing.getBuyCorpCount() > 0) {
            Boolean isActivate = Crm.getIntPrefsByKey (this, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase()) != 0;
            if (!isActivate){
                Log.d(LOG_TAG, "onCreate find corp pay!!!");
                if (Crm.isCorporateUser (this)) {
                    Log.d(LOG_TAG, "onCreate find corp pay dont close");
                    Crm.savePrefsByKey(this, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 1);
                } else {
                    getCorpKey(GoogleHelper.getInstance().getEmailAccount().toLowerCase(), Billing.getBuyCorpCount(), "", "");
                }

            }
        }

        // Draws again even though updatePage may already have done so, so the counts show
        // whichever branch updatePage took.
        Update();
    }

    Billing.GetResultSyncListener getResSync;

    public void corpPageClick(View v) {
        updatePage(false);
    }

    public void personalPageClick(View v) {
        updatePage(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(LOG_TAG, "onStart");

        // A new receiver is built on each start, so a stale one from an earlier start is never
        // reused.
        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSocketResponse(intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.fenvidex.businesscardreader.socket_req_result");
        // On Android 13 (TIRAMISU) and later, the not-exported flag limits delivery to broadcasts
        // sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(_socketResponseReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(_socketResponseReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop");
        // The field is not cleared; the next onStart replaces it before registering again.
        if (_socketResponseReceiver != null) {
            unregisterReceiver(_socketResponseReceiver);
        }
    }

    /**
     * Restyles the two tab headers, shows the matching panel and saves "page_corp_price" as the
     * opposite of isThisPersonal. If socket access is allowed and there is a key to check, it asks
     * the server for current figures with code "122" and lets the reply redraw; otherwise it
     * redraws straight away.
     */
    private void updatePage(boolean isThisPersonal) {
        BillingActivity.thisPersonalPage = isThisPersonal;
        String activateKey = "";
        if (isThisPersonal) {
            findViewById(R.id.personalLayout).setBackgroundColor(getResources().getColor(R.color.pressedEndColor));
            findViewById(R.id.corpLayout).setBackgroundColor(getResources().getColor(R.color.bgColorDisabled));

            ((TextView) findViewById(R.id.personalLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorEnabled));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorEnabled));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setShadowLayer(0.6f, 1, 1, getResources().getColor(R.color.btnShadowColor));
            ((TextView) findViewById(R.id.personalLayoutIcon)).setShadowLayer(0.6f, 1, 1, getResources().getColor(R.color.btnShadowColor));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setTypeface(null, Typeface.BOLD);

            ((TextView) findViewById(R.id.corpLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorDisabled));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorDisabled));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setShadowLayer(0.6f, 0, 0, Color.parseColor("#FFFFFFFF"));
            ((TextView) findViewById(R.id.corpLayoutIcon)).setShadowLayer(0.6f, 0, 0, Color.parseColor("#FFFFFFFF"));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setTypeface(null, Typeface.NORMAL);

            findViewById(R.id.llPersonal).setVisibility(View.VISIBLE);
            findViewById(R.id.llCorp).setVisibility(View.GONE);

            // Only billing type "1" shows the coupon box, and only that type queries the server
            // with "universal_key" on the personal tab.
            if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
                findViewById(R.id.llCoupon).setVisibility(View.VISIBLE);
                activateKey = "universal_key";
            } else {
                findViewById(R.id.llCoupon).setVisibility(View.GONE);
            }


        } else {
            findViewById(R.id.corpLayout).setBackgroundColor(getResources().getColor(R.color.pressedEndColor));
            findViewById(R.id.personalLayout).setBackgroundColor(getResources().getColor(R.color.bgColorDisabled));

            ((TextView) findViewById(R.id.personalLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorDisabled));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorDisabled));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setShadowLayer(0.6f, 0, 0, Color.parseColor("#FFFFFFFF"));
            ((TextView) findViewById(R.id.personalLayoutIcon)).setShadowLayer(0.6f, 0, 0, Color.parseColor("#FFFFFFFF"));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setTypeface(null, Typeface.NORMAL);

            ((TextView) findViewById(R.id.corpLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorEnabled));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorEnabled));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setShadowLayer(0.6f, 1, 1, getResources().getColor(R.color.btnShadowColor));
            ((TextView) findViewById(R.id.corpLayoutIcon)).setShadowLayer(0.6f, 1, 1, getResources().getColor(R.color.btnShadowColor));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setTypeface(null, Typeface.BOLD);

            // A stored percentage other than 0 or 10 replaces " 10% " in the pricing text; for
            // example 15 gives String.format(" %d", 15) + "% " = " 15% ".
            int pyproprc = Crm.getIntPrefsByKey (this, "pypproprc");
            String needMorePlansStr = getString (R.string.bulk_pricing);
            if (pyproprc != 0 && pyproprc != 10) {
                needMorePlansStr = needMorePlansStr.replaceAll (" 10% ", String.format(" %d", pyproprc)+"% ");
            }
             TextView needMorePlans = (TextView) findViewById(R.id.needMorePlans);
            // The pricing text is HTML with links; LinkMovementMethod makes them clickable, and
            // the FROM_HTML_MODE_LEGACY overload only exists from API 24 (N).
            needMorePlans.setMovementMethod(LinkMovementMethod.getInstance());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                needMorePlans.setText(Html.fromHtml (needMorePlansStr, Html.FROM_HTML_MODE_LEGACY));
            } else {
                needMorePlans.setText(Html.fromHtml (needMorePlansStr));
            }

            findViewById(R.id.llPersonal).setVisibility(View.GONE);
            findViewById(R.id.llCorp).setVisibility(View.VISIBLE);

            // On the corporate tab a key is checked only for a user who already has a stored
            // corporate key.
            if (Crm.isCorporateUser(this)) {
                activateKey = Crm.getCorporateKey(this);
            }

        }

        Crm.savePrefsByKey(this, "page_corp_price", !isThisPersonal);

        // An empty activateKey, or no socket access, skips the server call.
        if (Utils.isSocketRequestAccess(this) && !TextUtils.isEmpty(activateKey)) {
            startSocketRequest("122",activateKey);
        } else {
            Update();
        }
    }

    public void onContactEmailClick(View v) {

        // Records a statistic, then opens an email to the contact address with a preset subject
        // and body.
        Utils.sendStatistic(mTracker,"Send Mail", "Suggest", null, 1L);
        Log.sendSuggestionsByEmail(this,
                getString(R.string.about_contact_email),
                getString(R.string.about_suggestion_email_subj),
                getString(R.string.about_suggestion_email_body));
    }

    public void onMagneticOneCorpLicUrlClick(View v) {
        // Records the click, then passes the corporate licence page address to Utils.runUrl.
        Utils.sendStatistic(mTracker, "Click Corp Price", "License", null, 1L);
        Utils.runUrl(this,"https://vendor.example/corporate-license-android");
    }

    /**
     * Called when a reply reports a connection failure (code 0). It asks the manager for another
     * attempt; if none is left, it ends the request and warns about a failed key fetch when the
     * last requested code was "gck". Any exception, including a null manager after endSocketReq,
     * also ends the request.
     */
    public void tryLaunchNextSocketRequest(){
        Log.d(LOG_TAG, "tryLaunchNextAvbRozp");
        try {
            if (!oCRServerManager.nextSocketRequest()) {
                endSocketReq ();
                if ("gck".equalsIgnoreCase (codeSocketRequest)) {
                    Toast.makeText (this, getString (R.string.toast_get_key_temporary_fail), Toast.LENGTH_LONG).show ();
                }
            } else {
                timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
            }
        } catch (Exception ex){
            Log.e(LOG_TAG, "tryLaunchNextAvbRozp E: "+ex.getMessage());
            endSocketReq();
        }
    }

    /**
     * Drops the manager, clears the gate and hides the progress bar; successful replies do not
     * pass through here and leave the manager in place until the next request replaces it.
     */
    private void endSocketReq(){

        oCRServerManager = null;

        isSocketRequestRunning = false;

        onUpdate();
    }


    /**
     * Reads the reply extras: req_id, req_resp (the text), req_code (the request code) and
     * req_code_result (-1 success, 0 connection failure, other values an error carried in
     * req_resp).
     */
    private void handleSocketResponse(Intent intent) {
        int recognId = intent.getIntExtra("req_id",-1);
        String result = intent.getStringExtra("req_resp");
        String reqCode = intent.getStringExtra("req_code");
        int code = intent.getIntExtra("req_code_result",0);

        // With a manager present, a reply whose id differs from the manager's active id is
        // ignored; if either manager call throws, the reply is processed anyway.
        if (oCRServerManager != null) {
            try {
                oCRServerManager.getRecognIdTime().getMaxDif();
                int actId = oCRServerManager.getActiveRecognId();
                if(actId != recognId){
                    Log.d(LOG_TAG,String.format("handleSocketResponse -  actId (%d) != (%d) id - ignored",actId,recognId));
                    return;
                }
            }catch (Exception e){
                Log.e(LOG_TAG,"handleSocketResponse E1: "+e.getMessage());
            }
        }

        // -1 marks a successful request, 0 a connection failure
        Log.d(LOG_TAG, String.format("handleSocketResponse code: %s; result: %s",reqCode, code == -1));

        if (code == -1) {

            // Switching on a null String throws, so a success broadcast must carry req_code.
            switch (reqCode) {
                case "usc":
                    Log.d(LOG_TAG, "GET_USE_CUPON result: " + result);

                    // Every reply is newline-separated key=value lines. split("=") cuts at each
                    // '=', so "key=AB=C" yields "AB", and a line with no '=' fails at lineSplit[1]
                    // unless that read sits inside a try.
                    String[] answLines = result.split("\n");
                    if (answLines.length > 0) {
                        String lineSplit[];

                        int totalCount = 0;
                        int reportedCount = 0;
                        // Defaults to "1" when the reply has no billing line; a value other than
                        // "1" is stored as "0".
                        String currBilling = "1";
                        for (int i = 0; i < answLines.length; i++) {
                            lineSplit = answLines[i].split("=");
                            switch (lineSplit[0]) {
                                case "billing":
                                    currBilling = lineSplit[1];
                                    if (!"1".equalsIgnoreCase(currBilling)){
                                        currBilling = "0";
                                    }
                                    Utils.strToInt (currBilling, 0);
                                    if (!CrmData.getBillingType().equals(currBilling)) {
                                        CrmData.setBillingType (currBilling);
                                    }
                                    break;
                                case "total":
                                    try {
                                        // A total that cannot be parsed gives -1 here, which later
                                        // blocks the accept branch; an unparsable used stays 0.
                                        totalCount = Utils.strToInt (lineSplit[1], -1);
                                    } catch (Exception ignore) {
                                    }
                                    break;
                                case "used":
                                    try {
                                        reportedCount = Integer.parseInt (lineSplit[1]);
                                    } catch (Exception ignore) {
                                    }
                                    break;
                                case "cupon":
                                    try {
                                        Utils.strToInt (lineSplit[1], -1);
                                    } catch (Exception ignore){}
                                    break;
                                default:
                                    Log.d (LOG_TAG, String.format ("use coupon unknown key: %s", answLines[i]));
                            }
                        }

                        // Accepts only with both counts at zero or above and billing "1"; for
                        // example "billing=1\ntotal=300\nused=20" stores total 300 and used 20, so
                        // Update shows 280 remaining.
                        if (totalCount >= 0 && reportedCount >= 0 && "1".equalsIgnoreCase(currBilling)) {
                            Billing.getBillingPtr ().setTotalCount (totalCount);
                            Billing.getBillingPtr ().setUsedCount (reportedCount);

                            Toast.makeText (this, getString (R.string.cupon_accepted), Toast.LENGTH_LONG).show ();
                        } else {
                            // A reply saying billing "0" switches this device back to that billing
                            // type and reports a coupon error; other rejections stay silent.
                            if ("0".equalsIgnoreCase(currBilling)) {
                                Log.d (LOG_TAG, String.format ("use coupon old billing!"));
                                CrmData.setBillingType (currBilling);
                                Toast.makeText (this, getString (R.string.server_error_activate_coupon), Toast.LENGTH_LONG).show ();
                                Update ();
                            }
                        }
                    }
                    break;

                case "pup":
                    Log.d(LOG_TAG, "key PUT_PURCHASE");
                    // The gate is cleared first so that doSync's follow-up "122" request is
                    // actually sent instead of only being stored.
                    if ("1".equalsIgnoreCase(CrmData.getBillingType())){
                        isSocketRequestRunning = false;
                        doSync();
                    }
                    break;

                case "sck":
                    Log.d(LOG_TAG, "SEEK_CORP_KEY result: " + result);
                    answLines = result.split("\n");
                    if (answLines.length > 0) {
                        String lineSplit[];

                        // Stays empty when the reply has no key line, in which case an empty
                        // corporate key is saved.
                        String key = "";
                        for (int i=0; i<answLines.length; i++) {
                            lineSplit = answLines[i].split("=");
                            switch (lineSplit[0]) {
                                case "total":
                                    try {
                                        corporativeTotal = Integer.parseInt (lineSplit[1]);
                                    } catch (Exception ignore){}
                                    break;
                                case "key":
                                    key = lineSplit[1];
                                    break;
                                default:
                                    Log.d(LOG_TAG, String.format("SEEK_CORP_KEY unknown key: %s", answLines[i]));
                            }
                        }

                        EditText ed = (EditText)findViewById(R.id.key);
                        ed.setText(key);
                        // Saves the returned key, marks this account's corporate purchase as done
                        // and resyncs, so onCreate will not request another key for the same
                        // purchase.
                        Crm.saveCorporateKey(this, key);

                        corporativeUserUsed = 0;

                        Crm.savePrefsByKey(this, "recognizeCorpBuyDone"+GoogleHelper.getInstance().getEmailAccount().toLowerCase(),
                                           1);
                        doSync();
                    }
                    break;

                case "gck":
                    Log.d(LOG_TAG, "GET_CORP_KEY result: " + result);

                    answLines = result.split("\n");
                    if (answLines.length > 0) {
                        String lineSplit[];

                        String key = "";
                        for (int i=0; i<answLines.length; i++) {
                            lineSplit = answLines[i].split("=");
                            switch (lineSplit[0]) {
                                case "total":
                                    try {
                                        corporativeTotal = Integer.parseInt (lineSplit[1]);
                                    } catch (Exception ignore){}
                                    break;
                                case "key":
                                    key = lineSplit[1];
                                    break;
                                default:
                                    Log.d(LOG_TAG, String.format("S_GET_CORP_KEY unknown key: %s", answLines[i]));
                            }
                        }

                        // Same handling as "sck": the returned key goes into the field and the
                        // prefs, the used count starts at 0, the purchase is marked done and a
                        // resync follows.
                        EditText ed = (EditText)findViewById(R.id.key);
                        ed.setText(key);
                        Crm.saveCorporateKey(this, key);

                        corporativeUserUsed = 0;

                        Crm.savePrefsByKey(this, "recognizeCorpBuyDone"+GoogleHelper.getInstance().getEmailAccount().toLowerCase(),
                                           1);
                        doSync();
                    }
                    break;

                case "anu":
                    Log.d(LOG_TAG, "ADD_NEW_USER result: " + result);
                    answLines = result.split("\n");
                    if (answLines.length > 0) {
                        String lineSplit[];

                        String currBilling = "";
                        for (int i=0; i<answLines.length; i++) {
                            lineSplit = answLines[i].split("=");
                            switch (lineSplit[0]) {
                                case "billing":
                                    currBilling = lineSplit[1];
                                    break;
                                default:
                                    Log.d(LOG_TAG, String.format("ADD_NEW_USER unknown key: %s", answLines[i]));
                            }
                        }

                        // A resync is started only when the server reports billing "0"; with any
                        // other value the account switch only redraws.
                        if ("0".equalsIgnoreCase(currBilling)) {
                            doSyncChangeUser();
                        }
                    }
                    break;

                case "122":
                    Log.d(LOG_TAG, "GET_USER_DATA result: " + result);
                    answLines = result.split("\n");
                    if (answLines.length > 0) {
                        String lineSplit[];

                        // Defaults: total 0, used -1 (unknown) and key -1, so a reply without a
                        // numeric key of 10 or more does not accept the key.
                        int total        = 0;
                        int used         = -1;
                        int key          = -1;

                        for (int i=0; i<answLines.length; i++) {
                            lineSplit = answLines[i].split("=");
                            switch (lineSplit[0]) {
                                case "used":
                                    try {
                                       used = Integer.parseInt (lineSplit[1]);
                                    } catch (Exception ignore){}
                                    break;
                                case "used_all":
                                    try {
                                        corporativeAllUsed = Integer.parseInt (lineSplit[1]);
                                    } catch (Exception ignore){}
                                    break;
                                case "expire":
                                    // used_all, expire and owner are stored as read, even when the
                                    // key is not accepted below.
                                    try {
                                        corporativeKeyExpire = lineSplit[1];
                                    } catch (Exception ignore){}
                                    break;
                                case "total":
                                    try {
                                        total = Integer.parseInt (lineSplit[1]);
                                    } catch (Exception ignore){}
                                    break;

                                case "owner":
                                    corporativeKeyOwner = lineSplit[1].equalsIgnoreCase ("true");
                                    break;

                                case "key":
                                    try {
                                        key = Integer.parseInt (lineSplit[1]);
                                    } catch (Exception ignore){}
                                    break;

                                case "find":
                                    break;

                                case "billing":
                                    String currBilling = lineSplit[1];
                                    if (!"1".equalsIgnoreCase(currBilling)){
                                        currBilling = "0";
                                    }
                                    if (!CrmData.getBillingType().equalsIgnoreCase(currBilling)) {
                                        CrmData.setBillingType (currBilling);
                                    }
                                    break;

                                default:
                                    Log.d(LOG_TAG, String.format("getUserData unknown key: %s", answLines[i]));
                            }
                        }

                        // A key value of 10 or more means the key was accepted. A user who is not
                        // yet corporate gets the text from the key field saved as the corporate
                        // key, not any value from the reply. For example
                        // "key=12\nused=3\ntotal=50" sets used 3 and total 50.
                        if (key >= 10) {
                            if (!Crm.isCorporateUser(this)) {
                                Log.d (LOG_TAG, String.format ("getUserData saving key ..."));
                                EditText ed = (EditText)findViewById (R.id.key);
                                Crm.saveCorporateKey (this, ed.getText ().toString ());

                                Toast.makeText(this, getString (R.string.corp_key_accepted), Toast.LENGTH_SHORT).show ();
                            }
                            corporativeUserUsed = used;
                            corporativeTotal = total;
                        }
                    }
                    break;


                default:
                    Log.d(LOG_TAG, String.format("handleSocketResponse unhandl code: %s", reqCode));
            }
            // Common tail for every success code: redraw, clear the gate and hide the progress
            // bar.
            Update();

            isSocketRequestRunning = false;
            onUpdate();

        } else {
            // Code 0 is a connection failure and is retried; any other code stops the request for
            // good.
            if (code == 0) {
                tryLaunchNextSocketRequest();

            } else {
                Log.d(LOG_TAG, String.format("getSocketConnectResult STOP Id: (%d); our client error: (%s) - dont continue!", recognId, result));

                isSocketRequestRunning = false;
                onUpdate();

                if (!TextUtils.isEmpty(result)){

                    // Results shorter than four characters are treated as server error codes:
                    // "013" triggers a resync, "025" shows the coupon error, and other codes are
                    // only logged. Longer results are shown to the user as is.
                    if (result.length() < 4){
                        switch (result) {
                            case "013":
                                doSync ();
                                break;
                            case "025":
                                Toast.makeText (this, R.string.server_error_activate_coupon, Toast.LENGTH_LONG).show ();
                                break;
                            default:
                                Log.d (LOG_TAG, String.format ("getSocketConnectResult unhundl error code: (%s)", result));
                        }
                    } else {
                        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }
    }

    /**
     * The try covers the case where onCreate returned early and the progress bar was never
     * assigned; the soft keyboard is forced hidden on every call.
     */
    protected void onUpdate(){
        try {
            waitProgressBar.setVisibility(isSocketRequestRunning ? View.VISIBLE : View.GONE);
        }catch (Exception e){
            Log.e(LOG_TAG,"onUpdate E1: "+e.getMessage());
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    protected void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();

        // Amazon builds refresh their data on every resume.
        if (GlobalVariables.isAmazonApk){
            amazonPrepareData();
        }
    }



    private void initBilling() {
        try {
            // enablePendingPurchases is required by the library before build, and every purchase
            // result from the billing flow goes to purchasesUpdatedListener.
            mBillingClient = BillingClient.newBuilder (this)
                                          .enablePendingPurchases ()
                                          .setListener (purchasesUpdatedListener)
                                          .build ();

            mBillingClient.startConnection (new BillingClientStateListener () {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    Log.d (LOG_TAG, "onBillingSetupFinished: " + billingResult.getResponseCode ());

                    // Product details are requested only after a successful connection; a
                    // disconnect is only logged, and mSkuDetailsMap keeps whatever had already
                    // loaded.
                    if (billingResult.getResponseCode () == BillingClient.BillingResponseCode.OK) {
                        try {
                            querySkuDetails ();

                        } catch (Exception e) {
                            Log.e (LOG_TAG, "onBillingSetupFinished E: " + e.getMessage ());
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d (LOG_TAG, "onBillingServiceDisconnected");
                }
            });
        }catch (Exception ex){
            Log.e (LOG_TAG, "initBilling E: " + ex.getMessage ());
        }
    }


    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // All three inputs must be non-empty; any exception from key decoding or signature
        // checking also returns false.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            Log.e(LOG_TAG, "verifyPurchase Purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = Security.generatePublicKey(base64PublicKey);
            return Security.verify(key, signedData, signature);

        } catch (Exception e){
            Log.e(LOG_TAG, "verifyPurchase E: "+e.getMessage());
        }

        return false;
    }


    /**
     * Receives results from launchBillingFlow. On OK only the first purchase in the list is
     * handled; a verified one is reported and then consumed, which lets the same SKU be bought
     * again. An unverified purchase gets a toast and is not consumed. Other response codes, such
     * as a user cancel, are only logged.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List <Purchase> purchases) {
            Log.d(LOG_TAG, "onPurchasesUpdated (0-ok): " + billingResult.getResponseCode ());

            if (billingResult.getResponseCode () == BillingClient.BillingResponseCode.OK && purchases != null) {

                Log.d (LOG_TAG, "onPurchasesUpdated count: " + purchases.size ());

                Purchase purchase = purchases.get(0);

                boolean goodPurchase = handlePurchase (purchase);
                if (!goodPurchase){
                    Toast.makeText( BillingActivity.this, R.string.fake_purchase_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                     .setPurchaseToken(purchase.getPurchaseToken())
                                     .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {

                        Log.d (LOG_TAG, "purch CONFIRM");
                    }
                };

                // Consumption is requested right after the report is queued and does not wait for
                // the server reply; its result is only logged.
                mBillingClient.consumeAsync(consumeParams, listener);

            }else if (billingResult.getResponseCode () == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                Log.e(LOG_TAG, "onPurchasesUpdated ITEM_ALREADY_OWNED");

                 // When the store says the item is already owned, owned in-app purchases are
                 // listed; nothing is consumed, and any found only trigger the "p_old" log upload.
                 mBillingClient.queryPurchasesAsync (QueryPurchasesParams.newBuilder()
                                                                    .setProductType ("inapp").build(),
                       new PurchasesResponseListener () {
                           @Override
                           public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
                               Log.he (LOG_TAG, "onQueryPurchasesResponse billingResult: " + billingResult);
                               if (billingResult.getResponseCode () == BillingClient.BillingResponseCode.OK && list != null) {

                                   Log.he (LOG_TAG, "onQueryPurchasesResponse list size: " + list.size ());
                                   boolean goodPurchase = false;
                                   try {
                                       for (int i = 0; i < list.size (); i++) {
                                           Log.e (LOG_TAG, "onQueryPurchasesResponse ITEM_ALREADY_OWNED: " + list.get (i).toString ());
                                           goodPurchase = true;
                                       }

                                       if (goodPurchase){
                                           Log.sendLogsToAmazon (BillingActivity.this, "p_old");
                                       }

                                   } catch (Exception e) {
                                       Log.e (LOG_TAG, "onQueryPurchasesResponse E: " + e.getMessage ());
                                   }

                               }
                           }
                       });

            }
        }
    };


     /**
      * Finds the SKU's position in arrSkuId and checks the signature of its JSON. A verified
      * purchase is reported with the credit count at the same index, for example index 5 gives
      * 2500. Indexes 0–3 go out under the universal key; higher indexes use the stored corporate
      * key, or ask for a new key ("gck") when the user has none. An unknown SKU, empty JSON or any
      * exception returns false.
      */
     private boolean handlePurchase(Purchase purchase ) {
         ArrayList <String> products = (ArrayList <String>)purchase.getProducts();
         String sku = "";
         if (products != null && products.size () > 0) {
             sku = products.get(0);
         }

         Log.d(LOG_TAG, String.format("handlePurchase SUCC: %s; purchase: %s", sku, purchase));

         int arrCounts[] = new int[]{
                 100,
                 200,
                 500,
                 1000,
                 1000,
                 2500,
                 5000,
                 8000
         };

         int idx = 0;
         for (; idx < arrSkuId.length; idx++) {
             if (!arrSkuId[idx].equals(sku)) {
                 continue;
             }

             try {
                 if (TextUtils.isEmpty(purchase.getOriginalJson())){
                     throw new Exception("Empty details!");
                 }

                 boolean isWeCorrectOriginalVal = verifyPurchase(base64EncodedPublicKey, purchase.getOriginalJson(), purchase.getSignature());

                 Log.d(LOG_TAG, "handlePurchase verific: " + isWeCorrectOriginalVal);

                 String sendLogsCode = "p";
                 if (isWeCorrectOriginalVal) {
                     // Indexes below 4 are the personal SKUs and take no corporate key.
                     if (idx < 4) {
                         putPurchaseToSocket (arrCounts[idx], purchase.getOrderId(), sku, "",false);
                     }else{
                         if(Crm.isCorporateUser(this))
                             putPurchaseToSocket (arrCounts[idx], purchase.getOrderId(), sku, Crm.getCorporateKey(this),false);
                         else
                             putPurchaseToSocket (arrCounts[idx], purchase.getOrderId(), sku, "",true);
                     }

                     Log.d(LOG_TAG, "handlePurchase m_lastOrder: "+m_lastOrder);

                 } else {
                     sendLogsCode = "p_err";
                 }


                 // The log upload uses code "p" for a verified purchase and "p_err" for a failed
                 // one; the method then returns the verification result.
                 Log.sendLogsToAmazon (this, sendLogsCode);
                 return isWeCorrectOriginalVal;
             } catch (Exception e) {
                 Log.e(LOG_TAG, "handlePurchase E: "+e.getMessage());
                 break;
             }
         }
         Log.e(LOG_TAG, "handlePurchase Err: DONT SEEK PURCHASE");
         return false;
    }


    /**
     * Drops a call whose order id equals the last one sent. The params are email, pool, total,
     * crm, descr, order and billing lines. For a new key they go out as "gck" unchanged; otherwise
     * a trailing "key=" line is added (the corporate key, or "universal_key" when empty) and they
     * go out as "pup".
     */
    private void putPurchaseToSocket(int count, String order, String descr, String corpKey, boolean isNeedNewKey) {
        Log.d(LOG_TAG, String.format("putPurchaseToSocket order:%s; m_lastOrder: %s", order, m_lastOrder));
        if (TextUtils.equals(order, m_lastOrder)){
            Log.e(LOG_TAG,  String.format("putPurchaseToSocket Error duplicate order: "+order));
            return;
        }

        Log.d(LOG_TAG, String.format("putPurchaseToSocket count: "+count));

        // Recorded before sending, so a second delivery of this order is dropped even if this send
        // never reaches the server.
        m_lastOrder = order;

        String params = String.format("email=%s\npool=%s\ntotal=%d\ncrm=%s\ndescr=%s\norder=%s\nbilling=%s",
                                      GoogleHelper.getInstance().getEmailAccount().toLowerCase(),
                                      AmazonUtil.getIdentityId(this),
                                      count,
                                      Crm.getTypeCrmFromSet(this),
                                      descr,
                                      m_lastOrder,
                                      CrmData.getBillingType());

        startSocketRequest(isNeedNewKey ? "gck" : "pup", isNeedNewKey ? params : (params+"\nkey="+(TextUtils.isEmpty(corpKey)?"universal_key":corpKey)+"\n"));
    }


    /**
     * Asks for one INAPP product per SKU in arrSkuId; a successful answer fills mSkuDetailsMap by
     * product id, and a failed one leaves the map as it was.
     */
    private void querySkuDetails() {
        Log.d(LOG_TAG, "querySkuDetails");

        List <QueryProductDetailsParams.Product> list = new ArrayList <>();

        for (String sId: arrSkuId) {
            list.add (QueryProductDetailsParams.Product.newBuilder ()
                                                       .setProductId (sId)
                                                       .setProductType (BillingClient.ProductType.INAPP)
                                                       .build ());
        }

        ImmutableList <QueryProductDetailsParams.Product> productList = ImmutableList.copyOf(list);

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener () {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List <ProductDetails> list) {

                Log.he (LOG_TAG,  "onProductDetailsResponse (0-ok): " + billingResult.getResponseCode ());

                if (billingResult.getResponseCode () == BillingClient.BillingResponseCode.OK && list != null) {
                    for (ProductDetails details : list) {
                        mSkuDetailsMap.put(details.getProductId(), details);
                    }
                }
            }
        };

        mBillingClient.queryProductDetailsAsync (queryProductDetailsParams, productDetailsResponseListener);
    }


    /**
     * Sends one coded request through a new OCRServerManager. With no account email nothing is
     * stored or sent. The code and params are stored before the gate check, so a call made while
     * another request runs replaces what tryLaunchNextSocketRequest sees but does not send.
     */
    private void startSocketRequest(String code, String params) {
        Log.d(LOG_TAG, "startSocketRequest: "+code);
        String accEmail = GoogleHelper.getEmailAccount();
        if (TextUtils.isEmpty(accEmail)){
            Toast.makeText (this, "Unknown email!", Toast.LENGTH_SHORT).show ();
            return;
        }

        codeSocketRequest = code;
        paramSocketRequest = params;

        if (!isSocketRequestRunning) {

            HashMap<String, String> dataFields = new HashMap<>();

            dataFields.put("code", codeSocketRequest);
            // Every request carries its code and a timeout of "3"; a code not listed below gets no
            // param field.
            dataFields.put("timeout", "3");

            switch (codeSocketRequest){
                case "gck":
                case "pup":
                case "sck":
                case "usc":
                    dataFields.put("param", paramSocketRequest);
                    break;

                // For "anu" the param is the key, sent with the email, the device owner name (or
                // "unkn") and a fixed new_user=0 line.
                case "anu":
                    String key = paramSocketRequest;
                    Log.d(LOG_TAG, "startSocketRequest email: "+accEmail);
                    String nameDevce = Utils.getOwnerName(this);
                    String codeOS = "new_user=0";
                    dataFields.put("param", String.format("email=%s\nkey=%s\nname=%s\ndescr=Android BillingActivity change User\n%s",
                                      accEmail,
                                      key,
                                      TextUtils.isEmpty(nameDevce) ? "unkn" : nameDevce,
                                      codeOS));
                    break;

                // For "122" the param is the key itself, wrapped with the email, the CRM type and
                // the current billing type.
                case "122":
                    dataFields.put("param", String.format("email=%s\nkey=%s\ntype_crm=%s\nbilling=%s\n",
                                  accEmail,
                                  paramSocketRequest,
                                  Crm.getTypeCrmFromSet(this),
                                  CrmData.getBillingType()));
                    break;
            }

            oCRServerManager = new OCRServerManager(this, dataFields, null, null);
            // If the manager cannot start, the gate stays false and the progress bar unchanged,
            // but the new manager stays assigned.
            if (!oCRServerManager.startSocketRequest()){
                return;
            }

            timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
            isSocketRequestRunning = true;


            Log.d(LOG_TAG, "startSocketRequest: "+isSocketRequestRunning);

            onUpdate();
        }
    }


    private void showGoogleAcc(){
        // Shows the account row only when GoogleHelper reports an email as set.
        if(GoogleHelper.isEmailInitial ()) {
            findViewById(R.id.ll_google_acc).setVisibility (View.VISIBLE);
            TextView email = (TextView) findViewById(R.id.google_acc);
            email.setText(GoogleHelper.getInstance().getEmailAccount());
        }else{
            findViewById(R.id.ll_google_acc).setVisibility (View.GONE);
        }
    }


    /**
     * Returns the "sku" string from the Amazon purchase JSON, or "" when the field is missing or
     * the text is not JSON; for example {"sku":"x"} gives "x".
     */
    private String getSkuFromAmazonPurchaseResult(String result){
        String str = "";
        try {
            JSONObject res = new JSONObject(result);
            str = res.optString("sku");
            if (TextUtils.isEmpty(str)) {
                str ="";
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getSkuFromAmazonPurchaseResult sku E: "+e.getMessage());
        }
        return str;
    }

    private void amazonPrepareData (){
    }


    /**
     * Builds the callback that turns Amazon purchase results into toasts or credit updates, and
     * registers an AmazonPurchasingListener around a new AmazonIapManager with PurchasingService,
     * using the application context.
     */
    private void setupAmazonIAPOnCreate (){
        Log.d(LOG_TAG,  "setupAmazonIAPOnCreate");
        AmazonIapManager.AmazonIapManagerCallbackListener cb = new AmazonIapManager.AmazonIapManagerCallbackListener (){
            @Override
            public void callback(AmazonIapManager.PurchaseResult callback, String re) {
                Log.d (LOG_TAG, "amazon purchase callback: " + callback + "; result: " + re);

                // Every result first undoes the wait screen that onBuyClick showed for the Amazon
                // purchase.
                setWaitScreen(false);

                String toastMsg = "";
                boolean isErrShowDlg = false;
                switch (callback) {
                    case INVALID_SKU:
                        toastMsg = String.format (getString (R.string.toast_amazon_purchase_unsuccessful), "INVALID SKU");
                        isErrShowDlg = true;
                        break;

                    case SUCCESSFUL:
                        String sku;
                        try {
                            sku = getSkuFromAmazonPurchaseResult(re);
                            if (TextUtils.isEmpty(sku)) {
                                throw new Exception (getString (R.string.toast_amazon_sku_empty));
                            }
                        } catch (Exception ex){
                            Log.e (LOG_TAG, "amazon purchase callback E: "+ex.getMessage ());
                            toastMsg = ex.getMessage();
                            isErrShowDlg = true;
                            break;
                        }

                        // failures after the sku was read are only logged
                        try {
                            // Credits are applied through Billing.bought; only when it returns
                            // true does the screen redraw and sync.
                            if (Billing.getBillingPtr().bought(sku)) {
                                Utils.sendStatistic (mTracker, "Buy", "Amazon", null, 1L);
                                Update ();
                                doSync ();
                            }

                        } catch (Exception ex){
                            Log.e (LOG_TAG, "amazon purchase callback E: "+ex.getMessage ());
                            toastMsg = ex.getMessage();
                        }

                        break;
                    case ALREADY_PURCHASED:
                        toastMsg = String.format (getString (R.string.toast_amazon_purchase_unsuccessful), "ALREADY PURCHASED");
                        isErrShowDlg = true;
                        break;

                    case FAILED:
                        toastMsg = String.format (getString (R.string.toast_amazon_purchase_unsuccessful), "FAILED");
                        isErrShowDlg = true;
                        break;

                    case NOT_SUPPORTED:
                        toastMsg = String.format (getString (R.string.toast_amazon_purchase_unsuccessful), "NOT SUPPORTED");
                        isErrShowDlg = true;
                        break;

                    // A left event closes the wait screen and shows nothing.
                    case LEFT_EVENT:
                        break;

                    default:
                        isErrShowDlg = true;
                        break;
                }

                // Only paths that set isErrShowDlg show a toast; the default case shows one with
                // an empty message.
                if (isErrShowDlg) {
                    Toast.makeText (BillingActivity.this, toastMsg, Toast.LENGTH_LONG).show ();
                }

            }
        };

        AmazonIapManager amazonIapManager = new AmazonIapManager (this, cb);
        AmazonPurchasingListener listener = new AmazonPurchasingListener (amazonIapManager);
        PurchasingService.registerListener (getApplicationContext(), listener);

        Log.d(LOG_TAG, "SDK_VERSION:" + PurchasingService.SDK_VERSION);
    }

    /**
     * Resyncs after an account change, but only for billing type "0". When Billing.sync returns
     * true, it records the time in "tm_last_rcgn_click", shows the wait screen and sets the total
     * to "?" until getResSync reports back.
     */
    private void doSyncChangeUser(){
        String currBilling = CrmData.getBillingType ();
        Log.d(LOG_TAG,  "doSyncChangeUser billing: "+currBilling);

        if ("0".equalsIgnoreCase(currBilling) &&
            Billing.getBillingPtr ().sync (this, getResSync)) {
            Crm.savePrefsByKey(this, "tm_last_rcgn_click", Calendar.getInstance().getTimeInMillis());
            setWaitScreen(true);
            ((TextView) findViewById(R.id.totalCount)).setText("?");
        }
    }

    /**
     * Refreshes the counts. Billing type "0" uses Billing.sync with the same wait-screen handling
     * as doSyncChangeUser; any other type asks the server with "122" and "universal_key", and only
     * when socket access is allowed.
     */
    private void doSync(){
        String currBilling = CrmData.getBillingType ();
        Log.d(LOG_TAG,  "doSync billing: "+currBilling);

        if ("0".equalsIgnoreCase(currBilling)) {
            if (Billing.getBillingPtr ().sync (this, getResSync)) {
                Crm.savePrefsByKey(this, "tm_last_rcgn_click", Calendar.getInstance().getTimeInMillis());
                setWaitScreen(true);
                ((TextView) findViewById(R.id.totalCount)).setText("?");
            }
        } else{
            if (Utils.isSocketRequestAccess (this)) {
                startSocketRequest ("122", "universal_key");
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the latest countdown from Update is cancelled; the try keeps onDestroy from failing
        // on it.
        try {
            if (cdTimer != null ) {
                cdTimer.cancel();
            }
        }catch (Exception ignore){}
    }


    public void onKeySeekClick(View v) {

        Log.d(LOG_TAG, "onKeySeekClick;");

        // Asks the server to look up a corporate key for this account's lowercased email; the
        // reply is handled by the "sck" case.
        if (Utils.isSocketRequestAccess (this)) {
            String email = GoogleHelper.getInstance().getEmailAccount().toLowerCase();
            if (!TextUtils.isEmpty (email)) {
                startSocketRequest ("sck", String.format ("email=%s", email));

                Log.d (LOG_TAG, "onKeySeekClick email: " + email);
            }
        }
    }

    public void onCouponActivateClick(View v) {
        Crm.isCorporateUser (this);

        Log.d(LOG_TAG, "onCouponActivateClick");

        // Requires a non-empty trimmed coupon and a network connection before anything is sent;
        // the reply is handled by the "usc" case.
        EditText cupon = (EditText)findViewById(R.id.edCoupon);
        String session = cupon.getText().toString().trim();
        if (TextUtils.isEmpty(session)) {
            Toast.makeText (this, getString (R.string.coupon) + " "+getString (R.string.is_enmpty), Toast.LENGTH_LONG).show ();
            return;
        }

        if (!Utils.isOnline(this)) {
            Utils.ShowInforamtionAlterDialog (this, R.string.warning, R.string.no_internet);
            return;
        }

        String params = String.format("email=%s\ncupon=%s\ncrm=%s\nnote=old bcr\nos=1",
                                      GoogleHelper.getInstance().getEmailAccount().toLowerCase(),
                                      session,
                                      Crm.getTypeCrmFromSet(this));

        startSocketRequest("usc", params);

        Log.hd(LOG_TAG, "activateCoupons params: "+params);
    }

    public void onKeyChangeClick(View v) {

        boolean bDeactivate = Crm.isCorporateUser(this) ;

        Log.d(LOG_TAG, "onKeyChangeClick Deactivate: "+bDeactivate);
        // A corporate user deactivates: the figures are reset, the field and the stored key are
        // emptied, and the second Update draws the page once the key is cleared.
        if (bDeactivate){

            clearCorpVariable ();

            EditText ed = (EditText)findViewById(R.id.key);
            ed.setText("");
            Update();
            Crm.saveCorporateKey(this, "");
            Update();
            setWaitScreen(false);
        } else {
            EditText key = (EditText) findViewById(R.id.key);

            String s = key.getText().toString().trim();

            if (TextUtils.isEmpty(s)){
                Toast.makeText(this, getString(R.string.corporate_key)+" "+getString (R.string.is_enmpty), Toast.LENGTH_SHORT).show ();
                return;
            }

            // Only uppercase Latin letters and digits are allowed; the leftover characters are
            // shown, for example "ab-12" leaves "ab-".
            String res = s.replaceAll ("[A-Z0-9]", "");
            if (!TextUtils.isEmpty (res)) {
                Toast.makeText (this, getString (R.string.invalid_chars_in_key)+": "+res, Toast.LENGTH_LONG).show ();
                return;
            }

            if (!Utils.isOnline(this)) {
                Utils.ShowInforamtionAlterDialog (this, R.string.warning, R.string.no_internet);
                return;
            }

            // The key is checked with "122"; that reply saves the field's text as the corporate
            // key when the server returns a key value of 10 or more.
            if (Utils.isSocketRequestAccess (this))
                startSocketRequest ("122", s);
        }
    }


    /**
     * A corporate user's credits are added to the existing key through the public
     * putPurchaseToSocket. Anyone else gets a "gck" request with email, total, pool, crm type from
     * Crm.getTypeOfCrm, descr and order lines; the pool is empty if reading the identity id
     * throws. This path does not check m_lastOrder.
     */
    public void getCorpKey(String email, int count, String orderId, String descr){

        if (Crm.isCorporateUser (this)) {
            putPurchaseToSocket(count, orderId, descr, Crm.getCorporateKey(this));
            return;
        }


        Log.d(LOG_TAG, String.format("getCorpKey email: %s", email));
        String params = String.format("email=%s\ntotal=%d\n",
                                      email,
                                      count);

        String identityId ="";
        try{
            identityId = AmazonUtil.getIdentityId(this);
        }catch (Exception ignored){}

        params += String.format("pool=%s\ncrm=%s\ndescr=%s\norder=%s\n",
                                      identityId,
                                      Crm.getTypeOfCrm(this),
                                      descr,
                                      orderId);

        if (Utils.isSocketRequestAccess (this)) {
            startSocketRequest ("gck", params);
        }
    }

    /**
     * Builds the same params as the private overload but skips the duplicate-order check and
     * always sends "pup", and only when socket access is allowed.
     */
    public void putPurchaseToSocket(int count, String order, String descr, String corpKey) {
        Log.d(LOG_TAG, String.format("putPurchaseToSocket count: "+count));

        String params = String.format("email=%s\npool=%s\ntotal=%d\ncrm=%s\ndescr=%s\norder=%s\nbilling=%s",
                GoogleHelper.getInstance().getEmailAccount().toLowerCase(),
                AmazonUtil.getIdentityId(this),
                count,
                Crm.getTypeCrmFromSet(this),
                descr,
                order,
                CrmData.getBillingType());


        params += "\nkey="+(TextUtils.isEmpty(corpKey)?"universal_key":corpKey)+"\n";

        if (Utils.isSocketRequestAccess (this)) {
            startSocketRequest ("pup", params);
        }
    }


    public void onKeyShareClick(View v) {

        Log.d(LOG_TAG, "onKeyShareClick");

        // Opens an email with no recipient whose body contains the stored corporate key followed
        // by usage notes.
        Log.sendSuggestionsByEmail(this,
                "",
                getString(R.string.corporate_key_share_subj),
                getString(R.string.corporate_key_share_body)+"  "+Crm.getCorporateKey(this)+getString(R.string.explain_about_corp_key_use));
    }

    public void onBuyClick(View v) {
        // Ignores taps while a Google billing flow launched less than about two seconds ago;
        // Amazon purchases never set this flag.
        if (isPurchaseProcessing) {
            Log.d (LOG_TAG, String.format ("onBuyClick PurchaseProcessing: %s", isPurchaseProcessing));
            return;
        }

        String sku = getSelectedSku();
        Log.d(LOG_TAG, "onBuyClick sku: "+sku);

        Utils.sendStatistic(mTracker,"Buy", "Buy Click",null, 1L);


        try{
            // Converts the SKU to a short label for the purchase log, swapping each "b" for "p",
            // and falls back to the raw SKU when the result is empty; a failure here does not stop
            // the purchase.
            String res = Utils.hidePartStr (sku, "^(\\d+\\D)(.*)", 2, "");
            res = res.replaceAll("b", "p");
            Log.d (LOG_TAG, "onBuyClick nominal: " + res);
            sendInfoAboutPurch (TextUtils.isEmpty (res) ? sku : res);

        }catch (Exception e){
            Log.e(LOG_TAG,  "onBuyClick conv E: "+e.getMessage());
        }

        // A purchase needs the account's mail token from GoogleHelper; without it nothing is
        // bought.
        if (TextUtils.isEmpty (GoogleHelper.getInstance().getTokenMail())){
            Log.e(LOG_TAG, "onBuyClick: tokenMail is Empty!!");
            Toast.makeText(this, R.string.google_helper_error, Toast.LENGTH_LONG).show();
            return;
        }

        if (GlobalVariables.isAmazonApk) {
            // Amazon purchases start only after all three Amazon responses have arrived; the reply
            // goes to the callback from setupAmazonIAPOnCreate, which clears the wait screen.
            if (isAmazonProductData && isAmazonGetUser && isAmazonUpdatesResponse) {
                RequestId requestId = PurchasingService.purchase (sku);
                setWaitScreen(true);
                Log.d(LOG_TAG,  "RequestId: " + requestId);
            } else {
                Log.e(LOG_TAG,  String.format("Amazon purchase dont lunch. ProdData: %s, GetUser: %s, UpdResp: %s",
                                              isAmazonProductData, isAmazonGetUser, isAmazonUpdatesResponse));
                Toast.makeText(this, R.string.toast_amazon_purchase_unavialable, Toast.LENGTH_SHORT).show();
            }

            return;
        }

        // Saves a fresh random ten-digit value under "dev_payld" before each Google purchase
        // attempt.
        Crm.savePrefsByKey(this, "dev_payld", Utils.randomDigitStr(10));
        isPurchaseProcessing = true;

                ProductDetails skuDetails = mSkuDetailsMap.get (sku);
                if (skuDetails == null) { // the store gave no product details: billing unavailable
                    isPurchaseProcessing = false;
                    Toast.makeText(this, R.string.toast_amazon_purchase_unavialable, Toast.LENGTH_SHORT).show();
                    return;
                }

                ImmutableList <BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        // filled in by queryProductDetailsAsync()
                                        .setProductDetails(skuDetails)

                                        .build()
                        );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // The result comes back asynchronously through purchasesUpdatedListener.
                mBillingClient.launchBillingFlow(this, billingFlowParams);


        // Clears the double-tap flag no later than when the 2000 ms timer finishes.
        new CountDownTimer(2000, 2500) {
            @Override
            public void onTick(long l) {
                Log.d (LOG_TAG, String.format ("CountDownTimer onTick"));
                isPurchaseProcessing = false;
            }

            @Override
            public void onFinish() {
                Log.d (LOG_TAG, String.format ("CountDownTimer onFinish"));
                isPurchaseProcessing = false;
            }
        }.start ();


    }

    /**
     * Appends a "<yyMMdd>_<descr>" entry to the "prccl34" pref, joined to earlier entries with '#'
     * and using "UNKN" for an empty descr. It then writes a device-info file named with the time
     * in milliseconds, dd_HH_mm, "v171", the CRM type and the email. If the file is written, it is
     * uploaded under BUCKET_SUB_DIR_BUY_CLICK in a folder named for the current month.
     */
    private void sendInfoAboutPurch (String descr){
        String allDateByMonths = Crm.getPrefsByKey (this, "prccl34" );
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
        String keyDate = format.format(Calendar.getInstance().getTimeInMillis ());
        // Characters 2–3 of yyMMdd are the month, which names the upload folder.
        String monthStr = keyDate.substring (2, 4);
        String email  = GoogleHelper.getInstance().getEmailAccount();

        String tmp = String.format ("%s%s%s_%s", allDateByMonths, TextUtils.isEmpty (allDateByMonths)? "" :"#", keyDate, TextUtils.isEmpty (descr)? "UNKN" : descr);

        Crm.savePrefsByKey (this, "prccl34", tmp );

        String type = Crm.getTypeCrmFromSet (this);
        SimpleDateFormat formatHHmm = new SimpleDateFormat("dd_HH_mm");
        String tail  = formatHHmm.format(Calendar.getInstance().getTimeInMillis ());

        String fileName = String.format ("%d_%s_v%s_%s_%s.txt",
                                         Calendar.getInstance ().getTimeInMillis(),
                                         tail,
                                         "171",
                                         type,
                                         email);

        Log.d(LOG_TAG, "infoAboutPurch file: "+fileName);
        String resFile = Log.storageOnSdCardDeviceInfo (this, fileName);

        // An empty path means the file could not be written, and nothing is uploaded.
        if (TextUtils.isEmpty (resFile)) {
            Log.e (LOG_TAG, "infoAboutPurch err create file! ");
            return;
        }

        String uploadFile = String.format ("%s%s/ %s", Constants.BUCKET_SUB_DIR_BUY_CLICK, monthStr, resFile);

        try {
            // Transfer failures are only logged, so the purchase itself never waits on or depends
            // on this upload.
            GoogleHelper.getInstance().doTransfer(uploadFile, new Log.UploadAmazonListener (), null);

            Log.d (LOG_TAG, "infoAboutPurch beg succ!");

        } catch (Exception e){
            Log.e (LOG_TAG, "infoAboutPurch E: " + e.getMessage ());
        }
    }

    /**
     * Handles the account-picker dialog: positive opens the add-account screen, negative does
     * nothing, and neutral switches to the account chosen in the dialog.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.d(LOG_TAG, "click dlg select acc "+which);
            GlobalVariables.bGoogleAccSelectShow = false;
            switch(which) {
                case DialogInterface.BUTTON_POSITIVE: // add
                    Log.d(LOG_TAG, "click add");
                    GoogleHelper.getInstance().startAddGoogleAccActivity(BillingActivity.this);
                    break;
                case DialogInterface.BUTTON_NEGATIVE: // cancel
                    Log.d(LOG_TAG, "click cancel");
                    break;
                case DialogInterface.BUTTON_NEUTRAL: // select
                    String email = GoogleHelper.loadSelectedItemGoogleAccDlg(BillingActivity.this);
                    Log.d(LOG_TAG, "click select acc: "+email);
                    if (TextUtils.isEmpty(email)){
                        Log.e(LOG_TAG, "click select acc unkn");
                        break;
                    }
                    // Creates or fetches the GoogleHelper singleton when this activity has none;
                    // if that still fails, the activity closes.
                    if(googleHelper == null) {
                        if (GoogleHelper.getInstance () == null) {
                            new GoogleHelper (BillingActivity.this);
                            googleHelper = GoogleHelper.getInstance ();
                            if (googleHelper == null) {
                                Log.e (LOG_TAG, "click select googleHelper = null");
                                finish();
                                return;
                            }
                        } else {
                            googleHelper = GoogleHelper.getInstance ();
                        }

                        if(Crm.isCorporateUser (BillingActivity.this)) {
                            Billing.getBillingPtr ().sync (BillingActivity.this, null);
                        }
                    }


                    try {
                        // Acts only when the chosen email differs from the current one: the
                        // account is set, corporate figures are cleared, counts go through
                        // Billing.countsToMinusOne, and an "anu" request registers the new
                        // account, whose reply may start a resync.
                        if (!GoogleHelper.getInstance().getEmailAccount().equalsIgnoreCase(email)) {
                            GoogleHelper.getInstance().setEmailAccount(email);
                            if (GoogleHelper.getInstance().isNewUser){
                                GoogleHelper.getInstance().isNewUser = false;
                            }
                            Utils.sendStatistic(mTracker, "Account Change", "Success Change", null, 1L);


                            if(Crm.isCorporateUser (BillingActivity.this)) {
                                clearCorpVariable ();
                            }
                            Billing.countsToMinusOne ();

                            corporativeUserUsed = -1;
                            startSocketRequest ("anu", "universal_key");

                            if(Crm.isCorporateUser (BillingActivity.this)) {
                                Update();
                                setWaitScreen(false);
                            }

                            showGoogleAcc();
                        }
                    }catch (Exception e){
                        Log.e(LOG_TAG, "click select acc unkn E: "+e.getMessage());
                        break;
                    }
                    break;
                default:
                    break;
            }
        }
    };


    public void onChangeAccClick(View v) {
        // Records a statistic, then opens the account picker wired to onClickListener.
        Log.d(LOG_TAG, "onChangeAccClick");

        Utils.sendStatistic(mTracker,"Account Change", "Click Change", null, 1L);
        GoogleHelper.getInstance().dlgSelectGoogleAcc(this, onClickListener);
    }

    public void onCancelClick(View v) {
        finish();
    }

    /**
     * Shows or hides the progress bar and disables the Buy button while it shows; it needs
     * waitProgressBar to be assigned in onCreate.
     */
    public void setWaitScreen(boolean show){
        Log.d(LOG_TAG, "setWaitScreen: "+ show);
        waitProgressBar.setVisibility(show?View.VISIBLE : View.GONE);
        findViewById(R.id.BuyBtn).setEnabled(!show);
    }


    /**
     * Resets to 0 rather than -1, so after deactivation Update shows zero figures instead of
     * treating them as unknown.
     */
    private void clearCorpVariable() {
        corporativeTotal = 0;
        corporativeKeyOwner = false;
        corporativeAllUsed = 0;
        corporativeUserUsed = 0;
        corporativeKeyExpire="";
    }


    /**
     * Redraws the page for the current tab. The corporate tab shows key figures from the corporate
     * fields. The personal tab shows remaining credits from Billing when both counts are known. If
     * they are not known, it starts a polling countdown, syncs and returns before the button label
     * and used count are set.
     */
    public void Update(){
        String btnActivTest = getString(R.string.activate);
        int shownUserUsed = corporativeUserUsed;

        if (!thisPersonalPage) {
            if (Crm.isCorporateUser(this)) {
                btnActivTest = getString(R.string.deactivate);
                ((Button) findViewById(R.id.btnKeySeek)).setVisibility(View.GONE);
            } else {
                ((Button) findViewById(R.id.btnKeySeek)).setVisibility(View.VISIBLE);
            }

            // The used-by-this-user row appears only for a positive count, so 0 and -1 both hide
            // it.
            if (corporativeUserUsed > 0) {
                findViewById(R.id.corpUsedTitle).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.corpUsedTitle).setVisibility(View.GONE);
            }

            // The totals row and share button appear for a positive total or for the key owner; a
            // negative used-all count is shown as 0.
            if (corporativeTotal > 0 || corporativeKeyOwner) {
                findViewById(R.id.corpUsedAllTitle).setVisibility(View.VISIBLE);
                findViewById(R.id.btnKeyShare).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.usedAllCount)).setText(corporativeAllUsed >= 0 ? corporativeAllUsed + "" : 0 + "");
                ((TextView) findViewById(R.id.totalCorpCount)).setText(corporativeTotal + "");
                ((TextView) findViewById(R.id.expireCorpKey)).setText(corporativeKeyExpire);
            } else {
                findViewById(R.id.corpUsedAllTitle).setVisibility(View.GONE);
                findViewById(R.id.btnKeyShare).setVisibility(View.GONE);
            }


        } else {
            findViewById(R.id.corpUsedTitle).setVisibility(View.GONE);
            if (Billing.getBillingPtr().getTotalCount() >= 0 && Billing.getBillingPtr().getUsedCount() >= 0) {
                // Remaining credits are total minus used, clamped at 0; extra credits from
                // Utils.getHalyavaCount are appended, so total 300, used 20 and 5 extra show "280
                // + 5".
                int count = (int) (Billing.getBillingPtr().getTotalCount() - Billing.getBillingPtr().getUsedCount());
                if (count < 0){
                    count = 0;
                }
                String strHalyavaCount = "";
                if (Utils.getHalyavaCount(this) > 0){
                    strHalyavaCount = " + "+ Utils.getHalyavaCount(this);
                }
                ((TextView) findViewById(R.id.totalCount)).setText(String.format ("%d%s", count, strHalyavaCount));
                shownUserUsed = -1;
            } else {

                // Checks once a second for up to 60 s. It keeps the wait screen while the total is
                // negative or a socket request runs on a billing type other than "0", then cancels
                // itself, hides the wait screen and redraws.
                cdTimer = new CountDownTimer(60000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        if (Billing.getBillingPtr ().getTotalCount () < 0 || (isSocketRequestRunning && !"0".equalsIgnoreCase(CrmData.getBillingType ()))) {
                            setWaitScreen(true);
                            Log.d (LOG_TAG, String.format ("CountDownTimer onTick bil %d; reqRuning: %s; bType: %s", Billing.getBillingPtr ().getTotalCount (), isSocketRequestRunning, CrmData.getBillingType ()));

                        } else {
                            Log.d (LOG_TAG, "CountDownTimer onTick cancel");
                            this.cancel ();
                            setWaitScreen(false);
                            Update ();
                        }
                    }

                    public void onFinish() {
                    }
                }.start();


                // Without a GoogleHelper the sync is skipped and only the countdown runs.
                if(googleHelper == null) {
                    return;
                }

                doSync();

                return;
            }
        }
        ((Button) findViewById(R.id.btnKeyChange)).setText(btnActivTest);

        ((TextView) findViewById(R.id.usedCount)).setText(shownUserUsed+ "");

        // A corporate user with an unknown used count sees 0 instead of -1; on the personal tab
        // with known counts, shownUserUsed is -1.
        if (Crm.isCorporateUser(this) && shownUserUsed < 0){
            ((TextView) findViewById(R.id.usedCount)).setText("0");
        }
    }


    /**
     * The corporate tab returns 4 plus the checked radio button's position in corpCardsGroup, and
     * the personal tab returns its position in bizcardsGroup; for example the third corporate
     * button gives 4 + 2 = 6.
     */
    public int getSelectedSkuIndex () {
        int res;
        if (Crm.isBillingCorpPricePage (this)) {
            RadioGroup rg = ((RadioGroup) findViewById (R.id.corpCardsGroup));
            res = 4 + rg.indexOfChild (findViewById (rg.getCheckedRadioButtonId ()));
        } else {
            RadioGroup rg = ((RadioGroup) findViewById (R.id.bizcardsGroup));
            res = 0 + rg.indexOfChild (findViewById (rg.getCheckedRadioButtonId ()));
        }

        return res;
    }


    public String getSelectedSku() {

        Log.d(LOG_TAG, String.format("getSelectedSku isCorpPage: %s; idx: %d",
                                     Crm.isBillingCorpPricePage (this),
                                     getSelectedSkuIndex ()));

        // The index is computed twice, once for the log and once for the lookup; both read the
        // same radio state.
        return arrSkuId[getSelectedSkuIndex ()];
    }
}
