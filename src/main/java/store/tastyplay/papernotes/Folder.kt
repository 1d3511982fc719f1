package store.tastyplay.papernotes

/**
 * A missing id is generated per instance; copy() keeps the existing id.
 */
data class Folder(
    val id: String = newId(),
    val name: String,
    val color: Int = 0,
)
