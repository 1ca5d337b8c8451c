/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging): a message's data payload.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the String extras of a Bundle as the message data and drops any other value type; unlike
 * Firebase's getData, which leaves out reserved keys such as from, collapse_key and those starting
 * with google. or gcm., this stub keeps every String extra.
 */
public class RemoteMessage {
    private final Map<String, String> mData = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    mData.put(key, (String) value);
                }
            }
        }
    }

    public Map<String, String> getData() {
        return mData;
    }
}
