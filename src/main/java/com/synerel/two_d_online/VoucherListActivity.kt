/*
 * Lists vouchers in one of two modes, chosen by the launching intent. With no sub_user_id extra it
 * lists every voucher under the user stored in SharedPreferences and offers a debounced text
 * search; otherwise it lists one sub-user's vouchers. Both paths read the session from the same
 * preferences, fetch JSON on a single-use background executor, and post the body back to the main
 * looper. There a parser builds Voucher rows, fills the total bar and installs a fresh
 * VoucherAdapter. A delete goes through a confirmation dialog and a POST, and a successful delete
 * re-runs the fetch that matches the mode.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * All view fields are lateinit and assigned in onCreate before any fetch starts, and the network
 * code touches them only inside blocks posted to the main looper.
 */
class VoucherListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvTotalAmount: TextView
    private lateinit var totalLayout: View
    
    // Search Elements
    private lateinit var etSearch: EditText
    private lateinit var btnClearSearch: ImageView
    private lateinit var searchLayout: View
    /**
     * Both are set only in all-vouchers mode. searchRunnable holds the pending debounced search so
     * that the next keystroke can cancel it.
     */
    private var searchHandler: Handler? = null
    private var searchRunnable: Runnable? = null

    /**
     * Zero means the intent carried no sub_user_id extra, and that selects all-vouchers mode.
     */
    private var subUserId: Int = 0
    private var subUserName: String = ""
    /**
     * A value of 0 or less is treated as no session, and the fetches then leave out the session_id
     * parameter.
     */
    private var sessionId: Int = 0
    /**
     * Falls back to today's date as yyyy-MM-dd when the preferences hold none.
     */
    private var selectedDate: String = ""
    /**
     * Sent as parent_user_id in the search request; it stays 0 when the preferences lack USER_ID.
     */
    private var parentUserId: Int = 0
    private var isAllVouchersMode: Boolean = false
    
    /**
     * Endpoint script names are appended to this value directly, with no separator added.
     */
    private val BASE_URL = backendUrl("https://lottery-api.example/backend/")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher_list)

        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""

        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        sessionId = prefs.getInt("SELECTED_SESSION_ID", 0)
        selectedDate = prefs.getString("SELECTED_DATE", "") ?: ""
        
        // Get parent_user_id (current user)
        parentUserId = prefs.getInt("USER_ID", 0)
        
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }

        // The mode is fixed here for the activity's lifetime, and onResume and deleteVoucher
        // branch on it again.
        isAllVouchersMode = (subUserId == 0)

        if (!isAllVouchersMode && subUserId == 0) {
            Toast.makeText(this, "Sub User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerView)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvTotalAmount = findViewById(R.id.tvTotalAmount)
        totalLayout = findViewById(R.id.totalLayout)
        
        etSearch = findViewById(R.id.etSearch)
        btnClearSearch = findViewById(R.id.btnClearSearch)
        searchLayout = findViewById(R.id.searchLayout)

        if (isAllVouchersMode) {
            tvTitle.text = "ဘောင်ချာများ"
            searchLayout.visibility = View.VISIBLE
            
            // Setup Search Listener
            searchHandler = Handler(Looper.getMainLooper())
            
            // Only afterTextChanged does any work; the interface requires the other two callbacks.
            etSearch.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // The query is trimmed here and again in the stale-result check in
                    // fetchAllVouchers, so both sides compare the same text.
                    val query = s?.toString()?.trim() ?: ""
                    
                    // Show/Hide Clear Button
                    btnClearSearch.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
                    
                    // Debounce search
                    searchRunnable?.let { searchHandler?.removeCallbacks(it) }
                    // Each keystroke cancels the pending search and schedules a new one, so only a
                    // query left unchanged for 500 ms reaches the server. Typing "abc" quickly
                    // sends one request, for "abc".
                    searchRunnable = Runnable {
                        fetchAllVouchers(query)
                    }
                    searchHandler?.postDelayed(searchRunnable!!, 500)
                }
            })

            // Setting empty text also fires afterTextChanged, which schedules a debounced empty
            // search, so this immediate fetch is followed by a second one about 500 ms later.
            btnClearSearch.setOnClickListener {
                etSearch.setText("")
                btnClearSearch.visibility = View.GONE
                fetchAllVouchers("") // Reset to all
            }
        } else {
            tvTitle.text = "$subUserName - ဘောင်ချာများ"
            searchLayout.visibility = View.GONE
        }

        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }

        // onResume runs after onCreate and fetches again with freshly read preferences.
        if (isAllVouchersMode) {
            fetchAllVouchers("")
        } else {
            fetchVouchers()
        }
    }

    /**
     * Re-reads session and date each time the screen comes back to the foreground, so a session
     * changed elsewhere takes effect here. Search mode reuses whatever text is currently in the
     * field.
     */
    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        sessionId = prefs.getInt("SELECTED_SESSION_ID", 0)
        selectedDate = prefs.getString("SELECTED_DATE", "") ?: ""
        
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            selectedDate = sdf.format(Date())
        }
        
        if (isAllVouchersMode) {
            val query = etSearch.text.toString().trim()
            fetchAllVouchers(query)
        } else {
            fetchVouchers()
        }
    }
    
    /**
     * Builds the URL from parentUserId, an optional sessionId and an optional encoded query, runs
     * a GET on a fresh single-thread executor, and hands the body to parseSearchResults on the
     * main thread. A non-200 response is dropped without feedback, while an exception shows a
     * toast.
     */
    private fun fetchAllVouchers(searchQuery: String) {
        // A new executor is made for each call; the shutdown at the end lets the queued task
        // finish and then releases the thread.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        executor.execute {
            try {
                // With parentUserId 5, sessionId 3 and query "ko ko", the request ends in
                // ?parent_user_id=5&session_id=3&search=ko+ko.
                var urlString = "${BASE_URL}search_vouchers.php?parent_user_id=$parentUserId"
                if (sessionId > 0) {
                    urlString += "&session_id=$sessionId"
                }
                // Search param only when a query was entered
                if (searchQuery.isNotEmpty()) {
                    urlString += "&search=${URLEncoder.encode(searchQuery, "UTF-8")}"
                }

                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Both timeouts are 10 seconds. When one expires it throws into the catch, which
                // shows the Network Error toast.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    // The body is read completely on the background thread, and only the resulting
                    // string crosses to the main thread.
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        // Only the results of the search that is still in the field are shown
                        if (searchQuery == etSearch.text.toString().trim()) parseSearchResults(response, searchQuery)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Posted to the main looper, because views and toasts are touched only there.
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Runs on the main thread. Any status other than success leaves the current list and title
     * untouched. A required field missing from any row throws, is logged, and also keeps the
     * previous adapter.
     */
    private fun parseSearchResults(jsonString: String, query: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.optString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                // The total comes from the server rather than from summing the rows, unlike in
                // parseVouchers.
                val totalAmount = json.optLong("total_amount", 0)
                val matchedUsers = json.optJSONArray("matched_users") // Get matched users info if available
                
                val list = ArrayList<Voucher>()
                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    // id, sub_user_id, parent_user_id, voucher_no, total_amount and created_at are
                    // required, and getInt or getString throws when one is missing. item_count
                    // defaults to 0 and sub_user_name to empty.
                    list.add(Voucher(
                        id = obj.getInt("id"),
                        subUserId = obj.getInt("sub_user_id"),
                        parentUserId = obj.getInt("parent_user_id"),
                        voucherNo = obj.getInt("voucher_no"),
                        totalAmount = obj.getInt("total_amount"),
                        createdAt = obj.getString("created_at"),
                        itemCount = obj.optInt("item_count", 0),
                        subUserName = obj.optString("sub_user_name", "")
                    ))
                }
                
                // Groups thousands, so 1234567 is shown as 1,234,567.
                val formatter = DecimalFormat("#,###")

                // Update Title if searching
                if (query.isNotEmpty() && matchedUsers != null) {
                    // The count is of matched users, not vouchers. Without a query, or without
                    // matched_users, the default title is restored.
                    tvTitle.text = "ရှာဖွေမှု: ${matchedUsers.length()} ဦး"
                } else {
                    tvTitle.text = "ဘောင်ချာများ"
                }
                
                // Show Total
                if (list.isNotEmpty()) {
                    totalLayout.visibility = View.VISIBLE
                    tvTotalAmount.text = "${formatter.format(totalAmount)} KS"
                } else {
                    totalLayout.visibility = View.GONE
                }

                // Setup Adapter with specific flag for All Vouchers mode
                val adapter = VoucherAdapter(
                    list,
                    onViewClick = { voucher ->
                        val intent = Intent(this, VoucherDetailActivity::class.java)
                        intent.putExtra("voucher_id", voucher.id)
                        intent.putExtra("sub_user_name", voucher.subUserName) // Pass sub user name
                        startActivity(intent)
                    },
                    onDeleteClick = { voucher ->
                        if (isExpired(voucher.createdAt)) {
                            // Deletion is refused once isExpired reports the voucher as older than
                            // five minutes.
                            Toast.makeText(this, "သက်မှတ်ချိန်ကျော်သွားပါပီ", Toast.LENGTH_SHORT).show()
                        } else {
                            showDeleteConfirmation(voucher)
                        }
                    },
                    isAllVouchers = true
                )
                // A new adapter replaces the old one on every refresh, so the list starts again
                // from the top.
                recyclerView.adapter = adapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Follows the same request pattern as fetchAllVouchers, but is keyed by subUserId and has no
     * search term and no stale-response check. Only a 5-second connect timeout is set, so the read
     * time is left at the connection's default.
     */
    private fun fetchVouchers() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                var urlString = "${BASE_URL}get_vouchers.php?sub_user_id=$subUserId"
                if (sessionId > 0) {
                    urlString += "&session_id=$sessionId"
                }

                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseVouchers(response)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Unlike the search parser, a row with no sub_user_name falls back to the name from the
     * intent, rows are sorted newest first, and the total is summed here.
     */
    private fun parseVouchers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // The has guard means a response with no status is ignored instead of throwing.
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                val list = ArrayList<Voucher>()
                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    list.add(Voucher(
                        id = obj.getInt("id"),
                        subUserId = obj.getInt("sub_user_id"),
                        parentUserId = obj.getInt("parent_user_id"),
                        voucherNo = obj.getInt("voucher_no"),
                        totalAmount = obj.getInt("total_amount"),
                        createdAt = obj.getString("created_at"),
                        itemCount = if (obj.has("item_count")) obj.getInt("item_count") else 0,
                        // Pass sub_user_name if available, else the name passed in the intent
                        subUserName = if (obj.has("sub_user_name") && !obj.isNull("sub_user_name")) obj.getString("sub_user_name") else subUserName
                    ))
                }
                
                // --- SORTING LOGIC: Latest First (Descending) ---
                if (list.size > 1) {
                    list.sortByDescending { it.createdAt } // Sort by created_at string (works for yyyy-MM-dd HH:mm:ss)
                }
                
                // Calculate Total
                var grandTotal = 0L
                // The sum is kept in a Long, so adding many Int row totals cannot overflow it.
                for (v in list) {
                    grandTotal += v.totalAmount
                }
                
                val formatter = DecimalFormat("#,###")
                
                if (list.isNotEmpty()) {
                    totalLayout.visibility = View.VISIBLE
                    tvTotalAmount.text = "${formatter.format(grandTotal)} KS"
                } else {
                    totalLayout.visibility = View.GONE
                }

                // isAllVouchers is false here, in contrast to the search list.
                val adapter = VoucherAdapter(
                    list,
                    onViewClick = { voucher ->
                        val intent = Intent(this, VoucherDetailActivity::class.java)
                        intent.putExtra("voucher_id", voucher.id)
                        // If voucher.subUserName is empty, use passed subUserName
                        val nameToPass = if (voucher.subUserName.isNotEmpty()) voucher.subUserName else subUserName
                        intent.putExtra("sub_user_name", nameToPass)
                        startActivity(intent)
                    },
                    onDeleteClick = { voucher ->
                        if (isExpired(voucher.createdAt)) {
                            Toast.makeText(this, "သက်မှတ်ချိန်ကျော်သွားပါပီ", Toast.LENGTH_SHORT).show()
                        } else {
                            showDeleteConfirmation(voucher)
                        }
                    },
                    isAllVouchers = false
                )
                recyclerView.adapter = adapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * The voucher number is zero-padded to two digits, so 7 shows as #07 and 123 as #123. Only the
     * positive button starts the delete.
     */
    private fun showDeleteConfirmation(voucher: Voucher) {
        val voucherNoFormatted = String.format("%02d", voucher.voucherNo)
        AlertDialog.Builder(this)
            .setTitle("ဘောင်ချာဖျက်မည်")
            .setMessage("ဘောင်ချာ #$voucherNoFormatted ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                deleteVoucher(voucher.id)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * Sends voucher_id as a form-encoded POST body. On a success status it shows a toast and
     * reloads for the current mode and search text. Any other status shows the server's message or
     * a fixed fallback, and a non-200 response gives no feedback.
     */
    private fun deleteVoucher(voucherId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}delete_voucher.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                // doOutput must be set before outputStream is requested, or the POST body cannot
                // be written.
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // An Int needs no URL encoding, so the body is built by plain concatenation.
                val postData = "voucher_id=$voucherId"
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                // The body is flushed and closed before responseCode is read, and that read waits
                // for the server's reply.
                writer.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        // Parse errors are caught inside the posted block, because by the time it
                        // runs the outer try has already finished on the background thread.
                        try {
                            val json = JSONObject(response)
                            if (json.has("status") && json.getString("status") == "success") {
                                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                if (isAllVouchersMode) {
                                    val currentQuery = etSearch.text.toString().trim()
                                    fetchAllVouchers(currentQuery)
                                } else {
                                    fetchVouchers()
                                }
                            } else {
                                val msg = if (json.has("message")) json.getString("message") else "ဖျက်၍မရပါ"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Parses created_at as yyyy-MM-dd HH:mm:ss in the device's default time zone and subtracts it
     * from now. The 300000 ms threshold is five minutes, so a voucher created 4 minutes ago (diff
     * 240000) can still be deleted and one created 6 minutes ago cannot.
     */
    private fun isExpired(created: String): Boolean {
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val past = fmt.parse(created)
            val now = System.currentTimeMillis()
            val diff = now - past.time
            diff > 300000
        } catch (e: Exception) {
            // A timestamp that fails to parse counts as not expired, so the delete dialog stays
            // available.
            false
        }
    }
}
