package store.tastyplay.papernotes

import android.net.Uri
import android.os.Looper
import org.junit.After
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotesStoreTest {
    private val dataFile get() = File(appContext.filesDir, "notes.json")

    // The controller's Compose state changed outside composition: let it settle for the next test.
    @After fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun noteMadeThroughControllerIsThereAfterReload() {
        val first = loadedController()
        assertEquals(Workspace(), first.workspace)
        val id = first.newNote(checklist = true)!!
        first.updateText(id, first.workspace.notes.single().items.single().id, "Молоко")
        first.editNote(id) { it.copy(title = "Покупки") }
        first.close()

        val second = loadedController()
        val note = second.workspace.notes.single()
        assertEquals("Покупки", note.title)
        assertEquals("Молоко", note.items.single().text)
        assertEquals(3L, second.workspace.revision)
        assertTrue(second.saved)
    }

    @Test fun unreadableFileIsKeptAndGivenForRecovery() {
        dataFile.writeText("{\"format\":\"papernotes-local-v1\"")
        val controller = loadedController()
        assertNotNull(controller.loadError)
        assertFalse(controller.ready)
        // Nothing may replace the file while it is unread.
        assertEquals(null, controller.newNote(false))
        controller.close()
        assertEquals("{\"format\":\"papernotes-local-v1\"", dataFile.readText())
        assertArrayEquals(dataFile.readBytes(), NotesStore(appContext).rawRecovery())
    }

    @Test fun jsonCopyImportsThroughReadImportAndMerge() {
        val controller = loadedController()
        controller.setFolder(null, "Дом", 0)
        val home = controller.workspace.folders.single()
        val same = controller.newNote(false, home.id)!!
        val changed = controller.newNote(false)!!
        controller.editNote(same) { it.copy(title = "Одинаковая") }
        controller.editNote(changed) { it.copy(text = "здесь") }
        val current = controller.workspace

        val work = Folder(name = "Работа", color = 2)
        val otherHome = Folder(name = "дом", color = 1)
        val copy = Workspace(
            7,
            listOf(otherHome, work),
            listOf(
                current.notes[0].copy(folderId = otherHome.id),
                current.notes[1].copy(text = "в копии"),
                Note(title = "Новая", folderId = work.id),
            ),
        )
        val file = File(appContext.cacheDir, "copy.json").apply { writeBytes(encodeWorkspace(copy)) }
        val result = mergeWorkspace(current, NotesStore(appContext).readImport(Uri.fromFile(file)))

        assertEquals(listOf(2, 1, 1, 1), listOf(result.added, result.copied, result.skipped, result.folders))
        assertEquals(current.revision + 1, result.workspace.revision)
        assertEquals(listOf("Дом", "Работа"), result.workspace.folders.map { it.name })
        assertEquals(work.id, result.workspace.notes.single { it.title == "Новая" }.folderId)
        assertEquals(listOf("здесь", "в копии"), result.workspace.notes.filter { it.id != same && it.title.isEmpty() }.map { it.text })
    }

    @Test fun folderWithTakenIdButOtherNameGetsNewId() {
        val mine = Folder(name = "Дом")
        val theirs = mine.copy(name = "Дача")
        val result = mergeWorkspace(Workspace(0, listOf(mine), emptyList()), Workspace(0, listOf(theirs), listOf(Note(folderId = theirs.id))))
        val added = result.workspace.folders.single { it.name == "Дача" }
        assertTrue(added.id != mine.id)
        assertEquals(added.id, result.workspace.notes.single().folderId)
    }

    @Test fun validationRefusesWhatTheAppNeverWrites() {
        val note = Note()
        val invalid = listOf(
            Workspace(0, emptyList(), listOf(note.copy(title = "x".repeat(121)))),
            Workspace(0, emptyList(), listOf(note.copy(folderId = newId()))),
            Workspace(0, emptyList(), listOf(note.copy(updatedAt = note.createdAt - 1))),
            Workspace(0, emptyList(), listOf(note.copy(items = List(201) { CheckItem() }))),
            Workspace(0, emptyList(), listOf(note, note.copy(title = "тот же id"))),
            Workspace(0, listOf(Folder(name = " ")), emptyList()),
            Workspace(-1, emptyList(), emptyList()),
        )
        invalid.forEach { assertThrows(IllegalArgumentException::class.java) { validateWorkspace(it) } }
        assertThrows(IllegalArgumentException::class.java) { decodeWorkspace("{\"format\":\"other\",\"schema\":1}".toByteArray()) }
        assertThrows(IllegalArgumentException::class.java) { decodeWorkspace(ByteArray(MAX_BYTES + 1)) }
        assertThrows(Exception::class.java) { decodeWorkspace(byteArrayOf(0xC3.toByte(), 0x28)) }
    }

    @Test fun refusedChangeKeepsWorkspaceAndSaysWhy() {
        val controller = loadedController()
        val id = controller.newNote(false)!!
        val before = controller.workspace
        controller.editNote(id) { it.copy(color = 7) }
        assertEquals(before, controller.workspace)
        assertEquals("Некорректная заметка", controller.notice)

        // Before a load, commit takes nothing, so no example is said to be added.
        val unloaded = NotesController(appContext)
        unloaded.addExamples()
        assertTrue(unloaded.workspace.notes.isEmpty())
        assertNull(unloaded.notice)
    }
}
