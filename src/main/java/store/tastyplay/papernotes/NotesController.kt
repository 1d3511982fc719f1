/*
 * Keeps the whole notes workspace in Compose state, reads it from NotesStore once, and writes it
 * back after edits. Every edit goes through commit, which applies a function to the current
 * Workspace, raises the revision, validates the result, publishes it and schedules a delayed save;
 * the note, checklist and folder helpers are built on commit or editNote. Save status comes from
 * comparing savedRevision with workspace.revision, together with saveError. Nothing can be
 * committed or flushed until load has succeeded and set ready; close writes synchronously and then
 * cancels the scope.
 */
package store.tastyplay.papernotes

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Небольшой UI-слой над файловым хранилищем.
 *
 * В памяти хранится весь workspace; запись выполняется с задержкой после
 * изменений.
 */
class NotesController(private val context: Context) {
    private val store = NotesStore(context)
    /**
     * Dispatchers.Main.immediate makes the code after each withContext resume on the main thread,
     * so the state fields are written there. SupervisorJob keeps one failed child from cancelling
     * the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds only the most recent pending delayed save. Each new schedule cancels the previous one,
     * so a burst of edits leads to a single write.
     */
    private var saveJob: Job? = null

    var workspace by mutableStateOf(Workspace())
        private set
    var ready by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    /**
     * Наибольшая ревизия, на которую подтверждена запись. Отдельно держим
     * текущий [workspace.revision], чтобы показывать честный статус даже
     * сразу после редактирования и до срабатывания debounce.
     */
    var savedRevision by mutableStateOf(-1L)
        private set
    var saveError by mutableStateOf<String?>(null)
        private set
    var loadError by mutableStateOf<String?>(null)
        private set
    /**
     * The setter is public, unlike the other state fields, so the UI can clear the message after
     * showing it.
     */
    var notice by mutableStateOf<String?>(null)

    /** True, когда подтверждённая запись догнала все локальные изменения. */
    val saved: Boolean
        get() = ready && savedRevision >= workspace.revision && saveError == null

    fun load() {
        // A call made while a read is still running returns at once instead of starting a second
        // read.
        if (loading) return
        loading = true
        loadError = null
        scope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) { store.load() }
                workspace = loaded
                // Matching the loaded revision makes saved read true straight after a successful
                // load.
                savedRevision = loaded.revision
                ready = true
                saveError = null
            } catch (error: Exception) {
                /*
                 * При ошибке чтения не считаем данные загруженными, чтобы
                 * исходный файл не был перезаписан пустым Workspace().
                 */
                ready = false
                loadError = "Данные не прочитаны. Исходный файл сохранён. " +
                    (error.message ?: "Ошибка чтения")
            } finally {
                loading = false
            }
        }
    }

    fun commit(change: (Workspace) -> Workspace) {
        if (!ready) return
        try {
            // The revision goes up by exactly one for each accepted change, whatever revision
            // change returns. For example, a revision of 7 becomes 8 even if change returns a copy
            // with revision 0.
            val updated = change(workspace).copy(revision = workspace.revision + 1)
            // If change or validateWorkspace throws, workspace keeps its old value, no save is
            // scheduled, and the message goes to notice.
            validateWorkspace(updated)
            workspace = updated
            saveError = null
            scheduleSave(updated)
        } catch (error: Exception) {
            notice = error.message ?: "Изменение не выполнено"
        }
    }

    private fun scheduleSave(snapshot: Workspace) {
        saveJob?.cancel()
        saveJob = scope.launch {
            // This is the 350 ms debounce. A cancel during the delay throws CancellationException,
            // so the write never starts.
            delay(350)
            try {
                withContext(Dispatchers.IO) {
                    if (store.save(snapshot)) NoteWidget.updateAll(context)
                }
                // max stops savedRevision from going backwards when an older snapshot finishes
                // after a newer one. For example, with savedRevision at 9, a snapshot of revision
                // 8 finishing later leaves it at 9.
                savedRevision = max(savedRevision, snapshot.revision)
                if (workspace.revision == snapshot.revision) saveError = null
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // A failure is shown only while the snapshot is still the latest revision. Errors
                // from outdated snapshots are dropped because a newer save is already scheduled.
                if (workspace.revision == snapshot.revision) {
                    saveError = "Не сохранено: ${error.message ?: "Ошибка записи"}"
                }
            }
        }
    }

    /** Немедленная запись текущего состояния; возвращает true при успехе. */
    suspend fun flush(): Boolean {
        if (!ready) return false
        // Drops any pending delayed save and writes the current workspace at once, without waiting
        // for the debounce.
        saveJob?.cancel()
        val snapshot = workspace
        try {
            withContext(Dispatchers.IO) {
                if (store.save(snapshot)) NoteWidget.updateAll(context)
            }
            savedRevision = max(savedRevision, snapshot.revision)
            // The error is cleared even when an older delayed save had failed, because this
            // snapshot was the latest state when the call began.
            saveError = null
            return true
        } catch (error: Exception) {
            saveError = "Не сохранено: ${error.message ?: "Ошибка записи"}"
            return false
        }
    }

    /** Синхронная запись текущего состояния в вызывающем потоке. */
    fun flushSync() {
        if (!ready) return
        saveJob?.cancel()
        val snapshot = workspace
        try {
            // There is no dispatcher switch here, so store.save runs on whichever thread calls
            // flushSync.
            if (store.save(snapshot)) NoteWidget.updateAll(context)
            savedRevision = max(savedRevision, snapshot.revision)
            saveError = null
        } catch (error: Exception) {
            saveError = "Не сохранено: ${error.message ?: "Ошибка записи"}"
        }
    }

    fun close() {
        // Writes the latest state first, then cancels the scope so no delayed save or load keeps
        // running afterwards.
        flushSync()
        scope.cancel()
    }

    // ------------------------- Note editing -------------------------

    fun newNote(checklist: Boolean, folderId: String = ""): String? {
        if (!ready) return null
        // The limit counts every note in the list, whatever its state.
        if (workspace.notes.size >= MAX_NOTES) {
            notice = "Достигнут предел 500 заметок, включая архив и корзину"
            return null
        }
        val note = Note(
            checklist = checklist,
            items = if (checklist) listOf(CheckItem()) else emptyList(),
            folderId = folderId,
        )
        commit { it.copy(notes = it.notes + note) }
        // Returns the id only if commit really added the note, and null when validation or the
        // ready check turned the change away.
        return note.id.takeIf { id -> workspace.notes.any { it.id == id } }
    }

    /** Применяет изменение к заметке, сохраняя её id и дату создания. */
    fun editNote(id: String, change: (Note) -> Note) {
        commit { current ->
            current.copy(notes = current.notes.map { note ->
                if (note.id == id) {
                    // change cannot alter id or createdAt. updatedAt never falls below createdAt:
                    // if the clock reads earlier than createdAt, createdAt is used.
                    change(note).copy(
                        id = note.id,
                        createdAt = note.createdAt,
                        updatedAt = max(note.createdAt, System.currentTimeMillis()),
                    )
                } else {
                    note
                }
            })
        }
    }

    /** Переносит в корзину и снимает закрепление. */
    fun trash(id: String) {
        editNote(id) { note ->
            note.copy(
                pinned = false,
                deletedAt = System.currentTimeMillis(),
            )
        }
        notice = "Заметка в корзине. Её можно восстановить"
    }

    fun restore(id: String) {
        // A deletedAt of 0 is the value duplicate also gives to a note outside the trash.
        editNote(id) { note -> note.copy(deletedAt = 0) }
        notice = "Заметка восстановлена"
    }

    fun erase(id: String) {
        // Deletes permanently. An unknown id leaves the list unchanged but still raises the
        // revision and schedules a save, through commit.
        commit { current -> current.copy(notes = current.notes.filter { it.id != id }) }
    }

    fun duplicate(id: String): String? {
        // An unknown id returns null without setting a notice.
        val source = workspace.notes.firstOrNull { it.id == id } ?: return null
        if (workspace.notes.size >= MAX_NOTES) {
            notice = "Не больше 500 заметок"
            return null
        }
        val now = System.currentTimeMillis()
        // Fresh ids for the note and each of its items keep later edits to the copy apart from the
        // source. The title is cut to 120 characters after the suffix is added. The folder stays
        // the same.
        val copy = source.copy(
            id = newId(),
            title = (source.displayTitle() + " — копия").take(120),
            items = source.items.map { it.copy(id = newId()) },
            pinned = false,
            archived = false,
            deletedAt = 0,
            createdAt = now,
            updatedAt = now,
        )
        commit { it.copy(notes = it.notes + copy) }
        notice = "Создана отдельная копия"
        return copy.id
    }

    // ------------------------- Checklist lines -------------------------

    fun updateChecked(noteId: String, itemId: String, checked: Boolean) {
        editNote(noteId) { noteState ->
            noteState.copy(
                items = noteState.items.map {
                    if (it.id == itemId) {
                        it.copy(checked = checked)
                    } else {
                        it
                    }
                }
            )
        }
    }

    fun updateText(noteId: String, itemId: String, text: String) {
        editNote(noteId) { noteState ->
            noteState.copy(
                items = noteState.items.map {
                    if (it.id == itemId) {
                        // Line text is cut to 500 characters before it is stored.
                        it.copy(text = text.take(500))
                    } else {
                        it
                    }
                }
            )
        }
    }

    /**
     * Index 0 gives a target of -1, which is out of range, so moveItem leaves the order unchanged.
     */
    fun moveUp(noteId: String, index: Int) = moveItem(noteId, index, index - 1)

    fun moveDown(noteId: String, index: Int) = moveItem(noteId, index, index + 1)

    fun deleteItem(noteId: String, itemId: String) {
        editNote(noteId) { noteState ->
            noteState.copy(items = noteState.items.filterNot { it.id == itemId })
        }
    }

    private fun moveItem(noteId: String, from: Int, to: Int) {
        editNote(noteId) { current ->
            val items = current.items.toMutableList()
            if (from in items.indices && to in items.indices) {
                // The item is removed first and then inserted at the target. For example, [a, b,
                // c] with from 0 and to 1 becomes [b, c] after the removal and [b, a, c] after the
                // insert.
                items.add(to, items.removeAt(from))
            }

            current.copy(items = items)
        }
    }

    fun setFolder(id: String?, name: String, color: Int) {
        val clean = name.trim()
        if (clean.isEmpty()) {
            notice = "Введите название папки"
            return
        }
        // Names are compared trimmed and ignoring case. The folder being edited is excluded, so
        // renaming a folder to its own name with different letter case is allowed.
        val duplicate = workspace.folders.any {
            it.id != id && it.name.equals(clean, ignoreCase = true)
        }
        if (duplicate) {
            notice = "Такая папка уже есть"
            return
        }
        commit { current ->
            val folders = if (id == null) {
                current.folders + Folder(name = clean, color = color)
            } else {
                current.folders.map {
                    if (it.id == id) it.copy(name = clean, color = color) else it
                }
            }
            current.copy(folders = folders)
        }
    }

    fun removeFolder(id: String) {
        commit { current ->
            current.copy(
                folders = current.folders.filter { it.id != id },
                notes = current.notes.map {
                    // Notes from the removed folder get the same folderId that newNote uses by
                    // default.
                    if (it.folderId == id) it.copy(folderId = "") else it
                },
            )
        }
        notice = "Папка удалена; заметки остались без папки"
    }

    fun addExamples() {
        // Room for three notes and two folders is checked before it is known whether the folders
        // already exist.
        if (workspace.notes.size + 3 > MAX_NOTES || workspace.folders.size + 2 > MAX_FOLDERS) {
            notice = "Не хватает места для примера"
            return
        }
        // Only the first example's title is used to tell whether the examples were already added.
        if (workspace.notes.any { it.title == "Идея для рабочего уголка · пример" }) {
            notice = "Пример уже добавлен"
            return
        }
        // Folders are reused by exact name; otherwise new ones are made with color 0 and 1.
        // distinctBy on id then drops any reused folder that is already in the list.
        val home = workspace.folders.firstOrNull { it.name == "Дом" }
            ?: Folder(name = "Дом", color = 0)
        val ideas = workspace.folders.firstOrNull { it.name == "Идеи" }
            ?: Folder(name = "Идеи", color = 1)
        val notes = listOf(
            Note(
                title = "Идея для рабочего уголка · пример",
                text = "Это выдуманная заметка для знакомства с приложением.\n\n" +
                    "Поставить стол ближе к окну. Добавить полку для книг и тёплый свет.\n\n" +
                    "Замеры: ширина стены 180 см. Перед покупкой проверить размеры мебели.",
                pinned = true,
                archived = false,
                folderId = ideas.id,
            ),
            Note(
                title = "В выходной · пример",
                checklist = true,
                items = listOf(
                    CheckItem(text = "Разобрать коробку с проводами", checked = true),
                    CheckItem(text = "Повесить полку для книг"),
                    CheckItem(text = "Подписать коробки"),
                ),
                folderId = home.id,
            ),
            Note(
                title = "Небольшая мысль · пример",
                text = "Сохраняйте идеи сразу, а порядок наводите позже.\n\n" +
                    "Все три записи — выдуманный пример. Его можно изменить, отправить в архив или корзину.",
            ),
        )
        commit { current ->
            current.copy(
                folders = (current.folders + listOf(home, ideas)).distinctBy { it.id },
                notes = current.notes + notes,
            )
        }
        // commit takes nothing before a load or when validation refuses the change.
        if (workspace.notes.any { it.id == notes[0].id }) notice = "Добавлены три выдуманные заметки и две папки"
    }
}
