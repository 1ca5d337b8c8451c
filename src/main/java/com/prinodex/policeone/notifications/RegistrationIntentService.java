/*
 * Sends this device's Firebase token to the app's subscription endpoint in the background, and
 * skips the send while UserInfo records it as already sent. Work enters through enqueueWork and
 * runs in onHandleWork. The outcome is stored in UserInfo and announced by a local broadcast.
 */
package com.prinodex.policeone.notifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.prinodex.policeone.data.ApiClient;
import com.prinodex.policeone.data.Configuration;
import com.prinodex.policeone.data.UserInfo;

public class RegistrationIntentService extends JobIntentService {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    private static final String NOTIFICATION_API_URL = Configuration.API_HOST + "notifications/subscribe/gcm";
    private static final String[] TOPICS = {"global"};
    private static final String TAG = "RegIntentService";
    private static final String SENDER_ID = "YOUR_SENDER_ID";
    private static final int JOB_ID = 1000;

    /**
     * A fixed job id is used so every enqueue for this service goes to the same JobIntentService
     * job.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, RegistrationIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        processGcmRegistration(this);
    }

    public void processGcmRegistration(Context context) {
        if (!UserInfo.isSentTokenToServer(context)) doRegistration(context);
    }

    /**
     * The flag is set true only if getToken and the post both finish without throwing; any
     * exception sets it false, so a later run tries again. The broadcast below is sent in both
     * cases, so receivers must check UserInfo to learn whether it worked.
     */
    private void doRegistration(Context context) {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.i(TAG, "GCM Registration Token received");
            sendRegistrationToServer(token);
            // Remember that the token has been sent to the server.
            UserInfo.storeRegistrationInfo(context, true);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            UserInfo.storeRegistrationInfo(context, false);
        }
        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Sends the registration token to the notification subscription endpoint.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        ApiClient.postNotificationSubscribe(NOTIFICATION_API_URL, token);
    }
}
