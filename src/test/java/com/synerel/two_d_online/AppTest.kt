/*
 * Shared test harness. FakeBackend is a JDK HttpServer on a free loopback port, and every test
 * points Api at it through the backend.url property; it serves canned replies per endpoint and
 * logs each request decoded. Before each test, AppTest resets that state and writes signed-in
 * UserPrefs. Its helpers start activities, pump the Robolectric main looper until background HTTP
 * work has posted its result, and find toasts, dialogs and views by text. Because Api works on
 * real threads while Robolectric's looper is paused, tests must call idleUntil or waitForRequest
 * before checking anything a reply changes.
 */
package com.synerel.two_d_online

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// A fake backend in the test JVM: one reply per endpoint, each request kept decoded as "path?query+body";
// a path in held is answered only once its latch is counted down
object FakeBackend {
    /**
     * Keyed by the path after /backend/, such as get_sub_users.php.
     */
    val replies = ConcurrentHashMap<String, String>()
    val held = ConcurrentHashMap<String, CountDownLatch>()
    /**
     * A concurrent list because the server thread appends while the test thread reads.
     */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port; the server starts the first time FakeBackend is
     * touched.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/backend/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/backend/")
            val body = exchange.requestBody.bufferedReader().readText()
            // Query and body are joined with no separator, so a POST of a=1 to p is logged as
            // p?a=1 and tests can match GET and POST the same way.
            requests.add(URLDecoder.decode("$path?${exchange.requestURI.rawQuery ?: ""}$body", "UTF-8"))
            // Waits up to 5 seconds for a held path's latch, which lets a test make that reply
            // arrive late.
            held[path]?.await(5, TimeUnit.SECONDS)
            // Paths without a reply get an error status, which screens treat as a failure.
            val reply = (replies[path] ?: """{"status":"error","message":"no reply"}""").toByteArray()
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/backend/"
}

// The texts a screen shows, in order
fun texts(view: View): List<String> = when {
    // Hidden or gone views are skipped together with all their children.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        // Api reads the property on every call, so setting it here before any activity starts is
        // enough.
        System.setProperty("backend.url", FakeBackend.url)
        FakeBackend.replies.clear()
        FakeBackend.requests.clear()
        FakeBackend.held.clear()
        // commit writes synchronously, so the prefs are in place before the activity under test
        // reads them.
        app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putInt("USER_ID", 7).putInt("ADMIN_ID", 3)
            .putInt("SELECTED_SESSION_ID", 1).putString("SELECTED_DATE", "2026-12-15").commit()
    }

    /**
     * One sub-user whose figures agree: 10% of 2600 is 260, and 2600 minus 260 is 2340.
     */
    fun subUsers(sessionActive: Boolean = true, accountActive: Boolean = true) = """{"status":"success","data":[
        {"id":11,"display_id":"S-011","username":"mgmg","password":"pw11","commission_rate":10,"total_sales":2600,
         "commission_amount":260,"net_amount":2340,"parent_user_id":7}],
        "session_name":"မနက်","session_active":$sessionActive,"account_active":$accountActive}"""

    fun reply(path: String, json: String) = FakeBackend.replies.put(path, json)

    /**
     * Prefix match, so a test may give just the start of a request.
     */
    fun requested(request: String) = FakeBackend.requests.count { it.startsWith(request) }

    // Runs the main looper until the background HTTP work has led to condition
    fun idleUntil(condition: () -> Boolean) {
        // Up to 300 rounds of idle plus a 10 ms sleep, about three seconds, before failing.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    fun waitForRequest(request: String) = idleUntil { requested(request) > 0 }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun AlertDialog.clickPositive() {
        // The idle runs work posted by the click, such as a follow-up dialog.
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup drives the activity through create, start and resume, so loads started in onResume are
     * already under way.
     */
    inline fun <reified T : Activity> start(intent: Intent = Intent(app, T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    /**
     * Depth-first search for the first TextView whose text matches exactly.
     */
    fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
