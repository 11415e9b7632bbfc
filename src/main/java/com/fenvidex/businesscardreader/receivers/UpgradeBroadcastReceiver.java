/*
 * Sends one "Update App" statistic through the application's default tracker when a broadcast
 * arrives. A package-replaced broadcast counts only when the replaced package is this app. The
 * static flag lunched limits the report to once per process. Exceptions are caught and logged
 * rather than passed to the system.
 */
package com.fenvidex.businesscardreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.Utils;

public class UpgradeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static, so it outlives each receiver instance and stays set until the process restarts.
     */
    static boolean lunched = false;
    private final static String LOG_TAG = "UpgradeBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d(LOG_TAG, "onReceive " + lunched);

            if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                Uri data = intent.getData();
                // For package broadcasts the data URI has the form package:<name>, so the
                // scheme-specific part is the package name.
                String packageName = data.getSchemeSpecificPart();
                if (!packageName.equals(context.getPackageName())) {
                    return;
                }
            }
            if (!lunched) {
                Log.d(LOG_TAG, "onReceive CRM app was upgraded. Build: 1.1.171");
                lunched = true;
                Utils.sendStatistic(((BaseBusinessCardReaderApplication) BaseBusinessCardReaderApplication.getAppContext()).getDefaultTracker(),
                        "Update App", "Updating App", null, 1L);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "onReceive E: " + e.getMessage());
        }
    }
}
