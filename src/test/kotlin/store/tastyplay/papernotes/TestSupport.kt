package store.tastyplay.papernotes

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper until the condition holds (work on Dispatchers.IO posts back to it). */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** A controller that has finished loading the app's data file, as MainActivity starts one. */
fun loadedController(): NotesController = NotesController(appContext).apply {
    load()
    idleUntil { !loading }
}
