/*
 * Decides, off the main thread, whether to post a reminder notification, and posts it.
 * onHandleWork first applies a preference, a once-a-day check and a required parameter, then reads
 * total and used counts from Billing, falling back to other sources when the total is negative.
 * When fewer than five remain it calls sendNotif, which picks a title, posts the notification and
 * records the show day and count through Utils. The skip path and the normal path both end with
 * Utils.procesingPresent(this, false).
 */
package com.fenvidex.businesscardreader.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.fenvidex.businesscardreader.CrmData;
import com.fenvidex.businesscardreader.GoogleHelper;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.MainBaseCrmActivity;
import com.fenvidex.businesscardreader.PreferenceUtils;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Utils;
import com.fenvidex.businesscardreader.billing.Billing;

import java.util.Calendar;
import java.util.Random;

public class NotificationService extends JobIntentService {

	/**
	 * Shared with AlarmBroadcastReceiver, which passes it to enqueueWork.
	 */
	static final int JOB_ID = 5;

	/**
	 * A fixed id, so each new notification replaces the previous one instead of stacking.
	 */
	private static final int NOTIF_ID = 5;

	private static final String TAG = "NotificationService";

	NotificationManager nm;

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "onCreate", 10);
	}

	@Override
	protected void onHandleWork(Intent intent) {

		try {
			// Skip when the preference is off (it counts as on when unset), when
			// Utils.showNotificationToday returns true, or when parameter 0 is empty.
			if (!PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_get_gift_notif_key), true)
					|| Utils.showNotificationToday(this) 
					|| TextUtils.isEmpty(Utils.getHalyavaParam(this, 0)) ) {

				Log.d(TAG, "onStartCommand dont send notif", 5);

				Utils.procesingPresent(this, false);
				return;
			}

			// This inner try lets the call at the end of the method still run when reading counts
			// or posting fails.
			try {

				long total = Billing.getBillingPtr().getTotalCount();
				long used = Billing.getBillingPtr().getUsedCount();

				Log.d(TAG, String.format("onStartCommand : total - %d; used  - %d", total, used), 5);

				if(total < 0) { //нет данных - пробуем получить их из других источников
					// Type "1" (case-insensitive) uses the last counts saved in Billing. Otherwise
					// the counts come from GoogleHelper with -1 as the strToInt default. If
					// GoogleHelper has no instance, total stays negative and nothing is sent.
					String type = CrmData.getBillingType();
					if("1".equalsIgnoreCase(type)){
						total = Billing.getBillingPtr().getLastTotalCountForBilling_1();
						used = Billing.getBillingPtr().getLastUsedCountForBilling_1();
					}
					else {
						if (GoogleHelper.getInstance() != null) {
							total = Utils.strToInt(GoogleHelper.getInstance().getDataFromCognitoDB("total"), -1);
							used = Utils.strToInt(GoogleHelper.getInstance().getDataFromCognitoDB("used"), -1);
						}
					}
					Log.d(TAG, String.format("onStartCommand data from bill: %s; total - %d; used  - %d", type, total, used), 5);
				}

				// Example: total 20 and used 16 leave 4, so the notification is sent; total 20 and
				// used 15 leave 5, so it is not.
				if(total >= 0 && total - used < 5) {
					Log.d(TAG, String.format("onStartCommand send notif: total - %d; used  - %d", total, used), 5);
					sendNotif();
				}
			} catch (Exception e) {
				Log.e(TAG, "onStartCommand E0: " + e.getMessage());
			}
			Utils.procesingPresent(this, false);
		} catch (Exception e) {
			Log.e(TAG, "onStartCommand E " + e.getMessage());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

	void sendNotif() {

		Log.d(TAG, "sendNotif", 10);
		String title = "";
		try {
			// The title resource may hold several variants separated by '#'.
			String titles[] = getString(R.string.notification_halyava_title).split("#");
			if(titles.length == 1) {
				title = titles[0];
			}
			else {
				// The seed is the current milliseconds mod 1000 (0 to 999), and nextInt returns an
				// index from 0 to length-1.
				int count = (int)(Calendar.getInstance().getTimeInMillis() % 1000);
				Random random = new Random(count);

				count = random.nextInt(titles.length);

				if(count < titles.length) {
					title = titles[count];
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "sendNotif E " + e.getMessage());
		}

		// With no title, nothing is posted and the show day and count are not saved.
		if(TextUtils.isEmpty(title)) {
			Log.e(TAG, "sendNotif ERROR Empty title");
			return;
		}

		// This channel id must match the channel created below for Android O and later.
		NotificationCompat.Builder more = new NotificationCompat.Builder(this, "channel_id_01")
		.setSmallIcon(R.drawable.ic_stat_notify).setWhen(System.currentTimeMillis())
		.setContentTitle(title)
		.setContentText(String.format(getString(R.string.notification_halyava_text), Utils.getHalyavaParam(this, 2)));

		Intent activityIntent = new Intent(this, MainBaseCrmActivity.class);
		// Android 12 and later require a mutability flag on a PendingIntent; tapping opens
		// MainBaseCrmActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				activityIntent, PendingIntent.FLAG_IMMUTABLE);
		more.setContentIntent(contentIntent);

		//---flags 
		Notification notification = more.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		//---

		NotificationManager notificationManager = 
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Re-creating an existing channel id only updates it, so it is safe to call before
			// every notify.
			notificationManager.createNotificationChannel(new NotificationChannel("channel_id_01", "My_Notifications", NotificationManager.IMPORTANCE_HIGH));
		}
		//  Send the notification.
		notificationManager.notify(NOTIF_ID , notification);


		Log.d(TAG, "sendNotif sh pr");
		Utils.saveHalyavaShowDay(this);
		// parseInt throws on a non-numeric parameter 2; the exception reaches onHandleWork's inner
		// catch after the notification is already posted and the day is saved.
		Utils.saveHalyavaCount(this, Integer.parseInt(Utils.getHalyavaParam(this, 2)));
	}
}
