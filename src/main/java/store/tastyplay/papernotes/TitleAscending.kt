/*
 * Sorts notes by display title, lowercased so that letter case does not change the order.
 */
package store.tastyplay.papernotes

private class TitleAscending : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int =
        a.displayTitle().lowercase().compareTo(b.displayTitle().lowercase())
}
