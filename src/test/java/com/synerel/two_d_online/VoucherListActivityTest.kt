/*
 * Tests the voucher list screen in its two modes. Opened with a sub_user_id, it lists that
 * sub-user's vouchers with the search bar hidden; opened without one, it lists all vouchers behind
 * a debounced search. Replies are built from the voucher and vouchers helpers, the screen is
 * started, and each test waits for the RecyclerView adapter before reading rows. Deletion, detail
 * viewing and closing are then driven from row buttons and checked through toasts, dialogs,
 * request counts and started intents.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VoucherListActivityTest : AppTest() {

    /**
     * Both getters are read on every use, so each call yields a fresh time in the same pattern as
     * the fixture's fixed created_at values.
     */
    private val justNow get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    /**
     * 360000 ms is six minutes, one past the five-minute window in which a voucher may still be
     * deleted.
     */
    private val sixMinutesAgo get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - 360000))

    private fun voucher(id: Int, no: Int, createdAt: String, amount: Int) =
        """{"id":$id,"sub_user_id":11,"parent_user_id":7,"voucher_no":$no,"total_amount":$amount,"created_at":"$createdAt","item_count":2,"sub_user_name":"mgmg"}"""

    /**
     * total_amount is fixed at 9999 so that a test can tell the server total apart from a sum of
     * the rows.
     */
    private fun vouchers(vararg list: String) =
        """{"status":"success","data":[${list.joinToString(",")}],"total_amount":9999,"matched_users":[{"id":11,"username":"mgmg"}]}"""

    /**
     * A positive subUserId adds the sub-user extras; 0 leaves them out, which opens the
     * all-vouchers mode.
     */
    private fun open(subUserId: Int = 0): VoucherListActivity {
        val intent = Intent(app, VoucherListActivity::class.java)
        if (subUserId > 0) intent.putExtra("sub_user_id", subUserId).putExtra("sub_user_name", "mgmg")
        val activity = start<VoucherListActivity>(intent)
        // The test waits for the adapter rather than for children, so an empty list can still be
        // opened.
        idleUntil { activity.findViewById<RecyclerView>(R.id.recyclerView).adapter != null }
        return activity
    }

    /**
     * Returns only the rows currently laid out, which covers every row for these short lists.
     */
    private fun rows(activity: VoucherListActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun subUserVouchersNewestFirstWithTotal() {
        reply("get_vouchers.php", vouchers(voucher(1, 1, "2026-12-01 09:00:00", 500), voucher(2, 2, justNow, 1200)))
        val activity = open(11)
        assertEquals("mgmg - ဘောင်ချာများ", activity.text(R.id.tvTitle))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.searchLayout).visibility)
        assertTrue(requested("get_vouchers.php?sub_user_id=11&session_id=1") > 0)
        // In sub-user mode the total is the sum of the rows, 500 + 1,200 = 1,700, not the reply's
        // 9,999.
        assertEquals("1,700 KS", activity.text(R.id.tvTotalAmount))
        // Voucher 2 was created just now, so it is listed above voucher 1 even though the reply
        // gives it second.
        assertEquals(listOf("ဘောင်ချာ #02", "ဘောင်ချာ #01"), rows(activity).map { texts(it)[0] })
    }

    @Test
    fun allVouchersSearchDebouncedAndCleared() {
        reply("search_vouchers.php", vouchers(voucher(1, 1, justNow, 500)))
        val activity = open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.searchLayout).visibility)
        assertEquals("ဘောင်ချာများ", activity.text(R.id.tvTitle))
        activity.findViewById<EditText>(R.id.etSearch).setText("mg")
        // Typing sends nothing at once; the query goes out only after 500 ms of main-looper time
        // has passed.
        assertEquals(0, requested("search_vouchers.php?parent_user_id=7&session_id=1&search=mg"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitForRequest("search_vouchers.php?parent_user_id=7&session_id=1&search=mg")
        idleUntil { activity.text(R.id.tvTitle) == "ရှာဖွေမှု: 1 ဦး" }
        // In search mode the reply's total_amount is shown as is, and the title counts the matched
        // users.
        assertEquals("9,999 KS", activity.text(R.id.tvTotalAmount))

        activity.findViewById<View>(R.id.btnClearSearch).performClick()
        idleUntil { activity.text(R.id.tvTitle) == "ဘောင်ချာများ" }
        assertEquals("", activity.findViewById<EditText>(R.id.etSearch).text.toString())
    }

    @Test
    fun deleteOnlyWithinFiveMinutesThenReloadsAndHidesTotalOfEmptyList() {
        reply("get_vouchers.php", vouchers(voucher(2, 2, justNow, 1200), voucher(1, 1, sixMinutesAgo, 500)))
        val activity = open(11)
        // Row 1 is the six-minute-old voucher, so it is refused with a toast before any dialog or
        // request.
        rows(activity)[1].findViewById<View>(R.id.btnDelete).performClick()
        assertEquals("သက်မှတ်ချိန်ကျော်သွားပါပီ", toast())

        // An error reply's message becomes the toast, and row 0 is still voucher 2 for the retry
        // below.
        reply("delete_voucher.php", """{"status":"error","message":"ပိတ်ပြီးပါပြီ"}""")
        rows(activity)[0].findViewById<View>(R.id.btnDelete).performClick()
        dialog().clickPositive()
        idleUntil { toast() == "ပိတ်ပြီးပါပြီ" }

        reply("delete_voucher.php", """{"status":"success"}""")
        reply("get_vouchers.php", vouchers())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.totalLayout).visibility)
        rows(activity)[0].findViewById<View>(R.id.btnDelete).performClick()
        dialog().clickPositive()
        idleUntil { toast() == "ဖျက်ပြီးပါပြီ" }
        // Two requests for voucher 2 are expected: the one refused by the server and the one
        // accepted.
        assertEquals(2, requested("delete_voucher.php?voucher_id=2"))
        // The reload after the delete returns no vouchers, and the total bar is then hidden.
        idleUntil { activity.findViewById<View>(R.id.totalLayout).visibility == View.GONE }
    }

    @Test
    fun viewOpensVoucherDetailWithItemsAndTotal() {
        reply("get_vouchers.php", vouchers(voucher(5, 1, justNow, 1000)))
        rows(open(11))[0].findViewById<View>(R.id.btnView).performClick()
        val intent = nextStarted()
        assertEquals(VoucherDetailActivity::class.java.name, intent.component?.className)
        assertEquals(5, intent.getIntExtra("voucher_id", 0))

        reply("get_voucher_details.php", """{"status":"success","data":[{"number":"12","amount":400},{"number":"21","amount":600}]}""")
        val detail = start<VoucherDetailActivity>(intent)
        // The detail total is 400 + 600 = 1,000, and exactly one detail request is expected.
        idleUntil { detail.text(R.id.tvTotal) == "စုစုပေါင်း: 1,000 KS" }
        assertEquals(1, requested("get_voucher_details.php?voucher_id=5"))
        // The sub-user name mgmg must appear in exactly one text, the detail title.
        assertEquals(listOf("mgmg - ဘောင်ချာ"), texts(detail.window.decorView).filter { it.contains("mgmg") })
        assertTrue(texts(detail.window.decorView).containsAll(listOf("12 = 400", "21 = 600")))
    }

    @Test
    fun backButtonCloses() {
        reply("get_vouchers.php", vouchers())
        val activity = open(11)
        activity.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }
}
