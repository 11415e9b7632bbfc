package com.fenvidex.businesscardreader;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Settings → test of the OCR server connection: the socket command "tec" (authorisation only)
 * to the OCR servers of the settings (loc_ip0..4), one after the other, until one answers.
 */
public class TestConnectActivity extends ZeroActivity {
    private static final String LOG_TAG = "TestConnectActivity";

    private OCRServerManager oCRServerManager = null;
    private boolean isTestRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.activity_test_connect_screens);
        startTest();
    }

    public void onTestClick(View view) {
        startTest();
    }

    public void onCloseClick(View view) {
        finish();
    }

    private void startTest() {
        if (isTestRunning) {
            return;
        }
        Log.d(LOG_TAG, "startTest");
        HashMap<String, String> params = new HashMap<>();
        params.put("code", SocketClientTask.S_TEST_CONNECT);
        params.put("timeout", "5");

        oCRServerManager = new OCRServerManager(this, params, null, socketResult);
        if (!oCRServerManager.startSocketRequest()) {
            showResult(getString(R.string.scr_test_connect_fail), false);
            return;
        }
        isTestRunning = true;
        showResult(getString(R.string.scr_test_connect_checking), true);
    }

    private final SocketClientTask.ISocketUserDataResult socketResult = new SocketClientTask.ISocketUserDataResult() {
        @Override
        public void onResult(final int socketId, final int resultCode, final String response,
                             final JSONObject socketConnectDetail) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleResult(socketId, resultCode, response, socketConnectDetail);
                }
            });
        }
    };

    private void handleResult(int socketId, int resultCode, String response, JSONObject socketConnectDetail) {
        Log.d(LOG_TAG, String.format("handleResult id: %d code: %d", socketId, resultCode));
        if (!isTestRunning || oCRServerManager == null || socketId != oCRServerManager.getActiveRecognId()) {
            return;
        }
        switch (resultCode) {
            case SocketClientTask.REQ_RES_OK: {
                isTestRunning = false;
                String server = "";
                if (socketConnectDetail != null) {
                    server = socketConnectDetail.optString("address", "") + ":" + socketConnectDetail.optInt("port", 0);
                }
                showResult(String.format(getString(R.string.scr_test_connect_ok), server), false);
                break;
            }
            case SocketClientTask.REQ_RES_CANCEL:
                // this server did not answer: the next one
                if (!oCRServerManager.nextSocketRequest()) {
                    isTestRunning = false;
                    showResult(getString(R.string.scr_test_connect_fail), false);
                }
                break;
            case SocketClientTask.REQ_RES_FATAL_ERROR:
                isTestRunning = false;
                showResult(getString(R.string.scr_test_connect_fail) + "\n" + response, false);
                break;
            default:
                // the cancelled task's own report after a time-out: already handled as REQ_RES_CANCEL
                break;
        }
    }

    private void showResult(String text, boolean running) {
        ((TextView) findViewById(R.id.testConnectStatus)).setText(text);
        findViewById(R.id.testConnectProgress).setVisibility(running ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnTestConnect).setEnabled(!running);
    }

    @Override
    protected void onDestroy() {
        if (oCRServerManager != null) {
            oCRServerManager.setAbortedProvccess(true);
        }
        super.onDestroy();
    }
}
