/*
 * Handles a received broadcast: it logs the intent action, stores the context in a public static
 * field and calls Utils.procesingPresent with true. Exceptions are logged and swallowed.
 */
package com.fenvidex.businesscardreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.Utils;

public class BootCompletedIntentReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "BootCompletedIntentReceiver";

	/**
	 * Holds the last context passed to onReceive; it stays null until the first broadcast arrives.
	 */
	public static Context contextPtr = null;

    @Override
    public void onReceive(Context context, Intent intent) {
		Log.i(LOG_TAG, "onReceive; BootCompletedIntentReceiver", 1);

		try {
			contextPtr = context;
			
			Log.d(LOG_TAG, "onReceive; " + intent.getAction(), 3);
			
			Utils.procesingPresent(contextPtr, true);
		} catch (Exception e) {
			Log.e(LOG_TAG, "onReceive; E: " + e.getMessage(), 1);
		}
	}
	
	
}
