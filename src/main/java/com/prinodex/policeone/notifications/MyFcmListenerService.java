/*
 * Receives Firebase Cloud Messaging data messages and turns each one that carries a parsable top
 * article into a system notification that opens MainActivity for that article. onMessageReceived
 * checks the user's notification setting and the payload, then parses the topArticle JSON. It
 * hands the article's id and title to sendNotification. That method builds the intent and the
 * notification, creates the channel on Android O and later, and posts the result.
 */
package com.prinodex.policeone.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.prinodex.policeone.R;
import com.prinodex.policeone.activity.MainActivity;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.UserInfo;

import java.util.Map;

import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmListenerService";

    /**
     * Channel for every notification posted here; it must match the NotificationChannel created in
     * sendNotification.
     */
    private static final String CHANNEL_ID_NEWS = "channel_id_news";
    private static final String GCM_FIELD_COUNT = "count";
    private static final String GCM_FIELD_ARTICLE = "topArticle";
    /**
     * Public, and also used as the Intent extra key for the article id, so a reader of that extra
     * can use this constant.
     */
    public static final String GCM_FIELD_ARTICLE_ID = "id";
    private static final String GCM_FIELD_ARTICLE_TITLE = "title";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> remoteData = message.getData();
        // Does nothing when notifications are off in UserInfo or the message has no data fields.
        if (!UserInfo.getNotificationStatus(this) || remoteData.size() <= 0) return;
        String topArticleJson = remoteData.get(GCM_FIELD_ARTICLE);
        // Expects topArticle to hold JSON like {"id": 123, "title": "..."}; a missing field, bad
        // JSON or any error while posting is caught and only logged, so no notification appears.
        try {
            JSONObject topArticle = new JSONObject(topArticleJson);
            sendNotification(topArticle.getLong(GCM_FIELD_ARTICLE_ID),
                    topArticle.getString(GCM_FIELD_ARTICLE_TITLE));
        } catch (Exception e) {
            // Logs the field name only, not the payload.
            Crashlytics.log(Log.ERROR, "GCM", "Failed to parse JSON object: " + GCM_FIELD_ARTICLE);
        }
    }

    private void sendNotification(long id, String content) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(GCM_FIELD_ARTICLE_ID, id);
        // A per-article action makes each intent distinct, so PendingIntent.getActivity with
        // request code 0 and no flags does not hand back an earlier PendingIntent still carrying
        // another article's id.
        intent.setAction(Configuration.PREFERENCES_NAME + String.valueOf(id));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder accountNotification = new NotificationCompat.Builder(this, CHANNEL_ID_NEWS)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(getNotificationLargeIcon(R.drawable.ic_launcher))
                .setContentTitle(getApplicationName())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setDefaults(Notification.DEFAULT_SOUND
                        | Notification.DEFAULT_LIGHTS
                        | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setContentText(content);
        accountNotification.setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating a channel that already exists is harmless,
        // so this runs for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_NEWS,
                    "News", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(notificationChannel);
        }
        // The notification id is the title's hash: a second message with the same title replaces
        // the first, while different titles stack.
        manager.notify(content.hashCode(), accountNotification.build());
    }

    private String getApplicationName() {
        return getString(getApplicationInfo().labelRes);
    }

    /**
     * Scales the launcher bitmap to the platform's large-icon size in pixels; false turns off
     * filtering while scaling.
     */
    private Bitmap getNotificationLargeIcon(int resourceId) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), resourceId);
        Resources res = getResources();
        int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        return Bitmap.createScaledBitmap(icon, width, height, false);
    }
}
