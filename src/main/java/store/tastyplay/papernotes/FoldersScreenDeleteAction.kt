/*
 * Binds one folder to a delete callback, giving an action that takes no arguments.
 */
package store.tastyplay.papernotes

internal class FoldersScreenDeleteAction(
    private val onDelete: (Folder) -> Unit,
    private val folder: Folder,
) : () -> Unit {
    override fun invoke() {
        onDelete(folder)
    }
}
