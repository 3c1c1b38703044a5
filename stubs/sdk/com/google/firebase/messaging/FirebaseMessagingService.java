/*
 * Stand-in for FCM's FirebaseMessagingService (not served by a registry). As with FCM, a message reaches the
 * app as an intent to the service that declares com.google.firebase.MESSAGING_EVENT, its data in the extras;
 * onMessageReceived runs on a worker thread, and the service stops itself afterwards.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Never called here; FCM calls it on each new token.
     */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(new RemoteMessage(intent == null ? null : intent.getExtras()));
                stopSelf(startId);
            }
        }, "Firebase-Messaging-Intent-Handle").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
