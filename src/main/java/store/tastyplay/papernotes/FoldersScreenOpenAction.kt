/*
 * A no-argument action that passes the bound folder's id, not the folder itself, to onOpen.
 */
package store.tastyplay.papernotes

internal class FoldersScreenOpenAction(
    private val onOpen: (String) -> Unit,
    private val folder: Folder,
) : () -> Unit {
    override fun invoke() {
        onOpen(folder.id)
    }
}
