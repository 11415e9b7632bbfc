/*
 * Base activity that reports each screen view to Firebase Analytics and to a Google Analytics
 * tracker, and obtains the shared GoogleHelper. Without an instance it asks for READ_CONTACTS
 * through Utils.checkPermission; a true result creates the helper at once, otherwise a receiver
 * for a private broadcast is registered. When the permission result arrives, the helper is created
 * and that broadcast is sent, so the receiver calls onResume and the googleHelper field is filled.
 * A denial finishes the activity, and onDestroy unregisters the receiver.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ZeroActivity extends Activity {

    private static final String LOG_TAG = "ZeroActivity";
    /**
     * Set true in onCreate when the contacts permission was not yet available and the broadcast
     * path was taken.
     */
    public static boolean processingRequestPermission = false;
    /**
     * Must match the code that onCreate passes to Utils.checkPermission, or
     * onRequestPermissionsResult hands the result to super.
     */
    private static final int PERMISSION_CONTACT_REQUEST_CODE = 222;
    public GoogleHelper googleHelper = null;
    /**
     * Used both for the receiver's filter and for sendBroadcast; the two must stay equal for the
     * resume to fire.
     */
    private static final String BROADCAST_ACTION = "aa.contact_request.broadcast";
    public Tracker mTracker;
    /**
     * Non-null only once registered, which is what onDestroy checks before unregistering.
     */
    private BroadcastReceiver br = null;



        @Override
        protected void onCreate(Bundle savedInstanceState) {
            Log.d(LOG_TAG, String.format("onCreate; class: %s   type crm - %s", this.getClass().getSimpleName(),
                    (CrmData.isMultiMode() ? "multi" : Crm.getTypeOfCrm(this)) ));

            super.onCreate(savedInstanceState);

            BaseBusinessCardReaderApplication mainApp = ((BaseBusinessCardReaderApplication) getApplication());

            // Analytics failures are logged so that they do not stop the activity from being
            // created.
            try {
                FirebaseAnalytics.getInstance(this)
                        .setCurrentScreen(this, this.getClass().getSimpleName(), null);
            } catch (Exception e){
                Log.e(LOG_TAG, String.format("onCreate; analitic E: %s", e.getMessage()));
            }

            // Obtain the shared Tracker instance.
            mTracker = mainApp.getDefaultTracker();
            mTracker.setScreenName(this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // An existing helper is reused, and its settings are reloaded from shared preferences.
            if(GoogleHelper.getInstance() != null) {
                googleHelper = GoogleHelper.getInstance();
                Utils.loadGoogleHelperSetsFromShPref(this);
            } else {
                // request permission, if need
                if (Utils.checkPermission(this, new String[]{Manifest.permission.READ_CONTACTS}
                        , PERMISSION_CONTACT_REQUEST_CODE, true)){
                    // create new instance of GoogleHelper
                    new GoogleHelper(this);
                    if(GoogleHelper.getInstance() != null){
                        googleHelper = GoogleHelper.getInstance();
                        Utils.loadGoogleHelperSetsFromShPref(this);
                    }
                } else {
                    // broadcast for update resume, after permission was granted

                    processingRequestPermission = true;
                    // Calls onResume directly, outside the lifecycle, so the googleHelper field is
                    // refreshed once the permission result has created the helper.
                    br = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context c, Intent i) {
                            Log.d(LOG_TAG, "BroadcastReceiver ", 1);
                            onResume();
                        }
                    };

                    // создаем фильтр для BroadcastReceiver
                    IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
                    // регистрируем (включаем) BroadcastReceiver
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // From API 33 a context-registered receiver must declare whether it is
                        // exported; RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this
                        // app.
                        registerReceiver(br, intFilt, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        registerReceiver(br, intFilt);
                    }
                }

            }

        }

    /**
     * The first denied entry shows a toast naming that permission and finishes the activity. An
     * empty grantResults array, as when the request is interrupted, skips the loop and still
     * creates the helper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode
            , String[] permissions, int[] grantResults) {
        Log.d(LOG_TAG, "onRequestPermissionsResult");

        if(requestCode == PERMISSION_CONTACT_REQUEST_CODE){
            for (int i = 0; i < grantResults.length; i++) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    String msg = String.format(getString(R.string.permissionDenied), permissions[i]);
                    Log.i(LOG_TAG, "onRequestPermissionsResult " + msg);
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }

            // create new instance of GoogleHelper
            new GoogleHelper(this);
            if(GoogleHelper.getInstance() != null){
                googleHelper = GoogleHelper.getInstance();
                Utils.loadGoogleHelperSetsFromShPref(this);

                // send broadcast to resume activity
                Intent intent = new Intent(BROADCAST_ACTION);
                // Reaches the receiver registered in onCreate, which calls onResume.
                sendBroadcast(intent);
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
        protected void onStart() {
            Log.d(LOG_TAG, "onStart " + (googleHelper == null), 9);
            super.onStart();

            // Picks up a helper that was created elsewhere after onCreate ran.
            if(googleHelper == null && GoogleHelper.getInstance() != null)
                googleHelper = GoogleHelper.getInstance();

            try{
                // Paired with reportActivityStop in onStop.
                GoogleAnalytics.getInstance(this).reportActivityStart(this);
            } catch (Exception e){
                Log.e(LOG_TAG, "onStart; E: " + e.getMessage());
            }
        }

        @Override
        protected void onStop() {
            super.onStop();
            Log.d(LOG_TAG, "onStop " + (googleHelper == null), 9);
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            Log.d(LOG_TAG, "onResume " + (googleHelper == null), 9);
            if(googleHelper == null && GoogleHelper.getInstance() != null){
                googleHelper = GoogleHelper.getInstance();
            }
        }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy", 1);
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the null check.
        if (br != null) {
            unregisterReceiver(br);
        }
        super.onDestroy();
    }


}
