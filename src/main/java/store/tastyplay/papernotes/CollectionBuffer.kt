/*
 * Each write checks the remaining room against MAX_COLLECTION_BYTES before copying, and throws
 * IllegalArgumentException with a user-facing message instead of growing.
 */
package store.tastyplay.papernotes

import java.io.ByteArrayOutputStream

// Output buffer that refuses to grow beyond 32 MiB
internal class CollectionBuffer : ByteArrayOutputStream() {
    override fun write(b: Int) {
        // A single byte is accepted only while size is below the limit, so the buffer fills
        // exactly to the limit.
        require(size() < MAX_COLLECTION_BYTES) { "Файл больше 32 МБ. Выберите меньше заметок" }
        super.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        // Comparing len with the remaining room avoids the Int overflow that size() + len could
        // hit.
        require(len <= MAX_COLLECTION_BYTES - size()) { "Файл больше 32 МБ. Выберите меньше заметок" }
        super.write(b, off, len)
    }
}
