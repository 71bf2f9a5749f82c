/*
 * Exercises the sub-user list screen under Robolectric: each test stubs the server replies, starts
 * the activity, waits for the first row to render and then drives that row's buttons, popup menu
 * and long press. Results are checked through the request strings the screen sent, toasts,
 * dialogs, the clipboard and the intents it started. Robolectric only records started activities,
 * so a test that follows a button into another screen takes the captured intent from nextStarted()
 * and starts that screen itself. Every check rests on the fixture row for sub-user 11, named mgmg,
 * under parent 7 in session 1.
 */
package com.synerel.two_d_online

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_online.keypad.KeypadActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

class SubUserListActivityTest : AppTest() {

    /**
     * The reply is registered before start so that the first list load receives it. idleUntil then
     * waits for the asynchronous bind, and the first child is returned, which the fixture makes
     * the mgmg row.
     */
    private fun row(intent: Intent = Intent(app, SubUserListActivity::class.java), reply: String = subUsers()): View {
        reply("get_sub_users.php", reply)
        val list = start<SubUserListActivity>(intent).findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { list.childCount > 0 }
        return list.getChildAt(0)
    }

    /**
     * Looks the id up inside this row only, so each click hits that row's button rather than a
     * matching view elsewhere on the screen.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun rowShowsSubUserWithTotals() {
        // The fixture totals work out as 2,600 sales at 10.0%, giving 260 commission and 2,340
        // net, all shown with thousands separators. take(9) ignores any further texts in the row.
        assertEquals(listOf("ID NO: S-011", "mgmg", "10.0%", "စုစုပေါင်း", "2,600", "ကော်မရှင်", "260", "အသားတင်", "2,340"),
            texts(row()).take(9))
        assertTrue(requested("get_sub_users.php?parent_user_id=7&session_id=1") > 0)
    }

    @Test
    fun longPressCopiesAccount() {
        row().performLongClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // Only fragments of the copied text are checked, but the spacing between the agent id
        // label and its value is pinned exactly.
        assertTrue(clip.contains("AGENT ID:              7") && clip.contains("mgmg") && clip.contains("pw11"))
    }

    @Test
    fun editAndDeleteFromPopupThenReload() {
        val row = row()
        reply("update_sub_user.php", """{"status":"success"}""")
        row.click(R.id.btnEdit)
        var popup = ShadowPopupMenu.getLatestPopupMenu()
        // The shadow exposes the popup's click listener, so item 0, edit, is fired directly
        // without showing the menu.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        // The edit fields are found by their current text, so the fixture name and rate must read
        // exactly mgmg and 10.0.
        val edit = dialog()
        (edit.window!!.decorView.withText("mgmg") as EditText).setText("mgmg2")
        (edit.window!!.decorView.withText("10.0") as EditText).setText("12.5")
        edit.clickPositive()
        // The password pw11 is sent unchanged, while the name and rate carry the new values.
        waitForRequest("update_sub_user.php?id=11&username=mgmg2&password=pw11&commission_rate=12.5")
        // A second list request shows that a successful update reloads the list; the delete below
        // raises the count to 3.
        idleUntil { requested("get_sub_users.php") == 2 }

        reply("delete_sub_user.php", """{"status":"success"}""")
        row.click(R.id.btnEdit)
        popup = ShadowPopupMenu.getLatestPopupMenu()
        // Item 1 of the same popup is delete, and it still needs the confirmation dialog.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        dialog().clickPositive()
        waitForRequest("delete_sub_user.php?id=11")
        idleUntil { requested("get_sub_users.php") == 3 }
    }

    @Test
    fun addOpensEndUsersThenKeypadForAnEndUser() {
        row().click(R.id.btnAdd)
        val endUsers = nextStarted()
        assertEquals(SubUserListActivity::class.java.name, endUsers.component?.className)
        // The first add reopens this same activity, scoped to the tapped sub-user through
        // creator_sub_user_id.
        assertEquals(11, endUsers.getIntExtra("creator_sub_user_id", 0))

        // Starting that captured intent shows the end users. Their add button goes straight to the
        // keypad, passing the row id and the current session's id and name.
        row(endUsers).click(R.id.btnAdd)
        assertTrue(requested("get_sub_users.php?parent_user_id=7&creator_sub_user_id=11&session_id=1") > 0)
        val keypad = nextStarted()
        assertEquals(KeypadActivity::class.java.name, keypad.component?.className)
        assertEquals(listOf(11, 1, "မနက်"), listOf(keypad.getIntExtra("sub_user_id", 0), keypad.getIntExtra("session_id", 0), keypad.getStringExtra("session_name")))
    }

    @Test
    fun closedSessionOrInactiveAccountRefusesEntry() {
        // With enduser_mode set, both entry buttons must refuse with the same toast and start
        // nothing.
        val endUsers = Intent(app, SubUserListActivity::class.java).putExtra("enduser_mode", true)
        var row = row(endUsers, subUsers(sessionActive = false))
        row.click(R.id.btnAdd)
        assertEquals("ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", toast())
        row.click(R.id.btnClipboard)
        assertEquals("ရောင်းချိန် ပိတ်ထားပါသည် စာရင်းတင်မရပါ", toast())
        assertNull(shadowOf(app).nextStartedActivity)

        // Opening with the default intent and an inactive account gives the account message
        // instead of the session one.
        row = row(reply = subUsers(accountActive = false))
        row.click(R.id.btnAdd)
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", toast())
        row.click(R.id.btnClipboard)
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", toast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun gananOpensCombinedNumbersWithTotal() {
        row().click(R.id.btnGanan)
        reply("get_combined_numbers.php", """{"status":"success","data":[{"number":"12","amount":700},{"number":"21","amount":500}],"total_amount":1200}""")
        // The captured intent is started only after the reply is registered; its amounts, 700 +
        // 500, match the 1,200 total.
        val screen = start<CombinedNumbersActivity>(nextStarted())
        idleUntil { screen.text(R.id.tvTotal) == "စုစုပေါင်း: 1,200 KS" }
        assertTrue(requested("get_combined_numbers.php?sub_user_id=11&session_id=1") > 0)
        assertTrue(texts(screen.findViewById<ListView>(R.id.listView)).containsAll(listOf("12 = 700", "21 = 500")))
    }

    @Test
    fun baungchaOpensThatSubUsersVouchers() {
        row().click(R.id.btnBaungcha)
        val intent = nextStarted()
        assertEquals(VoucherListActivity::class.java.name, intent.component?.className)
        assertEquals(listOf(11, "mgmg"), listOf(intent.getIntExtra("sub_user_id", 0), intent.getStringExtra("sub_user_name")))
    }

    @Test
    fun akwayShowsDailySummaryFromBaseDate() {
        row().click(R.id.btnAkway)
        reply("get_range_summary.php", """{"status":"success","data":[{"date":"2026-12-15","total_sales":1000,"commission_amount":100,"net_amount":900}]}""")
        val screen = start<RangeSummaryActivity>(nextStarted())
        // Start and end are both the base date, so a single day is requested, and its row reads
        // date: sales / commission / net.
        waitForRequest("get_range_summary.php?sub_user_id=11&user_id=7&start_date=2026-12-15&end_date=2026-12-15")
        idleUntil { texts(screen.findViewById<ListView>(R.id.listView)) == listOf("2026-12-15: 1,000 / 100 / 900") }
    }
}
