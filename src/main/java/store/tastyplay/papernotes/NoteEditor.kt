/*
 * Draws the full-screen editor for one note and sends every change to NotesController.editNote as
 * a transform keyed by the note's id. The header shows the save state read from controller.saved
 * and controller.saveError, and offers a pin toggle and an overflow menu. The body is either a
 * plain text field or a lazy checklist, depending on note.checklist. Export, share, duplicate,
 * archive, trash and close are passed up through callbacks, and folder changes go through
 * FolderPicker. When readOnly is true, every control that can edit is disabled.
 */
package store.tastyplay.papernotes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun NoteEditor(
    note: Note,
    folders: List<Folder>,
    controller: NotesController,
    readOnly: Boolean,
    onClose: () -> Unit,
    onExport: (String) -> Unit,
    onShare: () -> Unit,
    onDuplicate: () -> Unit,
    onArchive: () -> Unit,
    onTrash: () -> Unit,
) {
    // Keying remember on note.id resets the folder dialog, colour picker and menu flags when
    // another note is shown, so a dialog left open on one note does not reappear on the next.
    var folderDialog by remember(note.id) { mutableStateOf(false) }
    var showColorPicker by remember(note.id) { mutableStateOf(false) }
    var menu by remember(note.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding()
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                IconButton(onClose, enabled = !readOnly) {
                    Icon(Icons.Outlined.ArrowBack, "Закрыть и сохранить")
                }

                Column(Modifier
                    .weight(1f)
                    .padding(top = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(if (note.checklist) "Свой список" else "Своя заметка", style = MaterialTheme.typography.titleMedium)

                    // The status has three cases. If controller.saved is true, it shows the saved
                    // label. Otherwise it shows the saveError message if one is set, or the
                    // in-progress label if not. For example, saved=false with saveError="Disk
                    // full" displays "Disk full" in the error colour.
                    val saveText = if (controller.saved) {
                        "Сохранено"
                    } else {
                        controller.saveError ?: "Сохраняю…"
                    }

                    Text(
                        saveText,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (controller.saveError == null) {
                            MaterialTheme.colorScheme.secondary
                        } else {
                            MaterialTheme.colorScheme.error
                        }
                    )
                }

                // The transform flips pinned on the Note that editNote passes in, not on the
                // captured note. Two quick taps therefore build on each other instead of both
                // reading a stale value.
                IconButton({ updateNote(controller, note) { it.copy(pinned = !it.pinned) } }, enabled = !readOnly) {
                    Icon(
                        if (note.pinned) Icons.Outlined.Star else Icons.Outlined.StarBorder,
                        if (note.pinned) "Открепить" else "Закрепить"
                    )
                }

                Box {
                    IconButton({ menu = true }, enabled = !readOnly) { Icon(Icons.Outlined.MoreVert, "Действия") }

                    // Each item closes the menu before it calls its callback, so the menu is
                    // already dismissed if the callback navigates away or opens a share sheet.
                    DropdownMenu(menu, { menu = false }) {
                        DropdownMenuItem({ Text("Поделиться TXT") }, {
                            menu = false; onExport("txt")
                        })
                        DropdownMenuItem({ Text("Экспорт Markdown") }, {
                            menu = false; onExport("md")
                        })
                        DropdownMenuItem({ Text("Поделиться PDF") }, {
                            menu = false; onExport("pdf")
                        })
                        DropdownMenuItem({ Text("Отправить через меню телефона") }, {
                            menu = false; onShare()
                        })
                        DropdownMenuItem({ Text("Дублировать") }, {
                            menu = false; onDuplicate()
                        })
                        DropdownMenuItem({
                            Text(if (note.archived) "Вернуть из архива" else "Убрать в архив")
                        }, {
                            menu = false; onArchive()
                        })
                        DropdownMenuItem({ Text("Переместить в корзину") }, {
                            menu = false; onTrash()
                        })
                    }
                }
            }

            // The retry button appears only while a save error is present and calls
            // controller.flush from the remembered scope.
            if (controller.saveError != null) {
                TextButton({ scope.launch { controller.flush() } }, enabled = !readOnly) { Text("Повторить") }
            }

            // take(120) silently cuts any input longer than 120 characters. A pasted 150-character
            // title keeps only its first 120.
            OutlinedTextField(
                note.title,
                { text -> updateNote(controller, note) { it.copy(title = text.take(120)) } },
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                singleLine = true,
                label = { Text("Что или для кого") },
                enabled = !readOnly
            )

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                TextButton({ folderDialog = true }, enabled = !readOnly) {
                    Icon(Icons.Outlined.FolderOpen, null)

                    // The button shows the name of the folder whose id matches note.folderId. If
                    // no folder matches, it shows the no-folder label.
                    Text(folders.firstOrNull { it.id == note.folderId }?.name ?: "Без папки")
                }

                TextButton({ showColorPicker = !showColorPicker }, enabled = !readOnly) { Text("Цвет") }
            }

            // The picker shows only while the Colour button has toggled it on. A chosen colour is
            // written through editNote like any other change.
            if (showColorPicker) {
                Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                    ColorPicker(note.color, {
                        updateNote(controller, note) { noteState -> noteState.copy(color = it) }
                    }, enabled = !readOnly)
                }
            }

            if (note.checklist) {
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying rows by item.id, not by position, keeps each row's Compose state tied
                    // to its item when items are added or removed above it.
                    itemsIndexed(note.items, key = { _, item -> item.id }) { index, item ->
                        NoteEditorItemContent(note, item, index, controller, readOnly)
                    }

                    // This hint row is added only when the list is empty, so the LazyColumn is
                    // never blank.
                    if (note.items.isEmpty()) {
                        item {
                            Text(
                                "Добавьте первую строку.",
                                color = MaterialTheme.colorScheme.secondary,
                                modifier = Modifier.padding(16.dp)
                            )
                        }
                    }
                }

                // Appends a default CheckItem at the end. The button is disabled once the item
                // count reaches MAX_ITEMS, so the list cannot grow past that limit from here.
                OutlinedButton(
                    onClick = {
                        updateNote(controller, note) { noteState ->
                            noteState.copy(items = noteState.items + CheckItem())
                        }
                    },
                    enabled = !readOnly && note.items.size < MAX_ITEMS,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                ) {
                    Text("Добавить строку · ${note.items.size}/200")
                }
            } else {
                OutlinedTextField(
                    note.text,
                    { text ->
                        updateNote(controller, note) { noteState -> noteState.copy(text = text.take(20000)) }
                    },
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    enabled = !readOnly,
                    label = { Text("Текст") }
                )
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    Modifier
                        .weight(1f)
                        .padding(top = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // In checklist mode the footer counts checked items, for example 3 checked of
                    // 5 items gives "3 of 5". Otherwise it shows the current text length against
                    // the 20 000 limit.
                    Text(
                        if (note.checklist) {
                            "Готово ${note.items.count { it.checked }} из ${note.items.size}"
                        } else {
                            "${note.text.length} / 20 000 знаков"
                        },
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                Button(onClose, enabled = !readOnly) { Text(if (readOnly) "Сохраняю…" else "Готово") }
            }
        }
    }

    // The dialog sits outside the Surface and draws over the editor while folderDialog is true.
    if (folderDialog) {
        FolderPicker(
            folders,
            false,
            note.folderId,
            { folderId ->
                updateNote(controller, note) { it.copy(folderId = folderId ?: "") }
                // The dialog closes only after the folder change has been sent. A null selection
                // is stored as an empty folderId.
                folderDialog = false
            },
            { folderDialog = false }
        )
    }
}

/**
 * Every edit in this editor goes through here, so all changes are addressed by note.id and never
 * by a copy of the note.
 */
private fun updateNote(controller: NotesController, note: Note, transform: (Note) -> Note) {
    controller.editNote(note.id, transform)
}
