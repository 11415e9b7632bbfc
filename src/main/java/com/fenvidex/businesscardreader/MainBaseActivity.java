/*
 * Main capture screen: it takes an image from the camera or gallery, gates each scan on account
 * selection, runtime permissions and a credit sync, then runs recognition and passes the text to
 * ShowEditActivity. Recognition first goes through OCRServerManager socket requests, whose replies
 * arrive as broadcasts in handleSocketResponse. If those fail, it falls back to
 * RecognitionService, whose result returns through a PendingIntent to onActivityResult. The flags
 * _isRecognizing, isSyncInProcess, isSyncSuccess, isSyncComplete and isNeedLunch, with several
 * statics and GlobalVariables, carry state between these asynchronous steps, and onUpdate redraws
 * the controls from _isRecognizing. onResume also drives account selection, a minimum-version
 * gate, a rotating banner, a GDPR dialog and a low-credit dialog.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenvidex.businesscardreader.abbyy.ocr4.RecognitionService;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.ui.CircularProgressBar;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainBaseActivity extends BaseActivity{
    //region Fields
    private static final String LOG_TAG = "MainBaseActivity";

    /**
     * Extra key under which launchOldRecogn stores the image Uri in the PendingIntent it hands to
     * RecognitionService.
     */
    private static final String KEY_IMAGE_URI = "com.fenvidex.businesscardreader.ocr4.IMAGE_URI";

    private static final int ADD_GOOGLE_ACC = 9087;

    /**
     * Permission set for camera capture and QR scanning; getCasePermition swaps it for a
     * media-read permission when the gallery is used.
     */
    final String[] PERMISSIONS_CAMERA_REQUIRED = { android.Manifest.permission.CAMERA };

    /**
     * Static, so the intro is started at most once per process even if this activity is recreated;
     * ShowIntroView sets it and onResume clears it before finishing.
     */
    static boolean introShowed = false;

    /**
     * Start times in milliseconds of the fallback and socket recognitions; they are used only for
     * the elapsed-time logs and debug messages.
     */
    private static long timeOldRecogn = 0;
    private static long timeAvbRecogn = 0;

    /**
     * Permission request codes; onRequestPermissionsResult uses them to resume camera capture,
     * account selection or QR scanning once everything is granted.
     */
    private final static int PERMISSION_REQUEST_CODE = 1;
    private final static int PERMISSION_REQUEST_CODE_CONTACT = 2;
    private final static int PERMISSION_REQUEST_CODE_QR = 3;
    /**
     * Activity result codes; each one selects a branch in onActivityResult.
     */
    private static final int TAKE_PICTURE = 10;
    private static final int SELECT_FILE = 11;

    private static final int QR_SCAN=115;
    /**
     * Request code of the PendingIntent given to RecognitionService, so the service's result lands
     * in onActivityResult like an activity result.
     */
    private static final int REQUEST_CODE_RECOGNITION_FINISHED=13;
    private static final int START_INTRO_ACTIVITY = 140;
    /**
     * RecognitionDone treats any result shorter than this many characters as a failed recognition,
     * e.g. a 9-character string shows the failure toast.
     */
    private static final int MIN_RECOGNITION_SIZE=10; //anti zeroline

    /**
     * Account chosen in the account dialog; the "anu" socket request sends it, and its reply
     * re-initialises GoogleHelper with it.
     */
    private static String selectedEmail = "";

    static final boolean TEST_MODE2 = false;
    /**
     * Static source switch set by the camera and gallery buttons; tryLunchEditActivity uses it to
     * open camera or gallery, and RecognitionDone uses it to choose rename versus copy and the
     * stored last_type_scan.
     */
    private static boolean captureImgFromCamera = true;
    /**
     * File name of the banner currently loaded into the advertising button; when the next banner
     * has the same name, showReklama skips reloading from disk.
     */
    private static String fileNameReklama = "";
    private CircularProgressBar waitProgressBar;
    ImageButton takePhotoButton;
    private Uri imageUri = null;
    private BroadcastReceiver _progressReceiver;
    private BroadcastReceiver _socketResponseReceiver;

    OCRServerManager oCRServerManager;
    /**
     * Highest progress shown so far; the progress receiver ignores any value not above it, and it
     * is reset to 0 whenever a recognition starts.
     */
    private static int oldProgress=0;
    /**
     * When true, a cancelled socket recognition stops instead of trying the next request or the
     * fallback path.
     */
    private static boolean isCanceled = false;
    
    /**
     * Public static flags: bDataFromVcard routes onResume straight to the edit screen with
     * dataFromVcard, and bVcardDontDestroyApk is set around that routing.
     */
    public static boolean bDataFromVcard = false;
    public static boolean bVcardDontDestroyApk = true;
    /**
     * Set only in multi mode in onCreate; onUpdate toggles the QR button only while this is true.
     */
    private boolean isShowQRScanButton = false;
    /**
     * Sync state: isSyncInProcess is true while a sync is pending, isSyncComplete is true once
     * syncComplet has run, and isSyncSuccess holds its outcome.
     */
    private boolean isSyncInProcess = false;
    private boolean isSyncSuccess = false;
    private boolean isSyncComplete = false;
    /**
     * Set when the user asks to scan; if the pending sync ends successfully, syncComplet calls
     * tryLunchEditActivity, which clears it.
     */
    private boolean isNeedLunch = false;
    /**
     * True while the intro is showing or after it was cancelled; onResume then skips the account
     * prompt so it does not appear over or right after the intro.
     */
    private boolean afterLunchIntro = false;

    /**
     * vCard text taken from the launching intent or a QR scan, shown in the edit screen on the
     * next onResume.
     */
    private String dataFromVcard = "";
    /**
     * True from a successful recognition launch until a result, failure or stop; onUpdate hides
     * the capture controls and shows the progress bar while it is set.
     */
    private boolean _isRecognizing=false;
    private String _codeRequest=""; // not "" -> we are waiting of socket answer

    /**
     * Result type used for the test-mode edit launch in tryLunchEditActivity.
     */
    static final RecognitionResultType defaultRecognitionResultType = RecognitionResultType.XML;
    //endregion

    Billing.GetResultSyncListener getResSync = new Billing.GetResultSyncListener() {
        // Billing sync callback; it routes the outcome into syncComplet, which may also launch the
        // pending capture.
        @Override
        public void isSyncSucc(boolean bSucc) {
            syncComplet(bSucc);
        }

        // Switching the billing type to "1" makes later runSync calls and credit checks use the
        // socket "122" path and today's balance.
        @Override
        public void needResync() {
            Log.d(LOG_TAG,"needResync");
            CrmData.setBillingType("1");
        }
    };

    //region Activity Life Circle Event
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Init, the view lookups and the vcard_send check must come before onUpdate, because
        // onUpdate dereferences takePhotoButton and waitProgressBar.
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "onCreate");

        setContentView(R.layout.activity_main);

        Init(savedInstanceState);
        waitProgressBar = (CircularProgressBar) findViewById(R.id.waitProgressBar);
        takePhotoButton = (ImageButton) findViewById(R.id.takePhotoButton);

        // Cleared on every creation so that a finish request left from an earlier session does not
        // close this new instance in onResume.
        GlobalVariables.needDestroyApk = false;
        
        // The intent is read defensively; a vcard_send type with a non-empty extra marks the data
        // for onResume to open in the edit screen.
        try {
            Intent i = getIntent();
            i.getAction();
            String type = i.getType();
            if ((type != null) && type.equalsIgnoreCase("vcard_send")) {
                dataFromVcard = i.getStringExtra("vcard_send");
                if (!TextUtils.isEmpty(dataFromVcard)) {
                    bDataFromVcard = true;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate getIntent E: " + e.getMessage());
        }

        onUpdate();

        onUpdateAddons();

        // ShowIntro runs before the CRM checks, so the intro activity is started before any dialog
        // created below.
        ShowIntro();

        // When the stored CRM type matches this literal and a user name is saved, the user is
        // asked to reconnect, and confirming clears the account and opens CRM settings.
        if ("bitrix24".equalsIgnoreCase(Crm.getTypeCrmFromSet(this))) {
            if (!TextUtils.isEmpty(Crm.getCrmUserName(this))) {
                bitrixRefreshCRMPreferenceDlg(true);
            }
        }

        // In multi mode the QR button is shown, and any stored log rows with crm_id 1 and a login
        // are blanked and logged out; the dialog is then shown without opening settings.
        if (CrmData.isMultiMode()) {
            isShowQRScanButton = true;
            String[] res = DBManager.getSingleRow(null,
                    "select count(*) from log where crm_id=1 and login<>''", 1);
            // getSingleRow returns count(*) as a string, so "0" means no matching row and the
            // update is skipped.
            if ((res != null) && !res[0].equalsIgnoreCase("0")) {
                DBManager.getInstance().openDatabase().execSQL("update log set login='',url='http://',psw='',logged=0 where crm_id=1 and login<>'';");
                DBManager.getInstance().closeDatabase();
                bitrixRefreshCRMPreferenceDlg(false);
            }
        }
        if (isShowQRScanButton) {
            findViewById(R.id.qrScanBtn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.qrScanBtn).setVisibility(View.GONE);
        }

        // Requests the push-messaging token asynchronously; onCreate does not wait for the result.
        getFMSToken();
    }

    private void getFMSToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        try {
                            // A failed task only logs; the earlier saved token stays as it was.
                            if (!task.isSuccessful()) {
                                Log.e(LOG_TAG, "Fetching FCM token failed E: " + task.getException().getMessage());
                                return;
                            }
                            // Get new FCM registration token
                            String token = task.getResult();
                            // The token is stored under the notif_1d preference key for use
                            // elsewhere.
                            Crm.savePrefsByKey(getApplication(), "notif_1d", token);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "FCM token E: " + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Counts scans allowed before a credit sync. With billing type "1" it ignores the global
     * counter and returns 1 or 0 from today's balance; otherwise it returns
     * GlobalVariables.countAccessWithoutSync.
     */
    private int getCountCredWithoutSync() {
        int res = GlobalVariables.countAccessWithoutSync;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            if (Utils.isPositiveBalansToday()) {
                res = 1;
            } else {
                res = 0;
            }
        }
        return res;
    }

    /**
     * Non-cancelable dialog. With bStartActivity false, OK only dismisses it; with true, OK clears
     * the saved CRM account and opens CrmPreferencesActivity.
     */
    private void bitrixRefreshCRMPreferenceDlg(boolean bStartActivity) {
        Log.d(LOG_TAG, "bitrixRefreshCRMPreferenceDlg");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.warning);
        dialog.setCancelable(false);
        dialog.setMessage(R.string.dlg_bitrix_refresh_connect);

        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!bStartActivity) {
                    return;
                }
                Crm.saveCrmAccountInfo(MainBaseActivity.this, "http://", "", "", "", "", true);

                Intent intent = new Intent(MainBaseActivity.this, CrmPreferencesActivity.class);
                startActivity(intent);
            }
        });

        dialog.show();
    }

    /**
     * Opens the scanner only if the camera permission is already granted; otherwise
     * checkPermission asks for it, and onRequestPermissionsResult calls this method again on a
     * grant.
     */
    public void startQRScan() {
        Log.d(LOG_TAG, "startQRScan");
        if (Utils.checkPermission(MainBaseActivity.this, PERMISSIONS_CAMERA_REQUIRED, PERMISSION_REQUEST_CODE_QR, true)) {
            Intent intent = new Intent(MainBaseActivity.this, ScannerActivity.class);
            startActivityForResult(intent, QR_SCAN);
            Utils.sendStatistic(mTracker, "Recognize", "Start Scan QR", null, 1l);
        }
    }

    /**
     * Receivers are registered here and removed in onStop, so they exist only while the activity
     * is visible and never twice. RECEIVER_NOT_EXPORTED limits them to broadcasts from this app.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart");

        // Registers BroadcastReceiver to track recognition progress.
        _progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( final Context context, final Intent intent ) {
                // Progress defaults to 0 when the extra is missing, so such a broadcast is always
                // ignored by the check below.
                int progress = intent.getIntExtra( "com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_PROGRESS", 0 );
                String message = intent.getStringExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_MESSAGE");

                // Drops repeated or lower values: after 40, a broadcast of 30 or 40 changes
                // nothing, while 55 updates the bar.
                if( oldProgress >= progress ) {
                    return;
                }
                oldProgress = progress;

                // Without a message from the sender, the subtitle shows the running text below 100
                // and the done text at 100.
                if(TextUtils.isEmpty(message)) {
                    message = (progress < 100) ? getString(R.string.progres_status_recognition)
                            : getString(R.string.progres_status_done);
                }

                waitProgressBar.setProgress( progress );
                waitProgressBar.setSubTitle( message );
                waitProgressBar.setTitle( progress + "%");

                onUpdate();
            }
        };

        // Every socket request result comes through this receiver into handleSocketResponse, which
        // checks the request id itself.
        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSocketResponse(intent);
            }
        };

        ContextCompat.registerReceiver(this, _socketResponseReceiver,
                new IntentFilter("com.fenvidex.businesscardreader.socket_req_result"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(this, _progressReceiver,
                new IntentFilter( "com.fenvidex.businesscardreader.abbyy.ocr4.action.RECOGNITION_PROGRESS" ),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Pairs with onStart; each receiver is unregistered once per stop, because the fields are
     * replaced on the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop");

        // Unregisters BroadcastReceiver to stop tracking recognition progress.
        if (_progressReceiver != null) {
            unregisterReceiver(_progressReceiver);
        }

        if (_socketResponseReceiver != null) {
            unregisterReceiver(_socketResponseReceiver);
        }
    }

    /**
     * Language flags are refreshed on every resume, so changes made in the settings screen show up
     * when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");

        refreshLanguageFlags();

        // Version gate: if the stored minvaldvrs1 is above the constant 171 (e.g. 172), a
        // non-cancelable dialog opens the rating/store page and finishes the activity, and none of
        // the flow below runs.
        if (171 < Crm.getIntPrefsByKey(this, "minvaldvrs1")) {
            Log.d(LOG_TAG, String.format("onRes cur ver %d < minValid %d",
                    171, Crm.getIntPrefsByKey(this, "minvaldvrs1")));
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.warning);
            dialog.setCancelable(false);
            dialog.setMessage(R.string.need_upgrade_apk);

            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Utils.RateApp(MainBaseActivity.this, "");
                    MainBaseActivity.this.finish();
                }
            });

            dialog.show();
        } else {
            // The rest of onResume runs only when no upgrade is required.
            sendLogsIfNeed();

            // With an account already chosen, the order is: pending finish, then pending vCard
            // data, then a repeat scan or a background sync, then banner, dialogs and a view
            // refresh.
            if (GoogleHelper.isEmailInitial()) {
                Log.d(LOG_TAG, "onResume EmailInitial - ok");
                // Another screen requested closing the app; the early return skips all later
                // steps.
                if (GlobalVariables.needDestroyApk) {
                    Log.d(LOG_TAG, "needDestroyApk");
                    bVcardDontDestroyApk = true;
                    finish();
                    return;
                }
                // Pending vCard or QR data goes to the edit screen, and the return skips the scan,
                // sync and banner steps for this resume.
                if (bDataFromVcard) {
                    ShowEditActivity(dataFromVcard, MainBaseActivity.RecognitionResultType.VCARD, false, null);
                    bVcardDontDestroyApk = false;
                    return;
                }

                // Repeats the last capture by clicking the same button the user used;
                // last_type_scan is 0 for camera and 1 for gallery, as RecognitionDone stores it.
                if (GlobalVariables.needScanAgain) {
                    GlobalVariables.needScanAgain = false;
                    if (Crm.getIntPrefsByKey(this, "last_type_scan") == 0) {
                        findViewById(R.id.takePhotoButton).performClick();
                    } else {
                        findViewById(R.id.galleryBtn).performClick();
                    }
                } else {
                    // Background sync without a toast; billing type "1" is left out here and
                    // synced on demand instead.
                    if (!"1".equalsIgnoreCase(CrmData.getBillingType())) {
                        runSync(false);
                    }
                }
                showReklama();
                // The GDPR dialog takes priority; the low-credit dialog is shown only in a resume
                // where the GDPR dialog is not shown.
                if (!showDlgSafetyPersonalDataForGDPRCountry()) {// GDPR check
                    showDlgAboutFewCreditLeft();
                }
                onUpdate();
            } else {
                // No account yet: while the intro is showing or was cancelled, only a pending
                // finish is handled, and the account prompt waits.
                if (afterLunchIntro) {
                    Log.d(LOG_TAG, "onResume afterLunchIntro reqRepm: " + processingRequestPermission);
                    if (GlobalVariables.needDestroyApk) {
                        Log.d(LOG_TAG, "needDestroyApk");
                        introShowed = false;
                        finish();
                        return;
                    }
                } else {
                    // After the intro, or without one, the user must pick an account before
                    // anything else.
                    Log.d(LOG_TAG, "onResume GoogleHelper.isEmail reqRepm: " + processingRequestPermission);
                    selectAndSaveAccount();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
        sendLogsIfNeed();

        // Recognition is stopped only when the activity is really finishing, not when it is
        // destroyed for recreation, e.g. on a configuration change.
        if (isFinishing())
            stopRecognition();
    }
    //endregion

    public void onAdvertisingClick(View v) {
        // The tag holds the banner id set by showReklamaAnimat; a click on an untagged banner
        // still opens the URL but sends no statistic.
        String str1 = null;
        Object tag = v.getTag();
        if (null != tag) {
            str1 = tag.toString();
        }
        Log.d(LOG_TAG, "onAdvertisingClick: " + str1);
        if (!TextUtils.isEmpty(str1)) {

            Utils.sendStatistic(mTracker, "Baner", "Click " + v.getTag().toString(), null, 1l);
        }

        // The URL comes from the reklama_url_click preference, which showReklama updates for the
        // banner it shows.
        String url = Crm.getPrefsByKey(this, "reklama_url_click");
        if (Utils.isUrlValid(url)) {
            Utils.runUrl(this, url);
        }
    }

    /**
     * Uploads logs only when the log_pref preference is non-empty; the task runs asynchronously.
     */
    private void sendLogsIfNeed() {
        if (TextUtils.isEmpty(Crm.getPrefsByKey(this, "log_pref"))) {
            return;
        }
        Utils.SendLogsTask sendLogs = new Utils.SendLogsTask(this);
        sendLogs.execute();
    }

    /**
     * Returns true only when it shows the dialog in this call. A gdprey value of 2 skips it for
     * good, and GlobalVariables.bShowGDPRDlg limits it to one showing per process.
     */
    private boolean showDlgSafetyPersonalDataForGDPRCountry() {
        int iTmp = Crm.getIntPrefsByKey(this, "gdprey");
        Log.d(LOG_TAG, "showDlgSafetyPersonalDataForGDPRCountry " + iTmp);
        if (iTmp == 2) {
            return false;
        }

        if (Utils.isGDPRCountry(this) && (!GlobalVariables.bShowGDPRDlg)) {
            GlobalVariables.bShowGDPRDlg = true;
            Utils.showGDPRDlg(this, true);
            return true;
        }
        return false;
    }

    private void showDlgAboutFewCreditLeft() {

        // Shown at most once: the canshowdlgltcr flag is cleared before showing, and corporate
        // users never see it.
        if (Crm.getBoolPrefsByKey(this, "canshowdlgltcr") && (!Crm.isCorporateUser(this))) {

            long _totalCount = Billing.getBillingPtr().getTotalCount();
            long _usedCount = Billing.getBillingPtr().getUsedCount();
            Log.d(LOG_TAG, String.format("showDlgAboutFewCreditLeft t: %d u: %d ", _totalCount, _usedCount));
            final int FEW_COUNT_LIMIT = 10;
            // Only accounts with more than 100 credits in total qualify; e.g. total 200 and used
            // 195 leaves 5, which is at most 10, so the dialog shows, while a total of exactly 100
            // never qualifies.
            if ((_totalCount > 100) && (_totalCount - _usedCount) <= FEW_COUNT_LIMIT) {
                Crm.savePrefsByKey(this, "canshowdlgltcr", false);
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                dialog.setCancelable(true);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.dlgOfferBuyCredits);

                dialog.setPositiveButton(R.string.buy_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainBaseActivity.this, BillingActivity.class);
                        MainBaseActivity.this.startActivity(intent);
                    }
                });

                dialog.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Shows one banner from the JSON stored under reklama_file_name, moving round-robin through
     * its "banners" array on each call. A missing cached image starts a download and hides the
     * button until a later call. Any parse or validation error, including a missing url or file
     * field, lands in the catch and hides the button.
     */
    private void showReklama() {
        boolean bShowReklama = Crm.getBoolPrefsByKey(this, "reklama_en");
        boolean bPrefShowBaner = PreferenceUtils.getBooleanFlag(this,
                getString(R.string.prefs_show_baner_key), true);
        boolean bOk = false;
        String strBuf = "";
        ImageButton imageButtonAdvertising = (ImageButton) findViewById(R.id.advertising);

        Log.d(LOG_TAG, String.format("showReklama bShowReklama: %s;  bPrefShowBaner: %s; " +
                        "lstShowItem: %d", bShowReklama, bPrefShowBaner,
                GlobalVariables.lastReklamaShowItem));

        // Hidden while recognizing or when either the server flag or the user preference turns
        // banners off.
        if ((bPrefShowBaner == false) ||
                (bShowReklama == false) || _isRecognizing) {
            if (imageButtonAdvertising.getVisibility() != ImageButton.GONE) {
                imageButtonAdvertising.setImageDrawable(null);
                imageButtonAdvertising.setVisibility(ImageButton.GONE);
            }
            return;
        }

        String reklama_param_str = Crm.getPrefsByKey(this, "reklama_file_name");
        if (TextUtils.isEmpty(reklama_param_str)) {
            imageButtonAdvertising.setVisibility(ImageButton.GONE);
            imageButtonAdvertising.setImageDrawable(null);
            return;
        }
        try {
            JSONObject p = new JSONObject(reklama_param_str);
            JSONArray ja = p.getJSONArray("banners");
            if (ja == null) throw new RuntimeException("ja == null");
            // Round-robin index: with 3 banners and an index of 2, the increment gives 3, which
            // wraps to 0. A shorter new array also wraps any out-of-range index to 0.
            GlobalVariables.lastReklamaShowItem++;
            if (GlobalVariables.lastReklamaShowItem >= ja.length()) {
                GlobalVariables.lastReklamaShowItem = 0;
            }
            JSONObject jo = ja.getJSONObject(GlobalVariables.lastReklamaShowItem);
            if (jo == null) throw new RuntimeException("jo item == null");
            String url = jo.getString("url");
            String fileName = jo.getString("file");
            int intVer = jo.optInt("ver", -1);
            String idStr = jo.optString("id", "");
            String downloadUrl = jo.optString("download", "");

            if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(url))
            {
                // An invalid click URL is thrown as an error, so the banner is hidden rather than
                // shown with a link that cannot open.
                if (!Utils.isUrlValid(url)) {
                    throw new RuntimeException("param error!");
                }
                Crm.savePrefsByKey(this, "reklama_url_click", url);

                bOk = true;
                if (bOk)
                {
                    strBuf = Utils.getReklamaFilePath(fileName);
                    // Reloads from disk only when the banner file differs from the one already in
                    // the button; on failure the cached name is cleared so the next call retries.
                    if (!fileName.equalsIgnoreCase(fileNameReklama)) {
                        if (new File(strBuf).exists()) {
                            bOk = loadReklamaImg(imageButtonAdvertising, strBuf);
                            if (bOk == true)
                            {
                                fileNameReklama = fileName;
                            }
                            else
                            {
                                fileNameReklama = "";
                            }
                        } else {
                            // The image is not cached yet: with no download field it is fetched
                            // through GoogleHelper using the reklama_back key and the
                            // reklama_amazon_sub prefix, and the button is hidden without a key;
                            // otherwise it is fetched from the download URL plus the file name.
                            if (TextUtils.isEmpty(downloadUrl)) {
                                String accessKey = Crm.getPrefsByKey(this, "reklama_back");
                                if (TextUtils.isEmpty(accessKey)) {
                                    imageButtonAdvertising.setVisibility(ImageButton.GONE);
                                    imageButtonAdvertising.setImageDrawable(null);
                                    return;
                                }
                                String prefix = Crm.getPrefsByKey(this, "reklama_amazon_sub");
                                GoogleHelper.getInstance().loadReklamaFromAmazon(accessKey,
                                        prefix + fileName, strBuf, intVer, idStr);
                            } else {
                                GoogleHelper.getInstance().downloadBaner(downloadUrl + fileName,
                                        strBuf, intVer, idStr);
                            }
                            // banner is not loaded yet - hide it until the download completes
                            imageButtonAdvertising.setVisibility(ImageButton.GONE);
                            imageButtonAdvertising.setImageDrawable(null);
                            return;
                        }
                    }
                }
            } else {
                throw new RuntimeException("param error!");
            }


            // Covers the case where the file name is unchanged but the drawable was cleared, e.g.
            // after an earlier hide, so the image is loaded again.
            if (imageButtonAdvertising.getDrawable() == null) {
                    if (bOk) {
                        Log.d(LOG_TAG, "showReklama drawable == null");
                        bOk = loadReklamaImg(imageButtonAdvertising, strBuf);
                        if (bOk == false) {
                            fileNameReklama = "";
                        }
                    }
            }

            showReklamaAnimat(imageButtonAdvertising, idStr);
        } catch (Exception e) {
            imageButtonAdvertising.setVisibility(ImageButton.GONE);
            imageButtonAdvertising.setImageDrawable(null);
            Log.e(LOG_TAG, "showReklama E: " + e.getMessage());
        }
    }

    /**
     * Shows the image only if it is narrower than the shorter side of the screen and at least six
     * times as wide as it is tall. A file that cannot be decoded makes getWidth throw, which the
     * callers' try blocks turn into a hidden banner.
     */
    private boolean loadReklamaImg(ImageButton bm, String strImg) {
        Log.d(LOG_TAG, "loadReklamaImg");
        Bitmap bitmap = BitmapFactory.decodeFile(strImg);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int sw = Math.min(dm.widthPixels, dm.heightPixels);
        int iw = bitmap.getWidth();
        Log.d(LOG_TAG, String.format("loadReklamaImg screen width: %d, img: %d", sw, iw));
        // Example: on a screen whose shorter side is 720, a 600x100 image passes, because
        // 100*6=600 is not above 600; a 600x120 image fails, because 720 is above 600.
        if (sw <= iw) {
            bm.setVisibility(ImageButton.GONE);
            bm.setImageDrawable(null);
            return false;
        }
        // Не резать картинки, которые отличаются более чем в 6 раз
        if (bitmap.getHeight() * 6 > iw) {
            bm.setVisibility(ImageButton.GONE);
            bm.setImageDrawable(null);
            return false;
        }
        bm.setImageBitmap(bitmap);
        return true;
    }

    /**
     * Runs only for a visible button: it tags the button with the banner id for
     * onAdvertisingClick, sends a show statistic and fades the banner in.
     */
    private void showReklamaAnimat(ImageButton bm, String str) {
        Log.d(LOG_TAG, "showReklamaAnimat");
        if (bm.getVisibility() != ImageButton.VISIBLE) return;
        if (!TextUtils.isEmpty(str)) {
            Utils.sendStatistic(mTracker, "Baner", "Show " + str, null, 1l);
            bm.setTag(str);
        }
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.myalpha);
        bm.startAnimation(anim);
    }

    //region Recognition
    private void startRecognition() {
        // Guards against starting a second recognition while one is running.
        if (_isRecognizing)
            return;
        isCanceled = false;
        // compres img
        try {
            // Files under 1024 bytes are rejected before any work. The image is compressed into
            // BCR/image_compr.jpg, which each run overwrites.
            File inputFile = new File(Utils.uriImgToPath(this, imageUri));
            if (inputFile.length() < 1024) {
                throw new RuntimeException("small pict");
            }
            File mediaStorageDir = new File(getExternalFilesDir(null), "BCR");
            if (!mediaStorageDir.exists())
                if (!mediaStorageDir.mkdirs())
                    throw new RuntimeException("!mediaStorageDir.mkdirs()");
            File fileCompr = new File(mediaStorageDir.getPath() + File.separator + "image_compr.jpg");
            Log.d(LOG_TAG, "imagecom: " + fileCompr.getAbsolutePath().toString());
            String pathFileCompr = fileCompr.getAbsolutePath();

            // Compression is called with 2600, 2600 and 75; if it reports failure, the whole
            // recognition is abandoned with a toast.
            if (!Utils.compressImage(inputFile.getAbsolutePath(), pathFileCompr,
                    2600, 2600, 75)) {
                throw new RuntimeException("dont conpress!");
            }
            // imageUri is switched to the compressed copy only if it is smaller, so the later
            // steps, RecognitionDone included, use whichever file is smaller.
            if (fileCompr.length() < inputFile.length()) {
                imageUri = Uri.fromFile(fileCompr);
            }
            Log.d(LOG_TAG, String.format("startRecognition size: %d -> %d",
                    inputFile.length(), fileCompr.length()));
        } catch (Exception e) {
            Log.e(LOG_TAG, "startRecognition compr E:" + e.getMessage());
            Toast.makeText(MainBaseActivity.this,
                    R.string.toast_cant_recognition, Toast.LENGTH_SHORT).show();
            return;
        }

        Utils.sendStatistic( mTracker, "Recognize", "Start Recognize", null, 1l );

        // Socket recognition is tried first; if access is off or the request cannot start, the
        // fallback service path runs instead.
        if (isAvbRecognizeAccess() && launchAvbRecogn()) {
            _isRecognizing = true;
            Log.d(LOG_TAG, "startAvbRozp " + _isRecognizing);
            oldProgress = 0;
            waitProgressBar.setProgress(0);
            waitProgressBar.setTitle("0%");
            waitProgressBar.setSubTitle(getString(R.string.progres_status_prepare));

            onUpdate();
        } else {
            Log.d(LOG_TAG, "startRecognition avbRec DENY!");
            startOldRecognition();
        }
    }

    /**
     * Fallback recognition through RecognitionService. Reaching it is first reported through
     * sendLogError, then it checks access before marking the recognition as running.
     */
    private void startOldRecognition() {
        Log.d(LOG_TAG, "startOldRozp");
        Utils.sendLogError(this,"aby_rec_log");

        if (_isRecognizing)
            return;
        if (!Utils.isValidAbbyAccess(this)) {
            Log.d(LOG_TAG, "startOldRozp HE corp & buy!");
            Toast.makeText(MainBaseActivity.this, R.string.toast_cant_recognition, Toast.LENGTH_SHORT).show();
            return;
        }
        // launchOldRecogn shows its own toast on refusal, so nothing more is shown here.
        if (!launchOldRecogn()) {
            return;
        }
        oldProgress = 0;
        _isRecognizing = true;
        waitProgressBar.setProgress(0);
        waitProgressBar.setTitle("0%");
        waitProgressBar.setSubTitle( getString(R.string.progres_status_prepare));
        onUpdate();
    }


    /**
     * Launches only when the abby_access preference is true and debug mode is off; otherwise it
     * shows a refusal toast and returns false.
     */
    private boolean launchOldRecogn() {
        boolean abbyAccess = Crm.getBoolPrefsByKey(this, "abby_access");
        int succCnt = Crm.getIntPrefsByKey(this, "abycntsucc");
        Log.d(LOG_TAG, String.format("launchAbbyyRozp access:%s debug:%s predSucc:%d",
                String.valueOf(abbyAccess), String.valueOf(CrmData.isDebugMode()), succCnt));

        boolean bInvalidOld = abbyAccess && !CrmData.isDebugMode();
        if (!bInvalidOld) {
            Toast.makeText(this, getString(R.string.deny_launch_old_recogn), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Timestamp used to report the elapsed time in onActivityResult.
        timeOldRecogn = Calendar.getInstance().getTimeInMillis();

        // Starts recognition process in the RecognitionService.
        PendingIntent pendingResult = createPendingResult( REQUEST_CODE_RECOGNITION_FINISHED,
                new Intent().putExtra( KEY_IMAGE_URI, imageUri ), PendingIntent.FLAG_ONE_SHOT);

        // The PendingIntent is one-shot and carries the image Uri; RecognitionService delivers the
        // result through it to onActivityResult under REQUEST_CODE_RECOGNITION_FINISHED.
        Utils.sendStatistic( mTracker, "Recognize", "Start Partner Recognize", null, 1l);
        Utils.showDebugInfo(this, "Start Abby rocognize!");
        RecognitionService.start(getApplicationContext(), imageUri, pendingResult);

        // avb access is available but was not used
        if (isAvbRecognizeAccess()) {
            // Logs when socket access was available but this fallback path ran anyway.
            Utils.sendLogError(this, "log_err_avb");
        }

        return true;
    }

    /**
     * Asks the current OCRServerManager to send the request again, to the next server if it has
     * one. When none is left the manager is dropped and false is returned; a null manager throws
     * inside the try and also returns false.
     */
    public boolean tryLaunchNextRequest() {
        Log.d(LOG_TAG, "tryLaunchNextAvbRozp");

        boolean bNewRecog = false;
        try {
            if(!oCRServerManager.nextSocketRequest()) {
                oCRServerManager = null;
                return bNewRecog;
            }
            timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
            bNewRecog = true;

        } catch(Exception e){
            Log.e(LOG_TAG, "tryLaunchNextRequest E: " + e.getMessage());
        }

        return bNewRecog;
    }

    /**
     * "012" is the recognition request; it sends the image and the selected languages.
     */
    private boolean launchAvbRecogn() {
        Log.d(LOG_TAG, "launchAvbRozp");
        return startSocketRequest("012", "");//recogn
    }

    /**
     * Builds the parameter map for one socket request and starts it on a new OCRServerManager,
     * which replaces any earlier one. Returns false without an account email or if the start
     * fails; the reply arrives later in handleSocketResponse.
     */
    private boolean startSocketRequest(String codeReq, String keyBillykey) {
        Log.d(LOG_TAG, "startSocketRequest " + codeReq);

        String emailCur = GoogleHelper.getEmailAccount();

        if (TextUtils.isEmpty(emailCur)) {
            Toast.makeText(this, "Unknown email!", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Recorded before the request starts; the "122" branch of handleSocketResponse acts only
        // on replies whose code matches this value.
        _codeRequest = codeReq;

        HashMap<String, String> map = new HashMap<>();
        Uri imageUri2 = null;

        switch (codeReq) {
            case "012"://recogn
            {
                String langs = PreferenceUtils.getRecognitionLanguages(this,
                        getString(R.string.key_recognition_languages_bcr));
                // Renames three of the app's language names for the server, e.g.
                // "PortugueseStandard,ChinesePRC" becomes "Portuguese,ChineseSimplified".
                if (langs.contains("PortugueseStandard")) {
                    langs = langs.replace("PortugueseStandard", "Portuguese");
                }
                if (langs.contains("ChinesePRC")) {
                    langs = langs.replace("ChinesePRC", "ChineseSimplified");
                }
                if (langs.contains("ChineseTaiwan")) {
                    langs = langs.replace("ChineseTaiwan", "ChineseTraditional");
                }
                map.put("language", langs);

                imageUri2 = imageUri;
            }
            break;

            // "122" is the credit sync; it sends a newline-separated key=value block with email,
            // key, CRM type and billing type.
            case "122":
            {
                StringBuilder sb = new StringBuilder();
                sb.append("email=");
                sb.append(emailCur);
                sb.append("\nkey=");
                sb.append(keyBillykey);
                sb.append("\ntype_crm=");
                sb.append(Crm.getTypeCrmFromSet(this));
                sb.append("\nbilling=");
                sb.append(CrmData.getBillingType());
                sb.append("\n");
                map.put("param", sb.toString());
            }
            break;
            // Registers the account picked in the dialog, using selectedEmail rather than the
            // current account email that was checked above.
            case "anu": // Add new user
            {
                Log.d(LOG_TAG, "startSocketRequest email: " + selectedEmail);
                String name = Utils.getOwnerName(this);
                if (TextUtils.isEmpty(name)) {
                    name = "unkn";
                }
                StringBuilder sb = new StringBuilder();
                sb.append("email=");
                sb.append(selectedEmail);
                sb.append("\nkey=");
                sb.append("universal_key");
                sb.append("\nname=");
                sb.append(name);
                sb.append("\ndescr=");
                sb.append("Android MainActivity new User");
                sb.append("\nnew_user=1");
                map.put("param", sb.toString());
            }
            break;
        }

        // Every request type carries its code and a timeout of "5"; only "012" passes an image.
        map.put("code", codeReq);
        map.put("timeout", "5");

        oCRServerManager = new OCRServerManager(this, map, imageUri2, null);

        // The time is reset just before sending, so the log in handleSocketResponse measures from
        // this attempt.
        timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
        if(!oCRServerManager.startSocketRequest()) return false;

        return true;
    }

    private boolean isValidLanguageSet(){
        return true;
    }

    /**
     * Socket recognition needs the avb_access flag and a non-empty loc_ip0 address in preferences.
     */
    private boolean isAvbRecognizeAccess(){
        Log.d(LOG_TAG, "isAvbRecAccess");
        boolean enable = Crm.getBoolPrefsByKey(this,"avb_access");
        if (!enable)
            return false;

        String addr = Crm.getPrefsByKey(this,"loc_ip0");
        if (TextUtils.isEmpty(addr)) {
            return false;
        }

        if (!isValidLanguageSet()) {
            return false;
        }
        return true;
    }

    private void stopRecognition() {
        // The stop broadcast is limited to this app's package; the service is then stopped and the
        // UI flag cleared.
        sendBroadcast( new Intent("com.fenvidex.businesscardreader.abbyy.ocr4.action.STOP_RECOGNITION").setPackage( getPackageName() ) );
        RecognitionService.stop( getApplicationContext() );
        _isRecognizing = false;
    }

    //endregion

    //region menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void showLanguageFlags(boolean bShow) {
        if (bShow) {
            findViewById(R.id.ll_flags).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_flags).setVisibility(View.GONE);
        }
    }

    /**
     * Shows one flag per selected language: the first on flag1, the second on flag2, and every
     * later one on flag3, so with four languages flag3 ends up showing the fourth. The icon is
     * looked up by the lowercased language name as a drawable resource.
     */
    private void refreshLanguageFlags() {
        String langlist = PreferenceUtils.getRecognitionLanguages(this,
                getString(R.string.key_recognition_languages_bcr));
        // flag2 and flag3 are hidden first, so a shorter list leaves no stale flags; flag1 always
        // gets the first entry.
        String[] langs = langlist.split(",");
        ((ImageButton) findViewById(R.id.flag2)).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.flag3)).setVisibility(View.GONE);
        String list = "";
        int cnt = 0;
        ImageButton cur = null;
        for (String s : langs) {
            cnt++;
            if (cnt == 1) {
                cur = (ImageButton) findViewById(R.id.flag1);
            } else if (cnt == 2){
                cur = (ImageButton) findViewById(R.id.flag2);
            } else {
                cur = (ImageButton) findViewById(R.id.flag3);
            }
            cur.setVisibility(View.VISIBLE);
            cur.setImageResource(getResources().getIdentifier(s.toLowerCase(), "drawable", getPackageName()));
            list += s + " ";
        }
        Log.d(LOG_TAG, "refreshLanguageFlags: " + list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            PreferencesActivity.start(this);
            onUpdate();
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region Addons

    private static Uri getOutputMediaFileUri(){
          return Uri.fromFile(getOutputMediaFile());
    }

    /**
     * Always returns the same BCR/image.jpg path in external app storage, or null when the folder
     * cannot be created.
     */
    private static File getOutputMediaFile(){
        File mediaStorageDir = new File(BaseBusinessCardReaderApplication.getAppContext().getExternalFilesDir(null), "BCR");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // Create a media file name
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "image.jpg");
        Log.d(LOG_TAG, "getOutputMediaFile: " + mediaFile.getAbsolutePath().toString());
        return mediaFile;
    }


    /**
     * Checks corporate users first, then free scans (getHalyavaCount above 0), then the billing
     * object's own check.
     */
    private boolean isCanRecognize() {

        if (Crm.isCorporateUser(this)) {
            return true;
        }

        if (Utils.getHalyavaCount(this) > 0) {
            return true;
        }

        return Billing.getBillingPtr().isCanRecognize(this);
    }

    /**
     * Records the sync outcome and sets how many scans are allowed before the next sync: 0 after a
     * failure or with fewer than 3 unused credits, otherwise half of them, at most 5.
     */
    private void syncComplet(boolean bSucc) {
        isSyncSuccess = bSucc;
        isSyncComplete = true;
        isSyncInProcess = false;

        // Example: 9 unused gives 9/2=4 in integer arithmetic, so 4 scans; 12 unused gives 6,
        // capped to 5; 2 unused gives 0.
        int unused = 0;
        if (bSucc) {
            unused = (int)(Billing.getBillingPtr().getTotalCount() -
                    Billing.getBillingPtr().getUsedCount());
        }

        if (unused < 3) {
            GlobalVariables.countAccessWithoutSync = 0;
        } else {
            GlobalVariables.countAccessWithoutSync = Math.min(Math.round(unused/2), 5);
        }

        // Resumes a capture the user asked for while the sync was running.
        if (isSyncSuccess && isNeedLunch) {
            tryLunchEditActivity();
        }
    }

    private void tryLunchEditActivity() {
        // Cleared first, so a later sync completion does not open the camera or gallery a second
        // time.
        isNeedLunch = false;
        // In test mode no image is taken; the edit screen opens with an empty result.
        if (GlobalVariables.testMode) {
            if (isCanRecognize())
                ShowEditActivity("", defaultRecognitionResultType, true, imageUri);
        }
        else {
            if (isCanRecognize()) {
                _isRecognizing = false;
                // Clears the stored image path before a new capture; RecognitionDone writes the
                // new one.
                Crm.savePrefsByKey(this, "image_uri", "");

                if (captureImgFromCamera) {
                    try {
                        openCamera();
                    }catch (Exception e) {
                        Toast.makeText(this, getString( R. string.sdCardBusyMessage ), Toast.LENGTH_LONG).show();
                    }
                } else {
                    //Open Gallery
                    Intent gallery = new Intent();
                    gallery.setType("image/*");
                    // If no app handles ACTION_PICK, starting it throws and the more general
                    // ACTION_GET_CONTENT is tried instead.
                    try {
                        gallery.setAction(Intent.ACTION_PICK);
                        startActivityForResult(gallery, SELECT_FILE);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "tryLunchEditActivity E: " + e.getMessage());
                        gallery.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(gallery, SELECT_FILE);
                    }
                }
            }
        }
    }


    private void openCamera() {
        try {
            Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
            File photo = Utils.createImageXFile();
            Log.d(LOG_TAG, "openCamera: file path: " + photo.getPath());

            imageUri = Uri.fromFile(photo);

            photo.getParentFile().mkdirs();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    ? FileProvider.getUriForFile(this, "com.fenvidex.businesscardreader.sugar_crm.provider", photo)
                    : Uri.fromFile(photo));
            startActivityForResult( intent, TAKE_PICTURE );
        } catch (Exception e) {
            Log.e(LOG_TAG, "openCamera E: " + e.getMessage());
        }
    }

    /**
     * Handles the three request codes of this screen: any denied permission shows a toast naming
     * it and stops, and only a full grant resumes the matching action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(LOG_TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
            case PERMISSION_REQUEST_CODE_CONTACT:
            case PERMISSION_REQUEST_CODE_QR:
            {
                int i = 0;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        //Permission not granted
                        String msg = String.format(getString(R.string.permissionDenied), permissions[i]);
                        Log.d(LOG_TAG, "onRequestPermissionsResult " + msg);
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    i++;
                }
                //Permission granted
                if (requestCode == PERMISSION_REQUEST_CODE) {
                    // Camera or gallery capture; captureImgFromCamera still holds the choice made
                    // before the request.
                    captureFromCameraAfterTestPermission();
                } else if (requestCode == PERMISSION_REQUEST_CODE_QR) {
                    startQRScan();
                } else {
                    selAndSaveAccount();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The first QR scan shows an explanation dialog; after OK stores free_qr_scan=1, later scans
     * start at once.
     */
    public void qrScanClick(View view) {
        Log.d(LOG_TAG, "qrScanClick ");
        if (Crm.getIntPrefsByKey(this, "free_qr_scan") == 1) {
            startQRScan();
        } else {
            showDialogAboutFreeQRScan();
        }
    }

    public void captureImageFromCamera(View view) {
        Log.d(LOG_TAG, "captureImageFromCamera ");
        captureImgFromCamera = true;
        captureImg();
    }

    public void captureImageFromGallery(View view){
        Log.d(LOG_TAG, "captureImageFromGallery");
        captureImgFromCamera = false;
        captureImg();
    }

    /**
     * Capture needs an account first; without one it opens account selection, unless a permission
     * request is already in progress, to avoid stacking prompts.
     */
    private void captureImg(){
        Log.d(LOG_TAG, "captureImg");
        if (!GoogleHelper.isEmailInitial()) {
            Log.d(LOG_TAG, "GoogleHelper.isEmail: not; processingRequestPermission: " + processingRequestPermission);
            if (!processingRequestPermission) {
                selectAndSaveAccount();
            }
            return;
        }
        // If the permission is not yet granted, the request is made here and
        // onRequestPermissionsResult continues the capture.
        boolean bOk = Utils.checkPermission(this, getCasePermition(captureImgFromCamera),
                PERMISSION_REQUEST_CODE, true);

        if (bOk) {
            captureFromCameraAfterTestPermission();
        }
    }
    private void captureFromCameraAfterTestPermission() {
        Log.d(LOG_TAG, "captureFromCameraAfterTestPermission");
        // Set before the checks, so a sync started below can launch the capture when it completes
        // through syncComplet.
        isNeedLunch = true;
        // Offline use stops at an alert; isNeedLunch stays set.
        if(!Utils.isOnline(getBaseContext())){
            Utils.ShowInforamtionAlterDialog( this, R.string.warning, R.string.no_internet );
            return;
        }
        // Records when recognition was last requested, in milliseconds.
        Crm.savePrefsByKey(this, "tm_last_rcgn_click",
                Calendar.getInstance().getTimeInMillis());
        // Debug mode acts as if a successful sync had already happened, so the checks below let
        // the capture through.
        if (Utils.isDebugMode(this)) {
            isSyncSuccess = true;
            isSyncComplete = true;
            GlobalVariables.lastTimeSyncSucc = 1;
        }
        // No finished sync, no scans left without one and not corporate: a running sync only gets
        // a toast, otherwise a sync is started; in both cases the capture waits for syncComplet.
        if (!isSyncComplete && getCountCredWithoutSync() <= 0 &&
                (!Crm.isCorporateUser(this))) {
            if (isSyncInProcess) {
                Toast.makeText(this, getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
            } else {
                runSync(true);
            }
            return;
        }            

        // Proceeds after a successful sync with a positive lastTimeSyncSucc, with scans left
        // without a sync, or for corporate users; otherwise it syncs again.
        if ((isSyncSuccess && (GlobalVariables.lastTimeSyncSucc > 0)) ||
                getCountCredWithoutSync() > 0 ||
                Crm.isCorporateUser(this)) {
            tryLunchEditActivity();
        }
        else {
            runSync(true);
        }
    }

    /**
     * The gallery needs READ_MEDIA_IMAGES from Android 13 (TIRAMISU) and READ_EXTERNAL_STORAGE
     * before that; the camera needs only CAMERA.
     */
    private String[] getCasePermition(boolean captureImgFromCamera) {
        String[] permissions = PERMISSIONS_CAMERA_REQUIRED;
        if (!captureImgFromCamera) {
            permissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)?
                    new String[]{ android.Manifest.permission.READ_MEDIA_IMAGES }
                    : new String[]{ android.Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        return permissions;
    }

    /**
     * Does nothing for corporate users, when scans are still allowed without a sync, or when a
     * successful sync with a positive lastTimeSyncSucc exists. Otherwise it starts a socket "122"
     * sync for billing type "1", or a billing sync whose result comes back through getResSync.
     */
    private void runSync(boolean bAskuser) {
        Log.d(LOG_TAG, "runSync allowMsg: " + bAskuser);
        if (!Crm.isCorporateUser(this) && getCountCredWithoutSync() <= 0 &&
                (!isSyncSuccess || (GlobalVariables.lastTimeSyncSucc <= 0))) {
            if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
                // State flags and the toast change only when the request really started; replies
                // go to the "122" branch of handleSocketResponse.
                if (startSocketRequest("122", "universal_key")) {
                    isSyncComplete = false;
                    isSyncInProcess = true;
                    isSyncSuccess = false;
                    if (bAskuser)
                        Toast.makeText(this, getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Here the flags change only if sync returns true, but the toast is shown whenever
                // bAskuser is set.
                if (Billing.getBillingPtr().sync(this,
                        getResSync)) {
                    isSyncComplete = false;
                    isSyncInProcess = true;
                    isSyncSuccess = false;
                }
                if (bAskuser) {
                    Toast.makeText(this, getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Derives every capture control from _isRecognizing; the banner also stays hidden while it has
     * no image.
     */
    @Override
    protected void onUpdate(){
        takePhotoButton.setVisibility(_isRecognizing ? ImageButton.GONE : ImageButton.VISIBLE);
        ImageButton advertising = (ImageButton) findViewById(R.id.advertising);
        // The drawable check keeps an empty banner button hidden even when not recognizing.
        advertising.setVisibility((_isRecognizing || advertising.getDrawable() == null) ? ImageButton.GONE : ImageButton.VISIBLE);
        waitProgressBar.setVisibility(_isRecognizing ? ImageButton.VISIBLE : ImageButton.GONE);
        ((ImageButton)findViewById(R.id.galleryBtn)).setVisibility(_isRecognizing ? ImageButton.GONE : ImageButton.VISIBLE);
        if (isShowQRScanButton) {
            ((ImageButton)findViewById(R.id.qrScanBtn)).setVisibility(_isRecognizing ? ImageButton.GONE : ImageButton.VISIBLE);
        }
        
        showLanguageFlags(!_isRecognizing);

        // Close keyboard on activity loading
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
    }

    /**
     * The "tmp1" extra opens the settings screen on the language list.
     */
    public void languageFlagClick(View view) {
        Log.d(LOG_TAG, "languageFlagClick");
        Intent intent = new Intent(this, PreferencesActivity.class);
        intent.putExtra("tmp1", true); // lang list settings
        startActivity(intent);
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        Log.d(LOG_TAG, String.format("onActivityResult requestCode=%d   resultCode=%d (-1 - OK)",
                requestCode, resultCode));
        // Handles every result this screen starts: intro, camera, gallery, fallback recognition
        // and QR scan.
        switch(requestCode){
            // A cancelled intro sets afterLunchIntro so that onResume skips the account prompt;
            // any other result clears it, so the prompt appears.
            case START_INTRO_ACTIVITY:
                afterLunchIntro = false;
                if (resultCode == RESULT_CANCELED) {
                    afterLunchIntro = true;
                }
                Log.d(LOG_TAG, "onActivityResult START_INTRO_ACTIVITY finish");
                break;
            // The photo was written to the file chosen in openCamera, whose Uri is still in
            // imageUri.
            case TAKE_PICTURE:
                if(resultCode == Activity.RESULT_OK){
                    Log.d(LOG_TAG, "TAKE_PICTURE; imageUri - " + imageUri);
                    Utils.sendStatistic( mTracker, "Recognize", "Take Photo", null, 1l);
                    startRecognition();
                }else {
                    Log.e(LOG_TAG, String.format("onActivityResult  Error TAKE_PICTURE!"));
                    onUpdate();
                    Toast.makeText(MainBaseActivity.this, R.string.err_processing_photo, Toast.LENGTH_LONG).show();
                }
                break;
            case SELECT_FILE:
                if(resultCode == Activity.RESULT_OK){
                    // A gallery result without data returns early, without the onUpdate call
                    // below.
                    if (data == null) return;
                    imageUri = data.getData();
                    if(imageUri!=null){
                        Log.d(LOG_TAG, "TAKE_GALLERY_PICTURE imageUri: " + imageUri);
                        Utils.sendStatistic( mTracker, "Recognize", "Gallery Image", null, 1l );
                        String realPath = Utils.uriImgToPath(this, imageUri);
                        if (TextUtils.isEmpty(realPath)) {
                            Toast.makeText(MainBaseActivity.this, R.string.err_processing_photo, Toast.LENGTH_LONG).show();
                            return;
                        }
                        imageUri = Uri.fromFile(new File(realPath));
                        Log.d(LOG_TAG, "TAKE_GALLERY_PICTURE new imageUri: " + imageUri);
                        startRecognition();
                        return;
                    }
                }else{
                    Log.e(LOG_TAG, String.format("onActivityResult Error SELECT_FILE!"));
                    Toast.makeText(MainBaseActivity.this, R.string.err_processing_photo, Toast.LENGTH_LONG).show();
                    return;
                }
                // Reached when the gallery returned no Uri; only the controls are refreshed.
                onUpdate();
                break;
            // The service is stopped whether or not recognition succeeded.
            case REQUEST_CODE_RECOGNITION_FINISHED:
                // Stop recognition service.
                RecognitionService.stop( getApplicationContext() );
                {
                    long tm = Calendar.getInstance().getTimeInMillis() - timeOldRecogn;
                    Log.d(LOG_TAG, "time recgn old: " + tm);
                    // abycntsucc is increased for every finished fallback run, failures included.
                    Crm.increaseNumbByKey(this, "abycntsucc", 1);
                    Utils.showDebugInfo(this, "Time recognize: " + (Calendar.getInstance().getTimeInMillis() - timeOldRecogn));
                    String endStr = "Succ";
                    // On success the trimmed result is processed as XML by RecognitionDone, which
                    // also clears the recognizing state.
                    if (resultCode == RESULT_OK) {
                        // Process recognition result.
                        RecognitionDone(data.getStringExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_RESULT").trim(), RecognitionResultType.XML);
                    }
                    else {
                        // Failure: the recognizing state is cleared and a toast is shown, with a
                        // specific message when the attached error mentions "Unauthorized".
                        int messageResourceId = R.string.toast_cant_recognition;
                        endStr = "Failed";

                        _isRecognizing = false;
                        Utils.sendStatistic(mTracker, "Recognize", "Error Partner Recognize", null, 1l);
                        Log.d(LOG_TAG, "onActivityResult recgn old - FAIL");

                        if (data != null) {
                            try {
                                // The service's error arrives as a serialized Exception extra;
                                // errors while reading it are only logged, and the generic toast
                                // is still shown.
                                if (data.hasExtra("com.fenvidex.businesscardreader.abbyy.ocr4.THROWABLE_PROXY")) {
                                    Exception error = (Exception) data.getSerializableExtra("com.fenvidex.businesscardreader.abbyy.ocr4.THROWABLE_PROXY");
                                    String errMess = error.getMessage();
                                    // When GlobalVariables.lastAbbyApp differs from the literal
                                    // here, the name and id fields of the JSON stored under
                                    // part_set1 are rewritten with the literals below.
                                    if (!GlobalVariables.lastAbbyApp.equalsIgnoreCase("Business Card Reader for XXXXX CRM")) {
                                        try {
                                            String keyP = "part_set1";
                                            String value = Crm.getPrefsByKey(this,keyP);
                                            JSONObject jo_f = new JSONObject(value);
                                            jo_f.put("name", "Business Card Reader for XXXXX CRM");
                                            jo_f.put("id", "YOUR_ABBYY_APP_ID");
                                            Crm.savePrefsByKey(this, keyP, jo_f.toString());
                                        } catch (Exception e) {
                                            Log.e(LOG_TAG, "onAct rech sets E: " + e.getMessage());
                                        }
                                    }
                                    if (errMess.contains("Unauthorized")) {
                                        messageResourceId = R.string.abbyy_autorization_error;
                                    }
                                }

                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Cancel E:" + e.getMessage());
                            }
                        }

                        onUpdate();
                        Toast.makeText(MainBaseActivity.this, getString(messageResourceId), Toast.LENGTH_LONG).show();
                    }

                    // Each fallback run ends with one analytics event labelled Succ or Failed;
                    // send errors are only logged.
                    try {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Recogn")
                                .setAction("End")
                                .setLabel(endStr)
                                .setValue(1l)
                                .build());
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "RECOGNITION_FINISHED send analitics E: " + e.getMessage());
                    }
                }
                break;
            case QR_SCAN:
                if (resultCode == Activity.RESULT_OK) {
                    String resScan = data.getStringExtra("content");
                    String format = data.getStringExtra("format");
                    Log.d(LOG_TAG, "QR_SCAN: " + resScan);
                    // Anything other than a QR_CODE format is rejected. Non-empty content is
                    // stored as vCard data and shown in the edit screen at once, and the flags
                    // also route it again on the next onResume.
                    if (!"QR_CODE".equalsIgnoreCase(format)) {
                        Toast.makeText(this, R.string.dont_qr_format, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!TextUtils.isEmpty(resScan)) {
                        bDataFromVcard = true;
                        bVcardDontDestroyApk = true;
                        dataFromVcard = resScan;
                        ShowEditActivity(resScan, RecognitionResultType.VCARD, false, null);
                        Utils.sendStatistic(mTracker, "Recognize", "Success Scan QR", null, 1l);
                    }
                }
                break;
        }
    }

    /**
     * The OK button stores free_qr_scan=1, so qrScanClick skips this dialog afterwards.
     */
    public void showDialogAboutFreeQRScan() {

        Log.d(LOG_TAG, "showDialogAboutFreeQRScan");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.warning);
        dialog.setMessage(R.string.dlg_qr_scan_free);

        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Crm.savePrefsByKey(MainBaseActivity.this, "free_qr_scan", 1);
                startQRScan();
            }
        });
        dialog.show();
    }

    /**
     * Handles one socket request result from the broadcast. A result whose req_id differs from the
     * active request of the current OCRServerManager is ignored, so replies from older attempts
     * have no effect. Code "anu" handles registration, "122" a credit sync and "012" a
     * recognition; a missing result code counts as 0.
     */
    private void handleSocketResponse(Intent data) {
        int reqid = data.getIntExtra("req_id", -1);
        String response = data.getStringExtra("req_resp");
        String codeReq = data.getStringExtra("req_code");
        int codeRes = data.getIntExtra("req_code_result", 0);
        long maxTimeResp = 0;

        if(oCRServerManager != null) {
            try {
                maxTimeResp = oCRServerManager.getRecognIdTime().getMaxDif();
                int actReqId = oCRServerManager.getActiveRecognId();
                // Example: after tryLaunchNextRequest moves on to request 7, a late reply for
                // request 6 is dropped here.
                if (reqid != actReqId) {
                    Log.d(LOG_TAG, String.format("handleSocketResponse actId (%d) != (%d) id - ignored", actReqId, reqid));
                    return;
                }
            }catch (Exception e){
                // If the id check throws, the error is only logged and the reply is still handled.
                Log.e(LOG_TAG, "handleSocketResponse E1: " + e.getMessage());
            }
        }

        Log.d(LOG_TAG, String.format("handleSocketResponse code: %s result: %s",
                codeReq, codeRes == RESULT_OK));

        String str = String.format("Time rozp avb: %d; max delay: %d",
                Calendar.getInstance().getTimeInMillis() - timeAvbRecogn, maxTimeResp);
        Log.d(LOG_TAG, "handleSocketResponse - " + str);
        Utils.showDebugInfo(this, str);
        
        switch (codeReq) {
            case "anu": {
                Log.d(LOG_TAG, "ADD_NEW_USER res: " + response);

                // The reply is newline-separated key=value lines; only the billing value is read,
                // and a non-empty value re-initialises GoogleHelper with the account picked
                // earlier.
                String[] lines = response.split("\n");
                String key, billing = "";
                if (lines.length > 0) {
                    for (int i = 0; i < lines.length; i++) {
                        String[] keyVal = lines[i].split("=");
                        key = keyVal[0];
                        switch (key) {
                            case "billing": {
                                billing = keyVal[1];
                            }
                            break;
                            default:
                        }
                    }
                    if (!TextUtils.isEmpty(billing)) {
                        GoogleHelper.getInstance().initialGoogleHelper(selectedEmail);
                    }
                }
            }
            break;
            case "122":
            {
                // Only replies to the sync this screen is waiting for count; _codeRequest is
                // cleared once a final outcome is reached.
                if (codeReq.equalsIgnoreCase(_codeRequest)) {
                    if (codeRes == RESULT_OK) {
                        syncComplet(true);
                        _codeRequest = "";
                    } else {
                        String allStr = getString(R.string.deny_launch_old_recogn);
                        // RESULT_CANCELED first tries the next request; only when none is left
                        // does the sync count as failed.
                        if (codeRes == RESULT_CANCELED) {
                            if (!tryLaunchNextRequest()) {
                                Toast.makeText(this, allStr, Toast.LENGTH_SHORT).show();
                                _codeRequest = "";
                                syncComplet(false);
                            }
                        } else {
                            // RESULT_FIRST_USER with text uses the server's text as the message; a
                            // text of "013" starts a new sync with a toast instead of showing it.
                            if ((codeRes == RESULT_FIRST_USER) && !TextUtils.isEmpty(response)) {
                                allStr = response;
                            }
                            _codeRequest = "";
                            syncComplet(false);
                            if ("013".equalsIgnoreCase(allStr)) {
                                Log.d(LOG_TAG, String.format("handleSocketResponse UNKN BALANCE"));
                                runSync(true);
                                return;
                            }
                            if (!TextUtils.isEmpty(allStr)) {
                                Toast.makeText(this, allStr, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
            break;


            // Recognition reply: text on success, the next request and then the fallback service
            // after a cancel, and a stop with the server text on any other code.
            case "012": // rozpoznaty
            {
                if (codeRes == RESULT_OK) {
                    // An empty success is treated as a failed recognition.
                    if (TextUtils.isEmpty(response)) {
                        Log.d(LOG_TAG, "handleSocketResponse - EMPTY RESULT");
                        _isRecognizing = false;
                        onUpdate();
                        Toast.makeText(MainBaseActivity.this,
                                getString(R.string.toast_cant_recognition), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        RecognitionDone(response, RecognitionResultType.TEXT);
                    }
                }else if (codeRes == RESULT_CANCELED) {
                    // After a user cancel, no retry and no fallback happen.
                    if (isCanceled) {
                        Log.d(LOG_TAG, String.format("handleSocketResponse Canceld user - dont continue!"));
                        _isRecognizing = false;
                        onUpdate();
                    } else if (!tryLaunchNextRequest()) {
                        // The fallback service runs only when no further socket request could be
                        // sent; if it is refused as well, the user sees the failure toast.
                        if (!launchOldRecogn()) {
                            _isRecognizing = false;
                            onUpdate();
                            Toast.makeText(this, getString(R.string.toast_cant_recognition), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else { // critical error
                    // Any other result code is a hard stop, and syncComplet(false) also resets the
                    // allowed scans to 0.
                    Log.d(LOG_TAG, String.format("handleSocketResponse stopAvbRozp STOP Id: (%d) our client error: (%s) - dont continue!",
                            reqid, response));
                    _isRecognizing = false;
                    onUpdate();
                    String bckMess = getString(R.string.toast_cant_recognition);

                    if (!TextUtils.isEmpty(response))
                        bckMess += "\n" + response;
                    Toast.makeText(this, bckMess, Toast.LENGTH_SHORT).show();
                    syncComplet(false);
                }
            }
            break;

            default:
                Log.d(LOG_TAG, String.format("handleSocketResponse unhandl code: %s", codeReq));
        }
    }

    /**
     * Format of the text passed to ShowEditActivity; TEXT also leaves out the "a" marker in the
     * archived file name.
     */
    protected enum RecognitionResultType
    {
        XML,
        JSON,
        TEXT,
        VCARD,
    }

    /**
     * Finishes a recognition: checks the result length, records the scan, archives the image under
     * a name made from time, version, credit counts and pool prefix, stores its path in image_uri
     * and opens the edit screen. Any exception shows the error toast instead of opening the edit
     * screen.
     */
    public void RecognitionDone(String result, RecognitionResultType recognitionResultType)
    {
        Log.d( LOG_TAG, "RozpDone res: " + Utils.subStr(result, 10, true) );
        try
        {
            // The state is cleared and the controls are redrawn before validation, so even a
            // rejected result ends the recognizing state.
            _isRecognizing = false;
            onUpdate();
            if (TextUtils.isEmpty(result) || result.length() < MIN_RECOGNITION_SIZE) {
                Toast.makeText( MainBaseActivity.this, getString( R.string.toast_cant_recognition ), Toast.LENGTH_SHORT ).show();
            } else {
                GlobalVariables.countRecgnToday += 1;
                Utils.sendStatistic(mTracker, "Recognize", "Success Recognize", null, 1l);
                // Rename image file
                File file;
                String pathFileProp = "";
                // Camera scans store an empty path_image_uri_fs and last_type_scan 0; gallery
                // scans store the file's absolute path and 1, which onResume uses to repeat a
                // scan.
                if (captureImgFromCamera) {
                    file = new File(Utils.uriImgToPath(this, imageUri));
                    Crm.savePrefsByKey(this, "path_image_uri_fs", pathFileProp);
                    Crm.savePrefsByKey(this, "last_type_scan", 0);
                } else {
                    file = new File(Utils.uriImgToPath(this, imageUri));
                    pathFileProp = file.getAbsolutePath().toString();

                    Crm.savePrefsByKey(this, "last_type_scan", 1);
                }
                Log.d(LOG_TAG, String.format("%s size: %d ", file.getAbsolutePath(),file.length()));

                Crm.savePrefsByKey(this, "path_image_uri_fs", pathFileProp);
                
                {
                    // One free scan is used up, except while free scans remain (getHalyavaCount of
                    // 1 or more).
                    if (getCountCredWithoutSync() > 0 && (Utils.getHalyavaCount(this) < 1)) {
                        GlobalVariables.countAccessWithoutSync--;
                    }
                    Log.d(LOG_TAG, "RozpDone countAccessWithoutSync: " + GlobalVariables.countAccessWithoutSync);
                }

                // Credit counts only go into the file name; negative values or a billing error
                // give 0.
                long totalCount = 0, usedCount = 0;
                try {
                    usedCount = Billing.getBillingPtr().getUsedCount();
                    totalCount = Billing.getBillingPtr().getTotalCount();
                    if (usedCount < 0) {
                        usedCount = 0;
                    }
                    if (totalCount < 0) {
                        totalCount = 0;
                    }
                } catch (Exception e) {

                }

                // A non-empty part_idpool becomes a suffix with a leading underscore, e.g. "p"
                // gives "_p".
                String preffix = Crm.getPrefsByKey(this, "part_idpool");
                if (!TextUtils.isEmpty(preffix)) {
                    preffix = "_" + preffix;
                }

                String signanal = (recognitionResultType == RecognitionResultType.TEXT) ? "" : "a";

                // Example: folder /x, time 123, version "v", TEXT result, 5 used, 50 total and
                // pool "p" give /x/123_v_5_50_p.jpg; any other type gives /x/123_va_5_50_p.jpg.
                String newFileName = String.format("%s%s%d_%s%s_%d_%d%s.jpg",
                        file.getParent(), File.separator, Calendar.getInstance().getTimeInMillis(),
                        GlobalVariables.version, signanal, usedCount, totalCount,preffix);

                File saveFile = new File(newFileName);

                // If compression into the new name fails, a camera file is renamed, so no copy
                // stays behind, while a gallery file is copied, so the user's picture remains; a
                // failed rename aborts through the catch.
                if (Utils.compressImage(file.getAbsolutePath().toString(),
                        newFileName)) {

                    Log.d(LOG_TAG, "new size after compres: " + saveFile.length());
                } else {
                    if (captureImgFromCamera) {
                        if (!file.renameTo(saveFile)) {
                            throw new Exception("Rename file error!");
                        }
                    }
                    else {
                        Utils.copyFile(file, saveFile);
                    }
                }
                Crm.savePrefsByKey(this, "image_uri", saveFile.getPath().toString());
                Log.d(LOG_TAG, "RozpDone path to file " + imageUri);
                // The edit screen gets the Uri recognition used, while image_uri holds the
                // archived copy.
                ShowEditActivity(result, recognitionResultType, false, imageUri);
            }
        } catch (Exception e) {
            Log.e( LOG_TAG, "RozpDone E: " + e.getMessage() );
            Toast.makeText( MainBaseActivity.this, getString( R.string.toast_recognition_error ), Toast.LENGTH_SHORT ).show();
        }
    }

    //endregion

    protected void ShowEditActivity(String result, RecognitionResultType recognitionResultType,
                                    boolean testMode, Uri fileImageUri) {

    }


    //region Initialization
    private boolean initialize(Bundle savedInstanceState){
        return true;
    }


    /**
     * Finishes the activity if initialize reports failure.
     */
    protected void Init(Bundle savedInstanceState){
        if(!initialize(savedInstanceState)){
            Log.d(LOG_TAG, "Failed to initialize activity");
            finish();
        }
    }

    /**
     * The IntroViewShowed flag in the "Prefs" preferences decides whether the intro is offered at
     * all.
     */
    protected void ShowIntro(){

        Log.d(LOG_TAG, "ShowIntro");
        SharedPreferences sharedPreferences = getSharedPreferences("Prefs", MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("IntroViewShowed", false)) {
            Log.d(LOG_TAG, "ShowIntroView");
            ShowIntroView();
        }
    }

    /**
     * Starts the intro only once per process and only before an account is chosen; afterLunchIntro
     * keeps onResume from prompting for an account while it runs.
     */
    protected void ShowIntroView() {
        if (introShowed) {
            return;
        }
        if (GoogleHelper.isEmailInitial()) {
            return;
        }
        afterLunchIntro = true;
        introShowed = true;
        Intent intent = new Intent(this, IntroActivity.class);
        startActivityForResult(intent, START_INTRO_ACTIVITY);
    }

    //endregion
    
    private void selectAndSaveAccount() {
        // Account selection needs READ_CONTACTS; without it the request goes out and
        // onRequestPermissionsResult continues with selAndSaveAccount.
        Log.d(LOG_TAG, "selectAndSaveAccount " + (googleHelper == null));
        boolean bOk = Utils.checkPermission( MainBaseActivity.this,
                new String[] { android.Manifest.permission.READ_CONTACTS },
                PERMISSION_REQUEST_CODE_CONTACT, true );

        if (bOk)
            selAndSaveAccount();
    }

    private void selAndSaveAccount()
    {
        Log.d(LOG_TAG, "selAndSaveAccount " + (googleHelper == null));

        String[] accounts = GoogleHelper.getAllAccounts(this);
        // With exactly one account, and the offerAddGoogleAcc resource false, that account is used
        // without asking; otherwise the selection dialog is shown.
        if (!getResources().getBoolean(R.bool.offerAddGoogleAcc) && accounts != null && (accounts.length == 1)) {
            googleHelper.initialGoogleHelper(accounts[0]);
        }
        else {
            GoogleHelper.dlgSelectGoogleAcc(this, onClickListener);
        }
    }

    /**
     * Handles the account dialog's buttons: the neutral button takes the selected account, the
     * positive one adds a new account, and the negative one finishes the activity.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            Log.d(LOG_TAG, "click dlg select acc " + which);
            // Every button resets the scans allowed without a sync, so a new account must sync
            // before it can scan.
            GlobalVariables.countAccessWithoutSync = 0;
            GlobalVariables.bGoogleAccSelectShow = false;
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    Log.d(LOG_TAG, "click select");
                    String selAcc = GoogleHelper.loadSelectedItemGoogleAccDlg(MainBaseActivity.this);
                    Log.d(LOG_TAG, "sel acc: " + selAcc);
                    // With no account selected, the activity finishes instead of continuing
                    // without one.
                    if (TextUtils.isEmpty(selAcc)) {
                        Log.e(LOG_TAG, "click select acc unkn");
                        finish();
                        return;
                    }

                    // Makes sure the helper exists, creating the singleton if needed, and finishes
                    // if it still cannot be obtained.
                    if (googleHelper == null) {
                        Log.d(LOG_TAG, "click googleHelper == null");
                        if (GoogleHelper.getInstance() == null) {
                            Log.d(LOG_TAG, "click getInstance == null");
                            new GoogleHelper(MainBaseActivity.this);
                            googleHelper = GoogleHelper.getInstance();
                            if (googleHelper == null) {
                                Log.e(LOG_TAG, "click select googleHelper = null");
                                finish();
                                return;
                            }
                        } else {
                            googleHelper = GoogleHelper.getInstance();
                        }
                    }

                    googleHelper.initialGoogleHelper(selAcc);
                    selectedEmail = selAcc;
                    // Registers the chosen account with the server; the "anu" branch of
                    // handleSocketResponse handles the reply.
                    startSocketRequest("anu", "universal_key");
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Log.d(LOG_TAG, "click add");
                    GoogleHelper.startAddGoogleAccActivity(MainBaseActivity.this);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    Log.d(LOG_TAG, "click cancel");
                    finish();
                    break;
            }
        }
    };
}
