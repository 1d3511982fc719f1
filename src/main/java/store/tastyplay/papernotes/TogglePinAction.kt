/*
 * A click action that flips this note's pinned flag through the controller.
 */
package store.tastyplay.papernotes

internal class TogglePinAction(
    private val controller: NotesController,
    private val note: Note
) : () -> Unit {
    override fun invoke() {
        controller.editNote(note.id, PinToggle)
    }
}
