/*
 * Pinned notes sort before unpinned ones because true compares above false.
 */
package store.tastyplay.papernotes

private class PinnedDescending : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int = b.pinned.compareTo(a.pinned)
}
