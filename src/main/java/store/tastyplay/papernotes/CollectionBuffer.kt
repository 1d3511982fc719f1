package store.tastyplay.papernotes

import java.io.ByteArrayOutputStream

// Output buffer that refuses to grow beyond 32 MiB
internal class CollectionBuffer : ByteArrayOutputStream() {
    override fun write(b: Int) {
        require(size() < 33554432) { "Файл больше 32 МБ. Выберите меньше заметок" }
        super.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        // Compares len with the room left, because size() + len could overflow Int for a huge len.
        require(len <= 33554432 - size()) { "Файл больше 32 МБ. Выберите меньше заметок" }
        super.write(b, off, len)
    }
}
