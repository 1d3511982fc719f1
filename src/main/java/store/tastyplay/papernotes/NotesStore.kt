package store.tastyplay.papernotes

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * The notebook's private data file. A write goes to a file aside and then replaces the old one, so a
 * crash mid-write never leaves a broken file; an unreadable file is never replaced here on load.
 */
class NotesStore(context: Context) {
    private val resolver = context.contentResolver
    private val file = AtomicFile(File(context.filesDir, "notes.json"))
    // The workspace known to be on disk, so an unchanged state is not written again.
    private var stored: Workspace? = null

    @Synchronized
    fun load(): Workspace {
        if (!file.baseFile.exists()) return Workspace()
        return decodeWorkspace(file.readFully()).also { stored = it }
    }

    /** Returns whether the file was written. */
    @Synchronized
    fun save(workspace: Workspace): Boolean {
        if (workspace == stored) return false
        val bytes = encodeWorkspace(workspace)
        val out = file.startWrite()
        try {
            out.write(bytes)
            file.finishWrite(out)
        } catch (error: Exception) {
            file.failWrite(out)
            throw error
        }
        stored = workspace
        return true
    }

    fun readImport(uri: Uri): Workspace {
        val input = resolver.openInputStream(uri) ?: throw FileNotFoundException("Файл не открылся")
        // Reads just past the size limit, which decodeWorkspace then refuses.
        val bytes = input.use { it.readPast(MAX_BYTES) }
        return decodeWorkspace(bytes)
    }

    /** The stored bytes as they are, even when they can't be decoded. */
    fun rawRecovery(): ByteArray = file.readFully()
}

/** Reads to the end, or stops once more than limit bytes are read, so an oversized file is refused. */
internal fun InputStream.readPast(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (out.size() <= limit) {
        val count = read(buffer)
        if (count < 0) break
        out.write(buffer, 0, count)
    }
    return out.toByteArray()
}
