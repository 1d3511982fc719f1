package store.tastyplay.papernotes

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (not a test; see README): MainActivity created under Robolectric as the launcher would,
 * with the billing stand-in running; prints the first screen's text tree and writes target/start/main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [FakePdfDocument::class])
class AppStart {
    init {
        BillingStandIn.start()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitUntil(5_000) { rule.activity.findViewById<android.view.View>(android.R.id.content) != null }
        rule.onNodeWithText("Заметки по папкам").assertExists()
        rule.waitForIdle()
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(rule.activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixelCopy.SUCCESS, result)
        val png = File("target/start/main.png").apply { parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen -> ${png.absolutePath}")
    }
}
