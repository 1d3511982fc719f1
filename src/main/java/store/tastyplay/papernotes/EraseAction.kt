package store.tastyplay.papernotes

/**
 * Erases by id without a prompt of its own. It runs as the action of ConfirmEraseAction.
 */
internal class EraseAction(
    private val controller: NotesController,
    private val note: Note
) : () -> Unit {
    override fun invoke() {
        controller.erase(note.id)
    }
}
