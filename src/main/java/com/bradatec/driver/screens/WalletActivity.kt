package com.bradatec.driver.screens

import android.content.Intent
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.Dialogs
import com.bradatec.driver.ui.I18n
import com.bradatec.driver.ui.Ui
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Wallet and duty pass plans. Part "wallet": tax wallet, plan days and free rides, a tax wallet
 * top-up by UPI + UTR, and the recharge bills. Part "plans": the plans with an optional coupon,
 * bought as a free pass, by online checkout or by UPI + UTR.
 */
class WalletActivity : BaseScreen() {
    // Any part other than "wallet", including none (going online refused for want of a recharge),
    // shows the plans.
    private val plansPart get() = intent.getStringExtra("part") != "wallet"
    override val title get() = if (plansPart) "Recharge plans" else "Wallet"

    private val payRequest = 67
    /** The online order being paid; asked about when the checkout returns. */
    private var orderId = ""
    private lateinit var daysTv: TextView
    private var taxTv: TextView? = null
    private var freeTv: TextView? = null
    private lateinit var couponEt: EditText

    override fun onReady() {
        daysTv = Ui.text(this, "—", 14, Ui.INK, true)
        if (plansPart) plans() else wallet()
        refresh()
    }

    /** Fills the balances and the plan days from the profile. */
    private fun refresh() {
        bg({ http("GET", "/api/driver/profile?driverId=" + enc(driverId)) }) { r ->
            val d = try { JSONObject(r.second).optJSONObject("driver") } catch (_: Exception) { null } ?: return@bg
            daysTv.text = daysLeft(d.optString("dutyPassExpiry", ""))
            taxTv?.text = Ui.money(d.optDouble("govtTaxWalletBalance", 0.0))
            freeTv?.text = "${d.optInt("bonusFreeRides", 0)}"
        }
    }

    private fun wallet() {
        val c = this
        taxTv = Ui.text(c, "—", 30, Ui.INK, true)
        freeTv = Ui.text(c, "—", 14, Ui.INK, true)
        body.addView(Ui.card(c).apply {
            addView(Ui.text(c, "Govt tax wallet", 13, Ui.GREY))
            addView(taxTv)
            addView(row("Plan days left", daysTv))
            addView(row("Free rides", freeTv!!))
        }, Ui.lp(c, 4))

        body.addView(sec("Add to tax wallet"))
        body.addView(Ui.button(c, "Pay tax wallet by UPI app and UTR instead") {
            val amounts = listOf(100, 200, 500, 1000)
            Dialogs.choose(c, "Choose an amount", amounts.map { Ui.money(it.toDouble()) }) { i ->
                startActivity(Intent(c, ManualPayActivity::class.java).putExtra("type", "TAX").putExtra("amount", amounts[i]))
            }
        }, Ui.lp(c, 4, Ui.dp(c, 56)))

        body.addView(sec("Recharge bills"))
        val bills = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        body.addView(bills)
        bg({ http("GET", "/api/driver/recharge-bills?driverId=" + enc(driverId)) }) { r ->
            val arr = try { JSONObject(r.second).optJSONArray("bills") } catch (_: Exception) { null } ?: JSONArray()
            if (arr.length() == 0) bills.addView(Ui.text(c, "No bills yet.", 15, Ui.GREY))
            for (i in 0 until arr.length()) {
                val b = arr.getJSONObject(i)
                bills.addView(Ui.card(c).apply {
                    addView(Ui.text(c, "${b.optString("title")}   ${Ui.money(b.optDouble("total", 0.0))}", 16, Ui.INK, true))
                    addView(Ui.text(c, "${b.optString("invoiceNo")}  •  ${Ui.date(b.optString("createdAt"))}", 13, Ui.GREY))
                    addView(Ui.text(c, "Open invoice / download PDF", 14, Ui.BRAND, true).apply { setPadding(0, Ui.dp(c, 8), 0, 0) })
                    setOnClickListener { startActivity(Intent(c, InvoiceActivity::class.java).putExtra("invoiceNo", b.optString("invoiceNo"))) }
                }, Ui.lp(c, 8))
            }
        }
    }

    private fun plans() {
        val c = this
        body.addView(Ui.card(c).apply { addView(row("Plan days left", daysTv)) }, Ui.lp(c, 4))

        body.addView(sec("Coupon (optional)"))
        couponEt = EditText(c).apply {
            hint = I18n.tr("Coupon code")
            setHintTextColor(Ui.GREY)
            setTextColor(Ui.INK)
            textSize = 18f
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            imeOptions = EditorInfo.IME_ACTION_DONE
            background = Ui.round(c, Ui.CARD, 14)
            setPadding(Ui.dp(c, 16), Ui.dp(c, 14), Ui.dp(c, 16), Ui.dp(c, 14))
            // false lets the keyboard close as usual.
            setOnEditorActionListener { _, _, _ -> if (text.isNotBlank()) toast("Coupon selected. Now choose a plan."); false }
        }
        body.addView(couponEt, Ui.lp(c, 0))
        body.addView(Ui.text(c, "Type the code, then choose a plan below.", 13, Ui.GREY).apply { setPadding(Ui.dp(c, 4), Ui.dp(c, 6), 0, 0) })

        body.addView(sec("Duty pass plans"))
        val list = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        body.addView(list)
        bg({ http("GET", "/api/driver/recharge-plans") }) { r ->
            val arr = try { JSONObject(r.second).optJSONArray("plans") } catch (_: Exception) { null } ?: JSONArray()
            if (arr.length() == 0) list.addView(Ui.text(c, "No plans available right now.", 15, Ui.GREY))
            for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                val planId = p.optString("planId")
                list.addView(Ui.card(c).apply {
                    addView(Ui.text(c, p.optString("title", "Pass"), 17, Ui.INK, true))
                    addView(Ui.text(c, Ui.money(p.optDouble("amount", 0.0)), 26, Ui.BRAND, true))
                    addView(Ui.button(c, "Buy this plan") { buy(planId) }, Ui.lp(c, 10, Ui.dp(c, 52)))
                    addView(Ui.button(c, "Pay with UPI app and UTR", Ui.BRAND, Ui.BRAND) {
                        startActivity(Intent(c, ManualPayActivity::class.java).putExtra("type", "PASS")
                            .putExtra("planId", planId).putExtra("coupon", couponEt.text.toString().trim()))
                    }, Ui.lp(c, 8, Ui.dp(c, 52)))
                }, Ui.lp(c, 8))
            }
        }
    }

    /** A coupon is checked first: refused, it stops here; making the plan free, the server activates it. */
    private fun buy(planId: String) {
        val coupon = couponEt.text.toString().trim()
        bg({
            // null when there is no coupon; NaN when the server refused it.
            if (coupon.isEmpty()) null else {
                val r = http("POST", "/api/coupons/apply", JSONObject().put("couponCode", coupon).put("driverId", driverId).put("planId", planId).toString())
                val j = try { JSONObject(r.second) } catch (_: Exception) { JSONObject() }
                if (j.optBoolean("success")) j.optJSONObject("data")?.optDouble("finalAmount") ?: Double.NaN else Double.NaN
            }
        }) { amt ->
            when {
                amt == null -> pay(planId, "")
                amt.isNaN() -> toast("This coupon cannot be used.")
                amt <= 0 -> activateFree(planId, coupon)
                else -> pay(planId, coupon)
            }
        }
    }

    private fun activateFree(planId: String, coupon: String) {
        val b = JSONObject().put("driverId", driverId).put("planId", planId).put("couponCode", coupon)
        bg({ http("POST", "/api/driver/activate-free-pass", b.toString()) }) { r ->
            val j = try { JSONObject(r.second) } catch (_: Exception) { JSONObject() }
            if (r.first in 200..299 && j.optBoolean("success")) { toast("Free pass activated."); refresh() }
            else toast("Could not activate the pass.")
        }
    }

    private fun pay(planId: String, coupon: String) {
        toast("Starting payment...")
        val b = JSONObject().put("driverId", driverId).put("planId", planId)
        if (coupon.isNotEmpty()) b.put("couponCode", coupon)
        bg({ http("POST", "/api/driver/payment/create-session", b.toString()) }) { r ->
            val j = try { JSONObject(r.second) } catch (_: Exception) { JSONObject() }
            val paymentSessionId = j.optString("paymentSessionId")
            if (r.first == 503) toast("Online payment is not available right now.")
            else if (!j.optBoolean("success") || paymentSessionId.isEmpty()) toast("Could not start the payment.")
            else {
                orderId = j.optString("orderId")
                startActivityForResult(Intent(this, CheckoutActivity::class.java)
                    .putExtra("session", paymentSessionId).putExtra("mode", j.optString("mode")), payRequest)
            }
        }
    }

    /** Whatever the checkout page answered, the server is asked: money may have left even when the page failed. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != payRequest || orderId.isEmpty()) return
        toast("Checking your payment...")
        val order = orderId
        bg({ http("GET", "/api/driver/payment/status?driverId=" + enc(driverId) + "&orderId=" + enc(order)) }) { r ->
            val j = try { JSONObject(r.second) } catch (_: Exception) { JSONObject() }
            if (j.optBoolean("paid")) { toast("Payment received."); refresh() }
            else toast("We have not received the payment yet. If money was deducted it will be added automatically within a few minutes.")
        }
    }

    /** Whole days left on the pass, partial days rounded up; "0" when none or unreadable. */
    private fun daysLeft(expiry: String): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val t = try { f.parse(expiry.take(19))!!.time } catch (_: Exception) { return "0" }
        return maxOf(0L, Math.ceil((t - System.currentTimeMillis()) / 86400000.0).toLong()).toString()
    }

    private fun sec(t: String) = Ui.text(this, t, 16, Ui.INK, true).apply { setPadding(Ui.dp(this@WalletActivity, 4), Ui.dp(this@WalletActivity, 20), 0, Ui.dp(this@WalletActivity, 6)) }

    private fun row(k: String, v: TextView) = LinearLayout(this).apply {
        setPadding(0, Ui.dp(this@WalletActivity, 8), 0, 0)
        addView(Ui.text(this@WalletActivity, k, 14, Ui.GREY), LinearLayout.LayoutParams(0, -2, 1f))
        addView(v)
    }
}
