/*
 * The activity hosts the Compose notes screen and connects its import, export and share actions to
 * the system document pickers and share sheet. Export paths flush the controller, build an
 * ExportPayload off the main thread, park it in pendingExport and open a save dialog, whose result
 * callback writes the bytes. Import reads the picked file, merges it with the current workspace
 * and keeps the merge as a preview until the user confirms or cancels. busy, imported and
 * openNoteId are Compose state read by NotesApp, and the controller is flushed on pause and closed
 * on destroy.
 */
package store.tastyplay.papernotes

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate keeps
     * state writes on the main thread; the scope is cancelled in onDestroy.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var controller: NotesController
    /**
     * While true, export and share return at once, so a second tap cannot start overlapping work.
     */
    private var busy by mutableStateOf(false)
    /**
     * A non-null value is a merge preview awaiting the user's confirm or cancel; nothing is
     * committed until confirmImport.
     */
    private var imported by mutableStateOf<MergeResult?>(null)
    /**
     * Set from the launching intent's noteId extra only when validId accepts it; NotesApp clears
     * it through consumeExternal.
     */
    private var openNoteId by mutableStateOf<String?>(null)
    // Payload waiting for the user to pick a destination in the system save dialog; it is kept in
    // the export cache with the saved state, so an activity that the system recreates still has it;
    // that copy is deleted once it is read back.
    private var pendingExport: ExportPayload? = null

    /**
     * The payload is taken and cleared before the result is checked, so a cancelled dialog leaves
     * no stale payload that would block exportCollection.
     */
    private val exportChooser: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val payload = pendingExport
        pendingExport = null
        val uri = result.data?.data
        if (result.resultCode != RESULT_OK || uri == null || payload == null) {
            // The notice appears only if a payload was actually waiting.
            if (payload != null) controller.notice = "Внешнее сохранение отменено; заметки остались в приложении"
            return@registerForActivityResult
        }
        activityScope.launch {
            busy = true
            try {
                withContext(Dispatchers.IO) {
                    // Mode "w" writes into the chosen document; a null stream becomes an error
                    // whose message ends up in the notice below.
                    contentResolver.openOutputStream(uri, "w")?.use { out ->
                        out.write(payload.bytes)
                        out.flush()
                    } ?: error("Папка не открылась")
                }
                controller.notice = "Файл сохранён через выбранное системное окно"
            } catch (error: Exception) {
                controller.notice = "Сохранение не подтверждено: ${error.message ?: "Ошибка записи"}"
            } finally {
                busy = false
            }
        }
    }

    /**
     * A null uri means the picker was dismissed, and nothing changes.
     */
    private val importChooser = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri ?: return@registerForActivityResult
        activityScope.launch {
            busy = true
            try {
                val workspace = withContext(Dispatchers.IO) {
                    NotesStore(this@MainActivity).readImport(uri)
                }
                // The merge runs against the controller's current workspace and is only stored as
                // a preview here.
                imported = withContext(Dispatchers.Default) { mergeWorkspace(controller.workspace, workspace) }
            } catch (error: Exception) {
                controller.notice = "Копия не добавлена: ${error.message ?: "Ошибка чтения"}"
            } finally {
                busy = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProUi.install(this)
        controller = NotesController(this)
        // The array is destructured as name, mime and path, the same order onSaveInstanceState
        // writes; a missing file leaves pendingExport null.
        pendingExport = savedInstanceState?.getStringArray("pendingExport")?.let { (name, mime, path) ->
            File(path).takeIf { it.isFile }?.let { file -> ExportPayload(name, mime, file.readBytes()).also { file.delete() } }
        }
        openNoteId = intent.getStringExtra("noteId")?.takeIf(::validId)
        controller.load()
        // Launched only after the saved payload has been read synchronously above.
        activityScope.launch(Dispatchers.IO) { cleanExportCache(this@MainActivity) }
        setContent {
            PaperTheme {
                ProShell {
                NotesApp(
                    controller = controller,
                    busy = busy,
                    externalNoteId = openNoteId,
                    consumeExternal = { openNoteId = null },
                    importReview = imported,
                    cancelImport = { imported = null },
                    confirmImport = {
                        val preview = imported ?: return@NotesApp
                        imported = null
                        controller.commit { preview.workspace }
                        activityScope.launch {
                            // busy is reset without a finally here, so it relies on flush
                            // returning rather than throwing.
                            busy = true
                            // The preview is committed first; the count notice is shown only when
                            // the flush succeeds.
                            if (controller.flush()) {
                                controller.notice = "Добавлено заметок: ${preview.added}. Отдельных копий при конфликте: ${preview.copied}"
                            }
                            busy = false
                        }
                    },
                    onImport = {
                        importChooser.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                    },
                    onExport = { note, mode -> export(note, mode) },
                    onShare = { note -> share(note) },
                    onRecovery = { export(null, "recovery") },
                    onCollection = { ids, mode -> exportCollection(ids, mode) }
                )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new one.
        setIntent(intent)
        openNoteId = intent.getStringExtra("noteId")?.takeIf(::validId)
    }

    private fun export(note: Note?, mode: String) {
        if (busy) return
        activityScope.launch {
            busy = true
            try {
                // Recovery skips the flush so it can still proceed when flushing fails; other
                // modes stop quietly on a failed flush.
                if (mode != "recovery" && !controller.flush()) return@launch
                val workspace = controller.workspace
                val payload = withContext(Dispatchers.IO) {
                    // Unknown modes fall through to plain text; note modes given a null note throw
                    // from requireNotNull and are reported as a failed export.
                    when (mode) {
                        "md" -> textExport(requireNotNull(note), markdown = true)
                        "pdf" -> pdfExport(requireNotNull(note))
                        "json" -> ExportPayload(
                            "Заметки_копия_${timestamp()}.json",
                            "application/json",
                            encodeWorkspace(workspace)
                        )
                        "recovery" -> ExportPayload(
                            "Заметки_восстановление_${timestamp()}.json",
                            "application/json",
                            NotesStore(this@MainActivity).rawRecovery()
                        )
                        else -> textExport(requireNotNull(note), markdown = false)
                    }
                }
                // Must be set before launching the dialog so the result callback finds it; busy
                // drops in finally right after launch, and the callback raises it again while
                // writing.
                pendingExport = payload
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = payload.mime
                    putExtra(Intent.EXTRA_TITLE, payload.name)
                }
                exportChooser.launch(intent)
            } catch (error: Exception) {
                controller.notice = "Экспорт не выполнен: ${error.message ?: "Ошибка"}"
            } finally {
                busy = false
            }
        }
    }

    private fun exportCollection(ids: List<String>, mode: String) {
        // Unlike export, this also refuses while a previous payload still awaits its save dialog.
        if (busy || pendingExport != null || ids.isEmpty()) return
        fun begin() {
            activityScope.launch {
                busy = true
                try {
                    if (!controller.flush()) return@launch
                    val workspace = controller.workspace
                    val payload = withContext(Dispatchers.IO) {
                        val notes = collectionNotes(workspace, ids)
                        // The count is checked again on the resolved notes, so a collection with
                        // more than three notes still needs an active purchase, whatever path
                        // reached begin.
                        require(notes.size <= 3 || ProPurchase(this@MainActivity).active()) { "Для этой подборки нужен PRO" }
                        when (mode) {
                        "collection_pdf" -> collectionPdf(workspace, notes)
                        "collection_zip" -> collectionZip(workspace, notes)
                        else -> error("Неизвестный формат подборки")
                        }
                    }
                    pendingExport = payload
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = payload.mime
                        putExtra(Intent.EXTRA_TITLE, payload.name)
                    }
                    exportChooser.launch(intent)
                } catch (error: Exception) {
                    controller.notice = "Подборка не сохранена: ${error.message ?: "Ошибка"}"
                } finally {
                    busy = false
                }
            }
        }
        // Up to three ids start directly, while four or more go through ProUi.guard with begin as
        // the callback.
        if (ids.size <= 3) begin() else ProUi.guard(this, "Подборка из более чем трёх заметок") { begin() }
    }

    private fun share(note: Note) {
        if (busy) return
        activityScope.launch {
            busy = true
            try {
                if (!controller.flush()) return@launch
                val payload = textExport(note, markdown = false)
                // The text is written to the export cache so FileProvider can expose it as a
                // content uri.
                val file = withContext(Dispatchers.IO) { cacheExport(this@MainActivity, payload) }
                // The authority string has to match the FileProvider declared for exports, or
                // getUriForFile throws and the failure notice is shown.
                val uri = FileProvider.getUriForFile(this@MainActivity, "store.tastyplay.papernotes.exports", file)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = payload.mime
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, note.displayTitle())
                    // Putting the uri in clipData as well as EXTRA_STREAM, together with the read
                    // grant flag, lets the grant carry through the chooser to the receiving app.
                    clipData = ClipData.newRawUri("Выбранная заметка", uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(intent, "Отправить выбранную заметку"))
            } catch (error: Exception) {
                controller.notice = "Отправка не выполнена: ${error.message ?: "Нет подходящего приложения"}"
            } finally {
                busy = false
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The bytes go to a cache file, keeping only the name, mime and path in the bundle; this
        // runs on the main thread.
        pendingExport?.let { outState.putStringArray("pendingExport", arrayOf(it.name, it.mime, cacheExport(this, it).path)) }
    }

    override fun onPause() {
        // The check covers an onCreate that did not get as far as creating the controller.
        if (::controller.isInitialized) controller.flushSync()
        super.onPause()
    }

    override fun onDestroy() {
        ProUi.release(this)
        if (::controller.isInitialized) controller.close()
        // The scope is cancelled after the controller is closed, ending any export, import or
        // share still running.
        activityScope.cancel()
        super.onDestroy()
    }
}
