/*
 * Gathers bets in items from two sources: the IMMEDIATE_ITEMS extra and lines that CopyLogic
 * parses from the entry field. The list and total are redrawn after each change. saveVoucher sends
 * all items in one save_voucher.php request, with the sub-user, parent and session ids from the
 * intent. The screen closes only when the backend reports success, so after a failure the items
 * stay for another try.
 */
package com.synerel.two_d_online.keypad

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.synerel.two_d_online.Api
import com.synerel.two_d_online.ListScreenActivity
import com.synerel.two_d_online.R
import com.synerel.two_d_online.utils.CopyLogic
import com.synerel.two_d_online.utils.ParsedItem
import org.json.JSONArray
import org.json.JSONObject

// Bet entry for one sub-user and session: the items handed in IMMEDIATE_ITEMS and those typed here, saved as one voucher
class KeypadActivity : ListScreenActivity() {

    /**
     * Items are only ever added here, never removed, and the order of adding is the order sent.
     */
    private val items = ArrayList<ParsedItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvTitle.text = "${intent.getStringExtra("sub_user_name") ?: ""} - ${intent.getStringExtra("session_name") ?: ""}"
        // The unchecked cast expects the extra to hold ParsedItem elements; a missing extra leaves
        // items empty.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        (intent.getSerializableExtra("IMMEDIATE_ITEMS") as? ArrayList<ParsedItem>)?.let { items.addAll(it) }

        // The shared layout's entry row is made visible for this screen only.
        findViewById<View>(R.id.entryLayout).visibility = View.VISIBLE
        val etEntry = findViewById<EditText>(R.id.etEntry)
        findViewById<View>(R.id.btnEntryAdd).setOnClickListener {
            // Valid lines are added; invalid ones stay in the field to be corrected
            val result = CopyLogic.parse(etEntry.text.toString())
            items.addAll(result.rawItems)
            etEntry.setText(result.invalidLines.joinToString("\n"))
            showItems()
        }
        findViewById<View>(R.id.btnSave).setOnClickListener { saveVoucher() }
        showItems()
    }

    private fun showItems() {
        // For example, 12 at 500 plus 34 and 43 at 100 each give a total of 700 KS.
        showRows(items.map { "${it.number} = ${formatter.format(it.amount)}" }, "${formatter.format(items.sumOf { it.amount })} KS")
    }

    private fun saveVoucher() {
        if (items.isEmpty()) {
            Toast.makeText(this, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
            return
        }
        // items goes as JSON array text inside the form body, such as
        // [{"number":"12","amount":500}]; a missing id extra is sent as 0.
        val postData = mapOf(
            "sub_user_id" to intent.getIntExtra("sub_user_id", 0),
            "parent_user_id" to intent.getIntExtra("parent_user_id", 0),
            "session_id" to intent.getIntExtra("session_id", 0),
            "items" to JSONArray(items.map { JSONObject().put("number", it.number).put("amount", it.amount) })
        )
        Api.call("save_voucher.php", postData = postData) { json ->
            if (json?.optString("status") == "success") {
                // voucher_no is padded, so 4 shows as #04.
                Toast.makeText(this, "ဘောင်ချာ #${String.format("%02d", json.optInt("voucher_no"))} သိမ်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(this, json?.optString("message") ?: "Network Error", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
