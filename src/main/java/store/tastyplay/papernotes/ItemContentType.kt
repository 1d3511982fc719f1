/*
 * Maps a list index to the contentType of the item at that index.
 */
package store.tastyplay.papernotes

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
