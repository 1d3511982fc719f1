/*
 * Draws one folder as a tinted card in a list: a header with an icon and the folder name, a line
 * counting the folder's notes still in the main list, and a scrollable row of open, edit and
 * delete buttons. Each call gets its folder by position in items and counts notes by scanning
 * workspace.notes. Button clicks go straight to the callbacks given to the constructor, and
 * enabled switches all three buttons on or off together.
 */
package store.tastyplay.papernotes

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One instance serves every position of items; invoke draws the card for a single position,
 * reading the same workspace and callbacks each time.
 */
internal class FoldersScreenItemContent(
    private val items: List<Folder>,
    private val workspace: Workspace,
    private val onOpen: (String) -> Unit,
    private val enabled: Boolean,
    private val onEdit: (Folder) -> Unit,
    private val onDelete: (Folder) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or this throws.
        val folder = items[index]
        // The card colour is looked up in PaperColors with the folder's color value as the index.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = PaperColors[folder.color]),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Icon(imageVector = Icons.Outlined.FolderOpen, contentDescription = null)
                    // weight(1f) gives the name all the width left after the icon, so a long name
                    // wraps instead of pushing past the card's edge.
                    Text(
                        text = folder.name,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 10.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // Notes of this folder that are neither archived nor deleted
                val count = workspace.notes.count {
                    // Every note is scanned on each recomposition; for example, three notes in
                    // this folder, one archived and one with a nonzero deletedAt, give a count of
                    // 1.
                    it.folderId == folder.id && !it.archived && it.deletedAt == 0L
                }
                Text(
                    text = "В главном списке: $count",
                    modifier = Modifier.padding(top = 8.dp),
                )
                // The scroll keeps all three buttons reachable when the card is too narrow to fit
                // them.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(
                        onClick = remember(onOpen, folder) { { onOpen(folder.id) } },
                        enabled = enabled,
                        content = { Text("Открыть") },
                    )
                    TextButton(
                        onClick = remember(onEdit, folder) { { onEdit(folder) } },
                        enabled = enabled,
                        content = { Text("Изменить") },
                    )
                    TextButton(
                        onClick = remember(onDelete, folder) { { onDelete(folder) } },
                        enabled = enabled,
                        content = { Text("Удалить") },
                    )
                }
            }
        }
    }
}
