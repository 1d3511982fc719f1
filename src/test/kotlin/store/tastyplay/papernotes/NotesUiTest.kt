/*
 * Drives the main activity's Compose UI under Robolectric and checks the notes workflows end to
 * end: notes and checklists, pinning, archive, trash, restore and erase, duplication, search and
 * sort, folders, sample data and saving on back. The helpers find nodes by their visible Russian
 * labels, so renaming a label in the app breaks the tests that use it. Each test first calls
 * ready(), because the start screen may not be composed yet when the test begins. Vertical order
 * in the list is checked by comparing the top edges of nodes.
 */
package store.tastyplay.papernotes

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Narrow: under Robolectric a text field in a dialog never settles on screens 360dp and wider.
@Config(qualifiers = "w320dp-h1000dp")
class NotesUiTest {
    /**
     * Launches a fresh MainActivity for each test, so a test starts from whatever data the app
     * loads at launch.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Goes through onAllNodesWithText and counts matches, so a missing text gives false instead of
     * failing an assertion; this lets waitUntil poll with it.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The "Список" button is on the start screen; waitUntil throws if it has not appeared within
     * 10 seconds.
     */
    private fun ready() = rule.waitUntil(10_000) { shown("Список") }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * The editor is treated as closed once its title-field label is gone; later lookups would
     * otherwise still find the editor's nodes.
     */
    private fun done() {
        click("Готово")
        rule.waitUntil(5_000) { !shown("Что или для кого") }
    }

    /**
     * An empty text skips typing into the body field, so the note gets only a title.
     */
    private fun newNote(title: String, text: String = "") {
        click("Заметка")
        rule.onNodeWithText("Что или для кого").performTextInput(title)
        if (text.isNotEmpty()) rule.onNodeWithText("Текст").performTextInput(text)
        done()
    }

    /**
     * The card's menu button is found by a content description that carries the title, so the
     * title has to be unique on screen.
     */
    private fun cardMenu(title: String, action: String) {
        rule.onNodeWithContentDescription("Действия: $title").performClick()
        click(action)
    }

    /**
     * Each text must match exactly one node, or onNodeWithText fails; unclipped bounds still give
     * a position for a card partly off screen.
     */
    private fun above(upper: String, lower: String) =
        rule.onNodeWithText(upper).getUnclippedBoundsInRoot().top < rule.onNodeWithText(lower).getUnclippedBoundsInRoot().top

    /**
     * Runs whatever is still queued on the main looper after each test.
     */
    @After fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun startsOnNotesTab() {
        ready()
        rule.onNodeWithText("Заметки по папкам").assertIsDisplayed()
        rule.onNodeWithText("Заметка").assertIsDisplayed()
        rule.onNodeWithText("Список").assertIsDisplayed()
        listOf("Заметки", "Папки", "Архив", "Копия", "Подборка").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun noteAndListAreEditedAndListed() {
        ready()
        newNote("Письмо", "Привет")
        click("Список")
        rule.onNodeWithText("Что или для кого").performTextInput("Покупки")
        rule.onNodeWithText("Item 1").performTextInput("Хлеб")
        // The button label carries the row count out of 200, so after one row it reads 1/200 and
        // after two it reads 2/200.
        click("Добавить строку · 1/200")
        rule.onNodeWithText("Item 2").performTextInput("Молоко")
        click("Добавить строку · 2/200")
        rule.onNodeWithText("Item 3").performTextInput("Соль")
        // The first toggle is the checkbox of the first row, "Хлеб".
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[0].assertIsOn()
        // Moving row 2 up puts "Молоко" first and "Хлеб" second; row 3, "Соль", is then deleted.
        rule.onNodeWithContentDescription("Move item 2 up").performClick()
        rule.onNodeWithContentDescription("Delete item 3").performClick()
        rule.onNodeWithText("Молоко").performTextReplacement("Кефир")
        // The counter reads 1 done of 2 once "Соль" is gone and only "Хлеб" is checked.
        rule.onNodeWithText("Готово 1 из 2").assertExists()
        done()
        rule.onNodeWithText("Привет").assertIsDisplayed()
        // The card preview shows the list as lines in the order of the rows, an unchecked "Кефир"
        // first, then the checked "Хлеб".
        rule.onNodeWithText("- [ ] Кефир\n- [x] Хлеб").assertIsDisplayed()
        assertTrue(shown("Записей: 2"))
    }

    @Test fun pinArchiveTrashRestoreAndErase() {
        ready()
        newNote("Первая")
        newNote("Вторая")
        // With no pin, the note created later is listed first.
        assertTrue(above("Вторая", "Первая"))
        cardMenu("Первая", "Закрепить")
        // Lets the list recompose after pinning before positions are measured again.
        rule.waitForIdle()
        assertTrue(above("Первая", "Вторая"))
        rule.onNodeWithContentDescription("Закреплено").assertExists()

        cardMenu("Первая", "В архив")
        // An archived note leaves the notes tab.
        rule.waitUntil { !shown("Первая") }
        click("Архив")
        rule.onNodeWithText("Первая").assertIsDisplayed()
        // The archive tab lists only archived notes, so the unarchived note is absent.
        assertTrue(!shown("Вторая"))

        cardMenu("Первая", "В корзину")
        rule.waitUntil { !shown("Первая") }
        click("В корзине")
        // Restoring puts the note back where it was, which is the archive, as the next steps
        // check.
        cardMenu("Первая", "Восстановить")
        rule.onNodeWithText("Заметка восстановлена").assertExists()
        click("В архиве")
        rule.onNodeWithText("Первая").assertIsDisplayed()

        cardMenu("Первая", "В корзину")
        click("В корзине")
        // Erasing asks for confirmation before anything is removed.
        cardMenu("Первая", "Удалить навсегда")
        rule.onNodeWithText("Удалить навсегда?").assertIsDisplayed()
        click("Подтвердить")
        rule.waitUntil { !shown("Первая") }
        rule.onNodeWithText("Записей: 0").assertExists()
    }

    @Test fun duplicateFromEditorMenu() {
        ready()
        newNote("Письмо", "Привет")
        click("Письмо")
        rule.onNodeWithContentDescription("Действия").performClick()
        click("Дублировать")
        // hasSetTextAction picks the editable title field, not a card or label with the same text.
        rule.onNode(hasSetTextAction() and hasText("Письмо — копия")).assertIsDisplayed()
        done()
        rule.onNodeWithText("Письмо").assertIsDisplayed()
        rule.onNodeWithText("Письмо — копия").assertIsDisplayed()
        // The body is copied, so both cards show "Привет".
        assertEquals(2, rule.onAllNodesWithText("Привет").fetchSemanticsNodes().size)
    }

    @Test fun searchAndSortToggle() {
        ready()
        newNote("Альфа", "ничего")
        newNote("Бета", "тайный Ключ")
        assertTrue(above("Бета", "Альфа"))
        // The upper-case query finds "Ключ" in the body of "Бета", so the search ignores case and
        // looks in the text.
        rule.onNodeWithText("Поиск").performTextInput("КЛЮЧ")
        rule.waitUntil { !shown("Альфа") }
        rule.onNodeWithText("Бета").assertIsDisplayed()
        rule.onNodeWithContentDescription("Очистить поиск").performClick()
        rule.waitUntil { shown("Альфа") }
        // The sort button toggles from by-modified to by-title, and the title order then puts
        // "Альфа" above "Бета".
        click("По изменению")
        rule.onNodeWithText("По названию").assertExists()
        assertTrue(above("Альфа", "Бета"))
    }

    @Test fun foldersCreateRenameFilterAndDelete() {
        ready()
        newNote("Вне папок")
        click("Папки")
        click("Папка")
        rule.onNodeWithText("Название папки").performTextInput("Дом")
        click("Сохранить")
        rule.onNodeWithText("Дом").assertIsDisplayed()
        click("Папка")
        // The duplicate check ignores case: "дом" is refused against the existing "Дом", and Save
        // is disabled.
        rule.onNodeWithText("Название папки").performTextInput("дом")
        rule.onNodeWithText("Такая папка уже есть").assertIsDisplayed()
        rule.onNodeWithText("Сохранить").assertIsNotEnabled()
        click("Отмена")

        rule.onNodeWithContentDescription("Переименовать папку Дом").performClick()
        // hasSetTextAction tells the rename field apart from the folder row showing the same name.
        rule.onNode(hasSetTextAction() and hasText("Дом")).performTextReplacement("Дача")
        click("Сохранить")
        rule.onNodeWithText("Дача").assertIsDisplayed()

        click("Дача")
        // Opening a folder filters the list, and the note made outside folders is not counted.
        rule.onNodeWithText("Записей: 0").assertExists()
        // A note created while a folder is open is put in that folder, as its label shows.
        newNote("На даче")
        rule.onNodeWithText("ЗАМЕТКА · Дача").assertIsDisplayed()
        assertTrue(!shown("Вне папок"))

        click("Папки")
        rule.onNodeWithContentDescription("Удалить папку Дача").performClick()
        click("Подтвердить")
        rule.onNodeWithText("Папка удалена; заметки остались без папки").assertExists()
        click("Заметки")
        rule.onNodeWithText("На даче").assertIsDisplayed()
        // Deleting the folder keeps its notes and leaves them without a folder, so both notes now
        // carry that label.
        assertEquals(2, rule.onAllNodesWithText("ЗАМЕТКА · Без папки").fetchSemanticsNodes().size)
    }

    @Test fun examplesOnceAndNoticeCloses() {
        ready()
        click("Добавить три локальных примера")
        rule.onNodeWithText("Добавлены три выдуманные заметки и две папки").assertIsDisplayed()
        // The samples add three notes, and the list counts exactly three.
        rule.onNodeWithText("Записей: 3").assertExists()
        rule.onNodeWithContentDescription("Закрыть уведомление").performClick()
        rule.waitUntil { !shown("Добавлены три выдуманные заметки и две папки") }
        click("Копия")
        click("Заполнить примерами")
        // A second request from the "Копия" tab is refused once the samples exist.
        rule.onNodeWithText("Пример уже добавлен").assertIsDisplayed()
    }

    @Test fun backClosesEditorAfterSaving() {
        ready()
        click("Заметка")
        rule.onNodeWithText("Что или для кого").performTextInput("Назад")
        // Sends a system back on the UI thread with the editor still open, without pressing
        // "Готово".
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(5_000) { !shown("Что или для кого") }
        // Reads the saved data straight from NotesStore; single() also fails unless exactly one
        // note was saved.
        assertEquals("Назад", NotesStore(appContext).load().notes.single().title)
    }
}
