package com.bradatec.driver;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Single source of truth for native driver authentication.
 *
 * Reads the runtime token that the web bundle persists in Capacitor's
 * SharedPreferences store, trying the bare key first and then the
 * "CapacitorStorage." prefixed key. Native services that need to reach a
 * protected endpoint should route their header/token lookup through here.
 */
public final class NativeAuth {

    private static final String KEY = "67_app_token";

    private NativeAuth() {}

    /** The current runtime JWT, or "" if none has ever been stored. Never throws. */
    public static String token(Context context) {
        if (context == null) return "";
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            String t = prefs.getString(KEY, "");
            // The prefixed key is read only when the bare key is missing or empty, so a non-empty
            // bare value always wins.
            if (t == null || t.isEmpty()) t = prefs.getString("CapacitorStorage." + KEY, "");
            // A whitespace-only token trims to "", which apply and socketQuery treat as no token.
            return t == null ? "" : t.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Adds {@code Authorization: Bearer <token>} to the connection if a token
     * exists. A no-op (header omitted) when there is no token.
     */
    public static void apply(HttpURLConnection c, Context context) {
        try {
            String t = token(context);
            if (c != null && !t.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + t);
        } catch (Exception ignored) {}
    }

    /**
     * The persisted session id: the stored {@code 67_driver_sid} value (bare or
     * prefixed key), otherwise the {@code sessionId} field of the stored
     * {@code 67_driver_session} JSON object. Returns "" when nothing persisted a
     * sessionId.
     */
    public static String sessionId(Context context) {
        if (context == null) return "";
        try {
            SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            String sid = sp.getString("67_driver_sid", "");
            if (sid == null || sid.isEmpty()) {
                sid = sp.getString("CapacitorStorage.67_driver_sid", "");
            }
            if (sid == null || sid.isEmpty()) {
                String json = sp.getString("67_driver_session", "");
                if (json == null || json.isEmpty()) {
                    json = sp.getString("CapacitorStorage.67_driver_session", "");
                }
                if (json != null && !json.isEmpty()) {
                    // A missing sessionId field gives ""; malformed JSON throws and the method
                    // returns "".
                    sid = new JSONObject(json).optString("sessionId", "");
                }
            }
            return sid == null ? "" : sid.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The token as a Socket.IO handshake query fragment ({@code token=<jwt>}),
     * or null when there is no token.
     */
    public static String socketQuery(Context context) {
        try {
            String t = token(context);
            if (t.isEmpty()) return null;
            // The token is URL-encoded so its characters cannot break the query string.
            return "token=" + URLEncoder.encode(t, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fire-and-forget remote diagnostic. POSTs the given step to the protected
     * /driver/fcm-diag endpoint with the Bearer token. Runs on a background
     * thread, swallows every error, never blocks the caller.
     */
    static void report(Context context, final String driverId, final String step, final String detail) {
        if (context == null) return;
        // The thread keeps only the application context, never the caller's context.
        final Context app = context.getApplicationContext();
        // JSONObject.put with a null value removes the key, so nulls become "" and every field is
        // always sent.
        final String d = driverId == null ? "" : driverId;
        final String s = step == null ? "" : step;
        final String det = detail == null ? "" : detail;
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("https://app.ridehub.example/api/driver/fcm-diag").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Headers must be set before getOutputStream opens the connection; after that
                // setRequestProperty throws, apply swallows it, and the request would go out
                // without a token.
                apply(conn, app);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                JSONObject body = new JSONObject();
                body.put("driverId", d); body.put("step", s); body.put("detail", det); body.put("app", "2.56");
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();
                // Reading the status makes the request complete before disconnect; the code itself
                // is discarded.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) {}
        }).start();
    }

}
