/*
 * Bundles a prompt's title and body with the callback it triggers.
 */
package store.tastyplay.papernotes

data class Confirmation(
    val title: String,
    val body: String,
    val action: () -> Unit,
)
