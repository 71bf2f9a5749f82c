/*
 * Lists one sub-user's numbers and amounts through loadNumbers. The stored session is sent only
 * when it is above zero, so a missing session leaves session_id out of the request.
 */
package com.synerel.two_d_online

import android.os.Bundle

class CombinedNumbersActivity : ListScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvTitle.text = "${intent.getStringExtra("sub_user_name") ?: ""} - ဂဏန်းများ"
        val sessionId = getSharedPreferences("UserPrefs", MODE_PRIVATE).getInt("SELECTED_SESSION_ID", 0)
        loadNumbers("get_combined_numbers.php", mapOf(
            "sub_user_id" to intent.getIntExtra("sub_user_id", 0),
            "session_id" to sessionId.takeIf { it > 0 }
        ))
    }
}
