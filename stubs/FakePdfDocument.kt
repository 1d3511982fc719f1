// Stand-in for android.graphics.pdf.PdfDocument's natives under Robolectric; used by the tests and the start.
package store.tastyplay.papernotes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream

/**
 * Stand-in (stubs/, not app code): replaces the PdfDocument natives that Robolectric lacks (use with
 * @GraphicsMode(NATIVE) and @Config(shadows = [FakePdfDocument::class])). Each page is a real
 * native canvas over a Bitmap (1 px per point), so the app's drawing code (StaticLayout etc.) runs
 * for real; writeTo() emits a valid PDF with each page as an image. Not Android's vector output.
 */
@Implements(PdfDocument::class)
class FakePdfDocument {
    private val pages = mutableListOf<Bitmap>()

    @Implementation protected fun nativeCreateDocument(): Long = 1L

    @Implementation protected fun nativeFinishPage(document: Long) {
        pages += current!!.also { current = null }
    }

    @Implementation protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) =
        out.write(pdf(pages))

    @Implementation protected fun nativeClose(document: Long) = pages.clear()

    companion object {
        private var current: Bitmap? = null
        private val nInitRaster = Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
            .apply { isAccessible = true }

        /** Returns a native canvas drawing into a fresh white bitmap; PdfCanvas takes ownership of it. */
        @JvmStatic @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            current = bitmap
            return nInitRaster.invoke(null, bitmap.nativeInstance) as Long
        }

        fun pdf(pages: List<Bitmap>): ByteArray {
            val out = ByteArrayOutputStream()
            val offsets = mutableListOf<Int>()
            fun obj(body: String, stream: ByteArray? = null) {
                offsets += out.size()
                out.write("${offsets.size} 0 obj\n$body\n".toByteArray())
                if (stream != null) { out.write("stream\n".toByteArray()); out.write(stream); out.write("\nendstream\n".toByteArray()) }
                out.write("endobj\n".toByteArray())
            }
            out.write("%PDF-1.4\n".toByteArray())
            obj("<< /Type /Catalog /Pages 2 0 R >>")
            obj("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] >>")
            pages.forEachIndexed { i, b ->
                val n = 3 + 3 * i
                obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${b.width} ${b.height}] /Contents ${n + 1} 0 R /Resources << /XObject << /Im ${n + 2} 0 R >> >> >>")
                val content = "q ${b.width} 0 0 ${b.height} 0 0 cm /Im Do Q".toByteArray()
                obj("<< /Length ${content.size} >>", content)
                val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
                val rgb = ByteArrayOutputStream().also { bo ->
                    DeflaterOutputStream(bo).use { d -> px.forEach { p -> d.write(p shr 16 and 255); d.write(p shr 8 and 255); d.write(p and 255) } }
                }.toByteArray()
                obj("<< /Type /XObject /Subtype /Image /Width ${b.width} /Height ${b.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${rgb.size} >>", rgb)
            }
            val xref = out.size()
            out.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
            offsets.forEach { out.write("%010d 00000 n \n".format(it).toByteArray()) }
            out.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
            return out.toByteArray()
        }
    }
}
