/*
 * Lists the sub-users of the signed-in account from UserPrefs, or, when started with enduser_mode,
 * the end users that creator_sub_user_id made. The list is fetched again in every onResume, so
 * coming back to this screen shows fresh data. Each reply becomes SubUser records for a
 * SubUserAdapter, which also gets the session name and the session and account flags. The
 * adapter's edit and delete callbacks open dialogs; their changes are posted to the backend and,
 * on success, trigger another load.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * One row of get_sub_users.php. The money fields and rate default to 0.0 when the reply lacks
 * them, while id, username and parent_user_id must be present or parsing throws.
 */
data class SubUser(
    val id: Int,
    val displayId: String,
    val username: String,
    val password: String,
    val commissionRate: Double,
    val totalSales: Double,
    val commissionAmount: Double,
    val netAmount: Double,
    val parentUserId: Int
)

// The launcher: the agent's sub-users, or in end-user mode the end users one sub-user created
class SubUserListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvTitle: TextView
    /**
     * Set once in onCreate from the intent. It decides whether the back button shows and whether
     * creator_sub_user_id is sent.
     */
    private var isEnduserMode = false
    private var creatorSubUserId = 0
    private var creatorSubUserName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_user_list)
        isEnduserMode = intent.getBooleanExtra("enduser_mode", false)
        creatorSubUserId = intent.getIntExtra("creator_sub_user_id", 0)
        creatorSubUserName = intent.getStringExtra("creator_sub_user_name") ?: ""

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        tvTitle = findViewById(R.id.tvTitle)
        val btnBack = findViewById<View>(R.id.btnBack)
        // Hidden outside end-user mode, where this is the first screen.
        btnBack.visibility = if (isEnduserMode) View.VISIBLE else View.GONE
        btnBack.setOnClickListener { finish() }
        findViewById<View>(R.id.btnAllVouchers).setOnClickListener {
            startActivity(Intent(this, VoucherListActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate refreshes the list after edits and whenever the
        // screen comes back into view.
        loadSubUsers()
    }

    private fun loadSubUsers() {
        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        val sessionId = prefs.getInt("SELECTED_SESSION_ID", 0)
        // In normal mode takeIf yields null for creator_sub_user_id, and a session id of 0 also
        // becomes null; encode drops both, so those parameters are absent.
        val query = mapOf(
            "parent_user_id" to prefs.getInt("USER_ID", 0),
            "creator_sub_user_id" to creatorSubUserId.takeIf { isEnduserMode },
            "session_id" to sessionId.takeIf { it > 0 }
        )
        Api.call("get_sub_users.php", query) { json ->
            if (json?.optString("status") != "success") {
                Toast.makeText(this, json?.optString("message") ?: "Network Error", Toast.LENGTH_SHORT).show()
                // return@call leaves only the lambda, so the title and adapter keep their previous
                // state.
                return@call
            }
            // Reaching this line means the status was success, so json is not null.
            val dataArray = json.getJSONArray("data")
            val list = (0 until dataArray.length()).map { i ->
                val obj = dataArray.getJSONObject(i)
                SubUser(
                    id = obj.getInt("id"),
                    displayId = obj.optString("display_id"),
                    username = obj.getString("username"),
                    password = obj.optString("password"),
                    commissionRate = obj.optDouble("commission_rate", 0.0),
                    totalSales = obj.optDouble("total_sales", 0.0),
                    commissionAmount = obj.optDouble("commission_amount", 0.0),
                    netAmount = obj.optDouble("net_amount", 0.0),
                    parentUserId = obj.getInt("parent_user_id")
                )
            }
            val sessionName = json.optString("session_name")
            // For example, in normal mode with session_name X the title is "Sub Users (X)"; a
            // missing name gives empty brackets.
            tvTitle.text = "${if (isEnduserMode) creatorSubUserName else "Sub Users"} ($sessionName)"
            // Every load builds a new adapter; the edit and delete actions are passed as function
            // references.
            val adapter = SubUserAdapter(list, ::editSubUser, ::confirmDelete, isEnduserMode = isEnduserMode)
            // The stored session id and the reply's session flags go to the adapter; optBoolean
            // gives false when a flag is missing.
            adapter.updateSession(sessionId, sessionName, json.optBoolean("session_active"), json.optBoolean("account_active"))
            recyclerView.adapter = adapter
        }
    }

    private fun editSubUser(subUser: SubUser) {
        // Three fields in a fixed order (username, password, rate), which the save handler
        // destructures in the same order.
        val fields = listOf(subUser.username, subUser.password, subUser.commissionRate.toString()).map { value ->
            EditText(this).apply { setText(value) }
        }
        // Only the rate field gets a decimal number keyboard.
        fields[2].inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            fields.forEach { addView(it) }
        }
        AlertDialog.Builder(this)
            .setTitle("ပြင်ဆင်မည်")
            .setView(layout)
            .setPositiveButton("သိမ်းမည်") { _, _ ->
                val (username, password, commissionRate) = fields.map { it.text.toString().trim() }
                post("update_sub_user.php", mapOf("id" to subUser.id, "username" to username,
                    "password" to password, "commission_rate" to commissionRate))
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    private fun confirmDelete(subUser: SubUser) {
        AlertDialog.Builder(this)
            .setTitle("ဖျက်မည်")
            .setMessage("${subUser.username} ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ -> post("delete_sub_user.php", mapOf("id" to subUser.id)) }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * Shared by edit and delete. It shows either a done message or the backend's message, and
     * reloads the list only on success.
     */
    private fun post(path: String, postData: Map<String, Any?>) {
        Api.call(path, postData = postData) { json ->
            val ok = json?.optString("status") == "success"
            // The elvis belongs to the else branch only, so a null reply shows Network Error.
            val message = if (ok) "ပြီးပါပြီ" else json?.optString("message") ?: "Network Error"
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            if (ok) loadSubUsers()
        }
    }
}
