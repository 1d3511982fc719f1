/*
 * Carries an export's file name, MIME type and encoded content bytes.
 */
package store.tastyplay.papernotes

data class ExportPayload(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
)
