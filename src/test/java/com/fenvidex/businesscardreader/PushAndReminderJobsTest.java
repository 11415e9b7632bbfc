package com.fenvidex.businesscardreader;

import static com.fenvidex.businesscardreader.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;

import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.receivers.AlarmBroadcastReceiver;
import com.fenvidex.businesscardreader.receivers.FirebaseMessagService;
import com.fenvidex.businesscardreader.receivers.NotificationService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Method;
import java.util.Calendar;

/** Push messages and the gift reminder, entered the way Android enters them. */
@RunWith(RobolectricTestRunner.class)
public class PushAndReminderJobsTest {

    private BaseBusinessCardReaderApplication app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
        Billing.countsToMinusOne();   // no balance known yet in this process
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void openUrlPushPostsANotificationThatOpensTheUrlAndNewTokenIsStored() {
        FirebaseMessagService service = Robolectric.buildService(FirebaseMessagService.class).create().get();
        Bundle push = new Bundle();
        push.putString("id", "2");
        push.putString("title", "New in BCR");
        push.putString("body", "See what is new");
        push.putString("gg", "{\"url1\":\"https://example.org/news\"}");

        service.onMessageReceived(new RemoteMessage(push));

        Notification shown = notifications.getNotification(0);
        assertNotNull("no notification", shown);
        assertChannelExists(shown);
        assertEquals("See what is new", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("https://example.org/news", opens.getDataString());

        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", Utils.getPushNotifId(app));
    }

    // a notification message (no data) is shown by the app itself
    @Test
    public void notificationPushIsPostedOnAnExistingChannel() {
        FirebaseMessagService service = Robolectric.buildService(FirebaseMessagService.class).create().get();
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "New in BCR");
        push.putString("gcm.n.body", "See what is new");

        service.onMessageReceived(new RemoteMessage(push));

        Notification shown = notifications.getNotification(4);
        assertNotNull("no notification", shown);
        assertChannelExists(shown);
        assertEquals("See what is new", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    // after boot the gift alarm is armed; the alarm posts the gift notification
    @Test
    public void bootArmsTheGiftAlarmAndTheAlarmPostsTheGiftNotification() throws Exception {
        // what the remote settings ("present": active, 10 o'clock, 3 credits) and the last balance answer (0 of 0) left
        Crm.savePrefsByKey(app, "pref_halyava", "t103");
        Crm.savePrefsByKey(app, "pref_lst_tt", 0);
        Crm.savePrefsByKey(app, "pref_lst_us", 0);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("no alarm armed", alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmBroadcastReceiver.class.getName(), fired.getComponent().getClassName());

        // the alarm's receiver queues the work for NotificationService (a plain start is refused in the background
        // since Android 8); here it is run as the job scheduler would run it
        alarm.operation.send();
        idle();
        JobInfo queued = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(NotificationService.class.getName(), queued.getService().getClassName());
        Method work = NotificationService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(NotificationService.class).create().get(), new Intent());

        Notification gift = notifications.getNotification(5);
        assertNotNull("no gift notification", gift);
        assertChannelExists(gift);
        assertEquals(String.format(app.getString(R.string.notification_halyava_text), "3"),
                gift.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainBaseCrmActivity.class.getName(),
                shadowOf(gift.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(3, Utils.getHalyavaCount(app));
    }

    // since Android 8 a notification is shown only on an existing channel
    private void assertChannelExists(Notification notification) {
        assertNotNull("no channel", notification.getChannelId());
        assertNotNull("its channel does not exist",
                app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
    }
}
