/*
 * Runs as a Robolectric test, so the real SubUserListActivity can be started against any backend
 * without a device. Properties that are not set leave their prefs untouched. The prefs are
 * committed before the activity is built, because it reads them while resuming.
 */
package com.synerel.two_d_online

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

// The start (not part of the test run): writes UserPrefs from -DUSER_ID, -DADMIN_ID, -DSELECTED_SESSION_ID and
// -DSELECTED_DATE as the login and session screens outside this code would, starts SubUserListActivity against
// -Dbackend.url, prints the texts the screen shows and saves a picture of it to target/screen.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
        // A non-numeric property makes toInt throw, which ends the run.
        for (key in listOf("USER_ID", "ADMIN_ID", "SELECTED_SESSION_ID")) System.getProperty(key)?.let { prefs.putInt(key, it.toInt()) }
        System.getProperty("SELECTED_DATE")?.let { prefs.putString("SELECTED_DATE", it) }
        prefs.commit()

        val activity = Robolectric.buildActivity(SubUserListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Up to 500 rounds of idle plus a 20 ms sleep, about ten seconds, stopping once a reply
        // has set the adapter or an error toast has appeared.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (list.adapter != null || ShadowToast.getTextOfLatestToast() != null) break
            Thread.sleep(20)
        }
        // One more idle so that work posted by the reply has run before the texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println(texts(root).joinToString("\n"))
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }

        // NATIVE graphics mode gives real pixels; the picture takes the decor view's laid-out
        // size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // FileOutputStream does not create folders, so target must already exist.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
    }
}
