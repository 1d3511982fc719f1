/*
 * Draws the whole notes screen in Compose and keeps all notebook data and persistence in the
 * NotesController passed to NotesApp, while the host handles import, export, sharing and recovery
 * through callbacks. NotesApp holds only view state: the selected tab, search text, folder filter,
 * the id of the open note, and which dialog is showing. Each frame reads controller.workspace,
 * filters and sorts its notes for the current tab, and draws either a status screen, one of the
 * other tab screens, or the note list. The editor, dialogs and the busy overlay are layered above
 * that content. The shared blocked flag disables the underlying controls while any of those layers
 * is up.
 */
package store.tastyplay.papernotes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Four paper tints; the first two equal the primaryContainer and secondaryContainer colors set in
 * PaperTheme.
 */
val PaperColors = listOf(Color(0xFFDCEAD9), Color(0xFFEEDDE7), Color(0xFFFAE8BD), Color(0xFFDCE8F3))

/**
 * Wraps content in a MaterialTheme built from a fixed light scheme, in which background and
 * surface use the same cream tone.
 */
@Composable
fun PaperTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF174C48), onPrimary = Color.White, primaryContainer = Color(0xFFDCEAD9),
            secondary = Color(0xFF805D75), secondaryContainer = Color(0xFFEEDDE7), background = Color(0xFFFFFBF3),
            surface = Color(0xFFFFFBF3), onSurface = Color(0xFF243D38), surfaceVariant = Color(0xFFF0EEE5),
            outline = Color(0xFF74847B)
        ),
        content = content
    )
}

/**
 * Root composable of the app. Every change to notes or folders goes through controller methods or
 * the host callbacks, never through a local copy of the workspace.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotesApp(
    controller: NotesController,
    busy: Boolean,
    externalNoteId: String?,
    consumeExternal: () -> Unit,
    importReview: MergeResult?,
    cancelImport: () -> Unit,
    confirmImport: () -> Unit,
    onImport: () -> Unit,
    onExport: (Note?, String) -> Unit,
    onShare: (Note) -> Unit,
    onRecovery: () -> Unit,
    onCollection: (List<String>, String) -> Unit
) {
    // Tab index follows the NavigationBar label order: 0 notes, 1 folders, 2 archive, 3 backup, 4
    // collection. Tabs 0 and 2 share the list branch of the when below.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    // Null means every folder and "" means notes without a folder; any other value is a folder id
    // compared with note.folderId.
    var folderFilter by rememberSaveable { mutableStateOf<String?>(null) }
    // Kept as a state object, not only as a delegate, so NoteItemContent can receive it and set
    // the open note itself; openId reads and writes the same state.
    val editorId = rememberSaveable { mutableStateOf<String?>(null) }
    var openId by editorId
    // Plain remember, so these dialog flags reset when the activity is recreated, whereas tab,
    // query and filter survive through rememberSaveable.
    var showFolderPicker by remember { mutableStateOf(false) }
    var editingFolder by remember { mutableStateOf<Folder?>(null) }
    var creatingFolder by remember { mutableStateOf(false) }
    // Held as a state object for the same reason as editorId: list rows get it and can queue a
    // confirmation dialog.
    val confirmation = remember { mutableStateOf<Confirmation?>(null) }
    var pendingConfirmation by confirmation
    var trashOnly by rememberSaveable { mutableStateOf(false) }
    var sortByTitle by rememberSaveable { mutableStateOf(false) }
    // True while a close is waiting on controller.flush(), so repeated back presses or close taps
    // launch only one flush.
    var editorClosing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val workspace = controller.workspace
    // The editor appears only when openId matches a note whose deletedAt is 0.
    val active = workspace.notes.firstOrNull { it.id == openId && it.deletedAt == 0L }
    // Disables list, tab and header controls while work is running, an import is awaiting review,
    // the editor is open, or any dialog is showing.
    val blocked = busy || importReview != null || openId != null || pendingConfirmation != null || creatingFolder || editingFolder != null
    // Runs again whenever the folder list changes. If the selected folder was removed, the filter
    // falls back to all folders. Null and the no-folder value "" are always kept.
    LaunchedEffect(workspace.folders) {
        val stillExists = folderFilter.isNullOrEmpty() || workspace.folders.any { it.id == folderFilter }
        if (!stillExists) folderFilter = null
    }

    // Keyed on ready as well, so a request that arrives before loading finishes is handled once
    // loading completes. consumeExternal runs in both branches, so a missing or trashed note is
    // reported once and is not retried.
    LaunchedEffect(externalNoteId, controller.ready) {
        if (controller.ready && externalNoteId != null) {
            if (workspace.notes.any { it.id == externalNoteId && it.deletedAt == 0L }) {
                openId = externalNoteId
            } else {
                controller.notice = "Заметка не найдена или находится в корзине"
            }
            consumeExternal()
        }
    }
    // Closes the editor only after flush returns true. If saving fails, the editor stays open, and
    // editorClosing is reset either way so the user can try again.
    BackHandler(enabled = openId != null) {
        if (!editorClosing) {
            editorClosing = true
            scope.launch {
                if (controller.flush()) openId = null
                editorClosing = false
            }
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).imePadding()) {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) {
                Text("Заметки по папкам", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                // A saved state wins. Once ready but not saved, the text is the save error if
                // there is one, otherwise "saving". Before ready, a neutral label shows. The color
                // turns to error only while saveError is set.
                val status = when {
                    controller.saved -> "Сохранено · на устройстве"
                    controller.ready -> controller.saveError ?: "Сохраняю…"
                    else -> "Локальный блокнот"
                }
                Text(status, color = if (controller.saveError == null) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
            }
            // Retrying means calling flush again; the button stays visible but disabled while
            // blocked.
            controller.saveError?.let {
                TextButton({ scope.launch { controller.flush() } }, enabled = !blocked) { Text("Повторить сохранение") }
            }
            // The notice stays in the controller while blocked and is only hidden; the close icon
            // clears it.
            controller.notice?.let {
                if (!blocked) {
                    Row(
                        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(start = 16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(it, Modifier.weight(1f).padding(vertical = 10.dp), style = MaterialTheme.typography.bodySmall)
                        IconButton({ controller.notice = null }) { Icon(Icons.Outlined.Close, "Закрыть уведомление") }
                    }
                }
            }
            // Takes whatever height remains between the header and the navigation bar. The checks
            // run in order: loading, then load error, then not ready, then the tab content.
            Box(Modifier.weight(1f)) {
                if (controller.loading) {
                    Column(Modifier.padding(24.dp)) { CircularProgressIndicator(); Text("Открываю локальный файл", Modifier.padding(top = 12.dp)) }
                } else if (controller.loadError != null) {
                    // Error screen: retrying calls load again. Recovery is disabled only while
                    // busy, not while blocked, so it stays usable when a dialog is open.
                    Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState())) {
                        Text("Файл не прочитан", style = MaterialTheme.typography.headlineSmall)
                        Text(controller.loadError!!, Modifier.padding(vertical = 16.dp))
                        Button({ controller.load() }) { Text("Повторить открытие") }
                        OutlinedButton(onRecovery, enabled = !busy) { Text("Восстановить из резервной копии") }
                        Text("Приложение не заменяет этот файл пустым. Не удаляйте приложение до сохранения нужных данных.")
                    }
                } else if (!controller.ready) {
                    Text("Открываю данные…", modifier = Modifier.padding(24.dp))
                } else {
                    when (tab) {
                        4 -> CollectionScreen(workspace, !blocked, onCollection)
                        // Choosing a folder sets the filter, clears the search and jumps to the
                        // notes tab. Deleting a folder first queues a confirmation whose action
                        // calls removeFolder.
                        1 -> FoldersScreen(workspace, !blocked, { folderFilter = it; query = ""; tab = 0 }, { creatingFolder = true }, { editingFolder = it }, { folder ->
                            pendingConfirmation = Confirmation("Удалить папку?", "Заметки папки «${folder.name}» останутся в блокноте без папки.") { controller.removeFolder(folder.id) }
                        })
                        // Export receives no note and the format "json".
                        3 -> BackupScreen(workspace, !blocked, { onExport(null, "json") }, onImport, { controller.addExamples() })
                        else -> {
                            // Tab 0 shows live notes that are not archived. Tab 2 shows either
                            // trashed notes (deletedAt > 0, whether archived or not) or live
                            // archived notes. The folder filter applies only on tab 0, and the
                            // query applies on both. For example, a note with archived = true and
                            // deletedAt = 0 shows only in tab 2 with trashOnly off.
                            val rawNotes = workspace.notes.filter { note ->
                                val tabMatch = if (tab == 2) if (trashOnly) note.deletedAt > 0 else note.deletedAt == 0L && note.archived else note.deletedAt == 0L && !note.archived
                                tabMatch && (tab == 2 || folderFilter == null || note.folderId == folderFilter) && note.matches(query)
                            }
                            // When sortByTitle is true the list is sorted by lowercase title;
                            // otherwise pinned notes come first, then the most recently updated.
                            // The toggle label further down follows the same mapping.
                            val notes = if (sortByTitle) rawNotes.sortedBy { it.title.lowercase() } else rawNotes.sortedWith(compareByDescending<Note> { it.pinned }.thenByDescending { it.updatedAt })
                            Column(Modifier.fillMaxSize()) {
                                if (tab == 0) {
                                    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // newNote returns the new id, which opens the editor at
                                        // once. A null filter becomes "", so a note created under
                                        // "all folders" gets an empty folder id.
                                        Button({ openId = controller.newNote(false, folderFilter.orEmpty()) }, Modifier.weight(1f), enabled = !blocked) { Text("Заметка") }
                                        OutlinedButton({ openId = controller.newNote(true, folderFilter.orEmpty()) }, Modifier.weight(1f), enabled = !blocked) { Text("Список") }
                                    }
                                } else {
                                    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Archive and trash views are mutually exclusive; both
                                        // chips write the same trashOnly flag.
                                        FilterChip(!trashOnly, { trashOnly = false }, label = { Text("В архиве") }, enabled = !blocked)
                                        FilterChip(trashOnly, { trashOnly = true }, label = { Text("В корзине") }, enabled = !blocked)
                                    }
                                }
                                // Input is cut to 200 characters on every change, including
                                // pastes.
                                OutlinedTextField(query, { query = it.take(200) }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), enabled = !blocked, singleLine = true, label = { Text("Поиск") }, leadingIcon = { Icon(Icons.Outlined.Search, null) }, trailingIcon = { if (query.isNotEmpty()) IconButton({ query = "" }) { Icon(Icons.Outlined.Close, "Очистить поиск") } })
                                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                    if (tab == 0) {
                                        // A known id shows the folder's name; "" shows the
                                        // no-folder label; null, or an id no longer in the list,
                                        // shows the all-folders label until the LaunchedEffect
                                        // above resets the filter.
                                        val folderName = workspace.folders.firstOrNull { it.id == folderFilter }?.name ?: if (folderFilter == "") "Без папки" else "Все папки"
                                        TextButton({ showFolderPicker = true }, enabled = !blocked) { Icon(Icons.Outlined.FolderOpen, null); Text(folderName) }
                                    } else {
                                        Text(if (trashOnly) "До вашего удаления" else "Здесь скрытые заметки", Modifier.padding(vertical = 12.dp), style = MaterialTheme.typography.labelMedium)
                                    }
                                    TextButton({ sortByTitle = !sortByTitle }, enabled = !blocked) { Text(if (sortByTitle) "По названию" else "По изменению") }
                                }
                                // Counts the notes after filtering, not the whole workspace.
                                Text("Записей: ${notes.size}", Modifier.padding(horizontal = 20.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
                                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                    if (notes.isEmpty()) item {
                                        EmptyCard(if (query.isNotEmpty()) "Ничего не найдено" else if (tab == 2) "Здесь пока пусто" else "Место для своих мыслей", if (tab == 0) "Создайте заметку или список. Текст сохраняется автоматически, а папки помогают навести порядок." else "Архив скрывает записи из главного списка. Корзина сохраняет их до вашего удаления.")
                                        // Offered only when the workspace has no notes at all,
                                        // counting archived and trashed ones, not just when the
                                        // filtered list is empty.
                                        if (tab == 0 && workspace.notes.isEmpty()) OutlinedButton({ controller.addExamples() }, Modifier.fillMaxWidth().padding(top = 12.dp), enabled = !blocked) { Text("Добавить три локальных примера") }
                                    }
                                    // Rows are keyed by note id, so item state follows its note
                                    // when sorting or filtering reorders the list.
                                    items(notes.size, key = { notes[it].id }) { index ->
                                        with(NoteItemContent(notes, workspace, blocked, editorId, controller, confirmation)) { Content(index) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Switching tabs always clears the search, so a query never carries over to another
            // tab's filter.
            NavigationBar {
                listOf("Заметки", "Папки", "Архив", "Копия", "Подборка").forEachIndexed { index, label ->
                    NavigationBarItem(tab == index, { tab = index; query = "" }, icon = {
                        Icon(
                            when (index) { 0 -> Icons.Outlined.Notes; 1 -> Icons.Outlined.FolderOpen; 2 -> Icons.Outlined.Inventory2; 3 -> Icons.Outlined.Backup; else -> Icons.Outlined.LibraryBooks }, null
                        )
                    }, label = { Text(label) }, alwaysShowLabel = false, enabled = !blocked)
                }
            }
        }
        // Drawn after the main Column inside the Box, so it covers the list. Closing uses the same
        // guarded flush as the back handler. Duplicate opens the copy, or keeps the current note
        // if duplicate returns null. The archive toggle and trash both close the editor right
        // away.
        active?.let { note ->
            NoteEditor(note, workspace.folders, controller, busy || editorClosing, { if (!editorClosing) { editorClosing = true; scope.launch { if (controller.flush()) openId = null; editorClosing = false } } }, { format -> onExport(note, format) }, { onShare(note) }, { openId = controller.duplicate(note.id) ?: openId }, { controller.editNote(note.id) { it.copy(archived = !it.archived) }; openId = null }, { controller.trash(note.id); openId = null })
        }
        // The dismiss callback and confirm button are empty, so this overlay cannot be dismissed
        // and stays until busy turns false.
        if (busy) AlertDialog({}, confirmButton = {}, title = { Text("Операция выполняется") }, text = { Text("Дождитесь Android") })
        }
    }

    // Picking a folder applies it as the filter and closes the picker.
    if (showFolderPicker) FolderPicker(workspace.folders, true, folderFilter, { folderFilter = it; showFolderPicker = false }, { showFolderPicker = false })
    // A null editingFolder means a new folder. The dialog closes only if setFolder changed the
    // workspace revision; otherwise it stays open with the entered values.
    if (creatingFolder || editingFolder != null) FolderDialog(editingFolder, workspace.folders, { creatingFolder = false; editingFolder = null }, { name, color -> val before = controller.workspace.revision; controller.setFolder(editingFolder?.id, name, color); if (controller.workspace.revision != before) { creatingFolder = false; editingFolder = null } })
    // The dialog is cleared before the action runs, so the action cannot be triggered twice from
    // the same dialog.
    pendingConfirmation?.let { confirmation ->
        AlertDialog({ pendingConfirmation = null }, confirmButton = { TextButton({ pendingConfirmation = null; confirmation.action() }) { Text("Подтвердить") } }, dismissButton = { TextButton({ pendingConfirmation = null }) { Text("Отмена") } }, title = { Text(confirmation.title) }, text = { Text(confirmation.body) })
    }
    // Dismissing the import result cancels the import; only the confirm button calls
    // confirmImport.
    importReview?.let { result ->
        AlertDialog(cancelImport, confirmButton = { TextButton(confirmImport) { Text("Добавить заметки") } }, dismissButton = { TextButton(cancelImport) { Text("Отменить") } }, title = { Text("Результат импорта") }, text = { Text("Новых заметок: ${result.added}\nИз них отдельных копий при конфликте: ${result.copied}\nСовпадающих пропущено: ${result.skipped}\nНовых папок: ${result.folders}\n\nТекущие заметки не перезаписываются. Архив и корзина из копии сохраняют свой статус.") })
    }
}
