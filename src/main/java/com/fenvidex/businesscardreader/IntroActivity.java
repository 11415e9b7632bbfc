/*
 * Runs the first intro screen. On Next it checks the camera for autofocus, requests the contacts
 * permissions and makes sure a Google account email is chosen, then routes to the next intro
 * screen. Choosing an account in the dialog sends an "anu" request through OCRServerManager, and
 * the reply comes back as a broadcast that handleSocketResponse reads to choose between
 * startNextActivity and startOldInitialise, which also starts a billing sync. The
 * isSocketRequestRunning flag blocks Next and a second request while one is pending, and the
 * static isGoogleAccSelLunched and selectedEmail carry the account step across onResume calls. The
 * receiver is registered only between onStart and onStop, so replies that arrive while the
 * activity is stopped are not handled.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvidex.businesscardreader.billing.Billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntroActivity  extends BaseActivity {

    private static String LOG_TAG = "IntroActivity";

    /**
     * Set once the no-autofocus warning has been shown, so onNextClick shows it at most once per
     * activity instance.
     */
    private boolean isDlgAboutBadCameraShowed = false;
    /**
     * Copy of PERMISSIONS_REQUIRED made in onCreate; this is the list passed to checkPermission.
     */
    String [] arr_permission;

    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Static, so it outlives this activity instance within the process; once true, onResume keeps
     * reopening account selection until GoogleHelper reports an email.
     */
    private static boolean isGoogleAccSelLunched = false;
    /**
     * Email picked in the dialog; static, so handleSocketResponse and startOldInitialise can still
     * read it after the activity is recreated.
     */
    private static String selectedEmail = "";
    /**
     * True from a started server request until its reply or failure; while it is set, onNextClick
     * returns early and startSocketRequest does nothing.
     */
    boolean isSocketRequestRunning = false;
    final String[] PERMISSIONS_REQUIRED = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };
    /**
     * Listener for the billing sync in startOldInitialise; its callbacks only log.
     */
    Billing.GetResultSyncListener getResSync;

    OCRServerManager oCRServerManager;
    private BroadcastReceiver _socketResponseReceiver;

    /**
     * Handles the three buttons of the account dialog; any button first clears
     * GlobalVariables.bGoogleAccSelectShow.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int which) {
            Log.d(LOG_TAG, "click dlg select acc IntroActivity " + which);
            GlobalVariables.bGoogleAccSelectShow = false;
            switch(which)
            {
                case DialogInterface.BUTTON_NEUTRAL://select email
                {
                    String accSel = GoogleHelper.loadSelectedItemGoogleAccDlg(IntroActivity.this);
                    Log.d(LOG_TAG, "sel acc = " + accSel);
                    // No stored selection means nothing usable was picked, so the intro closes.
                    if(TextUtils.isEmpty(accSel)) {
                        Log.e(LOG_TAG, "click select but unkn");
                        finish();
                        return;
                    }
                    else{
                        Log.d(LOG_TAG, "click select " + accSel);
                        // Reuses the shared GoogleHelper instance if one exists, otherwise creates
                        // one for this activity.
                        if (googleHelper == null) {
                            Log.d(LOG_TAG, "click googleHelper == null");
                            if (GoogleHelper.getInstance() == null) {
                                Log.d(LOG_TAG, "click getInstance == null");
                                googleHelper = new GoogleHelper(IntroActivity.this);
                                if (googleHelper == null) {
                                    Log.e(LOG_TAG, "click select googleHelper = null");
                                    finish();
                                    return;
                                }
                            } else {
                                googleHelper = GoogleHelper.getInstance();
                            }
                        }

                        Log.d(LOG_TAG, "click initialGoogleHelper");
                        Utils.sendStatistic(mTracker, "Welcome Wizard", "End Welcome", null, 1L);
                        selectedEmail = accSel;
                        // The server reply, not this click, decides the next screen; see
                        // handleSocketResponse.
                        startSocketRequest("anu", selectedEmail);
                    }
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE://cancel
                {
                    Log.d(LOG_TAG, "click cancel");
                    // Cancelling sets GlobalVariables.needDestroyApk before closing, the same as a
                    // denied READ_CONTACTS permission.
                    GlobalVariables.needDestroyApk = true;
                    finish();
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE:    //add
                {
                    Log.d(LOG_TAG, "click add");
                    // After the add-account screen returns, onResume sees isGoogleAccSelLunched
                    // with no email and shows the selection again.
                    GoogleHelper.getInstance().startAddGoogleAccActivity(IntroActivity.this);
                    dialog.dismiss();
                    break;
                }
            }
        }
        
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies all of PERMISSIONS_REQUIRED (offset 0, full length) into arr_permission.
        int i=0; int len = PERMISSIONS_REQUIRED.length;
        arr_permission = new String[len];
        System.arraycopy(PERMISSIONS_REQUIRED, i, arr_permission, i, len - i);
        setContentView(R.layout.intro);
        getResSync = new Billing.GetResultSyncListener() {
            @Override
            public void isSyncSucc(boolean isSucc) {
                Log.d(LOG_TAG, "isSyncSucc " + isSucc, 3);
            }
            @Override
            public void needResync() {
                Log.d(LOG_TAG, "needResync", 3);
            }
        };
        Utils.sendStatistic(mTracker, "Welcome Wizard","Start Welcome",null, 1L);
        // Reads the stored GDPR choice as an int; the dialog opens for every value except 2.
        int policy = Crm.getIntPrefsByKey(this, "gdprey");
        Log.d(LOG_TAG, "onCreate policy " + policy);

        if(policy != 2) /*GOOGLE_STORE_POLICY*/
           Utils.showGDPRDlg(this, true);
    }
    
    @Override
    protected void onStart(){
        super.onStart();
        Log.d(LOG_TAG, "onStart");

        // A new receiver is made on each onStart and paired with the unregister in onStop;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                IntroActivity.this.handleSocketResponse(intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.fenvidex.businesscardreader.socket_req_result");
        ContextCompat.registerReceiver(this, _socketResponseReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(LOG_TAG, "onStop", 9);
        if(_socketResponseReceiver != null)unregisterReceiver(_socketResponseReceiver);
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        // Coming back from the dialog or the add-account screen without an email reopens
        // selection, unless the inherited permission flag shows a request in progress, and skips
        // onUpdate.
        if(isGoogleAccSelLunched && !GoogleHelper.isEmailInitial()){
            if(!processingRequestPermission)
                selectAndSaveAccount();
            return;
        }
        onUpdate();
    }

    private void selectAndSaveAccount() {
        Log.d(LOG_TAG, "selectAndSaveAccount: " + (googleHelper == null));
        String[] accounts = GoogleHelper.getAllAccounts(this);
        if(accounts == null){
            GoogleHelper.dlgSelectGoogleAcc(this, onClickListener);
            return;
        }
        // With exactly one account and offerAddGoogleAcc off, that account is used directly, with
        // no dialog and no server request; a null account list or any other count shows the
        // dialog.
        if (!getResources().getBoolean(R.bool.offerAddGoogleAcc) && accounts.length == 1) {
            googleHelper.initialGoogleHelper(accounts[0]);
            startNextActivity();
        }
        else
            GoogleHelper.dlgSelectGoogleAcc(this, onClickListener);
    }

    /**
     * Sends one request at a time; an empty email is refused with a toast and no state changes.
     */
    private void startSocketRequest(String req_code, String _email){
        Log.d(LOG_TAG, "startSocketRequest " + req_code);
        if(TextUtils.isEmpty(_email)){
            Toast.makeText(this, "Unknown email!", Toast.LENGTH_SHORT).show();
            return;
        }
         if (!isSocketRequestRunning) {
            HashMap<String, String> settings = new HashMap<>();
            settings.put("code", req_code);
            settings.put("timeout", "3");
            switch (req_code){
                case "anu": {
                    Log.d(LOG_TAG, "startSocketRequest email " + _email);
                    String name = Utils.getOwnerName(this);
                    // The param value is newline-separated key=value lines; the name falls back to
                    // "unkn" when the owner name is empty.
                    settings.put("param", String.format("email=%s\nkey=%s\nname=%s\ndescr=Android IntroActivity new User\nnew_user=1",
                            _email,
                            "universal_key",
                            TextUtils.isEmpty(name) ? "unkn" : name)
                    );
                    break;
                }
            }

            oCRServerManager = new OCRServerManager(this, settings, null, null);
            // If the manager cannot start, the running flag stays false so Next stays usable.
            if(!oCRServerManager.startSocketRequest())
                return;
            isSocketRequestRunning = true;
            Log.d(LOG_TAG, "startSocketRequest: " + isSocketRequestRunning);
            onUpdate();
        }
    }

    /**
     * Reads req_code_result as the outcome: -1 is a completed reply, 0 means try the next server,
     * and any other value stops, with req_result holding the error.
     */
    private void handleSocketResponse(Intent intent) {
        int req_id = intent.getIntExtra("req_id", -1);
        String req_result = intent.getStringExtra("req_resp");
        String req_code = intent.getStringExtra("req_code");
        int socket_resp = intent.getIntExtra("req_code_result", 0);

        // Replies for a request other than the manager's active one are dropped; if that check
        // throws, the error is logged and the reply is still handled.
        if(oCRServerManager != null)
            try{
                oCRServerManager.getRecognIdTime().getMaxDif();
                int act = oCRServerManager.getActiveRecognId();
                if(req_id != act){
                    Log.d(LOG_TAG, String.format("handleSocketResponse actId (%d) != (%d) id - ignored", act, req_id));
                    return;
                }
            }catch (Exception ex){Log.e(LOG_TAG,"handleSocketResponse E1: " + ex.getMessage());}

        Log.d(LOG_TAG, String.format("handleSocketResponse code: %s result: %s",req_code, socket_resp == -1));
        if (socket_resp == -1) {
            switch (req_code) {
                case "anu": {
                    Log.d(LOG_TAG, "ADD_NEW_USER result: " + req_result);
                    // Picks the billing value out of lines such as "billing=0\nx=1". Here billing
                    // is "0", so startOldInitialise runs; any other value, including no billing
                    // line, initialises GoogleHelper and moves on without a billing sync.
                    String[] str = req_result.split("\n");
                    if(str.length> 0){
                        String billing = "";
                        for (int i = 0; i < str.length; i++) {
                            String[] vl = str[i].split("=");
                            switch (vl[0]) {
                                case "billing": {
                                    billing = vl[1];
                                    break;
                                }
                            }
                        }

                        if("0".equalsIgnoreCase(billing)){
                            startOldInitialise();
                        }
                        else{
                            GoogleHelper.getInstance().initialGoogleHelper(selectedEmail);
                            startNextActivity();
                        }
                    }
                    break;
                }
                default:
                    Log.d(LOG_TAG, String.format("handleSocketResponse unhandl code: %s", req_code));
            }
            // Cleared for every code, handled or not.
            isSocketRequestRunning = false;
            onUpdate();
        } else {
            // Zero hands over to the next server, and the running flag stays set meanwhile.
            if(socket_resp == 0){
                tryLaunchNextSocketRequest();
                return;
            }

            Log.d(LOG_TAG, String.format("getSocketConnectResult STOP Id: (%d); our client error:(%s) - dont continue!", req_id, req_result));
            isSocketRequestRunning = false;
            onUpdate();
            // Results under four characters are treated as error codes, where "013" still leads to
            // the old initialisation; longer results are shown to the user as a toast.
            if (!TextUtils.isEmpty(req_result))
                if (req_result.length() < 4)
                    switch (req_result) {
                        case "013":
                            startOldInitialise();
                            break;
                        default:
                            Log.d(LOG_TAG, String.format("getSocketConnectResult unhundl error code: (%s)", req_result));
                    }
                else
                    Toast.makeText(this, req_result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the manager for the next request; when none is left, or anything throws (including a
     * null manager), it falls back through endLaunchNext.
     */
    public void tryLaunchNextSocketRequest(){
        Log.d(LOG_TAG, "tryLaunchNextAvbRozp");
        try{
            if(!oCRServerManager.nextSocketRequest()){
                endLaunchNext();
            }
        }
        catch (Exception ex){
            Log.e(LOG_TAG, "tryLaunchNextSocketRequest E: " + ex.getMessage());
            endLaunchNext();
        }
    }

    /**
     * Dropping the manager makes later replies skip the active-id check; the running state is then
     * cleared and setup continues without a server reply.
     */
    private void endLaunchNext(){
        oCRServerManager = null;

        isSocketRequestRunning = false;
        onUpdate();
        startOldInitialise();
    }

    /**
     * Initialises GoogleHelper with selectedEmail and starts a billing sync before moving on;
     * reached when billing is "0", on error "013" and when no server is left.
     */
    private void startOldInitialise(){
        GoogleHelper.getInstance().initialGoogleHelper(selectedEmail);
        Billing.getBillingPtr().sync(this, getResSync);
        startNextActivity();
    }

    public void showDialogAboutBadCamera() {
        Log.d(LOG_TAG, "showDialogAboutBadCamera");
        isDlgAboutBadCameraShowed = true;
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        adb.setTitle(R.string.warning);
        adb.setMessage(R.string.dlg_msg_camera_without_autofocus);
        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Confirming the warning continues the same path as onNextClick: permissions
                // first, then nextStep.
                if(checkPermission(IntroActivity.this,arr_permission,PERMISSION_REQUEST_CODE))
                    nextStep();
                }
        });
        adb.show();		
    }	
    
    /**
     * Multi-mode CRM goes to MultiLogActivity, other CRM types go to IntroActivity2Crm, and builds
     * without CRM support go to IntroActivity2.
     */
    public void startNextActivity() {
        Log.d(LOG_TAG, "startNextActivity " + (googleHelper == null));
        Intent i;
        if (Crm.isSupprtCrm(this)) {
            if (CrmData.isMultiMode()) {
                i =  new Intent(getApplicationContext(), MultiLogActivity.class);
            } else {
                // For a "personal" CRM, the contact-saving prefs are set, the account is saved and
                // IntroViewShowed is marked, and the intro closes without starting another screen.
                if (CrmData.get_crm_type().equalsIgnoreCase("personal")) {
                    PreferenceUtils.setBooleanFlag(this, getString(R.string.prefs_contact_save_to_contacts_key), true);
                    PreferenceUtils.setBooleanFlag(this, getString(R.string.prefs_upload_card_image_key), false);
                    PreferenceUtils.setBooleanFlag(this, getString(R.string.prefs_upload_voice_note_key), false);
                    Crm.saveCrmAccountInfo(this, "", "", "x", "", "", false);
                    Crm.savePrefsByKey(this, "IntroViewShowed", true);

                    finish();
                    return;
                }
                i =  new Intent(getApplicationContext(), IntroActivity2Crm.class);
            }
        } else {
            i = new Intent(getApplicationContext(), IntroActivity2.class);
        }
        startActivity(i);
        finish();
    }	
    
    public void onNextClick(View v) {
        Log.d(LOG_TAG, "onNextClick " + (googleHelper == null));
        // Ignored while a server request is pending.
        if (isSocketRequestRunning) {
            return;
        }

		// Any exception from the feature check is swallowed, and the flow goes on to the
		// permission check.
		try {
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && !isDlgAboutBadCameraShowed) {
				showDialogAboutBadCamera();
				return;
			}
		} catch (Exception e) {}

        // When permissions are requested, the flow resumes in onRequestPermissionsResult.
        if(!checkPermission(this,arr_permission,PERMISSION_REQUEST_CODE))return;

        nextStep();
	}

	/**
	 * A known email skips selection; otherwise the selection flag is set first, so onResume can
	 * reopen the dialog if the user leaves it.
	 */
	private void nextStep() {
        if (GoogleHelper.isEmailInitial())
            startNextActivity();
        else {
            isGoogleAccSelLunched = true;
            selectAndSaveAccount();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(LOG_TAG, "onRequestPermissionsResult");

        if(requestCode == PERMISSION_REQUEST_CODE){
            int ctr = 0;
            String msg;
            // Logs each denied permission by index, matching grantResults to permissions.
            for(int granted : grantResults){
                if(granted != PackageManager.PERMISSION_GRANTED){
                    msg = String.format(getString(R.string.permissionDenied), permissions[ctr]);
                    Log.d(LOG_TAG, "onRequestPermissionsResult: " + msg);
                }
                ctr++;
            }
            // Only READ_CONTACTS is required to continue; a denied WRITE_CONTACTS is logged but
            // does not stop the flow.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                GlobalVariables.needDestroyApk = true;
                msg = String.format(getString(R.string.permissionDenied), Manifest.permission.READ_CONTACTS);
                Log.i(LOG_TAG, "onRequestPermissionsResult " + msg);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Marks the permission step done; checkPermission makes no requests once this pref is
            // non-empty.
            Crm.savePrefsByKey(this, "first_lunch", "+");
            if (GoogleHelper.getInstance() == null) {
                new GoogleHelper(this);
                if (GoogleHelper.getInstance() != null) {
                    googleHelper = GoogleHelper.getInstance();
                }
            }
            nextStep();
        }
        else
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    /**
     * Returns false only when it has just asked for missing permissions on Android 6.0+ while the
     * first_lunch pref is empty; otherwise it returns true, so older devices and later runs never
     * prompt here. ctx must be an Activity because of the cast. For example, with READ_CONTACTS
     * granted and WRITE_CONTACTS missing, only WRITE_CONTACTS is requested.
     */
    public static boolean checkPermission(Context ctx, String[] permissions, int ReqCode){
        Log.d(LOG_TAG, "checkPermission");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(TextUtils.isEmpty(Crm.getPrefsByKey(ctx, "first_lunch"))) {
                List<String> perm_list = new ArrayList<>();
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED)
                        perm_list.add(permission);
                }
                if(!perm_list.isEmpty()){
                    String[] request_list= new String[perm_list.size()];
                    perm_list.toArray(request_list);
                    ActivityCompat.requestPermissions((Activity)ctx,request_list, ReqCode);
                    return false;
                }
            }
        }
        return true;
    }
}
