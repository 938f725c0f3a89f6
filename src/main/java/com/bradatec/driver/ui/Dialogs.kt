package com.bradatec.driver.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

// ══════════════════════════════════════════════════════════════════════════════
//  Dialogs — App-themed messages, confirmations, pickers and toasts
// ══════════════════════════════════════════════════════════════════════════════
//  Built on the app theme (Ui colours + Neo raised/glow). MAIN thread only.
//  Nothing is shown when the activity is already finishing or destroyed.
object Dialogs {

    private fun dp(c: Context, v: Int): Int = Ui.dp(c, v)

    /**
     * A non-Activity context has no lifecycle to check here and is treated as usable.
     */
    private fun usable(c: Context): Boolean =
        if (c is Activity) !(c.isFinishing || c.isDestroyed) else true

    /** Base frameless dialog: dim backdrop, one raised card, grab-handle. */
    private fun frame(c: Context): Pair<Dialog, LinearLayout> {
        I18n.ensure(c)
        val d = Dialog(c)
        // Must come before setContentView in show(), or the window feature request throws.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets only the rounded raised card show over the dim.
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        d.window?.setDimAmount(0.7f)
        val box = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = Neo.raised(c, 28f)
            setPadding(dp(c, 29), dp(c, 22), dp(c, 29), dp(c, 22))
        }
        // Grab-handle pill at the top of every sheet.
        val handle = View(c).apply {
            background = Ui.round(c, Ui.LINE, 3)
            layoutParams = LinearLayout.LayoutParams(dp(c, 44), dp(c, 5)).also {
                it.gravity = Gravity.CENTER_HORIZONTAL
                it.bottomMargin = dp(c, 14)
            }
        }
        box.addView(handle)
        return d to box
    }

    private fun show(c: Context, d: Dialog, box: View, cancelable: Boolean) {
        d.setContentView(box)
        d.setCancelable(cancelable)
        d.setCanceledOnTouchOutside(cancelable)
        // For example, a 1080 px wide screen gives a 950 px dialog (1080 × 0.88 = 950.4,
        // truncated).
        d.window?.setLayout((c.resources.displayMetrics.widthPixels * 0.88f).toInt(),
            WRAP_CONTENT)
        d.show()
    }

    private fun title(c: Context, box: LinearLayout, t: String?) {
        if (!t.isNullOrEmpty()) box.addView(Ui.text(c, t, 18, Ui.BRAND, true).apply {
            setPadding(0, 0, 0, dp(c, 8))
        })
    }

    private fun message(c: Context, box: LinearLayout, m: String?) {
        if (!m.isNullOrEmpty()) box.addView(Ui.text(c, m, 16, Ui.INK).apply { setLineSpacing(0f, 1.15f) })
    }

    /** Button row. kind: 1=primary (BRANDINK text on glow), 0=secondary (GREY text),
     *  2=destructive (RED text); non-primary buttons sit on a raised background. */
    private fun buttons(c: Context, box: LinearLayout, items: List<Triple<String, Int, () -> Unit>>) {
        val row = LinearLayout(c).apply {
            gravity = Gravity.END
            setPadding(0, dp(c, 20), 0, 0)
        }
        // Row gravity is END and buttons are added in list order, so the last entry sits
        // rightmost. In confirm that is the yes button.
        for ((label, kind, act) in items) {
            val textColor = when (kind) { 1 -> Ui.BRANDINK; 2 -> Ui.RED; else -> Ui.GREY }
            val tv = Ui.text(c, label, 15, textColor, true).apply {
                gravity = Gravity.CENTER
                setPadding(dp(c, 22), dp(c, 12), dp(c, 22), dp(c, 12))
                // Primary on a glow background; others raised.
                background = if (kind == 1) Neo.glow(c, 16f) else Neo.raised(c, 16f)
                setOnClickListener { act() }
            }
            Neo.pressable(tv)
            row.addView(tv, LinearLayout.LayoutParams(
                WRAP_CONTENT, dp(c, 46)).apply {
                marginStart = dp(c, 8)
            })
        }
        box.addView(row)
    }

    /** Single OK message. onOk runs after dismissal. */
    @JvmStatic
    fun info(c: Context, msg: String, title: String? = null, onOk: Runnable? = null) {
        if (!usable(c)) return
        // Short message without title or action → toast; otherwise the full sheet.
        if (title == null && onOk == null && msg.length <= 150) { toast(c, msg); return }
        val (d, box) = frame(c)
        title(c, box, title?.let { I18n.tr(it) })
        message(c, box, I18n.tr(msg))
        // Dismissal comes first so onOk can safely open another dialog.
        buttons(c, box, listOf(Triple(I18n.tr("OK"), 1) { d.dismiss(); onOk?.run() }))
        show(c, d, box, false)
    }

    /** Confirm / Cancel. onNo is optional. */
    @JvmStatic
    fun confirm(c: Context, msg: String, yes: String = "OK", no: String = "Cancel",
                title: String? = null, danger: Boolean = false,
                onNo: (() -> Unit)? = null, onYes: () -> Unit) {
        if (!usable(c)) return
        val (d, box) = frame(c)
        title(c, box, title?.let { I18n.tr(it) })
        message(c, box, I18n.tr(msg))
        buttons(c, box, listOf(
            Triple(I18n.tr(no), 0) { d.dismiss(); onNo?.invoke() },
            Triple(I18n.tr(yes), if (danger) 2 else 1) { d.dismiss(); onYes() },
        ))
        // Not cancelable, so back and outside taps do nothing and only the buttons close it. That
        // makes onYes or onNo the only exits.
        show(c, d, box, false)
    }

    /** Java-friendly confirm (Kotlin default args are not callable from Java). */
    @JvmStatic
    fun confirmJ(c: Context, msg: String, yes: String, no: String, danger: Boolean, onYes: Runnable) =
        confirm(c, msg, yes, no, null, danger, null) { onYes.run() }


    /** Selectable list. Calls onPick(index).
     *  onCancel runs if the user dismisses without choosing (back/outside/Cancel). */
    @JvmStatic
    fun choose(c: Context, title: String, items: List<String>, onCancel: (() -> Unit)? = null, onPick: (Int) -> Unit) {
        if (!usable(c)) return
        val (d, box) = frame(c)
        title(c, box, I18n.tr(title))
        val col = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        items.forEachIndexed { i, label ->
            col.addView(Ui.text(c, label, 15, Ui.INK).apply {
                background = Ui.round(c, Ui.PAGE, 14)
                setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14))
                // Dismissal comes before the callback so onPick can open another dialog without
                // this one still showing.
                setOnClickListener { d.dismiss(); onPick(i) }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(c, 8) })
        }
        box.addView(ScrollView(c).apply { addView(col) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        buttons(c, box, listOf(Triple(I18n.tr("Cancel"), 0) { d.dismiss(); onCancel?.invoke() }))
        // Only cancel() from back or an outside tap reaches this listener. The Cancel button calls
        // dismiss(), so onCancel runs once, not twice.
        d.setOnCancelListener { onCancel?.invoke() } // back-button / outside-tap dismiss
        show(c, d, box, true)
    }

    /** Text/number input. */
    @JvmStatic
    fun input(c: Context, title: String, hint: String, numeric: Boolean, okLabel: String, onOk: (String) -> Unit) {
        if (!usable(c)) return
        val (d, box) = frame(c)
        title(c, box, I18n.tr(title))
        val et = EditText(c).apply {
            this.hint = I18n.tr(hint)
            setHintTextColor(Ui.GREY)
            setTextColor(Ui.INK)
            textSize = 20f
            gravity = Gravity.CENTER
            inputType = if (numeric) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
            background = Ui.round(c, Ui.PAGE, 14)
            setPadding(dp(c, 14), dp(c, 14), dp(c, 14), dp(c, 14))
        }
        box.addView(et, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(c, 6) })
        buttons(c, box, listOf(
            Triple(I18n.tr("Cancel"), 0) { d.dismiss() },
            Triple(I18n.tr(okLabel), 1) { d.dismiss(); onOk(et.text.toString().trim()) },
        ))
        // Not cancelable, and Cancel only dismisses, so onOk never runs unless OK is pressed. It
        // may receive an empty string.
        show(c, d, box, false)
    }

    /** Shows arbitrary custom [content] in the branded frame with one Close button.
     *  Returns the Dialog so a caller can dismiss it, or null if the context is unusable. */
    @JvmStatic
    fun custom(c: Context, content: View, onClose: Runnable?): Dialog? {
        if (!usable(c)) return null
        val (d, box) = frame(c)
        // This replaces the padding set in frame() with tighter padding so custom content gets
        // more room.
        box.setPadding(dp(c, 14), dp(c, 14), dp(c, 14), dp(c, 12))
        box.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        buttons(c, box, listOf(Triple(I18n.tr("Close"), 0) { d.dismiss() }))
        // This runs on every dismissal, including a dismiss() by the caller on the returned
        // Dialog, not just on the Close button.
        d.setOnDismissListener { onClose?.run() }
        show(c, d, box, true)
        return d
    }

    // ── Issue-focused toast ───────────────────────────────────────────────────
    // Feedback pill that floats just below the status bar, on top of the screen.
    // Single-slot: a new toast replaces the current one instantly (no stacking, no
    // overlap). Tidies the raw message (strips stray leading junk), picks a ✓/✕/i
    // accent from the type, and times by length. MAIN thread only.
    private val toastHandler = Handler(Looper.getMainLooper())
    private var shownToast: View? = null

    private fun kindOf(msg: String): String {
        val m = msg.lowercase()
        // PRECEDENCE: an explicit failure marker (❌/⚠) is authoritative → err. Otherwise
        // an issue word (incl. Hinglish) → err; a success word → ok; else info.
        // This keeps failures RED even when the message also carries a positive word.
        if (msg.contains("❌") || msg.contains("⚠")) return "err"
        // Error words are checked before success words, so "not registered" or "already added"
        // count as err even though "registered" and "added" are success words.
        if (ERR_WORDS.any { m.contains(it) }) return "err"
        if (OK_WORDS.any { m.contains(it) }) return "ok"
        return "info"
    }
    /** Strip leading symbols/emoji up to the first letter, digit, '"', '(' or '₹'.
     *  No translation here (toast() already ran tr() on the raw message). */
    private fun tidy(msg: String): String {
        var s = msg.trim()
        while (s.isNotEmpty() && !s[0].isLetterOrDigit() && s[0] != '"' && s[0] != '(' && s[0] != '₹')
            // A surrogate pair is dropped as two chars so that half an emoji is never left at the
            // front.
            s = s.substring(if (Character.isHighSurrogate(s[0]) && s.length > 1) 2 else 1).trim()
        // If every character was stripped (a message of symbols only), the trimmed original is
        // shown instead of an empty pill.
        return s.ifEmpty { msg.trim() }
    }
    // ── Keyword lists for message classification ─────────────────────────────────
    private val ERR_WORDS = listOf("could not", "cannot", "can't", "not available", "not found", "failed", "fail", "error", "expired", "wrong", "invalid", "refused", "unable", "denied", "missing", "try again", "no internet", "needed", "must ", "did not", "problem", "galat", "nahi", "नहीं", "गलत", "suspend", "blocked", "too many", "not registered", "already")
    private val OK_WORDS = listOf("success", "saved", "sent", "approved", "added", "copied", "verified", "done", "allowed", "registered", "submitted", "uploaded", "started", "completed", "accepted", "removed", "reported", "welcome", "ready", "ho gaya", "हो गया", "✅")
    private val BAD = listOf("could not", "cannot", "can't", "not available", "not found", "failed", "fail", "error", "expired", "wrong", "invalid", "refused", "unable", "denied", "missing", "try again", "no internet", "needed", "must", "did not", "problem")
    private val ASK = listOf("enter ", "choose ", "add the", "take a", "type the", "write ", "please ")

    /**
     * Single-slot toast. One overlay child is held in [shownToast]; every [toast] call
     * first removes the current slot, so a new message replaces the old one instantly.
     * The accent colour means the type (green/red/blue); [kind] overrides the type
     * guessed from the message. Outside an activity a system Toast is shown instead.
     * MAIN thread only.
     */
    @JvmStatic
    fun toast(c: Context, raw: String, kind: String? = null) {
        if (!usable(c)) return
        // Without an Activity there is no decor view to host the pill. The system Toast gets the
        // translated text without tidy() or a type accent.
        val act = (c as? Activity) ?: run { Toast.makeText(c, I18n.tr(raw), Toast.LENGTH_SHORT).show(); return }
        I18n.ensure(c)
        val msg = tidy(I18n.tr(raw))
        // The type is guessed from the untranslated text, so the keyword lists match the source
        // wording even when the shown message is translated.
        val kind = kind ?: kindOf(raw)
        // If the decor view is not a ViewGroup, nothing is shown.
        val root = act.window.decorView as? ViewGroup ?: return
        // The old pill is detached at once, but its dismiss Runnable stays posted. When it fires,
        // it only fades a view with no parent, and the identity check below leaves the slot alone.
        shownToast?.let { old ->
            try { (old.parent as? ViewGroup)?.removeView(old) } catch (e: Exception) { }
        } // instant replace, never stack
        // Accent colour by type, used for the icon circle.
        val accent = Color.parseColor(
            if (kind == "ok") "#16A34A"      // vivid green — success
            else if (kind == "err") "#DC2626" // vivid red — failure
            else "#2563EB"                    // vivid blue — information
        )
        val pill = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#F2111827")); cornerRadius = dp(c, 18).toFloat()
            }
            setPadding(dp(c, 10), dp(c, 10), dp(c, 16), dp(c, 10)); elevation = dp(c, 12).toFloat()
        }
        pill.addView(TextView(c).apply {
            text = if (kind == "ok") "✓" else if (kind == "err") "✕" else "i"
            setTextColor(Color.WHITE); textSize = 15f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(accent)
            }
        }, LinearLayout.LayoutParams(dp(c, 28), dp(c, 28)).apply { marginEnd = dp(c, 10) })
        pill.addView(TextView(c).apply {
            text = msg; setTextColor(Color.WHITE); textSize = 14f; maxLines = 4; setLineSpacing(0f, 1.1f)
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        // Float just below the status bar (24dp fallback when its height is unknown).
        val sbId = act.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the resource is absent, so the 24dp fallback is used.
        val statusH = if (sbId > 0) act.resources.getDimensionPixelSize(sbId) else dp(c, 24)
        val lp = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = statusH + dp(c, 10); leftMargin = dp(c, 16); rightMargin = dp(c, 16)
        }
        // The pill starts invisible and 30dp up. The animation below brings it to its resting
        // place.
        pill.alpha = 0f; pill.translationY = -dp(c, 30).toFloat() // slide in from above
        root.addView(pill, lp).also { shownToast = pill }
        pill.animate().alpha(1f).translationY(0f).setDuration(220).start()
        val dismiss = Runnable {
            pill.animate().alpha(0f).translationY(-dp(c, 20).toFloat()).setDuration(260)
                .withEndAction {
                    try { (pill.parent as? ViewGroup)?.removeView(pill) } catch (e: Exception) { }
                    // The identity check stops an older pill's fade from clearing the slot that a
                    // newer toast already holds.
                    if (shownToast === pill) shownToast = null
                }.start()
        }
        // Removing the posted callback first stops a tapped pill from running dismiss a second
        // time when the timer fires.
        pill.setOnClickListener { toastHandler.removeCallbacks(dismiss); dismiss.run() }
        // 2.3s floor + ~45ms/char, capped at 6.5s.
        val hold = minOf(6500L, 2300L + msg.length * 45L)
        toastHandler.postDelayed(dismiss, hold)
    }

    /** Routed generic notice: long (over 150 chars) → sheet; otherwise → toast. Main thread. */
    @JvmStatic
    fun notify(c: Context, msg: String) {
        if (!usable(c)) return
        // info() is given a title here, so it always builds the sheet and never routes back to
        // toast.
        if (msg.length > 150) info(c, msg, "Message") else toast(c, msg)
    }

    // ── Java-friendly overloads (Kotlin default args aren't visible from Java) ──
    @JvmStatic fun info(c: Context, msg: String) = info(c, msg, null, null)
    @JvmStatic fun info(c: Context, msg: String, title: String?) = info(c, msg, title, null)
    /** Toast with the type picked from the message. Java-callable. */
    @JvmStatic fun toast(c: Context, raw: String) = toast(c, raw, null)
}
