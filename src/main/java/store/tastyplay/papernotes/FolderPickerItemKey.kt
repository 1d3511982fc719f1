/*
 * Turns a per-folder key function into an index-based one through items[index].
 */
package store.tastyplay.papernotes

internal class FolderPickerItemKey(
    private val key: (Folder) -> Any?,
    private val items: List<Folder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
