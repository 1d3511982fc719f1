/*
 * Immutable checklist entry; unless an id is passed, each new instance gets a fresh one from
 * newId().
 */
package store.tastyplay.papernotes

data class CheckItem(
    val id: String = newId(),
    val text: String = "",
    val checked: Boolean = false,
)
