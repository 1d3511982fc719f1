/*
 * Renders a screen for choosing a set of notes from the workspace and exporting them together as
 * one PDF or a ZIP. Folder, archive and three-note-limit choices live in local state and re-derive
 * the note list on every recomposition. Notes are filtered, sorted by title and optionally cut to
 * three, and the preview and both export buttons read that one list. Export passes the chosen note
 * ids with a format key to onExport.
 */
package store.tastyplay.papernotes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CollectionScreen(
    w: Workspace,
    enabled: Boolean,
    onExport: (List<String>, String) -> Unit,
) {
    // Null means every folder and an empty string means notes whose folderId is empty; any other
    // value is a folder id.
    var selectedFolder by rememberSaveable { mutableStateOf<String?>(null) }
    var archived by rememberSaveable { mutableStateOf(false) }
    var freeLimit by rememberSaveable { mutableStateOf(true) }
    // Plain remember, so an open picker is not restored after configuration changes, unlike the
    // saveable filters above.
    var showFolderPicker by remember { mutableStateOf(false) }
    // Drop the selection when the chosen folder no longer exists.
    LaunchedEffect(w.folders) {
        // The isNullOrEmpty check keeps the empty-string "no folder" choice, which never matches a
        // folder id.
        if (!selectedFolder.isNullOrEmpty() && w.folders.none { it.id == selectedFolder }) selectedFolder = null
    }
    // Notes with a nonzero deletedAt are excluded; archived notes appear only when the checkbox is
    // on, and the id tie-break keeps equal titles in a stable order.
    val sorted = w.notes
        .filter { it.deletedAt == 0L && (archived || !it.archived) }
        .filter { selectedFolder == null || it.folderId == selectedFolder }
        .sortedWith(compareBy({ it.displayTitle().lowercase() }, { it.id }))
    // With the limit on, five matching notes give three, taken from the sorted order.
    val selected = if (freeLimit) sorted.take(3) else sorted
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Подборка заметок", style = MaterialTheme.typography.headlineSmall)
        Text("Один PDF для чтения или ZIP с отдельными TXT/Markdown по папкам. Подборка до трёх заметок бесплатна; больше — PRO.")
        OutlinedButton(onClick = { showFolderPicker = true }, enabled = enabled) {
            // The folder name wins; otherwise the empty string shows the no-folder label and null
            // shows all folders.
            Text(w.folders.firstOrNull { it.id == selectedFolder }?.name ?: if (selectedFolder=="") "Без папки" else "Все папки")
        }
        Row { Checkbox(archived, onCheckedChange = { archived = it }, enabled = enabled); Text("Включить архивные заметки", Modifier.padding(top = 12.dp)) }
        Row { Checkbox(freeLimit, onCheckedChange = { freeLimit = it }, enabled = enabled); Text("Только первые 3 по названию · бесплатно", Modifier.padding(top = 12.dp)) }
        Text("В подборке ${selected.size} из ${sorted.size} заметок. Корзина исключена.", style = MaterialTheme.typography.titleMedium)
        // The preview stops at twelve entries; with 20 selected, twelve are listed and the next
        // line reports 8 more.
        selected.take(12).forEachIndexed { index, note -> Text("${index + 1}. ${note.displayTitle()}${if (note.archived) " · архив" else ""}") }
        if (selected.size > 12) Text("И ещё ${selected.size - 12} заметок из выбранных папок.")
        // With the limit on, at most three notes are selected, so the label reads free.
        val price = if (selected.size > 3) " · PRO" else " · бесплатно"
        Button(onClick = { onExport(selected.map { it.id }, "collection_pdf") }, enabled = enabled && selected.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { Text("Сохранить PDF$price") }
        OutlinedButton(onClick = { onExport(selected.map { it.id }, "collection_zip") }, enabled = enabled && selected.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { Text("Сохранить ZIP$price") }
        Text("PDF — до 200 страниц. ZIP — до 500 заметок, до 32 МБ. Для полной резервной копии и восстановления используйте бесплатный JSON в разделе «Копия». Отдельные TXT, Markdown и PDF в редакторе остаются бесплатными.", style = MaterialTheme.typography.bodySmall)
    }
    // Choosing a folder sets the filter and closes the picker in one callback.
    if (showFolderPicker) FolderPicker(w.folders, true, selectedFolder, { selectedFolder = it; showFolderPicker = false }, { showFolderPicker = false })
}
