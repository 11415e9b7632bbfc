package com.fenvidex.businesscardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.HashMap;

public class NetworkBaseActivity extends ZeroActivity {
    private static String LOG_TAG = "NetworkBaseActivity";
    private boolean isLaunchAuthorizeActiviti = false;
    private BroadcastReceiver _socketResponseReceiver;
    OCRServerManager oCRServerManager;
    boolean isSocketRequestRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart", 9);
        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSocketResponse(intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.fenvidex.businesscardreader.socket_req_result");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(_socketResponseReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(_socketResponseReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop", 9);
        if (_socketResponseReceiver != null){
            unregisterReceiver(_socketResponseReceiver);
        }
    }

    private void handleSocketResponse(Intent intent) {
        int reqId = intent.getIntExtra("req_id", -1);
        String reqResp = intent.getStringExtra("req_resp");
        String reqCode = intent.getStringExtra("req_code");
        int reqCodeResult = intent.getIntExtra("req_code_result", 0);
        if (oCRServerManager != null) {
            try {
                oCRServerManager.getRecognIdTime().getMaxDif();
                int actId = oCRServerManager.getActiveRecognId();
                if (reqId != actId) {
                    Log.d(LOG_TAG, String.format("handleSocketResponse -  actId (%d) != (%d) id - ignored", actId, reqId), 5);
                    return;
                }
            } catch (Exception E1) {
                Log.e(LOG_TAG, "handleSocketResponse E1: " + E1.getMessage());
            }
        }
        Log.d(LOG_TAG, String.format("handleSocketResponse code - %s result - %s", reqCode, reqCodeResult == -1), 5);
        if (reqCodeResult == -1) {

            switch (reqCode) {
                case "pup":
                    Log.d(LOG_TAG, "key PUT_PURCHASE ", 3);
                    String email = googleHelper.getEmailAccount().toLowerCase();
                    String text = email + "\n" + GlobalVariables.text;
                    String idDeviceFb = Crm.getPrefsByKey(this, "pref_nw_offer_tp_");
                    saveLocalDataAboutUsedOffer();
                    Utils.sendTextToS3(this, idDeviceFb, text);
                    this.finish();
                    break;
                default:
                    Log.d(LOG_TAG, String.format("handleSocketResponse  unhandl code - %s", reqCode), 5);
            }
            isSocketRequestRunning = false;
        } else if (reqCodeResult == 0) {
            tryLaunchNextSocketRequest();
        } else {
            Log.d(LOG_TAG, String.format("getSocketConnectResult STOP -  Id - (%d); our client error - (%s) - dont continue!", reqId, reqResp), 1);
            isSocketRequestRunning = false;
            if (getString(R.string.error_dublikate_pay).equalsIgnoreCase(reqResp)) {//Розыгрыш уже был получен тлф устройства в другом аккоунте
                Toast.makeText(this, R.string.offer_used, Toast.LENGTH_SHORT).show();
                saveLocalDataAboutUsedOffer();
                this.finish();
            } else {
                if (!TextUtils.isEmpty(reqResp) && reqResp.length() >= 4)
                    Toast.makeText(this, reqResp, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Считываем из настроек последний использованный номер розыгрыша, тип и id оффера,
     * формируем ключ для настроек из типа и id, и записываем туда считанный номер.
     */
    private void saveLocalDataAboutUsedOffer() {
        Log.d(LOG_TAG, "saveLocalDataAboutUsedOffer", 3);

        int lastNumb = Crm.getIntPrefsByKey(this, "pref_nw_offer_cnt");
        String offerRotationId = Crm.getPrefsByKey(this, "pref_nw_offer_c");
        String keyUseOffer = "pref_nw_offer_l_" +
                Crm.getPrefsByKey(this, "pref_nw_offer_tp_") + offerRotationId;

        Crm.savePrefsByKey(this, keyUseOffer, "" + lastNumb);
    }

    public void tryLaunchNextSocketRequest() {
        Log.d(LOG_TAG, "tryLaunchNextAvbRozp", 3);
        if (!oCRServerManager.nextSocketRequest()) {
            oCRServerManager = null;
            isSocketRequestRunning = false;
            Toast.makeText(this, R.string.er_connect, Toast.LENGTH_SHORT).show();
        }
    }

    public void startSocketRequest(final String inCode, final String text) {
        Log.d(LOG_TAG, "startSocketRequest " + inCode, 3);
        String email = googleHelper.getEmailAccount();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "Unknown email!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isSocketRequestRunning) {
            HashMap<String, String> prm = new HashMap<>();
            prm.put("code", inCode);
            prm.put("timeout", "3");
            switch (inCode) {
                case "pup":
                    prm.put("param", text);
                    break;
            }

            oCRServerManager = new OCRServerManager(this, prm, null, null);
            if (!oCRServerManager.startSocketRequest())
                return;
            isSocketRequestRunning = true;
            Log.d(LOG_TAG, "startSocketRequest " + isSocketRequestRunning, 3);
        }
    }
}
