package com.bradatec.driver.screens

import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.I18n
import com.bradatec.driver.ui.Ui
import org.json.JSONArray
import org.json.JSONObject

/** Support: the driver's message thread with support, oldest first, and a box to write to them. */
class SupportActivity : BaseScreen() {
    override val title = "Support"
    private lateinit var thread: LinearLayout

    override fun onReady() {
        thread = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(thread, Ui.lp(this, 4))
        val msg = EditText(this).apply {
            hint = I18n.tr("Write your message")
            setHintTextColor(Ui.GREY); setTextColor(Ui.INK); textSize = 16f; minLines = 3; gravity = Gravity.TOP
            background = Ui.round(this@SupportActivity, Ui.CARD, 14)
            setPadding(Ui.dp(this@SupportActivity, 16), Ui.dp(this@SupportActivity, 14), Ui.dp(this@SupportActivity, 16), Ui.dp(this@SupportActivity, 14))
        }
        body.addView(msg, Ui.lp(this, 16))
        body.addView(Ui.button(this, "Send") {
            val text = msg.text.toString().trim()
            if (text.isEmpty()) { toast("Message cannot be empty."); return@button }
            // A network error counts as a failed send, so the driver sees the same message for both.
            bg({ try { http("POST", "/api/driver/support/messages", JSONObject().put("driverId", driverId).put("text", text).toString()) } catch (e: Exception) { Pair(0, "") } }) { (code, _) ->
                if (code !in 200..299) { toast("Could not send. Try again."); return@bg }
                msg.setText(""); toast("Sent"); load()
            }
        }, Ui.lp(this, 10, Ui.dp(this, 54)))
        load()
    }

    private fun load() {
        bg({ http("GET", "/api/driver/support/messages?driverId=${enc(driverId)}") }) { (_, res) ->
            val list = (try { JSONObject(res).optJSONArray("messages") } catch (e: Exception) { null }) ?: JSONArray()
            thread.removeAllViews()
            if (list.length() == 0) { thread.addView(Ui.text(this, "No messages yet. Write to us below.", 15, Ui.GREY)); return@bg }
            // Oldest first; messages with the same time keep the server's order.
            for (m in (0 until list.length()).map { list.getJSONObject(it) }.sortedBy { it.optString("createdAt") }) {
                val mine = m.optString("from") == "driver"
                val c = Ui.card(this).apply { gravity = if (mine) Gravity.END else Gravity.START }
                c.addView(Ui.text(this, if (mine) "You" else "Support", 12, if (mine) Ui.BRAND else Ui.GREY, true))
                // The message is the driver's or support's own words, so it is shown as written.
                c.addView(Ui.text(this, "", 15, Ui.INK).apply { text = m.optString("text") })
                c.addView(Ui.text(this, Ui.date(m.optString("createdAt")), 11, Ui.GREY))
                thread.addView(c, Ui.lp(this, 8))
            }
        }
    }
}
