/*
 * Shows per-day sales, commission and net amounts for a date range, with the column sums as the
 * total line. Both date buttons start at base_date or today. Each button's text is itself the
 * range bound: pickDate writes the chosen date into it, and loadSummary reads both texts into the
 * query. Every date change reloads the whole list.
 */
package com.synerel.two_d_online

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class RangeSummaryActivity : ListScreenActivity() {

    /**
     * Locale.US keeps the digits ASCII, so the text sent to the backend and read back by parse
     * stays in yyyy-MM-dd form.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private lateinit var btnFrom: Button
    private lateinit var btnTo: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvTitle.text = "အကွဲ (စုစုပေါင်း / ကော်မရှင် / အသားတင်)"
        val baseDate = intent.getStringExtra("base_date") ?: dateFormat.format(Date())
        findViewById<View>(R.id.rangeLayout).visibility = View.VISIBLE
        btnFrom = findViewById(R.id.btnFrom)
        btnTo = findViewById(R.id.btnTo)
        for (button in listOf(btnFrom, btnTo)) {
            button.text = baseDate
            button.setOnClickListener { pickDate(button) }
        }
        // Runs only after both buttons hold a date, because loadSummary reads their texts.
        loadSummary()
    }

    private fun pickDate(button: Button) {
        val calendar = Calendar.getInstance()
        // The picker opens on the date the button currently shows.
        calendar.time = dateFormat.parse(button.text.toString()) ?: Date()
        DatePickerDialog(this, { _, year, month, day ->
            calendar.set(year, month, day)
            button.text = dateFormat.format(calendar.time)
            loadSummary()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun loadSummary() {
        // Both bounds are read from the buttons at call time, so the latest picks are always sent.
        val query = mapOf(
            "sub_user_id" to intent.getIntExtra("sub_user_id", 0),
            "user_id" to intent.getIntExtra("user_id", 0),
            "start_date" to btnFrom.text,
            "end_date" to btnTo.text
        )
        loadRows("get_range_summary.php", query) { days ->
            val columns = listOf("total_sales", "commission_amount", "net_amount")
            fun line(values: List<Double>) = values.joinToString(" / ") { formatter.format(it) }
            // For example, days with 1000/100/900 and 2000/200/1800 give rows such as "date: 1,000
            // / 100 / 900" and the total line "3,000 / 300 / 2,700".
            showRows(days.map { day -> "${day.getString("date")}: ${line(columns.map { day.getDouble(it) })}" },
                line(columns.map { column -> days.sumOf { it.getDouble(column) } }))
        }
    }
}
