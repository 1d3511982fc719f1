/*
 * Draws one checklist entry of a note's editor as a card tinted with the note's color, with a
 * checkbox and text field on the first row and move and delete buttons on the second. The
 * composable keeps no state of its own. Each change goes straight to NotesController, using the
 * note id together with the item id or the item's index. New values appear only when the caller
 * recomposes with an updated note and item. While busy is true, every control is disabled.
 */
package store.tastyplay.papernotes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.NoteEditorItemContent(
    note: Note,
    item: CheckItem,
    index: Int,
    controller: NotesController,
    busy: Boolean,
) {
    // The card color is looked up by note.color, so all items of one note share the same tint.
    Card(
        colors = CardDefaults.cardColors(containerColor = PaperColors[note.color]),
    ) {
        Column(
            modifier = Modifier.padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Checkbox(
                    checked = item.checked,
                    onCheckedChange = { checked ->
                        controller.updateChecked(note.id, item.id, checked)
                    },
                    enabled = !busy,
                )

                // The field shows item.text as given, so typing only shows up once the
                // controller's update comes back in a new item.
                OutlinedTextField(
                    value = item.text,
                    onValueChange = { text -> controller.updateText(note.id, item.id, text) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    label = { Text("Item ${index + 1}") },
                    maxLines = 4,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Moves pass the index rather than the item id, so index must match the item's
                // current position in note.items.
                IconButton(
                    onClick = { controller.moveUp(note.id, index) },
                    enabled = !busy && index > 0,
                ) {
                    Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Move item ${index + 1} up")
                }

                IconButton(
                    onClick = { controller.moveDown(note.id, index) },
                    enabled = !busy && index < note.items.lastIndex,
                ) {
                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Move item ${index + 1} down")
                }

                IconButton(
                    onClick = { controller.deleteItem(note.id, item.id) },
                    enabled = !busy,
                ) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete item ${index + 1}")
                }
            }
        }
    }
}
