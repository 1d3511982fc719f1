/*
 * Turns a note into export payloads (plain text, Markdown or a paginated A4 PDF), each named from
 * a sanitized title stem. Text exports are encoded as UTF-8. The PDF path lays out the whole note
 * once with StaticLayout, then slices that layout into page-height bands. cacheExport writes a
 * payload into the cache's exports directory, and cleanExportCache later deletes files there older
 * than a day.
 */
package store.tastyplay.papernotes

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun exportStem(note: Note): String {
    // Replaces characters that file names commonly forbid, plus control characters, with
    // underscores, then caps the stem at 70 characters; a blank result falls back to the default
    // name.
    val cleaned = note.displayTitle().replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").take(70)
    return cleaned.ifBlank { "Заметка" }
}

fun dateLabel(ms: Long): String = SimpleDateFormat("dd.MM.yyyy · HH:mm", Locale.getDefault()).format(Date(ms))

fun timestamp(): String = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())

fun plainNote(note: Note): String =
    "${note.displayTitle()}\n\n${note.plainContent()}\n\nИзменено: ${dateLabel(note.updatedAt)}"

fun textExport(note: Note, markdown: Boolean): ExportPayload {
    // Markdown flattens newlines in the title so the heading stays on one line, and it omits the
    // modification-date footer that plain text adds.
    val text = if (markdown) "# ${note.displayTitle().replace("\n", " ")}\n\n${note.plainContent()}" else plainNote(note)
    return ExportPayload(
        name = "${exportStem(note)}.${if (markdown) "md" else "txt"}",
        mime = if (markdown) "text/markdown" else "text/plain",
        bytes = text.toByteArray(Charsets.UTF_8),
    )
}

fun pdfExport(note: Note): ExportPayload {
    val pageWidth = 595
    val pageHeight = 842
    val margin = 42
    val bottom = pageHeight - margin
    val paint = TextPaint().apply {
        color = Color.rgb(28, 57, 49)
        textSize = 12f
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        isAntiAlias = true
    }
    val contentWidth = pageWidth - margin * 2
    val layout = StaticLayout.Builder
        .obtain(plainNote(note), 0, plainNote(note).length, paint, contentWidth)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setIncludePad(false)
        .setLineSpacing(4f, 1f)
        .build()
    val document = PdfDocument()
    val output = ByteArrayOutputStream()
    try {
        var pageNo = 1
        var lineIndex = 0
        while (lineIndex < layout.lineCount) {
            // Throws IllegalArgumentException when a 101st page would start, so very long notes
            // fail rather than producing huge files.
            require(pageNo <= 100) { "Для PDF нужно не больше 100 страниц" }
            val startY = layout.getLineTop(lineIndex)
            // Take at least one line, then every following line that still fits above the footer
            do {
                lineIndex++
            } while (lineIndex < layout.lineCount && layout.getLineBottom(lineIndex) - startY <= bottom - margin - 32)
            val endY = layout.getLineBottom(lineIndex - 1)
            val page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo).create())
            page.canvas.drawColor(Color.WHITE)
            page.canvas.save()
            // Clips to exactly this slice's lines so that the rest of the translated full layout
            // doesn't bleed onto the page.
            page.canvas.clipRect(margin, margin, margin + contentWidth, margin + endY - startY)
            page.canvas.translate(margin.toFloat(), (margin - startY).toFloat())
            layout.draw(page.canvas)
            page.canvas.restore()
            val footerPaint = TextPaint(paint).apply {
                textSize = 9f
                color = Color.GRAY
            }
            page.canvas.drawText("Заметки по папкам · $pageNo", margin.toFloat(), (pageHeight - 32).toFloat(), footerPaint)
            document.finishPage(page)
            pageNo++
        }
        document.writeTo(output)
        return ExportPayload("${exportStem(note)}.pdf", "application/pdf", output.toByteArray())
    } finally {
        document.close()
        output.close()
    }
}

fun cacheExport(context: Context, payload: ExportPayload): File {
    val dir = File(context.cacheDir, "exports").apply { mkdirs() }
    // The newId() prefix keeps exports with the same payload name apart.
    val file = File(dir, "${newId()}_${payload.name}")
    FileOutputStream(file).use { it.write(payload.bytes) }
    return file
}

fun cleanExportCache(context: Context) {
    // The threshold is 24 hours in milliseconds (86,400,000); if the directory is missing,
    // listFiles returns null and nothing is deleted.
    val threshold = System.currentTimeMillis() - 24L * 60L * 60L * 1000L
    File(context.cacheDir, "exports")
        .listFiles()
        ?.filter { it.isFile && it.lastModified() < threshold }
        ?.forEach { it.delete() }
}
