/*
 * Turns a key function that takes an index and an item into a key lookup by index over a fixed
 * list.
 */
package store.tastyplay.papernotes

class NoteEditorItemKey(
    private val key: (Int, CheckItem) -> Any,
    private val items: List<CheckItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
