/*
 * Shows the number and amount lines of the voucher named by the voucher_id extra, with their sum,
 * using the shared loadNumbers rendering.
 */
package com.synerel.two_d_online

import android.os.Bundle

class VoucherDetailActivity : ListScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvTitle.text = "${intent.getStringExtra("sub_user_name") ?: ""} - ဘောင်ချာ"
        loadNumbers("get_voucher_details.php", mapOf("voucher_id" to intent.getIntExtra("voucher_id", 0)))
    }
}
