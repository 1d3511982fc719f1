/*
 * A click action that flips this note's archived flag through the controller.
 */
package store.tastyplay.papernotes

internal class ToggleArchiveAction(
    private val controller: NotesController,
    private val note: Note
) : () -> Unit {
    override fun invoke() {
        controller.editNote(note.id, ArchiveToggle)
    }
}
