/*
 * Exercises the push notification paths under Robolectric. Firebase messages go straight to
 * MyFcmListenerService, while GCM messages pass through GcmBroadcastReceiver to GcmIntentService;
 * both post a notification built from the topArticle JSON extra. A tap is simulated by taking the
 * intent saved in the notification's content PendingIntent and giving it to MainActivity, either
 * at launch or as a new intent. The last test drives token registration through
 * MyInstanceIDListenerService and RegistrationIntentService against the shared SERVER, whose
 * outage switch makes the first subscription fail. The setup fetches the application and the
 * NotificationManager the tests inspect.
 */
package com.prinodex.policeone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.prinodex.policeone.activity.MainActivity;
import com.prinodex.policeone.data.UserInfo;
import com.prinodex.policeone.notifications.GcmBroadcastReceiver;
import com.prinodex.policeone.notifications.GcmIntentService;
import com.prinodex.policeone.notifications.MyFcmListenerService;
import com.prinodex.policeone.notifications.MyInstanceIDListenerService;
import com.prinodex.policeone.notifications.RegistrationIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends TestSupport {
    /**
     * Payload a notification is built from. Its id 1007 becomes the notification id and the
     * article a tap opens.
     */
    private static final String TOP_ARTICLE = "{\"id\": 1007, \"title\": \"Budget talks continue\"}";

    private Application app;
    private NotificationManager notifications;

    @Before
    public void notifications() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void firebaseMessagePostsTheTopArticleUnlessSwitchedOffOrMalformed() {
        deliverFirebase(TOP_ARTICLE);
        // The notification is posted on the news channel, titled with the app name, with the
        // article title as its text.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("channel_id_news", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals("Budget talks continue", shadowOf(notification).getContentText().toString());

        // JSON without an id is logged under the GCM tag and posts nothing, so the count stays at
        // 1.
        deliverFirebase("{\"title\": \"no id\"}");
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(ShadowLog.getLogsForTag("GCM").get(0).msg.contains("Failed to parse JSON object"));

        // With notifications switched off in the stored settings, a valid message also posts
        // nothing.
        UserInfo.storeNotificationStatus(app, false);
        deliverFirebase("{\"id\": 1008, \"title\": \"Leadership lessons from the field\"}");
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void gcmMessageGoesThroughTheReceiverToTheService() {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("topArticle", TOP_ARTICLE);
        // The manifest routes the message to the receiver, which the system then calls.
        assertEquals(GcmBroadcastReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(message, 0).get(0).activityInfo.name);
        // The receiver is called directly after the manifest check. It starts GcmIntentService and
        // takes a wake lock that stays held until the service's work ends.
        new GcmBroadcastReceiver().onReceive(app, message);
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Runs the service with the forwarded intent. Once the notification with id 1007 is
        // posted, the wake lock must be released.
        Robolectric.buildService(GcmIntentService.class, work).create().startCommand(0, 1);
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getNotification(1007);
        assertEquals("Budget talks continue", shadowOf(notification).getContentText().toString());
        waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());

        // Tapping it opens the article once the launch sign-in has finished.
        MainActivity activity = launch(tap(notification)).get();
        // The article loads only after the launch sign-in finishes. getIntent then returns null,
        // so the tap is consumed.
        waitFor(() -> html(activity.findViewById(R.id.article_web_view)).contains("Full story of article 1007"));
        assertNull(activity.getIntent());
    }

    @Test
    public void tappingANotificationBringsBackTheRunningApp() {
        deliverFirebase(TOP_ARTICLE);
        ActivityController<MainActivity> controller = launch();
        assertNull(sideFragment(controller.get()));

        // The tap reaches the already running activity as a new intent rather than a fresh launch,
        // and the article must still open.
        controller.newIntent(tap(shadowOf(notifications).getAllNotifications().get(0)));
        settle();
        waitFor(() -> html(controller.get().findViewById(R.id.article_web_view)).contains("Full story of article 1007"));
    }

    @Test
    public void tokenRefreshSubscribesTheTokenOnce() {
        // An array lets the anonymous receiver count REGISTRATION_COMPLETE broadcasts.
        int[] completions = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completions[0]++;
            }
        }, new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
        String token = FirebaseInstanceId.getInstance().getToken();
        List<String> subscribed = SERVER.getSubscribedTokens();
        // Subscriptions the server recorded before this test; exactly one more may be added.
        int before = subscribed.size();

        // The first try fails with the server down and leaves the token unsent.
        UserInfo.storeRegistrationInfo(app, true);
        // Even with registration info stored, a refresh leaves the token marked unsent and
        // schedules job 1000 instead of registering inline.
        Robolectric.buildService(MyInstanceIDListenerService.class,
                new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)).create().startCommand(0, 1);
        assertFalse(UserInfo.isSentTokenToServer(app));
        assertEquals(1000, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        RegistrationIntentService service = Robolectric.setupService(RegistrationIntentService.class);
        SERVER.setOutage(true);
        // Called by hand during the outage, the subscription fails and the sent flag stays false,
        // yet REGISTRATION_COMPLETE is still broadcast once.
        service.processGcmRegistration(service);
        settle();
        assertFalse(UserInfo.isSentTokenToServer(app));
        assertEquals(1, completions[0]);

        SERVER.setOutage(false);
        // Called twice after recovery. Only one call subscribes and broadcasts, so the server
        // gains exactly one entry, the current token, and the count reaches 2.
        service.processGcmRegistration(service);
        service.processGcmRegistration(service);
        settle();
        assertTrue(UserInfo.isSentTokenToServer(app));
        assertEquals(before + 1, subscribed.size());
        assertEquals(token, subscribed.get(before));
        assertEquals(2, completions[0]);
    }

    /**
     * Starts a fresh MyFcmListenerService with a messaging-event intent carrying the payload.
     */
    private void deliverFirebase(String topArticle) {
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("topArticle", topArticle);
        Robolectric.buildService(MyFcmListenerService.class, message).create().startCommand(0, 1);
    }

    private static Intent tap(Notification notification) {
        // Returns the intent wrapped in the notification's content PendingIntent, which is what a
        // tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
