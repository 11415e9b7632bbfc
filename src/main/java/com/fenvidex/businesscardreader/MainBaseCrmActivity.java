package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.net.Uri;

/**
 * The launcher: the main screen of the CRM flavor. A recognition result (OCR text or XML,
 * a vCard/MeCard from a QR code or from another app) is handed on to the edit screen.
 */
public class MainBaseCrmActivity extends MainBaseActivity {
    private static final String LOG_TAG = "MainBaseCrmActivity";

    @Override
    protected void ShowEditActivity(String result, RecognitionResultType recognitionResultType,
                                    boolean testMode, Uri fileImageUri) {
        Log.d(LOG_TAG, "ShowEditActivity type: " + recognitionResultType + " test: " + testMode);
        // the vCard is handed on once; onResume must not open it again
        bDataFromVcard = false;

        Intent intent = new Intent(this, EditBaseCrmActivity.class);
        intent.putExtra(EditBaseActivity.EXTRA_RESULT, result);
        intent.putExtra(EditBaseActivity.EXTRA_RESULT_TYPE, recognitionResultType.name());
        intent.putExtra(EditBaseActivity.EXTRA_TEST_MODE, testMode);
        if (fileImageUri != null) {
            intent.putExtra(EditBaseActivity.EXTRA_IMAGE_URI, fileImageUri);
        }
        startActivity(intent);
    }
}
