/*
 * Handles Firebase Cloud Messaging messages and token refreshes. A message with a data payload is
 * routed by its "id" value in handleData, which may show a notification that opens a URL, show a
 * gift-offer notification or upload logs. A message without data falls back to its notification
 * body and title, shown through sendNotif. Data-driven notifications share channel "channel_id_01"
 * and notification id 0, so each one replaces the previous one, while sendNotif uses channel
 * "sh_id" and id 4. New tokens are stored in app preferences.
 */
package com.fenvidex.businesscardreader.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.MainBaseCrmActivity;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.SocNetworkOfferActivity;
import com.fenvidex.businesscardreader.Utils;

import java.util.Map;

import org.json.JSONObject;

public class FirebaseMessagService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both start empty, so a missing notification part leaves nothing to show.
        String message = "";
        String title = "";
        try {

            // A data payload takes priority: when any key is present, the notification part is
            // ignored entirely.
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + " data > 0");
                handleData(remoteMessage.getData());
            } else {
                // For a message without a notification part getNotification returns null and this
                // throws; the catch leaves message empty, so the isEmpty check below shows
                // nothing.
                try {
                    message = remoteMessage.getNotification().getBody();
                    title = remoteMessage.getNotification().getTitle();
                } catch (Exception e) {
                    Log.e(TAG, "onMessageReceived getbody E: " + e.getMessage());
                }
                Log.d(TAG, "onMessageReceived Body: " + message);

                if (!TextUtils.isEmpty(message)) {
                    sendNotif(title, message);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onMessageReceived E0: " + e.getMessage());
        }
    }

    void sendNotif(String title, String body) {
        Log.d(TAG, "sendNotif");

        // An empty body means no notification; the title may still be empty.
        if (TextUtils.isEmpty(body)) {
            return;
        }

        try {
            String channelId = "sh_id";

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_stat_notify)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(title)
                            .setContentText(body);

            Intent launchIntent = new Intent(this, MainBaseCrmActivity.class);
            // Tapping opens MainBaseCrmActivity; Android 12 and later require an explicit
            // mutability flag on every PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, launchIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder.setContentIntent(pendingIntent);

            Notification notification = notificationBuilder.build();
            // FLAG_AUTO_CANCEL removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android 8.0 on, a notification posted to a channel that does not exist is not
            // shown, so the channel is created first; creating an existing one again does not
            // change its importance.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, "My_Notifications", NotificationManager.IMPORTANCE_HIGH));
            }

            // Fixed id 4, so a newer notification from this method replaces the earlier one.
            notificationManager.notify(4, notification);
        } catch (Exception e) {
            Log.e(TAG, "sendNotif E: " + e.getMessage());
        }
    }

    void handleData(Map<String, String> values) {
        try {
            // "id" selects the action, "body" and "title" give the text, and "gg" holds a JSON
            // object with the target address; an empty "id", or any id other than "0", "1" or "2",
            // does nothing.
            String type = values.get("id");
            String bodyText = values.get("body");
            String title = values.get("title");
            String url = values.get("gg");

            if (TextUtils.isEmpty(type))
                return;

            switch (type) {
                // Id "2" shows a notification that opens an address taken from the payload;
                // without a body or a "gg" value it returns without showing anything.
                case "2": {
                    //          Open url;
                    if (TextUtils.isEmpty(bodyText))
                        return;

                    if (TextUtils.isEmpty(url))
                        return;

                    Intent intent;
                    // "gg" must parse as a JSON object with a non-empty "url1" string; invalid
                    // JSON, a missing key (getString throws) or an empty value is logged and
                    // returns before any notification, otherwise the string becomes the data of an
                    // ACTION_VIEW intent.
                    try {
                        JSONObject d = new JSONObject(url);
                        String u = d.getString("url1");

                        if(TextUtils.isEmpty(u))
                            throw new Exception("Push Notif: Empty URL");

                        intent =
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(u));

                        Log.d(TAG, "Show url: " + u);
                    } catch (Exception e) {
                        Log.e(TAG, "Show url E: " + e.getMessage());
                        return;
                    }

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // This channel also sets light colour and vibration: the pattern 0, 1000, 500,
                    // 1000 means no delay, vibrate for one second, pause for half a second,
                    // vibrate for one second.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel notificationChannel = new NotificationChannel("channel_id_01", "My_Notifications", importance);
                        notificationChannel.setDescription("Channel description");
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                        notificationChannel.enableVibration(true);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }


                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(this, "channel_id_01")
                                    .setSmallIcon(R.drawable.ic_stat_notify)
                                    .setWhen(System.currentTimeMillis())
                                    .setContentTitle(title)
                                    .setContentText(bodyText);

                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                            PendingIntent.FLAG_IMMUTABLE);

                    notificationBuilder.setContentIntent(pendingIntent);

                    Notification notification = notificationBuilder.build();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // Id 0 is shared with the offer branch, so a URL notification and an offer
                    // notification replace each other.
                    notificationManager.notify(0, notification);

                    // After posting, an analytics event with value 1 goes through the
                    // application's default tracker; the cast needs the app context to be a
                    // BaseBusinessCardReaderApplication.
                    Tracker t = ((BaseBusinessCardReaderApplication) BaseBusinessCardReaderApplication.getAppContext())
                            .getDefaultTracker();
                    Utils.sendStatistic(t, "Push Notification", "Recived", null, 1L);
                } break;
                // Id "1" posts a notification that opens SocNetworkOfferActivity; it needs a body
                // and returns early when Crm.isCorporateUser is true.
                case "1": {
                if(TextUtils.isEmpty(bodyText))
                        return;

                if(Crm.isCorporateUser(this)) //корпоративный прользователь не получает пушей о предложении подарков!
                    return;

                Intent offerIntent = new Intent(this, SocNetworkOfferActivity.class);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel("channel_id_01", "My_Notifications", importance);
                    notificationChannel.setDescription("Channel description");
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    notificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, "channel_id_01")
                                .setSmallIcon(R.drawable.ic_stat_notify)
                                .setWhen(System.currentTimeMillis())
                                .setContentTitle(title)
                                .setContentText(bodyText);

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, offerIntent,
                        PendingIntent.FLAG_IMMUTABLE);

                notificationBuilder.setContentIntent(pendingIntent);

                Notification notification = notificationBuilder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(0, notification);
                Tracker t = ((BaseBusinessCardReaderApplication) BaseBusinessCardReaderApplication.getAppContext())
                        .getDefaultTracker();
                Utils.sendStatistic(t, "Push Notification", "Recived", null, 1L);

            }  break;
                // Id "0" posts nothing and only uploads logs via Log.sendLogsToAmazon; an upload
                // failure is logged here with its own message.
                case "0": {

                    Log.d(TAG, "sendNotif: service notif lg");
                    try {
                        Log.sendLogsToAmazon(this, "n");
                    } catch (Exception e) {
                        Log.e("FCM Service", "handleData E123: " + e.getMessage());
                    }
                } break;
            }
        } catch (Exception e) {
            Log.e(TAG, "handleData E: " + e.getMessage());
        }
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        Log.d(TAG, "onNewToken: " + newToken);

        try {
            // The token is kept under preference key "notif_1d"; a failed save is only logged.
            Crm.savePrefsByKey(getApplication(), "notif_1d", newToken);
        } catch (Exception e) {
            Log.e(TAG, "onNewToken E:" + e.getMessage());
        }
    }

}
