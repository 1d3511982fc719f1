/*
 * A click action that calls the controller's trash with this note's id.
 */
package store.tastyplay.papernotes

internal class TrashAction(
    private val controller: NotesController,
    private val note: Note
) : () -> Unit {
    override fun invoke() {
        controller.trash(note.id)
    }
}
