/*
 * Stand-in for Firebase Cloud Messaging's client. Google's push service can't be had here:
 * the device's token is made once, kept in the app's preferences, and handed out as the
 * real client would.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        Context app = ActivityThread.currentApplication();
        if (app == null) return new Task<>(null, new IllegalStateException("no application"));
        SharedPreferences p = app.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        String token = p.getString("token", null);
        if (token == null) {
            token = "push-" + UUID.randomUUID();
            p.edit().putString("token", token).commit();
        }
        return new Task<>(token, null);
    }
}
