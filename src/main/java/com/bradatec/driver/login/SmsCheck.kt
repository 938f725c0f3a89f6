package com.bradatec.driver.login

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.ServiceState
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Driver-side SMS login helpers.
//
// Lists the device's active SIMs and sends the "67CABS <CODE>" login SMS from
// the chosen SIM, checking first that this SIM's own number (when it exposes
// one) matches the expected number.
//
// Permissions needed: SEND_SMS and READ_PHONE_STATE.
object SmsCheck {

    /**
     * subId is what send() takes; label is "SIM <slot + 1> (<carrier>)", so slot 0 shows as "SIM 1
     * (...)".
     */
    class Sim(val subId: Int, val label: String)

    /**
     * Both permissions must be granted. If either is missing, sims() returns an empty list and
     * send() returns NO_PERMISSION.
     */
    private fun has(c: Context): Boolean =
        c.checkSelfPermission(Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED &&
        c.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED

    /** Returns the SIMs that have an active subscriptionId on this device. */
    fun sims(c: Context): List<Sim> {
        if (!has(c)) return emptyList()
        // Any exception also yields an empty list, so a caller cannot tell "no active SIM" apart
        // from a failed query.
        return try {
            val sm = c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                as SubscriptionManager
            (sm.activeSubscriptionInfoList ?: emptyList()).map { i ->
                Sim(subId = i.subscriptionId,
                    label = "SIM ${i.simSlotIndex + 1} (${i.carrierName ?: ""})")
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Returns the last 10 digits of the SIM's number, or "" when fewer than 10 are known. For
     * example "+1 (555) 010-0199" gives digits "15550100199" and returns "5550100199".
     */
    private fun own(sub: SubscriptionManager,
                    i: SubscriptionInfo): String {
        // Primary: the SubscriptionManager phone-number API (API 33+).
        val fromSub = try {
            // Below API 33 this call is unavailable, so "" sends the lookup to the
            // subscription-record number.
            if (Build.VERSION.SDK_INT >= 33) sub.getPhoneNumber(i.subscriptionId) else ""
        } catch (_: Exception) { "" }
        // Fallback: the legacy subscription-record number.
        val raw = if (!fromSub.isNullOrEmpty() &&
                      fromSub.replace("[^0-9]".toRegex(), "").length >= 10) fromSub
                  else try { i.number } catch (_: Exception) { null } ?: ""
        val d = raw.replace("[^0-9]".toRegex(), "")
        return if (d.length >= 10) d.substring(d.length - 10) else ""
    }

    /** Sends the login SMS from the chosen SIM after checking that SIM's own
     *  number matches [expected]. Returns "SENT" on success, else a code:
     *  BAD_INPUT, NO_PERMISSION,
     *  WRONG_SIM (the SIM exposes a number different from [expected]),
     *  NO_SERVICE (that SIM has no network, or the radio is off),
     *  SENT_UNCONFIRMED (no send confirmation within 10 seconds), FAILED. */
    fun send(c: Context, to: String, text: String, subId: Int, expected: String): String {
        // to and expected must be exactly 10 digits. text must be "67CABS " followed by six
        // uppercase letters or digits.
        if (!to.matches("[0-9]{10}".toRegex()) ||
            !text.matches("67CABS [A-Z0-9]{6}".toRegex()) ||
            !expected.matches("[0-9]{10}".toRegex())) return "BAD_INPUT"
        if (!has(c)) return "NO_PERMISSION"

        // ── Pre-flight: does the chosen SIM carry our expected number AND is
        //    that SIM currently in service? If not, don't even attempt. ──
        try {
            val sm = c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                as SubscriptionManager
            for (i in (sm.activeSubscriptionInfoList ?: emptyList())) {
                // A negative subId means no SIM was picked, so every active SIM is checked and any
                // one exposing another number gives WRONG_SIM.
                if (subId >= 0 && i.subscriptionId != subId) continue
                val own = own(sm, i)
                // If this SIM exposes a number and it differs from the
                // expected one, that's the wrong SIM. If it exposes none,
                // the Send-from selection is trusted.
                if (own.isNotEmpty() && own != expected) return "WRONG_SIM"
            }
            // Network check — is that exact SIM in service right now?
            val tm = c.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // With a negative subId, the default subscription's radio is checked.
            val stm = if (subId >= 0) tm.createForSubscriptionId(subId) else tm
            val ss: ServiceState? = stm.serviceState
            // A null service state counts as unknown, not as out of service.
            if (ss != null && ss.state != ServiceState.STATE_IN_SERVICE) return "NO_SERVICE"
        } catch (_: Exception) { return "FAILED" }

        var recv: BroadcastReceiver? = null
        try {
            val sms =
                if (subId >= 0 && Build.VERSION.SDK_INT >= 31)
                    c.getSystemService(SmsManager::class.java)
                        .createForSubscriptionId(subId)
                else if (subId >= 0) SmsManager
                        .getSmsManagerForSubscriptionId(subId)
                else if (Build.VERSION.SDK_INT >= 31)
                    c.getSystemService(SmsManager::class.java)
                else @Suppress("DEPRECATION") SmsManager.getDefault()

            // The nanoTime suffix gives each call its own action, so a late broadcast from an
            // earlier send cannot release this call's latch.
            val action = "com.bradatec.SMS_LOGIN_SENT.${System.nanoTime()}"
            val done = CountDownLatch(1)
            // Only read after the latch opens, so this initial value is never returned.
            var resultCode = Int.MIN_VALUE
            recv = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    // The platform sets the send outcome as this broadcast's result code.
                    resultCode = getResultCode()
                    done.countDown()
                }
            }
            val f = IntentFilter(action)
            if (Build.VERSION.SDK_INT >= 33)
                // The receiver is not exported on API 33+, and the PendingIntent is limited to
                // this package.
                c.registerReceiver(recv, f, Context.RECEIVER_NOT_EXPORTED)
            else @Suppress("UnspecifiedRegisterReceiverFlag") c.registerReceiver(recv, f)

            val pi = PendingIntent.getBroadcast(
                c, 0, Intent(action).setPackage(c.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE)
            sms.sendTextMessage(to, null, text, pi, null)

            // Wait up to 10 seconds for the sent-status broadcast; without it
            // the result is SENT_UNCONFIRMED.
            if (!done.await(10, TimeUnit.SECONDS)) return "SENT_UNCONFIRMED"
            return when (resultCode) {
                Activity.RESULT_OK -> "SENT"
                // These match the pre-flight NO_SERVICE meaning, so callers handle both alike.
                SmsManager.RESULT_ERROR_NO_SERVICE,
                SmsManager.RESULT_ERROR_RADIO_OFF -> "NO_SERVICE"
                else -> "FAILED"
            }
        } catch (_: Exception) {
            return "FAILED"
        } finally {
            // Runs on every return path, including SENT_UNCONFIRMED. A failed unregister is
            // ignored so it cannot replace the result.
            try { if (recv != null) c.unregisterReceiver(recv) } catch (_: Exception) {}
        }
    }
}
