/*
 * Base screen for the read-only lists. onCreate binds the shared layout and the back button, and
 * subclasses then set tvTitle and fetch data. loadRows turns a successful backend reply into its
 * data objects, and loadNumbers and showRows render them as text rows and a total line. Subclasses
 * must call super.onCreate before touching tvTitle, tvTotal or showRows, because the lateinit
 * views are bound only there.
 */
package com.synerel.two_d_online

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.DecimalFormat
import org.json.JSONObject

// The screens that show a plain list of rows with a total under it (R.layout.activity_list)
open class ListScreenActivity : AppCompatActivity() {

    protected lateinit var tvTitle: TextView
    protected lateinit var tvTotal: TextView
    private lateinit var listView: ListView
    /**
     * Groups thousands and prints no decimals, so 12500 shows as 12,500.
     */
    protected val formatter = DecimalFormat("#,###")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        tvTitle = findViewById(R.id.tvTitle)
        tvTotal = findViewById(R.id.tvTotal)
        listView = findViewById(R.id.listView)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    }

    protected fun showRows(rows: List<String>, total: String) {
        // Each call installs a new adapter, so only the latest rows are shown.
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        tvTotal.text = "စုစုပေါင်း: $total"
    }

    // Hands the "data" rows of a backend reply to onRows; a failed call shows its message
    protected fun loadRows(path: String, query: Map<String, Any?>, onRows: (List<JSONObject>) -> Unit) {
        Api.call(path, query) { json ->
            val data = json?.optJSONArray("data")
            // A null reply, a status other than success and a missing data array all land here; a
            // null reply shows the fixed network text.
            if (json?.optString("status") != "success" || data == null) {
                Toast.makeText(this, json?.optString("message") ?: "Network Error", Toast.LENGTH_SHORT).show()
            } else {
                onRows((0 until data.length()).map { data.getJSONObject(it) })
            }
        }
    }

    // Shows {number, amount} rows with the sum of their amounts
    protected fun loadNumbers(path: String, query: Map<String, Any?>) = loadRows(path, query) { items ->
        showRows(items.map { "${it.getString("number")} = ${formatter.format(it.getLong("amount"))}" },
            "${formatter.format(items.sumOf { it.getLong("amount") })} KS")
    }
}
