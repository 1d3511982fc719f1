/*
 * The previous comparator is applied first. On a tie, the larger updatedAt comes first, so 200
 * sorts before 100.
 */
package store.tastyplay.papernotes

private class ThenByUpdatedDescending(
    private val previous: Comparator<Note>
) : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int {
        val compare = previous.compare(a, b)
        return if (compare != 0) compare else b.updatedAt.compareTo(a.updatedAt)
    }
}
