/*
 * Wraps an intent that targets the given service class with the given action in a PendingIntent,
 * using a foreground-service PendingIntent on API 26 and later and a plain service one below that.
 */
package com.bradatec.driver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Builds a PendingIntent that restarts a service with the given action. */
public final class StickyNotice {

    private StickyNotice() {}

    public static PendingIntent repost(Context context, Class<?> serviceClass, String action) {
        Intent intent = new Intent(context, serviceClass).setAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request code is 9101 plus the simple class name's length; for example, a class
            // named LocationService (15 characters) gets 9116.
            return PendingIntent.getForegroundService(
                    context, 9101 + serviceClass.getSimpleName().length(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getService(
                context, 9101 + serviceClass.getSimpleName().length(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
