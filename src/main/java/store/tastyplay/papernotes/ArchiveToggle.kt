/*
 * Returns a copy of a note with its archived flag flipped.
 */
package store.tastyplay.papernotes

internal object ArchiveToggle : (Note) -> Note {
    override fun invoke(note: Note): Note = note.copy(archived = !note.archived)
}
