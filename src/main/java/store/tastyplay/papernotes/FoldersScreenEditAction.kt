/*
 * Binds one folder to an edit callback, giving an action that takes no arguments.
 */
package store.tastyplay.papernotes

internal class FoldersScreenEditAction(
    private val onEdit: (Folder) -> Unit,
    private val folder: Folder,
) : () -> Unit {
    override fun invoke() {
        onEdit(folder)
    }
}
