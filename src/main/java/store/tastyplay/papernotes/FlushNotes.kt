/*
 * A suspend function object that asks the controller to flush; the scope argument is not used.
 */
package store.tastyplay.papernotes

import kotlinx.coroutines.CoroutineScope

private class FlushNotes(
    private val controller: NotesController
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.flush()
    }
}
