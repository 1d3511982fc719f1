/*
 * Renders the note card at one index of a lazy list. It looks up the note and its folder name,
 * builds one remembered action object for each card button, and passes them to NoteCard. The
 * enabled flag passed to NoteCard is always the inverse of blocked.
 */
package store.tastyplay.papernotes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class NoteItemContent(
    private val items: List<Note>,
    private val workspace: Workspace,
    private val blocked: Boolean,
    private val editorId: MutableState<String?>,
    private val controller: NotesController,
    private val confirmation: MutableState<Confirmation?>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val note = items[index]
        // This is null when no folder has the note's folderId.
        val folderName = workspace.folders.firstOrNull { it.id == note.folderId }?.name
        val enabled = !blocked
        // The note is a remember key, so an edited copy of the note gets fresh actions that hold
        // its current data.
        val open = remember(note, editorId) { OpenNoteAction(note, editorId) }
        val pin = remember(controller, note) { TogglePinAction(controller, note) }
        val archive = remember(controller, note) { ToggleArchiveAction(controller, note) }
        val trash = remember(controller, note) { TrashAction(controller, note) }
        val restore = remember(controller, note) { RestoreAction(controller, note) }
        val erase = remember(note, controller) { ConfirmEraseAction(note, controller, confirmation) }
        NoteCard(note, folderName, enabled, open, pin, archive, trash, restore, erase)
    }
}
