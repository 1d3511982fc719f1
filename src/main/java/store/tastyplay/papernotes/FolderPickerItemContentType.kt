/*
 * Turns a per-folder content-type function into an index-based one by looking up items[index].
 */
package store.tastyplay.papernotes

internal class FolderPickerItemContentType(
    private val contentType: (Folder) -> Any?,
    private val items: List<Folder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
