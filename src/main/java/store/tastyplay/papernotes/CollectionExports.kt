/*
 * Builds two exports of a chosen set of notes: a ZIP with a TXT and a Markdown file per note plus
 * a CSV index and a readme, and a paginated A4 PDF. Both exporters first pass the notes' ids
 * through collectionNotes, which checks them against the current workspace, so a stale or trashed
 * selection fails before any output is built. The bytes are collected in a CollectionBuffer and
 * returned as an ExportPayload with a timestamped file name.
 */
package store.tastyplay.papernotes

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private const val MAX_COLLECTION_NOTES = 500
internal const val MAX_COLLECTION_BYTES = 32 * 1024 * 1024

fun collectionNotes(w: Workspace, ids: List<String>): List<Note> {
    validateWorkspace(w)
    // Ids must number 1 to 500 with no repeats, so the same id listed twice fails even when the
    // count is in range.
    require(ids.isNotEmpty() && ids.size <= MAX_COLLECTION_NOTES && ids.distinct().size == ids.size) {
        "Выберите от 1 до $MAX_COLLECTION_NOTES заметок"
    }
    val byId = w.notes.associateBy { it.id }
    // The result follows the order of ids, not workspace order, and that order drives the
    // numbering in both exports.
    return ids.map { id ->
        val note = byId[id] ?: throw IllegalArgumentException("Состав заметок изменился. Выберите подборку снова")
        // Any nonzero deletedAt is rejected, not only missing notes.
        require(note.deletedAt == 0L) { "Заметка перемещена в корзину. Выберите подборку снова" }
        note
    }
}

// Quotes a CSV cell and prefixes values a spreadsheet would evaluate as a formula.
private fun csvCell(value: String): String {
    val safe = when {
        // The check ignores leading whitespace, so " =SUM(A1)" becomes "' =SUM(A1)"; tab and CR
        // are tested separately because trimStart would strip them.
        value.trimStart().firstOrNull() in listOf('=', '+', '-', '@') || value.startsWith('\t') || value.startsWith('\r') -> "'$value"
        else -> value
    }
    // Inner quotes are doubled, so a"b becomes "a""b".
    return '"' + safe.replace("\"", "\"\"") + '"'
}

fun collectionZip(w: Workspace, notes: List<Note>): ExportPayload {
    val selected = collectionNotes(w, notes.map { it.id })
    // Each directory name takes the folder's workspace position plus its sanitized name, cut to 40
    // characters; for example, a third folder "Work/Home" becomes "03_Work_Home".
    val folderNames = w.folders.mapIndexed { i, folder ->
        folder.id to "%02d_%s".format(Locale.ROOT, i + 1, folder.name.replace("""[\\/:*?"<>|\p{Cntrl}]""".toRegex(), "_").take(40))
    }.toMap()
    val output = CollectionBuffer()
    ZipOutputStream(output).use { zip ->
        fun put(name: String, content: ByteArray) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(content)
            zip.closeEntry()
        }
        // The BOM, semicolon separator and CRLF row endings are kept for every row appended below.
        val index = StringBuilder("\uFEFFНомер;Папка;Заголовок;Архив;Изменено;TXT;Markdown\r\n")
        selected.forEachIndexed { i, note ->
            val folder = folderNames[note.folderId] ?: "00_Без_папки"
            // The three-digit selection number keeps file names unique inside a folder and sorts
            // them in selection order.
            val stem = "%03d_%s".format(Locale.ROOT, i + 1, exportStem(note))
            val txtPath = "$folder/$stem.txt"
            val mdPath = "$folder/$stem.md"
            put(txtPath, textExport(note, false).bytes)
            put(mdPath, textExport(note, true).bytes)
            // The Папка column shows the raw folder name, while the path columns use the sanitized
            // directory name.
            index.append(listOf((i + 1).toString(), w.folders.firstOrNull { it.id == note.folderId }?.name ?: "Без папки", note.displayTitle(), if (note.archived) "Да" else "Нет", dateLabel(note.updatedAt), txtPath, mdPath).joinToString(";") { csvCell(it) }).append("\r\n")
        }
        // The index is written after all note entries because it is filled during the loop.
        put("index.csv", index.toString().toByteArray())
        put("ПРОЧИТАЙТЕ.txt", ("Заметки по папкам — выбранная подборка\n" +
            "Записей: ${selected.size}\n" +
            "Архивных среди выбранных: ${selected.count { it.archived }}\n" +
            "\n" +
            "TXT и Markdown содержат выбранные заметки и отметки списков. Записи из корзины исключены. Это файлы для чтения и передачи, не полная резервная копия и не формат импорта. Для восстановления блокнота сохраните бесплатную JSON-копию в разделе «Копия».\n"
            ).toByteArray())
    }
    return ExportPayload("Заметки_подборка_${selected.size}_${timestamp()}.zip", "application/zip", output.toByteArray())
}

fun collectionPdf(w: Workspace, notes: List<Note>): ExportPayload {
    val selected = collectionNotes(w, notes.map { it.id })
    val title = TextPaint().apply { color = Color.rgb(28, 57, 49); textSize = 12f; typeface = Typeface.create("sans-serif", Typeface.NORMAL); isAntiAlias = true }
    val footer = TextPaint(title).apply { textSize = 9f; color = Color.GRAY }
    val doc = PdfDocument()
    val output = CollectionBuffer()
    try {
        var pageNumber = 1
        selected.forEachIndexed { i, note ->
            val folder = w.folders.firstOrNull { it.id == note.folderId }?.name ?: "Без папки"
            val body = "Заметка ${i + 1} из ${selected.size} · $folder${if (note.archived) " · Архив" else ""}\n\n${plainNote(note)}"
            // A width of 511 is the gap between the 42 and 553 margins on a 595-point page.
            val layout = StaticLayout.Builder.obtain(body, 0, body.length, title, 511).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(4f, 1f).build()
            var line = 0
            while (line < layout.lineCount) {
                // The check runs before each page, so the 201st page throws, and the finally block
                // still closes the document.
                require(pageNumber <= 200) { "Подборка превышает 200 страниц. Выберите меньше заметок" }
                val start = layout.getLineTop(line)
                // Fill the page with as many lines as fit into the 726pt text area.
                var end = line + 1
                // Lines are added while their bottom stays within 726 points of the page's first
                // line (y 42 to 768). Each page takes at least one line, even if that line is
                // taller.
                while (end < layout.lineCount && layout.getLineBottom(end) - start <= 726) end++
                val pageBottom = layout.getLineBottom(end - 1)
                val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
                page.canvas.drawColor(Color.WHITE)
                page.canvas.save()
                // The clip hides any partial line that belongs to the next page.
                page.canvas.clipRect(42, 42, 553, 42 + (pageBottom - start))
                // This shift puts the top of the page's first line at y = 42.
                page.canvas.translate(42f, (42 - start).toFloat())
                layout.draw(page.canvas)
                page.canvas.restore()
                // Page numbers count across the whole selection, not per note.
                page.canvas.drawText("Заметки по папкам · подборка · $pageNumber", 42f, 810f, footer)
                doc.finishPage(page)
                pageNumber++
                line = end
            }
        }
        doc.writeTo(output)
        return ExportPayload("Заметки_подборка_${selected.size}_${timestamp()}.pdf", "application/pdf", output.toByteArray())
    } finally {
        doc.close(); output.close()
    }
}
