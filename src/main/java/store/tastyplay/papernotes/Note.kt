package store.tastyplay.papernotes

/**
 * One note or checklist. A fresh note gets a new id and is created and updated now; a deletedAt
 * above zero means the note is in the trash.
 */
data class Note(
    val id: String = newId(),
    val title: String = "",
    val text: String = "",
    val checklist: Boolean = false,
    val items: List<CheckItem> = emptyList(),
    val folderId: String = "",
    val color: Int = 0,
    val pinned: Boolean = false,
    val archived: Boolean = false,
    val deletedAt: Long = 0L,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
) {
    fun displayTitle(): String = title.ifBlank { if (checklist) "Список без названия" else "Заметка без названия" }

    // A checklist reads as one line per item with its check mark.
    fun plainContent(): String =
        if (checklist) items.joinToString("\n") { (if (it.checked) "- [x] " else "- [ ] ") + it.text } else text

    // Case-insensitive search in the title, the text and the list lines; an empty query matches all.
    fun matches(query: String): Boolean =
        query.isBlank() || (listOf(title, text) + items.map { it.text }).any { it.contains(query.trim(), ignoreCase = true) }
}
