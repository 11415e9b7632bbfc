/*
 * Forwards an alarm broadcast to NotificationService as queued background work, logging the
 * intent's "code" extra and any exception instead of letting it escape.
 */
package com.fenvidex.businesscardreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvidex.businesscardreader.Log;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmBroadcastReceiver";
	
	@Override
    public void onReceive(Context context, Intent intent) {

		try {
			Log.d(TAG, "onReceive;" + intent.getStringExtra("code"), 5);

			Intent uploadIntent = new Intent(context, NotificationService.class);
			// enqueueWork hands the job to the service so the work runs off the main thread; the
			// same JOB_ID must be used for every enqueue of this service class.
			NotificationService.enqueueWork(context, NotificationService.class, NotificationService.JOB_ID, uploadIntent);
		} catch (Exception e) {
			Log.e(TAG, "onReceive; E: " + e.getMessage());
		}
	}
}
