package store.tastyplay.papernotes

import androidx.compose.runtime.MutableState

internal class ConfirmEraseAction(
    private val note: Note,
    private val controller: NotesController,
    private val confirmation: MutableState<Confirmation?>
) : () -> Unit {
    /**
     * This only publishes a dialog request. Nothing is erased until its action runs EraseAction for
     * this note.
     */
    override fun invoke() {
        confirmation.value = Confirmation(
            title = "Удалить навсегда?",
            body = "Заметка «${note.displayTitle()}» будет удалена из этого блокнота. Сохранённая внешняя JSON-копия останется прежней.",
            action = EraseAction(controller, note)
        )
    }
}
