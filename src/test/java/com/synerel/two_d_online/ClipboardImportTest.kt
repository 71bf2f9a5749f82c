/*
 * Tests the clipboard import reached from the first sub-user row, and the keypad screen it leads
 * to, against FakeBackend. The fixed replies make 33 a closed number and 8 a closed front digit.
 * So lines such as 33 100 or 81 100 are expected to be held back in a second dialog whose positive
 * button the tests check. open starts the list and clicks the row's clipboard button. paste also
 * waits for the front-number request and presses PAST; each test then adds lines and checks the
 * dialogs, the clipboard or the keypad intent.
 */
package com.synerel.two_d_online

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_online.keypad.KeypadActivity
import com.synerel.two_d_online.utils.ParsedItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ClipboardImportTest : AppTest() {

    /**
     * The same Robolectric clipboard that the app under test reads and writes.
     */
    private val clipboard get() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    // Opens the clipboard import of the first sub-user, with the closed numbers held back when late
    private fun open(text: String, late: CountDownLatch? = null): AlertDialog {
        reply("get_sub_users.php", subUsers())
        reply("get_closed_numbers.php", """{"status":"success","data":[{"number":"33"}]}""")
        reply("get_front_numbers.php", """{"status":"success","data":[{"number":"8"}]}""")
        // The text is placed on the clipboard before the list opens, ready for the import dialog
        // to read.
        clipboard.setPrimaryClip(ClipData.newPlainText("bets", text))
        val list = start<SubUserListActivity>().findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until get_sub_users.php has produced at least one row before clicking it.
        idleUntil { list.childCount > 0 }
        // Set only after the list has loaded, so only requests made from the import onward are
        // held.
        late?.let { FakeBackend.held["get_closed_numbers.php"] = it }
        list.getChildAt(0).findViewById<android.view.View>(R.id.btnClipboard).performClick()
        return dialog()
    }

    // Opens the clipboard import, once the closed numbers have arrived, and pastes
    private fun paste(text: String): AlertDialog {
        val dialog = open(text)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The expected query takes session_id 1 and admin_id 3 from the prefs written in signIn,
        // and today's date rather than the stored SELECTED_DATE.
        waitForRequest("get_front_numbers.php?date=$today&session_id=1&admin_id=3")
        // Twenty more short idles give the replies time to be handled after the request was seen.
        repeat(20) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        dialog.click("PAST")
        return dialog
    }

    /**
     * Finds the control by exact text, so a renamed button fails here with a null error.
     */
    private fun AlertDialog.click(text: String) = window!!.decorView.withText(text)!!.performClick()

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun mixedInputKeepsValidLinesThenGoesOnWithoutClosedNumbers() {
        // Three lines: a plain bet, a bet on the closed 33, and an unreadable line.
        val dialog = paste("12 500\n33 100\nxx 5")
        val content = dialog.window!!.decorView.withText("12 500\n33 100\nxx 5") as EditText
        dialog.click("ထည့်မယ်")
        // After adding, only the invalid line is left in the field.
        assertEquals("xx 5", content.text.toString())
        // Adding again with only invalid text shows a prompt in the same dialog instead of going
        // on.
        dialog.click("ထည့်မယ်")
        dialog.window!!.decorView.withText("မှားယွင်းသော စာကြောင်းများကို ပြင်ဆင်ပြီးထည့်ပါ")!!

        // The corrected line gives 45 and 54; the blocked dialog then lists only the closed 33
        // bet.
        content.setText("45R 200")
        dialog.click("ထည့်မယ်")
        val blocked = dialog()
        assertEquals("33 = 100", blocked.message())
        assertEquals("ယူမယ်", blocked.getButton(AlertDialog.BUTTON_POSITIVE).text)
        blocked.clickPositive()

        val keypad = nextStarted()
        assertEquals(KeypadActivity::class.java.name, keypad.component?.className)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = keypad.getSerializableExtra("IMMEDIATE_ITEMS") as ArrayList<ParsedItem>
        // The closed 33 bet is left out of the items handed to the keypad, and the reversed 54
        // follows 45.
        assertEquals(listOf("12:500", "45:200", "54:200"), items.map { "${it.number}:${it.amount}" })
    }

    @Test
    fun singleInputOfClosedFrontDigitOffersCopy() {
        // 81 begins with the closed front digit 8, so it is blocked too.
        val dialog = paste("81 100")
        dialog.click("ထည့်မယ်")
        val blocked = dialog()
        assertEquals("81 = 100", blocked.message())
        assertEquals("COPY", blocked.getButton(AlertDialog.BUTTON_POSITIVE).text)
        blocked.clickPositive()
        // The positive button puts the bare number, without the amount, on the clipboard.
        assertEquals("81", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun addWaitsForClosedNumbersThatArriveLate() {
        val late = CountDownLatch(1)
        // Closed numbers are held, so the add click happens before they are known.
        val dialog = open("33 100", late)
        dialog.click("PAST")
        dialog.click("ထည့်မယ်")
        // Two seconds of looper time pass while the reply is still held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        late.countDown()
        // The blocked dialog appears only after the held reply arrives, which shows the add waited
        // for it and then checked 33.
        idleUntil { dialog() != dialog }
        assertEquals("33 = 100", dialog().message())
    }

    @Test
    fun keypadAddsTypedLinesAndSavesOneVoucher() {
        val intent = Intent(app, KeypadActivity::class.java).putExtra("sub_user_id", 11).putExtra("sub_user_name", "mgmg")
            .putExtra("parent_user_id", 7).putExtra("session_id", 1).putExtra("session_name", "မနက်")
            .putExtra("IMMEDIATE_ITEMS", arrayListOf(ParsedItem("12", 500, "12 500")))
        val keypad = start<KeypadActivity>(intent)
        assertEquals("mgmg - မနက်", keypad.text(R.id.tvTitle))
        val entry = keypad.findViewById<EditText>(R.id.etEntry)
        // 34R gives 34 and 43, and bad is invalid.
        entry.setText("34R 100\nbad")
        keypad.findViewById<TextView>(R.id.btnEntryAdd).performClick()
        assertEquals("bad", entry.text.toString())
        // 500 handed in plus 100 and 100 makes 700.
        assertEquals("စုစုပေါင်း: 700 KS", keypad.text(R.id.tvTotal))

        reply("save_voucher.php", """{"status":"success","voucher_id":9,"voucher_no":4}""")
        keypad.findViewById<TextView>(R.id.btnSave).performClick()
        // The decoded request carries the intent's ids and all three items, in order, in one
        // voucher.
        waitForRequest("""save_voucher.php?sub_user_id=11&parent_user_id=7&session_id=1&items=[{"number":"12","amount":500},{"number":"34","amount":100},{"number":"43","amount":100}]""")
        idleUntil { keypad.isFinishing }
        // voucher_no 4 from the reply shows padded as #04.
        assertEquals("ဘောင်ချာ #04 သိမ်းပြီးပါပြီ", toast())
    }
}
