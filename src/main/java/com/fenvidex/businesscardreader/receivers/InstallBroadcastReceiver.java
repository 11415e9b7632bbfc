/*
 * Handles the install broadcast. It first passes the intent to the analytics
 * CampaignTrackingReceiver and records the "referrer" extra in preferences. It saves a corporate
 * key when the referrer has the expected form and sends an "Install App" analytics event labelled
 * with the referrer.
 */
package com.fenvidex.businesscardreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.Tracker;
import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.Utils;

public class InstallBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "InstallBroadcastReceiver";

    @Override
	public void onReceive(Context context, Intent mIntent) {
		
		try {
                new CampaignTrackingReceiver().onReceive(context, mIntent);

			String referrer = "";
				try {
					referrer = mIntent.getExtras().getString("referrer");
					Log.d(LOG_TAG, "onReceive() referrer - " + referrer, 5);
                    // An empty referrer is stored as "empty!", so the event label below falls back
                    // to "Done Install" only when reading the extras throws while referrer is
                    // still "".
                    if(TextUtils.isEmpty(referrer)) {
                        referrer = "empty!";
                    }

                    Crm.savePrefsByKey(context, "inst_res_ref", referrer);
                    String[] list = referrer.split("#");
                    // Example: "corpkey#ABCDEFGHIJKL" splits into "corpkey" and a 12-character
                    // part, which passes the 11 to 24 length check and is saved; a 10-character
                    // part would be ignored.
                    if(list.length > 1 && "CORPKEY".equalsIgnoreCase(list[0])) {
                        if(list[1].length() > 10 && list[1].length() < 25) {
                            Crm.saveCorporateKey(context, list[1]);
                        }
                    }
				} catch (Exception e) {
					Log.e(LOG_TAG, "onReceive corpKey E: " + e.getMessage());
                    // On failure the exception message is saved under "inst_res_excpt" instead.
                    Crm.savePrefsByKey(context, "inst_res_excpt", e.getMessage());
				}
				
				Tracker t = ((BaseBusinessCardReaderApplication) BaseBusinessCardReaderApplication.getAppContext())
						.getDefaultTracker();
				Utils.sendStatistic(t, "Install App", 
						!TextUtils.isEmpty(referrer) ? referrer : "Done Install", null, 1L);

                Log.d(LOG_TAG, "onReceive CRM app was instaled. Build: 171");
        } catch (Exception e) {
			Log.e(LOG_TAG, "onReceive E: " + e.getMessage());
		}
	}

}
