/*
 * Stand-in for Firebase Cloud Messaging's service base class. Google's push service can't be
 * had here: a message is handed to onMessageReceived by whoever delivers it (tests, or the
 * system starting the service), and a new token to onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
