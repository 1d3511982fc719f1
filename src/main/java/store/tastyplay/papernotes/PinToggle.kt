/*
 * Returns a copy of a note with its pinned flag flipped.
 */
package store.tastyplay.papernotes

internal object PinToggle : (Note) -> Note {
    override fun invoke(note: Note): Note = note.copy(pinned = !note.pinned)
}
