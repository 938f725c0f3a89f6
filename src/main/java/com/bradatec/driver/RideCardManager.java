package com.bradatec.driver;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks ride ids that have been dismissed and broadcasts a dismiss event
 * so that any open ride card can be hidden.
 */
public class RideCardManager {

    // Broadcast action to dismiss an open ride card
    public static final String ACTION_DISMISS = "com.bradatec.driver.ACTION_DISMISS_RIDE";

    // Rides known to be cancelled — persists for the process lifetime
    private static final Set<String> cancelledIds = new HashSet<>();

    /** Returns true if the given ride id has been dismissed. */
    public static synchronized boolean isCancelled(String rideId) {
        // Null and empty ids never count as cancelled, even if one was passed to dismiss.
        return rideId != null && !rideId.isEmpty() && cancelledIds.contains(rideId);
    }

    /**
     * Marks the ride as cancelled and broadcasts ACTION_DISMISS within this
     * package so that a card already shown for it can be hidden.
     */
    public static synchronized void dismiss(Context context, String rideId) {
        // Blank ids are neither recorded nor broadcast.
        if (rideId == null || rideId.isEmpty()) return;
        cancelledIds.add(rideId);
        // Keep list from growing unboundedly — flush when >50 entries
        if (cancelledIds.size() > 50) {
            // The 51st distinct id wipes all earlier ones, so isCancelled turns false for them;
            // repeat ids don't grow the set.
            cancelledIds.clear();
            cancelledIds.add(rideId); // re-add the latest
        }
        // A failed broadcast is swallowed; the id stays marked cancelled.
        try {
            Intent intent = new Intent(ACTION_DISMISS);
            // Limits delivery to receivers in this app's own package.
            intent.setPackage(context.getPackageName());
            intent.putExtra("rideId", rideId);
            context.sendBroadcast(intent);
        } catch (Exception ignored) {}
    }
}
