package store.tastyplay.papernotes

/**
 * The whole notebook. Each accepted change raises the revision; Workspace() is empty at revision 0.
 */
data class Workspace(
    val revision: Long = 0,
    val folders: List<Folder> = emptyList(),
    val notes: List<Note> = emptyList(),
)
