/*
 * Stand-in for FCM's RemoteMessage (not served by a registry): the data payload of one message, read from the
 * extras of the intent that delivers it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras == null) return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")) data.put(key, (String) value);
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
