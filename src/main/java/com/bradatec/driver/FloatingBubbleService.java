/*
 * Runs a foreground service that, while the driver is online, keeps a draggable overlay bubble on
 * screen. It also sends location fixes over HTTP, holds a Socket.IO connection for ride offers and
 * duty events, and re-registers the driver on a fixed timer. onCreate posts the foreground
 * notification, then reads the session; only when the driver is online does it build the bubble,
 * start location updates, connect the socket and schedule the ping loop. Each later start command,
 * loop tick and task removal re-reads the online flag and shuts the service down once it is false.
 * The location listener, socket callbacks and main-thread loop share currentLat/currentLng, the
 * driver session fields and isDriverOnline. Incoming offers are acknowledged on the socket, then
 * either handed to OfferCenter or shown as a full-screen notification plus IncomingRideActivity.
 */
package com.bradatec.driver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.bradatec.driver.engine.AppForeground;
import com.bradatec.driver.engine.OfferCenter;
import com.bradatec.driver.engine.SessionGuard;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class FloatingBubbleService extends Service {

    /**
     * Channel for the foreground notice; createBubbleNotificationChannel must register it before
     * createNotification's notification is posted on API 26+.
     */
    private static final String BUBBLE_CHANNEL_ID = "DriverBubbleChannel_v1";
    /**
     * onCreate and the REPOST_NOTICE branch of onStartCommand both use this id, so a repost
     * replaces the same ongoing notice instead of adding a second one.
     */
    private static final int BUBBLE_NOTIFICATION_ID = 6789;
    /**
     * Shared by the HTTP location endpoint and the Socket.IO connection, so both talk to the same
     * host.
     */
    private static final String SERVER_BASE_URL = "https://driver-dispatch.example";

    /**
     * These three stay null until initBubbleUI runs, which happens only when the driver is online
     * in onCreate; showBubble, hideBubble and onTaskRemoved therefore null-check them.
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private FrameLayout bubbleContainer;

    /**
     * Tracks whether bubbleContainer is currently added to windowManager, so the view is never
     * added twice or removed while detached; it changes inside main-looper runnables and in
     * onTaskRemoved.
     */
    private boolean isBubbleAttached = false;
    private LocationManager locationManager;
    private LocationListener locationListener;

    // WebSocket engine
    private Socket bubbleSocket;

    // Live background ticking engine
    private Handler engineHandler;
    /**
     * Kept as a field so onDestroy can remove the pending tick; the runnable reschedules itself,
     * so one removal stops the loop.
     */
    private Runnable engineRunnable;

    // Period of the online ping loop.
    private static final long PING_PERIOD_MS = 8_000L;

    /**
     * Last fix from the location listener; 0.0 means no fix yet. Senders require both values to be
     * non-zero, so a fix with latitude 3.1 and longitude 0.0 is also treated as no fix and is not
     * sent.
     */
    private double currentLat = 0.0;
    private double currentLng = 0.0;

    // True only while the driver is ONLINE. When false every
    // register/ping/location path below no-ops and the service shuts down.
    private boolean isDriverOnline = true;

    /**
     * Reads the locally-persisted driver online flag. Prefers the native
     * "native_driver_online" key and falls back to the Capacitor
     * "driver_persistent_online_state" key, then to the given fallback.
     */
    public static boolean readOnlineFlag(Context c, boolean fallback) {
        // If the native key holds a non-boolean, getBoolean throws ClassCastException; the catch
        // then returns the fallback.
        try {
            SharedPreferences prefs =
                    c.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            if (prefs.contains("native_driver_online")) {
                return prefs.getBoolean("native_driver_online", fallback);
            }
            // No native mirror yet — fall back to the Capacitor Preferences key.
            Object v = prefs.getAll().get("driver_persistent_online_state");
            if (v instanceof Boolean) return (Boolean) v;
            // A non-Boolean value is compared as text, so a stored "TRUE" gives true while "1" or
            // "yes" gives false.
            if (v != null) return "true".equalsIgnoreCase(String.valueOf(v));
        } catch (Exception ignored) {}
        return fallback;
    }

    /** Removes the bubble, drops the foreground notification and stops the service. */
    private void shutDownBecauseOffline() {
        // hideBubble only posts the detach to the main looper, so the view is removed after this
        // method returns; stopForeground(true) also removes the ongoing notice.
        hideBubble();
        try { stopForeground(true); } catch (Exception ignore) {}
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reads the session before anything else, so isDriverOnline reflects persisted state
        // before the online engines are started.
        loadDriverSession();
        // Partial WakeLock: keep the CPU awake so the ping/socket loops keep
        // ticking with the screen off.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                // Acquired before the online check, so it is also taken when the service shuts
                // down at once; onDestroy releases it if it is still held.
                bubbleWakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "67Cabs:BubbleEngineLock");
                // 12h safety timeout; released on destroy.
                bubbleWakeLock.acquire(12 * 60 * 60 * 1000L);
            }
        } catch (Exception ignore) {}
        // The channel must exist before startForeground posts a notification on it on API 26+.
        createBubbleNotificationChannel();
        Notification notification = createNotification();
        // The foreground notification is posted on every start, online or
        // offline; the online-only work below is gated on isDriverOnline.
        try {
            // From API 34 startForeground takes an explicit foreground service type; this passes
            // the special-use type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(BUBBLE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(BUBBLE_NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // When the service cannot enter the foreground, it stops here and none of the engines,
            // loops or overlays are started.
            Log.e("BUBBLE", "startForeground failed", e);
            stopSelf();
            return;
        }
        if (!isDriverOnline) {
            shutDownBecauseOffline();
            return;
        }
        // Order matters: the UI is built first so a later SHOW_BUBBLE finds views to attach; the
        // ping loop starts last and its first tick comes 2 s later.
        initBubbleUI();
        startLocationEngine();
        initBubbleSocket();
        startContinuousPingLoop();
    }

    /**
     * Held for up to 12 hours from onCreate; released in onDestroy.
     */
    private PowerManager.WakeLock bubbleWakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground notice is re-posted when it is swiped away; re-confirm
        // the foreground state for that repost action.
        if (intent != null && "REPOST_NOTICE".equals(intent.getAction())) {
            // This branch runs before the duty check, so an offline driver's swipe still reposts
            // the notice; shutDownBecauseOffline then removes it again through
            // stopForeground(true).
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(BUBBLE_NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else {
                    startForeground(BUBBLE_NOTIFICATION_ID, createNotification());
                }
            } catch (Exception ignored) {}
        }
        // Re-assert duty on every start so an offline driver never brings the
        // online engines back.
        loadDriverSession();
        if (!isDriverOnline) {
            shutDownBecauseOffline();
            // START_NOT_STICKY keeps the OS from recreating an offline service after it is killed.
            return START_NOT_STICKY;
        }
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if ("FORCE_EXPAND_RIDE".equals(action)) {
                // A service context can only start an activity with FLAG_ACTIVITY_NEW_TASK;
                // REORDER_TO_FRONT brings an existing home screen forward instead of stacking a
                // new one.
                Intent mainIntent = new Intent(this, NativeHomeActivity.class);
                mainIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                );
                startActivity(mainIntent);
            } else if ("SHOW_BUBBLE".equals(action)) {
                showBubble();
            } else if ("HIDE_BUBBLE".equals(action)) {
                hideBubble();
            }
        }
        // Sticky so the OS restarts the service if it kills it while online.
        return START_STICKY;
    }

    private void showBubble() {
        // The bubble only appears while the driver is ONLINE.
        loadDriverSession();
        if (!isDriverOnline) return;
        // Both showBubble and hideBubble post to the main looper, so attach and detach run in call
        // order on one thread and isBubbleAttached is only read and written there.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AppForeground.isFront()) return; // never draw the bubble in-app
            if (windowManager != null && bubbleContainer != null && !isBubbleAttached) {
                try {
                    // Without overlay permission the view is not added and isBubbleAttached stays
                    // false, so a later SHOW_BUBBLE retries; any other addView failure is
                    // swallowed the same way.
                    if (Settings.canDrawOverlays(this)) {
                        bubbleContainer.setVisibility(View.VISIBLE);
                        windowManager.addView(bubbleContainer, params);
                        isBubbleAttached = true;
                    }
                } catch (Exception ignored) {}
            }
        });
    }

    private void hideBubble() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (windowManager != null && bubbleContainer != null && isBubbleAttached) {
                try {
                    // The container is hidden before removal and shown again before each addView
                    // in showBubble, so the same view object is reused across attach cycles.
                    bubbleContainer.setVisibility(View.GONE);
                    windowManager.removeView(bubbleContainer);
                    isBubbleAttached = false;
                } catch (Exception ignored) {}
            }
        });
    }

    private Notification createNotification() {
        Intent notificationIntent = new Intent(this, NativeHomeActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent;
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, BUBBLE_CHANNEL_ID)
                .setContentTitle("67 Cabs Driver Active")
                .setContentText("फ्लोटिंग बबल और बैकग्राउंड रडार लाइव है...")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                // Re-posts itself if it's swiped away.
                .setDeleteIntent(StickyNotice.repost(this, FloatingBubbleService.class, "REPOST_NOTICE"))
                .setOngoing(true)
                .build();
    }

    /**
     * Session fields start empty; loadDriverSession keeps the previous value for any key the
     * session JSON lacks, because each optString falls back to the current field.
     */
    private String driverId = "";
    private String driverName = "";
    private String vehicleNo = "";
    private String cabType = "";
    private String upiId = "";

    /**
     * The session JSON is looked up in this order: "67_driver_session" in CapacitorStorage, then
     * the same key with a "CapacitorStorage." prefix, then the app's default preferences file. If
     * the string is malformed, the JSONObject constructor throws and everything after it is
     * skipped, including readOnlineFlag. The session fields and isDriverOnline then keep their
     * previous values.
     */
    private void loadDriverSession() {
        try {
            SharedPreferences prefs = getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            String sessionStr = prefs.getString("67_driver_session", null);
            if (sessionStr == null) sessionStr = prefs.getString("CapacitorStorage.67_driver_session", null);
            if (sessionStr == null) {
                SharedPreferences appPrefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
                sessionStr = appPrefs.getString("67_driver_session", null);
            }
            if (sessionStr != null) {
                JSONObject json = new JSONObject(sessionStr);
                driverId = json.optString("driverId", driverId);
                driverName = json.optString("name", driverName);
                vehicleNo = json.optString("vehicleNo", vehicleNo);
                cabType = json.optString("cabType", cabType);
                upiId = json.optString("upiId", upiId);
                // Only a session that has the key changes the flag here; optBoolean defaults to
                // true when the value is not a boolean.
                if (json.has("isOnline")) isDriverOnline = json.optBoolean("isOnline", true);
            }
            // A session without "driverId" (or no session at all) falls back to a plain "driverId"
            // entry in CapacitorStorage.
            if (driverId.isEmpty()) {
                driverId = prefs.getString("driverId", "");
            }

            // The persisted online flag overrides the session snapshot; the
            // session value is only the fallback.
            isDriverOnline = readOnlineFlag(this, isDriverOnline);
        } catch (Exception ignored) {}
    }

    private void initBubbleUI() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // TYPE_APPLICATION_OVERLAY is the only overlay type allowed for apps from API 26; older
        // releases use TYPE_PHONE.
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // 64 dp converted to pixels, e.g. density 2.75 gives (int) 176.0 = 176 px square.
        int sizePx = (int) (64 * getResources().getDisplayMetrics().density);

        params = new WindowManager.LayoutParams(
                sizePx,
                sizePx,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // With TOP|START gravity, params.x and params.y are offsets from the top-left corner,
        // which the drag clamping in setupDragAndClick assumes.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 24;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Starts a third of the way down, e.g. 2400 px tall gives y = 800, with x fixed at 24 px
        // from the left edge.
        params.y = metrics.heightPixels / 3;

        bubbleContainer = new FrameLayout(this);
        GradientDrawable circleDrawable = new GradientDrawable();
        circleDrawable.setShape(GradientDrawable.OVAL);
        circleDrawable.setColor(Color.parseColor("#0A84FF"));
        circleDrawable.setStroke((int) (3 * metrics.density), Color.parseColor("#1E2227"));
        bubbleContainer.setBackground(circleDrawable);
        bubbleContainer.setElevation(8 * metrics.density);

        TextView text = new TextView(this);
        text.setText("67");
        text.setTextColor(Color.parseColor("#FFFFFF"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setGravity(Gravity.CENTER);
        text.setLetterSpacing(-0.05f);
        // The label fills the whole container and is centered, so the circle background and text
        // stay aligned at any size.
        bubbleContainer.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setupDragAndClick();
    }

    private void setupDragAndClick() {
        bubbleContainer.setOnTouchListener(new View.OnTouchListener() {
            // These fields live in the single listener instance and are overwritten on each
            // ACTION_DOWN, so they always describe the current gesture.
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;
            private long touchStartTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        touchStartTime = System.currentTimeMillis();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        // Clamped so the bubble stays fully on screen: on a 1080 px wide screen
                        // with a 176 px bubble, x stays within 0..904, and dragging 1000 px right
                        // from x = 24 gives 1024, clamped to 904.
                        params.x = Math.max(0, Math.min(metrics.widthPixels - params.width, initialX + (int) (event.getRawX() - initialTouchX)));
                        params.y = Math.max(0, Math.min(metrics.heightPixels - params.height, initialY + (int) (event.getRawY() - initialTouchY)));
                        // updateViewLayout throws on a view that is not attached, so moves while
                        // detached only change params, which the next addView then uses.
                        if (isBubbleAttached && windowManager != null) {
                            try {
                                windowManager.updateViewLayout(bubbleContainer, params);
                            } catch (Exception ignored) {}
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        long duration = System.currentTimeMillis() - touchStartTime;
                        float diffX = Math.abs(event.getRawX() - initialTouchX);
                        float diffY = Math.abs(event.getRawY() - initialTouchY);
                        // A tap is a touch under 250 ms that moved under 15 px on each axis, e.g.
                        // 180 ms and 10 px opens the app; a longer or wider gesture only ends the
                        // drag.
                        if (duration < 250 && diffX < 15 && diffY < 15) {
                            openDriverApp();
                        }
                        return true;
                }
                // Other actions such as ACTION_CANCEL are not consumed.
                return false;
            }
        });
    }

    private void openDriverApp() {
        Intent intent = new Intent(this, NativeHomeActivity.class);
        // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void startLocationEngine() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Each fix updates the shared coordinates and posts them at once; the ping loop also
        // resends the latest values every 8 s, so the server can get the same point twice.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                currentLat = location.getLatitude();
                currentLng = location.getLongitude();
                sendLocationHttp(currentLat, currentLng);
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        try {
            if (locationManager != null) {
                // Both providers feed the same listener at most every 4000 ms or 2 m. A provider
                // that is disabled now is never requested later. A missing location permission
                // makes requestLocationUpdates throw SecurityException, and the catch swallows it,
                // leaving the listener silent.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 2, locationListener);
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 2, locationListener);
            }
        } catch (Exception ignored) {}
    }

    private void sendLocationHttp(double lat, double lng) {
        // A new thread per fix, because Android forbids network I/O on the main thread, where the
        // listener and the ping loop run.
        new Thread(() -> {
            try {
                URL url = new URL(SERVER_BASE_URL + "/api/driver/update-location");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // Request properties must be set before getOutputStream, which opens the
                // connection.
                NativeAuth.apply(conn, this);

                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                conn.setDoOutput(true);

                JSONObject payload = new JSONObject();
                payload.put("latitude", lat);
                payload.put("longitude", lng);
                // The driverId field is left out of the payload while no id has been loaded.
                if (!driverId.isEmpty()) payload.put("driverId", driverId);

                OutputStream os = conn.getOutputStream();
                byte[] input = payload.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
                os.close();

                // Reading the response code makes the request complete; the status itself is
                // ignored, and any failure is swallowed by the catch.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Websocket transport only, unlimited reconnect attempts with delays from 1 s growing to at
     * most 5 s, and a 20 s connect timeout. Any setup failure leaves bubbleSocket null or
     * unconnected, and every later socket path checks for that.
     */
    private void initBubbleSocket() {
        try {
            IO.Options options = new IO.Options();
            options.transports = new String[]{"websocket"};
            options.reconnection = true;
            options.reconnectionAttempts = Integer.MAX_VALUE;
            options.reconnectionDelay = 1000;
            options.reconnectionDelayMax = 5000;
            options.timeout = 20000;
            // Dispatch auth query.
            String socketAuth = NativeAuth.socketQuery(this);
            // The auth query is only set when NativeAuth returns one; otherwise the socket
            // connects without a query.
            if (socketAuth != null) { options.query = socketAuth; }

            bubbleSocket = IO.socket(SERVER_BASE_URL, options);

            // Socket.IO callbacks run on the client's event thread, not the main thread; each
            // connect re-binds listeners and registers the driver so the server-side room is
            // joined again after a reconnect.
            bubbleSocket.on(Socket.EVENT_CONNECT, args -> {
                attachSocketListeners();
                sendBubbleRegisterSocket();
            });

            bubbleSocket.on(Socket.EVENT_DISCONNECT, args -> {
                try { if (bubbleSocket != null) bubbleSocket.connect(); } catch (Exception ignored) {}
            });

            // Listeners are bound before connect so events sent right after the first connection
            // are not missed.
            attachSocketListeners();
            bubbleSocket.connect();
        } catch (Exception ignored) {}
    }

    /**
     * Called at setup, on each connect and on each register tick. Every event is unbound with off
     * before on, so repeated calls replace handlers instead of stacking duplicates that would fire
     * twice.
     */
    private void attachSocketListeners() {
        if (bubbleSocket == null) return;

        bubbleSocket.off("ride:new_offer");
        bubbleSocket.on("ride:new_offer", args -> {
            // Ride alerts are ignored while the driver is OFFLINE.
            if (!readOnlineFlag(this, isDriverOnline)) return;
            if (args.length > 0 && args[0] instanceof JSONObject) {
                JSONObject ride = (JSONObject) args[0];
                String targetDriver = ride.optString("targetDriverId", ride.optString("driverId", ""));
                // An offer is taken when it names no driver, when no local id is loaded, or when
                // ids match; e.g. target "D12" with local id "D7" is dropped silently.
                if (targetDriver.isEmpty() || driverId.isEmpty() || targetDriver.equals(driverId)) {
                    try {
                        String rideId = ride.optString("rideId", "");
                        // Prefers the local id, so the ack names this driver even when the
                        // payload's target was empty.
                        String targetId = (driverId != null && !driverId.isEmpty()) ? driverId : targetDriver;
                        JSONObject ackPayload = new JSONObject();
                        ackPayload.put("rideId", rideId);
                        ackPayload.put("driverId", targetId);
                        ackPayload.put("targetDriverId", targetId);
                        // The ack is emitted before the card is launched, so the server hears of
                        // receipt even if launching fails.
                        bubbleSocket.emit("offer:received_ack", ackPayload);
                    } catch (Exception ignored) {}
                    launchIncomingRide(ride);
                }
            }
        });

        // Every dismiss event from the server tears down the card for the
        // given ride and clears the ride alert notification.
        String[] dismissEvents = {
            "ride:dismiss_offer", "ride:cancelled", "ride:cancelled_by_rider_active",
            "force_dismiss_ride", "ride:declined_targeted", "ride:taken"
        };
        // Every listed event shares one handler; rideId stays empty when the payload is missing or
        // not a JSON object. 777 is the id launchIncomingRide posts the ride alert under.
        for (String ev : dismissEvents) {
            bubbleSocket.off(ev);
            bubbleSocket.on(ev, args -> {
                String rideId = "";
                try {
                    if (args.length > 0 && args[0] instanceof JSONObject)
                        rideId = ((JSONObject) args[0]).optString("rideId", "");
                } catch (Exception ignored) {}
                RideCardManager.dismiss(this, rideId);
                try {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) nm.cancel(777);
                } catch (Exception ignored) {}
            });
        }

        // Server-forced logout.
        bubbleSocket.off("driver:force_logout");
        // The optional "message" field becomes the reason; an empty string is passed when it is
        // absent.
        bubbleSocket.on("driver:force_logout", args -> {
            String reason = "";
            if (args.length > 0 && args[0] instanceof JSONObject)
                reason = ((JSONObject) args[0]).optString("message", "");
            SessionGuard.forceLogout(this, reason);
        });

        // Server reported a duty error → drop offline.
        bubbleSocket.off("driver:duty_error");
        bubbleSocket.on("driver:duty_error", args -> {
            String reason = "";
            if (args.length > 0 && args[0] instanceof JSONObject)
                reason = ((JSONObject) args[0]).optString("message", "");
            // Falls back to a fixed message when the server sent none.
            SessionGuard.goOffline(this, reason.isEmpty() ? "You were put offline. Open Wallet or Verification." : reason);
        });

        bubbleSocket.off("force-duty-offline");
        // This runs on the socket thread. Writing native_driver_online makes every later
        // readOnlineFlag call return false, because that key wins over the Capacitor one; the
        // shutdown is posted to the main looper where the bubble views live.
        bubbleSocket.on("force-duty-offline", args -> {
            // Mark offline, persist the offline flag, then shut the service down.
            isDriverOnline = false;
            getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
                    .edit().putBoolean("native_driver_online", false).apply();
            new Handler(Looper.getMainLooper()).post(this::shutDownBecauseOffline);
        });
    }

    /**
     * Registration needs a non-blank driverId and vehicleNo and a connected socket; the method
     * returns early otherwise, and each 8 s tick tries again.
     */
    private void sendBubbleRegisterSocket() {
        // Online registration, re-fired by the ping loop; must bail when OFFLINE.
        if (!readOnlineFlag(this, isDriverOnline)) return;
        if (driverId == null || driverId.trim().isEmpty()) return;
        if (vehicleNo == null || vehicleNo.trim().isEmpty()) return;
        if (driverId == null || driverId.isEmpty()) return;
        if (bubbleSocket == null || !bubbleSocket.connected()) return;
        try {
            // Listeners are re-bound on every call, so a tick also restores handlers.
            attachSocketListeners();
            JSONObject joinRoom = new JSONObject();
            joinRoom.put("driverId", driverId);
            // Emitted in a fixed order: join the private room, then ping alive, then the full
            // register record.
            bubbleSocket.emit("driver:join_private_room", joinRoom);

            JSONObject pingBody = new JSONObject();
            pingBody.put("driverId", driverId);
            // Coordinates are only attached once a fix exists, i.e. both values are non-zero.
            if (currentLat != 0 && currentLng != 0) {
                pingBody.put("lat", currentLat);
                pingBody.put("lng", currentLng);
            }
            bubbleSocket.emit("driver:ping_alive", pingBody);

            JSONObject regData = new JSONObject();
            regData.put("driverId", driverId);
            regData.put("name", driverName);
            regData.put("vehicleNo", vehicleNo);
            regData.put("cabType", cabType);
            regData.put("upiId", upiId);
            regData.put("status", "APPROVED");
            regData.put("isOnline", true);
            regData.put("sessionId", NativeAuth.sessionId(this));
            if (currentLat != 0 && currentLng != 0) {
                JSONObject loc = new JSONObject();
                loc.put("lat", currentLat);
                loc.put("lng", currentLng);
                regData.put("location", loc);
            }
            bubbleSocket.emit("driver:register", regData);
        } catch (Exception ignored) {}
    }

    private void startContinuousPingLoop() {
        // The loop runs on the main looper, so loadDriverSession and the isDriverOnline checks
        // here never overlap with showBubble's posted work.
        engineHandler = new Handler(Looper.getMainLooper());
        engineRunnable = new Runnable() {
            @Override
            public void run() {
                // Re-read duty every tick; when the driver went OFFLINE, stop
                // the service instead of pinging.
                loadDriverSession();
                if (!isDriverOnline) {
                    shutDownBecauseOffline();
                    return; // do NOT reschedule — loop dies with the service
                }
                // Both coordinates still at 0.0 mean no fix yet, so no position is sent.
                if (currentLat != 0 && currentLng != 0) sendLocationHttp(currentLat, currentLng);
                sendBubbleRegisterSocket();
                // Rescheduled only while online; with the 2000 ms start delay, ticks fall at 2 s,
                // 10 s, 18 s and so on.
                engineHandler.postDelayed(this, PING_PERIOD_MS);
            }
        };
        engineHandler.postDelayed(engineRunnable, 2000);
    }

    private void launchIncomingRide(JSONObject ride) {
        try {
            // Skip when OfferCenter already handled the offer.
            if (ride == null || OfferCenter.deliver(this, ride)) return;
            NativeAuth.report(this, driverId, "bubble_offer", "ride=" + ride.optString("rideId") + " launching the card");
            // Fare prefers totalFare, then estimatedFare, then the string "0".
            String fare = ride.optString("totalFare", ride.optString("estimatedFare", "0"));
            // This text feeds the notification only; the activity gets pickupText below, which
            // follows a different fallback chain.
            String pickupAddr = ride.optString("pickupName", ride.optString("pickupAddress", "New Ride Request"));

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Only wakes the screen when it is off; the 10 s timeout lets the lock release itself.
            if (pm != null && !pm.isInteractive()) {
                @SuppressWarnings("deprecation")
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "67Cabs:RidePopupWake"
                );
                wl.acquire(10000);
            }

            // IncomingRideActivity reads {driverId, rideId, pickup, drop, fare,
            // soundName, createdAt}.
            Intent rideIntent = new Intent(this, IncomingRideActivity.class);
            String pickupText = ride.optString("pickupName", "Pickup Point");
            JSONObject pickupObj = ride.optJSONObject("pickup");
            // A nested pickup object's "text" overrides pickupName when present.
            if (pickupObj != null) pickupText = pickupObj.optString("text", pickupText);
            String dropText = ride.optString("dropName", "Destination");
            JSONArray stops = ride.optJSONArray("stops");
            // The first stop's "text" replaces dropName; later stops are not used.
            if (stops != null && stops.length() > 0 && stops.optJSONObject(0) != null) {
                dropText = stops.optJSONObject(0).optString("text", dropText);
            }
            rideIntent.putExtra("rideId", ride.optString("rideId", ""));
            rideIntent.putExtra("driverId", driverId);
            rideIntent.putExtra("pickup", pickupText);
            rideIntent.putExtra("drop", dropText);
            rideIntent.putExtra("fare", fare);
            rideIntent.putExtra("soundName", ride.optString("soundName", "alert_uber"));
            // Falls back to the current time when the payload has no createdAt.
            rideIntent.putExtra("createdAt", ride.optLong("createdAt", System.currentTimeMillis()));
            rideIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            PendingIntent contentIntent = PendingIntent.getActivity(
                    this, (int) System.currentTimeMillis(), rideIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            String rideChannelId = "ride_alert_call_channel";
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created on every offer; for an id that already exists, Android keeps
            // the channel's existing importance and settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
                NotificationChannel ch = new NotificationChannel(
                        rideChannelId, "Incoming Ride Alert", NotificationManager.IMPORTANCE_HIGH
                );
                ch.enableVibration(true);
                ch.setBypassDnd(true);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }

            NotificationCompat.Builder nb = new NotificationCompat.Builder(this, rideChannelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("🚖 नई राइड बुकिंग: ₹" + fare)
                    .setContentText("📍 " + pickupAddr)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setFullScreenIntent(contentIntent, true)
                    .setAutoCancel(true);

            // Post the full-screen notification, then launch the ride screen.
            if (nm != null) nm.notify(777, nb.build());
            startActivity(rideIntent);
            NativeAuth.report(this, driverId, "bubble_card_started", "ok");
        } catch (Exception e) {
            // Any failure, including a missing optional system service, is reported instead of
            // thrown, so the socket callback thread keeps running.
            NativeAuth.report(this, driverId, "bubble_card_failed", String.valueOf(e));
        }
    }

    private void createBubbleNotificationChannel() {
        // IMPORTANCE_HIGH is fixed the first time the channel is created; changing it here has no
        // effect on devices that already have the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(BUBBLE_CHANNEL_ID, "Driver Bubble Service", NotificationManager.IMPORTANCE_HIGH);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) channel.setAllowBubbles(true);
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Runs when the user swipes the app's task away; the outcome depends only on the freshly read
     * online flag.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Re-read duty first. OFFLINE: tear the overlay down and stop.
        // ONLINE: schedule a restart that shows the bubble again.
        loadDriverSession();
        if (!isDriverOnline) {
            hideBubble();
            try {
                if (windowManager != null && bubbleContainer != null && isBubbleAttached) {
                    // removeViewImmediate detaches now, because hideBubble's posted runnable may
                    // run after stopSelf; when this succeeds, the posted runnable finds
                    // isBubbleAttached false and does nothing.
                    windowManager.removeViewImmediate(bubbleContainer);
                    isBubbleAttached = false;
                }
            } catch (Exception ignored) {}
            stopSelf();
        } else {
            try {
                Intent restartIntent = new Intent(getApplicationContext(), FloatingBubbleService.class);
                restartIntent.setPackage(getPackageName());
                restartIntent.setAction("SHOW_BUBBLE");
                // The restart sends SHOW_BUBBLE 1 s later; request code 101 with FLAG_ONE_SHOT
                // lets the PendingIntent fire only once.
                PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 101, restartIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                if (alarmManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // From API 31 exact alarms need permission, so without it an inexact alarm
                        // is set and the restart may come later than 1 s.
                        if (alarmManager.canScheduleExactAlarms()) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
                        }
                    } else {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
                    }
                }
            } catch (Exception ignored) {}
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Teardown order: detach the bubble, stop location updates, cancel the pending tick, close
        // the socket, then release the CPU wake lock.
        hideBubble();
        if (locationManager != null && locationListener != null) locationManager.removeUpdates(locationListener);
        if (engineHandler != null && engineRunnable != null) engineHandler.removeCallbacks(engineRunnable);
        if (bubbleSocket != null) {
            bubbleSocket.disconnect();
            // off() with no arguments drops every listener, including the connect and dismiss
            // handlers bound earlier.
            bubbleSocket.off();
        }
        if (bubbleWakeLock != null && bubbleWakeLock.isHeld()) {
            bubbleWakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * Static so other components can clear the ride alert without a service instance; it only
     * cancels notification 777.
     */
    public static void stopRideAlertSound(Context context) {
        try {
            NotificationManager mgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (mgr != null) mgr.cancel(777);
        } catch (Exception ignore) {}
    }
}
