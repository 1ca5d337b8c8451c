/*
 * Turns incoming cloud messages into status-bar notifications for a top article. onHandleIntent
 * checks the user's notification setting and the message type, then parses the topArticle JSON
 * string into an article id and title. It hands these to sendNotification, which builds a
 * notification that opens MainActivity with the id attached. Every path, including skipped and
 * unparseable messages, ends by completing the wakeful intent.
 */
package com.prinodex.policeone.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.prinodex.policeone.R;
import com.prinodex.policeone.activity.MainActivity;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

	NotificationCompat.Builder builder;
    public static final String GCM_FIELD_ARTICLE_ID = "id";

	private static final String GCM_FIELD_ARTICLE = "topArticle";
	private static final String GCM_FIELD_ARTICLE_TITLE = "title";
	private static final String GCM_FIELD_COUNT = "count";

	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		boolean notificationStatus = UserInfo.getNotificationStatus(this);

		// Empty extras or notifications switched off by the user skip all work, but control still
		// falls through to the wakeful completion below.
		if (!extras.isEmpty() && notificationStatus) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

				String topArticle = extras.getString(GCM_FIELD_ARTICLE);

				try {

					// A missing or malformed topArticle, or one lacking an integer id or a title,
					// raises JSONException and produces no notification.
					JSONObject jsonObj = new JSONObject(topArticle);
					int articleId = jsonObj.getInt(GCM_FIELD_ARTICLE_ID);
					String articleTitle = jsonObj.getString(GCM_FIELD_ARTICLE_TITLE);
					sendNotification(articleId, articleTitle);

				} catch (JSONException e) {

					// Only the field name is logged, not the payload that failed to parse.
					Crashlytics.log(Log.ERROR, "GCM", "Failed to parse JSON object: "+GCM_FIELD_ARTICLE);
					
				}

			}
			
		}

		// Runs on every path so the wake lock taken when this service was started is released.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(int id, String msg) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(this, MainActivity.class);
        // The id is widened to long, so the receiving activity has to read it back as a long
        // extra.
        notificationIntent.putExtra(GCM_FIELD_ARTICLE_ID, (long) id);
        // Intent matching ignores extras, so with request code 0 and no flags every article would
        // share one PendingIntent. A per-article action, such as the prefix plus "42" for id 42,
        // keeps each notification opening its own article.
        notificationIntent.setAction(Configuration.PREFERENCES_NAME + String.valueOf(id));
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Bitmap largeIconBitmap = getNotificationLargeIcon(R.drawable.ic_launcher);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(largeIconBitmap)
                .setContentTitle(getApplicationName())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                .setAutoCancel(true).setContentText(msg);

        notificationBuilder.setContentIntent(contentIntent);
        // Using the article id as the notification id means a repeat message for the same article
        // replaces its notification instead of adding another.
        mNotificationManager.notify(id, notificationBuilder.build());
	}

	private String getApplicationName() {
		// Assumes the application label is a string resource rather than a literal label.
		int stringId = getApplicationInfo().labelRes;
		return getString(stringId);
	}

	private Bitmap getNotificationLargeIcon(int drawableId){
		Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(),
                drawableId);
		
		final Resources r = this.getResources();
		
		final int height = (int) r
                .getDimension(android.R.dimen.notification_large_icon_height);
        final int width = (int) r
                .getDimension(android.R.dimen.notification_large_icon_width);
        
        // The launcher bitmap is resized to the platform's large-icon dimensions, without
        // filtering.
        return Bitmap.createScaledBitmap(iconBitmap, width, height, false);
	}
}
