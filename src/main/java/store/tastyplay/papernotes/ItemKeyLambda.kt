/*
 * Turns a per-folder key function into a lookup by position in items.
 */
package store.tastyplay.papernotes

internal class ItemKeyLambda(
    private val key: (Folder) -> Any?,
    private val items: List<Folder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
