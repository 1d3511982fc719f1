/*
 * Checks the home-screen note widget: choosing a note in WidgetConfigureActivity, the widget
 * following saved edits, a tap opening the note in MainActivity, a trashed note showing a notice,
 * and a picker closed without a choice. Robolectric's AppWidgetManager shadow creates the widgets
 * and renders their views, which the test reads back by view id. Notes are written through
 * NotesController from loadedController. The widget only shows what has been saved, so each edit
 * is followed by flushSync, or close(), before the widget is read.
 */
package store.tastyplay.papernotes

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1000dp")
class WidgetTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so every use asks for the manager of the current application context.
     */
    private val manager get() = shadowOf(AppWidgetManager.getInstance(appContext))

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * A null id builds the picker intent without EXTRA_APPWIDGET_ID.
     */
    private fun picker(widgetId: Int?) = Robolectric.buildActivity(
        WidgetConfigureActivity::class.java,
        Intent(appContext, WidgetConfigureActivity::class.java).apply { widgetId?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) } },
    ).setup()

    /** Adds a widget from the launcher's list and picks the note titled [title] for it. */
    private fun placeWidget(title: String): Int {
        val widgetId = manager.createWidget(NoteWidget::class.java, R.layout.note_widget)
        val picker = picker(widgetId)
        val activity = picker.get()
        rule.waitUntil(5_000) { shown(title) }
        rule.onNodeWithText(title).performClick()
        // Picking a note finishes the picker with RESULT_OK and returns the same widget id, as the
        // app widget configuration flow requires.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // Tears the picker down before the next widget or activity is built.
        picker.pause().stop().destroy()
        return widgetId
    }

    private fun widgetText(widgetId: Int): List<String> {
        val view = manager.getViewFor(widgetId)
        // Reads the widget's title and text views; !! fails if the rendered layout lacks either
        // id.
        return listOf(R.id.widget_title, R.id.widget_text).map { view.findViewById<TextView>(it)!!.text.toString() }
    }

    /** The intent that a tap on the widget starts. */
    private fun tap(widgetId: Int): Intent {
        // Clicking the rendered view fires its click intent, and the started activity is recorded
        // on the Application shadow.
        manager.getViewFor(widgetId).performClick()
        return shadowOf(appContext as Application).nextStartedActivity
    }

    @After fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun chosenNoteIsShownAndFollowsSavedEdits() {
        val controller = loadedController()
        // newNote returns null when no note is created, and !! makes that fail here.
        val id = controller.newNote(false)!!
        controller.editNote(id) { it.copy(title = "На виджете", text = "Начало текста") }
        controller.newNote(false).let { other -> controller.trash(other!!) }
        // Saves the notes before the picker lists them.
        controller.flushSync()
        val widgetId = placeWidget("На виджете")
        assertEquals(listOf("На виджете", "Начало текста"), widgetText(widgetId))

        controller.editNote(id) { it.copy(text = "Новый текст") }
        controller.flushSync()
        // After the next save the widget shows the new text, with the title unchanged.
        assertEquals(listOf("На виджете", "Новый текст"), widgetText(widgetId))
    }

    @Test fun tapOpensTheNoteAndATrashedOneGivesNotice() {
        val controller = loadedController()
        val kept = controller.newNote(false)!!
        val trashed = controller.newNote(false)!!
        controller.editNote(kept) { it.copy(title = "Открыть меня") }
        controller.editNote(trashed) { it.copy(title = "Уйдёт в корзину") }
        controller.flushSync()
        val keptWidget = placeWidget("Открыть меня")
        val trashedWidget = placeWidget("Уйдёт в корзину")
        controller.trash(trashed)
        // close() has to save the trashing, since the widget is read next without flushSync.
        controller.close()
        assertEquals("Заметка недоступна", widgetText(trashedWidget)[0])

        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.waitUntil(10_000) { shown("Список") }
        val open = tap(keptWidget)
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // Hands the tap's intent to the running activity, which opens that note in the editor.
        main.newIntent(open)
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction() and hasText("Открыть меня")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Готово").performClick()
        rule.waitUntil(5_000) { !shown("Что или для кого") }

        main.newIntent(tap(trashedWidget))
        // The trashed note's widget opens the app with a notice and no editor.
        rule.waitUntil(5_000) { shown("Заметка не найдена или находится в корзине") }
    }

    @Test fun pickerLeftWithoutChoiceCancels() {
        val widgetId = manager.createWidget(NoteWidget::class.java, R.layout.note_widget)
        val controller = picker(widgetId)
        // Back without a choice leaves the widget unconfigured.
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(controller.get().isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).resultCode)
        // A picker started without a widget id finishes at once.
        assertTrue(picker(null).get().isFinishing)
        controller.pause().stop().destroy()
    }
}
