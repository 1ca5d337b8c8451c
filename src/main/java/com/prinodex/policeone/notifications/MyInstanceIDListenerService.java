package com.prinodex.policeone.notifications;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.prinodex.policeone.data.UserInfo;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is updated; marks the token as unsent and
     * schedules a new registration.
     */
    @Override
    public void onTokenRefresh() {
        // The flag is cleared first so that processGcmRegistration does not skip the new token as
        // already sent.
        UserInfo.storeRegistrationInfo(this, false);
        Intent intent = new Intent(this, RegistrationIntentService.class);
        RegistrationIntentService.enqueueWork(this, intent);
    }
}
