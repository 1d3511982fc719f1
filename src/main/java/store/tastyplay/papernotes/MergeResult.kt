/*
 * Reports a merged workspace with counts of added, copied, skipped items and folders.
 */
package store.tastyplay.papernotes

data class MergeResult(
    val workspace: Workspace,
    val added: Int,
    val copied: Int,
    val skipped: Int,
    val folders: Int,
)
