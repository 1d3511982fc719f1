/*
 * Turns a per-folder content-type function into a lookup by position in items.
 */
package store.tastyplay.papernotes

internal class ItemContentTypeLambda(
    private val contentType: (Folder) -> Any?,
    private val items: List<Folder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
