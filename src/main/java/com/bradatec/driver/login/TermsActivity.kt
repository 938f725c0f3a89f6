package com.bradatec.driver.login

import android.view.Gravity
import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.Ui
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONTokener

// In-app Terms & Conditions reader. The English terms are fetched live from
// the website's terms-config.js.
class TermsActivity : BaseScreen() {
    override val title = "Terms & Conditions"
    /**
     * Readable before login.
     */
    override val needsLogin = false

    // Fixed ॐ sloka shown above the terms (not part of terms-config.js).
    override fun onReady() {
        val head = Ui.card(this)
        head.addView(Ui.text(this, "\u0950 \u0938\u0930\u094d\u0935\u0947 \u092d\u0935\u0928\u094d\u0924\u0941 \u0938\u0941\u0916\u093f\u0928\u0903 \u0938\u0930\u094d\u0935\u0947 \u0938\u0928\u094d\u0924\u0941 \u0928\u093f\u0930\u093e\u092e\u092f\u093e\u0903 \u0964\n" +
                      "\u0938\u0930\u094d\u0935\u0947 \u092d\u0926\u094d\u0930\u093e\u0923\u093f \u092a\u0936\u094d\u092f\u0928\u094d\u0924\u0941 \u092e\u093e \u0915\u0936\u094d\u091a\u093f\u0926\u094d\u0926\u0941\u0903\u0916\u092d\u093e\u0917\u094d\u092d\u0935\u0947\u0924\u094d \u0965",
            18, Ui.BRAND, bold = true).also { it.gravity = Gravity.CENTER; it.setLineSpacing(0f, 1.2f) })
        head.addView(Ui.text(this,
            "(\u0938\u092d\u0940 \u0938\u0941\u0916\u0940 \u0939\u094b\u0902, \u0938\u092d\u0940 \u0930\u094b\u0917\u092e\u0941\u0915\u094d\u0924 \u0930\u0939\u0947\u0902, \u0938\u092d\u0940 \u0915\u093e \u0915\u0932\u094d\u092f\u093e\u0923 \u0939\u094b \u0914\u0930 \u0915\u094b\u0908 \u092d\u0940 \u0926\u0941\u0903\u0916 \u0915\u093e \u092d\u093e\u0917\u0940 \u0928 \u092c\u0928\u0947\u0964)",
            14, Ui.GREY).also { it.gravity = Gravity.CENTER; it.setPadding(0, Ui.dp(this, 10), 0, 0) })
        body.addView(head, Ui.lp(this, 4))
        bg({
            val conn = URL("https://terms.example/terms-config.js").openConnection() as HttpURLConnection
            // Connect gives up after 8 s and reading after 15 s.
            conn.connectTimeout = 8000; conn.readTimeout = 15000
            val js = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            js
        }, { js ->
            // Scope to the English block, up to the next "xx: {" block, then pull each {t,b} pair.
            val en = js.indexOf("en: {").let {
                if (it >= 0) js.substring(it).let { s -> s.substring(0, Regex("""\w+:\s*\{""").find(s, 5)?.range?.first ?: s.length) } else js }
            // Each match is a t: literal followed directly by a b: literal, both with escapes.
            // Groups keep the quotes so JSONTokener can decode them. The scan runs from "en: {" to
            // the next block, or over the whole file if that marker is absent.
            val re = Regex("""\{\s*t:\s*("(?:[^"\\]|\\.)*"),\s*b:\s*("(?:[^"\\]|\\.)*")""")
            var shown = 0
            for (m in re.findAll(en)) {
                // nextValue turns escapes such as \n and \" into plain text.
                val t = JSONTokener(m.groupValues[1]).nextValue().toString()
                val b = JSONTokener(m.groupValues[2]).nextValue().toString()
                val card = Ui.card(this)
                card.addView(Ui.text(this, t, 15, Ui.BRAND, bold = true))
                card.addView(Ui.text(this, b, 13, Ui.INK))
                body.addView(card, Ui.lp(this, 8))
                shown++
            }
            // When nothing matched, this shows a message instead of leaving only the header card.
            if (shown == 0) {
                body.addView(Ui.text(this, "The terms could not be loaded. " +
                    "Check your internet and open this again.", 14, Ui.GREY))
            }
        })
    }
}
