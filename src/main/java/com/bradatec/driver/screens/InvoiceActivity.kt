package com.bradatec.driver.screens

import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.FileProvider

import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.Ui

import java.io.File
import java.util.Locale

import org.json.JSONObject

/** Recharge GST invoice screen with PDF download. */
class InvoiceActivity : BaseScreen() {
    override val title = "Invoice"
    /**
     * Holds the invoice object from the last successful load. It stays empty until then, and
     * makePdf reads it for every invoice field.
     */
    private var inv = JSONObject()
    /**
     * Falls back to an empty object when the response has no seller, so the optString calls return
     * their defaults or empty strings.
     */
    private var seller = JSONObject()

    override fun onReady() {
        // A missing extra becomes an empty invoice number, and the request is still sent with it.
        val invoiceNo = intent.getStringExtra("invoiceNo") ?: ""
        bg({ http("GET", "/api/driver/recharge-invoice/${enc(invoiceNo)}") }) { r ->
            val j = try { JSONObject(r.second) } catch (_: Exception) { JSONObject() }
            if (!j.optBoolean("success")) {
                body.addView(Ui.text(this, j.optString("message", "Could not load the invoice."), 15, Ui.RED))
                return@bg
            }
            // Unlike the opt calls around it, getJSONObject requires the invoice key and throws
            // JSONException if it is absent.
            inv = j.getJSONObject("invoice")
            seller = j.optJSONObject("seller") ?: JSONObject()
            // Absent numeric fields read as NaN through optDouble. For example, baseAmount 500 and
            // gstAmount 90 give a total of 590.
            val total = inv.optDouble("baseAmount") + inv.optDouble("gstAmount")
            // GST is split evenly between CGST and SGST
            val half = inv.optDouble("gstAmount") / 2
            // Both the rate and the amount are halved: an 18 percent rate and 90 of GST show as 9
            // percent and 45 each for CGST and SGST.
            val pct = inv.optDouble("gstPercent") / 2

            val card = Ui.card(this)
            card.addView(Ui.text(this, seller.optString("name", "67 Cabs"), 18, Ui.BRAND, bold = true))
            val sac = seller.optString("sac"); val gstin = seller.optString("gstin")
            // The GSTIN segment is left out entirely when the seller has none.
            card.addView(Ui.text(this, "TAX INVOICE  •  SAC $sac" + if (gstin.isEmpty()) "" else "  •  GSTIN $gstin", 11, Ui.GREY))
            card.addView(Ui.text(this, "Invoice ${inv.optString("invoiceNo")}  •  ${Ui.date(inv.optString("createdAt"))}  •  PAID", 13, Ui.INK, bold = true).apply {
                setPadding(0, Ui.dp(this@InvoiceActivity, 8), 0, Ui.dp(this@InvoiceActivity, 8))
            })
            card.addView(Ui.text(this, "Billed to: ${inv.optString("driverName")}\nVehicle: ${inv.optString("vehicleNo")}\nPhone: ${inv.optString("driverPhone")}", 13, Ui.INK))

            // Builds one label/value row. The label gets zero width with weight 1, so it takes the
            // leftover space and pushes the bold value to the right edge.
            fun line(l: String, r: String) = LinearLayout(this).apply {
                setPadding(0, Ui.dp(this@InvoiceActivity, 10), 0, Ui.dp(this@InvoiceActivity, 10))
                addView(Ui.text(this@InvoiceActivity, l, 14, Ui.INK), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(Ui.text(this@InvoiceActivity, r, 14, Ui.INK, bold = true))
            }
            card.addView(line(inv.optString("title"), Ui.money(inv.optDouble("baseAmount"))))
            card.addView(line("CGST (${pct.toTrim()}%)", Ui.money(half)))
            card.addView(line("SGST (${pct.toTrim()}%)", Ui.money(half)))
            card.addView(Ui.text(this, "Total paid (incl. GST): ${Ui.money(total)}", 17, Ui.BRAND, bold = true).apply {
                setPadding(0, Ui.dp(this@InvoiceActivity, 12), 0, 0)
            })
            card.addView(Ui.text(this, "This is a computer-generated tax invoice and does not require a signature.", 11, Ui.GREY).apply {
                setPadding(0, Ui.dp(this@InvoiceActivity, 8), 0, 0)
            })
            body.addView(card, Ui.lp(this, 4))
            // The already computed total, half and pct are passed in, so the PDF shows the same
            // figures as the screen.
            body.addView(Ui.button(this, "Download PDF") { makePdf(total, half, pct) }, Ui.lp(this, 14, Ui.dp(this, 56)))
        }
    }

    /**
     * Whole numbers print without a fraction, so 9.0 becomes "9", while 2.5 stays "2.5".
     */
    private fun Double.toTrim(): String = if (this == Math.floor(this)) this.toLong().toString() else this.toString()

    /** Draws the invoice into a one-page {@link PdfDocument}, saves it to Downloads (the app's
     *  documents folder before Android 10) and then tries to open it. */
    private fun makePdf(total: Double, half: Double, pct: Double) {
        // Declared outside the try so the viewer intent after it can use the saved location.
        var out: Uri? = null
        var pdf: PdfDocument? = null
        try {
            pdf = PdfDocument()
            // Page size is given in PostScript points, 1/72 inch each.
            val page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create()) // A4 @72dpi
            val canvas = page.canvas
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            // Baseline cursor. text draws at the current y, and each caller advances y itself
            // after drawing.
            var y = 60f
            // Right-aligned text is always anchored at x = 555, the right margin, and ignores the
            // x argument.
            fun text(s: String, size: Float, bold: Boolean = false, x: Float = 40f, right: Boolean = false) {
                p.textSize = size; p.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT; p.color = Color.BLACK
                p.textAlign = if (right) Paint.Align.RIGHT else Paint.Align.LEFT
                canvas.drawText(s, if (right) 555f else x, y, p)
            }
            // Draws the label on the left and the amount with two decimals on the right, then
            // moves down 22 points.
            fun row(l: String, v: Double) { text(l, 12f); text(String.format(Locale.US, "%.2f", v), 12f, right = true); y += 22f }
            text(seller.optString("name", "67 Cabs"), 20f, bold = true); y += 20f
            text("E-COMMERCE OPERATOR TAX INVOICE", 10f); y += 14f
            val gstin = seller.optString("gstin")
            text("SAC: ${seller.optString("sac")}" + (if (gstin.isEmpty()) "" else "   GSTIN: $gstin"), 10f); y += 28f
            text("Invoice: ${inv.optString("invoiceNo")}", 12f, bold = true); y += 16f
            text("Date: ${Ui.date(inv.optString("createdAt"))}      Status: PAID", 12f); y += 30f
            text("Billed to (Partner Driver): ${inv.optString("driverName")}", 12f); y += 16f
            text("Vehicle plate: ${inv.optString("vehicleNo")}", 12f); y += 16f
            text("Driver ID: ${inv.optString("driverId")}", 12f); y += 16f
            text("Phone: ${inv.optString("driverPhone")}", 12f); y += 30f
            text("Description", 12f, bold = true); text("Amount (Rs)", 12f, bold = true, right = true); y += 8f
            // The rule is drawn in light grey. text resets the colour to black, so later text is
            // unaffected.
            p.color = Color.LTGRAY; canvas.drawLine(40f, y, 555f, y, p); y += 20f
            row(inv.optString("title"), inv.optDouble("baseAmount"))
            row("CGST (${pct.toTrim()}%)", half)
            row("SGST (${pct.toTrim()}%)", half)
            y += 10f; p.color = Color.LTGRAY; canvas.drawLine(40f, y, 555f, y, p); y += 24f
            text("Total paid (incl. GST)", 14f, bold = true); text("Rs " + String.format(Locale.US, "%.2f", total), 14f, bold = true, right = true); y += 50f
            text("This is a computer-generated tax invoice and does not require a signature.", 9f)
            pdf.finishPage(page)

            // Every non-alphanumeric character becomes an underscore, so "INV/24-01" yields
            // "INV_24_01".
            val fileName = "67Cabs_Invoice_${inv.optString("invoiceNo").replace(Regex("[^A-Za-z0-9]"), "_")}.pdf"
            // From Android 10 on, the file goes through MediaStore into the shared Downloads
            // collection instead of a file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cv = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                // A null insert result is turned into an exception, which the catch below handles.
                out = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                    ?: throw IllegalStateException("no uri")
                contentResolver.openOutputStream(out)!!.use { pdf.writeTo(it) }
            } else {
                // Writes to the app-specific external documents directory. The URI is then handed
                // out through FileProvider, whose authority must be declared for getUriForFile to
                // succeed.
                val dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                val f = File(dir, fileName); f.parentFile?.mkdirs()
                f.outputStream().use { pdf.writeTo(it) }
                out = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
            }
            // The document is closed only after it has been written to either destination.
            pdf.close()
            toast((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "Saved in Downloads: " else "Saved: ") + fileName)
        } catch (e: Exception) { pdf?.close(); toast("Could not make the PDF."); return }
        // The read-grant flag lets the viewing app open the content URI. runCatching ignores
        // failures such as no installed PDF viewer.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(out, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
    }
}
