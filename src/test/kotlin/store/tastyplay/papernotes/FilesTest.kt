package store.tastyplay.papernotes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.zip.ZipInputStream

/** The file flows of MainActivity, each answered as the system dialog would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h1000dp", shadows = [FakePdfDocument::class])
class FilesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val list = Note(title = "Покупки", checklist = true, items = listOf(CheckItem(text = "Хлеб", checked = true), CheckItem(text = "Соль")))

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun launch(vararg notes: Note, folders: List<Folder> = emptyList()) {
        NotesStore(appContext).save(Workspace(1, folders, notes.toList()))
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.waitUntil(10_000) { shown("Список") || shown("Файл не прочитан") }
    }

    /** The system dialog that the app started, answered with a file or cancelled. */
    private fun answer(file: File?): Intent {
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val data = file?.let { Intent().setData(Uri.fromFile(it)) }
        shadowOf(activity).receiveResult(request, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        return request
    }

    private fun saved(name: String): Pair<Intent, File> {
        val file = File(appContext.cacheDir, name)
        val request = answer(file)
        // The write runs while the app shows its busy dialog.
        idleUntil { !shown("Операция выполняется") }
        return request to file
    }

    private fun editorMenu(title: String, item: String) {
        click(title)
        rule.onNodeWithContentDescription("Действия").performClick()
        click(item)
    }

    @After fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun jsonCopyIsSavedAndCancelIsReported() {
        launch(list)
        click("Копия")
        click("Сохранить копию")
        val (request, file) = saved("copy.json")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals(listOf(list), decodeWorkspace(file.readBytes()).notes)
        assertTrue(shown("Файл сохранён через выбранное системное окно"))

        click("Сохранить копию")
        answer(null)
        rule.waitUntil { shown("Внешнее сохранение отменено; заметки остались в приложении") }

        // A rotation while the save dialog is open: its answer reaches the recreated activity.
        click("Сохранить копию")
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val code = shadowOf(activity).nextStartedActivityForResult.requestCode
        scenario.recreate().onActivity { activity = it }
        val turned = File(appContext.cacheDir, "turned.json")
        activity.activityResultRegistry.dispatchResult(code, Activity.RESULT_OK, Intent().setData(Uri.fromFile(turned)))
        rule.waitUntil(10_000) { shown("Файл сохранён через выбранное системное окно") }
        assertEquals(listOf(list), decodeWorkspace(turned.readBytes()).notes)
    }

    @Test fun importShowsCountsAndAddsOnlyOnConfirm() {
        launch(list)
        val home = Folder(name = "Дом")
        val copy = Workspace(3, listOf(home), listOf(list, Note(title = "Из копии", folderId = home.id)))
        val file = File(appContext.cacheDir, "in.json").apply { writeBytes(encodeWorkspace(copy)) }
        click("Копия")
        click("Загрузить копию")
        answer(file)
        rule.waitUntil(10_000) { shown("Результат импорта") }
        assertTrue(shown("Новых заметок: 1\nИз них отдельных копий при конфликте: 0\nСовпадающих пропущено: 1\nНовых папок: 1"))
        assertEquals(1, NotesStore(appContext).load().notes.size)
        click("Добавить заметки")
        rule.waitUntil(10_000) { shown("Добавлено заметок: 1. Отдельных копий при конфликте: 0") }
        assertEquals(listOf("Покупки", "Из копии"), NotesStore(appContext).load().notes.map { it.title })

        file.writeText("{\"format\":\"other\"}")
        click("Загрузить копию")
        answer(file)
        rule.waitUntil(10_000) { shown("Копия не добавлена: ") }
    }

    @Test fun noteExportsAsTxtMarkdownAndPdf() {
        val long = Note(title = "Длинная", text = (1..200).joinToString("\n") { "Строка $it" })
        launch(list, long)
        editorMenu("Покупки", "Поделиться TXT")
        val (txtRequest, txt) = saved("note.txt")
        assertEquals("Покупки.txt", txtRequest.getStringExtra(Intent.EXTRA_TITLE))
        assertTrue(txt.readText().startsWith("Покупки\n\n- [x] Хлеб\n- [ ] Соль\n\nИзменено: "))

        rule.onNodeWithContentDescription("Действия").performClick()
        click("Экспорт Markdown")
        assertEquals("# Покупки\n\n- [x] Хлеб\n- [ ] Соль", saved("note.md").second.readText())

        click("Готово")
        rule.waitUntil { !shown("Что или для кого") }
        editorMenu("Длинная", "Поделиться PDF")
        val pdf = saved("note.pdf").second.readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-"))
        assertEquals(6, Regex("/Type /Page ").findAll(pdf).count())
    }

    @Test fun shareSendsTheTxtThroughTheFileProvider() {
        launch(list)
        editorMenu("Покупки", "Отправить через меню телефона")
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("store.tastyplay.papernotes.exports", stream.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val text = appContext.contentResolver.openInputStream(stream)!!.use { it.readBytes().toString(Charsets.UTF_8) }
        assertEquals(plainNote(list), text)
    }

    @Test fun collectionOfThreeAsZipAndPdf() {
        val home = Folder(name = "Дом")
        launch(list, Note(title = "=SUM(1)", folderId = home.id), Note(title = "Архивная", archived = true), Note(title = "Вторая", text = "текст"), folders = listOf(home))
        click("Подборка")
        click("Сохранить ZIP · бесплатно")
        val entries = mutableMapOf<String, String>()
        ZipInputStream(saved("set.zip").second.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes().toString(Charsets.UTF_8) }
        }
        assertEquals(
            setOf("index.csv", "ПРОЧИТАЙТЕ.txt", "01_Дом/001_=SUM(1).txt", "01_Дом/001_=SUM(1).md", "00_Без_папки/002_Вторая.txt",
                "00_Без_папки/002_Вторая.md", "00_Без_папки/003_Покупки.txt", "00_Без_папки/003_Покупки.md"),
            entries.keys,
        )
        val rows = entries.getValue("index.csv").trimEnd().split("\r\n")
        assertEquals(4, rows.size)
        assertTrue(rows[1].startsWith("\"1\";\"Дом\";\"'=SUM(1)\";\"Нет\";"))

        click("Сохранить PDF · бесплатно")
        val pdf = saved("set.pdf").second.readText(Charsets.ISO_8859_1)
        assertEquals(3, Regex("/Type /Page ").findAll(pdf).count())
    }

    @Test fun unreadableDataIsSavedRawForRecovery() {
        File(appContext.filesDir, "notes.json").writeText("не JSON")
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.waitUntil(10_000) { shown("Файл не прочитан") }
        click("Восстановить из резервной копии")
        assertArrayEquals("не JSON".toByteArray(), saved("raw.json").second.readBytes())
    }

    @Test fun licenceButtonOpensApacheText() {
        launch()
        click("Копия")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Лицензия Apache"))
        click("Лицензия Apache")
        rule.onNodeWithText("Лицензия Apache 2.0").assertExists()
        assertTrue(shown("Apache License\n                           Version 2.0, January 2004"))
    }
}
