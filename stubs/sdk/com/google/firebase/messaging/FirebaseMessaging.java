/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not served by a registry). getToken() gives this
 * install's registration token as a play-services Task: made once, on first use, and kept in the app's
 * preferences until the app's data is cleared, as FCM's token is.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** Called by FirebaseInitProvider when the host starts the app. */
    public static synchronized void init(Context context) {
        instance = new FirebaseMessaging(context);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return instance;
    }

    public Task<String> getToken() {
        SharedPreferences pref = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = pref.getString("token", null);
        if (token == null) {
            token = "fcm-" + UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString("token", token).commit();
        }
        // The Task is already complete here, unlike FCM, whose token comes asynchronously from its
        // servers.
        return Tasks.forResult(token);
    }
}
