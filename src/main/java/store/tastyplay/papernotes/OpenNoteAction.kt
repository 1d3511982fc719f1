package store.tastyplay.papernotes

import androidx.compose.runtime.MutableState

internal class OpenNoteAction(
    private val note: Note,
    private val editorId: MutableState<String?>
) : () -> Unit {
    /**
     * A deletedAt of zero means the note is live. Any other value leaves editorId untouched.
     */
    override fun invoke() {
        // Notes in the trash are not opened in the editor
        if (note.deletedAt == 0L) editorId.value = note.id
    }
}
