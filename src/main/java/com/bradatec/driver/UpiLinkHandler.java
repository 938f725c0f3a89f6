/*
 * Recognises payment deep links by scheme prefix, ignoring case, and launches them in an external
 * activity. isUpiLink gates handle, which either parses an intent: URI or builds a plain VIEW
 * intent, then starts it in a new task. handle returns false only when isUpiLink rejects the URL,
 * including null. It returns true for every recognised link even when the launch fails, and shows
 * a toast instead of throwing.
 */
package com.bradatec.driver;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens UPI and intent: deep links in an external app. */
public final class UpiLinkHandler {

    private UpiLinkHandler() {}

    public static boolean isUpiLink(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        return lower.startsWith("upi:")
                || lower.startsWith("gpay:")
                || lower.startsWith("tez:")
                || lower.startsWith("phonepe:")
                || lower.startsWith("paytmmp:")
                || lower.startsWith("credpay:")
                || lower.startsWith("bhim:")
                || lower.startsWith("intent:");
    }

    public static boolean handle(Context context, String url) {
        if (!isUpiLink(url)) return false;
        try {
            Intent intent;
            if (url.toLowerCase().startsWith("intent:")) {
                // Parsed intent: URIs are marked browsable, and their explicit component and
                // selector are cleared, so the system resolves them through intent filters rather
                // than a component named in the URL.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // NEW_TASK lets startActivity work when the context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context,
                    "No UPI app found for this option. Please choose another payment method.",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context,
                    "Could not open the UPI app. Please try again.",
                    Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
